package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameConfig implements GameConstants {
/*
 * Holds the configuration and runtime state for a game screen as plain fields, with no methods
 * declared here. Static fields belong to the class, so every instance and any other class reading
 * them sees one copy. These include the offsets, clip values, screen size, key codes, sound flag
 * and scene ids. All other fields are per instance. Lookup tables are fixed arrays of small
 * integers whose rows keep a constant width, and the blank final fields take their values once
 * during construction.
 */
   /**
    * Refers to the same object as the canvas's saveState, assigned in the constructor, so a change
    * made through either reference is seen through both.
    */
   SaveState data;
   /**
    * Set from the constructor argument, which must be non-null because the constructor reads
    * saveState and hardMode from it.
    */
   GameCanvas canvas;
   int gold = 400;
   ItemList menu;
   ItemList storageList;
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
   int spriteWidth;
   int spriteShiftX;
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
   /**
    * currentCommand and commandParams are working slots that drawCommands sets before each drawer
    * runs; the drawers change them in place, so animation state persists between frames.
    */
   byte[] currentCommand;
   short[][] commandParams;
   /**
    * A fixed 3 by 3 grid whose cells all start at 0.
    */
   short[][] markerCells = new short[3][3];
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
   short[][][][] commandParamTable;
   Image[] tileImages;
   Image markerImage;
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
   private Image villageBackdrop;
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
    * Six counters, all starting at 0. The constructor loop then sets each one to -127 instead of
    * the 0 a new byte array holds. Set to -127 whenever setMode enters mode 1, and setMenuStep(0)
    * fills all six entries with -127.
    */
   private byte[] stateStack = new byte[6];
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
   /** 1 fills the field grey behind the stage; nothing sets it yet, so stages draw on their own. */
   static byte backgroundMode;
   byte sceneStep;
   /**
    * Blank finals (labels here) receive their value exactly once per instance during construction
    * and cannot be reassigned afterwards; minLevel and maxLevel are never assigned and stay 0.
    */
   byte minLevel;
   byte maxLevel;
   final String[] labels;
   short[][] statRows;
   /**
    * Twenty-four rows of five, with the first column running from 10 up to 1000. Final fixes only
    * the array reference, so rows can still be overwritten, and because the field is static any
    * change is seen by every instance.
    */
   static final short[][] weaponAttributes = {{10, 0, 0, 0, 0}, {30, 5, 5, 0, 0}, {30, 0, 0, 5, 5}, {45, 15, 10, 0, 0},
           {45, 10, 0, 20, 20}, {100, 20, 10, 10, 10}, {100, 40, 40, 0, 0}, {120, 20, 20, 20, 20}, {150, 0, 0, 20, 20},
           {225, 40, 60, 20, 50}, {15, 5, 0, 0, 0}, {35, 15, 10, 0, 5}, {35, 10, 0, 5, 15}, {50, 20, 20, 0, 10},
           {55, 10, 0, 20, 30}, {125, 30, 20, 0, 10}, {150, 50, 40, 20, 0}, {175, 30, 30, 30, 30},
           {200, 10, 20, 40, 10}, {300, 50, 100, 50, 70}, {140, 20, 0, 50, 50}, {500, 50, 80, 80, 50},
           {700, 50, 100, 100, 70}, {1000, 100, 200, 100, 70}};
   /**
    * Twenty-two entries: -1 first, then positive ids in ascending order from 9 to 73. As with
    * weaponAttributes, the contents stay writable despite final.
    */
   static final byte[] codeRows = {-1, 9, 11, 13, 15, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 59, 69, 71, 72, 73};
   short shopX;
   short shopY;
   byte[] shopStock;
   byte shopCursor;
   byte shopPage;
   byte shopTab;
   byte shopMode;
   short[][] shopSlots;
   byte shopResult;
   byte slotWidth;
   byte slotHeight;
   byte[][][] slotLayout;
   int money;
   byte messageType;
   byte messageTimer;
   int messageTime;
   byte promptIndex;
   byte promptChoice;
   private boolean promptVisible;
   /**
    * The same 24 names as itemNames[50] to itemNames[73], in the same order.
    */
   String[] weaponNames;
   private byte hintIndex;
   final String[] taskEndMessages;
   private byte guideIndex;
   /**
    * Six rows holding 7, 7, 8, 8, 8 and 6 strings. taskMapIds, taskFees, taskRecords and
    * hardTaskRecords use exactly these row lengths, so adding or removing a string in one row
    * means the matching row in each of those tables must change length too.
    */
   final String[][] taskNames;
   final String[] clientNames;
   private byte[][][] spawnTable;
   private byte[][][] dropTable;
   private byte[][][] lootTable;
   /**
    * Eight entries. Each one starts with two all-zero four-byte rows and then a third four-byte
    * row. Every odd-numbered entry repeats the third row of the entry before it and adds a fourth
    * row, so entries 1, 3, 5 and 7 have four rows.
    */
   byte[][][] portraitParts;
   byte mapIndex;
   byte[] exitFlags;
   byte[] exitTargets;
   byte exitIndex;
   boolean mapChanged;
   final String[] bagNames;
   byte bagTab;
   byte bagCursorIndex;
   byte[][] bagLayout;
   short[] rewardList;
   static short spawnRangeX;
   short currentScore;
   short scoreGoal;
   String titleText;
   short[][] titlePositions;
   String[] dialogText;
   Image[] portraitImages;
   short[][][] portraitRects;
   byte[][][] eventData;
   short[][] eventPositions;
   byte eventCount;
   byte eventIndex;
   byte eventStep;
   byte eventTimer;
   boolean eventRunning;
   byte eventResult;
   int eventTicks;
   byte npcIndex;
   byte[][] npcTable;
   byte[][][] npcPaths;
   private byte[][] npcStates;
   byte[][][] npcDialogs;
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
   String[] questTitles;
   byte[] questTargets;
   byte[] questProgress;
   private byte questCursor;
   private boolean questDone;
   Image[] effectImages;
   final String[] skillNames;
   /**
    * Static and not final, so both the reference and its ten entries, -127 followed by 0 to 8, may
    * be replaced at run time for all instances.
    */
   static byte[] skillRowCodes = {-127, 0, 1, 2, 3, 4, 5, 6, 7, 8};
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
   /**
    * Eight rows of five shorts, each starting with 0.
    */
   short[][] portraitRegions;
   byte[] enemyHp;
   String[] enemyNames;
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
   int maxExperience;
   private byte levelUpTimer;
   short[][] hudRects;
   short[][] hudIcons;
   int[] hudColors;
   byte hudMode;
   byte hudBlink;
   String hudLabel;
   boolean hudVisible;
   byte[] hudOrder;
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
   static boolean dialogOpen;
   static short menuX;
   static short dialogY;
   static short dialogTextX;
   static short dialogTextY;
   static byte lineIndex;
   static String[] dialogLines;
   byte[] digits;
   String[][] textPages;
   int textWidth;
   String[] textLines;
   boolean textWrapped;
   byte currentIndex;
   byte rowCount;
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
    * Same row lengths as forgeWeapons. Each inner array is an even-length run of (r, c) pairs, and
    * every pair stays inside forgeWeapons with c below forgeWeapons[r].length. For example, {2, 4}
    * names the fifth value of row 2, which has five values.
    */
   final byte[][][] costTable;
   byte[] craftSlots;
   byte craftIndex;
   byte[] craftResults;
   byte craftResult;
   byte craftState;
   Image[] craftImages;
   byte craftSide;
   /**
    * Ten state values. Nothing assigns them, so each stays 0.
    */
   byte stateTitle;
   byte stateMenu;
   byte stateMap;
   byte stateBattle;
   byte stateShop;
   byte stateBag;
   byte stateDialog;
   byte stateEvent;
   byte stateHelp;
   byte stateOver;
   byte stageLevel;
   byte selectedBag;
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
   byte[] equipRows;
   byte nameIndex;
   byte returnCountdown;

/*
 * Holds the game's fixed data (item, weapon, enemy, menu and text tables) together with the live
 * save state, the drawing target and the UI helpers. The constructor first fills every table from
 * literals. It then takes the supplied GameCanvas and its saveState, copies bagSize, bonusCount
 * and hardMode from them, and creates the menu and two text boxes. Only after that does it run
 * loadResources, loadItemImages, loadMarkerImage, loadTownImages and setMode(0, 0), in that order. Many
 * tables are parallel and must change in step: itemNames with itemStats; taskNames with taskMapIds,
 * taskFees and both encounter tables; and forgeWeapons with forgeUnlocked, costTable and weaponCategory.
 * Fields without a modifier are package-private, so any class in this package can read and change
 * them directly.
 */
    TextBox dialog;
    TextBox dialogBox;
    final byte hpCap;
    /**
     * 74 names in the same order as the 74 rows of itemStats. Names repeat at positions 9 and 10,
     * 11 and 12, 13 and 14, and 15 and 16, so a name does not identify a single item; the position
     * does. The last 24 names reappear, in the same order, as weaponNames.
     */
    final String[] itemNames;
    /**
     * Seven shorts per item. In most rows the first value equals the row's own position, but rows
     * 9–16, 38–49, 59, 69 and 71–73 start with a negative value instead. The duplicated name pairs
     * also carry identical rows.
     */
    short[][] itemStats;
    final short maxWeight;
    final short maxCarry;
    final byte fleeChance;
    final byte bossChance;
    byte bagOffset;
    /**
     * One six-byte entry for each taskNames string, grouped by the same rows. hardTaskRecords
     * has the same shape, row for row.
     */
    private byte[][][] taskRecords;
    private byte[][][] hardTaskRecords;
    /**
     * Ten groups of two-byte pairs, 37 pairs in all. Every pair (r, c) has r from 1 to 5 and c
     * below taskNames[r].length. For example, {5, 5} falls within the six strings of row 5, and
     * {2, 7} within the eight strings of row 2.
     */
    byte[][][] entries;
    /**
     * Same row lengths as taskNames, with values from -1 to 6.
     */
    final byte[][] taskMapIds;
    short visibleRows;
    short rewardSpacing;
    final String entrustPrefix;
    /**
     * Same row lengths as taskNames. Every value is a multiple of 10 from 0 to 200.
     */
    final short[][] taskFees;
    String[] caption;
    /**
     * Each entry opens with an all-zero four-short row, then one four-short row, then one or more
     * further four-short rows. Those further rows have second value 0 in every entry except the
     * last, which has 2.
     */
    final short[][][] animTable;
    /**
     * 21 groups of four-byte frames whose last three bytes are always 0. Groups 0 and 18 are empty
     * arrays, so reading frame 0 of either throws ArrayIndexOutOfBoundsException.
     */
    byte[][][] spriteFrames;
    /**
     * 80 rows of five shorts, grouped by their first value: 0 for rows 0–46 and 1 for rows 47–49.
     * From row 50 on, each value k from 2 to 16 covers a consecutive pair of rows, {k, 0, 0, 39,
     * 20} followed by {k, 33, 44, 5, 6}.
     */
    short[][] monsterStats;
    final byte cardSlots;
    byte shopRowX;
    /**
     * Five rows holding 4, 6, 5, 4 and 5 values, 24 in all. Each value equals the first itemStats
     * value of exactly one of rows 50 to 73. For most of those rows that is the row's own
     * position; for rows 59, 69, 71, 72 and 73 it is -17 to -21.
     */
    final byte[][] forgeWeapons;
    /**
     * Same row lengths as forgeWeapons. Only the first two entries of row 0 start as 1; every other
     * entry starts as 0.
     */
    private byte[][] forgeUnlocked;
    /**
     * 24 entries, each made of two rows of equal length (from 1 to 6 values). Keep each pair of
     * rows the same length when editing.
     */
    final byte[][][] effectTable;
    int[] colorTable;
    String[] options;
    String[][] menuLabels;
    /**
     * 24 values from 0 to 4, one per weaponNames entry. Each value v occurs exactly
     * forgeWeapons[v].length times: 4, 6, 5, 4 and 5. Traced: weaponNames[9] is itemNames[59], whose
     * itemStats row starts with -17; -17 sits in forgeWeapons[4], and weaponCategory[9] is 4.
     */
    final byte[] weaponCategory;
    /**
     * One byte per weaponNames entry, all zero after construction.
     */
    byte[] ownedWeapons;
    short skillMask;
    /**
     * Assigned 5 by the constructor, then replaced with data.maxSends. The same happens to
     * bonusCount.
     */
    byte bagSize;
    byte[] bagSlots;
    final String[] moveOptions;
    /**
     * Three bytes, all zero after construction.
     */
    byte[] dice;
    boolean dirty;
    final int pathCount;
    final short[][] wagerPositions;
    final short[][] cupPositions;
    final int[] colors;
    /**
     * The rules text splits three-dice totals into 3–10 and 11–18, which between them cover every
     * possible total.
     */
    final String gambleRules;
    /**
     * Seven values, each below 74, which is the length of both itemNames and itemStats.
     */
    final byte[] prizeItems;
    /**
     * Ten rows of five shorts, each starting with 0.
     */
    short[][] wagerRegions;
    byte cellWidth;
    byte cellHeight;
    byte cellGapY;
    byte cellGapX;
    short clipHeight;
    /**
     * fontSize through charSpacing hold the consecutive values 0 to 8, and blendMin through
     * blendEase hold 0 to 9. Each is final and assigned once, in the constructor.
     */
    final byte fontSize;
    boolean hardMode;
    /**
     * Eleven entries, each made of two rows of equal length (one or two values). Every value in a
     * first row lies between 17 and 31, inside the range of itemNames positions.
     */
    final byte[][][] blendTable;
    final byte blendMin;
    final byte blendMax;
    final byte blendSpeed;
    final byte blendDelay;
    final byte blendRepeat;
    final byte blendLoop;
    final byte blendReverse;
    final byte blendPhase;
    final byte blendCurve;
    final byte blendEase;
    String[] blendNames;
    /**
     * blendValues and blendSteps hold ten entries each. blendRed and blendGreen hold twelve each.
     */
    byte[] blendValues;
    byte[] blendSteps;
    byte[] blendRed;
    byte[] blendGreen;

    /**
     * Assigns every table before touching canvas. If canvas is null, the constructor throws
     * NullPointerException at the saveState read, after all tables are already assigned. The load
     * calls and setMode run only once the menu and text boxes exist.
     */
    public GameConfig(GameCanvas canvas) {
        // Created here because the loop near the end runs over stateStack.length. With 6 entries,
        // the loop sets all six.
        this.stateStack = new byte[6];
        this.hpCap = 90;
        this.maxMagic = 28;
        this.itemNames = new String[]{"铜", "铁", "钢", "银", "金", "珍珠", "钻石", "水晶", "玉石", "白虎牙", "白虎牙", "青龙玉佩", "青龙玉佩", "雷光结晶", "雷光结晶", "凤凰胆", "凤凰胆", "面粉", "清水", "调味剂", "色素", "水果", "生肉", "小还丹", "大还丹", "酒", "药酒", "必赢客馅饼", "武大郎烧饼", "农民山泉", "可口可哭", "包子", "蓝牛饮料", "脑白银", "天山雪莲", "麻辣龙虾", "华佗仙丹", "千年老参", "飞天闪", "天龙闪", "天翔龙闪", "月光斩", "月光飞斩", "月光烈斩", "旋风破", "真旋风破", "豪旋风破", "初级合成书", "中级合成书", "高级合成书", "破刀", "猎刀", "大环刀", "雁翎刀", "冷月弯刀", "虎斩破", "龙鳞", "凝香刀", "光", "朱雀虹", "朴刀", "驭兽者", "金丝大环刀", "落雁斩", "圆月斩", "白虎斩破", "龙之逆鳞", "玉露凝香刀", "光明之刃", "大夏龙雀", "灭·白虎牙", "水浒制霸", "水浒独尊", "水浒无双"};
        // Row order must match itemNames. Traced: itemNames[23] goes with {23, 20, 200, 6, 0, 0,
        // 1}, and itemNames[59] goes with {-17, 2000, 20000, -1, 0, 0, -127}, whose first value is
        // negative rather than 59.
        this.itemStats = new short[][]{{0, 10, 200, -1, 0, 0, -127}, {1, 20, 500, -1, 0, 0, -127}, {2, 30, 1000, -1, 0, 0, -127}, {3, 50, 2000, -1, 0, 0, -127}, {4, 100, 3000, -1, 0, 0, -127}, {5, 20, 500, -1, 0, 0, -127}, {6, 50, 3000, -1, 0, 0, -127}, {7, 40, 2000, -1, 0, 0, -127}, {8, 30, 1000, -1, 0, 0, -127}, {-1, 150, 0, -1, 0, 0, -127}, {-1, 150, 0, -1, 0, 0, -127}, {-2, 300, 0, -1, 0, 0, -127}, {-2, 300, 0, -1, 0, 0, -127}, {-3, 300, 0, -1, 0, 0, -127}, {-3, 300, 0, -1, 0, 0, -127}, {-4, 300, 0, -1, 0, 0, -127}, {-4, 300, 0, -1, 0, 0, -127}, {17, 10, 0, 1, 0, 0, -127}, {18, 10, 0, 2, 0, 0, -127}, {19, 10, 0, 4, 0, 0, -127}, {20, 10, 0, 3, 0, 0, -127}, {21, 10, 0, 5, 0, 0, -127}, {22, 10, 0, 0, 0, 0, -127}, {23, 20, 200, 6, 0, 0, 1}, {24, 40, 500, 7, 0, 0, 2}, {25, 20, 200, 8, 0, 0, 4}, {26, 40, 500, 9, 0, 0, 8}, {27, 100, 0, 12, 0, 0, 64}, {28, 100, 0, 11, 0, 0, 32}, {29, 50, 0, 13, 0, 0, 128}, {30, 75, 0, 14, 0, 0, 256}, {31, 50, 0, 10, 0, 0, 16}, {32, 75, 0, 15, 0, 0, 512}, {33, 100, 499, -1, 0, 0, 64}, {34, 100, 499, -1, 0, 0, 128}, {35, 100, 999, -1, 0, 0, 32}, {36, 500, 9999, -1, 0, 0, 1024}, {37, 500, 9999, -1, 0, 0, 2048}, {-5, 50, 400, -1, 0, 0, 4}, {-6, 300, 2400, -1, 0, 0, 32}, {-7, 800, 5000, -1, 0, 0, 256}, {-8, 50, 600, -1, 0, 0, 8}, {-9, 300, 2000, -1, 0, 0, 64}, {-10, 800, 4000, -1, 0, 0, 512}, {-11, 50, 800, -1, 0, 0, 2}, {-12, 300, 2000, -1, 0, 0, 16}, {-13, 800, 6000, -1, 0, 0, 128}, {-14, 30, 500, -1, 0, 0, 0}, {-15, 150, 2000, -1, 0, 0, 1}, {-16, 500, 4000, -1, 0, 0, 2}, {50, 10, 100, -1, 0, 0, -127}, {51, 30, 300, -1, 0, 0, -127}, {52, 30, 300, -1, 0, 0, -127}, {53, 50, 500, -1, 0, 0, -127}, {54, 50, 500, -1, 0, 0, -127}, {55, 300, 5000, -1, 0, 0, -127}, {56, 200, 6000, -1, 0, 0, -127}, {57, 200, 7000, -1, 0, 0, -127}, {58, 500, 8000, -1, 0, 0, -127}, {-17, 2000, 20000, -1, 0, 0, -127}, {60, 15, 150, -1, 0, 0, -127}, {61, 30, 300, -1, 0, 0, -127}, {62, 30, 300, -1, 0, 0, -127}, {63, 80, 800, -1, 0, 0, -127}, {64, 80, 800, -1, 0, 0, -127}, {65, 200, 10000, -1, 0, 0, -127}, {66, 500, 15000, -1, 0, 0, -127}, {67, 500, 15000, -1, 0, 0, -127}, {68, 500, 12000, -1, 0, 0, -127}, {-18, 2000, 25000, -1, 0, 0, -127}, {70, 500, 18000, -1, 0, 0, -127}, {-19, 2000, 25000, -1, 0, 0, -127}, {-20, 2500, 28000, -1, 0, 0, -127}, {-21, 3000, 30000, -1, 0, 0, -127}};
        this.maxWeight = 150;
        this.maxCarry = 32;
        this.portraitRegions = new short[][]{{0, 58, 104, 6, 4}, {0, 44, 104, 12, 8}, {0, 19, 104, 23, 17}, {0, 0, 105, 17, 16}, {0, 52, 52, 51, 51}, {0, 0, 52, 51, 51}, {0, 52, 0, 51, 51}, {0, 0, 0, 51, 51}};
        this.fleeChance = (byte) 42;
        this.bossChance = (byte) 60;
        this.portraitParts = new byte[][][]{new byte[][]{new byte[4], new byte[4], new byte[]{6, 0, -24, -28}}, new byte[][]{new byte[4], new byte[4], new byte[]{6, 0, -24, -28}, new byte[]{3, 0, -16, 2}}, new byte[][]{new byte[4], new byte[4], new byte[]{7, 0, -26, -28}}, new byte[][]{new byte[4], new byte[4], new byte[]{7, 0, -26, -28}, new byte[]{0, 0, 3, 10}}, new byte[][]{new byte[4], new byte[4], new byte[]{4, 0, -24, -28}}, new byte[][]{new byte[4], new byte[4], new byte[]{4, 0, -24, -28}, new byte[]{2, 0, -14, 0}}, new byte[][]{new byte[4], new byte[4], new byte[]{5, 0, -26, -29}}, new byte[][]{new byte[4], new byte[4], new byte[]{5, 0, -26, -29}, new byte[]{1, 0, 0, 6}}};
        this.bagOffset = (byte) 10;
        this.labels = new String[]{"安道全", "孙二娘", "汤  隆", "时迁"};
        this.taskNames = new String[][]{new String[]{"拜访铁匠", "探访神医", "探查赌坊", "基础攻击", "技能使用", "装备道具", "合成道具"}, new String[]{"师傅的考验", "林冲的救援", "修行的石头", "扫清水贼", "三娘的忧郁", "梁山小当家", "粒粒皆辛苦"}, new String[]{"智劫生辰纲", "景阳岗打虎", "道士也疯狂", "赌神", "扫清官兵", "保护村民", "兼职猎人", "采集珍珠"}, new String[]{"吊睛白额虎", "怒杀西门庆", "扫清将军", "武器修补", "侠客猎猪手", "合金枪头", "勇者斗恶虎", "寻找玉石"}, new String[]{"醉打蒋门神", "血溅鸳鸯楼", "密室侦察", "重铸秩序", "蒋门神归来", "宋江的救赎", "恶有恶报", "搜索水晶"}, new String[]{"勇取投名状", "铲除恶人", "梁山无双", "胜利108人", "白色三连星", "探索钻石"}};
        this.clientNames = new String[]{"鲁智深", "吴用", "公孙胜", "阮小二", "阮小五", "阮小七", "卢俊义", "扈三娘", "林冲", "武松", "孙二娘"};
        // Row r holds one entry per string of taskNames[r]. For example, row 2 has eight entries
        // for the eight strings of taskNames[2], and row 5 has six.
        this.taskRecords = new byte[][][]{new byte[][]{new byte[]{10, 5, 0, 0, 1, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 1}}, new byte[][]{new byte[]{0, 0, 0, 0, 1, 0}, new byte[]{0, 0, 0, 0, 0, 1}, new byte[]{2, 4, 0, 0, 0, 0}, new byte[]{3, 4, 0, 0, 0, 0}, new byte[]{7, 4, 0, 0, 0, 0}, new byte[]{7, 4, 0, 0, 0, 0}, new byte[]{1, 4, 0, 0, 0, 0}}, new byte[][]{new byte[]{1, 0, 0, 0, 1, 0}, new byte[]{9, 0, 0, 0, 0, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{4, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{8, 0, 0, 0, 1, 0}, new byte[]{8, 0, 0, 0, 0, 1}, new byte[]{5, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{9, 0, 0, 0, 1, 0}, new byte[]{9, 0, 0, 0, 0, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{1, 0, 0, 0, 0, 1}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}};
        // Same shape as taskRecords, row for row. Its second column is 5 in row 0 and 4
        // everywhere else, so it is never 0, whereas taskRecords has 0 there in several rows.
        this.hardTaskRecords = new byte[][][]{new byte[][]{new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 1}}, new byte[][]{new byte[]{0, 4, 0, 0, 1, 0}, new byte[]{0, 4, 0, 0, 1, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{3, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{1, 4, 0, 0, 1, 0}, new byte[]{9, 4, 0, 0, 1, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{4, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 1}, new byte[]{5, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{9, 4, 0, 0, 1, 0}, new byte[]{9, 4, 0, 0, 1, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{1, 4, 0, 0, 1, 1}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}};
        // Group sizes are 2, 7, 5, 1, 1, 1, 3, 6, 6 and 5.
        this.entries = new byte[][][]{new byte[][]{new byte[]{1, 0}, new byte[]{1, 1}}, new byte[][]{new byte[]{1, 6}, new byte[]{2, 0}, new byte[]{2, 7}, new byte[]{3, 7}, new byte[]{4, 7}, new byte[]{5, 5}, new byte[]{5, 0}}, new byte[][]{new byte[]{1, 2}, new byte[]{2, 2}, new byte[]{2, 3}, new byte[]{4, 2}, new byte[]{4, 3}}, new byte[][]{new byte[]{1, 3}}, new byte[][]{new byte[]{2, 4}}, new byte[][]{new byte[]{3, 2}}, new byte[][]{new byte[]{4, 4}, new byte[]{4, 5}, new byte[]{5, 1}}, new byte[][]{new byte[]{1, 4}, new byte[]{1, 5}, new byte[]{2, 5}, new byte[]{2, 6}, new byte[]{3, 3}, new byte[]{4, 6}}, new byte[][]{new byte[]{3, 4}, new byte[]{3, 5}, new byte[]{3, 6}, new byte[]{5, 2}, new byte[]{5, 3}, new byte[]{5, 4}}, new byte[][]{new byte[]{2, 1}, new byte[]{3, 0}, new byte[]{3, 1}, new byte[]{4, 0}, new byte[]{4, 1}}};
        this.taskEndMessages = new String[]{"任务完成！回城倒计时中。", "任务放弃！回城计时中。", "快去升级武器、升级技能、或是多带一些回复道具再来挑战吧！"};
        this.returnCountdown = (byte) 0;
        this.taskMapIds = new byte[][]{new byte[]{-1, -1, -1, 3, 3, 3, 3}, new byte[]{3, 5, 1, 3, 5, 4, 5}, new byte[]{0, 1, 0, -1, 3, 1, 2, 3}, new byte[]{1, 4, 3, 6, 2, 4, 1, 0}, new byte[]{2, 6, 4, 6, 6, 5, 4, 2}, new byte[]{3, 0, 3, 5, 2, 5}};
        this.visibleRows = (short) 6;
        this.rewardSpacing = (short) 15;
        this.entrustPrefix = "委托金：";
        this.taskFees = new short[][]{new short[]{0, 0, 0, 0, 0, 0, 0}, new short[]{0, 0, 20, 0, 0, 20, 20}, new short[]{0, 0, 50, 0, 50, 20, 50, 50}, new short[]{0, 0, 100, 150, 80, 100, 100, 100}, new short[]{0, 0, 150, 150, 150, 100, 150, 150}, new short[]{0, 200, 200, 200, 200, 200}};
        // Starts null, so dereferencing caption immediately after construction throws
        // NullPointerException.
        this.caption = null;
        this.animTable = new short[][][]{new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{43, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{42, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{41, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{40, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{30, 0, -9, -9}}, new short[][]{new short[4], new short[]{-6, -6, 7, 7}, new short[]{23, 0, -6, -6}}, new short[][]{new short[4], new short[]{-10, -9, 10, 8}, new short[]{18, 0, -11, -12}}, new short[][]{new short[4], new short[]{-9, -8, 7, 8}, new short[]{14, 0, -9, -8}}, new short[][]{new short[4], new short[]{-10, -10, 9, 8}, new short[]{10, 0, -10, -10}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{33, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{33, 0, -12, -12}, new short[]{21, 0, -7, -7}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{38, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{38, 0, -12, -12}, new short[]{22, 0, -7, -2}}, new short[][]{new short[4], new short[]{-12, -12, 12, 11}, new short[]{39, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 11}, new short[]{39, 0, -12, -12}, new short[]{29, 0, -5, -2}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{27, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{27, 0, -12, -12}, new short[]{28, 0, -5, -2}}, new short[][]{new short[4], new short[]{-11, -10, 14, 11}, new short[]{17, 0, -12, -10}}, new short[][]{new short[4], new short[]{-10, -10, 11, 8}, new short[]{13, 0, -10, -11}}, new short[][]{new short[4], new short[]{-9, -9, 8, 6}, new short[]{37, 0, -8, -9}}, new short[][]{new short[4], new short[]{-9, -10, 7, 7}, new short[]{35, 0, -8, -9}}, new short[][]{new short[4], new short[]{-12, -12, 9, 10}, new short[]{36, 0, -12, -11}}, new short[][]{new short[4], new short[]{-16, -11, 13, 9}, new short[]{32, 0, -15, -10}}, new short[][]{new short[4], new short[]{-6, -5, 5, 5}, new short[]{9, 0, -4, -3}}, new short[][]{new short[4], new short[]{-6, -7, 7, 6}, new short[]{26, 0, -6, -7}}, new short[][]{new short[4], new short[]{-8, -10, 10, 12}, new short[]{20, 0, -8, -10}}, new short[][]{new short[4], new short[]{-8, -10, 9, 12}, new short[]{24, 0, -8, -10}}, new short[][]{new short[4], new short[]{-9, -8, 7, 6}, new short[]{16, 0, -9, -8}}, new short[][]{new short[4], new short[]{-12, -11, 11, 10}, new short[]{12, 0, -12, -11}}, new short[][]{new short[4], new short[]{-6, -14, 8, 15}, new short[]{8, 0, -6, -14}}, new short[][]{new short[4], new short[]{-11, -14, 12, 15}, new short[]{34, 0, -11, -14}}, new short[][]{new short[4], new short[]{-11, -10, 12, 11}, new short[]{31, 0, -11, -10}}, new short[][]{new short[4], new short[]{-11, -12, 15, 13}, new short[]{19, 0, -11, -12}}, new short[][]{new short[4], new short[]{-13, -13, 15, 13}, new short[]{11, 0, -13, -12}}, new short[][]{new short[4], new short[]{-14, -10, 15, 9}, new short[]{15, 0, -13, -10}}, new short[][]{new short[4], new short[]{-8, -12, 12, 13}, new short[]{2, 0, -7, -14}}, new short[][]{new short[4], new short[]{-10, -6, 10, 7}, new short[]{0, 0, -10, -6}}, new short[][]{new short[4], new short[]{-15, -13, 10, 12}, new short[]{25, 0, -17, -14}}, new short[][]{new short[4], new short[]{-11, -10, 10, 11}, new short[]{4, 0, -10, -9}, new short[]{3, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -10, 11, 11}, new short[]{4, 0, -10, -9}, new short[]{3, 0, -11, -11}, new short[]{5, 0, -12, -12}}, new short[][]{new short[4], new short[]{-11, -10, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{3, 0, -11, -11}, new short[]{1, 0, -12, -12}}, new short[][]{new short[4], new short[]{-10, -11, 10, 10}, new short[]{4, 0, -10, -9}, new short[]{6, 0, -11, -11}}, new short[][]{new short[4], new short[]{-13, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{6, 0, -11, -11}, new short[]{5, 0, -12, -12}}, new short[][]{new short[4], new short[]{-13, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{1, 0, -12, -12}, new short[]{6, 0, -11, -11}}, new short[][]{new short[4], new short[]{-13, -11, 10, 12}, new short[]{4, 0, -10, -9}, new short[]{7, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{5, 0, -12, -12}, new short[]{7, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -12, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{1, 0, -12, -12}, new short[]{7, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -11, 11, 13}, new short[]{4, 0, -10, -9}, new short[]{44, 0, -11, -2}, new short[]{45, 0, -7, -8}, new short[]{46, 0, -1, -11}}, new short[][]{new short[4], new short[]{-12, -12, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{44, 0, -11, -2}, new short[]{45, 0, -7, -8}, new short[]{46, 0, -1, -11}, new short[]{1, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{44, 0, -11, -2}, new short[]{45, 0, -7, -8}, new short[]{46, 0, -1, -11}, new short[]{5, 0, -12, -12}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{50, 0, -20, -10}, new short[]{51, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{52, 0, -20, -10}, new short[]{53, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{54, 0, -20, -10}, new short[]{55, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{56, 0, -20, -10}, new short[]{57, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{58, 0, -20, -10}, new short[]{59, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{60, 0, -20, -10}, new short[]{61, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{62, 0, -20, -10}, new short[]{63, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{64, 0, -20, -10}, new short[]{65, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{66, 0, -20, -10}, new short[]{67, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{68, 0, -20, -10}, new short[]{69, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{70, 0, -20, -10}, new short[]{71, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{72, 0, -20, -10}, new short[]{73, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{74, 0, -20, -10}, new short[]{75, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{76, 0, -20, -10}, new short[]{77, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{78, 0, -20, -10}, new short[]{79, 0, 7, -1}}, new short[][]{new short[4], new short[]{-9, -10, 10, 8}, new short[]{47, 0, -11, -12}}, new short[][]{new short[4], new short[]{-6, -11, 4, 9}, new short[]{48, 0, -7, -12}}, new short[][]{new short[4], new short[]{-3, -11, 2, 9}, new short[]{49, 0, -3, -12}}, new short[][]{new short[4], new short[]{-5, -10, 5, 9}, new short[]{48, 2, -6, -12}}};
        // Groups 17 and 19 have ten frames each, and groups 1 to 4 have six. Groups 0 and 18 are
        // created with zero frames.
        this.spriteFrames = new byte[][][]{new byte[0][], new byte[][]{new byte[]{9, 0, 0, 0}, new byte[]{9, 0, 0, 0}, new byte[]{9, 0, 0, 0}, new byte[]{10, 0, 0, 0}, new byte[]{10, 0, 0, 0}, new byte[]{10, 0, 0, 0}}, new byte[][]{new byte[]{11, 0, 0, 0}, new byte[]{11, 0, 0, 0}, new byte[]{11, 0, 0, 0}, new byte[]{12, 0, 0, 0}, new byte[]{12, 0, 0, 0}, new byte[]{12, 0, 0, 0}}, new byte[][]{new byte[]{13, 0, 0, 0}, new byte[]{13, 0, 0, 0}, new byte[]{13, 0, 0, 0}, new byte[]{14, 0, 0, 0}, new byte[]{14, 0, 0, 0}, new byte[]{14, 0, 0, 0}}, new byte[][]{new byte[]{15, 0, 0, 0}, new byte[]{15, 0, 0, 0}, new byte[]{15, 0, 0, 0}, new byte[]{16, 0, 0, 0}, new byte[]{16, 0, 0, 0}, new byte[]{16, 0, 0, 0}}, new byte[][]{new byte[]{38, 0, 0, 0}}, new byte[][]{new byte[]{38, 0, 0, 0}, new byte[]{39, 0, 0, 0}}, new byte[][]{new byte[]{39, 0, 0, 0}, new byte[]{40, 0, 0, 0}}, new byte[][]{new byte[]{41, 0, 0, 0}}, new byte[][]{new byte[]{41, 0, 0, 0}, new byte[]{42, 0, 0, 0}}, new byte[][]{new byte[]{42, 0, 0, 0}, new byte[]{43, 0, 0, 0}}, new byte[][]{new byte[]{44, 0, 0, 0}}, new byte[][]{new byte[]{44, 0, 0, 0}, new byte[]{45, 0, 0, 0}}, new byte[][]{new byte[]{45, 0, 0, 0}, new byte[]{46, 0, 0, 0}}, new byte[][]{new byte[]{47, 0, 0, 0}}, new byte[][]{new byte[]{47, 0, 0, 0}, new byte[]{49, 0, 0, 0}}, new byte[][]{new byte[]{48, 0, 0, 0}, new byte[]{49, 0, 0, 0}}, new byte[][]{new byte[]{59, 0, 0, 0}, new byte[]{59, 0, 0, 0}, new byte[]{59, 0, 0, 0}, new byte[]{59, 0, 0, 0}, new byte[]{60, 0, 0, 0}, new byte[]{60, 0, 0, 0}, new byte[]{61, 0, 0, 0}, new byte[]{61, 0, 0, 0}, new byte[]{60, 0, 0, 0}, new byte[]{60, 0, 0, 0}}, new byte[0][], new byte[][]{new byte[]{62, 0, 0, 0}, new byte[]{62, 0, 0, 0}, new byte[]{62, 0, 0, 0}, new byte[]{62, 0, 0, 0}, new byte[]{63, 0, 0, 0}, new byte[]{63, 0, 0, 0}, new byte[]{64, 0, 0, 0}, new byte[]{64, 0, 0, 0}, new byte[]{63, 0, 0, 0}, new byte[]{63, 0, 0, 0}}, new byte[][]{new byte[]{65, 0, 0, 0}, new byte[]{66, 0, 0, 0}, new byte[]{67, 0, 0, 0}, new byte[]{68, 0, 0, 0}}};
        this.monsterStats = new short[][]{{0, 208, 80, 22, 13}, {0, 214, 52, 23, 24}, {0, 179, 67, 21, 28}, {0, 192, 45, 21, 22}, {0, 214, 26, 21, 22}, {0, 214, 1, 23, 24}, {0, 192, 23, 21, 22}, {0, 192, 1, 21, 22}, {0, 178, 31, 14, 29}, {0, 180, 21, 8, 8}, {0, 171, 1, 21, 19}, {0, 150, 70, 29, 26}, {0, 141, 46, 25, 23}, {0, 154, 21, 24, 22}, {0, 152, 2, 18, 17}, {0, 122, 69, 28, 18}, {0, 122, 46, 18, 15}, {0, 126, 23, 27, 22}, {0, 128, 1, 23, 21}, {0, 96, 68, 26, 25}, {0, 104, 45, 18, 22}, {0, 111, 28, 12, 16}, {0, 111, 17, 14, 10}, {0, 111, 1, 16, 15}, {0, 86, 45, 17, 22}, {0, 66, 67, 29, 27}, {0, 70, 45, 15, 15}, {0, 76, 20, 24, 24}, {0, 101, 20, 9, 9}, {0, 101, 30, 9, 9}, {0, 89, 1, 21, 18}, {0, 43, 65, 23, 21}, {0, 41, 45, 28, 19}, {0, 51, 20, 24, 24}, {0, 19, 67, 23, 29}, {0, 1, 63, 17, 17}, {0, 19, 45, 21, 21}, {0, 1, 45, 17, 17}, {0, 26, 20, 24, 24}, {0, 1, 20, 24, 23}, {0, 67, 1, 21, 18}, {0, 45, 1, 21, 18}, {0, 23, 1, 21, 18}, {0, 1, 1, 21, 18}, {0, 1, 82, 10, 13}, {0, 12, 82, 6, 6}, {0, 167, 47, 11, 21}, {1, 19, 0, 23, 23}, {1, 6, 0, 13, 23}, {1, 0, 0, 6, 23}, {2, 0, 0, 39, 20}, {2, 33, 44, 5, 6}, {3, 0, 0, 39, 20}, {3, 33, 44, 5, 6}, {4, 0, 0, 39, 20}, {4, 33, 44, 5, 6}, {5, 0, 0, 39, 20}, {5, 33, 44, 5, 6}, {6, 0, 0, 39, 20}, {6, 33, 44, 5, 6}, {7, 0, 0, 39, 20}, {7, 33, 44, 5, 6}, {8, 0, 0, 39, 20}, {8, 33, 44, 5, 6}, {9, 0, 0, 39, 20}, {9, 33, 44, 5, 6}, {10, 0, 0, 39, 20}, {10, 33, 44, 5, 6}, {11, 0, 0, 39, 20}, {11, 33, 44, 5, 6}, {12, 0, 0, 39, 20}, {12, 33, 44, 5, 6}, {13, 0, 0, 39, 20}, {13, 33, 44, 5, 6}, {14, 0, 0, 39, 20}, {14, 33, 44, 5, 6}, {15, 0, 0, 39, 20}, {15, 33, 44, 5, 6}, {16, 0, 0, 39, 20}, {16, 33, 44, 5, 6}};
        this.cardSlots = (byte) 4;
        this.shopRowX = (byte) 40;
        // Row 4 holds only negative values: the ones itemStats gives rows 59, 69, 71, 72 and 73 in
        // place of their positions.
        this.forgeWeapons = new byte[][]{new byte[]{50, 60, 51, 52}, new byte[]{61, 62, 53, 63, 54, 64}, new byte[]{55, 65, 56, 57, 58}, new byte[]{70, 66, 67, 68}, new byte[]{-17, -18, -19, -20, -21}};
        // Inner arrays hold 2, 4, 8 or 10 values, always whole pairs. For example, row 3's second
        // entry is five pairs, ending with {4, 0}.
        this.costTable = new byte[][][]{new byte[][]{new byte[]{0, 1}, new byte[]{0, 2, 0, 3}, new byte[]{1, 0}, new byte[]{1, 1}}, new byte[][]{new byte[]{1, 2}, new byte[]{1, 4}, new byte[]{1, 3}, new byte[]{2, 0, 1, 1, 1, 4, 1, 5}, new byte[]{1, 5}, new byte[]{2, 0, 1, 0, 1, 2, 1, 3}}, new byte[][]{new byte[]{2, 1, 2, 2, 2, 3, 2, 4}, new byte[]{3, 0}, new byte[]{3, 1}, new byte[]{3, 2}, new byte[]{3, 3}}, new byte[][]{new byte[]{3, 1, 3, 2, 3, 3, 4, 0}, new byte[]{2, 3, 2, 4, 3, 2, 3, 3, 4, 0}, new byte[]{2, 2, 2, 4, 3, 1, 3, 3, 4, 0}, new byte[]{2, 2, 2, 3, 3, 1, 3, 2, 4, 0}}, new byte[][]{new byte[]{4, 1}, new byte[]{4, 1}, new byte[]{4, 2}, new byte[]{4, 3}, new byte[]{4, 4}}};
        this.forgeUnlocked = new byte[][]{new byte[]{1, 1, 0, 0}, new byte[]{0, 0, 0, 0, 0, 0}, new byte[]{0, 0, 0, 0, 0}, new byte[]{0, 0, 0, 0}, new byte[]{0, 0, 0, 0, 0}};
        // Entry 0 is the shortest, one value per row. Entry 20 is the longest, with six values in
        // each row.
        this.effectTable = new byte[][][]{new byte[][]{new byte[]{0}, new byte[]{2}}, new byte[][]{new byte[]{60, 0, 1}, new byte[]{1, 10, 5}}, new byte[][]{new byte[]{60, 0, 1}, new byte[]{1, 15, 3}}, new byte[][]{new byte[]{61, 1, 2, 8}, new byte[]{1, 15, 10, 3}}, new byte[][]{new byte[]{62, 1, 2, 8}, new byte[]{1, 10, 5, 5}}, new byte[][]{new byte[]{63, 64}, new byte[]{1, 1}}, new byte[][]{new byte[]{3, 4, -2, -1}, new byte[]{15, 15, 3, 3}}, new byte[][]{new byte[]{7, 6, -4, -1}, new byte[]{30, 20, 3, 3}}, new byte[][]{new byte[]{0, 1, -3, -1}, new byte[]{100, 80, 3, 3}}, new byte[][]{new byte[]{70, 66, 67, 68}, new byte[]{1, 1, 1, 1}}, new byte[][]{new byte[]{50, 0}, new byte[]{1, 4}}, new byte[][]{new byte[]{51, 0, 1, 5}, new byte[]{1, 15, 8, 10}}, new byte[][]{new byte[]{52, 0, 1, 5}, new byte[]{1, 10, 12, 10}}, new byte[][]{new byte[]{53, 1, 2, 8}, new byte[]{1, 18, 10, 5}}, new byte[][]{new byte[]{54, 1, 2, 8}, new byte[]{1, 15, 10, 10}}, new byte[][]{new byte[]{55, 3, 7, -1}, new byte[]{1, 15, 10, 3}}, new byte[][]{new byte[]{56, 3, 4, 6, -2}, new byte[]{1, 30, 20, 15, 6}}, new byte[][]{new byte[]{57, 7, 6, -4}, new byte[]{1, 50, 30, 6}}, new byte[][]{new byte[]{58, 2, 3, -3}, new byte[]{1, 70, 50, 6}}, new byte[][]{new byte[]{-17, -1, -2, -4, -3}, new byte[]{1, 9, 9, 9, 9}}, new byte[][]{new byte[]{65, 3, 4, 7, 6, -1}, new byte[]{1, 20, 15, 15, 2, 10}}, new byte[][]{new byte[]{-18, -1, -2, -4, -3}, new byte[]{1, 15, 15, 15, 15}}, new byte[][]{new byte[]{-19, -1, -2, -4, -3}, new byte[]{1, 20, 20, 20, 20}}, new byte[][]{new byte[]{-20, -1, -2, -4, -3}, new byte[]{1, 30, 30, 30, 30}}};
        this.colorTable = new int[]{0, 40467, 15615, 9635318, 16711680};
        this.options = new String[]{"查看", "锻造"};
        this.attrNames = new String[]{"攻击", "防御", "生命", "内力", "敏捷"};
        this.menuLabels = new String[][]{new String[]{"储物箱", "武器", "技能", "物品", "状态", "任务", "任务历史"}, new String[]{"生命", "内力", "敏捷", "攻击", "防御", "装备"}, new String[]{"生命", "内力", "敏捷", "攻击", "防御", "装备"}, new String[]{"查看任务", "放弃任务"}, new String[]{"购买", "卖出", "聊天", "超级商店", "离开"}, new String[]{"赌博", "说明", "聊天", "超级商店", "离开"}, new String[]{"紧急商店", "技能", "物品", "状态", "任务"}, new String[]{"接受任务", "完成任务", "聊天", "超级商店", "离开"}, new String[]{"锻造", "购买材料", "购买武器", "聊天", "超级商店", "离开"}, new String[]{"超级商店", "继续游戏", "游戏设置", "游戏帮助", "回主菜单"}, new String[]{"技能", "物品", "状态", "任务"}, new String[]{"普通难度", "无双难度"}};
        this.weaponNames = new String[]{"破刀", "猎刀", "大环刀", "雁翎刀", "冷月弯刀", "虎斩破", "龙鳞", "凝香刀", "光", "朱雀虹", "朴刀", "驭兽者", "金丝大环刀", "落雁斩", "圆月斩", "白虎斩破", "龙之逆鳞", "玉露凝香刀", "光明之刃", "大夏龙雀", "灭·白虎牙", "水浒制霸", "水浒独尊", "水浒无双"};
        // Traced for the first entry: weaponNames[0] is itemNames[50], itemStats[50] starts with 50,
        // 50 is the first value of forgeWeapons[0], and weaponCategory[0] is 0.
        this.weaponCategory = new byte[]{0, 0, 0, 1, 1, 2, 2, 2, 2, 4, 0, 1, 1, 1, 1, 2, 3, 3, 3, 4, 3, 4, 4, 4};
        // Created with the same length as weaponNames and weaponCategory, 24, and left as zeros.
        this.ownedWeapons = new byte[24];
        this.skillNames = new String[]{"旋风破", "飞天闪", "月光斩", "真旋风破", "天龙闪", "月光飞斩", "豪旋风破", "天翔龙闪", "月光烈斩"};
        this.skillMask = (short) 2;
        // Replaced further down, so this 5 is not the value held after construction.
        this.bagSize = (byte) 5;
        this.bonusCount = (byte) 5;
        this.bagSlots = new byte[2];
        this.moveOptions = new String[]{"移到储物箱", "移到背包", "丢弃"};
        this.bagNames = new String[]{"背包", "储物箱"};
        this.dice = new byte[3];
        // Starts false, and the constructor never sets it to true.
        this.dirty = false;
        this.pathCount = 100;
        this.wagerPositions = new short[][]{new short[]{111, 165}, new short[]{100, 183}, new short[]{120, 183}, new short[]{42, 240}, new short[]{159, 240}};
        this.cupPositions = new short[][]{new short[]{90, 149}, new short[]{80, 149}, new short[]{100, 149}};
        this.colors = new int[]{50943, 9471};
        // A fixed text string. The constructor does not change it.
        this.gambleRules = "决定好押大还是押小（3-10为小，11-18为大）就拿钱下注。然后摇色子吧，开的点数被你押对，你将获得成倍的奖励。如果没押中，很遗憾，你下注的钱会被庄家没收。如果连续赢奖励会成倍增加。而如果开出三个色子点数一样，无论输赢你都会获得一份神秘礼物。明白了吧？那么祝你好运。";
        this.prizeItems = new byte[]{24, 23, 25, 26, 35, 34, 33};
        this.wagerRegions = new short[][]{new short[]{0, 61, 46, 20, 18}, new short[]{0, 81, 46, 20, 18}, new short[]{0, 61, 65, 20, 18}, new short[]{0, 81, 65, 20, 18}, new short[]{0, 60, 84, 20, 18}, new short[]{0, 80, 84, 20, 18}, new short[]{0, 102, 1, 32, 101}, new short[]{0, 1, 45, 59, 60}, new short[]{0, 2, 1, 42, 43}, new short[]{0, 46, 1, 39, 44}};
        this.cellWidth = (byte) 90;
        this.cellHeight = (byte) 50;
        this.cellGapY = (byte) 10;
        this.cellGapX = (byte) 20;
        this.clipHeight = (short) 206;
        this.digits = new byte[3];
        this.fontSize = (byte) 0;
        this.fontStyle = (byte) 1;
        this.fontColor = (byte) 2;
        this.shadowColor = (byte) 3;
        this.borderSize = (byte) 4;
        this.borderColor = (byte) 5;
        this.marginSize = (byte) 6;
        this.lineSpacing = (byte) 7;
        this.charSpacing = (byte) 8;
        // Traced: entry 0 is {22, 17} with {1, 1}, and entry 2 is {23} with {2}. Each entry's two
        // rows match in length.
        this.blendTable = new byte[][][]{new byte[][]{new byte[]{22, 17}, new byte[]{1, 1}}, new byte[][]{new byte[]{18, 17}, new byte[]{1, 1}}, new byte[][]{new byte[]{23}, new byte[]{2}}, new byte[][]{new byte[]{25}, new byte[]{2}}, new byte[][]{new byte[]{31, 19}, new byte[]{1, 1}}, new byte[][]{new byte[]{29, 20}, new byte[]{1, 1}}, new byte[][]{new byte[]{28, 18}, new byte[]{1, 1}}, new byte[][]{new byte[]{30, 22}, new byte[]{1, 1}}, new byte[][]{new byte[]{28, 21}, new byte[]{1, 1}}, new byte[][]{new byte[]{30, 21}, new byte[]{1, 1}}, new byte[][]{new byte[]{28, 30}, new byte[]{1, 1}}};
        this.blendMin = (byte) 0;
        this.blendMax = (byte) 1;
        this.blendSpeed = (byte) 2;
        this.blendDelay = (byte) 3;
        this.blendRepeat = (byte) 4;
        this.blendLoop = (byte) 5;
        this.blendReverse = (byte) 6;
        this.blendPhase = (byte) 7;
        this.blendCurve = (byte) 8;
        this.blendEase = (byte) 9;
        this.blendNames = new String[]{"黄金万两", "黄金十万两", "白虎牙礼盒", "青龙玉佩礼盒", "雷光结晶礼盒", "凤凰胆礼盒", "背包扩充"};
        this.blendValues = new byte[]{2, 2, 1, 2, 1, 1, 1, 1, 2, 1};
        this.blendSteps = new byte[]{2, 1, 1, 3, 1, 1, 1, 1, 1, 1};
        this.blendRed = new byte[]{1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        // blendRed and blendGreen both have twelve entries, one more than blendTable.
        this.blendGreen = new byte[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 5};
        // canvas is linked only after every literal table is assigned. From here on, construction
        // depends on canvas being non-null.
        this.canvas = canvas;
        // Throws NullPointerException when canvas is null. Afterwards, data and canvas.saveState
        // refer to the same object.
        this.data = canvas.saveState;
        // Overwrites the 5 assigned above. After construction, bagSize and bonusCount both hold
        // data.maxSends.
        this.bagSize = this.data.maxSends;
        this.bonusCount = this.data.maxSends;
        // Copies the canvas's hardMode at construction time. Because a boolean is copied by value, a
        // later change to canvas.hardMode does not change this one.
        this.hardMode = canvas.hardMode;
        // Overwrites the 0 that every byte of new byte[6] starts with. With length 6, all six
        // entries end as -127.
        for (int i = 0; i < this.stateStack.length; i++) {
            this.stateStack[i] = -127;
        }
        // Created before the load calls and setMode, so menu, dialog and dialogBox are already
        // non-null when those run.
        this.menu = new ItemList();
        this.dialog = new TextBox();
        this.dialogBox = new TextBox();
        // Runs after data, canvas, bagSize, bonusCount and hardMode are set, so all of them hold
        // their final constructor values here. loadItemImages, loadMarkerImage and then loadTownImages
        // (the town images that renderTown and drawHud need) follow in that order.
        loadResources();
        loadItemImages();
        loadMarkerImage();
        loadTownImages();
        // The last step of construction, called with 0 and 0 once every field above has been
        // assigned.
        setMode((byte) 0, (byte) 0);
    }

/*
 * Keeps a scrolling camera over a stage map, draws each place's layered drawing commands, and
 * moves between modes and stages over several frames. updateViewPhase runs every frame and picks one
 * of three jobs by viewPhase: follow the hero, enter a stage step (updateStageTransition), or run a mode
 * change (updateModeChange). The last two advance canvas.stepCount by one per call, so loading is
 * spread across frames. loadStage fills the static map extents from stageTable. The scroll methods
 * clamp viewBaseX/viewBaseY to those extents, and clampView turns them into the origin viewX that every
 * drawer culls against. setMode and beginStageTransition are the entry points that choose viewPhase.
 */
    // viewPhase: 0 follows the hero with the camera, 1 enters a stage step, 2 runs a mode change
    static final byte PHASE_FOLLOW=0;
    static final byte PHASE_STAGE_STEP=1;
    static final byte PHASE_MODE_CHANGE=2;
    byte viewPhase;
    static boolean paused;
    /**
     * mapWidth holds the map width that loadStage reads, and mapHeight the map height; the
     * horizontal clamps keep the view within 0..mapWidth - screenWidth.
     */
    static short mapWidth;
    static short mapHeight;
    /**
     * viewX is the horizontal view origin made by clampView; all drawers cull against
     * viewX..viewX + screenWidth, and viewY is its unclamped vertical counterpart.
     */
    static short viewX;
    static short viewY;
    static short viewHeight = 320;
    /**
     * viewBaseX/viewBaseY is the camera position before offsets; shakeX/shakeY are the offsets that
     * shakeView sets and clampView adds.
     */
    short viewBaseX,viewBaseY,shakeX,shakeY;
    static short minDepth;
    static short maxDepth = mapHeight;
    static short spawnDepthRange = (short) (maxDepth - minDepth);
    /**
     * followDistance is the distance in pixels from the leading view edge at
     * which scrollToPlayer keeps the hero.
     */
    int followDistance=100;

    /**
     * Called once per frame; viewPhase values other than the three constants do nothing.
     */
    void updateViewPhase() {
        switch (viewPhase) {
            case PHASE_FOLLOW:
                scrollToPlayer();
                break;
            case PHASE_STAGE_STEP:
                updateStageTransition(canvas.battle.player);
                break;
            case PHASE_MODE_CHANGE:
                updateModeChange();
                break;
            default:
                break;
        }
    }

    /**
     * Fires recordTaskProgress only on the call where countdown drops from 0 to -1; it then stays at -1
     * and fires no more. Example: taskTargets[2] = 3 gives countdown 300 in updateStageTransition, so the
     * event fires 301 unpaused ticks later.
     */
    void tickCountdown() {
        if (dialogOpen) {
            return;
        }
        if (countdown > -1) {
            countdown--;
            if (countdown < 0) {
                recordTaskProgress((byte) 2, new byte[]{levelId, taskTargets[2]});
            }
        }
    }
    int drawX, offsetAdjust, tileWidth, flipState, drawPos;
    int itemX, itemWidth;
    /**
     * mapId: the sprite-id and minimap-set tables have 7 rows and the offset table has 8, so only
     * 0 to 6 is valid for every loader. levelId: checkTriggers reads stageTable[levelId - 1], so a
     * value of 0 would index -1.
     */
    public static byte mapId, levelId;
    boolean timerActive, active;
    short countdown = -1;
    /**
     * Two rows of region parameters, picked alternately in drawMarkers so that markers blink;
     * columns 1 to 4 are passed as the source region.
     */
    short[][] markerRegions = {{0, 0, 0, 29, 27}, {0, 30, 0, 29, 27}};


    /**
     * Commands for the current placeIndex run in table order, so later entries paint over earlier
     * ones. The first byte of each command picks the drawer, and commandParamTable at the same index
     * holds its parameter rows. Types 1 and 4 differ only in the flipped flag, and unknown types
     * draw nothing. Markers are drawn last.
     */
    void drawCommands() {
        for (int index = 0; index < commandTable[placeIndex].length; index++) {
            currentCommand = commandTable[placeIndex][index];
            commandParams = commandParamTable[placeIndex][index];
            switch (currentCommand[0]) {
                case 0:
                case 5:
                    drawSprites();
                    break;
                case 1:
                    flipped = false;
                    drawRepeatedImage();
                    break;
                case 3:
                    drawRect();
                    break;
                case 2:
                    drawAnimatedIcon();
                    break;
                case 4:
                    flipped = true;
                    drawRepeatedImage();
                    break;
            }
        }
        drawMarkers();
    }

    /**
     * Nothing is drawn while timerActive or active is set. A row whose third value is -1 stays
     * hidden. The frame index frameCounter / 2 % 2 switches every two frames, so frameCounter 5
     * gives row 0 and 6 gives row 1.
     */
    private void drawMarkers() {
        if(timerActive||active)return;
        for (int row = 0; row < markerCells.length; row++) {
            if (markerCells[row][2] > -1) {
                int frame = GameCanvas.frameCounter / 2 % 2;
                canvas.drawRegion(markerImage,markerRegions[frame][1], markerRegions[frame][2], markerRegions[frame][3],markerRegions[frame][4], markerCells[row][2], markerCells[row][0], markerCells[row][1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each parameter row is x, y and the last drawImageAt argument. Culling keeps images whose
     * right part may still show, from viewX - width up to viewX + screenWidth.
     */
    private void drawSprites() {
        spriteWidth=icons[currentCommand[1]].getWidth();
        for (int index = 0; index < commandParams.length; index++) {
            // Type 5 drifts by currentCommand[2] per frame and wraps. With mapWidth 480, an x below
            // -50 jumps to 483, and an x past 530 jumps to -3.
            if (currentCommand[0]==5) {
                commandParams[index][0] += currentCommand[2];
                if (commandParams[index][0] < -50) {
                    commandParams[index][0] =(short)( mapWidth + 3);
                } else if (commandParams[index][0] > mapWidth + 50) {
                    commandParams[index][0] =-3;
                }
                spriteShiftX = 0;
            }
            drawX = commandParams[index][0] + spriteShiftX;
            if (drawX >= (viewX -spriteWidth) && drawX <= viewX  + screenWidth ) {
                canvas.drawImageAt(icons[currentCommand[1]], drawX,commandParams[index][1], Graphics.TOP | Graphics.LEFT, commandParams[index][2]);
            }
        }
    }
    boolean flipped;
    /**
     * Draws currentCommand[3] copies of one image side by side, starting at commandParams[0][0].
     */
    private void drawRepeatedImage() {
        tileWidth = icons[currentCommand[1]].getWidth();
        if (!paused) {
            // Commands longer than 4 bytes are shifted by a quarter of viewX, so the strip lags
            // behind the view. Shorter ones scroll by currentCommand[2] each frame and reset once
            // a full tile has passed; with width 32 and speed 2, x goes 0, -2 ... -32, -34, then
            // back to 0. While paused, offsetAdjust keeps its last value.
            if (currentCommand.length > 4) {
                offsetAdjust = viewX / 4;
            } else {
                commandParams[0][0] -= currentCommand[2];
                if (commandParams[0][0] < -tileWidth) {
                    commandParams[0][0] = 0;
                }
                offsetAdjust = 0;
            }
        }
        flipState = commandParams[0][2];
        for (int index = 0; index < currentCommand[3]; index++) {
            drawPos = commandParams[0][0] + (tileWidth * index) + offsetAdjust;
            if (drawPos >= (viewX - tileWidth) && drawPos <= viewX  + screenWidth ) {
                canvas.drawImageAt(icons[currentCommand[1]], drawPos, commandParams[0][1], Graphics.TOP | Graphics.LEFT, flipState);
            } else if (drawPos > viewX  + screenWidth ) {
                return;
            }
            if (flipped) {
                flipState ^= Sprite.TRANS_MIRROR;
            }
        }
    }
    /**
     * Cycles through parameter rows as timed frames: currentCommand[1] is the current row and
     * currentCommand[2] its counter. Because the check runs before the increment, a row with
     * duration 3 in value 3 is drawn for 4 calls. A red value of -1 marks a blank frame. Unlike
     * drawAnimatedIcon, this keeps running while paused.
     */
    private void drawRect() {
        if (currentCommand[2]++ >= commandParams[currentCommand[1]][3]) {
            currentCommand[2] = 0;
            currentCommand[1]++;
            if (currentCommand[1] >= commandParams.length) {
                currentCommand[1] = 0;
            }
        }
        if (commandParams[currentCommand[1]][0] == -1) {
            return;
        }
        canvas.graphics.setColor(commandParams[currentCommand[1]][0], commandParams[currentCommand[1]][1], commandParams[currentCommand[1]][2]);
        // Adding viewX pins the rectangle to a fixed screen position whatever the camera does.
        canvas.graphics.fillRect(commandParams[currentCommand[1]][4] + viewX , commandParams[currentCommand[1]][5], commandParams[currentCommand[1]][6], commandParams[currentCommand[1]][7]);
    }
    /**
     * Selects which command set drawCommands uses; loadStage sets it from areaSceneMap.
     */
    byte placeIndex;
    /**
     * Uses the same frame timing as drawRect but freezes while paused. A row holds the icon index
     * (-1 for blank), x, y, duration and the last draw argument. Icons are culled horizontally
     * like the other drawers.
     */
    private void drawAnimatedIcon() {
        if (!paused && currentCommand[2]++ >= commandParams[currentCommand[1]][3]) {
            currentCommand[2] = 0;
            currentCommand[1]++;
            if (currentCommand[1] >= commandParams.length) {
                currentCommand[1] = 0;
            }
        }
        if (commandParams[currentCommand[1]][0] == -1) {
            return;
        }
        itemWidth = icons[commandParams[currentCommand[1]][0]].getWidth();
        itemX = commandParams[currentCommand[1]][1];
        if (itemX >= (viewX - itemWidth) && itemX <= (viewX + screenWidth)) {
            canvas.drawImageAt(icons[commandParams[currentCommand[1]][0]], itemX, commandParams[currentCommand[1]][2], Graphics.TOP | Graphics.LEFT, commandParams[currentCommand[1]][4]);
        }
    }

	/**
	 * The upper clamp runs last, so on a map narrower than screenWidth viewBaseX ends up negative.
	 * Example: mapWidth 480 limits viewBaseX to 0..240.
	 */
	private void scrollBy(byte direction, byte speed) {
		viewBaseX += direction * speed;
		viewBaseX = viewBaseX < 0 ? 0 : viewBaseX;
		viewBaseX = viewBaseX > mapWidth - screenWidth ? (short)(mapWidth - screenWidth) : viewBaseX;
	}

	/**
	 * When the hero faces right, the camera aims to keep him near viewBaseX + followDistance, with a ±9 px
	 * dead band. If he is ahead of the band it catches up by 16 + actionTimer per frame; if he is
	 * behind, it snaps; inside the band it drifts by actionTimer. Facing left mirrors this against
	 * the right edge, and dirX 0 leaves viewBaseX unchanged. Example: followDistance 100, viewBaseX 0, hero at
	 * 150 facing right: 150 > 109, so the camera scrolls.
	 */
	void scrollToPlayer() {
        if (paused) {
            return;
        }

        if (canvas.battle.player.dirX == 1) {
            if (canvas.battle.player.posX > viewBaseX +  followDistance+9){
                scrollBy((byte)1, (byte)(16+canvas.battle.player.actionTimer));
            }else if (canvas.battle.player.posX < viewBaseX +  followDistance-9){
                viewBaseX = (short)(canvas.battle.player.posX -  followDistance+9);
                viewBaseX = viewBaseX < 0 ? 0 : viewBaseX;
            }else scrollBy( (byte)1,(byte)canvas.battle.player.actionTimer);

        }else if(canvas.battle.player.dirX==-1){
            if (canvas.battle.player.posX < viewBaseX + screenWidth -  followDistance-9){
                scrollBy((byte)-1, (byte)(16+canvas.battle.player.actionTimer));
            }else if (canvas.battle.player.posX > viewBaseX+ screenWidth -  followDistance+9){
                viewBaseX = (short)(canvas.battle.player.posX - (screenWidth - followDistance+9));
                viewBaseX = viewBaseX > mapWidth - screenWidth ? (short)(mapWidth - screenWidth) : viewBaseX;
            }else scrollBy((byte)-1, (byte)canvas.battle.player.actionTimer);
        }

        // The hero is kept 260 px below the view top, clamped to 0..mapHeight - viewHeight.
        viewBaseY=(short)(canvas.battle.player.posY-260);
        viewBaseY = viewBaseY < 0 ? 0 : viewBaseY;
        viewBaseY = viewBaseY > mapHeight - viewHeight ? (short)(mapHeight - viewHeight): viewBaseY;
        clampView();
        // Cleared so that each frame's extra speed is used only once.
        canvas.battle.player.actionTimer = 0;
    }

	/**
	 * Values from randomIndex(6) become the offsets that clampView adds to the view origin.
	 */
	void shakeView() {
        shakeX = (short) randomIndex(6);
        shakeY = (short) randomIndex(6);
	}
	/**
	 * Puts the view at the map's left edge and its bottom.
	 */
	private void resetScroll() {
		viewBaseX = 0;
		viewBaseY=(short)(mapHeight - viewHeight);
        clampView();
	}

    /**
     * Only the horizontal origin is clamped. Example: viewBaseX 240, shakeX 5, mapWidth 480 gives
     * 245, which is pulled back to 240.
     */
    private void clampView() {
        viewX = (short)(viewBaseX + shakeX);
        viewY = (short)(viewBaseY + shakeY);
        viewX = viewX < 0 ? 0 : viewX;
        viewX = viewX + screenWidth > mapWidth ? (short)(mapWidth - screenWidth) : viewX;
    }

	byte prevMode,curMode;int stepIndex;
	/**
	 * After loadTriggers, each entry is one stage of the chosen level: [0] is the row of 8-value
	 * trigger groups and [1] holds five further values.
	 */
	short[][][] stageTable;
	byte[][][] commandTable;
	Image[] icons;
	/**
	 * Does nothing until loadState passes 1. Each call bumps stepCount and acts only on certain
	 * counts; setting stepCount to 10 makes the next call reach step 11, and counts with no case
	 * just spend a frame. gcAndYield after each step spreads the work across frames. Entering mode
	 * 1 from mode 2, or entering mode 2, switches at once.
	 */
	void updateModeChange() {
        if (canvas.loadState > 1) {
			switch (curMode) {
				case 0:
					if (prevMode == 0) {
						switch (++canvas.stepCount) {
							case 1:
								canvas.stepCount = 10;
								break;
							case 11:
								loadTownImages();
								buildingCursor = 2;
								viewPhase = PHASE_FOLLOW;
								canvas.mode = curMode;
								canvas.loadMusic(5);
								canvas.musicPlayer.playLoop();
								canvas.enterGame();
								break;
						}
						canvas.gcAndYield();
					} else {
						switch (++canvas.stepCount) {
							case 1:
								release();
								canvas.stepCount = 10;
								break;
							case 11:
								loadTownImages();
								canvas.battle.resetPlayer();

								buildingCursor = 2;
								pushState((byte) (buildingCursor - 1));

								state = (byte) (buildingCursor - 1);
								subState = 0;
								menu.setItems(menuLabels[7], 4, (22 + 2), 3, 17);
								menuStep =1;

								if (maxChapter > 0) {
									// The dialog text depends on completed; the failed branch also
									// saves all progress.
									if (completed) {
										showDialog("干得漂亮，赶快选择完成任务领取任务奖励吧！", -1, 100, 30, 120);
									} else {
										showDialogLines(new String[]{"胜败乃兵家常事，重新去接任务吧！", "游戏进度已保存。"}, -1, 100, 30, 120);
										saveAll();
									}
								}
								menu.cursor = (completed ? (byte) 1 : 0);
								showMessage(menu.cursor);
								canvas.loadMusic(5);
								canvas.musicPlayer.playLoop();
								canvas.enterGame();
								viewPhase = PHASE_FOLLOW;
								canvas.mode = curMode;
								break;
						}
						canvas.gcAndYield();
					}
					break;
				case 1:
					if (prevMode != 2) {
						switch (++canvas.stepCount) {
							case 1:
								releaseImages();
								break;
							case 2:
								mapId = taskMapIds[taskChapter][taskIndex];
								loadTriggers(mapId);
								loadSceneCommands();
								loadStage(1);
								loadMapSprites();
								break;
							case 4:
								loadMinimap();//加载mm
								// The hero starts at values 5 and 6 of the stage's first row; a
								// pending event moves him to x 100 instead.
								canvas.battle.player.setPosition(stageTable[levelId - 1][0][5], 0,stageTable[levelId - 1][0][6] );
								if (isGuidedTask()) {
									canvas.battle.player.posX =100;
								}
								resetScroll();
								break;
							case 6:
								canvas.battle.player.setHeading((byte) 1);
								canvas.battle.loadStage();
								canvas.battle.prepareStage();
								break;
							case 11:
								initMap();
								// For event type 0, pairs from index 1 each go to recordTaskProgress
								// together with column 4 of their itemStats row.
								if (taskTargets[0] == 0) {
									for (int index = 1; index < taskTargets.length; index += 2) {
										recordTaskProgress(TASK_COLLECT, new byte[]{taskTargets[index], (byte) itemStats[itemRow(taskTargets[index])][4]});
									}
								} else if (taskTargets[0] == TASK_GUIDED) {
									setHint(taskTargets[2], guideStep);
									if(taskTargets[2]==2)canvas.battle.player.effectTimers[0]=20;
								}

								// Indexed by mapId, so mapId must be in 0..6.
								byte[] musicByMap={0,1,1,2,4,3,4};
								canvas.loadMusic(musicByMap[mapId]);
								canvas.musicPlayer.playLoop();
								canvas.enterGame();
								viewPhase = PHASE_FOLLOW;
								// A nonzero maxChapter sends the canvas to mode 3 with the board
								// reset instead of the requested mode.
								if (maxChapter == 0) {
									canvas.mode = curMode;
								} else {
									canvas.mode = 3;
									placePlayer();
								}
								resetTicker();
								break;
						}
						canvas.gcAndYield();
						break;
					}
					viewPhase = PHASE_FOLLOW;
					canvas.mode = curMode;
					break;
				case 2:
					viewPhase = PHASE_FOLLOW;
					canvas.mode = curMode;
					break;
			}
		}
	}

	/**
	 * prevMode is read from canvas.mode before any change. Paths that set PHASE_MODE_CHANGE defer the
	 * work to updateModeChange, one step per frame. Entering mode 1 from any mode but 0 calls
	 * updateModeChange once right away.
	 */
	void setMode(byte mode, byte optionIndex) {
		prevMode = canvas.mode;
		curMode = mode;
		switch (curMode) {
			case 0:
				if (prevMode == 1 || optionIndex == 1) {
					viewPhase = PHASE_MODE_CHANGE;
					canvas.enterMenu();
				} else {
					// A new game can start while canvas.mode still holds the menu mode 2 of the
					// game that was left for the main menu.
					canvas.mode = curMode;
					buildingCursor = 0;
					loadGame();
				}
				break;
			case 1:
				for (int index = 0; index < stateStack.length; index++) {
					stateStack[index] = -127;
				}
				if (prevMode == 0) {
					viewPhase = PHASE_MODE_CHANGE;
					canvas.enterMenu();
				} else {
					purchased = false;
					updateModeChange();
				}
				break;
			case 2:
				canvas.mode = 2;
				enterScreen(optionIndex);
				break;
		}
	}
	short[] stageData;
	/**
	 * stepIndex is an offset into the stage row: updateStageTransition reads the target stage at stepIndex
	 * and x/y at stepIndex + 5 and + 6, where -1 keeps the current value.
	 */
	void beginStageTransition(int index) {
		stepIndex = index;
		viewPhase = PHASE_STAGE_STEP;
	}
	byte buildingCursor;
	/**
	 * Runs only when loadState is exactly 2. Step 1 places the sprite and loads the stage, then
	 * jumps to 10, so the next call finishes at step 11.
	 */
	void updateStageTransition(BattleSprite sprite) {
		if (canvas.loadState == 2 ) {
			switch (++canvas.stepCount) {
				case 1:
					sprite.setState((byte) 0,(byte) 0, (byte)0);
					if (stageTable[levelId - 1][0][5 + stepIndex] != -1) {
						sprite.posX = stageTable[levelId - 1][0][5 + stepIndex];
					}
					if (stageTable[levelId - 1][0][6 + stepIndex] != -1) {
						sprite.posY = stageTable[levelId - 1][0][6 + stepIndex];
					}
                    sprite.setPosition(sprite.posX,0,sprite.posY);
					loadStage(stageTable[levelId - 1][0][stepIndex]);
					if(taskTargets!=null&&taskTargets[0]==2){
						timerActive=false;
						if(taskTargets[1]==levelId){
							timerActive=  true;
							// A byte times 100 stays within short range; for example, 127 gives
							// 12700.
							countdown = (short)(taskTargets[2] * 100);
						}
					}
					canvas.stepCount = 10;
					break;
				case 11:
					canvas.battle.loadStage();
					canvas.battle.prepareStage();
					sprite.setHeading(exitDirection);
					if (canvas.battle.player.facing == 1) {
						// Uses the same snap as scrollToPlayer, so the first follow frame does not
						// jump.
						viewBaseX = (short)(canvas.battle.player.posX - followDistance +  9);
						viewBaseX = viewBaseX < 0 ? 0 : viewBaseX;
					} else if (canvas.battle.player.facing == -1) {
						viewBaseX = (short)(canvas.battle.player.posX - (screenWidth - followDistance + 9));
						viewBaseX = viewBaseX > mapWidth - screenWidth ? (short)(mapWidth - screenWidth) : viewBaseX;
					}
					viewPhase = PHASE_FOLLOW;
					checkCompletion();
					canvas.enterGame();
					resetTicker();
					break;
			}
			canvas.gcAndYield();
		}
	}
	static byte taskChapter;
	static byte chapter;
	/**
	 * checkTriggers resets this to 1 on each call and overwrites it with column 7 of the trigger
	 * group that fires.
	 */
	byte exitDirection;
	boolean purchased;
	// 0 returns to the home menu, -1 leaves the current stage as it is
	private void loadStage(int stageId) {
        if (stageId == 0) {
            setMode((byte) 0, (byte) 0);
        } else if (stageId != -1) {
            // Stage ids start at 1, so row levelId - 1 is read. spawnDepthRange is recomputed from
            // mapHeight, and the markers are rebuilt for the new extents.
            levelId =(byte)stageId;
            placeIndex = areaSceneMap[mapId][levelId - 1];
            stageData = stageTable[levelId - 1][0];
			mapWidth = stageTable[levelId - 1][1][0];
			mapHeight = stageTable[levelId - 1][1][1];
			spawnRangeX = stageTable[levelId - 1][1][2];
			minDepth = stageTable[levelId - 1][1][3];
			maxDepth = stageTable[levelId - 1][1][4];
			spawnDepthRange =(short)( mapHeight - minDepth);
			buildMarkers();
		}
	}

	byte subState;
	private byte menuStep;
	byte[] taskTargets;
	byte maxChapter;
	boolean completed;
	static short sharedValue;
	private byte guideStep;
	byte blendCount;
	private final static byte TASK_COLLECT = 0;
	private final static byte TASK_GUIDED=4;
    /**
     * All three markers start off-screen at -1000 and hidden (-1). Kind 0 sits at x 4 and kind 1
     * at mapWidth - 32 (448 when mapWidth is 480), both 80 px above the map bottom. Kind 2 uses
     * entry values 2 and 1, shifted by 25 and 1. A later entry of the same kind overwrites an
     * earlier one.
     */
    private void buildMarkers() {
        markerCells =null;
        markerCells = new short[3][];
        for (int index = 0; index < markerCells.length; index++) {
            markerCells[index] = new short[]{-1000, -1000,-1};
        }
        // each stage entry takes 8 values; entries with a positive first value place a marker by their kind
        for (int index = 0; index < stageTable[levelId - 1][0].length; index += 8) {
            if (stageTable[levelId - 1][0][0+index] > 0) {
                switch (stageTable[levelId - 1][0][4+index]){
					case 0:
						markerCells[0][0] = 4;
						markerCells[0][1] = (short)(mapHeight - 80);
						markerCells[0][2] = 6;
						break;
					case 1:
						markerCells[1][0] = (short)(mapWidth - 4 - 28);
						markerCells[1][1] = (short)(mapHeight - 80);
						markerCells[1][2] = 5;
						break;
					case 2:
						markerCells[2][0] = (short)(stageTable[levelId - 1][0][2+index] + 25);
						markerCells[2][1] = (short)(stageTable[levelId - 1][0][1+index] + 1);
						markerCells[2][2] = 0;
						break;
                }
            }
        }
    }

/*
 * Loads the resources for a map and level, watches a sprite for crossing one of the level's exit
 * edges, and runs a small three-step selection menu. The static mapId and levelId choose rows in
 * the per-map and per-level tables: mapId indexes the offset, sprite-id and minimap tables, and
 * levelId is 1-based in checkTriggers. renderTown, handleTownInput and updateTown all switch on
 * menuStep, which setMenuStep and loadTownImages set. loadTownImages must run before renderTown shows step 0
 * or 2, because it loads villageBackdrop and menuImage and releaseImages clears them.
 */
    /**
     * checkTriggers reuses this as the hit flag for the trigger group it tested last.
     */
    boolean triggerHit;
    Image background;
    private Image menuImage;
    Image systemIcon;
    Image bagIcon;
    /**
     * One anchor point per cursor slot. The row count (5) sets the wrap range of buildingCursor in
     * handleTownInput.
     */
    final short[][] cursorPositions = {{59, 176}, {171, 240}, {142, 142}, {108, 86}, {197, 86}};
    /**
     * Each row holds a spriteTable frame, the value drawMenu passes as drawRegion's sixth
     * argument, and an x and y offset from the current cursor anchor.
     */
    byte[][] menuPartOffsets = {{6, 0, -50, -50}, {6, 3, 33, -50}, {8, 0, -31, -50}, {8, 0, 1, -50}, {8, 1, -31, -18},
            {8, 1, 1, -18}, {7, 0, -6, -18}, {3, 0, -30, -40}, {5, 0, -21, 8}};
    byte frameIndex;
    byte bobOffset;

    // Each trigger row holds groups of 8 values: target (0 = none), edge bound, range start, range end,
    // edge type (0 left, 1 right, 2 top), two further values and the exit direction.
    private void loadTriggers(byte map) {
        // The outer index is the map, so stageTable keeps only that map's stages. For example,
        // the first stage's first group {0,4,0,370,0,20,310,1} is a left edge at 4 with no target.
        // Its second group {2,716,0,370,1,...} is a right edge at 716 that leads to target 2.
        stageTable = (new short[][][][]{{{{0, 4, 0, 370, 0, 20, 310, 1, 2, 716, 0, 370, 1, 20, -1, 1},
                {720, 370, 720, 130, 370}},
                {{1, 4, 0, 370, 0, 712, -1, -1, 3, 716, 0, 370, 1, 20, -1, 1, 8, 240, 522, 604, 2, 20, 310, 1},
                {720, 370, 720, 130, 370}},
                {{2, 4, 0, 370, 0, 712, -1, -1, 4, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{3, 4, 0, 370, 0, 712, -1, -1, 5, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{4, 4, 0, 370, 0, 712, -1, -1, 6, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{5, 4, 0, 370, 0, 712, -1, -1, 7, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{6, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}},
                {{2, 4, 0, 370, 0, 542, 240, 1, 9, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{8, 4, 0, 370, 0, 712, -1, -1, 10, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{9, 4, 0, 370, 0, 712, -1, -1, 11, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{10, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}}},
                {{{0, 4, 0, 370, 0, 20, 310, 1, 2, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{1, 4, 0, 370, 0, 712, -1, -1, 3, 716, 0, 370, 1, 20, -1, 1, 5, 240, 486, 608, 2, 20, 310, 1},
                {720, 370, 720, 130, 370}},
                {{2, 4, 0, 370, 0, 712, -1, -1, 4, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{3, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}},
                {{2, 4, 0, 370, 0, 526, 240, 1, 6, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{5, 4, 0, 370, 0, 712, -1, -1, 7, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{6, 4, 0, 370, 0, 712, -1, -1, 8, 716, 0, 370, 1, 20, -1, 1, 9, 240, 61, 147, 2, 20, 310, 1},
                {720, 370, 720, 130, 370}}, {{7, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}},
                {{7, 4, 0, 370, 0, 101, 240, 1, 10, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{9, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}}},
                {{{0, 4, 0, 370, 0, 20, 310, 1, 2, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{1, 4, 0, 370, 0, 712, -1, -1, 3, 716, 0, 370, 1, 20, -1, 1, 4, 240, 515, 610, 2, 20, 310, 1},
                {720, 370, 720, 130, 370}}, {{2, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}},
                {{2, 4, 0, 370, 0, 555, 240, 1, 5, 716, 0, 370, 1, 20, -1, 1, 7, 240, 193, 271, 2, 20, 310, 1},
                {720, 370, 720, 130, 370}},
                {{4, 4, 0, 370, 0, 712, -1, -1, 6, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{5, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}},
                {{4, 4, 0, 370, 0, 233, 240, 1, 8, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{7, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}}},
                {{{0, 4, 0, 370, 0, 20, 310, -1, 2, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{1, 4, 0, 370, 0, 712, -1, -1, 3, 716, 0, 370, 1, 20, -1, 1, 6, 250, 515, 582, 2, 20, 310, 1},
                {720, 370, 720, 120, 370}},
                {{2, 4, 0, 370, 0, 712, -1, -1, 4, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{3, 4, 0, 370, 0, 712, -1, -1, 5, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{4, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 120, 370}},
                {{2, 4, 0, 370, 0, 555, 250, 1, 7, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{6, 4, 0, 370, 0, 712, -1, -1, 8, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{7, 4, 0, 370, 0, 712, -1, -1, 11, 716, 0, 370, 1, 20, -1, 1, 9, 250, 515, 582, 2, 20, 310, 1},
                {720, 370, 720, 120, 370}},
                {{8, 4, 0, 370, 0, 555, 250, 1, 10, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{9, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 120, 370}},
                {{8, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 120, 370}}},
                {{{0, 4, 0, 370, 0, 20, 310, 1, 2, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{1, 4, 0, 370, 0, 712, -1, -1, 3, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{2, 4, 0, 370, 0, 712, -1, -1, 4, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{3, 4, 0, 370, 0, 712, -1, -1, 5, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{4, 4, 0, 370, 0, 712, -1, -1, 6, 716, 0, 370, 1, 20, -1, 1, 9, 250, 361, 438, 2, 20, 310, 1},
                {720, 370, 720, 120, 370}},
                {{5, 4, 0, 370, 0, 712, -1, -1, 7, 716, 0, 370, 1, 20, -1, 1, 8, 250, 361, 438, 2, 20, 310, 1},
                {720, 370, 720, 120, 370}}, {{6, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 120, 370}},
                {{6, 4, 0, 370, 0, 401, 250, 1}, {720, 370, 720, 120, 370}},
                {{5, 4, 0, 370, 0, 401, 250, 1}, {720, 370, 720, 120, 370}}},
                {{{0, 4, 0, 370, 0, 20, 310, 1, 2, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{1, 4, 0, 370, 0, 712, -1, -1, 5, 716, 0, 370, 1, 20, -1, 1, 3, 240, 193, 287, 2, 20, 310, 1},
                {720, 370, 720, 130, 370}},
                {{2, 4, 0, 370, 0, 233, 240, 1, 4, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{3, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}},
                {{2, 4, 0, 370, 0, 712, -1, -1, 6, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{5, 4, 0, 370, 0, 712, -1, -1, 9, 716, 0, 370, 1, 20, -1, 1, 7, 240, 193, 287, 2, 20, 310, 1},
                {720, 370, 720, 130, 370}},
                {{6, 4, 0, 370, 0, 233, 240, 1, 8, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{7, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}},
                {{6, 4, 0, 370, 0, 712, -1, -1, 10, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 130, 370}},
                {{9, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 130, 370}}},
                {{{0, 4, 0, 370, 0, 20, 310, 1, 2, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{1, 4, 0, 370, 0, 712, -1, -1, 3, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{2, 4, 0, 370, 0, 712, -1, -1, 4, 716, 0, 370, 1, 20, -1, 1}, {720, 370, 720, 120, 370}},
                {{3, 4, 0, 370, 0, 712, -1, -1, 6, 716, 0, 370, 1, 20, -1, 1, 5, 250, 533, 575, 2, 20, -1, 1},
                {720, 370, 720, 120, 370}}, {{4, 4, 0, 370, 0, 578, 250, 1}, {720, 370, 720, 120, 370}},
                {{4, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 120, 370}}}})[map];
    }

    private void loadSceneCommands() {
        // The start offset of each map's block in maptype.thumb, indexed by mapId.
        short[] offsets = {1, 564, 1557, 2348, 3676, 4462, 5281, 5805};
        // Only element [0] of the 4-D result is kept, so commandTable holds one 3-D block for this
        // map.
        commandTable = canvas.readByte4D("/data/maptype.thumb", offsets[mapId], 1)[0];
        commandParamTable = canvas.readShort4D("/data/map" + mapId + ".thumb");
    }

    private void loadMapSprites() {
        // A sprite id of -1 marks a slot with no image. Row lengths differ by map, so icons.length
        // changes with mapId.
        short[] ids = (new short[][]{{1, -1, -1, 4, -1, 6, 7, 8, -1, -1, -1, -1, -1, 106, 107, 108, 109, 110, 111, 112,
                113, 233, 603, 609, -1, 613, 615, 617, -1, -1, -1, 631, 634, 701, 704},
                {-1, -1, -1, -1, -1, 114, 233, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, -1, -1, 413, -1, 415,
                416, 604, 605, 607, 610, -1, 614, 616, 618, -1, -1, -1, -1, -1, -1, 632, 703, 706, -1},
                {-1, -1, -1, -1, -1, 114, 233, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, -1, -1, 413, -1, 415,
                416, 604, 605, 607, 610, -1, 614, 616, 618, -1, -1, -1, -1, -1, -1, 632, 703, 706, -1},
                {-1, -1, -1, -1, -1, 301, 302, 303, -1, 305, 306, 307, 308, 309, 310, 311, 312, 313, -1, -1, 316, 317,
                318, 319, 320, 321, 322, 323, 324, 325, 326, 327, 328, 329, -1, 331, 603, -1, 701, -1, 332},
                {201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 220, 221,
                222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235},
                {-1, -1, -1, -1, -1, 106, 107, 108, 109, 110, 111, -1, -1, 114, -1, 502, 503, 504, 505, -1, 507, -1,
                606, 608, 610, -1, 614, 616, 618, -1, -1, -1, -1, 635, 702, 705},
                {201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 220, 221,
                222, 223, 224, 225, 226, 227, 229, 230, 231, 232, 233, 234, 235, 236}})[mapId];
        icons = new Image[ids.length];
        for (int i = 0; i < icons.length; i++) {
            // Slots whose id is -1 stay null in icons, so code that draws icons must allow for
            // nulls.
            if (ids[i] > -1)
                icons[i] = canvas.loadImage("/map/" + ids[i] + ".thumb");
        }
    }

    void loadMinimap() {
        cellImages = new Image[4];
        // Maps share minimap tile sets: maps 1 and 2 both use set 1, and maps 4 and 6 both use set
        // 2.
        byte[] sets = {0,1,1,3,2,4,2};
        for (int i = 0; i < cellImages.length; i++) {
            // The set digit and the index are joined as text. For example, mapId 3 with i = 2
            // loads "/minimap/32.thumb".
            cellImages[i] = canvas.loadImage("/minimap/" + sets[mapId] + i + ".thumb");
        }
        iconImages = new Image[5];
        for (int i = 0; i < iconImages.length; i++) {
            // Loads "/minimap/100.thumb" through "/minimap/104.thumb", the same for every map.
            iconImages[i] = canvas.loadImage("/minimap/10" + i + ".thumb");
        }
    }

    void loadMarkerImage() {
        markerImage = canvas.loadImage("/map/707.thumb");
    }

    void checkTriggers(BattleSprite sprite) {
        // Triggers are only tested while the canvas load state is 3 (no transition).
        if (canvas.loadState != 3) {
            return;
        }
        // Both values are reset on every call, so a call that matches no group leaves triggerHit
        // false and exitDirection 1.
        triggerHit = false;
        exitDirection = 1;
        // The loop steps through the groups 8 values at a time. A group is only tested when the
        // sprite moves toward its edge, so standing still on an edge never fires it.
        for (int i = 0; i < stageTable[levelId-1][0].length; i += 8) {
            switch (stageTable[levelId-1][0][4 + i]) {
                case 0:
                    // Each edge allows one pixel of slack. For example, a left bound of 4 matches
                    // any x up to 5, and a right bound of 716 matches any x from 715 upward.
                    if (sprite.dirX == -1)
                        triggerHit = (sprite.posX <= stageTable[levelId-1][0][1 + i] + 1) & (sprite.posY >= stageTable[levelId-1][0][2 + i]) & (sprite.posY <=stageTable[levelId-1][0][3 + i]);
                    break;
                case 1:
                    if (sprite.dirX == 1)
                        triggerHit = (sprite.posX >= stageTable[levelId-1][0][1 + i] - 1) & (sprite.posY >= stageTable[levelId-1][0][2 + i]) & (sprite.posY <= stageTable[levelId-1][0][3 + i]);
                    break;
                case 2:
                    // The top edge tests y against the bound and checks the perpendicular range on
                    // x. For example, group {8,240,522,604,2,...} fires when the sprite moves up
                    // with y at most 241 and x between 522 and 604.
                    if (sprite.dirY == -1)
                        triggerHit = (sprite.posY <= stageTable[levelId-1][0][1 + i] + 1) & (sprite.posX >= stageTable[levelId-1][0][2 + i]) & (sprite.posX <= stageTable[levelId-1][0][3 + i]);
                    break;
            }
            if (triggerHit) {
                // A hit on a group with target 0 ends the scan, so later groups are not checked
                // for this call.
                if (stageTable[levelId-1][0][i] == 0) {
                    return;
                }
                // A trigger is ignored while timerActive or active is set, or while isGuidedTask()
                // reports an event.
                if (timerActive) {
                    return;
                }
                if (active) {
                    return;
                }
                if (isGuidedTask()) {
                    return;
                }
                exitDirection = (byte) stageTable[levelId-1][0][i + 7];
                // beginStageTransition gets i, the offset of the matched group within the row, not the target
                // value in column 0. For example, the second group passes 8. It runs before
                // canvas.enterMenu().
                beginStageTransition(i);
                canvas.enterMenu();
                return;
            }
        }
    }

    void loadTownImages() {
        // systemIcon, bagIcon and background are loaded only once and kept after that. The two
        // village images are loaded again on every call because releaseImages drops them.
        if (systemIcon == null) {
            systemIcon = canvas.loadImage("/map/system.thumb");
        }
        if (bagIcon == null) {
            bagIcon = canvas.loadImage("/map/bag.thumb");
        }
        menuImage = canvas.loadImage("/map/village01.thumb");
        // In hard mode the button backdrop is built with a palette taken from village1.data.
        if (hardMode) {
            villageBackdrop =canvas.loadImageWithPalette("/map/village00.thumb", "/data/village1.data", 25375);
        } else {
            villageBackdrop = canvas.loadImage("/map/village00.thumb");
        }
        if (background == null) {
            background = canvas.loadImage("/role/head.thumb");
            // The head image width is passed on to the battle view as a byte.
            canvas.battle.panelOffset = (byte)background.getWidth();
        }
        // Each entry into this screen starts at the first cursor slot and menu step 0.
        buildingCursor = 0;
        menuStep = 0;
    }

    void releaseImages() {
        villageBackdrop = null;
        menuImage = null;
    }

    void renderTown() {
        // Steps 0 and 2 both draw villageBackdrop at the origin as a backdrop. Step 1 hands all
        // drawing to renderMenuScreen.
        switch (menuStep) {
            case 0:
                canvas.drawImageAt(villageBackdrop, 0, 0, 20, 0);
                drawMenu();
                canvas.drawHud();
                break;
            case 1:
                renderMenuScreen();
                break;
            case 2:
                canvas.drawImageAt(villageBackdrop, 0, 0, 20, 0);
                drawStoryScreen();
                break;
            default:
                break;
        }

    }

    /**
     * Only step 2 has per-frame logic of its own. Step 1's updates arrive through handleTownInput
     * instead.
     */
    void updateTown() {
        switch (menuStep) {
            case 2:
                updateIntro();
                break;
            default:
                break;
        }
    }

    private void drawMenu() {
        // bobOffset toggles between 0 and 1 once every three frames and is added to most y
        // positions, so the menu bobs by one pixel.
        if (GameCanvas.frameCounter % 3 == 2) {
            bobOffset ^= 1;
        }
        canvas.graphics.setColor(16775137);
        // The highlight box uses row 0's offset (-50, -50). For example, with buildingCursor = 1 the
        // 100×38 box starts at (121, 190 + bobOffset).
        canvas.graphics.fillRect(cursorPositions[buildingCursor][0] + menuPartOffsets[0][2], cursorPositions[buildingCursor][1] + menuPartOffsets[0][3] + bobOffset, 100, 38);
        for (int i = 0; i < menuPartOffsets.length - 1; i++) {
            frameIndex = menuPartOffsets[i][0];
            // The next-to-last row draws the frame numbered by buildingCursor instead of its stored
            // frame, so this sprite changes with the selection.
            if (i == menuPartOffsets.length - 2) {
                frameIndex = buildingCursor;
            }
            canvas.drawRegion(menuImage, spriteTable[frameIndex][1], spriteTable[frameIndex][2], spriteTable[frameIndex][3], spriteTable[frameIndex][4], menuPartOffsets[i][1], cursorPositions[buildingCursor][0] + menuPartOffsets[i][2],
                    cursorPositions[buildingCursor][1] + menuPartOffsets[i][3] + bobOffset, 20);
        }
        // The last row is drawn without bobOffset, so it does not bob. It passes the next-to-last
        // row's column 1 (0) rather than its own. With buildingCursor = 1 it lands at (150, 248).
        canvas.drawRegion(menuImage, spriteTable[menuPartOffsets[menuPartOffsets.length - 1][0]][1], spriteTable[menuPartOffsets[menuPartOffsets.length - 1][0]][2], spriteTable[menuPartOffsets[menuPartOffsets.length - 1][0]][3],
                spriteTable[menuPartOffsets[menuPartOffsets.length - 1][0]][4], menuPartOffsets[menuPartOffsets.length - 2][1], cursorPositions[buildingCursor][0] + menuPartOffsets[menuPartOffsets.length - 1][2],
                cursorPositions[buildingCursor][1] + menuPartOffsets[menuPartOffsets.length - 1][3], 20);
    }

    void handleTownInput() {
        switch (menuStep) {
            case 0:
                // The else-if chain handles at most one key per call, and the confirm key is
                // checked first.
                if (KeyState.wasPressed(262176)) {
                    if (checkTownChoice(buildingCursor)){
                        // Slot 0 gives index -1. Confirming only goes ahead when checkTownChoice
                        // accepts the slot. setMenuStep(1) runs after enterScreen, so it tests state
                        // and subState as setState left them.
                        enterScreen(buildingCursor - 1);
                        setMenuStep(1);
                    }
                } else if (KeyState.wasPressed(4100)) {
                    buildingCursor++;
                } else if (KeyState.wasPressed(8448)) {
                    buildingCursor--;
                } else if (KeyState.wasPressed(16400)) {
                    buildingCursor--;
                } else if (KeyState.wasPressed(32832)) {
                    buildingCursor++;
                } else if (KeyState.wasPressed(65536)) {
                    enterScreen(14);
                    setMenuStep(1);
                }else if (KeyState.wasPressed(131072)) {
                    if (checkTownChoice(-1)){
                        enterScreen(19);
                        setMenuStep(1);
                    }
                }
                // The cursor wraps both ways across the five slots: 5 becomes 0 and -1 becomes 4.
                buildingCursor = buildingCursor > cursorPositions.length - 1 ? (byte) 0 : buildingCursor;
                buildingCursor = buildingCursor < 0 ? (byte) (cursorPositions.length - 1) : buildingCursor;
                break;
            case 1:
                handleKeys();
                break;
            case 2:
                handleStoryInput();
                break;
            default:
                break;
        }
    }

    void setMenuStep(int step) {
        menuStep = (byte) step;
        switch (step) {
            case 0:
                // Entering step 0 puts every stateStack entry back at -127.
                for (int i = 0; i < stateStack.length; i++) {
                    stateStack[i] = -127;
                }
                break;
            case 1:
                // Message 1 is shown only when state is 1 and subState is 5; every other case
                // shows message 0.
                if (state == 1 && subState == 5) {
                    showMessage(1);
                    break;
                }
                showMessage(0);
                break;
            default:
                break;
        }
    }

    private void enterScreen(int index) {
        // The cast to byte keeps -1 from slot 0 as -1. setState runs with the same index.
        pushState((byte) index);
        setState(index);
    }


/*
 * Runs a menu screen as a state machine. setState stores a state byte and prepares that screen's
 * menu, dialog or list. renderMenuScreen reads the same state byte, plus a per-screen sub-state byte, to
 * pick what to draw each frame. pushState and popState keep a short stack of states in stateStack, so
 * that leaving a screen returns to the one below it. Cursor, page and scroll bytes such as
 * shopRow, pageStart, captionTopLine and bagOffset are shared by the setup code, the drawing code
 * and the input code, so each screen's setup resets the ones it reads. The busy flag makes drawing
 * overlay a text page and makes scrolling ignore input.
 */

	// ── menu labels ──────────────────────────────────────────────

	/*
	 * codeRows: Lookup table for itemRow: a negative item code k reads entry -k, so only codes -1 to -21
	 * have an entry.
	 */

	// ── screen states ────────────────────────────────────────────
	byte recipeLevel;
	byte tradeItem;
	byte menuPhase;
	byte detailState;
	byte pickedItemIndex;
	byte pageStart;
	byte shopRow;
	byte settingsStep;
	byte choice2;
	byte forgeItem;
	byte captionTopLine;
	byte mode;
	byte usePhase;
	byte selectIndex;
	static short savedValue;
	int markerRows;
	/**
	 * While true, renderMenuScreen draws a text page over the current screen and scrollTaskBriefing returns
	 * without reading keys.
	 */
	boolean busy = false;

	// ── item data ────────────────────────────────────────────────
	byte[] itemIds2;
	byte[] useItems;
	byte blendAlphaLevel;
	byte blendContrast;

	/**
	 * When null while busy, several screens draw the tradeItem item slot under the text page
	 * instead of relying on detail text alone.
	 */
	String[][] detailLines;
	Image portraitImage;
	Image[] signImages;
	/**
	 * Set to 1 by scrollTaskBriefing, after which drawTaskBriefing shows rewards instead of caption pages
	 * and scrolling goes to scrollRewards.
	 */
	byte showingRewards;
	/**
	 * Indexed by taskChapter and passed as row status to menu.drawRowsStatus in state 1, sub-state 1.
	 */
	private byte[][][] taskStates;

	// switches to a new screen state and prepares its menu
	private void setState(int newState) {
        // The new state is stored before the switch, so renderMenuScreen sees it on the next frame even for
        // states with no setup case, such as 11, which fall to default and change nothing else.
        state = (byte) newState;
        switch (state) {
            case -1:
                menuPhase = 0;
                // Each menu state resets its own sub-state byte to 0 and loads one row of
                // menuLabels, so re-entering a screen always starts at its top level.
                menu.setItems(menuLabels[0], 4, 22 + 2, 3, 17);
                if (purchased) {
                    // The flag is cleared before the dialog and the save, so the saved-game
                    // message appears once per save rather than every time this state is entered.
                    purchased = false;
                    showDialog("游戏进度已保存。", -1, 100, 30, 120);
                    saveAll();
                }
                break;
            case 0:
                mode = 0;
                menu.setItems(menuLabels[4], 4, 22 + 2, 3, 17);
                break;
            case 1:
                showTipOnce(1);
                subState = 0;
                menu.setItems(menuLabels[7], 4, 22 + 2, 3, 17);
                break;
            case 2:
                craftState = 0;
                menu.setItems(menuLabels[8], 4, 22 + 2, 3, 17);
                break;
            case 3:
                detailState = 0;
                menu.setItems(menuLabels[5], 4, 22 + 2, 3, 17);
                break;
            case 4:
                updateStatusText();
                menu.setItems(menuLabels[1], 6, 22 + 2, 0, 20);
                break;
            case 5:
                buildWeaponList();
                break;
            case 6:
                if (maxChapter > 0) {
                    showTipOnce(8);
                }
                initSkillPage();
                break;
            case 7:
                openItemPanel(5, 0);
                break;
            case 8:
                initTaskBriefing();
                break;
            case 9:
                showTipOnce(5);
                openStorage();
                break;
            case 10:
                choice2 = 0;
                loadQuestListLabels();
                break;
            case 12:
                menuPhase = 0;
                menu.setItems(menuLabels[6], 4, 22 + 2, 3, 17);
                break;
            case 13:
                // Cursor and page are zeroed before the dialog reads itemIds2[pageStart +
                // shopRow], so the first entry is described and itemIds2 must hold at least one
                // id here.
                updateUnlockState();
                shopRow = 0;
                pageStart = 0;
                blendAlphaLevel = 0;
                dialog.setText(weaponDescription(weaponSlot(itemIds2[pageStart + shopRow])), 80, 35, 75, 140, 90, -2, 3, 0);
                dialog.show();
                break;
            case 14:
                settingsStep = 0;
                menu.setItems(menuLabels[9], 4, 22 + 2, 3, 17);
                break;
            case 15:
                // Wraps the offer text to a width of 204 and resets sendResult and unusedByte;
                // renderMenuScreen uses unusedByte as the first visible wrapped line, so the text starts at
                // the top.
                data.numbers = canvas.wrapText(getOfferText(data.groupIndex), 204);
                data.sendResult = 0;
                data.unusedByte = 0;
                break;
            case 16:
                initShopItems();
                showHintBox((byte) 0, 80, 35, 75, 140, 90, -2, 3, 0);
                break;
            case 17:
                // The list init runs first so that itemIds2 and the cursor it sets are in place
                // when the tooltip reads itemIds2[pageStart + shopRow].
                initShopList();
                showItemDescription(itemIds2[pageStart + shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
                break;
            case 18:
                initEmergencyShopList();
                showItemDescription(itemIds2[pageStart + shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
                break;
            case 19:
                menuPhase = 0;
                menu.setItems(menuLabels[10], 4, 22 + 2, 3, 17);
                if (purchased) {
                    purchased = false;
                    showDialog("游戏进度已保存。", -1, 100, 30, 120);
                    saveAll();
                }
                break;
            case 20:
                {
                    useItems = new byte[1];
                    // pickedItemIndex picks the single usable id: 0 gives 35, 1 gives 33, 2 gives 34, so
                    // pickedItemIndex must be in 0 to 2.
                    byte[] usableIds = {35, 33, 34};
                    useItems[0] = usableIds[pickedItemIndex];
                    menu.setByteItems(useItems, 5, 22 + 2, 3, 17);
                    usePhase = 0;
                    showItemDescription(useItems[0], 30, 214, 254, 184, 75, -2, 3, 0);
                    break;
                }
            default:
                break;
        }
    }

	// -127 marks a free slot in the state stack
	private void pushState(byte stateId) {
        // Stores the state in the lowest free entry. When all six entries are taken, the value is
        // dropped silently.
        for (int i = 0; i < stateStack.length; i++) {
            if (stateStack[i] == -127) {
                stateStack[i] = stateId;
                break;
            }
        }
    }

	/**
	 * Scans down from the top, frees the highest used entry and re-enters the state stored just
	 * below it. The loop stops at index 1, so entry 0 is never freed, and with only entry 0 used
	 * nothing happens.
	 */
	private void popState() {
        for (int i = stateStack.length - 1; i > 0; i--) {
            if (stateStack[i] != -127) {
                stateStack[i] = -127;
                setState(stateStack[i - 1]);
                break;
            }
        }
    }

	private void loadResources() {
        // Takes the frame image from the canvas and loads the header, box and two sign images.
        // sign0 and sign1 become signImages 0 and 1, which renderMenuScreen draws in state 1.
        frameImage = canvas.menuBackground;
        loadHeader();
        loadBoxImage();
        signImages = new Image[2];
        for (int i = 0; i < signImages.length; i++) {
          signImages[i] = canvas.loadImage("/UI/sign" + i + ".thumb");
        }
    }

	/**
	 * Style 0 draws sprite 26 at x, then five more 33 px apart, then caps with sprite 27
	 * right-anchored at 240 - x. For x = 19 the tiles land at 19, 52, 85, 118, 151 and 184, and
	 * the cap ends at 221, mirroring the left margin.
	 */
	private void drawMenuFrame(int x, int y, int style) {
        canvas.drawSprite(26, x, y, 20, 0);
        switch (style) {
          case 0:
            for (int k = 0; k < 5; k++)
              canvas.drawSprite(26, x + 33 * (k + 1), y, 20, 0);
            canvas.drawSprite(27, 240 - x, y, 24, 0);
            break;
          case 1:
            canvas.drawSprite(26, x + 33, y, 20, 0);
            canvas.drawSprite(27, x + 20 * 5, y, 24, 0);
            break;
          case 2:
            canvas.drawSprite(27, x + 8, y, 20, 0);
            break;
        }
    }

	private void drawCaption(int value) {
      canvas.drawHeaderBar(value);
    }

	private void drawBackdrop(int y) {
      // Fills a 240 by 100 strip starting at y. Each tileRegions row supplies sprite, x and a y
      // offset relative to the strip, with column 1 passed as drawSprite's last argument.
      canvas.graphics.setColor(0xfff7e1);
      canvas.graphics.fillRect(0, y, 240, 100);
      for (int k = 0; k < tileRegions.length; k++)
        canvas.drawSprite(tileRegions[k][0], tileRegions[k][2],
                y + tileRegions[k][3], 20, tileRegions[k][1]);
    }

	private void drawLeftSoftKey(int value) {
        canvas.drawBackButton(value);
    }

	private void drawRightSoftKey(int value) {
        canvas.drawOkButton(value);
    }

	/**
	 * Non-negative item codes pass through unchanged. A negative code is replaced from codeRows by its
	 * magnitude, so -2 becomes codeRows[2] = 11 and -1 becomes 9.
	 */
	static byte itemRow(byte code) {
        if (code > -1) {
            return code;
        }
        return codeRows[-1 * code];
    }

	private void buildShopStock() {
        // Builds the list of ids shown by the slot screen: nine fixed ids, then one negative id
        // per group whose skillMask bits are not all set, then one more when recipeLevel is under 3.
        itemIds2 = null;
        byte[] limits = {
            -11, -5, -8
        };
        byte[] counts = {
            0, 0, 0
        };
        // Shift binds looser than +, so 1 << k + 1 means 1 << (k + 1). With k = 1, 4, 7, bits 1,
        // 4, 7 count for group 0, bits 2, 5, 8 for group 1 and bits 3, 6, 9 for group 2, so each
        // count is 0 to 3.
        for (int k = 1; k < 10; k += 3) {
            if ((skillMask & 1 << k) != 0) {
                counts[0]++;
            }
            if ((skillMask & 1 << k + 1) != 0) {
                counts[1]++;
            }
            if ((skillMask & 1 << k + 2) != 0) {
                counts[2]++;
            }
        }
        byte[] slots = {
            23, 24, 25, 26, 35, 33, 34, 36, 37
        };
        // A group with fewer than 3 bits set adds limits[k] - counts[k]. If group 0 has one bit
        // set it adds -11 - 1 = -12, so group 0 yields -11 to -13, group 1 yields -5 to -7 and
        // group 2 yields -8 to -10.
        for (int k = 0; k < counts.length; k++) {
            if (counts[k] < 3) {
                slots = appendValue(slots, (byte) (limits[k] - counts[k]));
            }
        }
        // Levels 0, 1 and 2 append -14, -15 and -16. The cursor and page are reset afterwards
        // because the list length changes.
        if (recipeLevel < 3) {
            slots = appendValue(slots, (byte) (-14 - recipeLevel));
        }
        itemIds2 = slots;
        shopRow = 0;
        pageStart = 0;
    }

	byte[] appendValue(byte[] values, byte value) {
        // Always returns a new array one longer than the input, with value last, and leaves the
        // input untouched.
        byte[] result = new byte[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[result.length - 1] = value;
        return result;
    }

	private void loadHeader() {
        portraitImage = canvas.loadImage("/UI/jiemianhead.thumb");
    }

	// dispatches to per-state draw routines
	void renderMenuScreen() {
    // Background and gold are drawn first and the busy text page last in each case, so the overlay
    // sits above the screen's own content.
    canvas.drawMenuBackground(0xfedfc1);
    drawGold();
    switch (state) {
      case -1:
        canvas.drawImageAt(background, 40, 80, 33, 0);
        drawCaption(120);
        // The highlight bar's y uses the same base, 160, as the menu rows, plus cursor times
        // rowHeight, so it tracks the selected row. Item-list screens use base 150 and a 32 px
        // pitch on shopRow instead.
        drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
        menu.drawRows(120, 160, false, -1);
        if (busy)
          drawTextPage(100, 50, 20, 20);
        drawLeftSoftKey(5);
        drawRightSoftKey(29);
        break;
      case 0:
        drawNpcPortrait(state);
        drawCaption(120);
        switch (mode) {
          case 0:
            drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
            menu.drawRows(120, 160, false, -1);
            drawLeftSoftKey(5);
            drawRightSoftKey(29);
            break;
          case 1:
            drawMenuFrame(19, 150 + shopRow * 32, 0);
            drawBuyRows();
            drawLeftSoftKey(5);
            drawRightSoftKey(6);
            break;
          case 2:
            drawSellInfo();
            drawLeftSoftKey(5);
            drawRightSoftKey(6);
            break;
          case 3:
            drawRightSoftKey(6);
            break;
        }
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(tradeItem, 50, 150);
        }
        break;
      case 1:
        switch (subState) {
          case 0:
            drawNpcPortrait(state);
            drawCaption(120);
            drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
            menu.drawRows(120, 160, false, -1);
            // With no pending event, sign 0 appears beside the first row only while the menu is
            // unscrolled. Otherwise sign 1 follows row 1 of the list, at screen row 1 - offset, so
            // offset 0 puts it on the second row and offset 1 on the first.
            if (taskTargets == null) {
              if (menu.offset == 0)
                canvas.drawImageAt(signImages[0], 70, 160, 24, 0);
            } else {
              canvas.drawImageAt(signImages[1], 70,
                      160 + (1 - menu.offset) * menu.rowHeight, 24, 0);
            }
            if (busy)
              drawTextPage(100, 25, 20, 20);
            drawLeftSoftKey(5);
            drawRightSoftKey(29);
            break;
          case 1:
            drawNpcPortrait(state);
            drawCaption(120);
            drawMenuFrame(19, 150 + menu.cursor * menu.rowHeight, 0);
            // Left and right arrows appear only when there is a chapter on that side. frameCounter %
            // 2 shifts them by one pixel on alternate frames so they flicker.
            if (taskChapter != 0)
              canvas.drawSprite(30, 25 - canvas.frameCounter % 2, 200, 24, 0);
            if (taskChapter != maxChapter)
              canvas.drawSprite(31, 215 + canvas.frameCounter % 2, 200, 20, 0);
            // Marker rows are the smaller of the entry count and the visible rows. For example,
            // taskChapter 2 with 5 entries and 4 visible rows draws 4 rows of 2 markers, 8 px apart from
            // x = 160.
            markerRows = taskNames[taskChapter].length > menu.visibleCount ?
            		menu.visibleCount : taskNames[taskChapter].length;
            for (int row = 0; row < markerRows; row++) {
              for (int col = 0; col < taskChapter; col++)
                canvas.drawSprite(25, 160 + col * 8, 155 + row * menu.rowHeight, 20, 0);
            }
            menu.drawRowsStatus(40, 150, taskStates[taskChapter]);
            if (busy)
              drawTextPage(100, 25, 20, 20);
            drawLeftSoftKey(5);
            drawRightSoftKey(6);
            break;
          case 2:
            drawTaskBriefing();
            drawLeftSoftKey(7);
            drawRightSoftKey(6);
            break;
          case 3:
            drawRewards(60, 60);
            if (busy)
              drawTextPage(100, 25, 20, 20);
            if (completed)
              drawLeftSoftKey(8);
            drawRightSoftKey(6);
            break;
          case 4:
            drawNpcPortrait(state);
            drawCaption(120);
            drawRightSoftKey(6);
            break;
        }
        break;
      case 2:
        switch (craftState) {
          case 0:
            drawNpcPortrait(state);
            drawCaption(120);
            drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
            menu.drawRows(120, 160, false, -1);
            if (busy && detailLines != null)
              drawTextPage(100, 30, 20, 20);
            drawLeftSoftKey(5);
            drawRightSoftKey(29);
            break;
          case 1:
            drawForgePanel();
            drawLeftSoftKey(5);
            drawRightSoftKey(6);
            break;
          case 2:
            if (craftSide == 1) {
              // forgeItem is offset by 50 here, so it must be at least 50. For example,
              // forgeItem 52 reads weaponCategory[2] to pick the name's colour. The other side compares
              // the player with the same offset value.
              canvas.drawTextColor(itemNames[forgeItem], 120, 50, 65,
                      colorTable[weaponCategory[forgeItem - 50]]);
              drawRecipe(30, 60);
              canvas.drawSprite(30, 25 - canvas.frameCounter % 2, 120, 24, 0);
              drawLeftSoftKey(28);
            } else {
              drawComparison(canvas.battle.player.stage, (byte) (forgeItem - 50));
              canvas.drawSprite(31, 215 + canvas.frameCounter % 2, 120, 20, 0);
            }
            if (busy && detailLines != null)
              drawTextPage(100, 30, 20, 20);
            drawRightSoftKey(6);
            break;
          case 3:
            drawNpcPortrait(state);
            drawCaption(120);
            drawRightSoftKey(6);
            break;
        }
        break;
      case 3:
        drawNpcPortrait(state);
        drawCaption(120);
        drawWagerHall();
        break;
      case 4:
        drawStatus();
        break;
      case 5:
        drawWeaponScreen();
        break;
      case 6:
        drawSkillPage();
        break;
      case 7:
        drawItemPanel();
        break;
      case 8:
        drawTaskBriefing();
        drawRightSoftKey(6);
        break;
      case 9:
        drawStorageScreen();
        break;
      case 10:
        drawQuestList();
        break;
      case 11:
        drawQuestRecord();
        break;
      case 19:
      case 12:
        canvas.drawImageAt(background, 40, 80, 33, 0);
        drawCaption(120);
        drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
        menu.drawRows(120, 160, false, -1);
        if (busy)
          drawTextPage(100, 50, 20, 20);
        drawLeftSoftKey(5);
        drawRightSoftKey(6);
        break;
      case 13:
        if (blendAlphaLevel == 0) {
          drawNpcPortrait((byte) (buildingCursor - 1));
          drawCaption(120);
          drawMenuFrame(19, 150 + shopRow * 32, 0);
          drawItemList();
          if (busy) {
            drawTextPage(100, 30, 20, 20);
            if (detailLines == null)
              drawItemSlot(tradeItem, 50, 150);
          }
        } else if (blendAlphaLevel == 1) {
          drawComparison(canvas.battle.player.stage, weaponSlot(itemIds2[pageStart + shopRow]));
        }
        drawLeftSoftKey(5);
        drawRightSoftKey(6);
        break;
      case 16:
        // A buildingCursor of 0 is treated as 2, so the frame index is never below 0 on this screen:
        // buildingCursor 0 and buildingCursor 2 both draw frame 1.
        drawNpcPortrait((byte) ((buildingCursor == 0 ? 2 : buildingCursor) - 1));
        drawCaption(120);
        drawMenuFrame(19, 150 + blendContrast * 32, 0);
        drawItemRows();
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(tradeItem, 50, 150);
        }
        drawLeftSoftKey(5);
        drawRightSoftKey(6);
        break;
      case 17:
        drawNpcPortrait((byte) (buildingCursor - 1));
        drawCaption(120);
        drawMenuFrame(19, 150 + shopRow * 32, 0);
        drawBuyRows();
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(tradeItem, 50, 150);
        }
        drawLeftSoftKey(5);
        drawRightSoftKey(6);
        break;
      case 18:
        drawNpcPortrait((byte) 1);
        drawCaption(120);
        drawMenuFrame(19, 150 + shopRow * 32, 0);
        drawShopRows();
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(tradeItem, 50, 150);
        }
        drawLeftSoftKey(5);
        drawRightSoftKey(6);
        break;
      case 20:
        drawUseScreen();
        break;
      case 14:
        canvas.drawImageAt(background, 40, 80, 33, 0);
        drawCaption(120);
        drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
        switch (settingsStep) {
          case 0:
            menu.drawRows(120, 160, false, -1);
            drawLeftSoftKey(5);
            drawRightSoftKey(6);
            break;
          case 1:
            canvas.drawSoundMenu();
            break;
          case 2:
            canvas.drawHelpPage();
            break;
        }
        if (busy)
          drawTextPage(100, 50, 20, 20);
        break;
      case 15:
        if (data.sendResult == 0) {
          canvas.drawLines(data.numbers, 20, 40, 20, data.unusedByte, bagOffset);
          // bagOffset serves as the number of visible lines. The down arrow shows while unusedByte
          // + bagOffset is below the line count, and the up arrow shows once unusedByte is above
          // 0.
          if (data.unusedByte + bagOffset < data.numbers.length)
            canvas.drawSprite(9, 115, 280 + canvas.frameCounter % 2, 20, 5);
          if (data.unusedByte > 0)
            canvas.drawSprite(9, 115, 40 - canvas.frameCounter % 2, 36, 6);
        } else {
          drawMessage();
        }
        if (busy)
          drawTextPage(100, 30, 20, 20);
        // The back prompt is hidden once sendResult reaches 2, while the OK footer always shows.
        if (data.sendResult < 2)
          drawLeftSoftKey(5);
        drawRightSoftKey(6);
        break;
    }
	}

	private void drawTaskBriefing() {
        // After a close request this shows the rewards with a left arrow. Before it, this pages
        // through caption starting at line captionTopLine, with bagOffset lines shown.
        if (showingRewards == 1) {
          drawRewards(60, 60);
          canvas.drawSprite(30, 25 - canvas.frameCounter % 2, 150, 24, 0);
        } else {
          canvas.drawLines(caption, 20, 40, 20, captionTopLine, bagOffset);
          if (captionTopLine + bagOffset < caption.length)
            canvas.drawSprite(9, 115, 280 + canvas.frameCounter % 2, 20, 5);
          if (captionTopLine > 0)
            canvas.drawSprite(9, 115, 40 - canvas.frameCounter % 2, 36, 6);
          canvas.drawSprite(31, 215 + canvas.frameCounter % 2, 150, 20, 0);
        }
        // frameCounter / 4 % 2 toggles every four frames, so the page-turn hint blinks on for four
        // frames and off for four.
        if (canvas.frameCounter / 4 % 2 != 0) {
          canvas.graphics.setColor(0xf05348);
          canvas.graphics.drawString("按４／６键翻页", 120, 280, 33);
        }
        if (busy)
          drawTextPage(100, 25, 20, 20);
    }

	private void scrollTaskBriefing() {
        // Input is ignored while a text page is up. Among the key masks below, only the first one
        // held is acted on in a call.
        if (busy) {
			return;
		}
        if (showingRewards == 1) {
			scrollRewards();
		} else if (KeyState.wasPressed(4100)) {
			// Decrements first, then clamps at 0, so scrolling up from the first line stays at 0.
			captionTopLine = --captionTopLine < 0 ? 0 : captionTopLine;
		} else if (KeyState.wasPressed(8448)) {
			// The last start line is the caption length minus the visible count, floored at 0.
			// With 10 lines and bagOffset 6, captionTopLine stops at 4, which is where renderTown's down
			// arrow disappears.
			byte room = (byte) (caption.length - bagOffset);
			byte maxOffset = room > 0 ? room : (byte) 0;
			captionTopLine = ++captionTopLine > maxOffset ? maxOffset : captionTopLine;
		} else if (KeyState.wasPressed(32832)) {
			// Switches drawTaskBriefing to the rewards view and sends later calls to scrollRewards.
			showingRewards = 1;
		}
    }

/*
 * Routes every key press for a family of town screens through one dispatcher, handleKeys. It
 * switches on the state byte and then on a sub-state for that screen: mode, subState,
 * craftState, menuPhase, settingsStep or data.sendResult. All screens share one ItemList menu and one
 * TextBox dialog, so each transition reloads the labels with menu.setItems and refreshes or hides
 * the panel. Almost every confirm or back press checks busy first, so an open dialog takes the
 * key and advances its text instead. Gold, tradeCount, tradeItem and addResult carry one trade
 * or forge from its prompt to its result, and dirty marks trades that still need a save.
 */
    /*
     * gold: Starting money. Buy prices and task fees are compared against it before anything is
     * taken, and addGold is the only route this method uses to change it.
     */
    /*
     * countdown: A value of -1 means no timer is running. Leaving a type 1 event sets it back to -1
     * and clears timerActive when it was above -1.
     */
    /*
     * busy: While true, confirm and back presses go to advanceTextPage instead of the screen's own
     * actions. The shop and forge also set it directly to open their quantity or option prompt.
     */
    /*
     * taskIndex: Static, so the selection survives across instances. While the guild task list is
     * shown it follows menu.getIndex(), and it indexes the second dimension of taskStates and
     * taskFees.
     */
    /*
     * taskChapter: Static page of the task list, kept between 0 and maxChapter by the page handlers. It picks
     * the row used in taskNames, taskStates and taskFees.
     */
    /*
     * subState: Sub-state of the guild screen: 0 is its menu, 1 the task list, 2 the task detail
     * with acceptance, 3 the report view of the held task, and 4 an info panel.
     */
    /*
     * itemStats: Rows are chosen with itemRow(item). Column 2 is read as the buy price, column 1 as
     * the sell price, and column 6 as a skill bit mask OR'd into skillMask.
     */
    /*
     * itemIds2: Items offered in buy mode, shown through a window of four rows that starts at
     * pageStart. The highlighted item is always itemIds2[pageStart + shopRow].
     */
    /*
     * shopRow: Row inside the four visible shop rows, kept in 0..3 by the up and down handlers.
     */
    /*
     * state: Chooses the branch of handleKeys. Values -1 through 20 are handled, and any other
     * value ignores input.
     */
    /*
     * bagOffset: Number of data.numbers rows visible at once. It caps how far the event list can
     * scroll.
     */
    /**
     * Set when the task detail dialog opens. 0 means the dialog is the fee confirmation, so
     * confirming it accepts the task; 1 means the dialog only informs.
     */
    byte acceptState;
    private boolean needsRedraw;
    /*
     * taskNames: Labels of the task list, one array per page, loaded into the shared menu
     * whenever the page changes.
     */
    /*
     * taskStates: Indexed [page][task][field]. A field 4 of zero blocks the task, a field 2 above
     * zero counts it as completed, and a field 1 of 0 or 5 marks kinds that cannot be taken again
     * once completed.
     */
    /*
     * taskTargets: Null while no task is held, which blocks reporting and abandoning and allows
     * accepting. Element 0 decides how acceptance continues (4, 3 or other), and elements 1 and 2
     * are read only for kind 4.
     */
    /*
     * rewardList: Report text for the held task, scrolled two entries per press; the last start
     * position is rewardList.length - visibleRows * 2.
     */
    /*
     * taskFees: Fee per [page][task]. It is checked against gold before the confirmation dialog
     * and subtracted after resetTaskProgress.
     */
    /*
     * mode: Sub-state of the shop: 0 is its menu, 1 buying, 2 selling and 3 an info panel.
     */
    /*
     * dirty: Set by a purchase, a sale or an abandoned task. Leaving the buy or sell list clears it
     * and calls saveAll once, so several trades produce a single save.
     */
    /*
     * tradeCount: Count for the pending buy or sell. It is reset to 1 when the prompt opens,
     * zeroed when the prompt is dismissed with back, and set to 1 before forgeWeapon.
     */
    /*
     * category: Current row of forgeWeapons and forgeUnlocked. The browse handlers wrap it within
     * 0..forgeWeapons.length - 1.
     */
    /*
     * forgeUnlocked: Same shape as forgeWeapons. A 1 marks an entry that may be forged; any other
     * value shows a refusal message and hides the weapon panel.
     */
    /*
     * effectTable: Indexed by weaponSlot(item). Element 0 is the label array given to materialList
     * when the recipe view opens.
     */
    /*
     * materialList: Separate list used only while craftState is 2. It is created on entry and set to
     * null when going back or leaving the forge.
     */
    /*
     * craftState: Sub-state of the forge: 0 is its menu, 1 browsing entries by category, 2 the
     * recipe view and 3 an info panel.
     */
    /*
     * craftSide: Focus in the recipe view, 0 or 1. Only 1 starts forgeWeapon on confirm, and
     * confirming on 0 moves the focus to 1.
     */
    /**
     * When set, leaving the forge shows a notice once and clears the flag.
     */
    boolean forgeTipPending;
    /*
     * menuPhase: 0 for the top menu of hub screens -1, 12 and 19; 1 for the task sub-menu loaded
     * from menuLabels[3].
     */
    /*
     * menuLabels: Label sets by index: 0 for screen -1, 3 the task sub-menu, 4 the shop, 6 screen
     * 12, 7 the guild, 8 the forge and 10 screen 19.
     */
    /*
     * ownedWeapons: Item per equipment slot. A value of -1 or less means the slot is empty, so no
     * weapon panel is shown for it.
     */
    /*
     * skillMask: Bit set built by OR-ing column 6 of the stats row of each bought skill item.
     */
    /**
     * Entries are {item, count}. A null entry is empty and cannot be sold, and count is the upper
     * bound passed to stepQuantity when selling.
     */
    byte[][] bagItems;
    /*
     * itemIds: Indexed by the sell menu position. It is read for the info panel and for the sell
     * price.
     */
    /*
     * savedMenuOffset: Together with savedMenuCursor, a copy of menu.offset and menu.cursor taken just before
     * fillList runs after a sale.
     */
    /*
     * addResult: Result of the last bag change: 0 is success, -4 a stat cap reached and -2 too
     * little money. Values -1 and 2 are treated as a failed add or removal, so no money changes
     * hands.
     */
    private byte forgeOption;
    byte forgeResult;
    /*
     * detailLines: When busy is true, handlers treat a null value as the quantity or option prompt,
     * which the next confirm executes. A non-null value is treated as text pages to advance.
     */
    /*
     * guideStep: Together with guideTask, set to 0 and to the accepted task's index only when a
     * kind 4 task is accepted.
     */
    /*
     * settingsStep: Sub-state of the system screen: 0 is its menu, 1 lets left and right call
     * toggleOption, and 2 lets every direction call changeSetting.
     */
    /*
     * enteredFrom: Set to 0 when the skill screen is opened from a menu, and to 1 when it is opened
     * after buying a skill.
     */
    /*
     * recipeLevel: Raised by one for each bought special item whose stats row is 47 to 49.
     */
    /*
     * blendIndex: Read only for event type 8. On back, 0 leaves the event, 1 sets mode 1, and any
     * other value does nothing.
     */
    /**
     * Index of the last bought skill plus one. It places the cursor when the skill screen opens
     * after the purchase.
     */
    byte learnedSkill;
    /*
     * blendValues: Indexed by data.groupIndex to pick price before the event screen opens.
     */
    /**
     * Cleared when an event reward cannot fit in the bag.
     */
    boolean rewardGranted;
    /*
     * moneyWarning: Set when a purchase or a task fee fails for lack of gold. Nothing in this
     * method clears it.
     */

    // Key masks: 0x40020 | 0x10000 confirm, 131072 back, 4100 up, 8448 down.
    void handleKeys() {
        // Cleared on every call, so only input handled in this frame triggers the message and
        // portrait animation used by the shop and guild branches.
        needsRedraw = false;
        switch (state) {
            case -1:
                // Unlike screens 12 and 19, the menu moves here even while a dialog is open.
                needsRedraw = menu.moveSelection();
                if (KeyState.wasPressed(0x40020 | 0x10000)) {
                    // An open dialog takes the confirm key; the menu action runs only after the
                    // dialog has been closed.
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (menuPhase == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                enterScreen(9);
                                break;
                            case 1:
                                enterScreen(5);
                                // Read after enterScreen(5) has run, so it holds the menu index at
                                // that point.
                                weaponCursor = (byte) menu.getIndex();
                                // Weapon details are set up only when the slot holds an item, that
                                // is, a value above -1.
                                if (ownedWeapons[weaponCursor] > -1) {
                                    dialog.setText(new StringBuffer().append(weaponDescription(ownedWeapons[weaponCursor]))
                                            .append(weaponStats(ownedWeapons[weaponCursor])).toString(), 30,
                                            214, 254, 184, 75, -2, 0, 0);
                                    dialog.show();
                                }
                                break;
                            case 2:
                                enterScreen(6);
                                enteredFrom = 0;
                                break;
                            case 3:
                                enterScreen(7);
                                break;
                            case 4:
                                enterScreen(4);
                                break;
                            case 5:
                                // Swaps the shared menu to the task sub-menu labels instead of
                                // opening a new screen; back restores menuLabels[0].
                                menu.setItems(menuLabels[3], 4, 22 + 2, 3, 17);
                                menuPhase = 1;
                                break;
                            case 6:
                                enterScreen(10);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (menuPhase == 1) {
                        // Both task actions need a held task. Without one, a message is shown and
                        // text input is enabled.
                        if (taskTargets == null) {
                            setTextPages(canvas.wrapText("\u6ca1\u6709\u7b49\u5f85\u5904\u7406\u7684\u4efb\u52a1", 190), 80, 100);
                            openTextPages();
                            break;
                        }
                        switch (menu.getIndex()) {
                            case 0:
                                enterScreen(8);
                                break;
                            case 1:
                                // Abandons the held task. After abandonTask and the notice,
                                // dirty is set, and it is read later when leaving the shop's buy
                                // or sell list.
                                abandonTask();
                                showDialogLines(new String[]{"\u4efb\u52a1\u5df2\u653e\u5f03\uff01"}, -1, 100, 30, 120);
                                dirty = true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (KeyState.wasPressed(131072)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (menuPhase == 1) {
                        menuPhase = 0;
                        menu.setItems(menuLabels[0], 4, 22 + 2, 3, 17);
                        break;
                    }
                    // Back at the top level leaves the hub through setMenuStep(0).
                    setMenuStep(0);
                }
                break;
            case 0:
                // The outer tests split each frame into up (4100), down (8448) and everything
                // else. A positive isRepeatFired(..., 5) counts the same as a press of up or down.
                if (!KeyState.wasPressed(4100) && !KeyState.isRepeatFired(4100, 5)) {
                    if (!KeyState.wasPressed(8448) && !KeyState.isRepeatFired(8448, 5)) {
                        // Reached only when neither up nor down is active, so confirm and back are
                        // never handled in the same frame as movement.
                        if (KeyState.wasPressed(0x40020 | 0x10000)) {
                            switch (mode) {
                                case 0:
                                    if (busy) {
                                        advanceTextPage();
                                        break;
                                    }
                                    // checkGuideChoice gates every option of the shop menu; the back
                                    // key calls it with -1 before leaving.
                                    if (checkGuideChoice(menu.getIndex())) {
                                        switch (menu.getIndex()) {
                                            case 0:
                                                // buildShopStock must run first, because showItemDescription
                                                // reads itemIds2[pageStart + shopRow].
                                                buildShopStock();
                                                mode = 1;
                                                showItemDescription(itemIds2[this.pageStart + this.shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
                                                startPortraitAnim();
                                                break;
                                            case 1:
                                                mode = 2;
                                                openItemPanel(5, 1);
                                                showItemDescription(itemIds[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                                                startPortraitAnim();
                                                break;
                                            case 2:
                                                mode = 3;
                                                // The info text index is 6 plus randomIndex(3 +
                                                // maxChapter), a random pick that widens as more
                                                // task stars open.
                                                dialog.setText(getNpcLine(state, 6 + randomIndex(3 + maxChapter)), 30, 150, 190, 180, 122, -2, 3, 0);
                                                dialog.show();
                                                startPortraitAnim();
                                                break;
                                            case 3:
                                                enterScreen(16);
                                                break;
                                            case 4:
                                                setMenuStep(0);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // Buying takes two confirms. The first opens the quantity prompt;
                                // the second, while detailLines is still null, performs the
                                // purchase; later confirms advance the result text.
                                case 1:
                                    if (busy) {
                                        if (detailLines == null) {
                                            // The total price is quantity times column 2 of the
                                            // item's stats row. With quantity 3 and a price of
                                            // 120, at least 360 gold is needed.
                                            if (gold >= tradeCount * itemStats[itemRow(tradeItem)][2]) {
                                                String extraText = "";
                                                // Items -5 through -16 are bought one at a time,
                                                // since the quantity handlers skip them. They never
                                                // reach addItem, and their stats row decides the
                                                // effect.
                                                if (tradeItem < -4 && tradeItem > -17) {
                                                    addResult = 0;
                                                    byte statIndex = itemRow(tradeItem);
                                                    // Rows 38 to 46 teach a skill through skillOrder:
                                                    // row 40 reads skillOrder[2] = 7, names skill 7 and
                                                    // sets learnedSkill to 8. Rows 47 to 49 raise
                                                    // recipeLevel instead.
                                                    if (statIndex < 47) {
                                                        skillMask |= itemStats[statIndex][6];
                                                        byte[] skillOrder = {1, 4, 7, 2, 5, 8, 0, 3, 6};
                                                        extraText = new StringBuffer().append("|\u5b66\u4f1a\u6280\u80fd\uff1a")
                                                                .append(skillNames[skillOrder[statIndex - 38]]).append("\u3002").toString();
                                                        learnedSkill = (byte) (skillOrder[statIndex - 38] + 1);
                                                    } else if (statIndex < 50) {
                                                        recipeLevel++;
                                                        extraText = "|\u53ef\u4ee5\u5408\u6210\u66f4\u591a\u7684\u9053\u5177\u4e86\u3002";
                                                    }
                                                    // After a special purchase the shop list is rebuilt
                                                    // and the cursor and scroll are restored. If the old
                                                    // scroll now exceeds length - 4, it steps back one
                                                    // to keep four rows filled: with 7 items and scroll
                                                    // 4 the limit is 3, so scroll becomes 3.
                                                    byte savedCursor = this.shopRow;
                                                    byte savedScroll = this.pageStart;
                                                    buildShopStock();
                                                    if (savedScroll > itemIds2.length - 4) {
                                                        savedScroll--;
                                                    }
                                                    this.shopRow = savedCursor;
                                                    this.pageStart = savedScroll;
                                                } else if (tradeItem == 36) {
                                                    // Element 1 of stamina is read as the maximum. It is
                                                    // raised by 50 only while it is below 1000, and the
                                                    // message reports the value before and after
                                                    // addOuterPower.
                                                    int oldStamina = canvas.battle.player.hpValues[1];
                                                    if (oldStamina < 1000) {
                                                        canvas.battle.addOuterPower(50);
                                                        addResult = 0;
                                                        extraText = new StringBuffer().append("|\u4f53\u529b\u4e0a\u9650\u7531")
                                                                .append(oldStamina).append("\u589e\u52a0\u5230")
                                                                .append(canvas.battle.player.hpValues[1]).append("\u3002").toString();
                                                    } else {
                                                        // -4 stops the purchase below without charging gold,
                                                        // because the cap message has already been shown.
                                                        addResult = -4;
                                                        setTextPages(canvas.wrapText("\u4f53\u529b\u5df2\u8fbe\u4e0a\u9650\uff0c\u65e0\u6cd5\u8d2d\u4e70\u3002",
                                                                190), 90, 90);
                                                    }
                                                } else if (tradeItem == 37) {
                                                    // Inner power follows the same rule: the maximum is
                                                    // raised by 50 only while it is below 1000.
                                                    short oldInnerPower = canvas.battle.player.staminaValues[1];
                                                    if (oldInnerPower < 1000) {
                                                        canvas.battle.addInnerPower(50);
                                                        addResult = 0;
                                                        extraText = new StringBuffer().append("|\u5185\u529b\u4e0a\u9650\u7531")
                                                                .append(oldInnerPower).append("\u589e\u52a0\u5230")
                                                                .append(canvas.battle.player.staminaValues[1]).append("\u3002").toString();
                                                    } else {
                                                        addResult = -4;
                                                        setTextPages(canvas.wrapText("\u5185\u529b\u5df2\u8fbe\u4e0a\u9650\uff0c\u65e0\u6cd5\u8d2d\u4e70\u3002",
                                                                190), 90, 90);
                                                    }
                                                } else {
                                                    // Ordinary items go into bag 0 with the chosen
                                                    // quantity, and addResult is read after this call as
                                                    // the add result.
                                                    addItem((byte) 0, tradeItem, (short) tradeCount, false);
                                                }
                                                // Gold is charged only when addResult is not -1, 2
                                                // or -4, so a full bag or a stat cap costs nothing.
                                                if (addResult != -1 && addResult != 2) {
                                                    if (addResult == -4) {
                                                        break;
                                                    }
                                                    addGold(-(tradeCount * itemStats[itemRow(tradeItem)][2]));
                                                    setTextPages(canvas.wrapText(new StringBuffer().append("\u8d2d\u4e70\u6210\u529f\u3002")
                                                            .append(extraText).toString(), 190), 90, 90);
                                                    dirty = true;
                                                    break;
                                                }
                                                setTextPages(new String[]{"\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002"}, 90, 90);
                                                break;
                                            }
                                            // Reached when gold is below the total price;
                                            // addResult -2 records the failure.
                                            setTextPages(new String[]{"\u60a8\u7684\u94b1\u4e0d\u591f\u54e6~"}, 90, 90);
                                            addResult = -2;
                                            moneyWarning = true;
                                            break;
                                        }
                                        // After the success text for a bought skill (items -5 to
                                        // -13), the skill screen opens with the new skill visible.
                                        // With visibleCount 5 and learnedSkill 7, cursor becomes 4
                                        // and offset 3, which puts index 7 on the last row.
                                        if (addResult == 0 && tradeItem < -4 && tradeItem > -14) {
                                            enterScreen(6);
                                            enteredFrom = 1;
                                            if (learnedSkill < menu.visibleCount) {
                                                menu.cursor = learnedSkill;
                                            } else {
                                                menu.cursor = (byte) (menu.visibleCount - 1);
                                                menu.offset = (byte) (learnedSkill - menu.cursor);
                                            }
                                        }
                                        advanceTextPage();
                                        break;
                                    }
                                    // The quantity prompt opens only when checkChoice accepts the
                                    // highlighted item; tradeItem keeps that item for the purchase.
                                    if (checkChoice(itemIds2[this.pageStart + this.shopRow])) {
                                        busy = true;
                                        tradeCount = 1;
                                        tradeItem = itemIds2[this.pageStart + this.shopRow];
                                    }
                                    break;
                                // Selling uses the same two-confirm pattern as buying, with the
                                // stack count as the quantity limit.
                                case 2:
                                    if (busy) {
                                        if (detailLines == null) {
                                            // A sale that isLastEquippedWeapon reports for this item and
                                            // quantity is refused before anything is removed.
                                            if (isLastEquippedWeapon(itemIds[menu.getIndex()], tradeCount)) {
                                                setTextPages(canvas.wrapText("\u5df2\u88c5\u5907\u6b66\u5668\u81f3\u5c11\u5269\u4e00\u628a\u3002",
                                                        190), 90, 90);
                                                break;
                                            }
                                            // The menu index is used as the slot in bag 0, so this
                                            // relies on the sell list, bagItems and bag 0 sharing
                                            // indexes. compactList runs before addResult is
                                            // checked.
                                            removeItem((byte) 0, (byte) menu.getIndex(), tradeCount);
                                            compactList((byte) 0);
                                            if (addResult != -1) {
                                                // Earnings use column 1 of the stats row: selling 4
                                                // of an item worth 25 adds 100 gold.
                                                addGold(tradeCount * itemStats[itemRow(itemIds[menu.getIndex()])][1]);
                                                setTextPages(new String[]{"\u5356\u51fa\u6210\u529f\u3002"}, 90, 90);
                                                dirty = true;
                                            }
                                            // The menu position is stored before
                                            // fillList(5) rebuilds the list, and the panel
                                            // is then refreshed for the entry under the cursor.
                                            savedMenuOffset = menu.offset;
                                            savedMenuCursor = menu.cursor;
                                            fillList(5);
                                            showItemDescription(itemIds[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                                            break;
                                        }
                                        advanceTextPage();
                                        break;
                                    }
                                    // Only bag entries that are not null open the quantity prompt.
                                    if (bagItems[menu.getIndex()] != null) {
                                        busy = true;
                                        tradeCount = 1;
                                        tradeItem = bagItems[menu.getIndex()][0];
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (KeyState.wasPressed(131072)) {
                            switch (mode) {
                                case 0:
                                    if (!busy) {
                                        // Leaving the shop menu also goes through checkGuideChoice,
                                        // with -1 standing for the back key.
                                        if (checkGuideChoice(-1)) {
                                            setMenuStep(0);
                                        }
                                        break;
                                    }
                                    advanceTextPage();
                                    // Dismissing a prompt or text with back also zeroes the
                                    // pending quantity.
                                    tradeCount = 0;
                                    break;
                                case 1:
                                case 2:
                                    if (!busy) {
                                        // handleTaskProgress must succeed before the shop menu returns
                                        // with menuLabels[4]. Any pending trade changes are then
                                        // saved once, with a notice.
                                        if (handleTaskProgress()) {
                                            mode = 0;
                                            needsRedraw = true;
                                            menu.setItems(menuLabels[4], 4, 22 + 2, 3, 17);
                                            if (dirty) {
                                                dirty = false;
                                                showDialog("\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002", -1, 100, 30,
                                                        120);
                                                saveAll();
                                            }
                                        }
                                        break;
                                    }
                                    advanceTextPage();
                                    tradeCount = 0;
                                    break;
                                case 3:
                                    if (KeyState.wasPressed(131072)) {
                                        mode = 0;
                                        showMessage(menu.getIndex());
                                        startPortraitAnim();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Down key. In buy mode it moves the row, or lowers the quantity while the
                        // prompt is open; items -5 to -16 keep quantity 1.
                        switch (mode) {
                            case 0:
                                if (!busy) {
                                    needsRedraw = menu.moveSelection();
                                }
                                break;
                            case 1:
                                {
                                    if (!busy) {
                                        // Moving past row 3 scrolls the window instead, and moving
                                        // past the last window wraps to the top. With 6 items,
                                        // down from cursor 3 and scroll 2 gives scroll 3, which is
                                        // above 6 - 4 = 2, so both reset to 0.
                                        this.shopRow++;
                                        if (this.shopRow > 4 - 1) {
                                            this.shopRow = (byte) (4 - 1);
                                            this.pageStart++;
                                            if (this.pageStart > itemIds2.length - 4) {
                                                this.shopRow = 0;
                                                this.pageStart = 0;
                                            }
                                        }
                                        needsRedraw = true;
                                        showItemDescription(itemIds2[this.pageStart + this.shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
                                        break;
                                    }
                                    if (tradeItem < -4 && tradeItem > -17) {
                                        break;
                                    }
                                    // Buying uses 99 as the quantity bound for both directions.
                                    stepQuantity(-1, 99);
                                    break;
                                }
                            case 2:
                                if (busy) {
                                    // When selling, the bound is the stack count of the selected
                                    // bag entry.
                                    stepQuantity(-1, bagItems[menu.getIndex()][1]);
                                    break;
                                }
                                needsRedraw = menu.moveSelection();
                                showItemDescription(itemIds[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Up key, the mirror of the down branch: the row moves up, or the quantity
                    // rises while the prompt is open.
                    switch (mode) {
                        case 0:
                            if (!busy) {
                                needsRedraw = menu.moveSelection();
                            }
                            break;
                        case 1:
                            {
                                if (!busy) {
                                    // Moving above row 0 scrolls up, and moving above the first
                                    // window wraps to the last one, with scroll length - 4 and
                                    // cursor 3. With 6 items, up from 0 and 0 ends at scroll 2 and
                                    // cursor 3, the final item.
                                    this.shopRow--;
                                    if (this.shopRow < 0) {
                                        this.shopRow = 0;
                                        this.pageStart--;
                                        if (this.pageStart < 0) {
                                            this.shopRow = (byte) (4 - 1);
                                            this.pageStart = (byte) (itemIds2.length - 4);
                                        }
                                    }
                                    needsRedraw = true;
                                    showItemDescription(itemIds2[this.pageStart + this.shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
                                    break;
                                }
                                if (tradeItem < -4 && tradeItem > -17) {
                                    break;
                                }
                                stepQuantity(1, 99);
                                break;
                            }
                        case 2:
                            if (busy) {
                                stepQuantity(1, bagItems[menu.getIndex()][1]);
                                break;
                            }
                            needsRedraw = menu.moveSelection();
                            showItemDescription(itemIds[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                            break;
                        default:
                            break;
                    }
                }
                // Any movement on the shop menu refreshes the message for the highlighted option;
                // the buy and sell modes only restart the portrait animation.
                if (needsRedraw) {
                    if (mode == 0) {
                        showMessage(menu.getIndex());
                    }
                    startPortraitAnim();
                }
                break;
            case 1:
                // Guild screen, driven by subState.
                switch (subState) {
                    case 0:
                        if (!busy) {
                            needsRedraw = menu.moveSelection();
                        }
                        // A menu move refreshes the message and skips the key actions for this
                        // frame.
                        if (needsRedraw) {
                            showMessage(menu.getIndex());
                            startPortraitAnim();
                            break;
                        }
                        if (KeyState.wasPressed(0x40020 | 0x10000)) {
                            if (busy) {
                                advanceTextPage();
                                break;
                            }
                            switch (menu.getIndex()) {
                                case 0:
                                    // Taking a task needs no held task. The list then opens on the
                                    // page matching the current chapter, with the first task
                                    // selected.
                                    if (taskTargets == null) {
                                        showTipOnce(2);
                                        showMessage(5);
                                        subState = 1;
                                        GameConfig.taskChapter = maxChapter;
                                        taskIndex = 0;
                                        menu.setItems(taskNames[GameConfig.taskChapter], 5, 22 + 2, 3, 20);
                                        selectFlaggedItem();
                                        break;
                                    }
                                    setTextPages(canvas.wrapText("\u4e00\u6b21\u53ea\u80fd\u63a5\u4e00\u4e2a\u4efb\u52a1\u3002", 190), 80,
                                            100);
                                    openTextPages();
                                    break;
                                case 1:
                                    // Reporting opens step 3 only while a task is held.
                                    if (taskTargets != null) {
                                        subState = 3;
                                        break;
                                    }
                                    setTextPages(canvas.wrapText("\u6ca1\u6709\u5728\u6267\u884c\u7684\u4efb\u52a1\u3002", 190), 80, 100);
                                    openTextPages();
                                    break;
                                case 2:
                                    subState = 4;
                                    dialog.setText(getNpcLine(state, 8 + randomIndex(3 + maxChapter)), 30, 150, 190, 180, 122, -2, 3, 0);
                                    dialog.show();
                                    break;
                                case 3:
                                    // Chapter 0 keeps this shop closed. Screen 14 makes the same
                                    // check before enterScreen(16).
                                    if (maxChapter == 0) {
                                        setTextPages(canvas.wrapText("\u8d85\u7ea7\u5546\u5e97\u8fd8\u6ca1\u5f00\u95e8\u3002", 190), 80,
                                                100);
                                        openTextPages();
                                        break;
                                    }
                                    enterScreen(16);
                                    break;
                                case 4:
                                    setMenuStep(0);
                                    break;
                                default:
                                    break;
                            }
                            // Runs after every confirm on the guild menu, including the branches
                            // that only show a message.
                            startPortraitAnim();
                            break;
                        }
                        if (KeyState.wasPressed(131072)) {
                            if (busy) {
                                advanceTextPage();
                            } else {
                                setMenuStep(0);
                            }
                        }
                        break;
                    case 1:
                        {
                            // The page before input. It is compared after a page change so the
                            // list reloads only when the page actually moved.
                            byte previousPage = GameConfig.taskChapter;
                            if (!busy) {
                                needsRedraw = menu.moveSelection();
                            }
                            // 16400 (0x4010) pages back and 32832 (0x8040) pages forward, within
                            // 0..maxChapter. With maxChapter 2 on page 2, a forward press clamps back to
                            // 2 and nothing reloads.
                            if (!busy && KeyState.wasPressed(16400)) {
                                GameConfig.taskChapter = --GameConfig.taskChapter < 0 ? (byte) 0 : GameConfig.taskChapter;
                                if (previousPage != GameConfig.taskChapter) {
                                    menu.setItems(taskNames[GameConfig.taskChapter], 5, 22 + 2, 3, 20);
                                    selectFlaggedItem();
                                }
                                taskIndex = (byte) menu.getIndex();
                                break;
                            }
                            if (!busy && KeyState.wasPressed(32832)) {
                                GameConfig.taskChapter = ++GameConfig.taskChapter > maxChapter ? maxChapter : GameConfig.taskChapter;
                                if (previousPage != GameConfig.taskChapter) {
                                    menu.setItems(taskNames[GameConfig.taskChapter], 5, 22 + 2, 3, 20);
                                    selectFlaggedItem();
                                }
                                taskIndex = (byte) menu.getIndex();
                                break;
                            }
                            // Up and down were already handled by menu.moveSelection above; that
                            // path only syncs taskIndex at the end.
                            if (!KeyState.wasPressed(4100) && !KeyState.wasPressed(8448)) {
                                if (KeyState.wasPressed(0x40020 | 0x10000)) {
                                    if (busy) {
                                        advanceTextPage();
                                        break;
                                    }
                                    // A field 4 of zero blocks opening the task.
                                    if (taskStates[GameConfig.taskChapter][taskIndex][4] == 0) {
                                        setTextPages(canvas.wrapText("\u4efb\u52a1\u672a\u5f00\u542f\u3002", 190), 80, 100);
                                        openTextPages();
                                        break;
                                    }
                                    // Special case in chapter 1, page 1. If the selected task is
                                    // not completed, event 0 is available, and more than two tasks
                                    // from index 1 on are completed, the event screen opens
                                    // instead of the detail. Three completed tasks give doneCount
                                    // 3 and trigger it; index 0 is never counted.
                                    if (maxChapter == 1 && GameConfig.taskChapter == 1 && taskStates[GameConfig.taskChapter][taskIndex][2] == 0
                                            && data.isFlagClear((byte) 0)) {
                                        byte doneCount = 0;
                                        for (byte task = 1; task < taskStates[GameConfig.taskChapter].length; task++) {
                                            if (taskStates[GameConfig.taskChapter][task][2] > 0) {
                                                doneCount++;
                                            }
                                        }
                                        if (doneCount > 2) {
                                            data.groupIndex = 0;
                                            price = blendValues[data.groupIndex];
                                            enterScreen(15);
                                            break;
                                        }
                                    }
                                    // Otherwise the detail view opens, and step 2 scrolls its text
                                    // with scrollTaskBriefing.
                                    subState = 2;
                                    initTaskBriefing();
                                    break;
                                }
                                if (KeyState.wasPressed(131072)) {
                                    if (busy) {
                                        advanceTextPage();
                                    } else {
                                        subState = 0;
                                        menu.setItems(menuLabels[7], 4, 22 + 2, 3, 17);
                                        showMessage(menu.getIndex());
                                        startPortraitAnim();
                                    }
                                }
                                break;
                            }
                            taskIndex = (byte) menu.getIndex();
                            break;
                        }
                    // Task detail. The first confirm shows one of four dialogs and sets
                    // acceptState; a second confirm while that dialog is open accepts the task
                    // only when acceptState is 0.
                    case 2:
                        scrollTaskBriefing();
                        if (KeyState.wasPressed(0x40020 | 0x10000)) {
                            if (busy) {
                                advanceTextPage();
                                if (acceptState == 0) {
                                    // After resetTaskProgress, taskTargets[0] picks what follows. Kind 4
                                    // returns through setMenuStep(0) when element 1 is 0, and
                                    // otherwise starts task element 2 and sets mode 1. Kind 3
                                    // returns, and other kinds set mode 1. The fee is subtracted
                                    // in every case.
                                    resetTaskProgress();
                                    if (taskTargets[0] == 4) {
                                        if (taskTargets[1] == 0) {
                                            setMenuStep(0);
                                        } else {
                                            loadGuideKeys(taskTargets[2]);
                                            setMode((byte) 1, (byte) 0);
                                        }
                                        guideStep = 0;
                                        guideTask = taskIndex;
                                    } else if (taskTargets[0] == 3) {
                                        setMenuStep(0);
                                    } else {
                                        setMode((byte) 1, (byte) 0);
                                    }
                                    addGold(-taskFees[GameConfig.taskChapter][taskIndex]);
                                }
                                break;
                            }
                            // A completed task of kind 0 or kind 5 cannot be taken again;
                            // acceptState 1 makes its dialog informational.
                            if (taskStates[GameConfig.taskChapter][taskIndex][1] == 0 && taskStates[GameConfig.taskChapter][taskIndex][2] > 0) {
                                acceptState = 1;
                                setTextPages(canvas.wrapText("\u4e3b\u7ebf\u4efb\u52a1\u5df2\u5b8c\u6210\uff0c\u65e0\u6cd5\u7ee7\u7eed\u63a5\u53d7\u4efb\u52a1\u3002",
                                        190), 80, 100);
                                openTextPages();
                                break;
                            }
                            if (taskStates[GameConfig.taskChapter][taskIndex][1] == 5 && taskStates[GameConfig.taskChapter][taskIndex][2] > 0) {
                                acceptState = 1;
                                setTextPages(canvas.wrapText("\u65b0\u624b\u4efb\u52a1\u5df2\u5b8c\u6210\uff0c\u5982\u6709\u7591\u95ee\u8bf7\u67e5\u770b\u5e2e\u52a9\u3002",
                                        190), 80, 100);
                                openTextPages();
                                break;
                            }
                            // Only this branch sets acceptState 0, and its confirmation quotes the
                            // fee that will be deducted.
                            if (gold >= taskFees[GameConfig.taskChapter][taskIndex]) {
                                acceptState = 0;
                                setTextPages(canvas.wrapText(new StringBuffer().append("\u5373\u5c06\u6263\u9664\u59d4\u6258\u91d1")
                                        .append(taskFees[GameConfig.taskChapter][taskIndex]).append("\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(),
                                        190), 80, 100);
                                openTextPages();
                                break;
                            }
                            acceptState = 1;
                            setTextPages(canvas.wrapText("\u8bf7\u5e26\u591f\u59d4\u6258\u91d1\u518d\u6765\u63a5\u4efb\u52a1\u3002", 190),
                                    80, 100);
                            moneyWarning = true;
                            openTextPages();
                            break;
                        }
                        if (KeyState.wasPressed(131072)) {
                            if (busy) {
                                advanceTextPage();
                            } else {
                                subState = 1;
                            }
                        }
                        break;
                    // Report view. Up and down scroll the text two entries per press, and confirm
                    // submits the task once completed is set.
                    case 3:
                        if (KeyState.wasPressed(4100)) {
                            rewardScroll = rewardScroll - 2 < 0 ? (short) 0 : (short) (rewardScroll - 2);
                            break;
                        }
                        if (KeyState.wasPressed(8448)) {
                            // Scrolling down applies only when the text is longer than visibleRows *
                            // 2. With 20 entries and 6 rows the limit is 8, so from 7 adding 2
                            // gives 9, which is clamped to 8.
                            if (rewardList.length > visibleRows * 2) {
                                rewardScroll = rewardScroll + 2 > rewardList.length - visibleRows * 2
                                        ? (short) (rewardList.length - visibleRows * 2) : (short) (rewardScroll + 2);
                            }
                            break;
                        }
                        if (KeyState.wasPressed(0x40020 | 0x10000)) {
                            if (busy) {
                                advanceTextPage();
                                break;
                            }
                            // Without completed, confirm does nothing. After submitting, the guild
                            // menu returns with the cursor on its first entry.
                            if (completed) {
                                resolveTask();
                                subState = 0;
                                menu.cursor = 0;
                            }
                            break;
                        }
                        if (KeyState.wasPressed(131072)) {
                            if (busy) {
                                advanceTextPage();
                            } else {
                                subState = 0;
                            }
                        }
                        break;
                    case 4:
                        if (KeyState.wasPressed(131072)) {
                            subState = 0;
                            showMessage(menu.getIndex());
                            startPortraitAnim();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Forge, driven by craftState.
                switch (craftState) {
                    case 0:
                        if (!busy) {
                            needsRedraw = menu.moveSelection();
                        }
                        if (needsRedraw) {
                            showMessage(menu.getIndex());
                            startPortraitAnim();
                            break;
                        }
                        if (KeyState.wasPressed(0x40020 | 0x10000)) {
                            if (busy) {
                                advanceTextPage();
                                break;
                            }
                            if (checkGuideChoice(menu.getIndex())) {
                                switch (menu.getIndex()) {
                                    case 0:
                                        {
                                            // Scans all categories and keeps the last one with any
                                            // unlocked entry, because the break leaves only the
                                            // inner loop. If nothing is unlocked, category
                                            // keeps its previous value.
                                            for (int i = 0; i < forgeUnlocked.length; i++) {
                                                for (int j = 0; j < forgeUnlocked[i].length; j++) {
                                                    if (forgeUnlocked[i][j] == 1) {
                                                        category = (byte) i;
                                                        break;
                                                    }
                                                }
                                            }
                                            loadCategoryList(category);
                                            // The panel describes the entry at the menu index as
                                            // it stands after loadCategoryList.
                                            dialog.setText(weaponDescription(weaponSlot(forgeWeapons[category][menu.getIndex()])), 30, 214, 254, 184, 75, -2, 0, 0);
                                            dialog.show();
                                            craftState = 1;
                                            showTipOnce(3);
                                            break;
                                        }
                                    case 1:
                                        enterScreen(17);
                                        break;
                                    case 2:
                                        enterScreen(13);
                                        break;
                                    case 3:
                                        craftState = 3;
                                        dialog.setText(getNpcLine(state, 5 + randomIndex(3 + maxChapter)), 30, 150, 190, 180, 122, -2, 3, 0);
                                        dialog.show();
                                        break;
                                    case 4:
                                        enterScreen(16);
                                        break;
                                    case 5:
                                        // Leaving the forge drops materialList and shows the pending
                                        // tip once. The back key below does the same after
                                        // checkGuideChoice(-1).
                                        materialList = null;
                                        setMenuStep(0);
                                        if (forgeTipPending) {
                                            forgeTipPending = false;
                                            showDialog("\u60f3\u83b7\u5f97\u66f4\u591a\u6750\u6599\uff0c\u953b\u9020\u66f4\u5f3a\u6b66\u5668\uff0c\u5c31\u53bb\u5b8c\u6210\u66f4\u591a\u4efb\u52a1\u5427\uff01",
                                                    -1, 100, 30, 120);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                startPortraitAnim();
                            }
                            break;
                        }
                        if (KeyState.wasPressed(131072)) {
                            if (busy) {
                                advanceTextPage();
                            } else if (checkGuideChoice(-1)) {
                                materialList = null;
                                setMenuStep(0);
                                if (forgeTipPending) {
                                    forgeTipPending = false;
                                    showDialog("\u60f3\u83b7\u5f97\u66f4\u591a\u6750\u6599\uff0c\u953b\u9020\u66f4\u5f3a\u6b66\u5668\uff0c\u5c31\u53bb\u5b8c\u6210\u66f4\u591a\u4efb\u52a1\u5427\uff01",
                                            -1, 100, 30, 120);
                                }
                            }
                        }
                        break;
                    // Browsing. Up and down walk the entries and cross into the neighbouring
                    // category at either end, with wrap-around. Left and right switch category, or
                    // change forgeOption while the option prompt is open.
                    case 1:
                        needsRedraw = false;
                        if (!busy) {
                            // Moving past the last entry loads the next category from its top.
                            // With 6 entries and 4 visible rows the offset may reach 2; down at
                            // cursor 3 and offset 2 gives offset 3, so the next category opens at
                            // 0 and 0.
                            if (KeyState.wasPressed(8448)) {
                                menu.cursor++;
                                if (menu.cursor > menu.visibleCount - 1) {
                                    menu.cursor = (byte) (menu.visibleCount - 1);
                                    menu.offset++;
                                }
                                if (menu.offset > menu.items.length - menu.visibleCount) {
                                    category = ++category == forgeWeapons.length ? (byte) 0 : category;
                                    loadCategoryList(category);
                                    menu.offset = 0;
                                    menu.cursor = 0;
                                }
                                needsRedraw = true;
                            } else if (KeyState.wasPressed(4100)) {
                                // Moving above the first entry loads the previous category with
                                // its last entry selected: offset items.length - visibleCount and
                                // cursor visibleCount - 1.
                                menu.cursor--;
                                if (menu.cursor < 0) {
                                    menu.cursor = 0;
                                    menu.offset--;
                                }
                                if (menu.offset < 0) {
                                    category = --category < 0 ? (byte) (forgeWeapons.length - 1) : category;
                                    loadCategoryList(category);
                                    menu.offset = (byte) (menu.items.length - menu.visibleCount);
                                    menu.cursor = (byte) (menu.visibleCount - 1);
                                }
                                needsRedraw = true;
                            }
                        }
                        if (KeyState.wasPressed(16400)) {
                            if (busy) {
                                // With the option prompt open and detailLines null, left and right
                                // keep forgeOption within 0..options.length - 1 without
                                // wrapping.
                                if (detailLines == null) {
                                    forgeOption = --forgeOption < 0 ? (byte) 0 : forgeOption;
                                }
                            } else {
                                category = --category < 0 ? (byte) (forgeWeapons.length - 1) : category;
                                loadCategoryList(category);
                                needsRedraw = true;
                            }
                        } else if (KeyState.wasPressed(32832)) {
                            if (busy) {
                                if (detailLines == null) {
                                    forgeOption = ++forgeOption > options.length - 1 ? (byte) (options.length - 1) : forgeOption;
                                }
                            } else {
                                category = ++category == forgeWeapons.length ? (byte) 0 : category;
                                loadCategoryList(category);
                                needsRedraw = true;
                            }
                        } else if (KeyState.wasPressed(0x40020 | 0x10000)) {
                            if (busy) {
                                // Confirming the prompt closes it, records forgeItem from the
                                // stats row, builds materialList from the entry's effectTable
                                // labels and copies forgeOption into craftSide.
                                if (detailLines == null) {
                                    busy = false;
                                    forgeItem = itemRow(forgeWeapons[category][menu.getIndex()]);
                                    craftState = 2;
                                    materialList = new ItemList();
                                    materialList.setByteItems(effectTable[weaponSlot(forgeWeapons[category][menu.getIndex()])][0], 8, 20 + 2, 0, 20);
                                    needsRedraw = true;
                                    craftSide = forgeOption;
                                } else {
                                    advanceTextPage();
                                }
                            } else if (forgeUnlocked[category][menu.getIndex()] == 1) {
                                forgeOption = 0;
                                busy = true;
                            } else if (itemRow(forgeWeapons[category][menu.getIndex()]) > 70) {
                                setTextPages(canvas.wrapText("\u4e8c\u5468\u76ee\u624d\u53ef\u4ee5\u953b\u9020\u7684\u6b66\u5668\u3002",
                                        190), 90, 90);
                                openTextPages();
                            } else {
                                setTextPages(canvas.wrapText("\u8fd8\u4e0d\u80fd\u953b\u9020\u8fd9\u628a\u6b66\u5668\u3002", 190), 90, 90);
                                openTextPages();
                            }
                        } else if (KeyState.wasPressed(131072)) {
                            if (busy) {
                                advanceTextPage();
                            } else {
                                // Back restores the forge menu labels, placed with 22 + 4 where
                                // the other menus use 22 + 2.
                                menu.setItems(menuLabels[8], 4, 22 + 4, 3, 17);
                                craftState = 0;
                                showMessage(menu.getIndex());
                                startPortraitAnim();
                            }
                        }
                        // The panel shows a description only for unlocked entries and is hidden
                        // for the rest.
                        if (needsRedraw) {
                            byte slot = weaponSlot(forgeWeapons[category][menu.getIndex()]);
                            if (forgeUnlocked[category][menu.getIndex()] == 1) {
                                dialog.setText(weaponDescription(slot), 30, 214, 254, 184, 75, -2, 0, 0);
                                dialog.show();
                            } else {
                                dialog.hide();
                            }
                        }
                        break;
                    case 2:
                        needsRedraw = materialList.moveSelection();
                        // Left sets craftSide to 0 and right sets it to 1; both are ignored
                        // while a dialog is open.
                        if (KeyState.wasPressed(16400)) {
                            if (!busy) {
                                craftSide = 0;
                            }
                        } else if (KeyState.wasPressed(32832) && !busy) {
                            craftSide = 1;
                        }
                        if (KeyState.wasPressed(0x40020 | 0x10000)) {
                            if (busy) {
                                advanceTextPage();
                                // Once the result text is fully closed and forgeResult is 0,
                                // showTipOnce(4) follows.
                                if (forgeResult == 0 && !busy) {
                                    showTipOnce(4);
                                }
                                break;
                            }
                            // Choice 1 forges a single item. Choice 0 only moves the focus to 1,
                            // so forging from there takes two confirms.
                            if (craftSide == 1) {
                                tradeCount = 1;
                                forgeWeapon();
                                openTextPages();
                                break;
                            }
                            if (craftSide == 0) {
                                craftSide = 1;
                            }
                            break;
                        }
                        if (KeyState.wasPressed(131072)) {
                            if (busy) {
                                advanceTextPage();
                            } else {
                                // Back returns to browsing and rebuilds the category view and
                                // panel exactly as the redraw in step 1 does.
                                craftState = 1;
                                materialList = null;
                                loadCategoryList(category);
                                byte slot = weaponSlot(forgeWeapons[category][menu.getIndex()]);
                                if (forgeUnlocked[category][menu.getIndex()] == 1) {
                                    dialog.setText(weaponDescription(slot), 30, 214, 254, 184, 75, -2, 0, 0);
                                    dialog.show();
                                } else {
                                    dialog.hide();
                                }
                            }
                        }
                        break;
                    case 3:
                        // The info panel closes only when handleTaskProgress succeeds; the forge menu
                        // then refreshes its message.
                        if (KeyState.wasPressed(131072) && handleTaskProgress()) {
                            craftState = 0;
                            showMessage(menu.getIndex());
                            startPortraitAnim();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                updateWagerHall();
                break;
            case 4:
                // Screen 4 only scrolls its list; back is its sole action.
                needsRedraw = menu.moveSelection();
                if (KeyState.wasPressed(131072)) {
                    popState();
                }
                break;
            case 5:
                updateWeaponScreen();
                break;
            case 6:
                updateSkillPage();
                break;
            case 7:
                handleItemPanelInput();
                break;
            case 8:
                // Screen 8 shows scrollable text, and either confirm or back closes it.
                scrollTaskBriefing();
                if (!KeyState.wasPressed(0x40020 | 0x10000) && !KeyState.wasPressed(131072)) {
                    break;
                }
                popState();
                break;
            case 9:
                handleStorageInput();
                break;
            case 10:
                updateQuestList();
                break;
            case 11:
                if (!KeyState.wasPressed(0x40020 | 0x10000) && !KeyState.wasPressed(131072)) {
                    break;
                }
                popState();
                break;
            case 12:
                // Hub like screen -1 but with other options, and the menu pauses while a dialog is
                // open. Abandoning here also sets mode 1 and schedules event 1 with 30, and back
                // from the top level uses setMode rather than setMenuStep.
                if (!busy) {
                    needsRedraw = menu.moveSelection();
                }
                if (KeyState.wasPressed(0x40020 | 0x10000)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (menuPhase == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                enterScreen(18);
                                enteredFrom = 0;
                                break;
                            case 1:
                                enterScreen(6);
                                enteredFrom = 0;
                                break;
                            case 2:
                                enterScreen(7);
                                break;
                            case 3:
                                enterScreen(4);
                                break;
                            case 4:
                                menu.setItems(menuLabels[3], 4, 22 + 2, 3, 17);
                                menuPhase = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (menuPhase == 1) {
                        if (taskTargets == null) {
                            setTextPages(canvas.wrapText("\u6ca1\u6709\u7b49\u5f85\u5904\u7406\u7684\u4efb\u52a1", 190), 80, 100);
                            openTextPages();
                            break;
                        }
                        switch (menu.getIndex()) {
                            case 0:
                                enterScreen(8);
                                break;
                            case 1:
                                abandonTask();
                                setMode((byte) 1, (byte) 0);
                                startReturnCountdown(1, (byte) 30);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (KeyState.wasPressed(131072)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (menuPhase == 1) {
                        menuPhase = 0;
                        menu.setItems(menuLabels[6], 4, 22 + 2, 3, 17);
                        break;
                    }
                    setMode((byte) 1, (byte) 0);
                }
                break;
            case 13:
                handleShopKeys();
                break;
            case 14:
                // The menu moves only in step 0 with no dialog, so the direction keys can adjust
                // options in steps 1 and 2.
                if (!busy && settingsStep == 0) {
                    needsRedraw = menu.moveSelection();
                }
                if (KeyState.wasPressed(0x40020 | 0x10000)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (settingsStep == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                if (maxChapter == 0) {
                                    setTextPages(canvas.wrapText("\u8d85\u7ea7\u5546\u5e97\u8fd8\u6ca1\u5f00\u95e8\u3002", 190), 80, 100);
                                    openTextPages();
                                    break;
                                }
                                enterScreen(16);
                                break;
                            case 1:
                                // The way back depends on canvas.mode: 0 uses setMenuStep(0), 2
                                // uses setMode(1, 0), and any other value leaves the screen as it
                                // is.
                                if (canvas.mode == 0) {
                                    setMenuStep(0);
                                    break;
                                }
                                if (canvas.mode == 2) {
                                    setMode((byte) 1, (byte) 0);
                                }
                                break;
                            case 2:
                                settingsStep = 1;
                                break;
                            case 3:
                                settingsStep = 2;
                                canvas.loadHelpText();
                                break;
                            case 4:
                                canvas.changeScreen((byte) 1);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                // Left or right toggles in step 1 and changes a setting in step 2; up or down only
                // affects step 2.
                if (KeyState.wasPressed(0x4010 | 0x8040)) {
                    if (settingsStep == 1) {
                        canvas.handleSettingsInput();
                        break;
                    }
                    if (settingsStep == 2) {
                        canvas.handleHelpInput();
                    }
                    break;
                }
                if (KeyState.wasPressed(0x1004 | 0x2100)) {
                    if (settingsStep == 2) {
                        canvas.handleHelpInput();
                    }
                    break;
                }
                // Back unwinds one step, calling clearHelpText when leaving step 2. From step 0 it
                // returns the same way as the second menu entry.
                if (KeyState.wasPressed(131072)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (settingsStep == 1) {
                        settingsStep = 0;
                        break;
                    }
                    if (settingsStep == 2) {
                        settingsStep = 0;
                        canvas.clearHelpText();
                        break;
                    }
                    if (canvas.mode == 0) {
                        setMenuStep(0);
                        break;
                    }
                    if (canvas.mode == 2) {
                        setMode((byte) 1, (byte) 0);
                    }
                }
                break;
            case 15:
                // Phase 0 takes input here; any other phase is handed to handleInput4.
                if (data.sendResult == 0) {
                    if (KeyState.wasPressed(4100)) {
                        data.unusedByte = --data.unusedByte < 0 ? (byte) 0 : data.unusedByte;
                    } else if (KeyState.wasPressed(8448)) {
                        // The scroll limit is entries.length - bagOffset and never below 0:
                        // 7 entries with 5 rows allow scroll 0 to 2, while 3 entries allow none.
                        byte overflow = (byte) (data.numbers.length - bagOffset);
                        byte maxScroll = overflow > 0 ? overflow : (byte) 0;
                        data.unusedByte = ++data.unusedByte > maxScroll ? maxScroll : data.unusedByte;
                    }
                    // Only 65536 (0x10000) claims the reward here, not the other confirm bits used
                    // elsewhere.
                    if (KeyState.wasPressed(65536)) {
                        if (busy) {
                            advanceTextPage();
                            break;
                        }
                        // The reward is claimed only when canApplyRewards accepts it, and phase 1 then
                        // hands the screen to handleInput4.
                        if (canApplyRewards(getRewardCodes(data.groupIndex))) {
                            data.sendResult = 1;
                            updateSmsMessage();
                            break;
                        }
                        rewardGranted = false;
                        setTextPages(new String[]{"\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002"}, 90, 90);
                        openTextPages();
                        break;
                    }
                    if (KeyState.wasPressed(131072)) {
                        if (busy) {
                            advanceTextPage();
                            break;
                        }
                        // Back leaves according to the event type. Type 1 also counts through
                        // abandonTask, stops any running timer and schedules event 2 with 30.
                        switch (data.groupIndex) {
                            case 0:
                                cancelSelection();
                                break;
                            case 1:
                                setMode((byte) 1, (byte) 0);
                                abandonTask();
                                if (countdown > -1) {
                                    countdown = -1;
                                    timerActive = false;
                                }
                                startReturnCountdown(2, (byte) 30);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                                cancelSelection();
                                break;
                            case 8:
                                // Type 8 depends on blendIndex; other values leave the back key
                                // with no effect.
                                if (blendIndex == 0) {
                                    cancelSelection();
                                    break;
                                }
                                if (blendIndex == 1) {
                                    setMode((byte) 1, (byte) 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                handleInput4();
                break;
            case 16:
                handleMenuInput();
                break;
            case 17:
                handleShopInput();
                break;
            case 18:
                handleEmergencyShopInput();
                break;
            case 19:
                // Hub like screen -1 with four options. The menu pauses while a dialog is open,
                // and backing out of the task sub-menu restores menuLabels[10].
                if (!busy) {
                    needsRedraw = menu.moveSelection();
                }
                if (KeyState.wasPressed(0x40020 | 0x10000)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (menuPhase == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                enterScreen(6);
                                enteredFrom = 0;
                                break;
                            case 1:
                                enterScreen(7);
                                break;
                            case 2:
                                enterScreen(4);
                                break;
                            case 3:
                                menu.setItems(menuLabels[3], 4, 22 + 2, 3, 17);
                                menuPhase = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (menuPhase == 1) {
                        if (taskTargets == null) {
                            setTextPages(canvas.wrapText("\u6ca1\u6709\u7b49\u5f85\u5904\u7406\u7684\u4efb\u52a1", 190), 80, 100);
                            openTextPages();
                            break;
                        }
                        switch (menu.getIndex()) {
                            case 0:
                                enterScreen(8);
                                break;
                            case 1:
                                abandonTask();
                                showDialogLines(new String[]{"\u4efb\u52a1\u5df2\u653e\u5f03\uff01"}, -1, 100, 30, 120);
                                dirty = true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (KeyState.wasPressed(131072)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (menuPhase == 1) {
                        menuPhase = 0;
                        menu.setItems(menuLabels[10], 4, 22 + 2, 3, 17);
                        break;
                    }
                    setMenuStep(0);
                }
                break;
            case 20:
                handleUseItem();
                break;
            default:
                break;
        }
    }

/*
 * Runs a task screen. It picks a task template from two static indices and tracks the progress
 * that recordTaskProgress reports against it. When every target is met, it either opens a completion menu
 * with dialogue or starts a timed follow-up task. resetTaskProgress must run before recordTaskProgress, because
 * it builds taskTargets and the parallel taskProgress array that the progress loop walks. startReturnCountdown
 * stores a count that tickReturnCountdown lowers once per call, switching mode when it runs out.
 * showMessage picks a dialogue line by state, while drawNpcPortrait animates a two-frame portrait
 * for as long as the portraitTimer set by startPortraitAnim runs.
 */
    /* menuStep:
     * Set to 1 when a type-3 task completes in recordTaskProgress.
     */
    /* portraitRegions:
     * Rows are referenced by portraitParts entries; columns 1 to 4 of a row go to drawRegion together
     * with portraitImage.
     */
    /* state:
     * Row selector for getNpcLine in showMessage; only values 0 to 13 reach the dialog, and a
     * type-3 completion sets it to 1.
     */
    /* portraitParts:
     * Holds two consecutive frames per group at index group * 2 + portraitFrame, each frame a list
     * of {portraitRegions row, value passed to drawRegion, x offset, y offset} entries.
     */
    /* taskTargets:
     * Target template from getTaskTemplate: element 0 is the task type, followed by id and target
     * pairs at odd and even indices.
     */
    /* returnCountdown:
     * Calls to tickReturnCountdown left before setMode(0, 0) fires; 0 means no timer is running.
     */
    /* dialogOpen:
     * When true, tickReturnCountdown returns at once, so returnCountdown stays frozen.
     */
	/* hardMode:
	 * Switches showMessage to rows 4 and 5 with a random column.
	 */

    /**
     * Together with taskChapter, selects the row getTaskTemplate returns: taskChapter picks one of six groups and
     * taskIndex an entry inside it (group sizes 7, 7, 8, 8, 8 and 6); being static, both are
     * shared by every instance.
     */
    static byte taskIndex;
	/**
	 * Always 0 or 1; chooses which of a group's two portraitParts frames drawNpcPortrait shows.
	 */
	private byte portraitFrame;
	/**
	 * Frames left in the portrait animation; startPortraitAnim sets 12 and drawNpcPortrait counts it down to
	 * 0.
	 */
	private byte portraitTimer;

	/**
	 * Parallel to taskTargets: odd slots copy the ids, even slots hold progress counts starting
	 * at 0, and slot 0 stays 0.
	 */
	byte[] taskProgress;

	/**
	 * Builds the whole table on every call and indexes it directly; the rows hold 14, 17, 15, 11,
	 * 5 and 5 lines, so an index outside its row throws ArrayIndexOutOfBoundsException.
	 */
	String getNpcLine(int row, int line) {
		String lines[][] = {
            {
                "\u8001\u592b\u7684\u7269\u54c1\u7edd\u5bf9\u8d27\u771f\u4ef7\u5b9e\u3002", "\u4e0d\u8981\u7684\u4e1c\u897f\uff0c\u5c31\u5356\u7ed9\u8001\u592b\u5427\u3002", "\u5b69\u5b50\uff0c\u6709\u4ec0\u4e48\u4e8b\u60c5\u4e48\uff1f", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u5b69\u5b50\uff0c\u6162\u70b9\u8d70\uff0c\u522b\u7740\u6025\u554a\u3002",
                "\u60f3\u5356\u4ec0\u4e48\uff1f\u8d76\u5feb\u51b3\u5b9a\u3002", "\u8001\u592b\u8863\u98df\u65e0\u5fe7\uff0c\u6240\u4ee5\u53ea\u4f1a\u4f4e\u4ef7\u6536\u8d2d\u4f60\u8eab\u4e0a\u7684\u4e1c\u897f\u3002", "\u8001\u592b\u6709\u4e2a\u5c0f\u5b59\u5973\uff0c\u548c\u4f60\u5dee\u4e0d\u591a\u5927\u3002\u4f46\u5979\u4ec0\u4e48\u65f6\u5019\u80fd\u50cf\u4f60\u4e00\u6837\u81ea\u529b\u66f4\u751f\u5462\uff1f",
                "\u4e24\u79cd\u9053\u5177\u4e0d\u4e00\u5b9a\u90fd\u80fd\u5408\u51fa\u597d\u4e1c\u897f\uff0c\u4fdd\u9669\u8d77\u89c1\uff0c\u8fd8\u662f\u4e70\u8001\u592b\u7684\u5408\u6210\u6307\u5357\u5427\u3002", "\u9053\u5177\u8981\u653e\u5230\u5feb\u6377\u680f\u91cc\u5e38\u7528\uff0c\u4e0d\u8981\u541d\u556c\uff0c\u547d\u6bd4\u94b1\u91cd\u8981\u3002", "\u4e0d\u8981\u7684\u4e1c\u897f\u6254\u4e86\u602a\u53ef\u60dc\u7684\uff0c\u8fd8\u662f\u5356\u7ed9\u8001\u592b\u6bd4\u8f83\u597d\u554a\u3002", "\u8bf4\u5b9e\u8bdd\uff0c\u8001\u592b\u5356\u7684\u4e1c\u897f\u4e0d\u4e00\u5b9a\u6bd4\u4f60\u81ea\u5df1\u5408\u6210\u7684\u4e1c\u897f\u597d\u3002",
				"\u534e\u4f57\u4ed9\u4e39\u548c\u5343\u5e74\u8001\u53c2\u662f\u6211\u7684\u9547\u5e97\u4e4b\u5b9d\u3002\u5f88\u5c11\u6709\u4eba\u80fd\u4e70\u5f97\u8d77\u3002", "\u968f\u65f6\u6574\u7406\u7269\u54c1\u662f\u79cd\u597d\u4e60\u60ef\u3002\u4f60\u4f1a\u6162\u6162\u4f53\u4f1a\u5230\u7684\u3002", "\u5408\u7406\u4f7f\u7528\u9053\u5177\uff0c\u624d\u80fd\u6218\u80dc\u5f3a\u5927\u7684\u654c\u4eba\u3002"
            },
            {
				"\u627e\u6d3b\u5e72\u5417\uff1f", "\u600e\u4e48\uff1f\u6d3b\u5e72\u5b8c\u4e86\uff1f", "\u627e\u8001\u5a18\u6709\u4ec0\u4e48\u4e8b\u554a\uff1f", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u8fd9\u4e48\u5feb\u5c31\u8981\u8d70\u554a\uff1f", "\u6765\u770b\u770b\u6709\u6ca1\u6709\u9002\u5408\u4f60\u7684\u5de5\u4f5c\uff1f", "\u4e00\u6b21\u53ea\u80fd\u63a5\u4e00\u4e2a\u4efb\u52a1\u3002",
				"\u6ca1\u6709\u5728\u6267\u884c\u7684\u4efb\u52a1\u3002", "\u6211\u6700\u4e0d\u559c\u6b22\u653e\u5f03\u4efb\u52a1\u548c\u4efb\u52a1\u5931\u8d25\u7684\u4eba\u4e86\uff0c\u90a3\u6837\u7684\u8bdd\u6211\u662f\u4e0d\u4f1a\u9000\u4f60\u8ba2\u91d1\u7684\u3002", "\u6211\u5bf9\u666e\u901a\u4eba\u6ca1\u5174\u8da3\uff0c\u5982\u679c\u4f60\u662f\u5929\u624d\u3001\u4eba\u624d\u3001\u5947\u624d\u5c31\u8d76\u5feb\u6765\u627e\u6211\u9886\u53d6\u5de5\u4f5c\u3002",
				"\u968f\u7740\u4efb\u52a1\u96be\u5ea6\u7684\u589e\u5927\uff0c\u4f60\u9700\u8981\u53bb\u66f4\u591a\u7684\u5730\u65b9\u65bd\u5c55\u62f3\u811a\u3002", "\u4e00\u4e2a\u96be\u5ea6\u7684\u4efb\u52a1\u5b8c\u6210\u4e00\u5b9a\u6570\u91cf\u624d\u53ef\u4ee5\u8fdb\u884c\u4e0b\u4e00\u4e2a\u96be\u5ea6\u7684\u4efb\u52a1\u54df\u3002", "\u4f60\u8bf4\u662f\u6211\u6f02\u4eae\u8fd8\u662f\u6248\u4e09\u5a18\u6f02\u4eae\uff1f\u53ef\u80fd\u6211\u4eec\u4e0d\u662f\u4e00\u79cd\u7c7b\u578b\u7684\u5427\u3002", "\u6211\u53ea\u8d1f\u8d23\u628a\u522b\u4eba\u7684\u59d4\u6258\u8f6c\u8fbe\u7ed9\u4f60\uff0c\u5176\u5b83\u7684\u5c31\u4e0d\u8981\u95ee\u6211\u4e86\u3002",
				"\u4f60\u662f\u4e0d\u662f\u4e00\u76f4\u53ea\u770b\u4efb\u52a1\u76ee\u6807\uff1f\u8fd9\u6837\u53ef\u4e0d\u597d\u54df\u3002", "\u4f60\u8d8a\u6765\u8d8a\u5389\u5bb3\u4e86\uff0c\u6211\u5f88\u770b\u597d\u4f60\u54df\u3002", "\u5f3a\u654c\u8d8a\u6765\u8d8a\u591a\u4e86\uff0c\u4f60\u8981\u683c\u5916\u5c0f\u5fc3"
            },
            {
                "\u9700\u8981\u4ec0\u4e48\u6b66\u5668\u5c3d\u7ba1\u8bf4\uff01", "\u953b\u9020\u6750\u6599\u5e94\u6709\u5c3d\u6709\uff0c\u522b\u8d5a\u8d35\uff01", "\u76f4\u63a5\u8d2d\u4e70\u6781\u54c1\u6b66\u5668\uff0c\u8ba9\u60a8\u9a70\u9a8b\u6c5f\u6e56\uff01", "\u5c0f\u9b3c\uff0c\u6709\u8bdd\u5feb\u8bf4\u3002", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u8d70\u597d\uff0c\u5e38\u6765\uff0c\u4e0d\u9001\u3002",
                "\u6b66\u5668\u4e0d\u662f\u4e00\u5929\u9020\u597d\u7684\uff01", "\u8981\u6839\u636e\u81ea\u5df1\u7684\u4e60\u60ef\uff0c\u953b\u9020\u6700\u9002\u5408\u4f60\u7684\u6b66\u5668\u3002", "\u6253\u9020\u51fa\u7ec8\u6781\u795e\u5668\u5927\u590f\u9f99\u96c0\uff0c\u662f\u6211\u4e00\u751f\u7684\u68a6\u60f3\uff01", "\u5c0f\u9b3c\uff0c\u6750\u6599\u4e0d\u591f\u6211\u662f\u4e0d\u4f1a\u7ed9\u4f60\u953b\u9020\u6b66\u5668\u7684\uff01",
                "\u5e73\u65f6\u591a\u79ef\u7d2f\u6750\u6599\uff0c\u7ecf\u5e38\u6765\u6211\u8fd9\u91cc\u5347\u7ea7\u4f60\u7684\u6b66\u5668\u662f\u6ca1\u574f\u5904\u7684\u3002", "\u6750\u6599\u662f\u6b66\u5668\u953b\u9020\u7684\u7075\u9b42\uff0c\u591a\u505a\u4efb\u52a1\uff0c\u53cd\u590d\u53bb\u5bfb\u627e\u6750\u6599\u5427\u3002", "\u5982\u679c\u6709\u6253\u4e0d\u8fc7\u654c\u4eba\uff0c\u53ef\u4ee5\u8bd5\u8bd5\u6362\u628a\u6b66\u5668\u3002", "\u5c0f\u9b3c\uff0c\u542c\u8bf4\u4f60\u5f88\u5389\u5bb3\uff0c\u6211\u4ee5\u4f60\u4e3a\u8363\u554a\u3002",
                "\u53ea\u6709\u6700\u7ec8\u795e\u5668\u5927\u590f\u9f99\u96c0\u624d\u80fd\u6218\u80dc\u6768\u5fd7\u7684\u5b9d\u5200\u3002"
            },
            {
                "\u5c0f\u5144\u5f1f\uff0c\u8bd5\u8bd5\u624b\u6c14\u5427\uff01", "\u60f3\u77e5\u9053\u8d4c\u535a\u7684\u89c4\u5219\u4e48\u3002", "\u6709\u4ec0\u4e48\u60f3\u8bf4\u7684\u4e48\uff1f", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u8d70\u4e86\uff1f\u4e0d\u518d\u6765\u51e0\u628a\u4e48\uff1f", "\u5feb\u4e0b\u6ce8\u5427\u5c0f\u5144\u5f1f\uff01",
                "\u8d4c\u535a\u53ef\u662f\u8d5a\u94b1\u7684\u4e00\u4e2a\u597d\u529e\u6cd5\uff0c\u524d\u63d0\u662f\u4f60\u8fd0\u6c14\u591f\u597d\u3002", "\u65f6\u95f4\u5c31\u662f\u91d1\u94b1\uff01\u6211\u7684\u670b\u53cb\uff01", "\u4e09\u4e2a\u8272\u5b50\u70b9\u6570\u76f8\u540c\uff0c\u65e0\u8bba\u8f93\u8d62\u90fd\u4f1a\u5f97\u5230\u7279\u522b\u7684\u5956\u8d4f\u3002\u8fd9\u79d8\u5bc6\u4e00\u822c\u4eba\u6211\u4e0d\u544a\u8bc9\u3002", "\u5982\u679c\u8fde\u8d62\uff0c\u94b1\u4f1a\u4e0d\u505c\u7ffb\u500d\u54df\u3002\u90a3\u79cd\u723d\u5feb\u4f60\u8981\u4eb2\u81ea\u4f53\u9a8c\u4e00\u4e0b\u3002", "\u5176\u5b9e\u8d4c\u535a\u4e0d\u662f\u597d\u4e60\u60ef\uff0c\u4f1a\u4e0a\u763e\u7684\u3002"
            },
            {
                "\u5982\u679c\u4f60\u6ca1\u6709\u6700\u7ec8\u5175\u5668\u6c34\u6d52\u65e0\u53cc\uff0c\u505a\u4efb\u52a1\u5c31\u7b49\u4e8e\u662f\u53bb\u9001\u6b7b\u3002", "\u6c34\u6d52\u65e0\u53cc\u4f60\u6709\u4e48\uff1f\u6ca1\u6709\u90a3\u628a\u6b66\u5668\u7684\u4eba\u4e0d\u914d\u79f0\u4e3a\u82f1\u96c4\u3002", "\u5176\u4ed6\u6b66\u5668\u548c\u6c34\u6d52\u65e0\u53cc\u6bd4\u8d77\u6765\uff0c\u90fd\u53ea\u80fd\u7b97\u662f\u5c0f\u5b69\u7684\u73a9\u5177\u3002", "\u6c34\u6d52\u65e0\u53cc\uff0c\u5927\u5b8b\u56fd\u552f\u4e00\u6307\u5b9a\u6b66\u5668\u3002\u7528\u8fc7\u90fd\u8bf4\u597d\u3002", "\u4e3a\u4e86\u6700\u5f3a\u6b66\u5668\u6c34\u6d52\u65e0\u53cc\uff0c\u5373\u4f7f\u62fc\u4e86\u547d\uff0c\u4e5f\u8981\u7ee7\u7eed\u6218\u6597\u3002"
            },
            {
                "\u4f60\u62ff\u5230\u6c34\u6d52\u65e0\u53cc\u4e86\uff1f\u539f\u6765\u4f60\u771f\u7684\u662f\u5929\u4e0b\u65e0\u53cc\u7684\u5927\u82f1\u96c4\u554a\uff01", "\u6c34\u6d52\u65e0\u53cc\u662f\u8eab\u4efd\u548c\u529b\u91cf\u7684\u8c61\u5f81\u3002\u6240\u4ee5\uff0c\u6211\u5bf9\u4f60\u522e\u76ee\u76f8\u770b\u4e86\uff01", "\u62ff\u4e86\u6c34\u6d52\u65e0\u53cc\u5c31\u662f\u4e0d\u4e00\u6837\uff0c\u6211\u89c9\u5f97\u4f60\u6574\u4e2a\u4eba\u7cbe\u795e\u5341\u8db3\u554a\uff01", "\u5c0f\u82f1\u96c4\uff0c\u80fd\u8ba9\u6211\u770b\u4e00\u770b\u4f60\u7684\u6c34\u6d52\u65e0\u53cc\u4e48\uff1f\u53ea\u8981\u770b\u4e00\u773c\uff0c\u6211\u5c31\u6ee1\u8db3\u4e86\u3002", "\u6211\u4ee5\u524d\u5c31\u89c9\u5f97\u4f60\u4f1a\u51fa\u4eba\u5934\u5730\uff0c\u770b\u6765\u679c\u7136\u4e0d\u5047\u3002"
            }
        };
        return lines[row][line];
	}

	/**
	 * Outside hard mode, state and the caller's column index the table directly; after a
	 * type-3 completion, for example, state is 1 and the cursor is 1, which gives row 1,
	 * column 1.
	 */
	private void showMessage(int col) {
		if(state > -1 && state < 14) 
        {
            byte row = state;
            int column = col;
            if(hardMode) {
                // rows 4 and 5 depend on whether the hero holds the ultimate weapon
                if(canvas.battle.player.stage == itemRow((byte)-21) - 50) {
                    row = 5;
                } else {
                    row = 4;
                }
                // Rows 4 and 5 both hold five lines, matching the bound passed here.
                column = randomIndex(5);
            }
			// The remaining arguments are fixed layout values for the dialog box.
			dialog.setText(getNpcLine(row, column), 80, 35, 75,
					140, 90, 0xfffffffe, 3, 0);
			dialog.show();
		}
	}

    /**
     * Advances the portrait animation one step, then draws the chosen frame's parts, the group's
     * label and the dialog text.
     */
    private void drawNpcPortrait(byte group) {
		if(portraitTimer > 0) 
        {
            portraitTimer--;
            // Toggles portraitFrame each time the decremented portraitTimer is 2 mod 3. Starting from
            // startPortraitAnim's 12, that happens at 11, 8, 5 and 2, so the index runs 1, 0, 1, 0 and
            // the animation ends on frame 0.
            if(portraitTimer % 3 == 2) {
                portraitFrame = ++portraitFrame > 1 ? (byte)0 : portraitFrame;
            }
		} else {
            // Once portraitTimer is spent, the first frame of the pair is held.
            portraitFrame = 0;
            portraitTimer = 0;
		}
        for(int i = 0; i < portraitParts[portraitFrame + group * 2].length; i++) {
            // Each part is drawn relative to the portrait origin (42, 60); its first value picks
            // the portraitRegions row whose columns 1 to 4 supply the region.
            canvas.drawRegion(portraitImage, portraitRegions[portraitParts[portraitFrame + group * 2][i][0]][1], portraitRegions[portraitParts[portraitFrame + group * 2][i][0]][2],
                    portraitRegions[portraitParts[portraitFrame + group * 2][i][0]][3], portraitRegions[portraitParts[portraitFrame + group * 2][i][0]][4],
                    portraitParts[portraitFrame + group * 2][i][1], 42 + portraitParts[portraitFrame + group * 2][i][2], 60 + portraitParts[portraitFrame + group * 2][i][3], 20);
        }
        // The label sits below the portrait at (42, 82) and uses the same group index as the
        // frames.
        canvas.drawText(labels[group], 42, 82, 17);
		dialog.draw(0);
	}

	private void startPortraitAnim() {
		portraitTimer = 12;
	}

	/**
	 * Loads the template for the current chapter and taskIndex and zeroes all progress; a template
	 * {1, 5, 10, 6, 10} gives taskProgress {0, 5, 0, 6, 0}.
	 */
	private void resetTaskProgress() {
        completed = false;
        questIndex = 0;
        returnCountdown = 0;
        taskTargets = getTaskTemplate();
		taskProgress = new byte[taskTargets.length];
		for(int i = 0; i < taskTargets.length; i++) {
            if(i % 2 == 0) {
                taskProgress[i] = 0;
            } else {
                taskProgress[i] = taskTargets[i];
            }
        }
	}

	/**
	 * Clears the flags, records the quest and a count for tickReturnCountdown, then shows
	 * taskEndMessages[quest], so quest must be a valid index into taskEndMessages.
	 */
	void startReturnCountdown(int quest, byte day) {
        countdown = -1;
        timerActive = false;
        active = false;
        questIndex = (byte)quest;
        returnCountdown = day;
        showDialog(taskEndMessages[quest], 50, 100, 30, 120);
	}

	/**
	 * Lowers returnCountdown once per call, and only the step from 1 to 0 calls setMode(0, 0), so the
	 * switch fires once and a value of 0 or less does nothing. After startReturnCountdown(0, 100) it fires on
	 * the 100th call.
	 */
	void tickReturnCountdown() {
        if(dialogOpen) {
            return;
        }
		if(returnCountdown > 0) {
            if(--returnCountdown < 1) {
                setMode((byte)0, (byte)0);
            }
		}
	}

	/**
	 * Each call creates fresh arrays from the literal, so the returned row is not shared between
	 * calls; taskChapter must be 0 to 5 and taskIndex within that group's length.
	 */
	private byte[] getTaskTemplate() {
		byte[][][] templates = { 
            {
                {4, 0, 3, 3}, {4, 0, 1, 0, 23, 3}, {4, 0, 4, 2, 1}, {4, 1, 0}, {4, 1, 1}, {4, 1, 2},
                {4, 1, 3}
            }, {
                {0, 22, 3}, {1, 5, 10, 6, 10}, {0, 0, 8}, {1, 5, 5, 6, 5}, {1, 11, 10}, {0, 18, 5, 20, 5}, {0, 17, 10}
            }, {
                {2, 10, 12}, {1, 7, 15}, {0, 1, 10}, {3, 0, 3}, {1, 1, 5, 4, 5}, {1, 7, 10}, {1, 11, 20, 7, 10},
                {0, 5, 10}
            }, {
                {1, 8, 1}, {1, 12, 1}, {1, 3, 4}, {0, 2, 10, 3, 5}, {1, 3, 4, 11, 10}, {0, 0, 4, 1, 4, 2, 4},
                {1, 8, 1}, {0, 8, 10}
            }, {
                {1, 10, 1}, {1, 10, 1}, {2, 9, 12}, {2, 5, 12}, {1, 10, 1}, {2, 8, 12}, {1, 12, 1}, {0, 7, 8}
            }, {
                {1, 9, 1}, {1, 12, 1, 10, 1}, {1, 9, 1, 8, 1}, {2, 10, 12}, {1, 8, 3}, {0, 6, 4}
            }
        };
		return templates[GameConfig.taskChapter][GameConfig.taskIndex];
	}

	/**
	 * Applies a progress report {id, amount} when type matches the template's type; reports
	 * arriving after completion are ignored.
	 */
	void recordTaskProgress(byte type, byte[] data) {
		if(completed) {
			return;
		}
        if(taskTargets != null && taskTargets.length != 0 && type == taskTargets[0])
		{
            byte unmet = 0;
            // Walks the id and progress pairs: every pair whose id equals data[0] gets data[1]
            // added, and each target still unmet is counted.
            for(int i = 1; i < taskProgress.length; i += 2) {  
                if(taskProgress[i] == data[0])
                {
                    // Compound assignment narrows to byte silently, so a total above 127 wraps
                    // negative and then counts as unmet.
                    taskProgress[i + 1] += data[1];
                }
                if(taskProgress[i + 1] < taskTargets[i + 1])
                {
                    unmet++;
                }
                else if(taskProgress[i + 1] > taskTargets[i + 1])
                {
                    // Overshoot is clamped to the target: with target 10, progress 8 and amount 3
                    // the sum is 11, which is stored back as 10.
                    taskProgress[i + 1] = taskTargets[i + 1];
                }
            }
			// Any unmet target keeps the task open.
			if(unmet != 0) {
				return;
			}
            // Type 3 completes by opening the reward menu with the cursor on entry 1 and showing a
            // line for state 1.
            if(taskTargets[0] == 3) 
            {
				completed = true;
				showDialog("\u5e72\u5f97\u6f02\u4eae\uff0c\u8d76\u5feb\u9009\u62e9\u5b8c\u6210\u4efb\u52a1\u9886\u53d6\u4efb\u52a1\u5956\u52b1\u5427\uff01", -1, 100, 30, 120);
                buildingCursor = 2;
                pushState((byte)(buildingCursor - 1));
                state = (byte)(buildingCursor - 1);
                subState = 0;
                menu.setItems(menuLabels[7], 4, 22 + 2, 3, 17);
                menuStep = 1;
                menu.cursor = 1;
                showMessage(menu.cursor);
			} else if(taskTargets[0] != 1) {
				completed = true;
				startReturnCountdown(0, (byte)100);
			}
		}
	}

/*
 * Tracks quest progress, rewards and the reward screen for a screen of the game. checkCompletion
 * marks a counting quest done once every target in taskProgress is met. resolveTask then checks the
 * items an item quest needs, trial-grants rewardList through tryGrantRewards, and advances the
 * unlock state in taskStates and maxChapter. It shows the result pages and saves. Before
 * resolveTask, loadRewards or loadDefaultRewards must fill rewardList from the static taskChapter and
 * taskIndex, and drawRewards with scrollRewards page through that same list.
 */
    /* taskStates:
     * Indexed [taskChapter][task][field]: field 2 counts completions (capped at 100), field 4 is the
     * unlocked flag and field 5 marks the star quest of a chapter, as read in resolveTask.
     */
    /* hardTaskRecords:
     * Replaces taskStates once every star level has been passed, starting the next cycle.
     */

    short rewardScroll;
    byte addResult;
    byte[][] boxItems;

    boolean allDone;

    /**
     * Counter quests (type 1) store targets at even indices from 2. Progress sits at the same
     * indices of taskProgress, so every pair must reach its target before completion fires once;
     * the completed flag blocks repeats.
     */
    void checkCompletion() {
        if (taskTargets == null) return;
        if (taskTargets[0] != 1) return;
        if (completed) return;
        //检查任务完成情况
        for (int i = 2; i < taskProgress.length; i += 2) {
            if (taskProgress[i] < taskTargets[i]) {
                return;
            }
        }
        completed = true;
        startReturnCountdown(0, (byte) 100);
    }
    /**
     * Item quests (type 0) hold id/count pairs from index 1. The holding is read from
     * itemStats[...][4], so a shortfall on any pair abandons the quest and saves before any reward
     * is tried.
     */
    private void resolveTask() {
        if (taskTargets[0] == 0) {
            //物品类型任务
            for (int i = 1; i < taskTargets.length; i += 2) {
                if (itemStats[itemRow(taskTargets[i])][4] < taskTargets[i + 1]) {
                    //任务物品不足，自动放弃任务
                    String[] lines = canvas.wrapText("任务物品不足，自动放弃任务！", 190);
                    if (lines.length == 1) setTextPages(new String[][]{{lines[0]}, {"游戏进度已保存。"}}, 100, 40);
                    else setTextPages(new String[][]{{lines[0], lines[1]}, {"游戏进度已保存。"}}, 100, 40);
                    openTextPages();
                    abandonTask();
                    saveAll();
                    return;
                }
            }
        }
        // The trial grant is the real grant when it succeeds; on failure tryGrantRewards has
        // already rolled it back and the quest stays pending.
        if (tryGrantRewards()) {
            byte openStarType = 0;
            currentIndex = 0;
            levelUp = false;
            // The count is capped so it stays within 100 after repeated completions of the same
            // task.
            taskStates[taskChapter][taskIndex][2] = (++taskStates[taskChapter][taskIndex][2]) > 100?(byte)100:taskStates[taskChapter][taskIndex][2];
            if (hardMode) { //检查是否开放至下层级或任务
                boolean openBlocked = false;
                // In the hard-mode cycle a new star level opens only when the current chapter is at or
                // past maxChapter and has no task still at zero completions, up to a limit of 5.
                if (taskChapter >= maxChapter) { //已到达当前开放章节的末尾
                    for (int i = 0; i < taskStates[taskChapter].length; i++) { //寻找未完成任务
                        if (taskStates[taskChapter][i][2] == 0) {
                            openBlocked = true;
                            break;
                        }
                    }
                } else {
                    openBlocked = true;
                }
                if (!openBlocked) {
                    if (maxChapter < 5) {
                        openStarType = 1;
                        maxChapter++; //开启新的章节
                    }
                }
            } else if (allDone) {
                openStarType = 0; //所有章节已经开放，无需再开
            } else {
                if (isGuidedTask()) {
                    // A star task opens the next level (message type 1); otherwise the next task
                    // in the same chapter is unlocked (type 3).
                    if (taskStates[taskChapter][taskIndex][5] == 1) {
                        maxChapter++;
                        openStarType = 1;
                    } else {
                        taskStates[taskChapter][taskIndex + 1][4] = 1;
                        openStarType = 3;
                    }
                } else {
                    if (taskChapter == 1 && taskIndex == 0) {
                        for (int i = 2; i < taskStates[taskChapter].length; i++) {
                            taskStates[taskChapter][i][4] = 1;
                        }
                        openStarType = 3;
                    } else if (taskStates[taskChapter][taskIndex][5] != 1) {
                        boolean foundUnfinished = false;
                        int starMission = -1;
                        for (int i = 0; i < taskStates[taskChapter].length; i++) {
                            if (taskStates[taskChapter][i][5] == 1) { //遍历寻找星章节任务
                                starMission = i;
                            } else if (taskStates[taskChapter][i][2] == 0) {
                                foundUnfinished = true;
                                break;
                            }
                        }
                        if (!foundUnfinished) { //若星章节任务尚未开启则开启星任务
                            if (starMission != -1) {
                                if (taskStates[taskChapter][starMission][4] == 0) {
                                    taskStates[taskChapter][starMission][4] = 1;
                                    openStarType = 2;
                                }
                            }
                        }
                    } else { //当前星章节任务完成
                        maxChapter++;
                        currentIndex = (byte)(maxChapter - 1);
                        if (maxChapter > 5) {
                            maxChapter = 1;
                            allDone = true;
                            hardMode = true;
                            taskStates = hardTaskRecords; //新一轮的循环
                            for (int i = 0; i < forgeUnlocked.length; i++) {
                                for (int j = 0; j < forgeUnlocked[i].length; j++) {
                                    forgeUnlocked[i][j] = 1;
                                }
                            }
                            openStarType = 0;
                        } else {
                            openStarType = 1;
                        }
                        levelUp = true;
                    }
                }
            }
            String[] lines = canvas.wrapText("恭喜您完成任务，奖励已放入您的储物箱。", 190);
            if (openStarType == 0) { //未开启新任务
                if (lines.length == 1) setTextPages(new String[][]{{lines[0]}, {"游戏进度已保存。"}}, 100, 40);
                else setTextPages(new String[][]{{lines[0], lines[1]}, {"游戏进度已保存。"}}, 100, 40);
            } else {
                // openStarType 1..3 picks entries 0..2 here. For example, type 1 with maxChapter 3
                // shows the three-star text.
                String[] opens = new String[]{
                        "开启" + maxChapter + "星任务。",
                        "开启主线任务。",
                        "开启新的任务。"
                };
                if (lines.length == 1) setTextPages(new String[][]{{lines[0]}, {opens[openStarType - 1]}, {"游戏进度已保存。"}}, 100, 40);
                else setTextPages(new String[][]{{lines[0], lines[1]}, {opens[openStarType - 1]}, {"游戏进度已保存。"}}, 100, 40);
            }
            // Each required item id and count of an item quest is taken from bag 0 through
            // removeItem at the slot findItemSlot gives, after the rewards were granted.
            if (taskTargets[0] == 0) {
                //物品类型任务
                for (int i = 1; i < taskTargets.length; i += 2) {
                    removeItem((byte) 0, findItemSlot(taskTargets[i], (byte) 0), taskTargets[i + 1]);
                }
                compactList((byte) 0);
            }
            completed = false;
            taskTargets = null;
            saveAll();
        } else {
            String[] lines = canvas.wrapText("储物箱空间不足，无法提交任务！", 190);
            if (lines.length == 1) setTextPages(new String[]{lines[0]}, 100, 40);
            else setTextPages(new String[]{lines[0], lines[1]}, 100, 40);
        }
        openTextPages();
    }

    /**
     * Rows are indexed [taskChapter][taskIndex] and hold id/count pairs, where id 74 means gold. Chapter 0
     * has 7 tasks and chapter 5 has 6, so taskIndex must fit the chapter's row.
     */
    private void loadRewards() {
        short[][][] rewards = new short[][][]{
                {{74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}},
                {{22, 5, 0, 4, 74, 300}, {1, 5, 2, 5, 74, 300}, {23, 3, 74, 100}, {74, 150}, {18, 3, 74, 150}, {0, 5, 74, 100}, {74, 150}},
                {{36, 1}, {3, 2, 8, 2, 74, 600}, {25, 3, 74, 250}, {33, 1, 74, 200}, {5, 5, 74, 250}, {0, 8, 74, 200}, {19, 5, 74, 250}, {1, 5, 74, 200}},
                {{-1, 1, 8, 2, 74, 800}, {37, 1}, {3, 2, 74, 400}, {8, 4, 74, 300}, {21, 4, 74, 400}, {35, 2, 74, 300}, {74, 400}, {2, 5, 74, 300}},
                {{3, 2, 8, 2, 74, 800}, {4, 6, 74, 1000}, {8, 5, 74, 500}, {4, 1, 74, 500}, {4, 1, 74, 600}, {7, 2, 74, 500}, {3, 2, 74, 600}, {3, 2, 74, 500}},
                {{4, 4, 7, 4, 6, 4, 74, 2500}, {4, 2, 7, 3, 74, 800}, {6, 2, 74, 800}, {7, 1, 6, 1, 74, 700}, {4, 1, 8, 3, 74, 800}, {4, 1, 74, 700}}
        };
        rewardList = rewards[taskChapter][taskIndex];
    }

    /**
     * Same layout as loadRewards, but gold only, rising by chapter.
     */
    private void loadDefaultRewards() {
        short[][][] rewards = new short[][][]{
                {{74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}},
                {{74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}},
                {{74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}},
                {{74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}},
                {{74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}},
                {{74, 1000}, {74, 1000}, {74, 1000}, {74, 1000}, {74, 1000}, {74, 1000}}
        };
        rewardList = rewards[taskChapter][taskIndex];
    }

    //先试放奖励，空间不足时恢复原有状态
    private boolean tryGrantRewards() {
        int tempGold = gold;
        byte tempSlots = bagSlots[1];
        byte[][] tempBagIds = new byte[boxItems.length][];
        for (int i = 0; i < tempBagIds.length; i++) {
            if (boxItems[i] != null) {
                tempBagIds[i] = new byte[boxItems[i].length];
                System.arraycopy(boxItems[i], 0, tempBagIds[i], 0, boxItems[i].length);
            }
        }
        short[][] tempItemStats = new short[itemStats.length][];
        for (int i = 0; i < tempItemStats.length; i++) {
            if (itemStats[i] != null) {
                tempItemStats[i] = new short[itemStats[i].length];
                System.arraycopy(itemStats[i], 0, tempItemStats[i], 0, itemStats[i].length);
            }
        }

        boolean hasRoom = true;
        for (int i = 0; i < rewardList.length; i += 2) {
            if (rewardList[i] != 74) {
                addItem((byte) 1, (byte) rewardList[i], rewardList[i + 1], false);
                // addResult is read as the outcome of the last add; any nonzero value stops the
                // loop.
                if (addResult != 0) {
                    hasRoom = false;
                    break;
                }
            } else if (rewardList[i] == 74) {
                addGold(rewardList[i + 1]);
            }
        }
        if (!hasRoom) {
            boxItems = tempBagIds;
            itemStats = tempItemStats;
            bagSlots[1] = tempSlots;
            gold = tempGold;
        }
        return hasRoom;
    }

    private void drawRewards(int x, int y) {
        // The title is centred for four 20px glyphs on a 240px width: (240 - 80) / 2 = 80.
        canvas.drawText("任务奖励", (240 - 4 * 20) / 2, y, 20);
        y += 52;
        if (rewardList != null) {
            // i steps over array indices, so a row sits at y + i * rewardSpacing, two rewardSpacing
            // units per reward. rewardScroll is the scroll offset in array elements and is always
            // even, so it lands on an id.
            for (int i = 0; i < visibleRows * 2 && i < rewardList.length; i += 2) {
                if (rewardList[i + rewardScroll] != 74) {
                    drawItemIcon((byte) rewardList[i + rewardScroll], x, y + i * rewardSpacing);
                    canvas.drawText(itemNames[itemRow((byte) rewardList[i + rewardScroll])] + " x" + rewardList[i + rewardScroll + 1], x + 20, y + 5 + i * rewardSpacing, 0x44);
                } else if (rewardList[i + rewardScroll] == 74) {
                    canvas.drawSprite(10, x, y + i * rewardSpacing, 3, 0);
                    canvas.drawText("金币 x" + rewardList[i + rewardScroll + 1], x + 20, y + 5 + i * rewardSpacing, 0x44);
                }
            }
            // The up and down arrows show only when there are entries above or below the window;
            // frameCounter % 2 makes them bob by one pixel.
            if (rewardScroll > 0) {
                canvas.drawSprite(9, 120, 60 - GameCanvas.frameCounter % 2, 17, 6);
            }
            if (rewardScroll + visibleRows * 2 < rewardList.length) {
                canvas.drawSprite(9, 120, 165 + GameCanvas.frameCounter % 2, 17, 5);
            }
        }
    }

    /**
     * Each press moves the window by one reward (two elements). For example, a list of length 8
     * with visibleRows 3 lets rewardScroll reach at most 8 - 6 = 2, and lists that fit the window
     * never scroll down.
     */
    private void scrollRewards() {
        if (KeyState.wasPressed(4100)) {
            rewardScroll = rewardScroll - 2 < 0? 0: (short)(rewardScroll - 2);
        } else if (KeyState.wasPressed(8448)) {
            if (rewardList.length > visibleRows * 2) {
                rewardScroll = rewardScroll + 2 > rewardList.length - visibleRows * 2? (short)(rewardList.length - visibleRows * 2): (short)(rewardScroll + 2);
            }
        } else if (KeyState.wasPressed(16400)) {
            // Clearing showingRewards is how this view signals that it should close.
            showingRewards = 0;
        }
    }

/*
 * Draws the shop, crafting and skill panels and keeps the selection state they share. Items are
 * drawn by drawItemIcon, which turns an item id into an animTable frame and blits its parts from
 * images. loadItemImages must run before any drawing, because monsterStats refers to images by index.
 * The list and menu methods read itemStats, bagItems and forgeWeapons, and use menu.getIndex() to
 * pick the selected entry. Quantity selection goes through tradeCount and stepQuantity.
 */
    /* gold:
     * The funds that drawRecipe compares with the price in itemStats[forgeItem][2].
     */
    /* busy:
     * When true, drawForgePanel also draws a text page and, if detailLines is null, the row of
     * options.
     */
    /* itemStats:
     * Per-item rows indexed by itemRow(id): [1] is the sell price, [2] the buy price, and [4] plus
     * [5] together give the owned count.
     */
    /* pageStart:
     * The first index shown by drawBuyRows, which always shows four rows from here.
     */
    /* shopRowX:
     * The x origin of the rows in drawBuyRows.
     */
    /* category:
     * Selects the page of forgeWeapons, forgeUnlocked and colorTable.
     */
    /* effectTable:
     * Per-slot recipe: [0] holds the material ids and [1] the counts needed, at matching
     * positions.
     */
    Image[] images;
    byte curItem;
    /**
     * The selected quantity, kept within 1..max by stepQuantity and shown by drawItemSlot.
     */
    byte tradeCount;
    /**
     * Scratch value that drawItemIcon overwrites with the resolved frame on every call.
     */
    int animRow;
    private ItemList materialList;
    byte[] itemIds;
    private byte actionCursor;

    /**
     * i must be 0 or 1, since only two messages exist.
     */
    String getMessage(int i) {
        String[] messages = new String[] {"返回曾经那个静谧的小村子，" +
                "享受纯粹的乐趣和杀戮的爽快吧。不过，英雄是要不断挑战极限的，所以请不要过分沉溺于" +
                "欺负弱小的快感之中。", "这里是回报异常丰厚的无双难度，当然敌人也非常强大。为了那把传说中的水浒无双，请你努力面对新的挑战吧，这样你才是真正的水浒无双。"};
        return messages[i];
    }

    private void initTaskBriefing() {
        // The quest text for the current chapter and taskIndex is wrapped to width 204.
        caption =  canvas.wrapText(getQuestText(taskChapter, taskIndex), 204);
        if (hardMode) loadDefaultRewards();
        else loadRewards();
        // Both flags are cleared on every open, so no phase or close request carries over from the
        // last use.
        captionTopLine = 0;
        showingRewards = 0;
    }

    /**
     * The briefing of task [chapter][idx]: its name from taskNames and the targets of its template,
     * one per line ('|' breaks the line in wrapText). getTaskTemplate reads the static taskChapter and
     * taskIndex, which are the arguments here.
     */
    String getQuestText(byte taskChapter, byte idx) {
        byte[] task = getTaskTemplate();
        StringBuffer text = new StringBuffer().append("任务：").append(taskNames[taskChapter][idx]).append("|");
        switch (task[0]) {
            case 0:
                text.append("把下列物品放在背包里带回来：");
                for (int i = 1; i < task.length; i += 2) {
                    text.append("|").append(itemNames[itemRow(task[i])]).append(" x").append(task[i + 1]);
                }
                break;
            case 1:
                text.append("击败下列敌人：");
                for (int i = 1; i < task.length; i += 2) {
                    text.append("|").append(labelNames[task[i]]).append(" x").append(task[i + 1]);
                }
                break;
            case 2:
                text.append("到达目标地点（见小地图），坚持到倒计时结束。");
                break;
            case 3:
                text.append("在赌坊连赢").append(task[2]).append("次。");
                break;
            default:
                text.append("按照提示完成操作。");
                break;
        }
        return text.toString();
    }

    void loadItemImages() {
        images = new Image[2];
        for (int i = 0; i < images.length; i ++){
            images[i] = canvas.loadImage("/role/item"+i+".thumb");
        }
        // The two thumbnails are merged with the player's weapon images into one array, so indices
        // 0 and 1 are the thumbnails and 2 onward are weaponImages[0..].
        // canvas.battle.player.weaponImages must exist before this call.
        Image[] merged = new Image[images.length + canvas.battle.player.weaponImages.length];
        int j = 0;
        for(j = 0; j < images.length; j ++){
            merged[j] = images[j];
        }
        // j carries on from the first loop, while i counts from 0 through the icons.
        for(int i = 0; j < merged.length; j ++){
            merged[j] = canvas.battle.player.weaponImages[i];
            i ++;
        }
        images = null;
        images = merged;
    }

    private void drawBuyRows(){
        for (int i = 0; i < 4; i ++){
            // pageStart + 3 must be a valid index. For example, with 6 ids and pageStart 2, the
            // rows show ids 2..5.
            curItem = itemIds2[pageStart + i];
            drawItemIcon(curItem, shopRowX, 158 + i * 32);
            canvas.drawText(itemNames[itemRow(curItem)], shopRowX + 20, 158 + i * 32 - 7, 20);
            canvas.drawSprite(10, shopRowX + 120, 152 + i * 32, 20, 0);
            canvas.drawText("" +itemStats[itemRow(curItem)][2], shopRowX + 140, 152 + i * 32, 20);
        }
        // The up arrow appears when earlier rows exist, and the down arrow unless the page ends
        // exactly at the last id. frameCounter % 2 makes both arrows bob one pixel.
        if (pageStart != 0) canvas.drawSprite(9, 120, 135 - GameCanvas.frameCounter % 2, 17, 6);
        if (pageStart + 4 != itemIds2.length) canvas.drawSprite(9, 120, 280 + GameCanvas.frameCounter % 2, 17, 5);
    }

    // Steps the selected amount and wraps it within 1..max; returns false when it wrapped.
    private boolean stepQuantity(int step, int max){
        // tradeCount is a byte, so the sum is narrowed. For example, with max = 5, tradeCount 5
        // and step = 1, the value becomes 6 > 5, so it resets to 1 and the method returns false.
        tradeCount += step;
        if (tradeCount > max){
            tradeCount = 1;
            return false;
        } else {
            if (tradeCount < 1){
                tradeCount = (byte) max;
                return false;
            }
        }
        return true;
    }

    private void drawItemSlot(byte id, int x, int y){
        drawItemIcon(id,x, y);
        canvas.drawText(itemNames[itemRow(id)], x + 20, y - 7, 20);
        // The quantity is drawn between the up and down arrows at x + 130.
        canvas.drawText("" +tradeCount, x + 17 * 8,y +10, 33);
        canvas.drawSprite(9, x + 130,y - 12 - GameCanvas.frameCounter % 2, 36, 15 - 9);
        canvas.drawSprite(9, x + 130,y + 10 + GameCanvas.frameCounter % 2, 20, 15 - 10);
    }

    // Negative ids are animated sprites whose current frame is looked up in spriteFrames.
    private void drawItemIcon(byte id, int x, int y){
        // -127 marks an empty slot, and nothing is drawn for it.
        if (id == -127){
            return;
        }
        animRow = id;
        if (id < 0){
            // Ids -21 and -20 use the frames of -19, and -18 uses those of -17. The frame then
            // cycles with frameCounter over spriteFrames[-id].
            switch (id){
                case -21:
                case -20:
                    id = -19;
                    break;
                case -18:
                    id = -17;
                    break;
            }
            animRow = spriteFrames[id * -1][GameCanvas.frameCounter % (spriteFrames[id * -1].length)][0];
        } else {
            // Static ids are remapped: 70 becomes 55, and any id over 59 drops by 10, so 65
            // becomes 55 as well.
            animRow = (animRow == 70) ? 55 : animRow;
            animRow = animRow > 59 ? (byte) (animRow - 10) : animRow;
        }
        // Entries 0 and 1 of each animTable row are skipped. Each later part names a monsterStats
        // row: [0] is the image index and [1..4] the source region. The part's own [1] is the
        // transform, and [2] and [3] are offsets from (x, y).
        for (int j = 2; j < animTable[animRow].length; j++){
            canvas.drawRegion(images[monsterStats[animTable[animRow][j][0]][0]], monsterStats[animTable[animRow][j][0]][1],
                    monsterStats[animTable[animRow][j][0]][2],monsterStats[animTable[animRow][j][0]][3],monsterStats[animTable[animRow][j][0]][4],
                    animTable[animRow][j][1], x + animTable[animRow][j][2], y + animTable[animRow][j][3], 20);
        }
    }

    /**
     * Indexed directly by itemRow(id), so it covers keys 0..49 only.
     */
    final String getDescription(byte key){
        String[] descriptions = {
                "人类最早使用的金属。用于锻造武器。",
                "用处广泛、极其普及的一种金属。用于锻造武器。",
                "只有能工巧匠才能驾御的金属。用于锻造武器。",
                "金属中的贵族，光泽柔和明亮。用于锻造武器。",
                "王室和贵族专用金属，极其名贵。用于锻造武器。",
                "光泽温馨，造型圆润的宝石。用于锻造武器。",
                "锋利坚硬且珍贵无比，用于锻造武器。",
                "散发出华丽光芒的宝石。用于锻造武器。",
                "晶莹通透，相传还是通晓人性的宝物。用于锻造武器。",
                "战胜恶虎的勇者证明。",
                "1",
                "只有贵族才拥有的玉佩，是身份与地位的象征。",
                "1",
                "迷一样的物品，似乎不该存在于这个时代。",
                "1",
                "上古神兽凤凰的胆，据说可以让人获得无穷的力量。",
                "1",
                "上好的面粉，可以做成各种食物和饮料。",
                "纯净的水，可以做成各种食物和饮料。",
                "可以让食物和饮料变得更有味道。",
                "可以让食物和饮料变得更有特色。",
                "新鲜的水果，营养很丰富。",
                "味道鲜美，可以做成各种食物和饮料。",
                "普通的疗伤药，立即回复１００点体力。",
                "特效的疗伤药，立即回复２５０点体力。",
                "一壶香醇的美酒，立即回复１００点内力。",
                "特别酿造的药酒，立即回复２５０点内力。",
                "江湖很受欢迎的神秘馅饼，可立即回复体力１００%。",
                "武大郎制作的烧饼，可立即回复体力５０%。",
                "家乡特产的泉水，可立即回复内力３０%。",
                "具有特殊口味的神奇饮料，可立即回复内力５０%。",
                "家乡特产的包子，可立即回复体力３０%。",
                "解除疲劳、提神清脑的饮料，可立即回复内力１００%。",
                "风靡江湖，无人不晓的饮料，一定时间内爆击率大幅度提升。",
                "西域雪山中的神奇花草，一定时间内免疫任何负面状态。",
                "具有爽快的味道，一定时间内攻击大幅度提升。",
                "倾神医安道全毕生精力炼制，体力上限永久＋５０。",
                "神医安道全的镇店之宝，内力上限永久＋５０。",
                "初级的浮空攻击技能，将敌人挑向空中。",
                "中级的浮空攻击技能，对敌人造成两段攻击。",
                "高级的浮空攻击技能，对敌人造成三段攻击。",
                "初级的远程攻击技能，发出一道剑气伤人于无形。",
                "中级的远程攻击技能，发出二道剑气一往直前。",
                "高级的远程攻击技能，发出三道剑气横扫千军。",
                "初级的范围攻击技能，原地卷起一阵刀风。",
                "中级的范围攻击技能，刀风连绵不断进行攻击。",
                "高级的范围攻击技能，刀风随心所欲移动攻击。",
                "介绍初级道具的合成方法。",
                "介绍中级道具的合成方法。",
                "介绍高级道具的合成方法。"
        };
        return descriptions[key];
    }

    private void showItemDescription(byte id, int x, int y, int width, int height, int padX, int padY, int alpha, int maxLines) {
        if (id == -127){
            dialog.clear();
            return;
        }
        String desc = null;
        // Keys 50..73 have no fixed text. Their description is built from weaponDescription and
        // weaponStats of weaponSlot(id), and every other key uses getDescription.
        if (itemRow(id) > 49 && itemRow(id) < 74){
            desc = weaponDescription(weaponSlot(id)) + weaponStats(weaponSlot(id));
        } else {
            desc = getDescription(itemRow(id));
        }
        dialog.setText(desc, x, y, width, height, padX, padY, alpha,  maxLines);
        dialog.show();
    }

    private void drawSellInfo (){
        drawMenuFrame(24, 150 + menu.cursor * menu.rowHeight, 1);
        menu.drawRows(73, 150, true, -1);
        drawGrid(160, 152, 41, 32, 1, 1, 32, 41, 13799758);
        // An empty bag slot leaves the box blank. Otherwise the selected item's sprite, owned
        // count and sell price are drawn.
        if (bagItems[menu.getIndex()] != null){
            drawItemIcon(itemIds[menu.getIndex()], 181, 169);
            canvas.drawText("现有:"+ bagItems[menu.getIndex()][1], 181, 186 + 22, 17);
            canvas.drawText("卖出价:" + itemStats[itemRow(bagItems[menu.getIndex()][0])][1], 181, 186, 17);
        }
    }

    private void drawForgePanel(){
        drawCaption(200);
        drawMenuFrame(24, 45 + menu.cursor * menu.rowHeight, 1);
        menu.drawRowsColored(73, 45, true, -1, colorTable[category]);
        drawGrid(160, 50, 41, 31, 1, 1, 31, 41, 13799758);
        // A skill's icon and detail lines are shown only once its forgeUnlocked entry is 1.
        if (forgeUnlocked[category][menu.getIndex()] == 1)
        {
            drawItemIcon(forgeWeapons[category][menu.getIndex()], 181, 66);
            dialog.draw(0);
        }
        canvas.drawSprite(30, 25 - GameCanvas.frameCounter % 2, 120, 24, 0);
        canvas.drawSprite(31, 215 + GameCanvas.frameCounter % 2, 120, 20, 0);
        // The page counter is 1-based, for example "2/3" when category is 1 of three pages.
        canvas.drawText((category + 1) + "/" + forgeWeapons.length, 180, 200, 33);

        if (busy == true){
            drawTextPage(100, 30, 20, 20);
            if (detailLines == null){
                // The option buttons sit 80 px apart, and the frame follows forgeOption.
                drawMenuFrame(50 + forgeOption * 80, 135, 2);
                for(int i = 0; i < options.length; i ++){
                    canvas.drawText(options[i], 60 + i * 80, 135, 20);
                }
            }
        }
    }

    private void drawRecipe(int x, int y){
        materialList.drawRows(x, y, false, -1);
        // The recipe slot comes from the skill selected on the current page. Rows are read from
        // materialList.offset, so the list scrolls together with materialList.
        byte slot = weaponSlot(forgeWeapons[category][menu.getIndex()]);
        for(int i = 0; i < materialList.visibleCount; i ++){
            int color = 0;
            canvas.drawTextColor("x", x + 80 + 20, y + i * materialList.rowHeight, 20, color);
            byte need = effectTable[slot][1][materialList.offset + i];
            byte material = effectTable[slot][0][materialList.offset + i];
            // For example, with 3 owned against 5 needed, the row reads "3 / 5" in the warning
            // colour.
            short owned = (short) (itemStats[itemRow(material)][4] + itemStats[itemRow(material)][5]);
            // Missing materials are drawn in red
            if (owned < need){
                color = 16454658;
            }
            canvas.drawTextColor(owned + " / ", x + 80 + 60 + 20, y + i * materialList.rowHeight, 24, color);
            canvas.drawTextColor(need + "", x + 80 + 60 + 20, y + i * materialList.rowHeight, 20, color);
        }
        canvas.drawSprite(10, 100, 260, 20, 0);
        int priceColor;
        // The price uses the same warning colour as a missing material when gold cannot cover
        // itemStats[forgeItem][2].
        if (gold < itemStats[forgeItem][2]){
            priceColor = 16454658;
        } else {
            priceColor = 0;
        }
        canvas.drawTextColor("" + itemStats[forgeItem][2], 120, 260, 20, priceColor);
    }

/*
 * Runs the in-game forge and the weapon-selection screen, drawing them onto the shared GameCanvas
 * and reading keys through KeyState. Forging checks gold and materials against itemStats,
 * consumes materials from the two bags, adds the product, unlocks follow-up recipes and saves. The
 * weapon screen rebuilds ownedWeapons from itemStats, keeps it in step with menu, and shows a
 * description and stats for the highlighted weapon in dialog. itemStats, forgeUnlocked and
 * ownedWeapons are shared between these paths, so list builders must run before the matching
 * update and draw methods.
 */
    /* gold:
     * Starting balance, changed only through addGold here and checked against the price column
     * itemStats[i][2] before a forge.
     */
    /* itemStats:
     * Columns used here: [0] is the id passed to addItem, [2] the unit price, [4] the count held
     * in bag 0 and [5] the count held in bag 1.
     */
    /* forgeUnlocked:
     * Indexed [category][entry]: 0 hides the entry from the list, 1 marks it unlocked; forging
     * sets later entries to 1 through costTable.
     */
    /* ownedWeapons:
     * Holds weapon numbers (item index minus 50), packed so owned weapons come first and -1 fills
     * the tail.
     */
    /* forgeResult:
     * Outcome of the last forge: 0 success, 1 not enough money, 2 not enough material, 3 addItem
     * reported a nonzero addResult.
     */
    boolean openedFromStore = false;
    private boolean selectionChanged;
    /**
     * The forge category: the page of forgeWeapons, forgeUnlocked and colorTable.
     */
    byte category;
    private byte weaponCursor;
    static short cachedValue;
    byte mainState;
    boolean moneyWarning;

    private void forgeWeapon() {
        // Reset first so a caller reading forgeResult never sees a code left over from an earlier
        // attempt.
        forgeResult = 0;
        // 1 表示材料中含有武器，锻造结果直接装备
        int equipProduct = 0;
        // Only one unit price is checked here, while the deduction below multiplies it by
        // tradeCount.
        if (gold >= itemStats[forgeItem][2]) {
            int index = menu.getIndex();
            // The recipe row is the weapon number of the highlighted list entry, so effectTable must
            // have one row per weapon slot in the 50-based range.
            byte recipe = weaponSlot(forgeWeapons[category][index]);
            int m = 0;
            while (m < effectTable[recipe][0].length) {
                byte amount = effectTable[recipe][1][m];
                byte material = effectTable[recipe][0][m];
                // Counts from both bags are added, e.g. 2 in bag 0 plus 3 in bag 1 satisfies an
                // amount of 5; the first short material stops the loop at once.
                if ((short) (itemStats[itemRow(material)][4] + itemStats[itemRow(material)][5]) >= amount) {
                    if (isLastEquippedWeapon(material, amount)) {
                        equipProduct = 1;
                    }
                    m++;
                    continue;
                }
                forgeResult = 2;
                equipProduct = 0;
                setTextPages(new String[]{"\u6750\u6599\u4e0d\u591f\u54e6~"}, 100, 100);
                forgeTipPending = true;
                break;
            }
            // Materials are consumed only after addItem succeeds, so a full bag leaves both gold
            // and materials untouched.
            if (forgeResult == 0) {
                addItem((byte) 0, (byte) itemStats[forgeItem][0], (short) 1, false);
                if (addResult == 0) {
                    if (equipProduct != 0) {
                        // Weapon items start at index 50, so item 53 is equipped as weapon 3.
                        canvas.battle.equipWeapon(forgeItem - 50);
                    }
                    if (equipProduct != 0) {
                        String[] lines = canvas.wrapText("\u953b\u9020\u6210\u529f\uff0c\u6b66\u5668\u5df2\u81ea\u52a8\u88c5\u5907\u3002",
                                190);
                        // wrapText to width 190 is expected to give one or two lines; only the
                        // first two are shown.
                        if (lines.length == 1) {
                            setTextPages(new String[][]{{lines[0]}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                        } else {
                            setTextPages(new String[][]{{lines[0], lines[1]}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100,
                                    100);
                        }
                    } else {
                        setTextPages(new String[][]{{new StringBuffer().append("\u83b7\u5f97\uff1a").append(itemNames[forgeItem]).toString()},
                                {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                    }
                    addGold(-(tradeCount * itemStats[forgeItem][2]));
                    // 先从背包 0 扣材料，不够的部分再从背包 1 扣
                    for (int k = 0; k < effectTable[recipe][0].length; k++) {
                        byte amount = effectTable[recipe][1][k];
                        byte material = effectTable[recipe][0][k];
                        // Example: amount 5 with 3 in bag 0 takes 3 from bag 0 and 2 from bag 1;
                        // with 0 in bag 0 the first consume is skipped and all 5 come from bag 1.
                        if (amount <= itemStats[itemRow(material)][4]) {
                            removeItem((byte) 0, findItemSlot(material, (byte) 0), amount);
                        } else {
                            byte fromFirst = (byte) itemStats[itemRow(material)][4];
                            if (fromFirst > 0) {
                                removeItem((byte) 0, findItemSlot(material, (byte) 0), fromFirst);
                            }
                            removeItem((byte) 1, findItemSlot(material, (byte) 1), (byte) (amount - fromFirst));
                        }
                    }
                    // Compaction runs after every consume so that findItemSlot calls on a later pass
                    // see packed bags.
                    compactList((byte) 0);
                    compactList((byte) 1);
                    // 解锁后续配方
                    for (int k = 0; k < costTable[category][index].length; k += 2) {
                        forgeUnlocked[costTable[category][index][k + 0]][costTable[category][index][k + 1]] = 1;
                    }
                    // Saving comes after gold, materials and unlocks have all changed, so the
                    // saved state includes the whole forge.
                    saveAll();
                    return;
                }
                setTextPages(new String[]{"\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002"}, 100, 100);
                forgeResult = 3;
            }
            return;
        }
        forgeResult = 1;
        setTextPages(new String[]{"\u60a8\u7684\u94b1\u4e0d\u591f\u54e6~"}, 90, 90);
        moneyWarning = true;
    }

    /**
     * Fills menu with the category's item ids, masks locked ones and puts the cursor on the
     * last unlocked entry.
     */
    private void loadCategoryList(byte categoryIndex) {
        // Copied so that masking with -128 never alters the final forgeWeapons table.
        byte[] entries = new byte[forgeWeapons[categoryIndex].length];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = forgeWeapons[categoryIndex][i];
        }
        byte lastUnlocked = 0;
        // Walks forgeUnlocked's length, which must not exceed the category's item count; states
        // other than 0 and 1 stay visible but never move the cursor.
        for (int i = 0; i < forgeUnlocked[categoryIndex].length; i++) {
            if (forgeUnlocked[categoryIndex][i] == 0) {
                // 未解锁的条目不显示
                entries[i] = -128;
            } else if (forgeUnlocked[categoryIndex][i] == 1) {
                lastUnlocked = (byte) i;
            }
        }
        menu.setByteItems(entries, 6, 22 + 2, 3, 17);
        // Example: visibleCount 6 and lastUnlocked 8 give cursor 5 and offset 3, so row 8 sits at
        // the bottom of the window.
        if (lastUnlocked > menu.visibleCount - 1) {
            menu.cursor = (byte) (menu.visibleCount - 1);
            menu.offset = (byte) (lastUnlocked - menu.cursor);
        } else {
            menu.cursor = lastUnlocked;
        }
    }

    /**
     * Depends on updateStatusText having filled menuLabels[2]; the last line is drawn in the colour
     * of the equipped weapon.
     */
    private void drawStatus() {
        canvas.drawImageAt(background, 40, 80, 33, 0);
        canvas.battle.drawEffectIcons(66, 32, (byte) 8, true);
        menu.drawRows(50, 100, false, -1);
        int i;
        // The loop leaves i at the last index, which the next line uses for the weapon-name row.
        for (i = 0; i < menuLabels[2].length - 1; i++) {
            canvas.drawText(menuLabels[2][i], 110, 100 + i * 24, 0);
        }
        canvas.drawTextColor(menuLabels[2][i], 110, 100 + i * 24, 0, colorTable[weaponCategory[canvas.battle.player.stage]]);
        drawRightSoftKey(6);
    }

    /**
     * Writes each stat as "low / high" from getStatRange; a null range keeps the previous text of
     * that row.
     */
    private void updateStatusText() {
        for (int i = 0; i < menuLabels[2].length; i++) {
            short[] range = canvas.battle.player.getStat((byte) i);
            if (range != null) {
                menuLabels[2][i] = new StringBuffer().append(range[0]).append(" / ").append(range[1]).toString();
            }
        }
        // The last row is always replaced by the weapon name, so a range written there in the loop
        // is overwritten.
        menuLabels[2][menuLabels[2].length - 1] = weaponNames[canvas.battle.player.stage];
    }

    /**
     * Builds a fresh 24-entry table on every call and indexes it by weapon number 0-23; a value
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    final String weaponDescription(byte weapon) {
        return (new String[]{"\u88ab\u4eba\u9057\u5f03\u5728\u8def\u65c1\u7684\u5200\uff0c\u7834\u7834\u70c2\u70c2\uff0c\u6697\u6de1\u65e0\u5149\u3002\u4f46\u7528\u8d77\u6765\u5374\u683c\u5916\u7684\u8f7b\u4fbf\u987a\u624b\u3002",
                "\u6734\u5b9e\u65e0\u534e\u5374\u9887\u5177\u5a01\u529b\uff0c\u730e\u6237\u7ecf\u5e38\u968f\u8eab\u4f69\u5e26\u4ee5\u9632\u91ce\u517d\u7684\u7a81\u7136\u88ad\u51fb\u3002",
                "\u5200\u5203\u5bbd\u9614\uff0c\u5200\u8eab\u539a\u91cd\u3002\u4e3a\u4e60\u6b66\u4e4b\u4eba\u7684\u5e38\u7528\u5175\u5668\u3002\u4e43\u6c5f\u6e56\u5e7f\u5927\u5200\u5ba2\u7684\u6807\u51c6\u914d\u5200\u3002",
                "\u5200\u8eab\u6709\u5982\u5927\u96c1\u7684\u7fbd\u6bdb\uff0c\u7ec6\u957f\u4e14\u7280\u5229\uff0c\u5374\u53c8\u4e0d\u5931\u5927\u6c14\u3002\u6700\u9002\u4e8e\u8eab\u624b\u77eb\u5065\u4e4b\u4eba\u4f7f\u7528\u3002",
                "\u7f8e\u5f97\u5982\u591c\u8272\u4e2d\u7684\u4e00\u5f2f\u65b0\u6708\uff0c\u5374\u6b8b\u5fcd\u5f97\u6740\u4eba\u4e0d\u89c1\u4e00\u6ef4\u9c9c\u8840\u3002\u6b64\u5200\u6563\u53d1\u51fa\u5c42\u5c42\u7684\u90aa\u6c14\u3002",
                "\u539a\u91cd\u6c89\u7a33\uff0c\u5927\u5de7\u4e0d\u5de5\u3002\u76f8\u4f20\u6301\u6709\u6b64\u5200\u8005\uff0c\u53ef\u4ee5\u83b7\u5f97\u65a9\u6740\u4e0a\u53e4\u795e\u517d\u7684\u529b\u91cf\u3002",
                "\u4e09\u56fd\u65f6\u66f9\u4e15\u6240\u9020\u7684\u5b9d\u5200\uff0c\u4e3a\u6743\u5229\u548c\u5730\u4f4d\u7684\u8c61\u5f81\u3002\u76f8\u4f20\u5200\u4e2d\u5c01\u5370\u7740\u9752\u9f99\u795e\u517d\u7684\u7075\u9b42\u3002",
                "\u5200\u8eab\u6e05\u96c5\u79c0\u7f8e\uff0c\u53c8\u6563\u53d1\u51fa\u7f15\u7f15\u5e7d\u9999\uff0c\u8ba9\u4eba\u9676\u9189\u3002\u4f46\u53c8\u6709\u8c01\u660e\u767d\u5b83\u89c1\u8840\u5c01\u5589\u7684\u53ef\u6015\u5462\uff1f",
                "\u8ff7\u4e00\u6837\u7684\u795e\u5668\uff0c\u5200\u5203\u53d1\u51fa\u4e0d\u53ef\u601d\u8bae\u7684\u5149\u8292\u3002\u6709\u7740\u6781\u5f3a\u7684\u6740\u4f24\u529b\u3002",
                "\u4e2d\u56fd\u4ece\u4e0a\u53e4\u81f3\u4eca\u6d41\u4f20\u4e0b\u6765\u7684\u6700\u5f3a\u795e\u5668\u3002\u636e\u8bf4\uff0c\u6301\u6709\u8005\u53ef\u4ee5\u53d7\u5230\u795e\u517d\u6731\u96c0\u7684\u5e87\u62a4\u3002",
                "\u4f7f\u7528\u6700\u5e7f\u6cdb\u7684\u6b66\u5668\uff0c\u4e43\u666e\u901a\u767e\u59d3\u5c45\u5bb6\u65c5\u884c\u4e4b\u5fc5\u5907\u9632\u8eab\u7528\u54c1\u3002",
                "\u8d44\u6df1\u7684\u8001\u730e\u6237\u624d\u6709\u8d44\u683c\u643a\u5e26\u6b64\u5200\uff0c\u662f\u730e\u4eba\u4e2d\u5b9e\u529b\u7684\u8c61\u5f81\u3002",
                "\u4ee5\u5927\u73af\u5200\u4e3a\u57fa\u7840\u8fdb\u884c\u6539\u826f\uff0c\u6210\u4e3a\u66f4\u52a0\u950b\u5229\u7684\u6b66\u5668\u3002",
                "\u8f7b\u7075\u4f18\u96c5\uff0c\u795e\u901f\u51b7\u9759\uff0c\u5728\u51fa\u9798\u7684\u77ac\u95f4\u5c31\u53ef\u4ee5\u81f4\u4eba\u4e8e\u6b7b\u5730\u3002",
                "\u6b64\u5200\u51fa\u9798\uff0c\u5fc5\u996e\u8840\u800c\u5f52\u3002\u51b7\u9177\u7684\u5200\u5149\u8db3\u4ee5\u63a9\u76d6\u4f4f\u5706\u6708\u7684\u5149\u8f89\u3002",
                "\u6740\u864e\u52c7\u8005\u7684\u6700\u7231\uff0c\u5200\u8eab\u6563\u53d1\u51fa\u8db3\u4ee5\u4ee4\u4efb\u4f55\u731b\u517d\u80c6\u602f\u7684\u5f3a\u5927\u6c14\u52bf\u3002 ",
                "\u5f53\u63e1\u7d27\u5b83\u7684\u8fd9\u4e00\u523b\uff0c\u9752\u9f99\u795e\u517d\u7075\u9b42\u9644\u4f53\uff0c\u5b8c\u7f8e\u7684\u9632\u5fa1\u4e0d\u4f1a\u7ed9\u5bf9\u624b\u4efb\u4f55\u673a\u4f1a\u3002",
                "\u5f53\u4f60\u6c89\u9189\u4e8e\u6b64\u795e\u5668\u90a3\u65e0\u6cd5\u5f62\u5bb9\u7684\u7f8e\u4e3d\u7684\u65f6\u5019\uff0c\u6216\u8bb8\u4f60\u5df2\u7ecf\u6b7b\u4e86\u3002",
                "\u4efb\u4f55\u4eba\u90fd\u754f\u60e7\u5b83\u7684\u529b\u91cf\uff0c\u90a3\u79cd\u6839\u672c\u4e0d\u8be5\u5728\u8fd9\u4e2a\u4e16\u754c\u4e0a\u51fa\u73b0\u7684\u539f\u529b\u3002",
                "\u76f8\u4f20\uff0c\u62e5\u6709\u6b64\u795e\u5668\u8005\u4e43\u6731\u96c0\u795e\u517d\u7684\u8f6c\u4e16\uff0c\u4ed6\u4f1a\u62ef\u6551\u5929\u4e0b\u82cd\u751f\u3002",
                "\u7528\u4e0a\u53e4\u795e\u517d\u7684\u7259\u6240\u94f8\u6210\u7684\u795e\u5175\u5229\u5668\uff0c\u62e5\u6709\u53ef\u4ee5\u706d\u7edd\u4e00\u5207\u731b\u517d\u7684\u5a01\u529b\u3002",
                "\u7edd\u4e16\u795e\u5668\uff0c\u62e5\u6709\u6bc1\u5929\u706d\u5730\u7684\u529b\u91cf\u3002\u53ea\u6709\u5929\u4e0b\u65e0\u53cc\u7684\u82f1\u96c4\u624d\u914d\u5f97\u4e0a\u8fd9\u628a\u6c34\u6d52\u5236\u9738\u3002",
                "\u7edd\u4e16\u795e\u5668\uff0c\u62e5\u6709\u6bc1\u5929\u706d\u5730\u7684\u529b\u91cf\u3002\u53ea\u6709\u5929\u4e0b\u65e0\u53cc\u7684\u82f1\u96c4\u624d\u914d\u5f97\u4e0a\u8fd9\u628a\u6c34\u6d52\u72ec\u5c0a\u3002",
                "\u771f\u6b63\u7684\u7edd\u4e16\u795e\u5668\uff0c\u62e5\u6709\u6bc1\u5929\u706d\u5730\u7684\u529b\u91cf\u3002\u53ea\u6709\u5929\u4e0b\u65e0\u53cc\u7684\u82f1\u96c4\u624d\u914d\u5f97\u4e0a\u8fd9\u628a\u6c34\u6d52\u65e0\u53cc\u3002"})[weapon];
    }

    /**
     * Appends five attribute columns 0-4 of weaponAttributes, each segment opening with '|', to
     * follow weaponDescription in dialog.
     */
    String weaponStats(int weapon) {
        return new StringBuffer().append("|\u5c5e\u6027\uff1a\u653b\u51fb\uff1a").append(weaponAttributes[weapon][0])
                .append("|\u3000\u3000\u3000\u9632\u5fa1\uff1a").append(weaponAttributes[weapon][1])
                .append("|\u3000\u3000\u3000\u751f\u547d\uff1a").append(weaponAttributes[weapon][2])
                .append("|\u3000\u3000\u3000\u5185\u529b\uff1a").append(weaponAttributes[weapon][3])
                .append("|\u3000\u3000\u3000\u654f\u6377\uff1a").append(weaponAttributes[weapon][4]).toString();
    }

    /**
     * Clears the description box, then rebuilds ownedWeapons from bag 0 counts for items 50-73 and
     * feeds the packed names to menu.
     */
    private void buildWeaponList() {
        dialog.clear();
        byte item = 50;
        byte slot = 0;
        while (item < 74) {
            ownedWeapons[slot] = -1;
            // Only bag 0's count, column 4, decides ownership; a weapon held only in bag 1 is not
            // listed.
            if (itemStats[item][4] > 0) {
                markOwned(item);
            }
            item++;
            slot++;
        }
        // 去掉空位，把已有的武器排到前面
        byte[] packed = new byte[ownedWeapons.length];
        // from only moves forward, so the compaction keeps order: [-1,1,-1,3] packs to
        // [1,3,-1,-1].
        int from = 0;
        for (int to = 0; to < packed.length; to++) {
            packed[to] = -1;
            for (; from < ownedWeapons.length; from++) {
                if (ownedWeapons[from] > -1) {
                    packed[to] = ownedWeapons[from++];
                    break;
                }
            }
        }
        ownedWeapons = packed;
        String[] names = new String[ownedWeapons.length];
        for (int k = 0; k < names.length; k++) {
            if (ownedWeapons[k] == -1) {
                // Empty slots get a single space so the list keeps a fixed row count.
                names[k] = " ";
            } else {
                names[k] = weaponNames[ownedWeapons[k]];
            }
        }
        menu.setItems(names, 5, 22 + 2, 3, 17);
    }

    private void drawSlotBox(int x, int y) {
        canvas.graphics.setColor(0);
        // The black fill is one pixel larger on every side than the 46 by 31 grid, giving it a
        // border.
        canvas.graphics.fillRect(x - 1, y - 1, 50, 35);
        drawGrid(x, y, 46, 31, 1, 1, 31, 46, 13799758);
    }

    private void markOwned(byte item) {
        // Stores the weapon number at its own index; buildWeaponList later packs these values.
        byte slot = (byte) (itemRow(item) - 50);
        ownedWeapons[slot] = slot;
    }

    /**
     * Same 50-based offset as markOwned, used here to pick the recipe row for an item.
     */
    byte weaponSlot(byte item) {
        return (byte) (itemRow(item) - 50);
    }

    private void drawWeaponScreen() {
        drawCaption(200);
        drawSlotBox(160, 53);
        // Empty slots (-1) draw no icon, matching the blank text box set in updateWeaponScreen.
        if (ownedWeapons[weaponCursor] > -1) {
            canvas.battle.drawWeaponIcon(ownedWeapons[weaponCursor], 185, 68);
        }
        drawMenuFrame(24, 45 + menu.cursor * menu.rowHeight, 1);
        menu.drawRows(73, 45, true, -1);
        // Compares weapon numbers, so the equipped marker follows the entry under weaponCursor,
        // not list order.
        if (canvas.battle.player.stage == ownedWeapons[weaponCursor]) {
            canvas.drawText("\u5df2\u88c5\u5907", 160, 87, 20);
        }
        dialog.draw(0);
        drawLeftSoftKey(5);
        drawRightSoftKey(6);
    }

    private void updateWeaponScreen() {
        // The description is rebuilt only when moveSelection reports a change, not every frame.
        selectionChanged = menu.moveSelection();
        if (selectionChanged) {
            // weaponCursor stays at its earlier value until the first change, so the confirm key
            // may act on entry 0 before any movement.
            weaponCursor = (byte) menu.getIndex();
            if (ownedWeapons[weaponCursor] > -1) {
                dialog.setText(new StringBuffer().append(weaponDescription(ownedWeapons[weaponCursor])).append(weaponStats(ownedWeapons[weaponCursor])).toString(), 30, 214, 254, 184, 75, -2,
                        0, 0);
                dialog.show();
            } else {
                dialog.clear();
            }
        }
        // Equipping an empty slot is ignored; purchased tells other code that the hero's
        // weapon was replaced.
        if (KeyState.wasPressed(0x40020 | 0x10000)) {
            if (ownedWeapons[weaponCursor] > -1) {
                canvas.battle.equipWeapon(ownedWeapons[weaponCursor]);
                purchased = true;
            }
        } else if (KeyState.wasPressed(131072)) {
            // The back key returns to the store when the screen was entered from it, otherwise it
            // leaves the screen.
            if (openedFromStore) {
                cancelSelection();
            } else {
                popState();
            }
        }
    }

    /**
     * Draws two stacked slots 70 pixels apart, each with an icon and an inner 27 by 27 grid.
     */
    private void drawSkillSlots(int x, int y, int iconBase) {
        // 选中的格子隔帧闪烁红框
        if (GameCanvas.frameCounter % 2 == 1 && blink) {
            this.canvas.graphics.setColor(255, 0, 0);
            this.canvas.graphics.fillRect(x - 1, y - 1 + targetSlot * 70, 45, 35);
        }
        for (int row = 0; row < 2; row++) {
            drawGrid(x, y + row * 70, 41, 31, 1, 1, 31, 41, 13799758);
            // Icon numbers count down by 2 per row: iconBase 0 draws icon 21 in row 0 and icon 19
            // in row 1.
            this.canvas.drawSprite(21 - iconBase - row * 2, x + 4, y + 20 + row * 70, 20, 0);
            drawGrid(x + 12, y + 2 + row * 70, 27, 27, 1, 1, 27, 27, 13799758);
        }
    }

    /**
     * Builds a nine-entry table on each call; skill must be 0-8 or indexing throws.
     */
    final String skillDescription(byte skill) {
        return (new String[]{"\u521d\u7ea7\u7684\u8303\u56f4\u653b\u51fb\u6280\u80fd\uff0c\u539f\u5730\u5377\u8d77\u4e00\u9635\u5200\u98ce\u3002",
                "\u521d\u7ea7\u7684\u6d6e\u7a7a\u653b\u51fb\u6280\u80fd\uff0c\u5c06\u654c\u4eba\u6311\u5411\u7a7a\u4e2d\u3002",
                "\u521d\u7ea7\u7684\u8fdc\u7a0b\u653b\u51fb\u6280\u80fd\uff0c\u53d1\u51fa\u5251\u6c14\u4f24\u4eba\u4e8e\u65e0\u5f62\u3002",
                "\u4e2d\u7ea7\u7684\u8303\u56f4\u653b\u51fb\u6280\u80fd\uff0c\u5200\u98ce\u8fde\u7ef5\u4e0d\u65ad\u8fdb\u884c\u653b\u51fb\u3002",
                "\u4e2d\u7ea7\u7684\u6d6e\u7a7a\u653b\u51fb\u6280\u80fd\uff0c\u5c06\u654c\u4eba\u6311\u5411\u7a7a\u4e2d\u4e24\u6b21\u3002",
                "\u4e2d\u7ea7\u7684\u8fdc\u7a0b\u653b\u51fb\u6280\u80fd\uff0c\u53d1\u51fa\u5251\u6c14\u4e00\u5f80\u76f4\u524d\u3002",
                "\u9ad8\u7ea7\u7684\u8303\u56f4\u653b\u51fb\u6280\u80fd\uff0c\u5200\u98ce\u968f\u5fc3\u6240\u6b32\u79fb\u52a8\u653b\u51fb\u3002",
                "\u9ad8\u7ea7\u7684\u6d6e\u7a7a\u653b\u51fb\u6280\u80fd\uff0c\u5c06\u654c\u4eba\u8fde\u7eed\u4e09\u6b21\u6311\u5411\u7a7a\u4e2d\u3002",
                "\u9ad8\u7ea7\u7684\u8fdc\u7a0b\u653b\u51fb\u6280\u80fd\uff0c\u5229\u7528\u5251\u6c14\u6a2a\u626b\u5343\u519b\u3002"})[skill];
    }

/*
 * Runs the bag and skill screens: it keeps two bags of [code, count] pairs, adds and removes items
 * in stacks of up to 99, builds the menu rows for the use, compose and equip pages, and draws
 * whichever page menuMode selects. openItemPanel resets the dialog and cursors, then calls setMode,
 * which calls fillList before drawing the tooltip, because the tooltip reads itemIds, craftProducts
 * or equipRows as fillList just refilled them. The skill page is built by initSkillPage, drawn by
 * drawSkillPage and driven by updateSkillPage. menu, dialog, busy and blink are shared by every page.
 */
    /* skillRowCodes:
     * Maps menu row to skill code: row 0 holds the -127 "empty" marker, and row i (1..9) holds
     * i-1.
     */
    /* skillMask:
     * Bit i set means the skill on menu row i has been learned, so skill code c is tested with bit
     * c+1.
     */
    /* bagItems:
     * Bag 0 slots, each null or a {code, count} pair with the count kept at 99 or below by
     * addItem.
     */
    /* equipRows:
     * In equip mode, row 0 is -127 for the unequip row, and later rows hold indexes into bagItems
     * or -127 for blank rows.
     */
    /* bagSlots:
     * Number of occupied slots per bag, indexed by bag number, kept in step by addItem and
     * removeItem.
     */

    private byte targetSlot;
    private boolean blink;
    Image[] skillIcons;

    byte menuMode;
    byte panelRows;
    byte savedMenuOffset;
    byte savedMenuCursor;
    private String[] actionNames;
    private boolean actionActive;
    byte selectedItem;
    byte useResult;
    private byte actionMode;
    byte[] craftProducts;
    String useMessage;
    byte enteredFrom;
    byte[] actionTypes;
    
    boolean blendDone;

    /**
     * Unlearned skills get a placeholder label, so the list always has one row per skillRowCodes
     * entry.
     */
    private void initSkillPage(){
    	String[] labels=new String[skillRowCodes.length];
    	for( int i=1; i<labels.length; i++){
    		if((skillMask & (1<<i))!=0)
    			labels[i]=skillNames[skillRowCodes[i]];
    		else labels[i]="？？？？";
    	}
    	labels[0]="卸下技能";
		menu.setItems(labels,5,22+2,3,17);
			// The nine thumbnails are loaded on the first visit and kept for later ones.
			if( skillIcons==null){
				skillIcons=new Image[9];
				for( int i=0; i<skillIcons.length; i++)
					skillIcons[i]=canvas.loadImage("/UI/j"+i+".thumb");
			}
			// -127 is negative, so the dialog starts out cleared.
			showSkillInfo((byte)-127);
    }

	private void showSkillInfo(byte code){
		// A negative code is the unequip row, and unlearned skills show nothing either.
		if(code<0)dialog.clear();
		else if((skillMask & (1<<(code+1)))!=0){
			dialog.setText(skillDescription(code),30,214,254,184,75,-2,0,0);
			dialog.show();
		}
		else dialog.clear();
	}

    private void drawSkillPage(){
    	drawCaption(200);
    	drawSkillSlots(160,53,1);
    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
    	menu.drawRows(73,45,true,-1);
		// Equipped skills are stored as code+1, so value v draws thumbnail v-1, and -127 marks an
		// empty slot.
		if( canvas.battle.player.itemIds[0]!=-127){canvas.drawImageAt(skillIcons[canvas.battle.player.itemIds[0]-1],178,60,20,0);canvas.drawText("已装备",158,87,20);}
		else if( canvas.battle.player.itemIds[0] == -127 )canvas.drawTextColor("未装备",158,87,20,0xff0000);
		if( canvas.battle.player.itemIds[1]!=-127){canvas.drawImageAt(skillIcons[canvas.battle.player.itemIds[1]-1],178,130,20,0);canvas.drawText("已装备",158,155,20);}
		else if( canvas.battle.player.itemIds[1] == -127 )canvas.drawTextColor("未装备",158,155,20,0xff0000);

    	dialog.draw(0);
    	if( busy )drawTextPage(120,50,20,20);
       	drawLeftSoftKey(5);
       	drawRightSoftKey(6);
    }

    private void updateSkillPage(){
    	needsRedraw=false;
    	// The cursor moves only while no row is picked and no text page is open, and a move
    	// refreshes the description.
    	if( !blink&&!busy )needsRedraw=menu.moveSelection();
    	if( needsRedraw )showSkillInfo(skillRowCodes[menu.getIndex()]);
		// This first key branch backs out one level at a time: it pages the open text, or drops
		// the picked row, or leaves the page, with enteredFrom choosing how.
		if( KeyState.wasPressed(131072)){
			if( busy )advanceTextPage();
			else if( blink ){blink=false;menu.clearSelected();}
			else {
				dialog.clear();
				if( enteredFrom==0 )popState();
				else if(enteredFrom==1)cancelSelection();
			}
		}else if( KeyState.wasPressed(4100)&&!busy ){
			// While a row is picked, left and right toggle the target slot between 0 and 1.
			if( blink )targetSlot=--targetSlot<0?1:targetSlot;
		}else if( KeyState.wasPressed(8448)&&!busy ){
			if( blink )targetSlot=++targetSlot>1?0:targetSlot;
		}else if( KeyState.wasPressed(0x40020|0x10000) ){
			if( busy )advanceTextPage();
			else if( !blink ){
				// Row 0 (unequip) is always allowed, and other rows need their learned bit.
				if( menu.getIndex()!=0 && (skillMask &(1<<(menu.getIndex())))==0 ){
					setTextPages(canvas.wrapText("未学会的技能！",190),80,100);
					openTextPages();
				}
				else {menu.addSelected();blink=true;}
			}else{
				// Second confirm: row 0 empties the slot, and row 3 stores skillRowCodes[3]+1 = 3,
				// which matches the thumbnail offset used when drawing.
				if(menu.getIndex()==0)canvas.battle.player.itemIds[targetSlot]=-127;
				else canvas.battle.player.itemIds[targetSlot]=(byte) (skillRowCodes[menu.getIndex()]+1);
				// purchased flags that the equipment changed.
				blink=false;menu.clearSelected();purchased=true;
			}
		}
	}

    private void openItemPanel(int rows,int mode){
    	dialog.clear();
    	panelRows=(byte)rows;
    	savedMenuOffset=0;
    	savedMenuCursor=0;
    	setItemMenuMode(mode);
    }

    /**
     * Mode 0 is the top menu, 1 is the use list, 2 is compose, and 3 is equip.
     */
    void setItemMenuMode(int mode){
    	menuMode=(byte)mode;
    	switch(menuMode){
    	case 0:
        	menu.setItems(new String[]{"使用物品","合成物品","装备物品"},4,22+2,3,17);        	break;
        case 1:
        	fillList(panelRows);
        	showItemDescription(itemIds[menu.getIndex()],30,214,254,184,75,-2,3,0);
        	break;
    	case 2:
    		fillList(panelRows);
    		showItemDescription(craftProducts[0],30,214,254,184,75,-2,3,0);
    		break;
    	case 3:
    		fillList(panelRows);
    		// selectedItem becomes the item code under the cursor, or -127 on the unequip row or a
    		// blank row.
    		if( equipRows[menu.getIndex()] == -127 )selectedItem=-127;
    		else selectedItem=bagItems[equipRows[menu.getIndex()]][0];
    		showItemDescription(selectedItem,30,214,254,184,75,-2,3,0);
    		break;
    	default:
        } 
    }

    private void fillList(int rows){
		switch(menuMode){
		case 1:
    		// Empty slots become -127 so that row indexes stay the same as bag slot indexes.
    		for( int i=0; i<bagItems.length; i++ )
    			if( bagItems[i]!=null )itemIds[i]=bagItems[i][0];
    			else itemIds[i]=-127;
    		menu.setByteItems(itemIds,rows,22+2,3,17);
    		// Restores the scroll offset and cursor saved in savedMenuOffset and savedMenuCursor, which openItemPanel
    		// zeroes.
    		menu.offset=savedMenuOffset;menu.cursor=savedMenuCursor;
			break;
		case 2:
			buildComposeSlots();
			break;
		case 3:
			equipRows[0]=-127;
			int j=1;
			// equipable items have codes 23..32
			for( int i=0; i<bagItems.length; i++)
				if(bagItems[i]!=null && bagItems[i][0]>22&& bagItems[i][0]<33)
					equipRows[j++]=(byte)i;
			// Rows left over after the matches are padded with -127 and an empty label.
			for( ;j<equipRows.length; j++)
				equipRows[j]=-127;
			String[] labels=new String[equipRows.length];
			labels[0]="卸下物品";
			for( int i=1; i<equipRows.length; i++)
				if( equipRows[i]!=-127 )
					labels[i]=nameOf(bagItems[equipRows[i]][0]);
				else labels[i]="";
				menu.setItems(labels,rows,22+2,3,17);
				break;
			default:
		}
	}

    // addResult: -2 nothing to add, -1 no free slot, 2 stack overflow not stored, 0 stored
    void addItem(byte bag,byte code,short num,boolean one){
    	blendDone=false;
    	// Example: 10 more of a code whose stack holds 95, with one false, sets that stack to 99
    	// and puts {code, 6} in a free slot.
    	if( num==0 ){addResult=-2;return;}
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=boxItems;break;
    	default:addResult=-2;return;
    	}
    	short count=num;
    	addResult=-1; // not added yet
    	for( int i=0; i<bs.length; i++ ){
    		// Only the first stack of this code that is below 99 is topped up.
    		if( bs[i]!=null && bs[i][0]==code && bs[i][1]<99 ){
				addResult=2;
				if( bs[i][1]+count>99 ){
					// When one is true, the method returns with addResult 2 and leaves the bag
					// unchanged.
					if( !one ){// the overflow goes to a free slot
						count=(short)(bs[i][1]+count-99);
						for( int j=0; j<bs.length; j++ ){
							if( bs[j]==null ){
								bs[i][1]=99;
								bs[j]=new byte[]{code,(byte)count};
								bagSlots[bag]++;
								addResult=0;
								break;
							}
						}
						// If no slot is free, the stack keeps its old count and addResult stays 2.
						break;
					}else return;
				}
				count+=bs[i][1];
				bs[i][1]=(byte)count;
				addResult=0;
				break;
			}
    	}
    	// With no stack to top up, the whole amount goes into the first null slot, or addResult
    	// stays -1 when the bag is full.
    	if( addResult==-1 )
        	for( int j=0; j<bs.length; j++ ){
				if( bs[j]==null ){
					bs[j]=new byte[]{code,(byte)count};
					bagSlots[bag]++;
					addResult=0;
					break;
				}
        	}
    	if( addResult==0 ){
        	switch(bag){
        	// The per-code total in itemStats rises by the full num, even when it was split over
        	// two stacks.
        	case 0:itemStats[itemRow(code)][4]+=num;break;
        	case 1:itemStats[itemRow(code)][5]+=num;break;
    		default:return;
        	}
    	}
    	// blendDone marks that the add failed without an early return.
    	if(addResult==-1||addResult==2)blendDone=true;
    }

    private void removeItem(byte bag,byte slot,byte num){
    	addResult=-1;
    	byte lost=-127;
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=boxItems;break;
    	default:return;
    	}
    	byte code=bs[slot][0];
    	if(bs[slot]!=null){
    		// lost is how many more were asked for than this stack holds: removing 5 from a stack
    		// of 3 gives lost 2.
    		lost=(byte)(num-bs[slot][1]);
    		bs[slot][1]-=num;
    		addResult=0;
    		// An emptied slot is freed, and a bag-0 item is unequipped when its total would drop
    		// below one.
    		if(bs[slot][1]<1){
        		if( bag==0 ){
        			if( itemStats[itemRow(bs[slot][0])][6]>-1 && itemRow(bs[slot][0])<38&&
        					itemStats[itemRow(bs[slot][0])][4]-num<1 )
            			canvas.battle.clearSkillSlot(bs[slot][0]);
        		}
        		bs[slot]=null;
        		bagSlots[bag]--;addResult=2;
        	}
    		// the rest is taken from another stack of the same item
    		if(lost>0){
    			removeItem(bag,findItemSlot(code,bag),lost);
    			// The recursive call subtracts lost from the totals itself, so only the remainder
    			// is subtracted here.
    			num-=lost;
    		}
    	}
		if(addResult==2||addResult==0){
    		switch(bag){
    		case 0:itemStats[itemRow(code)][4]-=num;
	    		// While a pending event of type 0 is active, removals of the codes it lists also
	    		// lower their counts in taskProgress.
	    		if( taskTargets!=null && taskTargets[0]==0 ){
	    			for( int i=1; i<taskTargets.length; i+=2 )
	    				if( code==taskTargets[i] )
	    					taskProgress[i+1]-=num;
	    		}
    			break;
    		case 1:itemStats[itemRow(code)][5]-=num;break;
    		default:return;
        	}
    	}
    }

    private void compactList(byte bag){
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=boxItems;break;
    	default:return;
    	}
    	int next=0;
    	// Pulls the next non-null entry up into each null slot while keeping order: [A, null,
    	// null, B] becomes [A, B, null, null].
    	for( int i=0; i<bs.length-1; i++ ){
    		if( bs[i]==null ){
    			for( next=i+1; next<bs.length && bs[next]==null; next++ );
    			if( next==bs.length )return; // nothing to be moved up here
    			else{
    				bs[i]=bs[next];
    				bs[next]=null;
    			}
    		}
    	}
    }

    /**
     * Returns the first slot holding code id, or -1.
     */
    byte findItemSlot(int code,byte bag){
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=boxItems;break;
    	}
    	for( int i=0; i<bs.length; i++ ){
    		if( bs[i]!=null && bs[i][0]==code )return (byte)i;
    	}
    	return -1;
    }

    private void drawItemPanel(){
    	switch(menuMode){
    	case 0:
        	canvas.drawImageAt(background,40,80,33,0);
        	drawCaption(120);
        	drawMenuFrame(15+4,160+menu.cursor*menu.rowHeight,0);
        	menu.drawRows(120,160,false,-1);
        	if( busy )drawTextPage(100,50,20,20);
           	drawLeftSoftKey(5);
           	drawRightSoftKey(6);
           	break;
    case 1:
    	drawCaption(200);
    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
    	menu.drawRows(73,45,true,-1);
    	drawGrid(160,45+8,41,32,1,1,32,41,0xd2914e);
    	if( bagItems[menu.getIndex()]!= null ){
    		drawItemIcon(itemIds[menu.getIndex()],181,45+25);
    		canvas.drawText(""+bagItems[menu.getIndex()][1],181,45+42,17);
    	}
    	// Shows the occupied slots against the capacity, for example 7/20.
    	canvas.drawText(""+bagSlots[0]+"/"+bagSize,180,200,33);

    	dialog.draw(0);
    	if( busy ){
    		drawBackdrop(100);
    		if( !actionActive ){
    			int offset=80;
    			// Three action labels are spaced 50 pixels apart, and other counts 80.
    			if( actionNames.length==3 )offset=50;
    			drawMenuFrame(54+actionCursor*offset,135,2);
    			for(int i=0;i<actionNames.length;i++)
    				canvas.drawText(actionNames[i],60+i*offset,135,20);
    		}else{
    			switch(actionTypes[actionCursor]){
    			case 0:
    				switch(actionMode){
    				case 0:
    					canvas.drawText("确定使用吗？",120,133,17);
    					break;
    				case 1:
						// useResult 0 means the item could not be used, 1 that it was used, and 2
						// that its effect is already active, with useMessage giving the detail.
						if( useResult==0 ){canvas.drawText("无法使用。"+useMessage,120,133,17);}
						else if(useResult==1){
			    			canvas.drawText("使用成功。",120,123,17);
			    			canvas.drawText(useMessage,120,143,17);
						}
						else if(useResult==2){
							canvas.drawText("效果已存在，",120,123,17);
							canvas.drawText("请稍后使用！",120,143,17);
						}
						break;
    				default:
    				}break;
    			case 1:
    				switch(actionMode){
    				case 0:
    					drawItemSlot(itemIds[menu.getIndex()],50,150);
    					break;
    				case 1:
    					canvas.drawText("确定丢弃吗？",120,133,17);
    					break;
    				case 2:
    					canvas.drawText("丢弃成功。",120,133,17);
    					break;
    				case 3:
    					canvas.drawText("已装备武器至少剩一把。",120,133,17);
    					break;
    				default:
    				}
    			default:
    			}
    		}
    	}
       	drawLeftSoftKey(5);
       	drawRightSoftKey(6);
    	break;
    case 2:
		// detailState 0 draws the recipe list, and 1 draws the selected item's name and costs.
		if( detailState==0 ){
	    	drawCaption(200);
	    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
	    	menu.drawRows(73,45,true,-1);
	    	drawGrid(160,45+8,41,32,1,1,32,41,0xd2914e);
			drawItemIcon(craftProducts[menu.getIndex()],181,45+25);
			dialog.draw(0);
		}else if( detailState==1 ){
			canvas.drawText(itemNames[craftProducts[menu.getIndex()]],120,50,65);
			drawCosts(40,60);
		}
		if( busy ){
			drawTextPage(100,30,20,20);
			// The item slot is drawn over the text page only when no detail lines are set.
			if(detailLines==null)
				drawItemSlot(craftProducts[menu.getIndex()],50,150);
		}
       	drawLeftSoftKey(5);
       	drawRightSoftKey(6);
		break;
    case 3:
    	drawCaption(200);
    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
    	menu.drawRows(73,45,true,-1);
    	drawSkillSlots(160,53,7);
    	// The count drawn beside each equipped item is its bag total from itemStats.
    	if( canvas.battle.player.quickItems[0]!=-127){drawItemIcon(canvas.battle.player.quickItems[0],185,69);canvas.drawText("已装备x"+itemStats[canvas.battle.player.quickItems[0]][4],150,87,20);}
    	else if(canvas.battle.player.quickItems[0] == -127 )canvas.drawTextColor("未装备",158,87,20,0xff0000);
    	if( canvas.battle.player.quickItems[1]!=-127){drawItemIcon(canvas.battle.player.quickItems[1],185,139);canvas.drawText("已装备x"+itemStats[canvas.battle.player.quickItems[1]][4],150,155,20);}
    	else if(canvas.battle.player.quickItems[1] == -127 )canvas.drawTextColor("未装备",158,155,20,0xff0000);
    	dialog.draw(0);
    	if( busy )drawTextPage(100,50,20,20);
       	drawLeftSoftKey(5);
       	drawRightSoftKey(6);
    	break;
    	}
    }

/*
 * Drives the inventory screens. The first screen has a top menu, a bag list with per-item actions,
 * a quantity or detail list, and an equipment pane. A second tab moves or drops items between the
 * bag and the storage box. Each handler reads the key state once and walks small state machines
 * built from busy, actionActive, actionMode, detailState, dropMode and blink, so several presses
 * in a row are needed to finish one action. Item rows are [id, count] pairs that are copied into
 * flat id arrays for ItemList. After any removal the code calls compactList and then fillList or
 * refreshBoxList. It saves offset and cursor into savedMenuOffset/savedMenuCursor first, and sets purchased whenever the
 * inventory or the equipment changed.
 */
  /* busy:
   * True while a popup, an action list or a quantity prompt is open. While it is set, the movement
   * keys stop scrolling the main list and instead drive the popup.
   */
  /* maxChapter:
   * loadQuestListLabels shows an entry only if its first index is at most this value. showTipOnce is
   * called only when it is above 0.
   */
  /* purchased:
   * Set to true after every change to the bag, the storage box or the equipment slots.
   */
  /* tradeCount:
   * Amount passed to removeItem, addItem, craft and isLastEquippedWeapon. It is reset to 1 whenever a
   * quantity choice starts.
   */
  /* targetSlot:
   * In equipment mode this toggles between 0 and 1 and picks quickItems[0] or quickItems[1].
   */
  /* blink:
   * In equipment mode this is true once a row has been marked with addSelected. The next confirm
   * then equips or unequips.
   */
  /* bagItems:
   * Bag rows as [itemId, count]. A null row is an empty slot and gets no action popup.
   */
  /* equipRows:
   * In equipment mode this maps a list row to a bagItems index. The value -127 marks a row with no
   * item.
   */
  /* savedMenuOffset:
   * Saved list offset and cursor (with savedMenuCursor), kept so the scroll position can be restored after
   * the list is rebuilt.
   */
  /* actionCursor:
   * Index into actionNames and actionTypes. It is clamped to the range 0..length-1 and does not
   * wrap.
   */
  /* useResult:
   * Result of useConsumable: 1 means the item was consumed and 2 means it did not apply.
   * Values 1 or 4 trigger a list refresh, and 3 makes the back key close the popup.
   */
  /* boxItems:
   * Storage box rows as [itemId, count], with null for an empty slot.
   */
  /* actionMode:
   * Step within a multi-press action. 0 is the first prompt, 1 is the confirmation, and 2 or 3
   * mean the action is finished and the next confirm closes it.
   */
  /* enteredFrom:
   * Records how equipment mode was entered: 0 from the top menu, 2 from the bag. On back, 1 calls
   * setMode(1, 0) instead.
   */
  /* detailState:
   * In mode 2, 0 means browsing the list and 1 means a row is open with its quantity list.
   */

  byte optionCursor;
  boolean dropMode;
  byte[] boxIds;

	/**
	 * Scrolls the active list unless a popup or marked row blocks it, and redraws the tooltip if
	 * the selection moved. It then handles at most one key, because the key checks form one
	 * else-if chain and the first held mask wins.
	 */
	private void handleItemPanelInput() {
		needsRedraw = false;
		if (!busy) {
			// In equipment mode the list scrolls only while no row is pending. In mode 2 it
			// scrolls only while detailState is 0.
			if (menuMode == 3) {
				if (menu.pendingIndex == -1)
					needsRedraw = menu.moveSelection();
			} else if (menuMode == 2) {
				if (detailState == 0)
					needsRedraw = menu.moveSelection();
			} else {
				needsRedraw = menu.moveSelection();
			}
		}

		if (needsRedraw) {
			switch (menuMode) {
			case 1:
				showItemDescription(itemIds[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
				break;
			case 2:
				showItemDescription(craftProducts[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
				break;
			case 3:
				// Equipment rows resolve their item through equipRows. For example, if
				// equipRows[row] is 4, the tooltip shows bagItems[4][0], and an empty row passes
				// -127.
				if (equipRows[menu.getIndex()] == -127) {
					selectedItem = -127;
				} else {
					selectedItem = bagItems[equipRows[menu.getIndex()]][0];
				}
				showItemDescription(selectedItem, 30, 214, 254, 184, 75, -2, 3, 0);
				break;
			default:
				break;
			}
		}

		// This branch and the next are the same handlers with step +1 and -1. In equipment mode
		// with a pending row of 0, either key flips the target slot.
		if (KeyState.wasPressed(4100) || KeyState.isRepeatFired(4100, 5)) {
			if (menuMode == 3) {
				if (menu.pendingIndex == -1) {
					setSlot(selectedItem);
				} else if (menu.pendingIndex == 0) {
					targetSlot = (byte) (targetSlot == 0 ? 1 : 0);
				}
			} else if (menuMode == 2) {
				if (detailState == 1 && busy) {
					// The quantity in mode 2 is bounded by 10. In the bag it is bounded by the
					// stack count in bagItems[row][1].
					stepQuantity(1, 10);
				}
			} else if (menuMode == 1) {
				if (busy && actionTypes[actionCursor] == 1 && actionMode == 0)
					stepQuantity(1, bagItems[menu.getIndex()][1]);
			}
		} else if (KeyState.wasPressed(8448) || KeyState.isRepeatFired(8448, 5)) {
			if (menuMode == 3) {
				if (menu.pendingIndex == -1) {
					setSlot(selectedItem);
				} else if (menu.pendingIndex == 0) {
					targetSlot = (byte) (targetSlot == 0 ? 1 : 0);
				}
			} else if (menuMode == 2) {
				if (detailState == 1 && busy) {
					stepQuantity(-1, 10);
				}
			} else if (menuMode == 1) {
				if (busy && actionTypes[actionCursor] == 1 && actionMode == 0)
					stepQuantity(-1, bagItems[menu.getIndex()][1]);
			}
		} else if (KeyState.wasPressed(16400)) {
			// The action cursor stops at the ends. At 0 another press stays at 0, and with three
			// actions the highest index is 2.
			if (busy && !actionActive)
				actionCursor = --actionCursor < 0 ? (byte) 0 : actionCursor;
		} else if (KeyState.wasPressed(32832)) {
			if (busy && !actionActive)
				actionCursor = ++actionCursor > actionNames.length - 1 ? (byte) (actionNames.length - 1) : actionCursor;
		} else if (KeyState.wasPressed(0x40020|0x10000)) {
			if (!busy) {
				switch (menuMode) {
				case 0:
					switch (menu.getIndex()) {
					case 0:
						savedMenuOffset = 0;
						savedMenuCursor = 0;
						setItemMenuMode(1);
						break;
					case 1:
						// showTipOnce(6) runs before the mode change, and only once maxChapter is
						// above 0.
						if (maxChapter > 0)
							showTipOnce(6);
						setItemMenuMode(2);
						detailState = 0;
						break;
					case 2:
						if (maxChapter > 0)
							showTipOnce(7);
						setItemMenuMode(3);
						enteredFrom = 0;
						break;
					default:
						break;
					}
					break;
				case 1:
					if (bagItems[menu.getIndex()] != null) {
						busy = true;
						initOptions(bagItems[menu.getIndex()][0]);
						actionCursor = 0;
					}
					break;
				case 2:
					if (detailState == 0) {
						detailState = 1;
						materialList = null;
						materialList = new ItemList();
						// Rebuilds the quantity list from blendTable[row][0] for the opened row.
						materialList.setByteItems(blendTable[menu.getIndex()][0], 8, 20 + 2, 0, 20);
					} else if (detailState == 1) {
						// The second confirm opens the amount prompt at 1. A third confirm, in the
						// busy branch, calls craft(tradeCount).
						tradeCount = 1;
						busy = true;
					}
					break;
				case 3:
					if (!blink) {
						// Row 0 can always be marked because confirming it unequips. Other rows
						// need a real item, meaning equipRows is not -127.
						if (menu.getIndex() == 0 || equipRows[menu.getIndex()] != -127) {
							menu.addSelected();
							blink = true;
						}
					} else {
						// Row 0 empties the chosen slot (setting it to -127) and reports the old
						// item or that nothing was equipped. Any other row puts
						// bagItems[equipRows[row]][0] into the slot.
						switch (targetSlot) {
						case 0:
							if (menu.getIndex() == 0) {
								if (canvas.battle.player.quickItems[0] == -127)
									setTextPages(canvas.wrapText("未装备任何物品。", 190), 30, 30);
								else
									setTextPages(
											canvas.wrapText(
													new StringBuffer().append("已卸下")
															.append(this.itemNames[canvas.battle.player.quickItems[0]])
															.append("。").toString(),
													190),
											30, 30);
								// Only unequipping clears the mark. After equipping, the row stays
								// marked and blink stays true.
								blink = false;
								menu.clearSelected();
								canvas.battle.player.quickItems[0] = -127;
							} else {
								canvas.battle.player.quickItems[0] = bagItems[equipRows[menu.getIndex()]][0];
								setTextPages(canvas.wrapText(
										new StringBuffer().append("已装备").append(this.itemNames[canvas.battle.player
												.quickItems[0]]).append("。").toString(),
										190), 30, 30);
							}
							break;
						case 1:
							if (menu.getIndex() == 0) {
								if (canvas.battle.player.quickItems[1] == -127)
									setTextPages(canvas.wrapText("未装备任何物品。", 190), 30, 30);
								else
									setTextPages(
											canvas.wrapText(
													new StringBuffer().append("已卸下")
															.append(this.itemNames[canvas.battle.player.quickItems[1]])
															.append("。").toString(),
													190),
											30, 30);
								blink = false;
								menu.clearSelected();
								canvas.battle.player.quickItems[1] = -127;
							} else {
								canvas.battle.player.quickItems[1] = bagItems[equipRows[menu.getIndex()]][0];
								setTextPages(canvas.wrapText(
										new StringBuffer().append("已装备").append(this.itemNames[canvas.battle.player
												.quickItems[1]]).append("。").toString(),
										190), 30, 30);
							}
							break;
						default:
							break;
						}
						purchased = true;
						// Both outcomes set a message with setTextPages, so openTextPages is
						// called after either one.
						openTextPages();
					}
					break;
				default:
					break;
				}
			} else {
				switch (menuMode) {
				case 1:
					if (!actionActive) {
						// First confirm on an action: type 0 uses the item, type 1 opens an amount
						// prompt, and type 2 jumps straight to equipment mode.
						switch (actionTypes[actionCursor]) {
						case 0:
							if (bagItems[menu.getIndex()] != null) {
								actionMode = 0;
								actionActive = true;
							}
							break;
						case 1:
							if (bagItems[menu.getIndex()] != null) {
								actionMode = 0;
								tradeCount = 1;
								actionActive = true;
							}
							break;
						case 2:
							// The bag scroll is saved before setMode so the item can still be
							// found from offset plus cursor. enteredFrom 2 makes back return to the
							// bag.
							this.savedMenuOffset = this.menu.offset;
							this.savedMenuCursor = this.menu.cursor;
							setItemMenuMode(3);
							selectItemOfType(itemIds[this.savedMenuOffset + this.savedMenuCursor]);
							enteredFrom = 2;
							actionActive = false;
							busy = false;
							break;
						default:
							break;
						}
					} else {
						switch (actionTypes[actionCursor]) {
						case 0:
							switch (actionMode) {
							case 0:
								// Advancing actionMode before the check means the next confirm
								// (case 1) closes the popup whatever the outcome.
								actionMode = 1;
								useConsumable(GameConfig.itemRow(itemIds[menu.getIndex()]),
										(byte) menu.getIndex());
								// Only results 1 and 4 changed the bag, so only they rebuild the
								// list and tooltip and keep the scroll.
								if (useResult == 1 || useResult == 4) {
									savedMenuOffset = menu.offset;
									savedMenuCursor = menu.cursor;
									fillList(5);
									showItemDescription(itemIds[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
									purchased = true;
								}
								break;
							case 1:
								actionActive = false;
								advanceTextPage();
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (actionMode) {
							case 0:
								actionMode = 1;
								break;
							case 1:
								// If isLastEquippedWeapon holds, nothing is removed and the step jumps
								// to 3. Otherwise tradeCount units leave the row, the bag is
								// compacted and the list is refilled.
								if (isLastEquippedWeapon(itemIds[menu.getIndex()], tradeCount)) {
									actionMode = 3;
									break;
								}
								actionMode = 2;
								removeItem((byte) 0, (byte) menu.getIndex(), tradeCount);
								compactList((byte) 0);
								savedMenuOffset = menu.offset;
								savedMenuCursor = menu.cursor;
								fillList(5);
								showItemDescription(itemIds[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
								purchased = true;
								break;
							case 2:
							case 3:
								actionActive = false;
								busy = false;
								break;
							default:
								break;
							}
							break;
						case 2:
							setItemMenuMode(3);
							enteredFrom = 2;
							break;
						default:
							break;
						}
					}
					break;
				case 2:
					// While text pages are shown, confirm only closes them. Otherwise it completes
					// the purchase with the chosen amount.
					if (detailLines != null) {
						advanceTextPage();
					} else if (detailState == 1) {
						craft(tradeCount);
					}
					break;
				case 3:
					advanceTextPage();
					break;
				default:
					break;
				}
			}
		} else if (KeyState.wasPressed(131072)) {
			if (!busy) {
				if (!actionActive) {
					switch (menuMode) {
					case 0:
						popState();
						break;
					case 1:
						setItemMenuMode(0);
						break;
					case 2:
						if (detailState == 0)
							setItemMenuMode(0);
						else if (detailState == 1)
							detailState = 0;
						break;
					case 3:
						// Back from a marked row 0 only removes the mark. Otherwise it leaves
						// equipment mode to wherever enteredFrom says it was entered from.
						if (blink && menu.getIndex() == 0) {
							blink = false;
							menu.clearSelected();
						} else {
							blink = false;
							if (enteredFrom == 0) {
								setItemMenuMode(0);
							} else if (enteredFrom == 1) {
								setMode((byte) 1, (byte) 0);
							} else if (enteredFrom == 2) {
								setItemMenuMode(1);
							}
						}
						break;
					default:
						break;
					}
				}
			} else {
				// With an action in progress, back only cancels that action and keeps the action
				// list open. Without one, or when useResult is 3, it closes the popup.
				if (useResult == 3) {
					advanceTextPage();
				} else {
					if (!actionActive) {
						advanceTextPage();
					} else {
						actionActive = false;
					}
				}
			}
		}
	}


  /**
   * Nothing happens unless the player's HP (hpCurrent[0]) is at least 1 and the id is from 0 to 37
   * with itemStats[id][6] not -127. Categories 33-35 test player.applyStatus and the others test
   * battle.applyItemFlags. For example, id 30 of category 34 calls applyStatus(itemStats[30][6]). If that
   * is true, useMessage becomes feedbackTexts[7] and one unit leaves the slot.
   */
  void useConsumable(int itemId, byte slot) {
    useMessage = "";
    useResult = 0;
    if (canvas.battle.player.hpCurrent[0] < 1) {
      return;
    }
    if (itemId > -1 && this.itemStats[itemId][6] != -127 && itemId < 38) {
      boolean applied;
      if ((this.itemStats[itemId][0] > 32) && (this.itemStats[itemId][0] < 36)) {
        applied = canvas.battle.player.applyStatus(this.itemStats[itemId][6]);
      } else {
        applied = canvas.battle.applyItemFlags(this.itemStats[itemId][6]);
      }
      if (applied) {
        this.useMessage = GameConstants.feedbackTexts[itemId - 23];
        this.useResult = 1;
        removeItem((byte) 0, slot, (byte) 1);
        compactList((byte) 0);
      } else if (this.itemStats[itemId][0] == 36) {
        this.useMessage = "体力已到上限。";
      } else if (this.itemStats[itemId][0] == 37) {
        this.useMessage = "内力已到上限。";
      } else {
        this.useResult = 2;
      }
    }
  }

  private void openStorage() {
    openItemPanel(7, 1);
    refreshBoxList();
  }

  /**
   * Copies storage ids into boxIds, writing -127 for empty rows. boxIds must be at least
   * as long as boxItems. The list is created on first use and then refilled from that cache.
   */
  private void refreshBoxList() {
    for (int index = 0; index < this.boxItems.length; index++) {
      if (this.boxItems[index] != null) {
        this.boxIds[index] = this.boxItems[index][0];
      } else {
        this.boxIds[index] = -127;
      }
    }
    if (storageList == null) {
      storageList = new ItemList();
    }
    // keep the scroll position while the list is rebuilt
    savedMenuOffset = storageList.offset;
    savedMenuCursor = storageList.cursor;
    storageList.setByteItems(boxIds, 7, 22+2, 3, 17);
    storageList.offset = savedMenuOffset;
    storageList.cursor = savedMenuCursor;
  }


  /**
   * Draws the two tab titles 100 px apart, with the frame under selectedBag. It then draws that
   * list, the selected item's sprite and count, and used/capacity. A popup shows either the
   * quantity slot (dropMode) or the two options.
   */
  private void drawStorageScreen() {
    drawCaption(65);
    drawMenuFrame(50 + this.selectedBag * 100, 40, 2);
    for (int index = 0; index < this.bagNames.length; index++) {
      this.canvas.drawText(this.bagNames[index], 50 + (index * 100), 40, 20);
    }
    switch (selectedBag) {
    case 0:
      this.drawMenuFrame(24, 94 + (this.menu.cursor * this.menu.rowHeight), 1);
      this.menu.drawRows(73, 94, true, -1);
      drawGrid(150, 104, 41, 32, 1, 1, 32, 41, 13799758);
      if (this.bagItems[this.menu.getIndex()] != null) {
        this.drawItemIcon(this.itemIds[this.menu.getIndex()], 171, 121);
        canvas.drawText(new StringBuffer().append("").append(this.bagItems[this.menu.getIndex()][1]).toString(),
            171, 138, 17);
      }
      //容量
      canvas.drawText(new StringBuffer().append(bagSlots[0]).append("/").append(bagSize).toString(), 170, 250,
          33);
      break;
    case 1:
      this.drawMenuFrame(24, 94 + (this.storageList.cursor * this.storageList.rowHeight), 1);
      this.storageList.drawRows(73, 94, true, -1);
      drawGrid(150, 104, 41, 32, 1, 1, 32, 41, 13799758);
      if (this.boxItems[this.storageList.getIndex()] != null) {
        this.drawItemIcon(this.boxIds[this.storageList.getIndex()], 171, 121);
        canvas.drawText(new StringBuffer().append("").append(this.boxItems[this.storageList.getIndex()][1])
            .toString(), 171, 138, 17);
      }
      canvas.drawText(new StringBuffer().append(this.bagSlots[1]).append("/").append(this.bonusCount).toString(),
          170, 250, 33);
      break;
    default:
      break;
    }
    if (this.busy) {
      this.drawTextPage(100, 30, 20, 20);
      if (this.detailLines == null) {
        if (this.dropMode) {
          switch (selectedBag) {
          case 0:
            this.drawItemSlot(this.bagItems[this.menu.getIndex()][0], 50, 150);
            break;
          case 1:
            this.drawItemSlot(this.boxItems[this.storageList.getIndex()][0], 50, 150);
            break;
          default:
            break;
          }
        } else {
          // The frame x is (240 - 100) / 2 = 70 and y is 126 + optionCursor * 24. This puts the
          // frame on the rows at 126 and 150 where the two options are drawn.
          this.drawMenuFrame((240 - (5 * 20)) / 2, 126 + (this.optionCursor * (22+2)), 1);
          canvas.drawText(this.moveOptions[selectedBag], 120, 126, 17);
          canvas.drawText(this.moveOptions[2], 120, 126 + (22+2), 17);
        }
      }
    }
    drawLeftSoftKey(5);
    drawRightSoftKey(6);
  }

  /**
   * Handles the storage tab. While no popup is open, one key pair switches between bag (0) and box
   * (1). Otherwise the up/down pair changes the quantity or the highlighted option.
   */
  private void handleStorageInput() {
	if (!busy) {
		switch (selectedBag) {
		case 0:
			menu.moveSelection();
			break;
		case 1:
			storageList.moveSelection();
			break;
		default:
			break;
		}
	}

	if (KeyState.wasPressed(16400)) {
		if (!busy)
			selectedBag = --selectedBag < 0 ? (byte) 0 : selectedBag;
	} else if (KeyState.wasPressed(32832)) {
		if (!busy)
			selectedBag = ++selectedBag > 1 ? (byte) 1 : selectedBag;
	} else if (KeyState.wasPressed(4100) || KeyState.isRepeatFired(4100, 5)) {
		if (busy && this.dropMode) {
			switch (selectedBag) {
			case 0:
				if (actionMode == 0)
					stepQuantity(1, bagItems[menu.getIndex()][1]);
				break;
			case 1:
				if (actionMode == 0)
					stepQuantity(1, boxItems[storageList.getIndex()][1]);
				break;
			default:
				break;
			}
		} else if (busy) {
			// The highlighted option cycles over indices 0..moveOptions.length-2. With three
			// strings it toggles between 0 and 1, and decrementing from 0 wraps to 1.
			this.optionCursor = --this.optionCursor < 0 ? (byte) (this.moveOptions.length - 2)
					: this.optionCursor;
		}
	} else if (KeyState.wasPressed(8448) || KeyState.isRepeatFired(8448, 5)) {
		if (busy && this.dropMode) {
			switch (selectedBag) {
			case 0:
				if (actionMode == 0)
					stepQuantity(-1, bagItems[menu.getIndex()][1]);
				break;
			case 1:
				if (actionMode == 0)
					stepQuantity(-1, boxItems[storageList.getIndex()][1]);
				break;
			default:
				break;
			}
		} else if (busy) {
			this.optionCursor = ++this.optionCursor > this.moveOptions.length - 2 ? (byte) 0
					: this.optionCursor;
		}
	} else if (KeyState.wasPressed(0x10000|0x40020)) {
		// The first confirm opens a popup for a non-empty row. Inside it, one confirm enters
		// dropMode at quantity 1, and the next one runs option 0 (move) or option 1 (drop).
		if (!busy) {
			switch (selectedBag) {
			case 0:
				if (bagItems[menu.getIndex()] != null)
					openTextPages();
				break;
			case 1:
				if (this.boxItems[this.storageList.getIndex()] != null)
					openTextPages();
				break;
			default:
				break;
			}
		} else if (this.dropMode) {
			switch (this.optionCursor) {
			case 0:
				// move the item between bag and storage box
				switch (this.selectedBag) {
				case 0:
					// The item is added to the other container first and removed from its source
					// only when addResult is 0. A full target therefore leaves the source
					// unchanged.
					if (isLastEquippedWeapon(itemIds[this.menu.getIndex()], tradeCount)) {
						setTextPages(canvas.wrapText("已装备武器不能存放到储物箱。", 190), 30, 30);
						openTextPages();
					} else {
						addItem((byte) 1, bagItems[this.menu.getIndex()][0], (short) tradeCount, false);
						if (this.addResult == 0) {
							removeItem((byte) 0, (byte) this.menu.getIndex(), tradeCount);
							compactList((byte) 0);
							advanceTextPage();
							this.purchased = true;
						} else if (this.addResult == -1 || this.addResult == 2) {
							setTextPages(new String[] { "储物箱空间不足。" }, 30, 30);
							openTextPages();
						}
					}
					break;
				case 1:
					addItem((byte) 0, this.boxItems[this.storageList.getIndex()][0], (short) tradeCount, false);
					if (this.addResult == 0) {
						removeItem((byte) 1, (byte) this.storageList.getIndex(), tradeCount);
						compactList((byte) 1);
						advanceTextPage();
						this.purchased = true;
					} else if (this.addResult == -1 || this.addResult == 2) {
						setTextPages(new String[] { "背包空间不足。" }, 30, 30);
						openTextPages();
					}
					break;
				default:
					break;
				}
				// Both lists are rebuilt and dropMode is cleared even when the move failed.
				refreshBoxList();
				this.savedMenuOffset = this.menu.offset;
				this.savedMenuCursor = this.menu.cursor;
				fillList(7);
				this.dropMode = false;
				break;
			case 1:
				// drop the item after a confirmation
				switch (this.selectedBag) {
				// Dropping from the bag takes three confirms: ask, then remove (unless
				// isLastEquippedWeapon blocks it), then close. The box version skips the stock check.
				case 0:
					switch (this.actionMode) {
					case 0:
						setTextPages(new String[] { "确定丢弃吗？" }, 30, 30);
						openTextPages();
						this.actionMode = 1;
						break;
					case 1:
						if (isLastEquippedWeapon(itemIds[this.menu.getIndex()], tradeCount)) {
							setTextPages(canvas.wrapText("已装备武器至少剩一把。", 190), 30, 30);
						} else {
							removeItem((byte) 0, (byte) this.menu.getIndex(), tradeCount);
							compactList((byte) 0);
							this.savedMenuOffset = this.menu.offset;
							this.savedMenuCursor = this.menu.cursor;
							fillList(7);
							setTextPages(new String[] { "丢弃成功。" }, 30, 30);
							this.purchased = true;
						}
						openTextPages();
						this.actionMode = 2;
						break;
					case 2:
						this.dropMode = false;
						if (this.busy)
							advanceTextPage();
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (this.actionMode) {
					case 0:
						setTextPages(new String[] { "确定丢弃吗？" }, 30, 30);
						openTextPages();
						this.actionMode = 1;
						break;
					case 1:
						removeItem((byte) 1, (byte) this.storageList.getIndex(), tradeCount);
						compactList((byte) 1);
						refreshBoxList();
						setTextPages(new String[] { "丢弃成功。" }, 30, 30);
						openTextPages();
						this.actionMode = 2;
						this.purchased = true;
						break;
					case 2:
						this.dropMode = false;
						if (this.busy)
							advanceTextPage();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} else if (this.detailLines == null) {
			this.dropMode = true;
			tradeCount = 1;
			this.actionMode = 0;
		} else {
			advanceTextPage();
		}
	} else if (KeyState.wasPressed(131072)) {
		if (!busy) {
			popState();
		} else {
			advanceTextPage();
		}
		// The back key always leaves dropMode, whether it closed a popup or left the tab.
		dropMode = false;
	}
  }


  /**
   * Each entry of entries[menuPhase] is a [column, row] pair into taskStates and taskNames. For
   * example, entry {2, 5} with maxChapter 1 is shown as placeholder question marks. With maxChapter
   * 2 it is shown only if taskStates[2][5][4] is not 0.
   */
  private void loadQuestListLabels() {
    String[] items = new String[entries[this.menuPhase].length];
    for (int index = 0; index < entries[this.menuPhase].length; index++) {
      if ((this.entries[this.menuPhase][index][0] <= this.maxChapter)
          && (this.taskStates[this.entries[this.menuPhase][index][0]][this.entries[this.menuPhase][index][1]][4] != 0)) {
        items[index] = this.taskNames[this.entries[this.menuPhase][index][0]][this.entries[this.menuPhase][index][1]];
      } else {
        items[index] = "？？？？？";
      }
    }
    this.menu.setItems(items, 6, 22+2, 3, 17);
  }

/*
 * Runs a scrolling grid-map screen, a timed dialog box and paged text for a game canvas, with
 * shared statics tracking the dialog that is currently open. On the map, handleMapInput moves a
 * target offset (startX/startY) by one cell pitch per key release, clamped to the board. drawMap
 * then eases the drawn offset (curX/curY) toward that target and paints cells, the cursor marker
 * and path markers. showDialog or showDialogLines load lines into dialogBox; tickDialog counts
 * down to nextDialogLine, which on the last line runs the follow-up actions. setTextPages,
 * drawTextPage and advanceTextPage page through detailLines, and closing the last page picks the
 * next stage from the blend flags.
 */
    /*
     * paused is consumed once by nextDialogLine: when the last dialog line
     * closes while it is set, it is cleared and the canvas shake starts.
     */
    /**
     * Cell grid indexed [row][col]; -1 leaves a cell empty, bit 0x10 picks cellImages[1] over [0],
     * and bits 0x20 and 0x40 add overlay images.
     */
    byte[][] mapTiles;
    /**
     * Each entry is {row, col}; entry i is drawn only while bit i of targetLevelMask is set.
     */
    byte[][] levelCells;
    short curX;
    short curY;
    short boardW;
    short boardH;
    short startX;
    short startY;
    byte playerRow;
    byte playerCol;
    short targetLevelMask;
    /*
     * dialogOpen is true exactly while a dialog from
     * showDialog/showDialogLines is open; nextDialogLine clears it after the last line.
     */
    /**
     * Frames left before the open dialog advances by itself; a value of 0 or less disables the
     * countdown.
     */
    static short dialogCountdown;
    /*
     * With dialogTextX, dialogTextY keeps the position values from showDialog
     * so nextDialogLine can set up later lines in the same place.
     */
    boolean failed;
    byte blendIndex;
    boolean blendRestart;
    byte price;
    byte blendSat;
    byte[] blendBright;

    void handleMapInput() {
        // input is only taken once the view has caught up with its target, unless the exit keys are held
        if (KeyState.wasPressed(0x40020 | 0x10000 | 0x10000 | 0x20000 | 1) || this.startX == this.curX && this.startY == this.curY) {
            // The exit keys are checked before any scroll key, so holding them ends the screen
            // without moving the map.
            if (KeyState.wasPressed(0x40020 | 0x10000 | 0x10000 | 0x20000 | 1)) {
                this.canvas.mode = 1;
                this.markComplete();
            } else if (KeyState.isHeld(32832)) {
                // Clamps the target between 80 − (boardW − pitch) and 80, pitch being cellWidth +
                // cellGapX; e.g. boardW 300 and pitch 50 give a floor of −170, so −150 − 50 =
                // −200 becomes −170.
                this.startX = (short)(this.startX - (this.cellWidth + this.cellGapX) < 80 - (this.boardW - (this.cellWidth + this.cellGapX)) ? 80 - (this.boardW - (this.cellWidth + this.cellGapX)) : this.startX - (this.cellWidth + this.cellGapX));
            } else if (KeyState.isHeld(16400)) {
                this.startX = (short)(this.startX + (this.cellWidth + this.cellGapX) > 80 ? 80 : this.startX + (this.cellWidth + this.cellGapX));
            }
            // The vertical keys form a separate chain from the horizontal ones, so one call can
            // move the target one step on each axis, bounded by 135 − (boardH − pitch) and 135.
            if (KeyState.isHeld(8448)) {
                int minY = 135 - (this.boardH - (this.cellHeight + this.cellGapY));
                this.startY = (short)(this.startY - (this.cellHeight + this.cellGapY) < minY ? minY : this.startY - (this.cellHeight + this.cellGapY));
            } else if (KeyState.isHeld(4100)) {
                this.startY = (short)(this.startY + (this.cellHeight + this.cellGapY) > 135 ? 135 : this.startY + (this.cellHeight + this.cellGapY));
            }
        }
    }

    void drawMap() {
        // scroll the view toward its target, fast when far away and slow when close
        if (this.curX != this.startX) {
            if (this.curX < this.startX) {
                this.curX = this.startX - this.curX > 20 ? (short)(this.curX + 20) : (short)(this.curX + 5);
                // The clamp stops overshoot: from curX 0 to startX 47 the steps are 20, 40, then
                // 45, and the next +5 would reach 50, so it is held at 47.
                this.curX = this.curX > this.startX ? this.startX : this.curX;
            } else {
                this.curX = this.curX - this.startX > 20 ? (short)(this.curX - 20) : (short)(this.curX - 5);
                this.curX = this.curX < this.startX ? this.startX : this.curX;
            }
        }
        if (this.curY != this.startY) {
            if (this.curY < this.startY) {
                // Vertical easing uses steps of 11 and 3 instead of 20 and 5, again clamped to the
                // target.
                this.curY = this.startY - this.curY > 11 ? (short)(this.curY + 11) : (short)(this.curY + 3);
                this.curY = this.curY > this.startY ? this.startY : this.curY;
            } else {
                this.curY = this.curY - this.startY > 11 ? (short)(this.curY - 11) : (short)(this.curY - 3);
                this.curY = this.curY < this.startY ? this.startY : this.curY;
            }
        }
        this.canvas.drawMenuBackground(15455632);
        short[][] iconPositions = new short[][]{{21, 37}, {113, 53}, {100, 200}};
        for (int i = 0; i < iconPositions.length; ++i) {
            this.canvas.drawImageAt(this.iconImages[i], iconPositions[i][0], iconPositions[i][1], 20, 0);
        }
        // x is (240 − 3·20)/2 = 90, centering a three-character area name at 20 pixels per
        // character; mapId must be a valid index into areaNames.
        this.canvas.drawText(this.areaNames[mapId], (240 - 3 * 20) / 2, 8, 20);
        this.drawRightSoftKey(6);
        // Grid drawing is clipped to the board window; the clip is set back to the full 240×320
        // screen before the legend is drawn.
        this.canvas.graphics.setClip(17, 33, 206, this.clipHeight);
        for (int i = 0; i < this.mapTiles.length; ++i) {
            for (int j = 0; j < this.mapTiles[i].length; ++j) {
                if (this.mapTiles[i][j] == -1) continue;
                // A cell's position is the scroll offset plus its index times the pitch; e.g. curX
                // −30, column 2 and pitch 50 give x = 70.
                this.canvas.drawImageAt(this.cellImages[(this.mapTiles[i][j] & 0x10) != 0 ? 1 : 0], this.curX + j * (this.cellWidth + this.cellGapX), this.curY + i * (this.cellHeight + this.cellGapY), 20, 0);
                if ((this.mapTiles[i][j] & 0x20) != 0) {
                    this.canvas.drawImageAt(this.cellImages[2], this.curX + j * (this.cellWidth + this.cellGapX) + this.cellWidth + 2, this.curY + i * (this.cellHeight + this.cellGapY) + (this.cellHeight >> 1), 6, 0);
                }
                if ((this.mapTiles[i][j] & 0x40) == 0) continue;
                this.canvas.drawImageAt(this.cellImages[3], this.curX + j * (this.cellWidth + this.cellGapX) + (this.cellWidth >> 1), this.curY + i * (this.cellHeight + this.cellGapY), 33, 0);
            }
        }
        // frameCounter/5 alternates every five frames, so the cursor marker and the path markers
        // blink in turn rather than together.
        if (GameCanvas.frameCounter / 5 % 2 == 1) {
            this.canvas.drawImageAt(this.iconImages[3], this.curX + this.playerCol * (this.cellWidth + this.cellGapX) + (this.cellWidth >> 1), this.curY + this.playerRow * (this.cellHeight + this.cellGapY) + (this.cellHeight >> 1) - 10, 3, 0);
        } else if (GameCanvas.frameCounter / 5 % 2 == 0) {
            for (int i = 0; i < this.levelCells.length; ++i) {
                if ((this.targetLevelMask & 1 << i) == 0) continue;
                // The row (element 0) scales with the vertical pitch and the column (element 1)
                // with the horizontal pitch.
                byte row = this.levelCells[i][0];
                byte col = this.levelCells[i][1];
                this.canvas.drawImageAt(this.iconImages[4], this.curX + col * (this.cellWidth + this.cellGapX) + (this.cellWidth >> 1), this.curY + row * (this.cellHeight + this.cellGapY) + (this.cellHeight >> 1), 3, 0);
            }
        }
        this.canvas.graphics.setClip(0, 0, 240, 320);
        // The legend pairs the same two icons used on the grid for the cursor and the path markers
        // with their labels.
        this.canvas.drawImageAt(this.iconImages[3], 30, 290, 36, 0);
        this.canvas.drawImageAt(this.iconImages[4], 130, 290, 36, 0);
        this.canvas.drawText("\u73a9\u5bb6", 60, 290, 36);
        this.canvas.drawText("\u76ee\u6807", 160, 290, 36);
    }

    /**
     * Wraps one string as a one-line dialog. ticks is the auto-advance countdown (−1 waits
     * indefinitely), backdropY the backdrop y, and x and y go to dialogBox.setText.
     */
    void showDialog(String text, int ticks, int backdropY, int x, int y) {
        GameConfig.dialogLines = new String[]{text};
        lineIndex = (byte)0;
        this.dialogBox.setText(dialogLines[lineIndex], x, y, y, 160, 3 * 22, -2, 1, 2);
        dialogOpen = true;
        dialogY = (short)backdropY;
        dialogTextX = (short)x;
        dialogTextY = (short)y;
        dialogCountdown = (short)ticks;
    }

    /**
     * lines must hold at least one line, since index 0 is set up at once.
     */
    void showDialogLines(String[] lines, int ticks, int backdropY, int x, int y) {
        GameConfig.dialogLines = lines;
        lineIndex = (byte)0;
        this.dialogBox.setText(dialogLines[lineIndex], x, y, y, 160, 3 * 22, -2, 1, 2);
        dialogOpen = true;
        dialogY = (short)backdropY;
        dialogTextX = (short)x;
        dialogTextY = (short)y;
        dialogCountdown = (short)ticks;
    }

    void tickDialog() {
        if (dialogOpen) {
            this.dialogBox.handleKeys();
            // The pre-decrement fires on the n-th tick, e.g. n = 3 advances on the third call.
            // nextDialogLine never resets the counter, so only the first line advances by itself.
            if (dialogCountdown > 0 && -- dialogCountdown < 1) {
                this.nextDialogLine();
            }
        }
    }

    /**
     * Flag bits 1 and 2 each show a sprite that shifts one pixel on alternate frames, in opposite
     * directions.
     */
    void drawDialog() {
        this.drawBackdrop(dialogY);
        this.dialogBox.drawCentered(0);
        if ((this.dialogBox.flags & 1) > 0) {
            this.canvas.drawSprite(9, 205, dialogY + 60 + GameCanvas.frameCounter % 2, 20, 5);
        }
        if ((this.dialogBox.flags & 2) > 0) {
            this.canvas.drawSprite(9, 205, dialogY + 40 - GameCanvas.frameCounter % 2, 36, 6);
        }
    }

    void nextDialogLine() {
        if (++lineIndex < dialogLines.length) {
            // Later lines reuse the stored dialogTextX and dialogTextY, so they appear where the first
            // one did.
            this.dialogBox.setText(dialogLines[lineIndex], dialogTextX, dialogTextY, dialogTextY, 160, 3 * 22, -2, 1, 2);
        } else {
            dialogOpen = false;
            if (paused) {
                paused = false;
                this.canvas.startShake();
            }
            if (this.tipActive) {
                // finishTip runs before dialogBox.clear, and only when tipActive is set.
                this.finishTip(this.currentTip);
            }
            this.dialogBox.clear();
        }
    }

    /**
     * Splits value into hundreds, tens and ones, e.g. 347 gives 3, 4, 7; values of 1000 or more
     * leave digits[0] above 9, e.g. 1234 gives 12.
     */
    void setDigits(int value) {
        this.digits[0] = (byte)(value / 100);
        this.digits[1] = (byte)((value - this.digits[0] * 100) / 10);
        this.digits[2] = (byte)(value % 10);
    }

    /**
     * Draws the line twice, first shifted one pixel (right when vertical, since x1 == x2, otherwise
     * down) in one color, then unshifted in another on top.
     */
    private void drawShadowLine(int x1, int y1, int x2, int y2) {
        this.canvas.graphics.setColor(9982251);
        if (x1 == x2) {
            this.canvas.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        } else {
            this.canvas.graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        }
        this.canvas.graphics.setColor(16773052);
        this.canvas.graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * x,y is the origin, width×height the size, rows rows of rowHeight each, cols columns of
     * colWidth each, and fillColor a fill color or −1 for none. There are cols + 1 vertical lines,
     * e.g. cols = 3 and colWidth = 20 give x offsets 0, 20, 40 and the closing 60.
     */
    private void drawGrid(int x, int y, int width, int height, int rows, int cols, int rowHeight, int colWidth, int fillColor) {
        int i;
        if (fillColor != -1) {
            this.canvas.graphics.setColor(fillColor);
            this.canvas.graphics.fillRect(x, y, width, height);
        }
        for (i = 0; i < cols; ++i) {
            this.drawShadowLine(x + i * colWidth, y, x + i * colWidth, y + height);
        }
        for (i = 0; i < rows + 1; ++i) {
            this.drawShadowLine(x + 1, y + i * rowHeight, x + 1 + width, y + i * rowHeight);
        }
        this.drawShadowLine(x + cols * colWidth, y, x + cols * colWidth, y + height);
    }

    String nameOf(int code) {
        // −127 yields a two-space blank name instead of looking up itemNames.
        if (code == -127) {
            return "  ";
        }
        return this.itemNames[GameConfig.itemRow((byte)code)];
    }

    /**
     * The two int arguments are unused; the single array becomes a one-page document.
     */
    void setTextPages(String[] lines, int n, int n2) {
        this.detailLines = new String[][]{lines};
        this.pageIndex = 0;
    }

    void setTextPages(String[][] lines, int n, int n2) {
        this.detailLines = lines;
        this.pageIndex = 0;
    }

    void drawTextPage(int backdropY, int x, int inset, int anchor) {
        this.drawBackdrop(backdropY);
        if (this.detailLines != null) {
            // A one-line page is centered at x 120, one 22-pixel row lower; longer pages start at
            // x with 22-pixel spacing and the given anchor.
            if (this.detailLines[this.pageIndex].length == 1) {
                this.canvas.drawText(this.detailLines[this.pageIndex][0], 120, backdropY + inset + 22, 17);
            } else {
                for (int i = 0; i < this.detailLines[this.pageIndex].length; ++i) {
                    this.canvas.drawText(this.detailLines[this.pageIndex][i], x, backdropY + inset + i * 22, anchor);
                }
            }
        }
    }

    void openTextPages() {
        this.busy = true;
    }

    void advanceTextPage() {
        // Closing happens when no pages are set or the last page is passed. Only one follow-up
        // runs, in the order blendDone, blendRestart, failed.
        if (this.detailLines == null || ++this.pageIndex == this.detailLines.length) {
            this.busy = false;
            this.detailLines = null;
            if (this.blendDone) {
                this.blendDone = false;
                // With bagSize 30 or more the flag is still cleared but no stage is selected;
                // otherwise blendValues needs at least nine entries, since index 8 is read.
                if (this.bagSize < 30) {
                    this.blendIndex = (byte)0;
                    this.data.groupIndex = 8;
                    this.price = this.blendValues[this.data.groupIndex];
                    this.enterScreen(15);
                }
            } else if (this.blendRestart) {
                this.blendRestart = false;
                this.enterScreen(16);
                this.blendBright = new byte[]{2, 3};
                this.blendSat = (byte)2;
            } else if (this.failed) {
                this.failed = false;
                this.enterScreen(17);
            }
        }
    }

    void drawStoryScreen() {
        this.dialog.draw(16777215);
        if ((this.dialog.flags & 1) > 0) {
            this.canvas.drawSprite(9, 170, 284 - GameCanvas.frameCounter % 2, 17, 5);
        }
        this.canvas.drawTextColor("\u6309\uff10\u952e\u8df3\u8fc7", 120, 280, 17, 16777215);
        if ((this.dialog.flags & 2) > 0) {
            this.canvas.drawSprite(9, 70, 284 + GameCanvas.frameCounter % 2, 17, 6);
        }
    }

    void showStoryScreen(String text, int x, int top, int y, int wrapWidth, int height, int step) {
        // Dropping the old reference first means the previous image is no longer held while the
        // new one loads.
        this.villageBackdrop = null;
        this.villageBackdrop = this.canvas.loadImageWithPalette("/map/village00.thumb", "/data/village.data", 25375);
        this.dialog.setText(text, x, top, y, wrapWidth, height, step, 2, 8);
        this.dialog.show();
        this.setMenuStep(2);
    }

    void handleStoryInput() {
        this.dialog.handleKeys();
        if (KeyState.wasPressed(1)) {
            this.canvas.enterMenu();
        }
    }

    void updateIntro() {
        if (this.canvas.loadState == 2) {
            // Runs only while loadState is 2. Step 1 sets stepCount to 10, so the next call's
            // pre-increment reaches 11 and finishes; all other counts do nothing.
            switch (++ this.canvas.stepCount) {
                case 1: {
                    this.villageBackdrop = null;
                    if (this.hardMode) {
                        this.villageBackdrop = this.canvas.loadImageWithPalette("/map/village00.thumb", "/data/village1.data", 25375);
                        // −1 disables auto-advance, so this dialog stays until advanced some other
                        // way.
                        this.showDialog("\u606d\u559c\u60a8\u53ef\u4ee5\u5f00\u59cb\u8fdb\u884c\u4e8c\u5468\u76ee\u3002\u53ef\u4ee5\u953b\u9020\u65b0\u7684\u6b66\u5668\u4e86\u3002", -1, 100, 30, 120);
                    } else {
                        this.villageBackdrop = this.canvas.loadImage("/map/village00.thumb");
                    }
                    this.canvas.stepCount = 10;
                    break;
                }
                case 11: {
                    this.dialog.clear();
                    this.setMenuStep(0);
                    this.showTipOnce(0);
                    this.canvas.enterGame();
                    break;
                }
                default:
                    break;
            }
            this.canvas.gcAndYield();
        }
    }

    String getStoryText(int index) {
        // The array is rebuilt on each call; index must be 0 to 5 or an
        // ArrayIndexOutOfBoundsException is thrown.
        String[] stories = new String[]{"\u6211\u53eb\u65e0\u53cc\uff0c\u4ece\u5c0f\u5c31\u751f\u6d3b\u5728\u6881\u5c71\u811a\u4e0b\u7684\u8fd9\u4e2a\u5c0f\u6751\u5e84\u3002\u5b8b\u6c5f\u3001\u6797\u51b2\u3001\u9c81\u667a\u6df1\uff0c \u6211\u77e5\u9053\u4ed6\u4eec\u6240\u6709\u7684\u82f1\u96c4\u4e8b\u8ff9\u3002\u56e0\u4e3a\uff0c\u4ed6\u4eec\u662f\u771f\u6b63\u7684\u82f1\u96c4\u3002\u6211\u51b3\u5b9a\u8981\u953b\u70bc\u81ea\u5df1\uff01\u5e0c\u671b\u6709\u4e00\u5929\uff0c\u6211\u4e5f\u80fd\u6210\u4e3a\u65e0\u53cc\u7684\u82f1\u96c4\u3002", "\u6211\u77e5\u9053\u6211\u8fd8\u5f88\u5f31\u5c0f\uff0c\u6211\u77e5\u9053\u6211\u8fd8\u662f\u4e2a\u83dc\u9e1f\u3002\u4f46\u662f\uff0c\u6211\u9690\u9690\u611f\u89c9\u5230\u4f1a\u6709\u4e0d\u53ef\u601d\u8bae\u7684\u4e8b\u60c5\u53d1\u751f\u3002\u6240\u4ee5\uff0c\u6211\u4f1a\u7ee7\u7eed\u6218\u6597\u4e0b\u53bb\uff0c\u770b\u770b\u524d\u9762\u7684\u8def\u4e0a\u4f1a\u53d1\u751f\u4ec0\u4e48\u3002", "\u9047\u5230\u6768\u5fd7\uff0c\u6211\u9690\u7ea6\u660e\u767d\u4e86\u9ad8\u624b\u4e0e\u51e1\u4eba\u7684\u533a\u522b\u3002\u6216\u8bb8\uff0c\u6211\u8ffd\u6c42\u7684\u6b63\u662f\u4ed6\u90a3\u79cd\u5883\u754c\u3002\u6211\u8bf4\u4e0d\u51fa\u6765\u90a3\u79cd\u5883\u754c\u5177\u4f53\u4ec0\u4e48\u6837\u3002\u6240\u4ee5\uff0c\u6211\u4f1a\u7528\u6211\u7684\u53cc\u624b\u53bb\u5bfb\u6c42\u90a3\u79cd\u7f8e\u5999\u7684\u7eaf\u7cb9\u7684\u611f\u89c9\u3002", "\u7ec8\u4e8e\uff0c\u6211\u660e\u767d\u4e86\uff0c\u9664\u66b4\u5b89\u826f\u6240\u5f97\u5230\u7684\u6ee1\u8db3\u611f\u624d\u662f\u6211\u4e00\u76f4\u8ffd\u6c42\u7684\u4e1c\u897f\u3002\u53ea\u6709\u4e3a\u4e86\u4ed6\u4eba\uff0c\u4e3a\u4e86\u6b63\u4e49\uff0c\u624d\u80fd\u53d8\u5f97\u66f4\u5f3a\u3002\u800c\u6211\u53c8\u611f\u89c9\u5230\uff0c\u529b\u91cf\u8d8a\u5927\uff0c\u5c31\u4f1a\u9762\u5bf9\u8d8a\u5f3a\u7684\u654c\u4eba\u3002\u6765\u5427\uff0c\u8ba9\u6211\u7684\u5200\u628a\u6321\u5728\u524d\u9762\u7684\u90aa\u6076\u5168\u90e8\u65a9\u65ad\uff01", "\u679c\u7136\uff0c\u5728\u4e0e\u5404\u79cd\u6076\u4eba\u7684\u4e89\u6597\u4e2d\uff0c\u6211\u6e10\u6e10\u6210\u957f\u4e86\uff0c\u4ee5\u51fa\u4e4e\u6211\u81ea\u5df1\u610f\u6599\u7684\u901f\u5ea6\u5728\u6210\u957f\u3002\u6211\u60f3\u77e5\u9053\u6211\u5230\u5e95\u5230\u8fbe\u4e86\u4ec0\u4e48\u6837\u7684\u5883\u754c\u3002\u56e0\u6b64\uff0c\u6211\u51b3\u5b9a\u53bb\u627e\u6768\u5fd7\u3002\u53ea\u6709\u4ed6\uff0c\u624d\u80fd\u544a\u8bc9\u6211\u7b54\u6848\u3002", "\u6211\u6253\u8d25\u4e86\u6768\u5fd7\uff0c\u4f46\u90a3\u662f\u56e0\u4e3a\u4ed6\u4e0d\u613f\u62fc\u5f97\u4e24\u8d25\u4ff1\u4f24\u800c\u8ba9\u4e86\u6211\u4e00\u62db\u3002\u6240\u4ee5\uff0c\u6700\u540e\u53ea\u662f\u5e73\u5c40\u3002\u4e0d\u8fc7\uff0c\u6211\u8fd8\u5728\u98de\u901f\u6210\u957f\u3002\u7b49\u7740\u5427\uff0c\u6211\u8fd8\u4f1a\u7ee7\u7eed\u52aa\u529b\uff0c\u6210\u4e3a\u771f\u6b63\u8ba9\u4eba\u656c\u4f69\u7684\u6c34\u6d52\u65e0\u53cc\uff01"};
        return stories[index];
    }

    String[] getTipLines(int index) {
        // Each group holds one or two lines, sized for setTextPages; index must be 0 to 8.
        String[][] tips = new String[][]{{"\u8bf7\u6309\u65b9\u5411\u952e\u9009\u62e9\u8981\u5230\u8fbe\u7684\u5730\u65b9\uff0c\u6309\uff15\u952e\u8fdb\u5165\u3002", "\u9152\u697c\u521a\u521a\u5f00\u95e8\uff0c\u53bb\u770b\u770b\u5427\u3002\u6309\uff15\u952e\u5173\u95ed\u5bf9\u8bdd\u6846\u3002"}, {"\u5c0f\u4f19\u5b50\uff0c\u4f60\u662f\u6765\u627e\u4e8b\u60c5\u5e72\u7684\u4e48\uff1f\u90a3\u4e48\u9009\u62e9\u63a5\u53d7\u4efb\u52a1\u5c31\u884c\u4e86\u3002"}, {"\u54ce\u5440\uff0c\u4f60\u662f\u65b0\u624b\u554a\uff0c\u90a3\u4e48\u6211\u5c31\u770b\u770b\u4f60\u591f\u4e0d\u591f\u8d44\u683c\u5728\u8fd9\u91cc\u6df7\u5427\u3002", "\u6309\uff12\uff0f\uff18\u952e\u9009\u62e9\u4efb\u52a1\uff0c\u6309\uff15\u952e\u67e5\u770b\u4efb\u52a1\u3002"}, {"\u6309\uff12\u3001\uff18\u952e\u9009\u62e9\u8981\u953b\u9020\u7684\u6b66\u5668\uff0c\uff14\u3001\uff16\u952e\u7ffb\u9875\uff0c\uff15\u53f7\u952e\u786e\u5b9a\u3002"}, {"\u953b\u9020\u7684\u6b66\u5668\u53ea\u53ef\u5728\u5bb6\u4e2d\u88c5\u5907\uff0c\u4e0d\u53ef\u5728\u6218\u6597\u4e2d\u88c5\u5907\u3002"}, {"\uff14\u3001\uff16\u952e\u5207\u6362\u80cc\u5305\u4e0e\u50a8\u7269\u7bb1\u3001\uff12\u3001\uff18\u952e\u9009\u62e9\u7269\u54c1\uff0c\uff15\u952e\u786e\u5b9a\u3002"}, {"\u60f3\u5408\u6210\u66f4\u591a\u7684\u9053\u5177\uff0c\u5c31\u53bb\u6742\u8d27\u5e97\u8d2d\u4e70\u5408\u6210\u4e66\u5427\uff01", "\uff12\u3001\uff18\u952e\u5bf9\u7269\u54c1\u8fdb\u884c\u9009\u62e9\uff0c\u6309\uff15\u53f7\u952e\u5bf9\u7269\u54c1\u8fdb\u884c\u64cd\u4f5c\u3002"}, {"\uff17\u952e\u4e3a\u56de\u590d\u4f53\u529b\u9053\u5177\u5feb\u6377\u952e\uff0c\uff19\u952e\u4e3a\u56de\u590d\u5185\u529b\u9053\u5177\u5feb\u6377\u952e\u3002", "\uff12\u3001\uff18\u952e\u5bf9\u9053\u5177\u8fdb\u884c\u9009\u62e9\uff0c\u6309\uff15\u53f7\u952e\u8fdb\u884c\u66f4\u6539\u3002"}, {"\uff11\u3001\uff13\u952e\u4e3a\u6280\u80fd\u5feb\u6377\u952e\uff0c\u53ef\u5c06\u6280\u80fd\u88c5\u5907\u5728\u4efb\u4e00\u5feb\u6377\u952e\u4e0a\u3002", "\u65b9\u5411\u952e\u5bf9\u6280\u80fd\u8fdb\u884c\u9009\u62e9\uff0c\u6309\uff15\u53f7\u952e\u8fdb\u884c\u66f4\u6539\u3002"}};
        return tips[index];
    }

/*
 * Runs a scripted, step-by-step guided task on top of the game's menus. The taskTargets array
 * describes the active task, and guideStep walks through it one expected key or menu choice at a
 * time. isInputAllowed checks each key press against actionCodes and altCodes, advances the step
 * and stores the hint text that drawHint paints each frame. The handle and check methods gate
 * shop, gamble and task choices, and show a reminder from getDialogText when the wrong option is
 * picked. When the steps run out, guideStep becomes -1 and markComplete or the final step calls
 * startReturnCountdown; the class also holds one-shot tips, random helpers and a countdown overlay.
 */
	/*
	 * countdown is shown by drawTimer divided by 10, so it counts tenths of a
	 * second; -1 until set.
	 */
	/*
	 * taskTargets, layout as read here: [1] task type, [2] step or dialog
	 * index, [3] expected choice, [4] item or second expected choice, [5] required count.
	 */
	/**
	 * Set to -100 by finishTip when no tip is open.
	 */
	int currentTip;
	// bit mask of the tips that were already shown
	int shownTips;
	boolean tipActive;
	/*
	 * guideStep is the index of the current guided step into actionCodes,
	 * altCodes and the hint rows; -1 once every step is done.
	 */
	private byte guideTask;
	/**
	 * Hint text drawn by drawHint; null hides the hint box.
	 */
	private String hintText;
	/**
	 * Parallel to altCodes, both indexed by guideStep.
	 */
	int[] actionCodes;
	int[] altCodes;

	/**
	 * Tips are bits of an int, so tip must be 0 to 31; Java masks the shift count, so tip 32 would
	 * reuse bit 0. The bit is set only by finishTip, so the tip keeps showing until that is
	 * called.
	 */
	boolean showTipOnce(int tip) {
		if ((shownTips & 1 << tip) == 0) {
			startTip(tip);
			showTip();
			return true;
		}
		return false;
	}

	private void startTip(int tip) {
		tipActive = true;
		this.currentTip = tip;
	}

	void showTip() {
		showDialogLines(getTipLines(currentTip), -1, 100, 30, 120);
	}

	void finishTip(int tip) {
		tipActive = false;
		shownTips |= 1 << tip;
		currentTip = -100;
	}

	public final int randomRange(int min, int max) {
		// Masking the sign bit keeps the remainder non-negative, so the result lies in min..max
		// inclusive; for example min 3, max 5 gives 3 + (0..2). max must be at least min, or the
		// divisor is zero or negative.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	public final int randomIndex(int bound) {
		return (random.nextInt() & 0x7fffffff) % bound;
	}

	public final int randomSigned(int bound) {
		// No sign mask, so Java's remainder gives a value from -(bound-1) to bound-1.
		return random.nextInt() % bound;
	}

	private boolean isLastEquippedWeapon(byte item, byte count) {
		byte slot = itemRow(item);
		// True only for mapped slots 50 to 73 that the hero has selected and where removing count
		// would leave fewer than one.
		if (slot > 49 && slot < 74 && canvas.battle.player.stage == weaponSlot(item)
				&& itemStats[slot][4] - count < 1) {
			return true;
		}
		return false;
	}

	private void buildComposeSlots() {
		byte[] allSlots = {31, 29, 24, 26, 28, 30, 33, 35, 27, 32, 34};
		// recipeLevel 0 to 3 picks a prefix length of 1, 4, 8 or 11; for example recipeLevel 2 takes the
		// first 8 IDs. Higher levels throw.
		byte[] slots = new byte[(new byte[]{1, 4, 8, 11})[recipeLevel]];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = allSlots[i];
		}
		craftProducts = slots;
		menu.setByteItems(craftProducts, 6, 22 + 2, 3, 17);
	}

	/**
	 * Returns true to let the choice go ahead, false after showing a reminder.
	 */
	private boolean checkTownChoice(int choice) {
		if (this.taskTargets == null) {
			// With no event, only chapter 0 (maxChapter) restricts choices, and there only choice 2
			// passes.
			if (this.maxChapter == 0 && choice != 2) {
				showDialog("去酒楼找孙二娘询问一下吧！", -1, 100, 30, 120);
				return false;
			}

			return true;
		}
		if (!isGuidedTask()) {
			return true;
		}
		byte taskType = taskTargets[1];
		if (taskType == 1) {
			if (choice != 2) {
				showDialog("赶快去酒楼找孙二娘提交任务吧！", -1, 100, 30, 120);
				return false;
			}
			return true;
		}
		byte targetDialogIndex = taskTargets[2];

		// A correct pick advances guideStep unless the target is 2, so the reminder row stays put
		// for that choice.
		if (choice == targetDialogIndex) {
			if (targetDialogIndex != 2) {
				this.guideStep++;
			}
			return true;
		} else {
			// guideTask selects the row and guideStep the position in getDialogText; guideStep
			// must be a valid index here.
			showDialog(getDialogText(guideTask, guideStep), -1, 100, 30, 120);
			return false;
		}
	}

	private boolean checkGuideChoice(int choice) {
		if (taskTargets == null || !isGuidedTask()) {
			return true;
		}
		byte taskType = taskTargets[1];
		if (taskType == 1) {
			return true;
		}
		byte targetChoice = taskTargets[3];
		if (choice != targetChoice) {
			setTextPages(canvas.wrapText(getDialogText(guideTask, guideStep), 190), 80, 100);
			openTextPages();
			return false;
		}
		// Reached only on the expected choice; every branch falls through to advance guideStep and
		// returns false, so the caller never runs its default action.
		switch (choice) {
			case 0:
				this.buildShopStock();
				mode = 1;
				showMessage(5);
				break;
			case 1:
				// detailState 2 marks the rules as read; handleTaskProgress step 4 checks it.
				detailState = 2;
				String rules = "决定好押大还是押小（3-10为小，11-18为大）就拿钱下注。然后摇色子吧，开的点数被你押对，你将获得成倍的奖励。如果没押中，很遗憾，你下注的钱会被庄家没收。如果连续赢奖励会成倍增加。而如果开出三个色子点数一样，无论输赢你都会获得一份神秘礼物。明白了吧？那么祝你好运。";
				dialog.setText(rules, 30, 150, 150, 180, 122, -2, 1, 3);
				break;
			case 2:
				switch (this.taskTargets[2]) {
					case 4:
						detailState = 3;
						String greeting = "这位小哥，小赌贻情，大赌发财。您是愿意赌啊还是愿意赌啊还是愿意赌啊？不过，还是先出去看看说明吧。";
						dialog.setText(greeting, 30, 150, 190, 180, 122, -2, 3, 0);
						break;
				}
				// The dialog is shown and the portrait animation restarted even when taskTargets[2] matches no
				// inner case.
				dialog.show();
				this.startPortraitAnim();
				break;
			case 3:
				switch (this.taskTargets[2]) {
					case 3:
						craftState = 3;
						String advice = "小鬼，行走江湖，武器很重要。你先用着你的破刀，等有好的材料后再来找我打造更强大的武器。";
						dialog.setText(advice, 30, 150, 190, 180, 122, -2, 3, 0);
						break;
				}
				dialog.show();
				this.startPortraitAnim();
				break;
		}

		guideStep++;
		return false;
	}

	private boolean handleTaskProgress() {
		if (taskTargets == null || !isGuidedTask()) {
			return true;
		}
		byte taskType = taskTargets[1];
		if (taskType == 1) {
			return true;
		}
		// A passing case falls through to the shared completion block below; the other paths
		// return false and leave the task open.
		switch (taskTargets[2]) {
			case 1:
				byte item = taskTargets[4];
				byte count = taskTargets[5];
				byte itemSlot = itemRow(item);
				short currentCount = this.itemStats[itemSlot][4];
				// For example, needing 3 and holding 2 shows the reminder and keeps the task open.
				if (currentCount < count) {
					setTextPages(canvas.wrapText(getDialogText(guideTask, guideStep), 190), 80, 100);
					openTextPages();
					return false;
				}
				guideStep++;
				break;
			case 3:
				materialList = null;
				break;
			case 4:
				if (this.detailState == 2) {
					break;
				}
				if (this.detailState == 3) {
					// Replaces the expected choice used by checkGuideChoice with the value in
					// [4].
					this.taskTargets[3] = this.taskTargets[4];
					return false;
				}
				return false;
			default:
				return false;
		}
		this.completed = true;
		// Step 2 also changes what checkTownChoice and isInputAllowed expect from now on.
		this.taskTargets[2] = 2;
		showDialog("干得漂亮，赶快选择完成任务领取任务奖励吧！", -1, 100, 30, 120);
		this.buildingCursor = 2;
		// buildingCursor 2 moves the key stack and state to 1 and reopens the row 7 menu with its cursor
		// on entry 1.
		pushState((byte) (this.buildingCursor - 1));
		state = (byte) (this.buildingCursor - 1);
		this.subState = 0;
		this.menu.setItems(this.menuLabels[7], 4, 22 + 2, 3, 17);
		this.menuStep = 1;
		this.menu.cursor = 1;
		this.showMessage((int) this.menu.cursor);
		return false;
	}

	private boolean checkChoice(byte choice) {
		if (taskTargets == null || !isGuidedTask()) {
			return true;
		}
		byte taskType = taskTargets[1];
		if (taskType == 1) {
			return true;
		}
		byte targetChoice = taskTargets[4];
		if (choice != targetChoice) {
			setTextPages(canvas.wrapText(getDialogText(guideTask, guideStep), 190), 80, 100);
			openTextPages();
			return false;
		}
		return true;
	}

	private String getDialogText(byte storeIndex, byte current) {
		String[] texts = new String[]{"选择铁匠铺，按５键进入。",
				"选择杂货铺，按５键进入。", "选择赌坊，按５键进入。",
				"该回酒楼找孙二娘了！", "孙二娘叫我和铁匠铺老板聊聊天！",
				"孙二娘叫我买小还丹！", "我还是先买3个小还丹吧！",
				"孙二娘叫我和赌坊老板聊聊天！", "我还是先看看说明吧！"};
		// Row per store; for example storeIndex 1 with current 2 maps to entry 6. Row 0 has only
		// three entries, so current 3 throws there.
		byte[][] textOrder = new byte[][]{{0, 4, 3},
				{1, 5, 6, 3}, {2, 7, 8, 3}};
		byte[] storeTexts = textOrder[storeIndex];
		return texts[storeTexts[current]];
	}

	/**
	 * Returns true to let the key through: no active event, type 0, no key recorded or debug mode.
	 * Returns false once all steps are done; otherwise the result depends on the current step.
	 */
	public boolean isInputAllowed() {
		if (taskTargets == null || !isGuidedTask()) {
			return true;
		}
		byte taskType = taskTargets[1];
		if (taskType == 0) {
			return true;
		}

		if (KeyState.lastPressed == 0) {
			return true;
		}

		if (dialogOpen) {
			return true;
		}
		if (this.guideStep == -1) {
			return false;
		}
		// Saved before any increment so lastPressed is set to the code that was just matched, not
		// the next step's.
		byte step = this.guideStep;
		byte stepIndex = taskTargets[2];
		switch (stepIndex) {
			case 0:
				if (KeyState.wasPressed(actionCodes[this.guideStep])) {
					// This code is let through without advancing while the hero's state is nonzero
					// in canvas mode 1.
					if (actionCodes[this.guideStep] == 262176 && canvas.battle.player.state != 0 && canvas.mode == 1) {
						return true;
					}
					this.guideStep++;
					if (this.guideStep > actionCodes.length - 1) {
						this.guideStep = -1;
						hintText = null;
					} else {
						setHint(taskTargets[2], guideStep);
					}
					return true;
				}
				return false;
			case 1:
				if (KeyState.wasPressed(actionCodes[this.guideStep])) {
					boolean accepted = true;
					switch (this.guideStep) {
						case 1:
							if (menu.getIndex() != 1) {
								accepted = false;
							}
							break;
						case 2:
							if (menu.getIndex() != 1) {
								accepted = false;
							}
							break;
						case 3:
							showDialog("技能装备成功，按快捷键１使用该技能！", -1, 100, 30, 120);
							// Equips the skill for the highlighted menu entry into slot 0, mapped
							// through skillRowCodes plus one.
							canvas.battle.player.itemIds[0] = (byte) (skillRowCodes[menu.getIndex()] + 1);
							this.blink = false;
							menu.clearSelected();
							this.pickedItemIndex = 0;
							setMode((byte) 1, (byte) 0);
							break;
						case 4:
						case 5:
						case 6:
							// Steps 4 to 6 count only while the hero's state is 0; otherwise the
							// key passes without advancing.
							if (canvas.battle.player.state != 0) {
								return true;
							}

							if (guideStep == 6) {
								guideStep = -1;
								hintText = null;
							}
					}
					if (accepted) {
						if (guideStep != -1) {
							guideStep++;
							setHint(taskTargets[2], guideStep);
						}
						KeyState.lastPressed = actionCodes[step];
						return true;
					}
					return false;
				}
				// The alternate code for this step is held back; any other key passes.
				if (KeyState.wasPressed(altCodes[this.guideStep])) {
					return false;
				}
				return true;
			case 2:
				if (KeyState.wasPressed(actionCodes[this.guideStep])) {
					boolean accepted = true;
					switch (this.guideStep) {
						case 1:
							if (menu.getIndex() != 2) {
								accepted = false;
							}
							break;
						case 2:
							if (menu.getIndex() != 2) {
								accepted = false;
							}
							break;
						case 3:
							// Accepted only for a nonzero menu index whose bag entry has item 23,
							// which then goes into quick slot 0.
							if (menu.getIndex() != 0 && this.bagItems[this.equipRows[menu.getIndex()]][0] == 23) {
								canvas.battle.player.quickItems[0] = 23;
								this.blink = false;
								menu.clearSelected();
								showDialog("物品装备成功，按快捷键７使用该物品！", -1, 100, 30, 120);
								this.pickedItemIndex = 0;
								setMode((byte) 1, (byte) 0);
							} else {
								accepted = false;
							}
							break;
						case 4:
							this.guideStep = -1;
							hintText = null;
					}
					if (accepted) {
						if (guideStep != -1) {
							guideStep++;
							setHint(taskTargets[2], guideStep);
						}
						KeyState.lastPressed = actionCodes[step];
						return true;
					}
					return false;
				}
				if (KeyState.wasPressed(altCodes[this.guideStep])) {
					return false;
				}
				return true;
			case 3:
				if (KeyState.wasPressed(actionCodes[this.guideStep])) {
					boolean accepted = true;
					switch (this.guideStep) {
						case 1:
							if (menu.getIndex() != 2) {
								accepted = false;
							}
							break;
						case 2:
							if (menu.getIndex() != 1) {
								accepted = false;
							}
							break;
						case 3:
							// 31 is the first ID buildComposeSlots always includes, so this entry
							// exists at every unlock level.
							if (this.craftProducts[menu.getIndex()] != 31) {
								accepted = false;
							}
							break;
						// Last step of row 3: clears the menu state, marks the task complete and
						// starts task 0.
						case 6:
							guideStep = -1;
							hintText = null;
							actionActive = false;
							busy = false;
							blink = false;
							menu.clearSelected();
							pickedItemIndex = 0;
							setMode((byte) 1, (byte) 0);
							this.completed = true;
							this.startReturnCountdown(0, (byte) 30);
					}
					if (accepted) {
						if (guideStep != -1) {
							guideStep++;
							setHint(taskTargets[2], guideStep);
						}
						KeyState.lastPressed = actionCodes[step];
						return true;
					}
					return false;
				}
				if (KeyState.wasPressed(altCodes[this.guideStep])) {
					return false;
				}
				return true;
			default:
				return false;
		}
	}

	private void setHint(byte row, byte step) {
		// Row is taskTargets[2], column is the step; rows hold 13, 7, 5 and 7 hints.
		String[][] messages = new String[][]{
				{"按４键向左移动", "按６键向右移动", "按８键向下移动", "按２键向上移动", "按５键普通攻击３次", "按５键普通攻击３次", "按５键普通攻击３次", "按０键查看小地图", "按４键左移小地图", "按６键右移小地图", "按８键下移小地图", "按２键上移小地图", "按５键关闭小地图"},
				{"按右软键进入属性面板。", "选择技能，按５键进入", "选择技能，按５键", "按５键装备技能", "按１键使用技能三次", "按１键使用技能三次", "按１键使用技能三次"},
				{"按右软键进入属性面板。", "选择物品，按５键", "选择装备物品，按５键", "选择小还丹，按５键", "按快捷键７使用该物品"},
				{"按右软键进入属性面板。", "选择物品，按５键", "选择合成物品，按５键", "选择包子，按５键", "按５键确认", "按５键确认", "按５键确认"}
		};
		String[] stepMessages = messages[row];
		this.hintText = stepMessages[step];
	}

	public void drawHint() {
		if (taskTargets == null || !isGuidedTask() || this.hintText == null) {
			return;
		}

		int y = 55;
		// Moved to the top when canvas mode is 2.
		if (canvas.mode == 2) {
			y = 8;
		}
		this.drawHintBox(0, y, this.hintText);
	}

	private void drawHintBox(int x, int y, String text) {
		this.canvas.graphics.setColor(16380087);
		// The inner fill is 4 pixels narrower in height, leaving a 2-pixel band of the first
		// colour above and below.
		this.canvas.graphics.fillRect(x, y - 4, 240, 30);
		this.canvas.graphics.setColor(8144954);
		this.canvas.graphics.fillRect(x, y - 2, 240, 26);
		// the text blinks on every other frame
		if (canvas.frameCounter % 2 == 0) {
			this.canvas.graphics.setColor(16380087);
		} else {
			this.canvas.graphics.setColor(16765964);
		}

		this.canvas.graphics.drawString(text, 240 >> 1 + x, y, 17);
	}

	public void drawTimer() {
		if (this.timerActive || this.returnCountdown > 0) {
			// Integer division truncates, so 125 tenths shows 12; a positive returnCountdown replaces
			// the text with the return countdown.
			String text = "剩余时间：" + this.countdown / 10 + "秒";
			if (this.returnCountdown > 0) {
				text = "回城倒计时：" + this.returnCountdown / 10 + "秒";
			}

			this.drawHintBox(0, 55, text);
		}
	}

	public void markComplete() {
		if (!isGuidedTask()) {
			return;
		}
		if (this.completed) {
			return;
		}
		// Completes only after the guided steps have ended, and at most once because completed is
		// checked first.
		if (this.guideStep == -1) {
			this.completed = true;

			startReturnCountdown(0, (byte) 30);
		}
	}

/*
 * Holds the game's saved progress (gold, hero stats, bag contents, per-area tables and unlock
 * flags) and runs the shop and bag list screens. saveAll writes records 1 to 7 through
 * canvas.saveRecord in a fixed byte layout, and loadGame reads the same records back through
 * canvas.loadRecord. When no save is used, loadGame starts a new game with three starter items and
 * saves at once. The shop and bag screens page a four-row window over itemIds2. A confirm key
 * switches into a quantity step (busy), a second confirm buys, and backing out saves if anything
 * was bought. Other helpers draw gold, the event progress rows and a scrolling note ticker.
 */

	/*
	 * gold starts at 400 for a new game; it is stored as four little-endian
	 * bytes in record 7, and addGold caps it at 99999999.
	 */
	/*
	 * stateStack is a stack of states in which -127 marks an empty entry;
	 * cancelSelection clears the topmost filled entry and restores state from the entry below it,
	 * so entry 0 is never cleared.
	 */
	/*
	 * itemStats rows are reached through itemRow(id) and, in places, directly
	 * by id. Column 2 is used as the unit price; columns 4 and 5 add up the quantities held in
	 * bagItems and boxItems when a save is loaded.
	 */
	/*
	 * taskStates points at taskRecords or hardTaskRecords rather than
	 * holding its own data, so writes made through it (as in abandonTask) change the table that
	 * saveTaskTables persists.
	 */
	/*
	 * forgeUnlocked is saved and loaded row by row as one flat byte run in
	 * record 6.
	 */
	/*
	 * bagItems: each non-null entry is {item id, count}; a null slot is
	 * written to record 4 as the pair -127, -127.
	 */
	/*
	 * equipRows is one longer than bagItems. From index 1 on, each entry is
	 * an index into bagItems, and the value -127 ends the list, as selectFirstHpItem reads it.
	 */
	byte tickerNote;

	int tickerWait;
	int tickerX;
	boolean tickerScrolling;

	byte quickKeySlot;

	/**
	 * Selects one row from each literal table; index must be 0 to 3. Row 0 of the alt table is
	 * empty, so altCodes.length is 0 for index 0.
	 */
	private void loadGuideKeys(byte index) {
		int[][] tmpActionCodes = new int[][] { { 16400, 32832, 8448, 4100, 262176, 262176, 262176, 1, 16400, 32832, 8448, 4100, 262176 },
				{ 131072, 327712, 327712, 327712, 2, 2, 2 }, { 131072, 327712, 327712, 327712, 128 },
				{ 131072, 327712, 327712, 327712, 327712, 327712, 327712 } };
		int[][] tmpAltCodes = new int[][] { {}, { -1, 131072, 131072, -1, -1, -1, -1 }, { -1, 131072, 131072, 131072, -1 },
				{ -1, 131072, 131072, 131072, -1, -1, -1 } };

		actionCodes = tmpActionCodes[index];
		altCodes = tmpAltCodes[index];
	}

	/**
	 * @return 当前事件类型是否为 4
	 *
	 */
	public boolean isGuidedTask() {
		// A null event counts as none; otherwise only an event whose type byte is 4 returns true.
		if ((taskTargets != null) && (taskTargets[0] == 4)) {
			return true;
		}
		return false;
	}

	/**
	 * 保存游戏
	 *
	 */
	public void saveAll() {
		// Each piece goes to its own record number (1 flag, 2 and 3 tables, 4 slots, 5 counts, 6
		// unlocks, 7 stats), so the load methods can read them in any order.
		saveFlag();
		saveTaskTables();
		saveBagItems();
		saveBoxItems();
		saveAreaUnlocks();
		saveStats();
	}

	/**
	 * 保存区域数据
	 *
	 */
	private void saveTaskTables() {
		int i;
		int i2;
		int i3;

		i = 0;
		// The buffer is sized from taskStates at three bytes per entry, then filled from table A
		// for record 2 and refilled from table B for record 3.
		for (i3 = 0; i3 < taskStates.length; i3++) {
			i += taskStates[i3].length * 3;
		}

		byte[] tmp = new byte[i];

		short tmpCount = 0;
		for (i3 = 0; i3 < taskRecords.length; i3++) {
			for (i2 = 0; i2 < taskRecords[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					// Only bytes 2, 3 and 4 of each entry are persisted. For an entry {a, b, c, d,
					// e}, the bytes c, d, e are written in that order.
					tmp[tmpCount++] = taskRecords[i3][i2][i + 2];
				}
			}
		}
		canvas.saveRecord(2, tmp);

		tmpCount = 0;
		for (i3 = 0; i3 < hardTaskRecords.length; i3++) {
			for (i2 = 0; i2 < hardTaskRecords[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					tmp[tmpCount++] = hardTaskRecords[i3][i2][i + 2];
				}
			}
		}
		canvas.saveRecord(3, tmp);
	}

	/**
	 * 保存物品槽位
	 *
	 */
	private void saveBagItems() {
		// Two bytes per slot; loadBagItems tests only the first byte for the -127 empty marker.
		byte[] tmp = new byte[bagItems.length * 2];
		for (int i = 0; i < bagItems.length; i++) {
			if (bagItems[i] != null) {
				tmp[i * 2] = bagItems[i][0];
				tmp[i * 2 + 1] = bagItems[i][1];
			} else {
				tmp[i * 2] = -127;
				tmp[i * 2 + 1] = -127;
			}
		}
		canvas.saveRecord(4, tmp);
	}

	/**
	 * 保存物品数量
	 *
	 */
	private void saveBoxItems() {
		byte[] tmp = new byte[boxItems.length * 2];
		for (int i = 0; i < boxItems.length; i++) {
			if (boxItems[i] != null) {
				tmp[i * 2] = boxItems[i][0];
				tmp[i * 2 + 1] = boxItems[i][1];
			} else {
				tmp[i * 2] = -127;
				tmp[i * 2 + 1] = -127;
			}
		}
		canvas.saveRecord(5, tmp);
	}

	/**
	 * 保存背包扩展槽数据
	 *
	 */
	private void saveAreaUnlocks() {
		byte tmpCount = 0;
		for (int i = 0; i < forgeUnlocked.length; i++) {
			tmpCount += forgeUnlocked[i].length;
		}
		byte[] tmp = new byte[tmpCount];

		tmpCount = 0;
		for (int i = 0; i < forgeUnlocked.length; i++) {
			for (int i2 = 0; i2 < forgeUnlocked[i].length; i2++) {
				tmp[tmpCount++] = forgeUnlocked[i][i2];
			}
		}

		canvas.saveRecord(6, tmp);
	}

	/**
	 * 保存人物数据
	 *
	 */
	private void saveStats() {
		// Layout of 21 bytes: 0-3 gold, 4-5 base max HP (hpValues[1]), 6-7 base inner power
		// (staminaValues[1]), 8 weapon grade (stage), 9 maxChapter, 10-13 shownTips, 14-15 skill
		// keys (itemIds), 16-17 item keys (quickItems), 18-19 skillMask, 20 recipeLevel, all multi-byte
		// values low byte first. For example, gold 400 (0x190) is written as 0x90, 0x01, 0, 0.
		byte[] tmp = { (byte) (gold & 0xff), (byte) ((gold >> 8) & 0xff), (byte) ((gold >> 16) & 0xff), (byte) ((gold >> 24) & 0xff),

		(byte) (canvas.battle.player.hpValues[1] & 0xff), (byte) ((canvas.battle.player.hpValues[1] >> 8) & 0xff),

		(byte) (canvas.battle.player.staminaValues[1] & 0xff), (byte) ((canvas.battle.player.staminaValues[1] >> 8) & 0xff),

		canvas.battle.player.stage, maxChapter, (byte) (shownTips & 0xff), (byte) ((shownTips >> 8) & 0xff), (byte) ((shownTips >> 16) & 0xff), (byte) ((shownTips >> 24) & 0xff),

		canvas.battle.player.itemIds[0], canvas.battle.player.itemIds[1],

		canvas.battle.player.quickItems[0], canvas.battle.player.quickItems[1], (byte) (skillMask & 0xff), (byte) ((skillMask >> 8) & 0xff), recipeLevel

		};

		canvas.saveRecord(7, tmp);
	}

	/**
	 * 保存状态标记
	 *
	 */
	private void saveFlag() {
		// A single byte, 1 when allDone, otherwise 0.
		byte[] tmp = { (allDone ? (byte) 1 : 0) };
		canvas.saveRecord(1, tmp);
	}

	/**
	 * 读取游戏，无存档时建立新档
	 *
	 */
	private void loadGame() {
		resetCanvasMode();
		// The stored save is read only when menuChoice is 0 and store0 holds records; every other
		// case starts a fresh game.
		if ((canvas.menuChoice == 0) && (canvas.store0.count() != 0)) {
			loadFlag();
			loadTaskTables();
			loadAreaUnlocks();
			loadBagItems();
			loadBoxItems();
			loadStats();

			// hardMode selects table B. Otherwise table A is used, and a finished game (allDone)
			// forces maxChapter to 5.
			if (hardMode) {
				taskStates = hardTaskRecords;
			} else {
				taskStates = taskRecords;
				if (allDone) {
					maxChapter = 5;
				}
			}

			loadItemImages();

			setState(0);

		} else {
			taskStates = taskRecords;

			// New-game arrays are empty and sized from bagSize and bonusCount, matching what
			// loadBagItems and loadBoxItems build.
			bagItems = new byte[bagSize][];
			equipRows = new byte[bagSize + 1];
			itemIds = new byte[bagSize];
			boxItems = new byte[bonusCount][];
			boxIds = new byte[bonusCount];

			// Three starter items, ids 50, 17 and 22, one of each. They are saved immediately so
			// the next launch finds records to load.
			addItem((byte) 0, (byte) 50, (short) 1, false);
			addItem((byte) 0, (byte) 17, (short) 1, false);
			addItem((byte) 0, (byte) 22, (short) 1, false);

			saveAll();

			loadItemImages();

			showStoryScreen(getStoryText(0), 20, 20, 280, 202, 260, -2);
		}
	}

	/**
	 * 读取状态标记
	 *
	 */
	void loadFlag() {
		// Only a stored 1 counts as true; any other value reads as false.
		allDone = (canvas.loadRecord(1)[0] == 1);
	}

	/**
	 * 读取区域数据
	 *
	 */
	private void loadTaskTables() {
		int i;
		int i2;
		int i3;

		byte[] tmp = canvas.loadRecord(2);
		int tmpCount = 0;
		for (i3 = 0; i3 < taskRecords.length; i3++) {
			for (i2 = 0; i2 < taskRecords[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					// Mirrors saveTaskTables's traversal, so record 2 must hold three bytes for every
					// entry of table A, and record 3 the same for table B.
					taskRecords[i3][i2][i + 2] = tmp[tmpCount++];
				}
			}
		}

		tmp = canvas.loadRecord(3);
		tmpCount = 0;
		for (i3 = 0; i3 < hardTaskRecords.length; i3++) {
			for (i2 = 0; i2 < hardTaskRecords[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					hardTaskRecords[i3][i2][i + 2] = tmp[tmpCount++];
				}
			}
		}
	}

	/**
	 * 读取物品槽位
	 *
	 */
	private void loadBagItems() {
		byte[] tmp = canvas.loadRecord(4);

		bagItems = new byte[bagSize][];
		equipRows = new byte[bagSize + 1];
		itemIds = new byte[bagSize];

		for (int i = 0; i < bagItems.length; i++) {
			// Empty slots keep a null entry. Each filled slot bumps bagSlots[0] and adds its count
			// to itemStats column 4, so two slots with the same id add up.
			if (tmp[i * 2] != -127) {
				bagItems[i] = new byte[2];
				bagItems[i][0] = tmp[i * 2];
				bagItems[i][1] = tmp[i * 2 + 1];
				bagSlots[0]++;
				itemStats[itemRow(bagItems[i][0])][4] += bagItems[i][1];
			}
		}
	}

	/**
	 * 读取物品数量
	 *
	 */
	private void loadBoxItems() {
		byte[] tmp = canvas.loadRecord(5);

		boxItems = new byte[bonusCount][];
		boxIds = new byte[bonusCount];

		for (int i = 0; i < boxItems.length; i++) {
			if (tmp[i * 2] != -127) {
				boxItems[i] = new byte[2];
				boxItems[i][0] = tmp[i * 2];
				boxItems[i][1] = tmp[i * 2 + 1];
				bagSlots[1]++;
				// Same scheme as loadBagItems, but counted in bagSlots[1] and itemStats column 5.
				itemStats[itemRow(boxItems[i][0])][5] += boxItems[i][1];
			}
		}
	}

	/**
	 * 读取背包扩展槽数据
	 *
	 */
	private void loadAreaUnlocks() {
		byte[] tmp = canvas.loadRecord(6);

		byte count = 0;
		for (int i = 0; i < forgeUnlocked.length; i++) {
			for (int i2 = 0; i2 < forgeUnlocked[i].length; i2++) {
				forgeUnlocked[i][i2] = tmp[count++];
			}
		}
	}

	/**
	 * 读取角色数据
	 *
	 */
	private void loadStats() {
		byte[] tmp = canvas.loadRecord(7);

		byte count = 0;
		// Rebuilds the little-endian int; the & 0xff stops a negative byte from sign-extending.
		// For example, the bytes -112, 1, 0, 0 give 0x90 | 0x100 = 400.
		gold = ((tmp[count + 3] & 0xff) << 24) | ((tmp[count + 2] & 0xff) << 16) | ((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff);
		count = 4;

		canvas.battle.player.hpValues[1] = (short) (((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff));
		count = 6;

		canvas.battle.player.staminaValues[1] = (short) (((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff));
		count += 2;

		// The grade goes through battle.equipWeapon rather than being assigned straight to player.stage.
		canvas.battle.equipWeapon(tmp[count++]);
		maxChapter = tmp[count++];
		shownTips = ((tmp[count + 3] & 0xff) << 24) | ((tmp[count + 2] & 0xff) << 16) | ((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff);
		count += 4;

		canvas.battle.player.itemIds[0] = tmp[count++];
		canvas.battle.player.itemIds[1] = tmp[count++];

		canvas.battle.player.quickItems[0] = tmp[count++];
		canvas.battle.player.quickItems[1] = tmp[count++];
		skillMask = (short) (((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff));
		count += 2;

		recipeLevel = tmp[count];
	}

	/**
	 * 重置标记
	 *
	 */
	private void resetCanvasMode() {
		canvas.mode = 0;
	}

	/**
	 * 加钱，上限 99999999
	 *
	 */
	void addGold(int amount) {
		// Only the upper bound is enforced. Callers passing a negative amount, such as a purchase,
		// check the balance first.
		gold += amount;
		gold = gold > 99999999 ? 99999999 : gold;
	}

	/**
	 * 累加数量
	 *
	 */
	void abandonTask() {
		completed = false;
		taskTargets = null;
		// The current entry is taskStates[taskChapter][taskIndex], and its byte 3 is raised by one and
		// clamped at 100. At 100, the prefix increment briefly writes 101 and the assignment puts
		// back 100.
		taskStates[taskChapter][taskIndex][3] = ++taskStates[taskChapter][taskIndex][3] > 100 ? (byte) 100 : taskStates[taskChapter][taskIndex][3];// 加1，上限100
	}

	/**
	 * 绘制行动进度条目
	 *
	 */
	void drawEventProgress() {
		// Events are laid out as a type byte followed by (id, target) pairs. Type 0 labels a row
		// with an item name and type 1 with a label; the current value comes from taskProgress[i +
		// 1]. Pairs at i = 1, 3, 5 draw at y = 80, 102, 124.
		if ((taskTargets != null) && !completed) {
			if (taskTargets[0] == 0) {
				for (int i = 1; i < taskTargets.length; i += 2) {
					canvas.drawTextOutlined(new StringBuffer().append(itemNames[itemRow(taskTargets[i])]).append(" ").append(taskProgress[i + 1]).append("/")
							.append(taskTargets[i + 1]).toString(), 2, 80 + (i - 1) / 2 * 22, 20, 16775648, 13657856);
				}
			} else if (taskTargets[0] == 1) {
				for (int i = 1; i < taskTargets.length; i += 2) {
					canvas.drawTextOutlined(new StringBuffer().append(labelNames[taskTargets[i]]).append(" ").append(taskProgress[i + 1]).append("/").append(taskTargets[i + 1])
							.toString(), 2, 80 + (i - 1) / 2 * 22, 20, 16775648, 13657856);
				}
			}
		}
	}

	/**
	 * 绘制金币
	 *
	 */
	void drawGold() {
		canvas.drawSprite(10, 90, 10, 20, 0);
		canvas.drawText(new StringBuffer().append("").append(gold).toString(), 105, 8, 20);
	}

	/**
	 * 释放图片资源
	 *
	 */
	void release() {
		// After this, the icons, cell images and tables are gone until loadItemImages or similar
		// reloading runs again.
		canvas.battle.clearStage();

		icons = null;
		cellImages = null;
		iconImages = null;

		commandTable = null;
		commandParamTable = null;
		mapTiles = null;
	}

	/**
	 * 取消上一项选择
	 *
	 */
	void cancelSelection() {
		// Scans down from the top and stops at the first filled entry. If every entry above 0 is
		// already -127, state is left unchanged.
		for (int i = stateStack.length - 1; i > 0; i--) {
			if (stateStack[i] != -127) {
				stateStack[i] = -127;
				state = stateStack[i - 1];

				break;
			}
		}
	}

	/**
	 * 绘制世界对话
	 *
	 */
	void updateTicker() {
		// Only runs while maxChapter > 0 and the game isn't finished. After 300 idle calls, a note
		// enters at x = 150 and moves 4 px left per call until x < -(length * 22). A
		// five-character note therefore ends after 66 calls, and then the next note in the chapter's
		// list is chosen, wrapping to 0. The chapter must be at least 1.
		if ((maxChapter > 0) && !allDone) {
			if (tickerScrolling == false) {
				if (++tickerWait == 300) {
					tickerScrolling = true;
					tickerX = 150;
				}
			} else {
				canvas.drawTextOutlined(noteTexts[taskChapter - 1][tickerNote], tickerX, 55, 20, 16730411, 0);
				tickerX -= 4;
				if (tickerX < -noteTexts[taskChapter - 1][tickerNote].length() * 22) {
					tickerScrolling = false;
					tickerWait = 0;
					if (++tickerNote == noteTexts[taskChapter - 1].length) {
						tickerNote = 0;
					}
				}
			}
		}
	}

	/**
	 * 重置滚动栏
	 *
	 */
	void resetTicker() {
		// Setting 290 makes the next note appear after 10 more calls instead of 300.
		tickerWait = 290;
		tickerScrolling = false;
	}

	/** 商店开始 **/

	void initShopList() {
		// Nine entries seen through a four-row window, so pageStart ranges 0 to 5 and pageStart +
		// shopRow indexes an item.
		itemIds2 = new byte[] {

		0, 1, 2, 3, 4, 5, 8, 7, 6 };

		shopRow = 0;
		pageStart = 0;
	}

	void handleShopInput() {
		// The cursor moves within rows 0 to 3 and scrolls the page past either edge, then wraps.
		// For example, going up from pageStart 0, cursor 0 gives pageStart 5, cursor 3 (the last
		// item). While busy, up and down change the quantity through stepQuantity instead.
		if (KeyState.wasPressed(4100) || KeyState.isRepeatFired(4100, 5)) {
			if (!busy) {
				shopRow--;
				if (shopRow < 0) {
					shopRow = 0;
					pageStart--;
					if (pageStart < 0) {
						shopRow = (byte) (4 - 1);
						pageStart = (byte) (itemIds2.length - 4);
					}
				}
				needsRedraw = true;
				showItemDescription(itemIds2[pageStart + shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				stepQuantity(1, 99);
			}
		} else if (KeyState.wasPressed(8448) || KeyState.isRepeatFired(8448, 5)) {
			if (!busy) {
				shopRow++;
				if (shopRow > 4 - 1) {
					shopRow = (byte) (4 - 1);
					pageStart++;
					if (pageStart > itemIds2.length - 4) {
						shopRow = 0;
						pageStart = 0;
					}
				}
				needsRedraw = true;
				showItemDescription(itemIds2[pageStart + shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				stepQuantity(-1, 99);
			}
		} else if (KeyState.wasPressed(0x40020 | 0x10000)) {
			if (busy) {
				if (detailLines == null) {
					// Total cost is the quantity times column 2. Gold is taken only after addItem
					// succeeds; an addResult of -1 or 2 is treated as no bag room.
					if (gold >= tradeCount * itemStats[itemRow(tradeItem)][2]) {
						addItem((byte) 0, tradeItem, (short) tradeCount, false);
						if (addResult == -1 || addResult == 2) {
							setTextPages(new String[] { "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002" }, 90, 90);
						} else {
							addGold(-(tradeCount * itemStats[itemRow(tradeItem)][2]));

							setTextPages(new String[] { "\u8d2d\u4e70\u6210\u529f\u3002" }, 90, 90);
							purchased = true;
						}
					} else {
						setTextPages(new String[] { "\u60a8\u7684\u94b1\u4e0d\u591f\u54e6~" }, 90, 90);
						blendRestart = true;
					}
				} else {
					advanceTextPage();
				}
			} else {
				// The first confirm opens the quantity step for the highlighted item, starting at
				// quantity 1.
				busy = true;
				tradeCount = 1;
				tradeItem = itemIds2[pageStart + shopRow];
			}
		} else if (KeyState.wasPressed(131072)) {
			if (busy) {
				advanceTextPage();
			} else {
				// Backing out of the list pops the state and, if anything was bought during the
				// visit, saves all records.
				cancelSelection();
				showMessage(menu.getIndex());
				if (purchased) {
					purchased = false;
					showDialog("\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002", -1, 100, 30, 120);
					saveAll();
				}
			}
		}

		// Any list movement above sets needsRedraw, which triggers startPortraitAnim after input is
		// handled.
		if (needsRedraw) {
			startPortraitAnim();
		}
	}
	/** 商店结束 **/

	/** 背包 **/

	void initEmergencyShopList() {
		itemIds2 = new byte[] {

		23, 24, 25, 26, 35, 33, 34, 36, 37 };

		shopRow = 0;
		pageStart = 0;
	}

	void handleEmergencyShopInput() {
		if (KeyState.wasPressed(4100) || KeyState.isRepeatFired(4100, 5)) {
			if (!busy) {
				shopRow--;
				if (shopRow < 0) {
					shopRow = 0;
					pageStart--;
					if (pageStart < 0) {
						shopRow = (byte) (4 - 1);
						pageStart = (byte) (itemIds2.length - 4);
					}
				}
				needsRedraw = true;
				showItemDescription(itemIds2[pageStart + shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				stepQuantity(1, 99);
			}
		} else if (KeyState.wasPressed(8448) || KeyState.isRepeatFired(8448, 5)) {
			if (!busy) {
				shopRow++;
				if (shopRow > 4 - 1) {
					shopRow = (byte) (4 - 1);
					pageStart++;
					if (pageStart > itemIds2.length - 4) {
						shopRow = 0;
						pageStart = 0;
					}
				}
				needsRedraw = true;
				showItemDescription(itemIds2[pageStart + shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				stepQuantity(-1, 99);
			}
		} else if (KeyState.wasPressed(0x40020 | 0x10000)) {
			if (busy) {
				if (detailLines == null) {
					// The bag screen charges twice column 2 per unit, the same figure drawShopRows
					// displays.
					if (gold >= tradeCount * (itemStats[itemRow(tradeItem)][2] + itemStats[itemRow(tradeItem)][2])) {
						addItem((byte) 0, tradeItem, (short) tradeCount, false);
						if (addResult == -1 || addResult == 2) {
							setTextPages(new String[] { "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002" }, 90, 90);
						} else {
							addGold(-(tradeCount * (itemStats[itemRow(tradeItem)][2] + itemStats[itemRow(tradeItem)][2])));

							setTextPages(new String[] { "\u8d2d\u4e70\u6210\u529f\u3002" }, 90, 90);
							purchased = true;
						}
					} else {
						setTextPages(new String[] { "\u60a8\u7684\u94b1\u4e0d\u591f\u54e6~" }, 90, 90);
						blendRestart = true;
					}
				} else {
					advanceTextPage();
				}
			} else {
				busy = true;
				tradeCount = 1;
				tradeItem = itemIds2[pageStart + shopRow];
			}
		} else if (KeyState.wasPressed(131072)) {
			if (busy) {
				advanceTextPage();
			} else {
				// enteredFrom 0 simply pops the state. enteredFrom 1 runs warnNoEquip and then places
				// the cursor by quickKeySlot: 0 selects the first type-A item, 1 calls
				// selectFirstMpItem.
				if (enteredFrom == 0) {
					cancelSelection();
				} else if (enteredFrom == 1) {
					warnNoEquip();
					if (quickKeySlot == 0) {
						selectFirstHpItem();
					} else if (quickKeySlot == 1) {
						selectFirstMpItem();
					}
				}
				if (purchased) {
					purchased = false;
					saveAll();
				}
			}
		}

		if (needsRedraw) {
			startPortraitAnim();
		}
	}

	/** 背包结束 **/

	/** 商店/背包 绘制开始 **/
	void drawShopRows() {
		// Draws four rows 32 px apart from y = 158, offset horizontally by shopRowX. Arrows
		// appear while items lie above (pageStart != 0) or below the window, and frameCounter % 2
		// makes them bob by one pixel.
		for (int i = 0; i < 4; i++) {

			curItem = itemIds2[pageStart + i];

			drawItemIcon(curItem, shopRowX, 158 + i * 32);
			canvas.drawText(itemNames[itemRow(curItem)], shopRowX + 20, 158 + i * 32 - 7, 20);
			canvas.drawSprite(10, shopRowX + 120, 152 + i * 32, 20, 0);
			canvas.drawText(new StringBuffer().append("").append(itemStats[itemRow(curItem)][2] + itemStats[itemRow(curItem)][2]).toString(), shopRowX + 140,
					152 + i * 32, 20);
		}

		// 上下导向提示

		if (pageStart != 0) {
			canvas.drawSprite(9, 120, 135 - GameCanvas.frameCounter % 2, 17, 6);
		}
		if (pageStart + 4 != itemIds2.length) {
			canvas.drawSprite(9, 120, 280 + GameCanvas.frameCounter % 2, 17, 5);
		}
	}

	/** 背包/商店 绘制结束 **/

	/** 其他函数开始 **/
	boolean hasHpItems() {
		// Checks the held quantity in column 4 for exactly the ids isHpItem accepts; true if any of
		// them is positive.
		if (itemStats[23][4] <= 0 && itemStats[24][4] <= 0 && itemStats[31][4] <= 0 && itemStats[28][4] <= 0 && itemStats[27][4] <= 0) {
			return false;
		}
		return true;
	}

	boolean hasMpItems() {
		// Same test for the ids isMpItem accepts.
		if (itemStats[25][4] <= 0 && itemStats[26][4] <= 0 && itemStats[29][4] <= 0 && itemStats[30][4] <= 0 && itemStats[32][4] <= 0) {
			return false;
		}
		return true;
	}

	void warnNoEquip() {
		// Bit 7 is marked done only once maxChapter > 0; the screen and dialog are shown either
		// way.
		setMode((byte) 2, (byte) 7);
		if (maxChapter > 0) {
			showTipOnce(7);
		}
		setItemMenuMode(3);
		showDialog("\u672a\u88c5\u5907\u4efb\u4f55\u9053\u5177\uff0c\u9a6c\u4e0a\u8fdb\u884c\u88c5\u5907\u5427\uff01", -1, 100, 30, 120);

	}

	void setSlot(byte itemId) {
		// -127 clears blink. Type-A ids set targetSlot 0 and type-B ids set 1; any other id
		// leaves both unchanged.
		if (itemId == -127) {
			blink = false;
		} else if (isHpItem(itemId)) {
			blink = true;
			targetSlot = 0;
		} else if (isMpItem(itemId)) {
			blink = true;
			targetSlot = 1;
		}
	}

	boolean isHpItem(byte itemId) {
		boolean found = false;
		switch (itemId) {
		case 23:
		case 24:
		case 27:
		case 28:
		case 31:
			found = true;
			break;
		default:
			break;
		}
		return found;
	}

	boolean isMpItem(byte itemId) {
		boolean found = false;
		switch (itemId) {
		case 25:
		case 26:
		case 29:
		case 30:
		case 32:
			found = true;
			break;
		default:
			break;
		}
		return found;
	}

	void selectFirstHpItem() {
		byte itemId;
		// Walks the bag list from index 1. Reaching -127 resets the menu to the top. The first
		// type-A item found is selected, scrolling so that offset + cursor equals its index; for
		// example, with visibleCount 4 and index 6, the cursor becomes 3 and the offset 3.
		for (int i = 1; i < equipRows.length; i++) {
			itemId = (equipRows[i] == -127 ? -127 : bagItems[equipRows[i]][0]);
			if (itemId == -127) {
				menu.offset = menu.cursor = 0;
				return;
			}
			if (isHpItem(itemId)) {
				if (i > menu.visibleCount - 1) {
					menu.cursor = (byte) (menu.visibleCount - 1);
					menu.offset = (byte) (i - menu.cursor);
				} else {
					menu.cursor = (byte) (i);
				}
				blink = true;
				targetSlot = 0;
				return;
			}
		}
	}
	/** 其他函数结束 **/

/*
 * Runs the item, crafting and text-message offer screens. It moves the shared ItemList cursor onto
 * chosen bag entries, checks and takes crafting ingredients from two item lists, steps a
 * confirm-and-apply flow for using an item on the battle hero, and builds the offer texts. Bag
 * order lives in equipRows, whose entries index bagItems rows whose first byte is the item type.
 * Item totals are the sum of itemStats columns 4 and 5, which craft takes from list 0 and list 1
 * respectively. Results reach the player through setTextPages and showDialog, and other code reads
 * them from craftResult, addResult and purchased.
 */
    /**
     * Index of the selected weapon, shared by itemIds2, blendGreen and data.sentCounts.
     */
    byte blendBlue;
    
    /**
     * Scans bag slots from 1, skipping slot 0, for the first item whose type passes isMpItem, then
     * scrolls the menu so that slot shows. For example, with visibleCount 5 and a match at slot 7,
     * cursor becomes 4 and offset 3, so slot 7 is the last visible row. If the end marker comes
     * first, the menu returns to the top; if the loop runs out with neither, the menu is left as
     * it was.
     */
    void selectFirstMpItem() {
        for (int i = 1; i < this.equipRows.length; ++i) {
            byte type;
            // The marker is tested before it can be used as an index into bagItems.
            if (this.equipRows[i] == -127) {
                type = -127;
            }
            else {
                type = this.bagItems[this.equipRows[i]][0];
            }
            // -127 marks the end of the used slots
            if (type == -127) {
                this.menu.offset = 0;
                this.menu.cursor = 0;
                return;
            }
            if (this.isMpItem(type)) {
                if (i > this.menu.visibleCount - 1) {
                    this.menu.cursor = (byte)(this.menu.visibleCount - 1);
                    this.menu.offset = (byte)(i - this.menu.cursor);
                }
                else {
                    this.menu.cursor = (byte)i;
                }
                this.blink = true;
                this.targetSlot = 1;
                return;
            }
        }
    }
    
    /**
     * For each visible ingredient row of the recipe chosen in menu, prints the held total against
     * the per-batch need. Rows are read at materialList.offset + i, so scrolling materialList shifts
     * which ingredients appear.
     */
    private void drawCosts(final int x, final int y) {
        this.materialList.drawRows(x, y, false, -1);
        final byte recipe = (byte)this.menu.getIndex();
        for (int i = 0; i < this.materialList.visibleCount; ++i) {
            // Reset on every row, so only short rows take the warning colour.
            int color = 0;
            this.canvas.drawTextColor("x", x + 80 + 20, y + i * this.materialList.rowHeight, 20, color);
            final byte need = this.blendTable[recipe][1][this.materialList.offset + i];
            final byte ingredient = this.blendTable[recipe][0][this.materialList.offset + i];
            final short have = (short)(this.itemStats[itemRow(ingredient)][4] + this.itemStats[itemRow(ingredient)][5]);
            // not enough of this ingredient: draw in the warning colour
            if (have < need) {
                color = 16454658;
            }
            this.canvas.drawTextColor(new StringBuffer().append(have).append(" / ").toString(), x + 80 + 60 + 10, y + i * this.materialList.rowHeight, 24, color);
            this.canvas.drawTextColor(new StringBuffer().append(need).append("").toString(), x + 80 + 60 + 10, y + i * this.materialList.rowHeight, 20, color);
        }
    }
    
    /**
     * Crafts the given number of batches of the recipe at the menu index. A first pass checks every
     * ingredient against need times batches and stops at the first shortfall with craftResult 2.
     * Only when all are enough is the product added to list 0; an addResult of 0 means it fit, and only then are
     * ingredients taken. A full list sets craftResult 3 and takes nothing.
     */
    private void craft(final byte batches) {
        this.craftResult = 0;
        final int recipe = this.menu.getIndex();
        for (int i = 0; i < this.blendTable[recipe][0].length; ++i) {
            final byte need = (byte)(this.blendTable[recipe][1][i] * batches);
            final byte ingredient = this.blendTable[recipe][0][i];
            if ((short)(this.itemStats[itemRow(ingredient)][4] + this.itemStats[itemRow(ingredient)][5]) < need) {
                this.craftResult = 2;
                this.setTextPages(new String[] { "材料不够哦~" }, 100, 100);
                break;
            }
        }
        if (this.craftResult == 0) {
            // The product type comes from itemStats column 0, indexed directly by craftProducts,
            // while its name below is looked up through itemRow.
            this.addItem((byte)0, (byte)this.itemStats[this.craftProducts[recipe]][0], (short)batches, false);
            if (this.addResult == 0) {
                this.setTextPages(this.canvas.wrapText(new StringBuffer().append("获得：").append(this.itemNames[itemRow(this.craftProducts[recipe])]).append("x").append(batches).toString(), 190), 100, 100);
                // take the ingredients from the bag first, the rest from storage
                for (int j = 0; j < this.blendTable[recipe][0].length; ++j) {
                    // Example: need 3 and batches 2 give 6; with 4 held in column 4, 4 come from
                    // list 0 and 2 from list 1. If column 4 is 0, list 0 is left untouched.
                    final byte need = (byte)(this.blendTable[recipe][1][j] * batches);
                    final byte ingredient = this.blendTable[recipe][0][j];
                    if (need <= this.itemStats[itemRow(ingredient)][4]) {
                        this.removeItem((byte)0, this.findItemSlot(ingredient, (byte)0), need);
                    }
                    else {
                        final byte fromBag = (byte)this.itemStats[itemRow(ingredient)][4];
                        if (fromBag > 0) {
                            this.removeItem((byte)0, this.findItemSlot(ingredient, (byte)0), fromBag);
                        }
                        this.removeItem((byte)1, this.findItemSlot(ingredient, (byte)1), (byte)(need - fromBag));
                    }
                }
                // Both lists are compacted only after the loop, so every findItemSlot lookup
                // inside it sees the same layout.
                this.compactList((byte)0);
                this.compactList((byte)1);
                this.purchased = true;
            }
            else {
                this.setTextPages(new String[] { "背包空间不足。" }, 100, 100);
                this.craftResult = 3;
            }
        }
    }
    
    /**
     * Types 23 to 32 also get the equip action; actionTypes runs parallel to actionNames, giving
     * use 0, discard 1 and equip 2.
     */
    void initOptions(final byte itemType) {
        if (itemType > 22 && itemType < 33) {
            this.actionNames = new String[] { "使用", "装备", "丢弃" };
            this.actionTypes = new byte[] { 0, 2, 1 };
        }
        else {
            this.actionNames = new String[] { "使用", "丢弃" };
            this.actionTypes = new byte[] { 0, 1 };
        }
    }
    
    /**
     * Like selectFirstMpItem, but matches the exact itemType and passes it to setSlot once the cursor
     * is placed.
     */
    void selectItemOfType(final byte itemType) {
        for (int i = 1; i < this.equipRows.length; ++i) {
            if (this.equipRows[i] == -127) {
                this.menu.offset = 0;
                this.menu.cursor = 0;
                return;
            }
            if (itemType == this.bagItems[this.equipRows[i]][0]) {
                if (i > this.menu.visibleCount - 1) {
                    this.menu.cursor = (byte)(this.menu.visibleCount - 1);
                    this.menu.offset = (byte)(i - this.menu.cursor);
                }
                else {
                    this.menu.cursor = (byte)i;
                }
                this.setSlot(itemType);
                return;
            }
        }
    }
    
    /**
     * Finds the first entry of the current chapter's slots with column 4 equal to 1 and column 2
     * equal to 0, scrolls to it as the bag searches do, and stores the resulting menu index in the
     * static taskIndex. With no match, cursor and taskIndex are unchanged.
     */
    void selectFlaggedItem() {
        for (int i = 0; i < this.taskStates[GameConfig.taskChapter].length; ++i) {
            if (this.taskStates[GameConfig.taskChapter][i][4] == 1 && this.taskStates[GameConfig.taskChapter][i][2] == 0) {
                if (i > this.menu.visibleCount - 1) {
                    this.menu.cursor = (byte)(this.menu.visibleCount - 1);
                    this.menu.offset = (byte)(i - this.menu.cursor);
                }
                else {
                    this.menu.cursor = (byte)i;
                }
                GameConfig.taskIndex = (byte)this.menu.getIndex();
                break;
            }
        }
    }
    
    /**
     * Acts only in areas 0 and 1 and when n is below 100. A nonzero tickerNote is cleared and
     * tickerX set to 150 first; tickerScrolling is set either way.
     */
    void resetDelay(final int n) {
        if (GameConfig.taskChapter > 1) {
            return;
        }
        if (n < 100) {
            if (this.tickerNote != 0) {
                this.tickerX = 150;
                this.tickerNote = 0;
            }
            this.tickerScrolling = true;
        }
    }
    
    /**
     * The first key group moves steps 0 to 1 (opening the prompt), 1 to 2 (applying the effect)
     * and 2 to 3 (closing it); at step 3 it counts as an error. The second group is accepted only
     * at step 3, where it leaves through setMode. Any other held key, or a key at the wrong step,
     * shows the error dialog.
     */
    void handleUseItem() {
        boolean valid = true;
        if (KeyState.wasPressed(0x40020 | 0x10000)) {
            if (this.usePhase == 0) {
                this.busy = true;
                ++this.usePhase;
            }
            else if (this.usePhase == 1) {
                ++this.usePhase;
                final short effect = this.itemStats[this.useItems[0]][6];
                byte status = 0;
                // Unlisted effect values leave status at 0, so status slot 0's timer and name are
                // used.
                switch (effect) {
                    case 32: {
                        status = 5;
                        this.canvas.battle.player.defenseCurrent[2] = (short)(this.canvas.battle.player.defenseCurrent[0] / 2);
                        break;
                    }
                    case 64: {
                        status = 6;
                        this.canvas.battle.player.speedCurrent[2] = 60;
                        break;
                    }
                    case 128: {
                        status = 7;
                        // Mask 0xe0 keeps bits 5 to 7 and clears bits 0 to 4 before the new flag
                        // is set.
                        this.canvas.battle.player.statusFlags &= 0xe0;
                        break;
                    }
                }
                this.canvas.battle.player.statusFlags |= effect;
                this.canvas.battle.player.effectTimers[status] = GameConstants.defaultValues[status];
                this.canvas.battle.player.addPopup(GameConstants.statusNames[status], (byte)30, (byte)1);
                // Feedback texts are indexed from type 23, the first type that initOptions gives
                // three actions.
                this.useMessage = GameConstants.feedbackTexts[this.useItems[0] - 23];
            }
            else if (this.usePhase == 2) {
                ++this.usePhase;
                this.busy = false;
            }
            else {
                valid = false;
            }
        }
        else if (KeyState.wasPressed(131072)) {
            if (this.usePhase == 3) {
                this.setMode((byte)1, (byte)0);
            }
            else {
                valid = false;
            }
        }
        else if (KeyState.wasPressed(-1)) {
            valid = false;
        }
        if (!valid) {
            this.showDialog("操作错误！", 10, 100, 30, 120);
        }
    }
    
    /**
     * Draws the selected item with a fixed count of 1; while busy, a backdrop and the text for
     * step 1 or 2 cover the screen, and the hint follows the same usePhase.
     */
    void drawUseScreen() {
        this.drawCaption(200);
        this.drawMenuFrame(24, 45 + this.menu.cursor * this.menu.rowHeight, 1);
        this.menu.drawRows(73, 45, true, -1);
        this.drawGrid(160, 53, 41, 32, 1, 1, 32, 41, 13799758);
        this.drawItemIcon(this.useItems[0], 181, 70);
        this.canvas.drawText("1", 181, 87, 17);
        this.dialog.draw(0);
        if (this.busy) {
            this.drawBackdrop(150);
            if (this.usePhase == 1) {
                this.canvas.drawText("确定使用吗？", 120, 183, 17);
            }
            else if (this.usePhase == 2) {
                this.canvas.drawText("使用成功。", 120, 173, 17);
                this.canvas.drawText(this.useMessage, 120, 193, 17);
            }
        }
        this.drawHintBox(0, 110, this.getPrompt(this.usePhase));
        this.drawLeftSoftKey(5);
        this.drawRightSoftKey(6);
    }
    
    /**
     * One prompt per step 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    String getPrompt(final byte phase) {
        return new String[] { "按５键使用。", "按５键确定。", "按５键确定。", "按右软件键返回。" }[phase];
    }
    
    /**
     * The array is rebuilt on every call, so appended progress text never piles up across calls.
     * Offer 0 reads the second-to-last sentCounts entry against 2 messages, offer 3 the last entry
     * against 3. Offer 9 names the item at blendBlue and prefixes its price. For example, a price
     * of 2 per message and 3 messages with 1 already sent gives a total of 6 and asks for 2 more.
     */
    String getOfferText(final byte b) {
        final String[] array = { "资费4元，2元/条（不含通信费），共需发送2条短信。|已完成5%游戏，发送短信进行正版激活，开启全部任务和场景！您即将经历拳打蒋门神、脚踢西门庆、恶战白额虎、勇斗青面兽等等丰富多彩的战斗。获得几十种超牛武器！同时您还会得到：５０００金币。", "资费2元/条（不含通信费）。|哪里摔倒就从哪里爬起来！只要发送短信，就能立刻原地满血复活。|同时附赠您：|　　华佗仙丹x1（体力上限永久＋５０）|　　千年老参x1（内力上限永久＋５０）", "资费1元/条（不含通信费）。|这位英雄，请不要为钱发愁。只要您发送短信，就可以得到：１００００金币。", "资费6元，2元/条（不含通信费），共需发送3条短信。|这位英雄，想瞬间变成大富豪，一次性拥有更多的钱么？|只要您一次性发送３条短信，就可以得到：１０００００金币。", "资费1元／条（不含通信费）。|英雄啊，您缺少锻造武器的极品材料白虎牙么？|只要发送短信，您就能得到：白虎牙x４。", "资费1元／条（不含通信费）。|英雄啊，您缺少锻造武器的极品材料青龙玉佩么？|只要发送短信，您就能得到：青龙玉佩x２。", "资费1元／条（不含通信费）。|英雄啊，您缺少锻造武器的极品材料雷光结晶么？|只要发送短信，您就能得到：雷光结晶x２。", "资费1元／条（不含通信费）。|英雄啊，您缺少锻造武器的极品材料凤凰胆么？|只要发送短信，您就能得到：凤凰胆x２。", "资费2元／条（不含通信费）。|英雄就是英雄，材料多得装不下！只要发送短信，您的背包容量就会增加５格，储物箱容量增加５格。", "英雄啊，想变强就立刻买把好武器吧！只要发送短信，就能得到以下的武器：" };
        if (b == 0) {
            final String[] array2 = array;
            final byte b2 = b;
            array2[b2] = new StringBuffer().append(array2[b2]).append("|您已成功发送").append(this.data.sentCounts[this.data.sentCounts.length - 2]).append("条短信,您还需要发送").append(2 - this.data.sentCounts[this.data.sentCounts.length - 2]).append("条短信。").toString();
        }
        else if (b == 3) {
            final String[] array3 = array;
            final byte b3 = b;
            array3[b3] = new StringBuffer().append(array3[b3]).append("|您已成功发送").append(this.data.sentCounts[this.data.sentCounts.length - 1]).append("条短信,您还需要发送").append(3 - this.data.sentCounts[this.data.sentCounts.length - 1]).append("条短信。").toString();
        }
        else if (b == 9) {
            final String[] array4 = array;
            final byte b4 = b;
            array4[b4] = new StringBuffer().append(array4[b4]).append(this.itemNames[itemRow(this.itemIds2[this.blendBlue])]).toString();
            // A one-message item shows only the unit price, with no total or progress text.
            if (this.blendGreen[this.blendBlue] == 1) {
                final String[] array5 = array;
                final byte b5 = b;
                array5[b5] = new StringBuffer().append("资费").append(this.blendRed[this.blendBlue]).append("元/条（不含通信费）。|").append(array[b5]).toString();
            }
            else {
                final String[] array6 = array;
                final byte b6 = b;
                array6[b6] = new StringBuffer().append("资费").append(this.blendRed[this.blendBlue] * this.blendGreen[this.blendBlue]).append("元，").append(this.blendRed[this.blendBlue]).append("元/条（不含通信费），共需发送").append(this.blendGreen[this.blendBlue]).append("条短信。|").append(array[b6]).toString();
                final String[] array7 = array;
                final byte b7 = b;
                array7[b7] = new StringBuffer().append(array7[b7]).append("|您已成功发送").append(this.data.sentCounts[this.blendBlue]).append("条短信,您还需要发送").append(this.blendGreen[this.blendBlue] - this.data.sentCounts[this.blendBlue]).append("条短信。").toString();
            }
            final String[] array8 = array;
            final byte b8 = b;
            array8[b8] = new StringBuffer().append(array8[b8]).append("|（推荐您收集材料去铁匠铺亲手锻造该武器，以享受更多的乐趣。）").toString();
        }
        return array[b];
    }

/*
 * Runs an SMS purchase shop: it draws and scrolls a list of offers, turns a chosen offer into a
 * send-confirmation flow, and grants the reward once a send succeeds. The flow's state lives in
 * data.sendResult (1 asking, 2 sending, 3 success, 4 failure), and the offer being bought is
 * data.groupIndex. processPurchase applies the reward for that group and then calls
 * updateSmsMessage, which wraps the right text into data.numbers for drawMessage. Some offers need
 * several sends; counts build up in data.sentCounts, and sendResult returns to 1 until the count
 * reaches its threshold. Rewards are flat (code, amount) short pairs: code 74 means gold and any
 * other code goes to addItem.
 */
    /**
     * 0 means the revive purchase raised the stamina maximum; 1 means the maximum was already at
     * 1000 or more and 1000 gold was given instead. buildPurchaseResult reads it.
     */
    byte blendEnabled;
    /**
     * Same as blendEnabled, but for the inner-power maximum.
     */
    byte blendActive;

    // ========== 数据表 ==========
    /**
     * Box icon drawn at the start of every shop row; loadBoxImage sets it.
     */
    Image blendTarget;

    /**
     * Hero hpCurrent[0] read right after revive, shown as the "from" value of the stamina increase.
     */
    int blendX;
    int blendY;
    /**
     * Count of leading itemIds2 entries whose price is shown; later weapons show "？元".
     */
    byte blendScale;
    /**
     * First visible list index; blendGamma + blendContrast is the selected entry.
     */
    byte blendGamma;

    /**
     * 构建购买成功的完整消息
     * <p>
     * 根据不同的组类型,显示不同的奖励信息:
     * - 组1: 显示体力和内力的增长
     * - 组9: 显示获得的武器名称
     *
     * @return 支付成功消息
     */
    String buildPurchaseResult() {
        // A new array is built on every call, indexed by data.groupIndex 0..9, so the appends
        // below never pile up across calls.
        String[] texts =
            new String[] {"正版激活成功，并获得５０００金币。", "复活成功。", "获得１００００金币。", "获得１０００００金币。", "获得白虎牙x４", "获得青龙玉佩x２", "获得雷光结晶x２", "获得凤凰胆x２", "背包容量增加５格，储物箱容量增加５格。", "获得武器："};
        // For the revive, blendX and blendY were captured in processPurchase before the raise, and
        // the new maxima are read live from the hero.
        if (data.groupIndex == 1) {
            texts[data.groupIndex] += (blendEnabled == 0 ? "自动使用华佗仙丹x１，体力上限由" + blendX + "增加到" + canvas.battle.player.hpValues[1] + "。" : "体力已达上限，华佗仙丹x１被换为金币１０００。");
            texts[data.groupIndex] += (blendActive == 0 ? "自动使用千年老参x１，内力上限由" + blendY + "增加到" + canvas.battle.player.staminaValues[1] + "。" : "内力已达上限，千年老参x１被换为金币１０００。");
        } else if (data.groupIndex == 9) {
            texts[data.groupIndex] += itemNames[itemRow(itemIds2[blendBlue])] + "，赶快到家中去装备武器吧！";
        }

        texts[data.groupIndex] += "|" + "感谢您的支持，祝您冒险愉快。";
        return texts[data.groupIndex];
    }

    /**
     * 更新短信消息
     * <p>
     * 根据短信发送状态更新显示的消息内容:
     * - 状态1: 询问是否发送
     * - 状态2: 正在发送
     * - 状态3: 发送成功
     * - 状态4: 发送失败
     * 支持分批购买物品的进度显示
     */
    void updateSmsMessage() {
        // Indexed by sendResult - 1, so this must only run while sendResult is 1..4.
        String[] texts = new String[] {"即将发送短信，是否继续？", "发送中。。。", "发送成功，游戏已保存。|", "发送失败"};
        if (data.sendResult - 1 == 2) {
            texts[data.sendResult - 1] += buildPurchaseResult();
        } else if (data.sendResult - 1 == 0) {
            // While asking (status 1), a group that has partial sends shows its progress instead
            // of the plain question. Example: group 0 with counter 1 reads "sent 1, need 1 more".
            if (data.groupIndex == 0) {
                if (data.sentCounts[data.sentCounts.length - 2] <= 0) {
                } else {
                    texts[data.sendResult - 1] =
                        "您已成功发送" + data.sentCounts[data.sentCounts.length - 2] + "条短信,您还需要发送" + (2 - data.sentCounts[data.sentCounts.length - 2]) + "条短信。是否继续？";
                }
            } else if (data.groupIndex == 3) {
                // The remaining count here assumes 3, while processPurchase compares the counter
                // with blendSteps[3].
                if (data.sentCounts[data.sentCounts.length - 1] <= 0) {
                } else {
                    texts[data.sendResult - 1] =
                        "您已成功发送" + data.sentCounts[data.sentCounts.length - 1] + "条短信,您还需要发送" + (3 - data.sentCounts[data.sentCounts.length - 1]) + "条短信。即可获得１０００００金币，是否继续？";
                }
            } else if (data.groupIndex == 9) {
                // Per-weapon progress uses the weapon's own counter and its required count in
                // blendGreen.
                if (data.sentCounts[blendBlue] <= 0) {
                } else {
                    texts[data.sendResult - 1] =
                        "您已成功发送" + data.sentCounts[blendBlue] + "条短信,您还需要发送" + (blendGreen[blendBlue] - data.sentCounts[blendBlue]) + "条短信。即可获得武器：" + itemNames[itemRow(itemIds2[blendBlue])] + "，是否继续？";
                }
            }
        }
        // Wrapped to width 204 and stored where drawMessage reads it.
        data.numbers = canvas.wrapText(texts[data.sendResult - 1], 204);
    }

    /**
     * 获取奖励代码
     * <p>
     * 根据商店项索引返回对应的奖励代码数组。
     * 代码格式:正数=物品ID,负数=特殊物品,74=金币
     *
     * @param kind 商店项索引
     * @return 奖励代码数组
     */
    short[] getRewardCodes(byte kind) {
        // Each row is flat (code, amount) pairs indexed by group. Rows 1 and 8 are empty because
        // processPurchase handles the revive and bag expansion itself, and group 3 pays its gold
        // directly there rather than through this table.
        short[][] table = new short[][] {{74, 5000}, new short[0], {74, 10000}, {74, 10000}, {-1, 4}, {-2, 2}, {-3, 2}, {-4, 2}, new short[0], {63, 1}};
        if (kind == 9) {
            // The 63 in row 9 is only a placeholder; the selected weapon's id replaces it, and
            // because the table is rebuilt each call the change does not persist.
            table[kind][0] = (short) itemIds2[blendBlue];
        }
        return table[kind];
    }

    /**
     * 处理短信确认界面的输入
     * <p>
     * 确认键: 开始发送短信
     * 返回键: 取消或返回
     */
    void handleInput4() {
        // Mask 65536 acts only in status 1: the status becomes 2 and the "sending" text is built
        // before data.sendSms is called with the current price.
        if (KeyState.wasPressed(65536)) {
            switch (data.sendResult) {
                case 1:
                    data.sendResult = 2;
                    updateSmsMessage();
                    data.sendSms(price);
                    break;
            }
        } else if (KeyState.wasPressed(131072)) {
            switch (data.sendResult) {
                case 1:
                    // Declining the prompt goes back to the offer description and status 0.
                    data.numbers = canvas.wrapText(getOfferText(data.groupIndex), 204);
                    data.sendResult = 0;
                    data.unusedByte = 0;
                    break;
                // After a success, every group returns through cancelSelection except the revive,
                // which calls setMode(1, 0), and the bag expansion, which follows blendIndex.
                case 3:
                    switch (data.groupIndex) {
                        case 0:
                            cancelSelection();
                            break;
                        case 1:
                            setMode((byte) 1, (byte) 0);
                            break;
                        case 2:
                            cancelSelection();
                            break;
                        case 3:
                            cancelSelection();
                            break;
                        case 4:
                            cancelSelection();
                            break;
                        case 5:
                            cancelSelection();
                            break;
                        case 6:
                            cancelSelection();
                            break;
                        case 7:
                            cancelSelection();
                            break;
                        case 8:
                            if (blendIndex == 0) {
                                cancelSelection();
                            } else if (blendIndex == 1) {
                                setMode((byte) 1, (byte) 0);
                            }
                            break;
                        case 9:
                            cancelSelection();
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // A failure returns to the offer text just like declining the prompt.
                    data.numbers = canvas.wrapText(getOfferText(data.groupIndex), 204);
                    data.sendResult = 0;
                    data.unusedByte = 0;
                    break;
            }
        }
    }

    /**
     * 绘制消息文本
     * <p>
     * 在屏幕中央绘制消息的各行文字。
     */
    void drawMessage() {
        // Draws every line of data.numbers, starting from the first.
        canvas.drawLines(data.numbers, 120, 100, 33, 0, data.numbers.length);
    }

    /**
     * 检查是否可以应用奖励组
     * <p>
     * 通过创建临时的背包和属性副本,
     * 验证是否有足够空间容纳所有奖励。
     *
     * @param pairs 奖励代码数组
     * @return true表示可以应用,false表示空间不足
     */
    boolean canApplyRewards(short[] pairs) {
        // addItem below runs on the live arrays. The copies taken first are then installed as the
        // live arrays, so the trial additions are discarded and the check leaves the inventory
        // unchanged.
        byte savedSlot = bagSlots[0];

        // 创建背包副本
        byte[][] bagItemsCopy = new byte[bagItems.length][];
        for (int i = 0; i < bagItemsCopy.length; i++) {
            if (bagItems[i] != null) {
                bagItemsCopy[i] = new byte[bagItems[i].length];
                System.arraycopy(bagItems[i], 0, bagItemsCopy[i], 0, bagItems[i].length);
            }
        }

        // 创建属性副本
        short[][] itemStatsCopy = new short[itemStats.length][];
        for (int i = 0; i < itemStatsCopy.length; i++) {
            if (itemStats[i] != null) {
                itemStatsCopy[i] = new short[itemStats[i].length];
                System.arraycopy(itemStats[i], 0, itemStatsCopy[i], 0, itemStats[i].length);
            }
        }

        // 尝试添加所有奖励
        boolean result = true;
        // Gold pairs take no space and are skipped; the first addItem that leaves addResult
        // non-zero ends the check with false.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i] != 74) {
                addItem((byte) 0, (byte) pairs[i], pairs[i + 1], false);
                if (addResult != 0) {
                    result = false;
                    break;
                }
            }
            // 金币不需要检查空间
        }

        // 恢复背包和属性
        bagSlots[0] = savedSlot;
        // The live arrays are swapped for the copies rather than restored element by element.
        bagItems = bagItemsCopy;
        itemStats = itemStatsCopy;

        return result;
    }

    /**
     * 应用奖励组
     * <p>
     * 将奖励添加到玩家背包或金币。
     *
     * @param pairs 奖励代码数组
     */
    void applyRewards(short[] pairs) {
        // addResult is not checked here, so callers that need a space guarantee must call
        // canApplyRewards first.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i] != 74) {
                addItem((byte) 0, (byte) pairs[i], pairs[i + 1], false);
            } else {
                addGold(pairs[i + 1]);
            }
        }
    }

    /**
     * 初始化商店物品
     * <p>
     * 设置商店项的可见范围和初始状态。
     */
    void initShopItems() {
        // Seven offers (groups 2..8) are shown four at a time, with the window and cursor at the
        // top.
        blendBright = new byte[] {2, 3, 4, 5, 6, 7, 8};
        blendContrast = 0;
        blendGamma = 0;
        blendSat = 4;
    }

    /**
     * 获取提示文本
     * <p>
     * 根据索引返回对应的提示文本。
     *
     * @param index 提示索引
     * @return 提示文本
     */
    String getHintText(byte index) {
        // The index is blendGamma + blendContrast, so entry i describes group i + 2.
        return new String[] {"让您立刻获得10000金币。", "让您立刻获得100000金币。", "让您获得4个白虎牙。", "让您获得2个青龙玉佩。", "让您获得2个雷光结晶。", "让您获得2个凤凰胆。", "增加您背包和储物箱的容量各５格。",}[index];
    }

    /**
     * 绘制商店条目列表
     * <p>
     * 绘制可见的商店条目,每项包括图标、名称和价格。
     * 根据滚动状态显示上下箭头暗示可滚动。
     */
    void drawItemRows() {
        int color;
        // Example: with blendGamma 2, row 1 shows blendBright[3] = 5, blendNames[3], and a price
        // of blendValues[5] * blendSteps[5]; 2 + index matches blendBright because entry i is i +
        // 2.
        for (int row = 0; row < blendSat; row++) {
            color = 0;
            // The bag expansion row turns grey once bagSize is 30, matching the refusal in
            // handleMenuInput.
            if (blendBright[blendGamma + row] == 8 && bagSize == 30) {
                color = 0xB3B3B3; // 背包已扩充到上限时灰显
            }
            canvas.drawImageAt(blendTarget, shopRowX, 158 + row * 32, 3, 0);

            canvas.drawTextColor(blendNames[blendGamma + row], shopRowX + 20, 158 + row * 32 - 7, 20, color);
            canvas.drawTextColor(blendValues[2 + blendGamma + row] * blendSteps[2 + blendGamma + row] + "元", 240 - (shopRowX - 10), 158 + row * 32, 24, color);
        }
        // Arrows appear only when more rows exist in that direction, and they bob one pixel with
        // frameCounter % 2.
        if (blendGamma != 0) {
            canvas.drawSprite(9, 120, 135 - (GameCanvas.frameCounter % 2), 17, 6); // 上箭头
        }
        if (blendGamma + blendSat != blendBright.length) {
            canvas.drawSprite(9, 120, 280 + GameCanvas.frameCounter % 2, 17, 5); // 下箭头
        }
    }

    /**
     * 处理商店菜单输入
     * <p>
     * UP/DOWN: 移动光标
     * 确认键: 选择商品
     * 返回键: 退出商店
     */
    void handleMenuInput() {
        // Branches in order: mask 4100 moves the cursor up, mask 8448 moves it down, then confirm,
        // then back; held and repeat-fired keys act the same.
        if (!KeyState.wasPressed(4100) && !KeyState.isRepeatFired(4100, 5)) {
            if (!KeyState.wasPressed(8448) && !KeyState.isRepeatFired(8448, 5)) {
                if (KeyState.wasPressed(0x40020 | 0x10000)) {
                    if (busy) {
                        advanceTextPage();
                    } else if (blendBright[blendGamma + blendContrast] == 8 && bagSize == 30) {
                        setTextPages(canvas.wrapText("背包已扩充到极限，无法继续扩充！", 190), 90, 90);
                        openTextPages();
                    } else {
                        blendIndex = 0;
                        // Entry i of the list is group i + 2, and that group's price is the one
                        // sent by SMS.
                        data.groupIndex = (byte) (2 + blendGamma + blendContrast);
                        price = blendValues[data.groupIndex];

                        enterScreen(15);
                    }
                } else if (KeyState.wasPressed(131072)) {
                    if (busy) {
                        advanceTextPage();
                    } else {
                        cancelSelection();
                        // After leaving, the menu message is restored unless the state is 17 or
                        // 18, or state 0 with mode 1; in those cases the weapon tooltip is
                        // redrawn.
                        if (state != 17 && state != 18 && (state != 0 || mode != 1)) {
                            showMessage(menu.getIndex());
                        } else {
                            showItemDescription(itemIds2[pageStart + shopRow], 80, 35, 75, 140, 90, -2, 3, 0);
                        }
                    }
                }
            } else {
                // Moving down past the last visible row scrolls the window, and past the list end
                // it wraps to the top. Example: with 4 rows of 7, cursor 3 and gamma 3, gamma
                // would become 4 > 3, so both reset to 0.
                if (!busy) {
                    blendContrast = (byte) (blendContrast + 1);
                    if (blendContrast > blendSat - 1) {
                        blendContrast = (byte) (blendSat - 1);
                        blendGamma = (byte) (blendGamma + 1);
                        if (blendGamma > blendBright.length - blendSat) {
                            blendContrast = 0;
                            blendGamma = 0;
                        }
                    }
                    needsRedraw = true;
                    showHintBox((byte) (blendGamma + blendContrast), 80, 35, 75, 140, 90, -2, 3, 0);
                }
            }
        } else if (!busy) {
            // Moving up from the first row scrolls back, and from the very top it wraps to the
            // last window, which is gamma 3 and cursor 3 for 7 entries.
            blendContrast = (byte) (blendContrast - 1);
            if (blendContrast < 0) {
                blendContrast = 0;
                blendGamma = (byte) (blendGamma - 1);
                if (blendGamma < 0) {
                    blendContrast = (byte) (blendSat - 1);
                    blendGamma = (byte) (blendBright.length - blendSat);
                }
            }
            needsRedraw = true;
            showHintBox((byte) (blendGamma + blendContrast), 80, 35, 75, 140, 90, -2, 3, 0);
        }

        // 状态变化时重绘
        if (needsRedraw) {
            // Runs after any cursor move that set needsRedraw.
            startPortraitAnim();
        }
    }

    /**
     * 显示商店提示框
     * <p>
     * 在指定位置显示商店物品提示信息。
     *
     * @param index 提示索引
     * @param x 提示框X坐标
     * @param y 提示框Y坐标
     * @param width 提示框宽度
     * @param height 提示框高度
     */
    void showHintBox(byte index, int x, int y, int width, int height, int paddingX, int paddingY, int lineGap, int align) {
        // Uses the same index as getHintText, so it must stay within 0..6.
        String text = getHintText(index);
        dialog.setText(text, x, y, width, height, paddingX, paddingY, lineGap, align);
        dialog.show();
    }

    /**
     * 处理购买操作
     * <p>
     * 根据购买类型更新相应的属性或物品。
     * 支持分批购买物品,需要累计达到数量阈值才能发放。
     */
    void processPurchase() {
        // Group 0 pays out on its second send: the counter resets, the flag is set and the reward
        // is applied. Otherwise sendResult goes back to 1, so the final updateSmsMessage shows the
        // progress prompt.
        if (data.groupIndex == 0) {
            data.sentCounts[data.sentCounts.length - 2]++;
            if (data.sentCounts[data.sentCounts.length - 2] == 2) {
                data.sentCounts[data.sentCounts.length - 2] = 0;
                data.setFlag(data.groupIndex);
                applyRewards(getRewardCodes(data.groupIndex));
            } else {
                data.sendResult = 1;
            }
            canvas.saveGameState();
        } else if (data.groupIndex == 1) {
            canvas.battle.resetPlayer();
            // Counters are captured after revive but before the raises below, so the message can
            // show the before and after values.
            blendX = canvas.battle.player.hpCurrent[0];
            blendY = canvas.battle.player.staminaCurrent[0];
            // Each maximum below 1000 is raised by 50; at 1000 or more the potion becomes 1000
            // gold, and the flags tell buildPurchaseResult which text to use.
            if (canvas.battle.player.hpValues[1] < 1000) {
                blendEnabled = 0;

                canvas.battle.addOuterPower(50);
            } else {
                blendEnabled = 1;
                addGold(1000);
            }
            if (canvas.battle.player.staminaValues[1] < 1000) {
                blendActive = 0;

                canvas.battle.addInnerPower(50);
            } else {
                addGold(1000);
                blendActive = 1;
            }
            canvas.battle.player.hurtTimer = 30;
        } else if (data.groupIndex == 8) {
            // Example: bagSize 25 becomes 30, which greys out this offer from then on. The
            // existing bag rows are kept, but equipRows and itemIds are reallocated empty.
            bagSize += 5;
            byte[][] bagItemsOld = this.bagItems;

            this.bagItems = new byte[bagSize][];
            System.arraycopy(bagItemsOld, 0, bagItems, 0, bagItemsOld.length);

            this.equipRows = new byte[bagSize + 1];

            this.itemIds = new byte[bagSize];
            bonusCount += 5;

            // The storage box grows by 5 the same way, keeping its existing rows.
            byte[][] bagIdsOld = this.boxItems;
            this.boxItems = new byte[bonusCount][];
            System.arraycopy(bagIdsOld, 0, boxItems, 0, bagIdsOld.length);
            boxIds = new byte[bonusCount];
            data.maxSends = bagSize;
            canvas.saveGameState();
        } else if (data.groupIndex >= 4 && data.groupIndex <= 7) {
            applyRewards(getRewardCodes(data.groupIndex));
        } else if (data.groupIndex == 2) {
            applyRewards(getRewardCodes(data.groupIndex));
        } else if (data.groupIndex == 3) {
            data.sentCounts[data.sentCounts.length - 1]++;
            // Group 3 pays 100000 gold once its counter reaches blendSteps[3], then starts again
            // from 0.
            if (data.sentCounts[data.sentCounts.length - 1] == blendSteps[3]) {
                data.sentCounts[data.sentCounts.length - 1] = 0;
                addGold(100000);
            } else {
                data.sendResult = 1;
            }
            canvas.saveGameState();
        } else if (data.groupIndex == 9) {
            data.sentCounts[blendBlue]++;
            // A weapon is granted only when its own counter reaches blendGreen for that weapon.
            if (data.sentCounts[blendBlue] == blendGreen[blendBlue]) {
                data.sentCounts[blendBlue] = 0;
                applyRewards(getRewardCodes(data.groupIndex));

                byte costRowIndex = 0;
                byte costSubIndex = 0;
                // Maps the weapon id to a costTable cell; an id not listed keeps cell [0][0].
                switch (itemIds2[blendBlue]) {
                    case -18:
                        costRowIndex = 4;
                        costSubIndex = 1;
                        break;
                    case -21:
                        costRowIndex = 4;
                        costSubIndex = 4;
                        break;
                    case 56:
                        costRowIndex = 2;
                        costSubIndex = 2;
                        break;
                    case 57:
                        costRowIndex = 2;
                        costSubIndex = 3;
                        break;
                    case 58:
                        costRowIndex = 2;
                        costSubIndex = 4;
                        break;
                    case 63:
                        costRowIndex = 1;
                        costSubIndex = 3;
                        break;
                    case 64:
                        costRowIndex = 1;
                        costSubIndex = 5;
                        break;
                    case 65:
                        costRowIndex = 2;
                        costSubIndex = 1;
                        break;
                    case 66:
                        costRowIndex = 3;
                        costSubIndex = 1;
                        break;
                    case 67:
                        costRowIndex = 3;
                        costSubIndex = 2;
                        break;
                    case 68:
                        costRowIndex = 3;
                        costSubIndex = 3;
                        break;
                    case 70:
                        costRowIndex = 3;
                        costSubIndex = 0;
                        break;
                }
                // For -18, rows below row 4 are fully unlocked plus cells [4][0] and [4][1]. For
                // other weapons every row from 0 to costRowIndex is unlocked. Example: 66 maps to
                // row 3, so rows 0-3 are set.
                if (itemIds2[blendBlue] == -18) {
                    for (byte i = 0; i < costRowIndex; i++) {
                        for (byte j = 0; j < forgeUnlocked[i].length; j++) {
                            forgeUnlocked[i][j] = 1;
                        }
                    }
                    forgeUnlocked[4][0] = 1;
                    forgeUnlocked[4][1] = 1;
                } else {
                    for (byte i = 0; i <= costRowIndex; i++) {
                        for (byte j = 0; j < forgeUnlocked[i].length; j++) {
                            forgeUnlocked[i][j] = 1;
                        }
                    }
                }
                // The costTable cell then holds (row, column) pairs of further forgeUnlocked cells
                // to set.
                for (byte i = 0; i < costTable[costRowIndex][costSubIndex].length; i += 2) {
                    forgeUnlocked[costTable[costRowIndex][costSubIndex][i + 0]][costTable[costRowIndex][costSubIndex][i + 1]] = 1;
                }
                // Recomputes how many weapon prices are visible after the new unlocks.
                updateUnlockState();
            } else {
                data.sendResult = 1;
            }
            canvas.saveGameState();
        }
        // Saves everything and refreshes the message for whatever sendResult now holds.
        saveAll();
        purchased = false;
        updateSmsMessage();
    }

    /**
     * 加载宝箱图标
     */
    void loadBoxImage() {
        // Icon shown at the start of every shop offer row.
        blendTarget = canvas.loadImage("/UI/box0.thumb");
    }

    /**
     * 更新武器解锁状态
     * <p>
     * 根据已解锁的区域确定可显示价格的武器数量。
     */
    void updateUnlockState() {
        // Rebuilt in a fixed order on every call; blendBlue, blendRed, blendGreen and
        // data.sentCounts all follow this order.
        itemIds2 = new byte[] {63, 64, 65, 56, 57, 58, 70, 66, 67, 68, -18, -21};
        byte area = 0;
        // The break leaves only the inner loop, so area ends up as the last row with any unlocked
        // cell, or 0 if none are unlocked.
        for (int i = 0; i < forgeUnlocked.length; i++) {
            for (int j = 0; j < forgeUnlocked[i].length; j++) {
                if (forgeUnlocked[i][j] == 1) {
                    area = (byte) i;
                    break;
                }
            }
        }
        if (area == 4 && forgeUnlocked[4][1] == 1) {
            area = 5;
        }

        // Example: area 3 gives 10, so the first ten weapons show prices and -18 and -21 show
        // "？元".
        blendScale = new byte[] {2, 2, 6, 10, 11, 12}[area];
    }

    /**
     * 绘制武器列表
     * <p>
     * 绘制4行物品项,每项包括图标、名称和价格。
     * 根据滚动状态显示上下箭头暗示可滚动。
     */
    void drawItemList() {
        int color;
        // Always draws four rows from pageStart, so pageStart must stay within 0..itemIds2.length
        // - 4.
        for (int i = 0; i < 4; i++) {
            curItem = itemIds2[pageStart + i];
            drawItemIcon(curItem, shopRowX, 158 + i * 32);
            // The name colour comes from the weapon's slot, mapped through weaponCategory into
            // colorTable.
            color = colorTable[weaponCategory[weaponSlot(itemIds2[pageStart + i])]];
            canvas.drawTextColor(itemNames[itemRow(curItem)], shopRowX + 20, 158 + i * 32 - 7, 20, color);
            if (pageStart + i < blendScale) {
                canvas.drawTextColor(blendRed[pageStart + i] * blendGreen[pageStart + i] + "元", 240 - (shopRowX - 10), 158 + i * 32, 24, 0);
            } else {
                canvas.drawTextColor("？元", 240 - (shopRowX - 10), 158 + i * 32, 24, 0);
            }
        }
        // The up arrow shows when pageStart is above 0, and the down arrow until the last four
        // weapons are on screen.
        if (pageStart != 0) {
            canvas.drawSprite(9, 120, 135 - (GameCanvas.frameCounter % 2), 17, 6); // 上箭头
        }
        if (pageStart + 4 != itemIds2.length) {
            canvas.drawSprite(9, 120, 280 + GameCanvas.frameCounter % 2, 17, 5); // 下箭头
        }
    }

/*
 * Runs a weapon shop screen with two helper widgets. handleShopKeys reads the key state and moves
 * a four-row window over itemIds2. It refreshes dialog with the highlighted weapon's
 * description. A confirmed choice writes the weapon tier (countryIndex) and group 9 into the shared
 * SaveState, keeps the index and cost, then moves to stage 15. TextBox wraps text through the
 * canvas and scrolls it vertically in 22-pixel lines inside a clip area. ItemList keeps an offset
 * and cursor window over a list of strings. Both inner classes use the enclosing canvas, so canvas
 * must be set before they draw or wrap text.
 */
    boolean detailPending;
    byte messageIndex;
    byte tabIndex;

    /**
     * Key mask 4100 moves the cursor back and 8448 moves it forward, each either held or repeated
     * every 5 ticks. The OR'd confirm mask drives a two-step purchase and 131072 cancels. Moving
     * does nothing while a popup is open or a confirmation is pending.
     */
    void handleShopKeys() {
        if (!KeyState.wasPressed(4100) && !KeyState.isRepeatFired(4100, 5)) {
            if (!KeyState.wasPressed(8448) && !KeyState.isRepeatFired(8448, 5)) {
                // With a popup open, confirm only closes it through advanceTextPage.
                if (KeyState.wasPressed(0x40020 | 0x10000)) {
                    if (busy) {
                        advanceTextPage();
                    } else if (blendAlphaLevel == 0) {
                        // a weapon past the unlocked level needs the previous one first
                        if (pageStart + shopRow < blendScale) {
                            // The first press only arms the confirmation; nothing is bought yet.
                            blendAlphaLevel = 1;
                        } else {
                            // The wrapped notice is shown at (80, 100) and the text box is
                            // opened, while blendAlphaLevel stays 0.
                            setTextPages(canvas.wrapText("\u9700\u8981\u62e5\u6709\u4e0a\u4e00\u7ea7\u522b\u6b66\u5668\u624d\u53ef\u8d2d\u4e70\u3002",
                                    190), 80, 100);
                            openTextPages();
                        }
                    } else {
                        // Second confirm: both steps are reset and the shared group index becomes
                        // 9 before the choice is recorded.
                        blendAlphaLevel = 0;
                        blendIndex = 0;
                        data.groupIndex = 9;
                        blendBlue = (byte) (pageStart + shopRow);
                        // map the chosen weapon to its tier
                        switch (blendBlue) {
                            case 0:
                            case 1:
                                data.countryIndex = 0;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                data.countryIndex = 1;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                data.countryIndex = 2;
                                break;
                            case 10:
                                data.countryIndex = 3;
                                break;
                            case 11:
                                data.countryIndex = 4;
                                break;
                            // Indexes above 11 leave countryIndex at its previous value.
                            default:
                                break;
                        }
                        // Must follow the assignment of blendBlue, since the cost is looked up
                        // by that index.
                        price = blendRed[blendBlue];
                        enterScreen(15);
                    }
                } else if (KeyState.wasPressed(131072)) {
                    if (busy) {
                        advanceTextPage();
                    } else if (blendAlphaLevel == 0) {
                        // Cancel with nothing pending leaves the shop and returns to the menu
                        // entry currently selected.
                        cancelSelection();
                        showMessage(menu.getIndex());
                    } else {
                        blendAlphaLevel = 0;
                    }
                }
            } else if (!busy && blendAlphaLevel == 0) {
                // Forward: the cursor walks rows 0..3, then the window scrolls, and past the last
                // full window both wrap to the top. Example with 12 weapons: offset 8 and cursor 3
                // give offset 9 > 12 - 4, so offset and cursor both become 0.
                this.shopRow++;
                if (this.shopRow > 4 - 1) {
                    this.shopRow = (byte) (4 - 1);
                    pageStart++;
                    if (pageStart > itemIds2.length - 4) {
                        this.shopRow = 0;
                        pageStart = 0;
                    }
                }
                // Marks the movement so startPortraitAnim runs at the end of this call.
                needsRedraw = true;
                // Rebuilds the side panel for the newly highlighted weapon with step -2 and mode
                // 3. Text longer than 90 / 22 = 4 lines switches the panel to looping mode 0.
                dialog.setText(weaponDescription(weaponSlot(itemIds2[pageStart + this.shopRow])), 80, 35, 75, 140, 90, -2, 3, 0);
                dialog.show();
            }
        } else if (!busy && blendAlphaLevel == 0) {
            // Backward mirrors forward: going above row 0 scrolls up, and going above the first
            // window wraps to the last one. Example with 12 weapons: offset becomes 8 and cursor
            // 3, which is index 11.
            this.shopRow--;
            if (this.shopRow < 0) {
                this.shopRow = 0;
                pageStart--;
                if (pageStart < 0) {
                    this.shopRow = (byte) (4 - 1);
                    pageStart = (byte) (itemIds2.length - 4);
                }
            }
            needsRedraw = true;
            dialog.setText(weaponDescription(weaponSlot(itemIds2[pageStart + this.shopRow])), 80, 35, 75, 140, 90, -2, 3, 0);
            dialog.show();
        }
        if (needsRedraw) {
            startPortraitAnim();
        }
    }

    /**
     * Draws two items side by side, each name tinted by its grade colour. Below them comes one row
     * per stat name at 22-pixel spacing, with values taken from weaponAttributes. Only the
     * right-hand column is coloured by the comparison.
     */
    void drawComparison(byte current, byte other) {
        canvas.drawTextColor(weaponNames[current], 20, 40, 0, colorTable[weaponCategory[current]]);
        canvas.drawTextColor(weaponNames[other], 125, 40, 0, colorTable[weaponCategory[other]]);
        for (int row = 0; row < attrNames.length; row++) {
            canvas.drawText(new StringBuffer().append(attrNames[row]).append("\uff1a").toString(), 20, 70 + row * 22, 0);
            canvas.drawText(new StringBuffer().append("").append(weaponAttributes[current][row]).toString(), 80, 70 + row * 22, 0);
            canvas.drawText(new StringBuffer().append(attrNames[row]).append("\uff1a").toString(), 125, 70 + row * 22, 0);
            // colour the other item's value by how it compares
            int color;
            // Example: current 5 and other 7 give +2 and the first colour; other 3 gives the
            // second colour; equal values draw in colour 0.
            if (weaponAttributes[other][row] - weaponAttributes[current][row] > 0) {
                color = 158715;
            } else if (weaponAttributes[other][row] - weaponAttributes[current][row] < 0) {
                color = 16454658;
            } else {
                color = 0;
            }
            canvas.drawTextColor(new StringBuffer().append("").append(weaponAttributes[other][row]).toString(), 185, 70 + row * 22, 0, color);
        }
    }

    /**
     * Clears detailPending first, then opens a window holding the text for messageIndex.
     */
    void showStoryMessage() {
        detailPending = false;
        showStoryScreen(getStoryText(messageIndex), 20, 20, 280, 202, 260, -2);
    }

    class TextBox {
        String[] lines;
        short textX;
        short clipTop;
        short offsetY;
        short minY;
        short currentY;
        short maxY;
        short clipHeight;
        short viewHeight;
        short visibleLines;
        byte scrollMode;
        boolean shown;
        private byte topLine;
        private byte scrollStep;
        private byte baseStep;
        private byte bottomMargin;
        byte flags;

        /**
         * The wrap width is also stored as clipHeight. The y argument sets currentY, minY and maxY
         * together, so text starts at its lowest allowed position and moves up with negative
         * steps. Example: top 35 and y 75 give topLine (35 - 75) / 22 = -1 with Java truncation,
         * and height 90 gives 90 / 22 + 2 = 6 visible lines.
         */
        void setText(String text, int x, int top, int y, int wrapWidth, int height, int step, int mode, int margin) {
            lines = GameConfig.this.canvas.wrapText(text, wrapWidth);
            textX = (short) x;
            clipTop = (short) top;
            viewHeight = (short) height;
            currentY = (short) y;
            maxY = (short) y;
            minY = (short) y;
            clipHeight = (short) wrapWidth;
            scrollStep = (byte) step;
            baseStep = (byte) step;
            offsetY = 0;
            bottomMargin = (byte) margin;
            topLine = (byte) ((clipTop - currentY) / 22);
            visibleLines = (short) (viewHeight / 22 + 2);
            scrollMode = (byte) mode;
            // Mode 3 scrolls once and hides. Text taller than height / 22 lines switches to mode
            // 0, which loops back to the top.
            if (mode == 3 && lines.length > height / 22) {
                scrollMode = 0;
            }
            updateFlags();
        }

        void hide() {
            shown = false;
        }

        void show() {
            shown = true;
        }

        /**
         * After clear, draw and drawCentered skip drawing. handleKeys needs setText first, because
         * updateFlags reads lines.length.
         */
        void clear() {
            lines = null;
            shown = false;
            scrollMode = 0;
        }

        /**
         * Returns true when either scroll mask is pressed. In mode 1 each press scrolls at once:
         * 4100 by -baseStep and 8448 by +baseStep. Other modes only set the speed used by
         * automatic scrolling in draw: 4100 gives -baseStep, 8448 gives double baseStep, and no
         * key restores baseStep.
         */
        boolean handleKeys() {
            updateFlags();
            if (KeyState.wasPressed(4100)) {
                if (scrollMode == 1) {
                    show();
                    scrollStep = (byte) (-1 * baseStep);
                    scroll();
                } else {
                    scrollStep = (byte) (-1 * baseStep);
                    if (!shown) {
                        show();
                    }
                }
            } else {
                if (!KeyState.wasPressed(8448)) {
                    scrollStep = baseStep;
                    return false;
                }
                if (scrollMode == 1) {
                    show();
                    scrollStep = baseStep;
                    scroll();
                } else {
                    scrollStep = (byte) (2 * baseStep);
                    if (!shown) {
                        show();
                    }
                }
            }
            return true;
        }

        /**
         * Clips to a 240-wide viewport and auto-scrolls unless the mode is 1. Only line indexes
         * that exist are drawn, then the clip is reset to the full 240x320 screen.
         */
        void draw(int color) {
            if (lines != null && lines.length >= 1) {
                GameConfig.this.canvas.graphics.setClip(0, clipTop, 240, viewHeight);
                if (scrollMode != 1) {
                    scroll();
                }
                GameConfig.this.canvas.graphics.setColor(color);
                for (int line = 0; line < visibleLines; line++) {
                    if (topLine + line > -1 && topLine + line < lines.length) {
                        GameConfig.this.canvas.drawTextColor(lines[topLine + line], textX, currentY + (topLine + line) * 22, 20, color);
                    }
                }
                GameConfig.this.canvas.graphics.setClip(0, 0, 240, 320);
            }
        }

        void drawCentered(int color) {
            if (lines != null && lines.length >= 1) {
                GameConfig.this.canvas.graphics.setClip(0, clipTop, 240, viewHeight);
                if (scrollMode != 1) {
                    scroll();
                }
                GameConfig.this.canvas.graphics.setColor(color);
                // A single line is centred at x 120, one row below currentY; more lines use the
                // normal left-aligned layout.
                if (lines.length == 1) {
                    GameConfig.this.canvas.drawTextColor(lines[0], 120, currentY + 22, 17, color);
                } else {
                    for (int line = 0; line < visibleLines; line++) {
                        if (topLine + line > -1 && topLine + line < lines.length) {
                            GameConfig.this.canvas.drawTextColor(lines[topLine + line], textX, currentY + (topLine + line) * 22, 20, color);
                        }
                    }
                }
                GameConfig.this.canvas.graphics.setClip(0, 0, 240, 320);
            }
        }

        /**
         * Acts only while shown and while canvas.loadState is 3. Moving up past the last line
         * allowed by bottomMargin restarts at the top in mode 0 and hides in other modes. Example:
         * 5 lines with margin 0 trigger this once topLine exceeds 4.
         */
        private void scroll() {
            if (shown && GameConfig.this.canvas.loadState == 3) {
                if (scrollStep < 0 && topLine > lines.length - 1 - bottomMargin) {
                    if (scrollMode == 0) {
                        currentY = minY;
                        topLine = 0;
                    } else {
                        hide();
                    }
                } else {
                    currentY += scrollStep;
                    currentY = currentY > maxY ? maxY : currentY;
                    if (scrollMode == 3 && currentY <= clipTop) {
                        currentY = clipTop;
                        hide();
                    }
                    // Example: clipTop 35 and currentY -53 give (35 + 53) / 22 = 4.
                    topLine = (byte) ((clipTop - currentY) / 22);
                }
            }
        }

        // bit 0: more lines below, bit 1: scrolled away from the top
        private void updateFlags() {
            // Starts with both bits set. Bit 0 is cleared once topLine passes the last line
            // allowed by bottomMargin, and bit 1 is cleared while currentY sits at maxY.
            flags = 3;
            if (topLine > lines.length - 1 - bottomMargin && (flags & 1) > 0) {
                flags ^= 1;
            }
            if (currentY == maxY && (flags & 2) > 0) {
                flags ^= 2;
            }
        }
    }

    /**
     * Scrolling list: offset is the first visible item, cursor is the row inside the visibleCount
     * rows, and selected holds up to two marked indexes, with -1 meaning empty.
     */
    class ItemList {

        private String[] items;
        private int textAnchor;
        final byte noSelection;
        final byte maxVisible;
        byte offset;
        byte cursor;
        byte visibleCount;
        byte rowHeight;
        byte moveMode;
        boolean atTop;
        boolean atBottom;
        byte[] selected;
        byte pendingIndex;

        ItemList() {
            this.maxVisible = 5;
            this.noSelection = -1;
            this.textAnchor = 20;
        }

        /**
         * Entries equal to -128 get a fixed placeholder string and other bytes are named through
         * nameOf; the array length fixes the list length.
         */
        void setByteItems(byte[] ids, int showCount, int lineH, int mode, int anchor) {
            this.items = new String[ids.length];
            for (int i = 0; i < this.items.length; i++) {
                if (ids[i] == -128) {
                    // unknown entry
                    this.items[i] = "\uff1f\uff1f\uff1f\uff1f\uff1f";
                } else {
                    this.items[i] = GameConfig.this.nameOf(ids[i]);
                }
            }
            layout(showCount, lineH, mode, anchor);
        }

        void setItems(String[] names, int showCount, int lineH, int mode, int anchor) {
            this.items = names;
            layout(showCount, lineH, mode, anchor);
        }

        /**
         * Resets scrolling and selection. visibleCount is capped at the list length, so 3 items
         * with showCount 5 give 3 rows.
         */
        private void layout(int showCount, int lineH, int mode, int anchor) {
            this.visibleCount = (byte) (showCount > this.items.length ? this.items.length : showCount);
            this.rowHeight = (byte) lineH;
            this.moveMode = (byte) mode;
            this.offset = (byte) 0;
            this.atTop = true;
            this.atBottom = false;
            this.cursor = (byte) 0;
            this.textAnchor = anchor;
            this.pendingIndex = (byte) -1;
            this.selected = new byte[]{-1, -1};
        }

        /**
         * Draws the visible rows and a red rectangle around each selected index that falls in the
         * window. It also draws animated arrows above when offset > 0 and below when the window is
         * not the last one. atTop and atBottom are set here, so they reflect the most recent draw.
         */
        void drawRows(int startX, int startY, boolean drawFrame, int color) {
            if (drawFrame) {
                drawBox(startX, startY - 1, color);
            }
            for (int i = 0; i < this.visibleCount; i++) {
                if (this.items[this.offset + i] != null) {
                    GameConfig.this.canvas.drawText(this.items[this.offset + i], startX, i * this.rowHeight + startY, this.textAnchor);
                }
            }
            for (int mark = 0; mark < this.selected.length; mark++) {
                // Example: selected index 6 with offset 4 and 5 rows is boxed on row 2.
                if (this.selected[mark] != -1 && this.selected[mark] - this.offset >= 0 && this.selected[mark] - this.offset < this.visibleCount) {
                    GameConfig.this.canvas.graphics.setColor(255, 0, 0);
                    GameConfig.this.canvas.graphics.drawRect(startX - 50, ((this.selected[mark] - this.offset) * this.rowHeight) + startY, 100, this.rowHeight);
                }
            }
            if (this.offset == 0) {
                this.atTop = true;
            } else {
                this.atTop = false;
                GameConfig.this.canvas.drawSprite(9, startX, startY - 3 - (GameCanvas.frameCounter % 2), 33, 6);
            }
            if (this.offset == this.items.length - this.visibleCount) {
                this.atBottom = true;
            } else {
                this.atBottom = false;
                GameConfig.this.canvas.drawSprite(9, startX, (this.visibleCount * this.rowHeight) + startY + 3 + (GameCanvas.frameCounter % 2), 17, 5);
            }
        }

        /**
         * Works like drawRows but draws every row in color2 and draws no selection boxes.
         */
        void drawRowsColored(int startX, int startY, boolean drawFrame, int color, int color2) {
            if (drawFrame) {
                drawBox(startX, startY - 1, color);
            }
            for (int i = 0; i < this.visibleCount; i++) {
                if (this.items[this.offset + i] != null) {
                    GameConfig.this.canvas.drawTextColor(this.items[this.offset + i], startX, i * this.rowHeight + startY, this.textAnchor, color2);
                }
            }
            if (this.offset == 0) {
                this.atTop = true;
            } else {
                this.atTop = false;
                GameConfig.this.canvas.drawSprite(9, startX, startY - 3 - (GameCanvas.frameCounter % 2), 33, 6);
            }
            if (this.offset == this.items.length - this.visibleCount) {
                this.atBottom = true;
            } else {
                this.atBottom = false;
                GameConfig.this.canvas.drawSprite(9, startX, (this.visibleCount * this.rowHeight) + startY + 3 + (GameCanvas.frameCounter % 2), 17, 5);
            }
        }

        /**
         * Row colour comes from slots column 4: 1 picks a colour by column 2 (0 or another
         * value), 0 picks a third colour, and any other value keeps the previous row's colour.
         */
        void drawRowsStatus(int startX, int startY, byte[][] slots) {
            int itemColor = 0;
            for (int i = 0; i < this.visibleCount; i++) {
                if (slots[this.offset + i][4] == 1) {
                    if (slots[this.offset + i][2] == 0) {
                        itemColor = 0;
                    } else {
                        itemColor = 170050;
                    }
                } else if (slots[this.offset + i][4] == 0) {
                    itemColor = 11776947;
                }
                if (this.items[this.offset + i] != null) {
                    GameConfig.this.canvas.drawTextColor(this.items[this.offset + i], startX, i * this.rowHeight + startY, this.textAnchor, itemColor);
                }
            }
            // For anchor 20 the arrows are shifted 50 pixels right of startX.
            if (this.textAnchor == 20) {
                startX += 50;
            }
            if (this.offset == 0) {
                this.atTop = true;
            } else {
                this.atTop = false;
                GameConfig.this.canvas.drawSprite(9, startX, startY - 3 - (GameCanvas.frameCounter % 2), 33, 6);
            }
            if (this.offset == this.items.length - this.visibleCount) {
                this.atBottom = true;
            } else {
                this.atBottom = false;
                GameConfig.this.canvas.drawSprite(9, startX, (this.visibleCount * this.rowHeight) + startY + 3 + (GameCanvas.frameCounter % 2), 17, 5);
            }
        }

        /**
         * Draws a 100-pixel frame, moved left by half its width when anchor 17 centres the rows.
         */
        private void drawBox(int x, int y, int color) {
            int boxWidth = 100;
            if (this.textAnchor == 17) {
                x -= boxWidth / 2;
            }
            GameConfig.this.drawGrid(x, y, boxWidth, this.visibleCount * this.rowHeight, this.visibleCount, 1, this.rowHeight, 100, color);
        }

        void setAnchor(int anchor) {
            this.textAnchor = anchor;
        }

        int getIndex() {
            return this.offset + this.cursor;
        }

        /**
         * Modes 0 and 1 scroll only the window; modes 2 and 3 move the cursor first. Even modes
         * clamp at the ends and odd modes wrap. Returns whether a direction mask was held.
         */
        boolean moveSelection() {
            if (KeyState.wasPressed(8448)) {
                if (this.moveMode <= 1) {
                    this.offset = (byte) (this.offset + 1);
                } else {
                    this.cursor = (byte) (this.cursor + 1);
                    if (this.cursor > this.visibleCount - 1) {
                        this.cursor = (byte) (this.visibleCount - 1);
                        this.offset = (byte) (this.offset + 1);
                    }
                }
                // Example in mode 3 with 8 items and 5 rows: offset 3 and cursor 4 become offset
                // 4, which is past 3, so both wrap to 0.
                if (this.offset > this.items.length - this.visibleCount) {
                    if (this.moveMode == 0 || this.moveMode == 2) {
                        this.offset = (byte) (this.items.length - this.visibleCount);
                    } else if (this.moveMode == 1 || this.moveMode == 3) {
                        this.cursor = (byte) 0;
                        this.offset = (byte) 0;
                    }
                }
                return true;
            } else if (KeyState.wasPressed(4100)) {
                if (this.moveMode <= 1) {
                    this.offset = (byte) (this.offset - 1);
                } else {
                    this.cursor = (byte) (this.cursor - 1);
                    if (this.cursor < 0) {
                        this.cursor = (byte) 0;
                        this.offset = (byte) (this.offset - 1);
                    }
                }
                if (this.offset < 0) {
                    if (this.moveMode == 0 || this.moveMode == 2) {
                        this.offset = (byte) 0;
                    } else if (this.moveMode == 1 || this.moveMode == 3) {
                        this.offset = (byte) (this.items.length - this.visibleCount);
                        this.cursor = (byte) (this.visibleCount - 1);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * pendingIndex records the outcome: 0 means the first slot was filled, 1 the second slot,
         * and 3 that the oldest entry was replaced. The same index can be added twice.
         */
        void addSelected() {
            this.pendingIndex = (byte) 0;
            for (int i = 0; i < this.selected.length; i++) {
                if (this.selected[i] == -1) {
                    if (i == this.selected.length - 1) {
                        this.pendingIndex = (byte) 1;
                    }
                    this.selected[i] = (byte) getIndex();
                    return;
                }
            }
            // both slots taken: drop the oldest
            this.pendingIndex = (byte) 3;
            this.selected[0] = this.selected[1];
            this.selected[1] = (byte) getIndex();
        }

        /**
         * Clears only the first slot holding the current index; nothing changes if that index is
         * not selected.
         */
        void removeSelected() {
            byte idx = (byte) getIndex();
            for (int i = 0; i < this.selected.length; i++) {
                if (this.selected[i] == idx) {
                    this.selected[i] = -1;
                    return;
                }
            }
        }

        /**
         * Installs a new array, so both slots become empty and pendingIndex returns to -1.
         */
        void clearSelected() {
            this.selected = new byte[]{-1, -1};
            this.pendingIndex = (byte) -1;
        }
    }

/*
 * Runs a paged quest list, a dice wager hall and the setup of a small tile map. The wager hall's
 * update and draw methods share detailState, dicePhase and the cup and dice fields. The update
 * method moves dicePhase forward on key presses, while the draw method animates the cup each
 * frame, re-rolls the dice while the cup rests and shows the result once. resolveBet scores the
 * dice, pays out, awards a prize item and saves the game. The map helpers pick tile and spawn
 * tables by mapId and levelId, then shift the origin so the player's tile lands at a fixed
 * screen point.
 */
    /*
     * gold starts at 400; the wager hall checks it against the minimum stake
     * of 100 before any bet is taken.
     */
    private boolean selectionMoved;
    /*
     * entries is indexed [menuPhase][entry]; slot 0 of an entry is its level,
     * compared with maxChapter, and slot 1 is its id, so together they index taskStates.
     */
    /*
     * detailState is the wager hall view: 0 is the menu, 1 the dice table, 2
     * a scrolling text box and 3 a text box closed with the key mask 131072.
     */
    /**
     * 0 wins on a dice total above 10 and 1 wins on a total below 11, as tested in resolveBet; it
     * also picks which side marker is framed.
     */
    byte betSide;
    /**
     * Dice table phase: 0 choose a side, 1 set the stake, 2 cup shaking, 3 cup rising after a win,
     * 4 cup rising after a loss.
     */
    byte dicePhase;
    byte betFocus;
    /*
     * dice holds zero-based faces; each value is also the wagerRegions row that
     * drawDice draws, and resolveBet adds 1 to each when totalling.
     */
    Image wagerImage;
    int betAmount;
    int cupX;
    int cupY;
    int cupSpeed;
    int winStreak;
    boolean cupLanded;
    private byte indicatorMode;
    /*
     * cupPositions: row 0 is the centre landing point whose y is the fall
     * target; rows 1 and 2 are the side positions the cup jumps to in phase 2.
     */
    byte highlightIndex;
    /**
     * Counts frames after the result message before openTextPages runs, set to 10 when the bet
     * is resolved.
     */
    byte resultDelay;
    int bonusCash;
    /**
     * Holds -127 when the last roll gave no prize; the draw code picks its message by testing for
     * that value.
     */
    byte prizeIndex;
    /*
     * wagerRegions: columns 1 to 4 of a row are passed to drawRegion as the
     * source region; rows 0 to 5 are die faces and rows 6 to 9 are the other table sprites.
     */
    /*
     * levelCells: each entry is {row, column} into mapTiles, indexed by
     * levelId minus one.
     */
    boolean insufficientFunds;

    private void drawQuestList() {
        // The selector's y follows the cursor row, so it moves by one rowHeight per row.
        drawCaption(200);
        drawMenuFrame(19, 45 + menu.cursor * menu.rowHeight, 0);
        menu.drawRows(60, 45, false, -1);
        // The loop stops at the end of the page or after visibleRows, whichever comes first, so a
        // short last page draws no extra icons.
        for (int row = 0; menu.offset + row < entries[menuPhase].length && row < menu.visibleCount; row++) {
            // one icon per quest level
            for (int icon = 0; icon < entries[menuPhase][menu.offset + row][0]; icon++) {
                this.canvas.drawSprite(25, 150 + icon * 8, 50 + row * menu.rowHeight, 20, 0);
            }
        }
        this.canvas.drawText(new StringBuffer().append("\u59d4\u6258\u4eba\uff1a").append(clientNames[menuPhase]).toString(), 120, 230, 17);
        // The arrows wobble by one pixel on alternate frames and are hidden at the first page and
        // at the last, which is index clientNames.length - 2.
        if (menuPhase != 0) {
            this.canvas.drawSprite(30, 25 - GameCanvas.frameCounter % 2, 100, 24, 0);
        }
        if (menuPhase != clientNames.length - 2) {
            this.canvas.drawSprite(31, 215 + GameCanvas.frameCounter % 2, 100, 20, 0);
        }
        drawRightSoftKey(6);
    }

    private void updateQuestList() {
        if (entries != null) {
            selectionMoved = menu.moveSelection();
            if (KeyState.wasPressed(0x40020 | 0x10000)) {
                // An entry opens screen 11 only when its level is within maxChapter and slot 4
                // of its quest state is non-zero; otherwise confirming does nothing.
                if (entries[menuPhase][menu.getIndex()][0] <= maxChapter
                        && taskStates[entries[menuPhase][menu.getIndex()][0]][entries[menuPhase][menu.getIndex()][1]][4] != 0) {
                    enterScreen(11);
                }
            } else if (KeyState.wasPressed(16400)) {
                menuPhase--;
                // menuPhase is a byte, so stepping back from page 0 gives -1, which is clamped
                // back to 0 before the list is refreshed.
                menuPhase = menuPhase < 0 ? (byte) 0 : menuPhase;
                loadQuestListLabels();
            } else if (KeyState.wasPressed(32832)) {
                menuPhase++;
                // Clamps to the same last page that drawQuestList uses to hide its right arrow.
                menuPhase = menuPhase > clientNames.length - 2 ? (byte) (clientNames.length - 2) : menuPhase;
                loadQuestListLabels();
            }
        }
        // Checked outside the null test, so the screen can be closed even when no quest lists are
        // loaded.
        if (KeyState.wasPressed(131072)) {
            popState();
        }
    }

    private void drawWagerHall() {
        // Defaults to 2 each frame; the cup phases below override it to 0 or -1, and an open
        // message sets it back to 2.
        indicatorMode = 2;
        switch (detailState) {
            case 0:
                drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
                menu.drawRows(120, 160, false, -1);
                if (busy) {
                    drawTextPage(100, 30, 20, 20);
                }
                drawLeftSoftKey(5);
                drawRightSoftKey(29);
                break;
            case 1:
                // The seven 32-pixel tiles reach x = 239, and the clip cuts them off at 225; the
                // full-screen clip is restored straight after.
                canvas.graphics.setClip(15, 135, 210, 320);
                for (int i = 0; i < 7; i++) {
                    canvas.drawRegion(wagerImage, wagerRegions[6][1], wagerRegions[6][2], wagerRegions[6][3], wagerRegions[6][4], 0, 15 + i * 32, 135, 20);
                }
                canvas.graphics.setClip(0, 0, 240, 320);
                switch (dicePhase) {
                    case 0:
                    case 1:
                        drawDice();
                        canvas.drawRegion(wagerImage, wagerRegions[8][1], wagerRegions[8][2], wagerRegions[8][3], wagerRegions[8][4], 0, wagerPositions[3][0], wagerPositions[3][1], 20);
                        canvas.drawRegion(wagerImage, wagerRegions[9][1], wagerRegions[9][2], wagerRegions[9][3], wagerRegions[9][4], 0, wagerPositions[4][0], wagerPositions[4][1], 20);
                        if (busy) {
                            // While a message is open the frame colour holds at index 1; otherwise
                            // it alternates 0 and 1 each frame to flash the chosen side.
                            highlightIndex = 1;
                        } else {
                            highlightIndex = (byte) (GameCanvas.frameCounter % 2);
                        }
                        // Side markers sit at wagerPositions rows 3 and 4, so betSide 0 or 1
                        // selects the frame around the matching marker.
                        drawFrame(wagerPositions[betSide + 3][0] - 4, wagerPositions[betSide + 3][1] - 4, 49, 51, colors[highlightIndex]);
                        break;
                    case 2:
                        indicatorMode = 0;
                        // the cup drops with growing speed until it lands
                        if (cupY < cupPositions[0][1]) {
                            // cupSpeed starts at 0 and grows by 20 each frame, giving falls of 0,
                            // 20, 40 and so on, with the last step clamped to the landing y.
                            cupY = cupY + cupSpeed > cupPositions[0][1] ? cupPositions[0][1] : cupY + cupSpeed;
                            cupSpeed += 20;
                            drawDice();
                        } else if (cupY == cupPositions[0][1]) {
                            // This branch runs on every frame the cup rests at the landing y, so
                            // the faces keep changing until the player confirms and resolveBet
                            // reads them.
                            rollDice();
                            cupY = cupPositions[0][1];
                            cupLanded = true;
                        }
                        canvas.drawSprite(9, 27 - GameCanvas.frameCounter % 2, 170, 24, 2);
                        canvas.drawSprite(9, 213 + GameCanvas.frameCounter % 2, 170, 20, 0);
                        canvas.drawRegion(wagerImage, wagerRegions[7][1], wagerRegions[7][2], wagerRegions[7][3], wagerRegions[7][4], 0, cupX, cupY, 20);
                        break;
                    case 3:
                    case 4:
                        indicatorMode = -1;
                        drawDice();
                        // the cup rises to reveal the dice
                        if (cupY > 30) {
                            // Rising reuses the accelerating speed that was reset to 0 on confirm,
                            // and is clamped so cupY reaches exactly 30, which triggers the result
                            // message once.
                            cupY = cupY - cupSpeed < 30 ? 30 : cupY - cupSpeed;
                            cupSpeed += 20;
                            canvas.drawRegion(wagerImage, wagerRegions[7][1], wagerRegions[7][2], wagerRegions[7][3], wagerRegions[7][4], 0, cupX, cupY, 20);
                            break;
                        }
                        if (cupY == 30) {
                            if (prizeIndex != -127) {
                                if (dicePhase == 3) {
                                    // bonusCash is non-zero only when addResult was set after
                                    // adding the prize, and this message shows betAmount plus
                                    // bonusCash instead of naming the item.
                                    if (bonusCash != 0) {
                                        setTextPages(new String[][]{{new StringBuffer().append("\u60a8\u83b7\u80dc\uff1a")
                                                .append(winStreak).append("\u6b21").toString(),
                                                "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u7269\u54c1\u88ab\u6362\u6210\u73b0\u91d1\u3002",
                                                new StringBuffer().append("\u672c\u6b21\u5171\u5f97\u73b0\u91d1\uff1a")
                                                .append(betAmount + bonusCash).toString()},
                                                {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                                    } else {
                                        setTextPages(new String[][]{{new StringBuffer().append("\u8fde\u83b7\u80dc\uff1a")
                                                .append(winStreak).append("\u6b21").toString(),
                                                new StringBuffer().append("\u672c\u6b21\u5f97\u73b0\u91d1\uff1a")
                                                .append(betAmount).toString()},
                                                {new StringBuffer().append("\u83b7\u5f97\u7269\u54c1\uff1a")
                                                .append(itemNames[itemRow(prizeItems[prizeIndex])]).toString()},
                                                {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                                    }
                                } else {
                                    // Loss with a prize: the message shows the lost stake and the
                                    // item, since betAmount is left unchanged on a loss.
                                    setTextPages(new String[][]{{new StringBuffer().append("\u60a8\u8f93\u6389\u4e86\uff1a")
                                            .append(betAmount).toString()},
                                            {new StringBuffer().append("\u83b7\u5f97\u7269\u54c1\uff1a")
                                            .append(itemNames[itemRow(prizeItems[prizeIndex])]).toString()},
                                            {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                                }
                            } else if (dicePhase == 3) {
                                setTextPages(new String[][]{{new StringBuffer().append("\u8fde\u83b7\u80dc\uff1a").append(winStreak)
                                        .append("\u6b21").toString(),
                                        new StringBuffer().append("\u672c\u6b21\u5f97\u73b0\u91d1\uff1a").append(betAmount)
                                        .toString()}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                            } else {
                                setTextPages(new String[][]{{new StringBuffer().append("\u60a8\u8f93\u6389\u4e86\uff1a").append(betAmount)
                                        .toString()}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                            }
                            // Setting cupY to -1 means neither the rise nor the message branch
                            // runs again, leaving only the delay countdown below.
                            cupY = -1;
                            break;
                        }
                        // The test uses the value before the decrement: from 10 it sees 10 down to
                        // 0 over eleven frames, then -1 triggers a refresh and a reset to 0, after
                        // which the refresh repeats every other frame.
                        if (resultDelay-- < 0) {
                            resultDelay = 0;
                            openTextPages();
                        }
                        break;
                    default:
                        break;
                }
                if (busy) {
                    indicatorMode = 2;
                    drawTextPage(100, 50, 25, 20);
                    switch (dicePhase) {
                        case 1:
                            // The stake prompt and its up and down arrows appear only when at
                            // least 100 is available, which matches the minimum stake.
                            if (gold > 99) {
                                canvas.drawText("\u60a8\u8981\u62bc\u591a\u5c11?", 80, 155, 65);
                                canvas.drawText(new StringBuffer().append("").append(betAmount).toString(), 166, 155, 65);
                                canvas.drawSprite(9, 160, 138 - GameCanvas.frameCounter % 2, 36, 6);
                                canvas.drawSprite(9, 160, 160 + GameCanvas.frameCounter % 2, 20, 5);
                            }
                            break;
                        default:
                            break;
                    }
                }
                drawLeftSoftKey(5);
                drawRightSoftKey(6);
                break;
            case 2:
                dialog.draw(0);
                // Bit 2 of scrollFlags shows the upper arrow and bit 1 the lower one.
                if ((dialog.flags & 2) > 0) {
                    canvas.drawSprite(9, 120, 140 - GameCanvas.frameCounter % 2, 33, 6);
                }
                if ((dialog.flags & 1) > 0) {
                    canvas.drawSprite(9, 120, 285 + GameCanvas.frameCounter % 2, 17, 5);
                }
                drawRightSoftKey(6);
                break;
            case 3:
                drawRightSoftKey(6);
                break;
            default:
                break;
        }
    }

    private void drawDice() {
        // wagerPositions rows from 0 up are the die slots, one per entry of dice.
        for (int i = 0; i < dice.length; i++) {
            canvas.drawRegion(wagerImage, wagerRegions[dice[i]][1], wagerRegions[dice[i]][2], wagerRegions[dice[i]][3], wagerRegions[dice[i]][4], 0, wagerPositions[i][0], wagerPositions[i][1], 20);
        }
    }

    private void drawFrame(int x, int y, int width, int height, int color) {
        canvas.graphics.setColor(color);
        // The outline covers width + 1 by height + 1 pixels, as drawRect does.
        canvas.graphics.drawRect(x, y, width, height);
    }

    private void updateWagerHall() {
        switch (detailState) {
            case 0:
                // Selection moves only while no message is open; selectionMoved otherwise keeps
                // its value from the last frame it was set.
                if (!busy) {
                    selectionMoved = menu.moveSelection();
                }
                if (selectionMoved) {
                    showMessage(menu.getIndex());
                    startPortraitAnim();
                } else if (KeyState.wasPressed(0x10000 | 0x40020)) {
                    if (busy) {
                        advanceTextPage();
                    } else if (checkGuideChoice(menu.getIndex())) {
                        switch (menu.getIndex()) {
                            case 0:
                                detailState = 1;
                                winStreak = 0;
                                startWager();
                                // Starting the game loads the table image and resets the phase,
                                // and it also clears winStreak so a new visit starts with no
                                // streak bonus.
                                showMessage(5);
                                break;
                            case 1:
                                detailState = 2;
                                dialog.setText("\u51b3\u5b9a\u597d\u62bc\u5927\u8fd8\u662f\u62bc\u5c0f\uff083-10\u4e3a\u5c0f\uff0c11-18\u4e3a\u5927\uff09\u5c31\u62ff\u94b1\u4e0b\u6ce8\u3002\u7136\u540e\u6447\u8272\u5b50\u5427\uff0c\u5f00\u7684\u70b9\u6570\u88ab\u4f60\u62bc\u5bf9\uff0c\u4f60\u5c06\u83b7\u5f97\u6210\u500d\u7684\u5956\u52b1\u3002\u5982\u679c\u6ca1\u62bc\u4e2d\uff0c\u5f88\u9057\u61be\uff0c\u4f60\u4e0b\u6ce8\u7684\u94b1\u4f1a\u88ab\u5e84\u5bb6\u6ca1\u6536\u3002\u5982\u679c\u8fde\u7eed\u8d62\u5956\u52b1\u4f1a\u6210\u500d\u589e\u52a0\u3002\u800c\u5982\u679c\u5f00\u51fa\u4e09\u4e2a\u8272\u5b50\u70b9\u6570\u4e00\u6837\uff0c\u65e0\u8bba\u8f93\u8d62\u4f60\u90fd\u4f1a\u83b7\u5f97\u4e00\u4efd\u795e\u79d8\u793c\u7269\u3002\u660e\u767d\u4e86\u5427\uff1f\u90a3\u4e48\u795d\u4f60\u597d\u8fd0\u3002",
                                        30, 150, 150, 180, 122, -2, 1, 3);
                                break;
                            case 2:
                                detailState = 3;
                                // The dialogue index is 6 plus randomIndex(5), so a different line
                                // can be picked on each visit.
                                dialog.setText(getNpcLine(state, 6 + randomIndex(5)), 30, 150, 190, 180, 122, -2, 3, 0);
                                dialog.show();
                                break;
                            case 3:
                                enterScreen(16);
                                break;
                            case 4:
                                setMenuStep(0);
                                break;
                            default:
                                break;
                        }
                        startPortraitAnim();
                    }
                }
                if (KeyState.wasPressed(131072)) {
                    if (busy) {
                        advanceTextPage();
                        break;
                    }
                    if (checkGuideChoice(-1)) {
                        setMenuStep(0);
                    }
                }
                break;
            case 1:
                // Each branch of this detailState ends with break, so only one of confirm, the
                // key mask 131072 or the direction keys is handled per frame.
                if (KeyState.wasPressed(0x10000 | 0x40020)) {
                    switch (dicePhase) {
                        case 0:
                            if (!busy) {
                                // The stake is reset to the minimum of 100 every time the player
                                // confirms a side.
                                betAmount = 100;
                                if (gold < 100) {
                                    setTextPages(canvas.wrapText("\u60a8\u7684\u94b1\u4e0d\u591f\u8d4c\u535a\u7684\u6700\u4f4e\u9650\u989d\u3002",
                                            190), 100, 100);
                                    insufficientFunds = true;
                                }
                                openTextPages();
                                betFocus = 0;
                                dicePhase = 1;
                            }
                            break;
                        case 1:
                            if (busy) {
                                advanceTextPage();
                            }
                            // The stake is taken only here, after the gold check, so cancelling
                            // in phase 1 costs nothing.
                            if (gold < 100) {
                                dicePhase = 0;
                                return;
                            }
                            addGold(-betAmount);
                            dicePhase = 2;
                            // The cup starts at y 30 with zero speed, and drawWagerHall then makes
                            // it fall toward cupPositions[0].
                            cupSpeed = 0;
                            cupY = 30;
                            cupX = cupPositions[0][0];
                            break;
                        case 2:
                            // Confirming before the cup has landed does nothing; once it has, the
                            // current faces are scored and the rise starts from zero speed.
                            if (cupLanded) {
                                cupLanded = false;
                                cupSpeed = 0;
                                switch (resolveBet()) {
                                    case -127:
                                        dicePhase = 4;
                                        break;
                                    default:
                                        dicePhase = 3;
                                        break;
                                }
                                resultDelay = 10;
                            }
                            break;
                        case 3:
                        case 4:
                            if (busy) {
                                advanceTextPage();
                                // advanceTextPage may leave the message showing, so the phase goes
                                // back to 0 only once it is gone.
                                if (!busy) {
                                    dicePhase = 0;
                                    // When a pending task has type 3 and the streak equals its
                                    // target in slot 2, the task's slot 1 and the streak are
                                    // passed to recordTaskProgress.
                                    if (taskTargets != null && taskTargets[0] == 3 && winStreak == taskTargets[2]) {
                                        recordTaskProgress((byte) 3, new byte[]{taskTargets[1], (byte) winStreak});
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (KeyState.wasPressed(131072)) {
                    switch (dicePhase) {
                        case 0:
                            if (!busy) {
                                detailState = 0;
                                showMessage(menu.getIndex());
                                startPortraitAnim();
                                menu.offset = 0;
                                menu.cursor = 0;
                                // Leaving the table drops the image that startWager loaded.
                                releaseWagerImage();
                                break;
                            }
                            advanceTextPage();
                            break;
                        case 1:
                        case 3:
                        case 4:
                            if (busy) {
                                advanceTextPage();
                                if (!busy) {
                                    dicePhase = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Direction keys are tested in order: the key mask 8448 lowers the stake, 4100
                // raises it, then 16400 and 32832 act as left and right; holding a key repeats
                // through isRepeatFired with argument 5.
                if (!KeyState.wasPressed(8448) && !KeyState.isRepeatFired(8448, 5)) {
                    if (!KeyState.wasPressed(4100) && !KeyState.isRepeatFired(4100, 5)) {
                        if (KeyState.wasPressed(16400)) {
                            if (!busy) {
                                switch (dicePhase) {
                                    case 0:
                                        betSide = 0;
                                        break;
                                    case 2:
                                        // In phase 2 a side key moves the cup to a side position
                                        // and re-rolls the dice; when no direction key is held and
                                        // the cup has landed, it goes back to the centre.
                                        cupX = cupPositions[1][0];
                                        cupY = cupPositions[1][1];
                                        rollDice();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (KeyState.wasPressed(32832)) {
                            if (!busy) {
                                switch (dicePhase) {
                                    case 0:
                                        betSide = 1;
                                        break;
                                    case 2:
                                        cupX = cupPositions[2][0];
                                        cupY = cupPositions[2][1];
                                        rollDice();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (cupLanded) {
                            cupX = cupPositions[0][0];
                            cupY = cupPositions[0][1];
                        }
                        break;
                    }
                    // raise the stake by 100, wrapping back to the minimum
                    if (busy && dicePhase == 1) {
                        // With gold 350 and a stake of 300 the next step, 400, is over 350, so
                        // the stake goes back to 100.
                        betAmount = betAmount + 100 > gold ? 100 : betAmount + 100;
                    }
                    break;
                }
                // lower the stake by 100, wrapping to all the gold
                if (busy && dicePhase == 1) {
                    // The wrap goes to the whole balance rather than a multiple of 100: with gold
                    // 350 and a stake of 100 the stake becomes 350, and lowering again gives 250.
                    betAmount = betAmount - 100 < 100 ? gold : betAmount - 100;
                }
                break;
            case 2:
                {
                    dialog.handleKeys();
                    // The rules view returns to the menu only when handleTaskProgress reports true;
                    // the dialogue view below returns whatever handleTaskProgress reports.
                    if (KeyState.wasPressed(131072) && handleTaskProgress()) {
                        detailState = 0;
                        menu.offset = 0;
                        menu.cursor = 0;
                        showMessage(menu.getIndex());
                        startPortraitAnim();
                    }
                    break;
                }
            case 3:
                if (KeyState.wasPressed(131072)) {
                    handleTaskProgress();
                    detailState = 0;
                    menu.offset = 0;
                    menu.cursor = 0;
                    showMessage(menu.getIndex());
                    startPortraitAnim();
                }
                break;
            default:
                break;
        }
    }

    private void rollDice() {
        for (int i = 0; i < dice.length; i++) {
            // Each face is randomIndex(6), used both as an wagerRegions row and as a zero-based pip
            // value.
            dice[i] = (byte) randomIndex(6);
        }
    }

    byte resolveBet() {
        byte total = 0;
        prizeIndex = -127;
        // -1 matches no face, so the first die never counts as a repeat.
        byte previous = -1;
        int repeats = 0;
        bonusCash = 0;
        for (int i = 0; i < dice.length; i++) {
            total += dice[i] + 1;
            // Only neighbouring dice are compared: faces {2,2,2} give 2 repeats, which equals
            // length - 1 and awards a prize, while {1,2,1} give 0.
            if (previous == dice[i]) {
                repeats++;
            }
            previous = dice[i];
        }
        // all dice show the same face: award a prize item
        if (repeats == dice.length - 1) {
            // A prize is awarded whether the bet wins or loses; bonusCash of 10 is set only when
            // addResult is non-zero after addItem.
            prizeIndex = (byte) randomIndex(prizeItems.length);
            addItem((byte) 0, prizeItems[prizeIndex], (short) 1, false);
            if (addResult != 0) {
                bonusCash = 10;
            }
        }
        int result;
        // Faces {0,1,2} total 1+2+3 = 6, below 11, so side 1 wins and side 0 loses.
        if (total < 11 && betSide == 1) {
            winStreak++;
            result = -1;
            // The streak is raised first, so a stake of 100 pays 4*5*100/10 = 200 on the first
            // win, 250 on the second and 300 on the third; the payout replaces betAmount, so the
            // result message shows it.
            betAmount = (winStreak + 3) * 5 * betAmount / 10;
            // bonusCash is added only in the win branches, on top of the payout.
            addGold(betAmount + bonusCash);
        } else if (total > 10 && betSide == 0) {
            winStreak++;
            result = -1;
            betAmount = (winStreak + 3) * 5 * betAmount / 10;
            addGold(betAmount + bonusCash);
        } else {
            winStreak = 0;
            // -127 marks a loss for updateWagerHall, which picks dicePhase 4 from it; any other
            // return means a win and phase 3.
            result = -127;
        }
        // The game is saved after every roll, win or loss, before the result is shown.
        saveAll();
        return (byte) result;
    }

    private void startWager() {
        wagerImage = canvas.loadImage("/UI/wagerimage.thumb");
        betAmount = 0;
        dicePhase = 0;
    }

    void releaseWagerImage() {
        wagerImage = null;
    }

    private void drawQuestRecord() {
        // Shows slots 2 and 3 of the selected entry's quest state, found through the same level
        // and id pair that updateQuestList checks.
        canvas.drawText(new StringBuffer().append("\u5b8c\u6210\u6b21\u6570\uff1a")
                .append(taskStates[entries[menuPhase][menu.getIndex()][0]][entries[menuPhase][menu.getIndex()][1]][2]).toString(), 120, 142, 33);
        canvas.drawText(new StringBuffer().append("\u5931\u8d25\u6b21\u6570\uff1a")
                .append(taskStates[entries[menuPhase][menu.getIndex()][0]][entries[menuPhase][menu.getIndex()][1]][3]).toString(), 120, 186, 33);
        drawLeftSoftKey(5);
        drawRightSoftKey(6);
    }

    void loadMapTiles(byte map) {
        // Each map is a grid of rows with equal lengths, and -1 marks an empty cell; the table is
        // rebuilt on every call, and a map index outside 0 to 6 throws.
        mapTiles = (new byte[][][]{{{-1, 39, 56, 41, 26, -1, -1}, {32, 113, 34, 51, 36, 53, 6}},
                {{-1, -1, -1, 40, 9}, {-1, 36, 53, 118, 23}, {32, 113, 34, 3, -1}},
                {{-1, 38, 23, -1}, {-1, 115, 52, 5}, {32, 113, 2, -1}},
                {{-1, -1, -1, 40, 25}, {-1, 37, 38, 119, 10}, {32, 113, 34, 35, 20}},
                {{-1, -1, -1, -1, 24, 23, -1}, {32, 49, 34, 35, 116, 101, 6}},
                {{-1, 34, 3, 38, 23, -1}, {32, 113, 36, 117, 40, 25}}, {{-1, -1, -1, 20, -1}, {32, 33, 34, 115, 21}}})[map];
    }

    void loadSpawnPoints(byte map) {
        // Each entry is {row, column} and must fall inside the same map's tile grid; the entry
        // count differs per map, so levelId must be 1 up to that count.
        levelCells = (new byte[][][]{{{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {0, 1}, {0, 2}, {0, 3}, {0, 4}},
                {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {0, 3}, {0, 4}},
                {{2, 0}, {2, 1}, {2, 2}, {1, 1}, {1, 2}, {1, 3}, {0, 1}, {0, 2}},
                {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {1, 1}, {1, 2}, {1, 3}, {0, 3}, {0, 4}, {1, 4}},
                {{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {0, 5}, {0, 4}},
                {{1, 0}, {1, 1}, {0, 1}, {0, 2}, {1, 2}, {1, 3}, {0, 3}, {0, 4}, {1, 4}, {1, 5}},
                {{1, 0}, {1, 1}, {1, 2}, {1, 3}, {0, 3}, {1, 4}}})[map];
    }

    void initMap() {
        loadMapTiles(mapId);
        loadSpawnPoints(mapId);
        // The width uses row 0's length, which works only because every row of a map has the same
        // length; for example, 7 columns with a tile step of 32 give 224.
        boardW = (short) (mapTiles[0].length * (cellWidth + cellGapX));
        boardH = (short) (mapTiles.length * (cellHeight + cellGapY));
        // Must follow both loads, since placePlayer reads levelCells and the tile sizes.
        placePlayer();
    }

    void placePlayer() {
        // levelId is one-based, so levelId 1 selects the first spawn entry.
        playerRow = levelCells[levelId - 1][0];
        playerCol = levelCells[levelId - 1][1];
        targetLevelMask = lookupTargetMask();
        // scroll the map so the player's tile sits at the screen anchor
        startX = (short) (80 - playerCol * (cellWidth + cellGapX));
        startY = (short) (135 - playerRow * (cellHeight + cellGapY));
        // The view starts at the origin, so the first frame shows the player at the anchor.
        curX = startX;
        curY = startY;
    }

    short lookupTargetMask() {
        // The table is indexed by the static taskChapter and taskIndex rather than mapId; its
        // rows hold between 6 and 8 entries, so taskIndex must fit within the chosen row.
        return (new short[][]{{0, 0, 0, 0, 0, 0, 0}, {1285, 6, 533, 134, 923, 3, 6},
                {512, 226, 1984, 0, 56, 162, 60, 134}, {128, 128, 784, 62, 184, 383, 512, 768},
                {128, 32, 256, 16, 32, 128, 64, 160}, {1024, 1024, 512, 512, 32, 648}})[taskChapter][taskIndex];
    }

}
