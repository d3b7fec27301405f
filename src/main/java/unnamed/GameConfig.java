/*
 * Holds the configuration and runtime state for a game screen as plain fields, with no methods
 * declared here. Static fields belong to the class, so every instance and any other class reading
 * them sees one copy. These include the offsets, clip values, screen size, key codes, sound flag
 * and scene ids. All other fields are per instance. Lookup tables are fixed arrays of small
 * integers whose rows keep a constant width, and the blank final fields take their values once
 * during construction.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameConfig implements Screen {
   SaveState data;
   GameGraphics canvas;
   int frameDelay = 400;
   ItemList menu;
   ItemList bagCursor;
   Actor actor;
   Actor otherActor;
   byte state;
   static boolean soundOn;
   /**
    * Each instance builds its own Random with the library's default seed rather than a fixed one,
    * so number sequences are not repeatable between runs.
    */
   Random random = new Random();
   static short offsetX;
   static short offsetY;
   static short clipX;
   static short clipY;
   /**
    * Defaults to a 240 by 320 portrait size. Being static and non-final, any assignment changes
    * the size seen by every instance.
    */
   static short screenWidth = 240;
   static short screenHeight = 320;
   short cameraX;
   short cameraY;
   short scrollX;
   short scrollY;
   static short marginX;
   static short marginY;
   /**
    * Static initializers run in textual order and offsetY has no initializer, so baseY is captured
    * as 0 when the class loads. Later writes to offsetY do not update it.
    */
   static short baseY = GameConfig.offsetY;
   /**
    * Computed once at class load from baseY 0 minus marginY 0, so it starts as 0 and stays there
    * unless assigned directly.
    */
   static short adjustedY = (short) (GameConfig.baseY - GameConfig.marginY);
   int scale = 100;
   byte[] currentCommand;
   short[][] commandParams;
   /**
    * A fixed 3 by 3 grid whose cells all start at 0.
    */
   short[][] mapCells = new short[3][3];
   int pointerX;
   int pointerY;
   int pressX;
   int pressY;
   boolean pressed;
   int dragX;
   int dragY;
   int frameCount;
   int timer;
   int waitTicks;
   int fieldX;
   int fieldY;
   /**
    * Public and static, so key codes written here are visible to every instance and to other
    * classes without needing a reference.
    */
   public static byte pressedKey;
   public static byte releasedKey;
   boolean ready;
   boolean loaded;
   /**
    * Starts at -1 instead of the default 0, so it begins outside every zero-based index range.
    */
   short selectedIndex = -1;
   short[] pathNodes;
   byte pathIndex;
   byte pathStep;
   int elapsed;
   short[][][] layerData;
   byte[][][] layerFlags;
   short[][][][] animFrames;
   Image[] tileImages;
   Image backgroundImage;
   /**
    * Seven names, matching the seven rows of areaSceneMap.
    */
   final String[] areaNames = {"\u9ec4\u6ce5\u5c97", "\u666f\u9633\u5188", "\u5feb\u6d3b\u6797", "\u82a6\u82c7\u8361",
           "\u72ee\u5b50\u697c", "\u91ce\u732a\u6797", "\u9e33\u9e2f\u697c"};
   byte areaIndex;
   /**
    * Seven rows of differing lengths. The first row maps 11 positions onto only seven values, 0 to
    * 6, with repeats; positions 2 and 3 both give 2. The fourth row has 12 entries, 0 to 11, and
    * the rest map 0 to 10 onto themselves.
    */
   final byte[][] areaSceneMap = {{0, 1, 2, 2, 3, 3, 4, 5, 5, 6, 6}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
           {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
           {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}};
   /**
    * Two rows of five values that differ only in the second value, 0 versus 30.
    */
   short[][] buttonRects = {{0, 0, 0, 29, 27}, {0, 30, 0, 29, 27}};
   boolean showButtons;
   byte buttonIndex;
   private Image buttonImage;
   Image panelImage;
   String[] panelText;
   private Image frameImage;
   Image iconImage;
   Image titleImage;
   private byte cursorRow;
   byte cursorColumn;
   short[][] spriteTable = {{0, 0, 60, 62, 20}, {0, 0, 81, 62, 20}, {0, 0, 40, 62, 19}, {0, 0, 20, 62, 20}, {0, 0, 0, 62, 19},
           {0, 1, 101, 38, 32}, {0, 40, 102, 19, 38}, {0, 9, 134, 15, 13}, {0, 27, 141, 32, 6}};
   /**
    * Five x,y pairs. Every x is below 240 and every y below 320, so all fall within the default
    * screen size.
    */
   final short[][] anchorPoints = {{59, 176}, {171, 240}, {142, 142}, {108, 86}, {197, 86}};
   /**
    * Nine rows of four signed bytes. The first value of each row lies between 3 and 8, and the
    * last two go as low as -50.
    */
   byte[][] partOffsets = {{6, 0, -50, -50}, {6, 3, 33, -50}, {8, 0, -31, -50}, {8, 0, 1, -50}, {8, 1, -31, -18},
           {8, 1, 1, -18}, {7, 0, -6, -18}, {3, 0, -30, -40}, {5, 0, -21, 8}};
   byte partIndex;
   byte partFrame;
   /**
    * Six counters, all starting at 0.
    */
   private byte[] cooldowns = new byte[6];
   Image sheetImage;
   /**
    * Twenty-four rows of four values. The first two stay between 0 and 3, while the last two reach
    * 230 and 98.
    */
   final short[][] tileRegions = {{0, 0, 0, 0}, {1, 0, 202, 0}, {0, 1, 0, 71}, {1, 1, 202, 98}, {0, 2, 214, 0}, {0, 3, 214, 71},
           {1, 0, 26, 0}, {1, 0, 48, 0}, {1, 0, 70, 0}, {1, 0, 92, 0}, {1, 0, 114, 0}, {1, 0, 136, 0}, {1, 0, 158, 0},
           {1, 0, 180, 0}, {1, 1, 26, 98}, {1, 1, 48, 98}, {1, 1, 70, 98}, {1, 1, 92, 98}, {1, 1, 114, 98},
           {1, 1, 136, 98}, {1, 1, 158, 98}, {1, 1, 180, 98}, {3, 2, 230, 33}, {3, 0, 0, 33}};
   boolean regionsLoaded = false;
   Image overlayImage;
   /**
    * Static, so the current and next scene ids form one shared pair across all instances.
    */
   static byte sceneId;
   static byte nextSceneId;
   byte sceneStep;
   /**
    * Blank finals receive their value exactly once per instance during construction and cannot be
    * reassigned afterwards.
    */
   final byte minLevel;
   final byte maxLevel;
   final String[] labels;
   short[][] statRows;
   /**
    * Twenty-four rows of five, with the first column running from 10 up to 1000. Final fixes only
    * the array reference, so rows can still be overwritten, and because the field is static any
    * change is seen by every instance.
    */
   static final short[][] priceTable = {{10, 0, 0, 0, 0}, {30, 5, 5, 0, 0}, {30, 0, 0, 5, 5}, {45, 15, 10, 0, 0},
           {45, 10, 0, 20, 20}, {100, 20, 10, 10, 10}, {100, 40, 40, 0, 0}, {120, 20, 20, 20, 20}, {150, 0, 0, 20, 20},
           {225, 40, 60, 20, 50}, {15, 5, 0, 0, 0}, {35, 15, 10, 0, 5}, {35, 10, 0, 5, 15}, {50, 20, 20, 0, 10},
           {55, 10, 0, 20, 30}, {125, 30, 20, 0, 10}, {150, 50, 40, 20, 0}, {175, 30, 30, 30, 30},
           {200, 10, 20, 40, 10}, {300, 50, 100, 50, 70}, {140, 20, 0, 50, 50}, {500, 50, 80, 80, 50},
           {700, 50, 100, 100, 70}, {1000, 100, 200, 100, 70}};
   /**
    * Twenty-two entries: -1 first, then positive ids in ascending order from 9 to 73. As with
    * priceTable, the contents stay writable despite final.
    */
   static final byte[] itemIds = {-1, 9, 11, 13, 15, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 59, 69, 71, 72, 73};
   final short shopX;
   final short shopY;
   byte[] shopStock;
   byte shopCursor;
   byte shopPage;
   byte shopTab;
   byte shopMode;
   short[][] shopSlots;
   byte shopResult;
   final byte slotWidth;
   final byte slotHeight;
   final byte[][][] slotLayout;
   int money;
   byte messageType;
   byte messageTimer;
   int messageTime;
   byte promptIndex;
   byte promptChoice;
   private boolean promptVisible;
   String[] hintLines;
   private byte hintIndex;
   final String[] guideLines;
   private byte guideIndex;
   final String[][] actionMenus;
   final String[] helpLines;
   private byte[][][] spawnTable;
   private byte[][][] dropTable;
   private byte[][][] lootTable;
   byte[][][] collisionMap;
   byte mapIndex;
   byte[] exitFlags;
   byte[] exitTargets;
   byte exitIndex;
   boolean mapChanged;
   final String[] bagNames;
   byte bagTab;
   byte bagCursorIndex;
   final byte[][] bagLayout;
   short[] rewardList;
   short bestScore;
   short currentScore;
   short scoreGoal;
   final String titleText;
   final short[][] titlePositions;
   String[] dialogText;
   Image[] portraitImages;
   final short[][][] portraitRects;
   byte[][][] eventData;
   short[][] eventPositions;
   final byte eventCount;
   byte eventIndex;
   byte eventStep;
   byte eventTimer;
   boolean eventRunning;
   byte eventResult;
   int eventTicks;
   byte npcIndex;
   final byte[][] npcTable;
   final byte[][][] npcPaths;
   private byte[][] npcStates;
   final byte[][][] npcDialogs;
   byte npcCount;
   private ItemList equipList;
   byte equipIndex;
   int[] equipValues;
   String[] equipNames;
   String[] equipDescriptions;
   byte equipSlot;
   byte equipCursor;
   boolean equipChanged;
   byte questIndex;
   String[][] questTexts;
   private byte questStep;
   final String[] questTitles;
   final byte[] questTargets;
   byte[] questProgress;
   private byte questCursor;
   private boolean questDone;
   Image[] effectImages;
   final String[] skillNames;
   /**
    * Static and not final, so both the reference and its ten entries, -127 followed by 0 to 8, may
    * be replaced at run time for all instances.
    */
   static byte[] codeValues = {-127, 0, 1, 2, 3, 4, 5, 6, 7, 8};
   short skillTimer;
   byte skillIndex;
   byte skillLevel;
   byte[][] skillSlots;
   byte[] skillCosts;
   byte[] skillPowers;
   byte[] skillRanges;
   byte battleState;
   byte battleTurn;
   byte battleCursor;
   byte battleTarget;
   byte battleResult;
   private String[] battleLog;
   private byte battleLogIndex;
   private boolean battleLogVisible;
   byte enemyIndex;
   byte enemyCount;
   byte enemyType;
   byte enemyLevel;
   byte enemyAction;
   boolean enemyTurn;
   byte[][] enemyStats;
   byte[] enemyHp;
   final String[] enemyNames;
   final String[] attrNames;
   byte statAttack;
   byte statDefense;
   byte statSpeed;
   byte statLuck;
   byte[] statBonus;
   Image statusImage;
   int experience;
   int health;
   int maxHealth;
   int magic;
   int maxMagic;
   boolean levelUp;
   final int maxExperience;
   private byte levelUpTimer;
   final short[][] hudRects;
   final short[][] hudIcons;
   final int[] hudColors;
   byte hudMode;
   byte hudBlink;
   final String hudLabel;
   boolean hudVisible;
   final byte[] hudOrder;
   int scoreValue;
   byte gridMode;
   short[][] gridCells;
   byte[][] gridFlags;
   byte[][] gridMarks;
   byte gridRow;
   byte gridColumn;
   byte gridRows;
   byte gridColumns;
   short boxX;
   short boxY;
   short boxWidth;
   short boxHeight;
   short boxSpeed;
   short boxTargetX;
   short boxTargetY;
   byte boxState;
   byte boxStep;
   short boxTimer;
   private Image[] cellImages;
   private Image[] iconImages;
   static boolean debugMode;
   static short menuX;
   static short dialogY;
   static short tick;
   static short dialogTextY;
   static byte lineIndex;
   static String[] dialogLines;
   byte[] digits;
   String[][] textPages;
   int textWidth;
   String[] textLines;
   boolean textWrapped;
   byte currentIndex;
   final byte rowCount;
   final byte fontStyle;
   final byte fontColor;
   final byte shadowColor;
   final byte borderSize;
   final byte borderColor;
   final byte marginSize;
   final byte lineSpacing;
   final byte charSpacing;
   int textX;
   int textY;
   boolean textScrolling;
   byte[] textColors;
   private byte scrollLine;
   private byte scrollMax;
   private String pendingText;
   int[] lineStarts;
   int[] lineEnds;
   byte pageIndex;
   boolean pageDone;
   boolean pageWait;
   boolean pageEnd;
   byte choiceIndex;
   byte choiceCount;
   int choiceX;
   int choiceY;
   boolean choiceVisible;
   String speakerName;
   byte faceIndex;
   byte faceSide;
   byte faceFrame;
   byte faceTimer;
   /**
    * A blank final three-level array. The outer reference is fixed after construction, but its
    * nested arrays remain writable.
    */
   final byte[][][] costTable;
   byte[] craftSlots;
   byte craftIndex;
   byte[] craftResults;
   byte craftTimer;
   byte craftState;
   Image[] craftImages;
   byte craftSide;
   /**
    * Ten blank final state values. Each must be assigned exactly once during construction and
    * cannot change afterwards.
    */
   final byte stateTitle;
   final byte stateMenu;
   final byte stateMap;
   final byte stateBattle;
   final byte stateShop;
   final byte stateBag;
   final byte stateDialog;
   final byte stateEvent;
   final byte stateHelp;
   final byte stateOver;
   byte stageLevel;
   byte stageIndex;
   String[] stageNames;
   byte[] stageFlags;
   byte[] stageScores;
   boolean stageCleared;
   boolean stageFailed;
   Image stageImage;
   int stageX;
   int stageY;
   byte choice;
   byte[] choiceFlags;
   byte[] choiceValues;
   byte bonusCount;
   byte rewardIndex;
   byte rewardType;
   byte rewardCount;
   byte[] bagCounts;
   byte nameIndex;
   byte dayOffset;
}
