/*
 * Holds the game's fixed data (item, weapon, enemy, menu and text tables) together with the live
 * save state, the drawing target and the UI helpers. The constructor first fills every table from
 * literals. It then takes the supplied GameGraphics and its saveData, copies bagSize, bonusCount
 * and compact from them, and creates the menu and two text boxes. Only after that does it run
 * loadResources, loadImages, loadTitleImage and setMode(0, 0), in that order. Many tables are
 * parallel and must change in step: itemNames with itemStats; actionMenus with optionTable,
 * layoutTable and both encounter tables; and areaSkills with areaUnlocked, costTable and indexMap.
 * Fields without a modifier are package-private, so any class in this package can read and change
 * them directly.
 */
package unnamed;

/**
 * A final field here only fixes which array it points to. The array's contents stay writable, so
 * code holding this object can still change entries of itemNames, optionTable or any other final
 * table.
 */
public class GameConfig implements Screen {
    /**
     * Refers to the same object as the canvas's saveData, assigned in the constructor, so a change
     * made through either reference is seen through both.
     */
    SaveState data;
    /**
     * Set from the constructor argument, which must be non-null because the constructor reads
     * saveData and soundOn from it.
     */
    GameGraphics canvas;
    ItemList menu;
    TextBox dialog;
    TextBox dialogBox;
    /**
     * Six entries. The constructor loop sets each one to -127 instead of the 0 a new byte array
     * holds.
     */
    private byte[] cooldowns;
    final byte hpCap;
    final byte maxMagic;
    /**
     * 74 names in the same order as the 74 rows of itemStats. Names repeat at positions 9 and 10,
     * 11 and 12, 13 and 14, and 15 and 16, so a name does not identify a single item; the position
     * does. The last 24 names reappear, in the same order, as hintLines.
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
    /**
     * Eight rows of five shorts, each starting with 0.
     */
    short[][] enemyStats;
    final byte fleeChance;
    final byte bossChance;
    /**
     * Eight entries. Each one starts with two all-zero four-byte rows and then a third four-byte
     * row. Every odd-numbered entry repeats the third row of the entry before it and adds a fourth
     * row, so entries 1, 3, 5 and 7 have four rows.
     */
    final byte[][][] collisionMap;
    byte bagOffset;
    final String[] labels;
    /**
     * Six rows holding 7, 7, 8, 8, 8 and 6 strings. optionTable, layoutTable, encounterTableA and
     * encounterTableB use exactly these row lengths, so adding or removing a string in one row
     * means the matching row in each of those tables must change length too.
     */
    final String[][] actionMenus;
    final String[] helpLines;
    /**
     * One six-byte entry for each actionMenus string, grouped by the same rows. encounterTableB
     * has the same shape, row for row.
     */
    private byte[][][] encounterTableA;
    private byte[][][] encounterTableB;
    /**
     * Ten groups of two-byte pairs, 37 pairs in all. Every pair (r, c) has r from 1 to 5 and c
     * below actionMenus[r].length. For example, {5, 5} falls within the six strings of row 5, and
     * {2, 7} within the eight strings of row 2.
     */
    byte[][][] entries;
    final String[] guideLines;
    byte dayOffset;
    /**
     * Same row lengths as actionMenus, with values from -1 to 6.
     */
    final byte[][] optionTable;
    short visibleRows;
    short flashLevel;
    final String entrustPrefix;
    /**
     * Same row lengths as actionMenus. Every value is a multiple of 10 from 0 to 200.
     */
    final short[][] layoutTable;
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
    byte chanceBase;
    /**
     * Five rows holding 4, 6, 5, 4 and 5 values, 24 in all. Each value equals the first itemStats
     * value of exactly one of rows 50 to 73. For most of those rows that is the row's own
     * position; for rows 59, 69, 71, 72 and 73 it is -17 to -21.
     */
    final byte[][] areaSkills;
    /**
     * Same row lengths as areaSkills. Each inner array is an even-length run of (r, c) pairs, and
     * every pair stays inside areaSkills with c below areaSkills[r].length. For example, {2, 4}
     * names the fifth value of row 2, which has five values.
     */
    final byte[][][] costTable;
    /**
     * Same row lengths as areaSkills. Only the first two entries of row 0 start as 1; every other
     * entry starts as 0.
     */
    private byte[][] areaUnlocked;
    /**
     * 24 entries, each made of two rows of equal length (from 1 to 6 values). Keep each pair of
     * rows the same length when editing.
     */
    final byte[][][] effectTable;
    int[] colorTable;
    String[] options;
    String[] attrNames;
    String[][] menuLabels;
    /**
     * The same 24 names as itemNames[50] to itemNames[73], in the same order.
     */
    final String[] hintLines;
    /**
     * 24 values from 0 to 4, one per hintLines entry. Each value v occurs exactly
     * areaSkills[v].length times: 4, 6, 5, 4 and 5. Traced: hintLines[9] is itemNames[59], whose
     * itemStats row starts with -17; -17 sits in areaSkills[4], and indexMap[9] is 4.
     */
    final byte[] indexMap;
    /**
     * One byte per hintLines entry, all zero after construction.
     */
    byte[] hintData;
    final String[] skillNames;
    short bonusScore;
    /**
     * Assigned 5 by the constructor, then replaced with data.maxSends. The same happens to
     * bonusCount.
     */
    byte bagSize;
    byte bonusCount;
    byte[] bagSlots;
    final String[] moveOptions;
    final String[] bagNames;
    /**
     * Three bytes, all zero after construction.
     */
    byte[] dice;
    boolean dirty;
    final int pathCount;
    final short[][] cursorPositions2;
    final short[][] choiceSlots;
    final int[] colors;
    /**
     * The rules text splits three-dice totals into 3–10 and 11–18, which between them cover every
     * possible total.
     */
    final String gambleRules;
    /**
     * Seven values, each below 74, which is the length of both itemNames and itemStats.
     */
    final byte[] items;
    /**
     * Ten rows of five shorts, each starting with 0.
     */
    short[][] edgeTable;
    byte cellWidth;
    byte cellHeight;
    byte baseDamage;
    byte baseDefense;
    short clipHeight;
    byte[] digits;
    /**
     * fontSize through charSpacing hold the consecutive values 0 to 8, and blendMin through
     * blendEase hold 0 to 9. Each is final and assigned once, in the constructor.
     */
    final byte fontSize;
    final byte fontStyle;
    final byte fontColor;
    final byte shadowColor;
    final byte borderSize;
    final byte borderColor;
    final byte marginSize;
    final byte lineSpacing;
    final byte charSpacing;
    boolean compact;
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
     * NullPointerException at the saveData read, after all tables are already assigned. The load
     * calls and setMode run only once the menu and text boxes exist.
     */
    public GameConfig(GameGraphics canvas) {
        // Created here because the loop near the end runs over cooldowns.length. With 6 entries,
        // the loop sets all six.
        this.cooldowns = new byte[6];
        this.hpCap = 90;
        this.maxMagic = 28;
        this.itemNames = new String[]{"铜", "铁", "钢", "银", "金", "珍珠", "钻石", "水晶", "玉石", "白虎牙", "白虎牙", "青龙玉佩", "青龙玉佩", "雷光结晶", "雷光结晶", "凤凰胆", "凤凰胆", "面粉", "清水", "调味剂", "色素", "水果", "生肉", "小还丹", "大还丹", "酒", "药酒", "必赢客馅饼", "武大郎烧饼", "农民山泉", "可口可哭", "包子", "蓝牛饮料", "脑白银", "天山雪莲", "麻辣龙虾", "华佗仙丹", "千年老参", "飞天闪", "天龙闪", "天翔龙闪", "月光斩", "月光飞斩", "月光烈斩", "旋风破", "真旋风破", "豪旋风破", "初级合成书", "中级合成书", "高级合成书", "破刀", "猎刀", "大环刀", "雁翎刀", "冷月弯刀", "虎斩破", "龙鳞", "凝香刀", "光", "朱雀虹", "朴刀", "驭兽者", "金丝大环刀", "落雁斩", "圆月斩", "白虎斩破", "龙之逆鳞", "玉露凝香刀", "光明之刃", "大夏龙雀", "灭·白虎牙", "水浒制霸", "水浒独尊", "水浒无双"};
        // Row order must match itemNames. Traced: itemNames[23] goes with {23, 20, 200, 6, 0, 0,
        // 1}, and itemNames[59] goes with {-17, 2000, 20000, -1, 0, 0, -127}, whose first value is
        // negative rather than 59.
        this.itemStats = new short[][]{{0, 10, 200, -1, 0, 0, -127}, {1, 20, 500, -1, 0, 0, -127}, {2, 30, 1000, -1, 0, 0, -127}, {3, 50, 2000, -1, 0, 0, -127}, {4, 100, 3000, -1, 0, 0, -127}, {5, 20, 500, -1, 0, 0, -127}, {6, 50, 3000, -1, 0, 0, -127}, {7, 40, 2000, -1, 0, 0, -127}, {8, 30, 1000, -1, 0, 0, -127}, {-1, 150, 0, -1, 0, 0, -127}, {-1, 150, 0, -1, 0, 0, -127}, {-2, 300, 0, -1, 0, 0, -127}, {-2, 300, 0, -1, 0, 0, -127}, {-3, 300, 0, -1, 0, 0, -127}, {-3, 300, 0, -1, 0, 0, -127}, {-4, 300, 0, -1, 0, 0, -127}, {-4, 300, 0, -1, 0, 0, -127}, {17, 10, 0, 1, 0, 0, -127}, {18, 10, 0, 2, 0, 0, -127}, {19, 10, 0, 4, 0, 0, -127}, {20, 10, 0, 3, 0, 0, -127}, {21, 10, 0, 5, 0, 0, -127}, {22, 10, 0, 0, 0, 0, -127}, {23, 20, 200, 6, 0, 0, 1}, {24, 40, 500, 7, 0, 0, 2}, {25, 20, 200, 8, 0, 0, 4}, {26, 40, 500, 9, 0, 0, 8}, {27, 100, 0, 12, 0, 0, 64}, {28, 100, 0, 11, 0, 0, 32}, {29, 50, 0, 13, 0, 0, 128}, {30, 75, 0, 14, 0, 0, 256}, {31, 50, 0, 10, 0, 0, 16}, {32, 75, 0, 15, 0, 0, 512}, {33, 100, 499, -1, 0, 0, 64}, {34, 100, 499, -1, 0, 0, 128}, {35, 100, 999, -1, 0, 0, 32}, {36, 500, 9999, -1, 0, 0, 1024}, {37, 500, 9999, -1, 0, 0, 2048}, {-5, 50, 400, -1, 0, 0, 4}, {-6, 300, 2400, -1, 0, 0, 32}, {-7, 800, 5000, -1, 0, 0, 256}, {-8, 50, 600, -1, 0, 0, 8}, {-9, 300, 2000, -1, 0, 0, 64}, {-10, 800, 4000, -1, 0, 0, 512}, {-11, 50, 800, -1, 0, 0, 2}, {-12, 300, 2000, -1, 0, 0, 16}, {-13, 800, 6000, -1, 0, 0, 128}, {-14, 30, 500, -1, 0, 0, 0}, {-15, 150, 2000, -1, 0, 0, 1}, {-16, 500, 4000, -1, 0, 0, 2}, {50, 10, 100, -1, 0, 0, -127}, {51, 30, 300, -1, 0, 0, -127}, {52, 30, 300, -1, 0, 0, -127}, {53, 50, 500, -1, 0, 0, -127}, {54, 50, 500, -1, 0, 0, -127}, {55, 300, 5000, -1, 0, 0, -127}, {56, 200, 6000, -1, 0, 0, -127}, {57, 200, 7000, -1, 0, 0, -127}, {58, 500, 8000, -1, 0, 0, -127}, {-17, 2000, 20000, -1, 0, 0, -127}, {60, 15, 150, -1, 0, 0, -127}, {61, 30, 300, -1, 0, 0, -127}, {62, 30, 300, -1, 0, 0, -127}, {63, 80, 800, -1, 0, 0, -127}, {64, 80, 800, -1, 0, 0, -127}, {65, 200, 10000, -1, 0, 0, -127}, {66, 500, 15000, -1, 0, 0, -127}, {67, 500, 15000, -1, 0, 0, -127}, {68, 500, 12000, -1, 0, 0, -127}, {-18, 2000, 25000, -1, 0, 0, -127}, {70, 500, 18000, -1, 0, 0, -127}, {-19, 2000, 25000, -1, 0, 0, -127}, {-20, 2500, 28000, -1, 0, 0, -127}, {-21, 3000, 30000, -1, 0, 0, -127}};
        this.maxWeight = 150;
        this.maxCarry = 32;
        this.enemyStats = new short[][]{{0, 58, 104, 6, 4}, {0, 44, 104, 12, 8}, {0, 19, 104, 23, 17}, {0, 0, 105, 17, 16}, {0, 52, 52, 51, 51}, {0, 0, 52, 51, 51}, {0, 52, 0, 51, 51}, {0, 0, 0, 51, 51}};
        this.fleeChance = (byte) 42;
        this.bossChance = (byte) 60;
        this.collisionMap = new byte[][][]{new byte[][]{new byte[4], new byte[4], new byte[]{6, 0, -24, -28}}, new byte[][]{new byte[4], new byte[4], new byte[]{6, 0, -24, -28}, new byte[]{3, 0, -16, 2}}, new byte[][]{new byte[4], new byte[4], new byte[]{7, 0, -26, -28}}, new byte[][]{new byte[4], new byte[4], new byte[]{7, 0, -26, -28}, new byte[]{0, 0, 3, 10}}, new byte[][]{new byte[4], new byte[4], new byte[]{4, 0, -24, -28}}, new byte[][]{new byte[4], new byte[4], new byte[]{4, 0, -24, -28}, new byte[]{2, 0, -14, 0}}, new byte[][]{new byte[4], new byte[4], new byte[]{5, 0, -26, -29}}, new byte[][]{new byte[4], new byte[4], new byte[]{5, 0, -26, -29}, new byte[]{1, 0, 0, 6}}};
        this.bagOffset = (byte) 10;
        this.labels = new String[]{"安道全", "孙二娘", "汤  隆", "时迁"};
        this.actionMenus = new String[][]{new String[]{"拜访铁匠", "探访神医", "探查赌坊", "基础攻击", "技能使用", "装备道具", "合成道具"}, new String[]{"师傅的考验", "林冲的救援", "修行的石头", "扫清水贼", "三娘的忧郁", "梁山小当家", "粒粒皆辛苦"}, new String[]{"智劫生辰纲", "景阳岗打虎", "道士也疯狂", "赌神", "扫清官兵", "保护村民", "兼职猎人", "采集珍珠"}, new String[]{"吊睛白额虎", "怒杀西门庆", "扫清将军", "武器修补", "侠客猎猪手", "合金枪头", "勇者斗恶虎", "寻找玉石"}, new String[]{"醉打蒋门神", "血溅鸳鸯楼", "密室侦察", "重铸秩序", "蒋门神归来", "宋江的救赎", "恶有恶报", "搜索水晶"}, new String[]{"勇取投名状", "铲除恶人", "梁山无双", "胜利108人", "白色三连星", "探索钻石"}};
        this.helpLines = new String[]{"鲁智深", "吴用", "公孙胜", "阮小二", "阮小五", "阮小七", "卢俊义", "扈三娘", "林冲", "武松", "孙二娘"};
        // Row r holds one entry per string of actionMenus[r]. For example, row 2 has eight entries
        // for the eight strings of actionMenus[2], and row 5 has six.
        this.encounterTableA = new byte[][][]{new byte[][]{new byte[]{10, 5, 0, 0, 1, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 0}, new byte[]{10, 5, 0, 0, 0, 1}}, new byte[][]{new byte[]{0, 0, 0, 0, 1, 0}, new byte[]{0, 0, 0, 0, 0, 1}, new byte[]{2, 4, 0, 0, 0, 0}, new byte[]{3, 4, 0, 0, 0, 0}, new byte[]{7, 4, 0, 0, 0, 0}, new byte[]{7, 4, 0, 0, 0, 0}, new byte[]{1, 4, 0, 0, 0, 0}}, new byte[][]{new byte[]{1, 0, 0, 0, 1, 0}, new byte[]{9, 0, 0, 0, 0, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{4, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{8, 0, 0, 0, 1, 0}, new byte[]{8, 0, 0, 0, 0, 1}, new byte[]{5, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{9, 0, 0, 0, 1, 0}, new byte[]{9, 0, 0, 0, 0, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{1, 0, 0, 0, 0, 1}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}};
        // Same shape as encounterTableA, row for row. Its second column is 5 in row 0 and 4
        // everywhere else, so it is never 0, whereas encounterTableA has 0 there in several rows.
        this.encounterTableB = new byte[][][]{new byte[][]{new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 0}, new byte[]{10, 5, 1, 0, 1, 1}}, new byte[][]{new byte[]{0, 4, 0, 0, 1, 0}, new byte[]{0, 4, 0, 0, 1, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{3, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{1, 4, 0, 0, 1, 0}, new byte[]{9, 4, 0, 0, 1, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{4, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 1}, new byte[]{5, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{9, 4, 0, 0, 1, 0}, new byte[]{9, 4, 0, 0, 1, 1}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{2, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{7, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}, new byte[][]{new byte[]{1, 4, 0, 0, 1, 1}, new byte[]{6, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{8, 4, 0, 0, 1, 0}, new byte[]{1, 4, 0, 0, 1, 0}}};
        // Group sizes are 2, 7, 5, 1, 1, 1, 3, 6, 6 and 5.
        this.entries = new byte[][][]{new byte[][]{new byte[]{1, 0}, new byte[]{1, 1}}, new byte[][]{new byte[]{1, 6}, new byte[]{2, 0}, new byte[]{2, 7}, new byte[]{3, 7}, new byte[]{4, 7}, new byte[]{5, 5}, new byte[]{5, 0}}, new byte[][]{new byte[]{1, 2}, new byte[]{2, 2}, new byte[]{2, 3}, new byte[]{4, 2}, new byte[]{4, 3}}, new byte[][]{new byte[]{1, 3}}, new byte[][]{new byte[]{2, 4}}, new byte[][]{new byte[]{3, 2}}, new byte[][]{new byte[]{4, 4}, new byte[]{4, 5}, new byte[]{5, 1}}, new byte[][]{new byte[]{1, 4}, new byte[]{1, 5}, new byte[]{2, 5}, new byte[]{2, 6}, new byte[]{3, 3}, new byte[]{4, 6}}, new byte[][]{new byte[]{3, 4}, new byte[]{3, 5}, new byte[]{3, 6}, new byte[]{5, 2}, new byte[]{5, 3}, new byte[]{5, 4}}, new byte[][]{new byte[]{2, 1}, new byte[]{3, 0}, new byte[]{3, 1}, new byte[]{4, 0}, new byte[]{4, 1}}};
        this.guideLines = new String[]{"任务完成！回城倒计时中。", "任务放弃！回城计时中。", "快去升级武器、升级技能、或是多带一些回复道具再来挑战吧！"};
        this.dayOffset = (byte) 0;
        this.optionTable = new byte[][]{new byte[]{-1, -1, -1, 3, 3, 3, 3}, new byte[]{3, 5, 1, 3, 5, 4, 5}, new byte[]{0, 1, 0, -1, 3, 1, 2, 3}, new byte[]{1, 4, 3, 6, 2, 4, 1, 0}, new byte[]{2, 6, 4, 6, 6, 5, 4, 2}, new byte[]{3, 0, 3, 5, 2, 5}};
        this.visibleRows = (short) 6;
        this.flashLevel = (short) 15;
        this.entrustPrefix = "委托金：";
        this.layoutTable = new short[][]{new short[]{0, 0, 0, 0, 0, 0, 0}, new short[]{0, 0, 20, 0, 0, 20, 20}, new short[]{0, 0, 50, 0, 50, 20, 50, 50}, new short[]{0, 0, 100, 150, 80, 100, 100, 100}, new short[]{0, 0, 150, 150, 150, 100, 150, 150}, new short[]{0, 200, 200, 200, 200, 200}};
        // Starts null, so dereferencing caption immediately after construction throws
        // NullPointerException.
        this.caption = null;
        this.animTable = new short[][][]{new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{43, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{42, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{41, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{40, 0, -9, -9}}, new short[][]{new short[4], new short[]{-9, -9, 10, 8}, new short[]{30, 0, -9, -9}}, new short[][]{new short[4], new short[]{-6, -6, 7, 7}, new short[]{23, 0, -6, -6}}, new short[][]{new short[4], new short[]{-10, -9, 10, 8}, new short[]{18, 0, -11, -12}}, new short[][]{new short[4], new short[]{-9, -8, 7, 8}, new short[]{14, 0, -9, -8}}, new short[][]{new short[4], new short[]{-10, -10, 9, 8}, new short[]{10, 0, -10, -10}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{33, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{33, 0, -12, -12}, new short[]{21, 0, -7, -7}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{38, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{38, 0, -12, -12}, new short[]{22, 0, -7, -2}}, new short[][]{new short[4], new short[]{-12, -12, 12, 11}, new short[]{39, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 11}, new short[]{39, 0, -12, -12}, new short[]{29, 0, -5, -2}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{27, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -12, 12, 12}, new short[]{27, 0, -12, -12}, new short[]{28, 0, -5, -2}}, new short[][]{new short[4], new short[]{-11, -10, 14, 11}, new short[]{17, 0, -12, -10}}, new short[][]{new short[4], new short[]{-10, -10, 11, 8}, new short[]{13, 0, -10, -11}}, new short[][]{new short[4], new short[]{-9, -9, 8, 6}, new short[]{37, 0, -8, -9}}, new short[][]{new short[4], new short[]{-9, -10, 7, 7}, new short[]{35, 0, -8, -9}}, new short[][]{new short[4], new short[]{-12, -12, 9, 10}, new short[]{36, 0, -12, -11}}, new short[][]{new short[4], new short[]{-16, -11, 13, 9}, new short[]{32, 0, -15, -10}}, new short[][]{new short[4], new short[]{-6, -5, 5, 5}, new short[]{9, 0, -4, -3}}, new short[][]{new short[4], new short[]{-6, -7, 7, 6}, new short[]{26, 0, -6, -7}}, new short[][]{new short[4], new short[]{-8, -10, 10, 12}, new short[]{20, 0, -8, -10}}, new short[][]{new short[4], new short[]{-8, -10, 9, 12}, new short[]{24, 0, -8, -10}}, new short[][]{new short[4], new short[]{-9, -8, 7, 6}, new short[]{16, 0, -9, -8}}, new short[][]{new short[4], new short[]{-12, -11, 11, 10}, new short[]{12, 0, -12, -11}}, new short[][]{new short[4], new short[]{-6, -14, 8, 15}, new short[]{8, 0, -6, -14}}, new short[][]{new short[4], new short[]{-11, -14, 12, 15}, new short[]{34, 0, -11, -14}}, new short[][]{new short[4], new short[]{-11, -10, 12, 11}, new short[]{31, 0, -11, -10}}, new short[][]{new short[4], new short[]{-11, -12, 15, 13}, new short[]{19, 0, -11, -12}}, new short[][]{new short[4], new short[]{-13, -13, 15, 13}, new short[]{11, 0, -13, -12}}, new short[][]{new short[4], new short[]{-14, -10, 15, 9}, new short[]{15, 0, -13, -10}}, new short[][]{new short[4], new short[]{-8, -12, 12, 13}, new short[]{2, 0, -7, -14}}, new short[][]{new short[4], new short[]{-10, -6, 10, 7}, new short[]{0, 0, -10, -6}}, new short[][]{new short[4], new short[]{-15, -13, 10, 12}, new short[]{25, 0, -17, -14}}, new short[][]{new short[4], new short[]{-11, -10, 10, 11}, new short[]{4, 0, -10, -9}, new short[]{3, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -10, 11, 11}, new short[]{4, 0, -10, -9}, new short[]{3, 0, -11, -11}, new short[]{5, 0, -12, -12}}, new short[][]{new short[4], new short[]{-11, -10, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{3, 0, -11, -11}, new short[]{1, 0, -12, -12}}, new short[][]{new short[4], new short[]{-10, -11, 10, 10}, new short[]{4, 0, -10, -9}, new short[]{6, 0, -11, -11}}, new short[][]{new short[4], new short[]{-13, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{6, 0, -11, -11}, new short[]{5, 0, -12, -12}}, new short[][]{new short[4], new short[]{-13, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{1, 0, -12, -12}, new short[]{6, 0, -11, -11}}, new short[][]{new short[4], new short[]{-13, -11, 10, 12}, new short[]{4, 0, -10, -9}, new short[]{7, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{5, 0, -12, -12}, new short[]{7, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -12, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{1, 0, -12, -12}, new short[]{7, 0, -11, -11}}, new short[][]{new short[4], new short[]{-12, -11, 11, 13}, new short[]{4, 0, -10, -9}, new short[]{44, 0, -11, -2}, new short[]{45, 0, -7, -8}, new short[]{46, 0, -1, -11}}, new short[][]{new short[4], new short[]{-12, -12, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{44, 0, -11, -2}, new short[]{45, 0, -7, -8}, new short[]{46, 0, -1, -11}, new short[]{1, 0, -12, -12}}, new short[][]{new short[4], new short[]{-12, -11, 11, 12}, new short[]{4, 0, -10, -9}, new short[]{44, 0, -11, -2}, new short[]{45, 0, -7, -8}, new short[]{46, 0, -1, -11}, new short[]{5, 0, -12, -12}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{50, 0, -20, -10}, new short[]{51, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{52, 0, -20, -10}, new short[]{53, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{54, 0, -20, -10}, new short[]{55, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{56, 0, -20, -10}, new short[]{57, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{58, 0, -20, -10}, new short[]{59, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{60, 0, -20, -10}, new short[]{61, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{62, 0, -20, -10}, new short[]{63, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{64, 0, -20, -10}, new short[]{65, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{66, 0, -20, -10}, new short[]{67, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{68, 0, -20, -10}, new short[]{69, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{70, 0, -20, -10}, new short[]{71, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{72, 0, -20, -10}, new short[]{73, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{74, 0, -20, -10}, new short[]{75, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{76, 0, -20, -10}, new short[]{77, 0, 7, -1}}, new short[][]{new short[4], new short[]{-21, -10, 19, 10}, new short[]{78, 0, -20, -10}, new short[]{79, 0, 7, -1}}, new short[][]{new short[4], new short[]{-9, -10, 10, 8}, new short[]{47, 0, -11, -12}}, new short[][]{new short[4], new short[]{-6, -11, 4, 9}, new short[]{48, 0, -7, -12}}, new short[][]{new short[4], new short[]{-3, -11, 2, 9}, new short[]{49, 0, -3, -12}}, new short[][]{new short[4], new short[]{-5, -10, 5, 9}, new short[]{48, 2, -6, -12}}};
        // Groups 17 and 19 have ten frames each, and groups 1 to 4 have six. Groups 0 and 18 are
        // created with zero frames.
        this.spriteFrames = new byte[][][]{new byte[0][], new byte[][]{new byte[]{9, 0, 0, 0}, new byte[]{9, 0, 0, 0}, new byte[]{9, 0, 0, 0}, new byte[]{10, 0, 0, 0}, new byte[]{10, 0, 0, 0}, new byte[]{10, 0, 0, 0}}, new byte[][]{new byte[]{11, 0, 0, 0}, new byte[]{11, 0, 0, 0}, new byte[]{11, 0, 0, 0}, new byte[]{12, 0, 0, 0}, new byte[]{12, 0, 0, 0}, new byte[]{12, 0, 0, 0}}, new byte[][]{new byte[]{13, 0, 0, 0}, new byte[]{13, 0, 0, 0}, new byte[]{13, 0, 0, 0}, new byte[]{14, 0, 0, 0}, new byte[]{14, 0, 0, 0}, new byte[]{14, 0, 0, 0}}, new byte[][]{new byte[]{15, 0, 0, 0}, new byte[]{15, 0, 0, 0}, new byte[]{15, 0, 0, 0}, new byte[]{16, 0, 0, 0}, new byte[]{16, 0, 0, 0}, new byte[]{16, 0, 0, 0}}, new byte[][]{new byte[]{38, 0, 0, 0}}, new byte[][]{new byte[]{38, 0, 0, 0}, new byte[]{39, 0, 0, 0}}, new byte[][]{new byte[]{39, 0, 0, 0}, new byte[]{40, 0, 0, 0}}, new byte[][]{new byte[]{41, 0, 0, 0}}, new byte[][]{new byte[]{41, 0, 0, 0}, new byte[]{42, 0, 0, 0}}, new byte[][]{new byte[]{42, 0, 0, 0}, new byte[]{43, 0, 0, 0}}, new byte[][]{new byte[]{44, 0, 0, 0}}, new byte[][]{new byte[]{44, 0, 0, 0}, new byte[]{45, 0, 0, 0}}, new byte[][]{new byte[]{45, 0, 0, 0}, new byte[]{46, 0, 0, 0}}, new byte[][]{new byte[]{47, 0, 0, 0}}, new byte[][]{new byte[]{47, 0, 0, 0}, new byte[]{49, 0, 0, 0}}, new byte[][]{new byte[]{48, 0, 0, 0}, new byte[]{49, 0, 0, 0}}, new byte[][]{new byte[]{59, 0, 0, 0}, new byte[]{59, 0, 0, 0}, new byte[]{59, 0, 0, 0}, new byte[]{59, 0, 0, 0}, new byte[]{60, 0, 0, 0}, new byte[]{60, 0, 0, 0}, new byte[]{61, 0, 0, 0}, new byte[]{61, 0, 0, 0}, new byte[]{60, 0, 0, 0}, new byte[]{60, 0, 0, 0}}, new byte[0][], new byte[][]{new byte[]{62, 0, 0, 0}, new byte[]{62, 0, 0, 0}, new byte[]{62, 0, 0, 0}, new byte[]{62, 0, 0, 0}, new byte[]{63, 0, 0, 0}, new byte[]{63, 0, 0, 0}, new byte[]{64, 0, 0, 0}, new byte[]{64, 0, 0, 0}, new byte[]{63, 0, 0, 0}, new byte[]{63, 0, 0, 0}}, new byte[][]{new byte[]{65, 0, 0, 0}, new byte[]{66, 0, 0, 0}, new byte[]{67, 0, 0, 0}, new byte[]{68, 0, 0, 0}}};
        this.monsterStats = new short[][]{{0, 208, 80, 22, 13}, {0, 214, 52, 23, 24}, {0, 179, 67, 21, 28}, {0, 192, 45, 21, 22}, {0, 214, 26, 21, 22}, {0, 214, 1, 23, 24}, {0, 192, 23, 21, 22}, {0, 192, 1, 21, 22}, {0, 178, 31, 14, 29}, {0, 180, 21, 8, 8}, {0, 171, 1, 21, 19}, {0, 150, 70, 29, 26}, {0, 141, 46, 25, 23}, {0, 154, 21, 24, 22}, {0, 152, 2, 18, 17}, {0, 122, 69, 28, 18}, {0, 122, 46, 18, 15}, {0, 126, 23, 27, 22}, {0, 128, 1, 23, 21}, {0, 96, 68, 26, 25}, {0, 104, 45, 18, 22}, {0, 111, 28, 12, 16}, {0, 111, 17, 14, 10}, {0, 111, 1, 16, 15}, {0, 86, 45, 17, 22}, {0, 66, 67, 29, 27}, {0, 70, 45, 15, 15}, {0, 76, 20, 24, 24}, {0, 101, 20, 9, 9}, {0, 101, 30, 9, 9}, {0, 89, 1, 21, 18}, {0, 43, 65, 23, 21}, {0, 41, 45, 28, 19}, {0, 51, 20, 24, 24}, {0, 19, 67, 23, 29}, {0, 1, 63, 17, 17}, {0, 19, 45, 21, 21}, {0, 1, 45, 17, 17}, {0, 26, 20, 24, 24}, {0, 1, 20, 24, 23}, {0, 67, 1, 21, 18}, {0, 45, 1, 21, 18}, {0, 23, 1, 21, 18}, {0, 1, 1, 21, 18}, {0, 1, 82, 10, 13}, {0, 12, 82, 6, 6}, {0, 167, 47, 11, 21}, {1, 19, 0, 23, 23}, {1, 6, 0, 13, 23}, {1, 0, 0, 6, 23}, {2, 0, 0, 39, 20}, {2, 33, 44, 5, 6}, {3, 0, 0, 39, 20}, {3, 33, 44, 5, 6}, {4, 0, 0, 39, 20}, {4, 33, 44, 5, 6}, {5, 0, 0, 39, 20}, {5, 33, 44, 5, 6}, {6, 0, 0, 39, 20}, {6, 33, 44, 5, 6}, {7, 0, 0, 39, 20}, {7, 33, 44, 5, 6}, {8, 0, 0, 39, 20}, {8, 33, 44, 5, 6}, {9, 0, 0, 39, 20}, {9, 33, 44, 5, 6}, {10, 0, 0, 39, 20}, {10, 33, 44, 5, 6}, {11, 0, 0, 39, 20}, {11, 33, 44, 5, 6}, {12, 0, 0, 39, 20}, {12, 33, 44, 5, 6}, {13, 0, 0, 39, 20}, {13, 33, 44, 5, 6}, {14, 0, 0, 39, 20}, {14, 33, 44, 5, 6}, {15, 0, 0, 39, 20}, {15, 33, 44, 5, 6}, {16, 0, 0, 39, 20}, {16, 33, 44, 5, 6}};
        this.cardSlots = (byte) 4;
        this.chanceBase = (byte) 40;
        // Row 4 holds only negative values: the ones itemStats gives rows 59, 69, 71, 72 and 73 in
        // place of their positions.
        this.areaSkills = new byte[][]{new byte[]{50, 60, 51, 52}, new byte[]{61, 62, 53, 63, 54, 64}, new byte[]{55, 65, 56, 57, 58}, new byte[]{70, 66, 67, 68}, new byte[]{-17, -18, -19, -20, -21}};
        // Inner arrays hold 2, 4, 8 or 10 values, always whole pairs. For example, row 3's second
        // entry is five pairs, ending with {4, 0}.
        this.costTable = new byte[][][]{new byte[][]{new byte[]{0, 1}, new byte[]{0, 2, 0, 3}, new byte[]{1, 0}, new byte[]{1, 1}}, new byte[][]{new byte[]{1, 2}, new byte[]{1, 4}, new byte[]{1, 3}, new byte[]{2, 0, 1, 1, 1, 4, 1, 5}, new byte[]{1, 5}, new byte[]{2, 0, 1, 0, 1, 2, 1, 3}}, new byte[][]{new byte[]{2, 1, 2, 2, 2, 3, 2, 4}, new byte[]{3, 0}, new byte[]{3, 1}, new byte[]{3, 2}, new byte[]{3, 3}}, new byte[][]{new byte[]{3, 1, 3, 2, 3, 3, 4, 0}, new byte[]{2, 3, 2, 4, 3, 2, 3, 3, 4, 0}, new byte[]{2, 2, 2, 4, 3, 1, 3, 3, 4, 0}, new byte[]{2, 2, 2, 3, 3, 1, 3, 2, 4, 0}}, new byte[][]{new byte[]{4, 1}, new byte[]{4, 1}, new byte[]{4, 2}, new byte[]{4, 3}, new byte[]{4, 4}}};
        this.areaUnlocked = new byte[][]{new byte[]{1, 1, 0, 0}, new byte[]{0, 0, 0, 0, 0, 0}, new byte[]{0, 0, 0, 0, 0}, new byte[]{0, 0, 0, 0}, new byte[]{0, 0, 0, 0, 0}};
        // Entry 0 is the shortest, one value per row. Entry 20 is the longest, with six values in
        // each row.
        this.effectTable = new byte[][][]{new byte[][]{new byte[]{0}, new byte[]{2}}, new byte[][]{new byte[]{60, 0, 1}, new byte[]{1, 10, 5}}, new byte[][]{new byte[]{60, 0, 1}, new byte[]{1, 15, 3}}, new byte[][]{new byte[]{61, 1, 2, 8}, new byte[]{1, 15, 10, 3}}, new byte[][]{new byte[]{62, 1, 2, 8}, new byte[]{1, 10, 5, 5}}, new byte[][]{new byte[]{63, 64}, new byte[]{1, 1}}, new byte[][]{new byte[]{3, 4, -2, -1}, new byte[]{15, 15, 3, 3}}, new byte[][]{new byte[]{7, 6, -4, -1}, new byte[]{30, 20, 3, 3}}, new byte[][]{new byte[]{0, 1, -3, -1}, new byte[]{100, 80, 3, 3}}, new byte[][]{new byte[]{70, 66, 67, 68}, new byte[]{1, 1, 1, 1}}, new byte[][]{new byte[]{50, 0}, new byte[]{1, 4}}, new byte[][]{new byte[]{51, 0, 1, 5}, new byte[]{1, 15, 8, 10}}, new byte[][]{new byte[]{52, 0, 1, 5}, new byte[]{1, 10, 12, 10}}, new byte[][]{new byte[]{53, 1, 2, 8}, new byte[]{1, 18, 10, 5}}, new byte[][]{new byte[]{54, 1, 2, 8}, new byte[]{1, 15, 10, 10}}, new byte[][]{new byte[]{55, 3, 7, -1}, new byte[]{1, 15, 10, 3}}, new byte[][]{new byte[]{56, 3, 4, 6, -2}, new byte[]{1, 30, 20, 15, 6}}, new byte[][]{new byte[]{57, 7, 6, -4}, new byte[]{1, 50, 30, 6}}, new byte[][]{new byte[]{58, 2, 3, -3}, new byte[]{1, 70, 50, 6}}, new byte[][]{new byte[]{-17, -1, -2, -4, -3}, new byte[]{1, 9, 9, 9, 9}}, new byte[][]{new byte[]{65, 3, 4, 7, 6, -1}, new byte[]{1, 20, 15, 15, 2, 10}}, new byte[][]{new byte[]{-18, -1, -2, -4, -3}, new byte[]{1, 15, 15, 15, 15}}, new byte[][]{new byte[]{-19, -1, -2, -4, -3}, new byte[]{1, 20, 20, 20, 20}}, new byte[][]{new byte[]{-20, -1, -2, -4, -3}, new byte[]{1, 30, 30, 30, 30}}};
        this.colorTable = new int[]{0, 40467, 15615, 9635318, 16711680};
        this.options = new String[]{"查看", "锻造"};
        this.attrNames = new String[]{"攻击", "防御", "生命", "内力", "敏捷"};
        this.menuLabels = new String[][]{new String[]{"储物箱", "武器", "技能", "物品", "状态", "任务", "任务历史"}, new String[]{"生命", "内力", "敏捷", "攻击", "防御", "装备"}, new String[]{"生命", "内力", "敏捷", "攻击", "防御", "装备"}, new String[]{"查看任务", "放弃任务"}, new String[]{"购买", "卖出", "聊天", "超级商店", "离开"}, new String[]{"赌博", "说明", "聊天", "超级商店", "离开"}, new String[]{"紧急商店", "技能", "物品", "状态", "任务"}, new String[]{"接受任务", "完成任务", "聊天", "超级商店", "离开"}, new String[]{"锻造", "购买材料", "购买武器", "聊天", "超级商店", "离开"}, new String[]{"超级商店", "继续游戏", "游戏设置", "游戏帮助", "回主菜单"}, new String[]{"技能", "物品", "状态", "任务"}, new String[]{"普通难度", "无双难度"}};
        this.hintLines = new String[]{"破刀", "猎刀", "大环刀", "雁翎刀", "冷月弯刀", "虎斩破", "龙鳞", "凝香刀", "光", "朱雀虹", "朴刀", "驭兽者", "金丝大环刀", "落雁斩", "圆月斩", "白虎斩破", "龙之逆鳞", "玉露凝香刀", "光明之刃", "大夏龙雀", "灭·白虎牙", "水浒制霸", "水浒独尊", "水浒无双"};
        // Traced for the first entry: hintLines[0] is itemNames[50], itemStats[50] starts with 50,
        // 50 is the first value of areaSkills[0], and indexMap[0] is 0.
        this.indexMap = new byte[]{0, 0, 0, 1, 1, 2, 2, 2, 2, 4, 0, 1, 1, 1, 1, 2, 3, 3, 3, 4, 3, 4, 4, 4};
        // Created with the same length as hintLines and indexMap, 24, and left as zeros.
        this.hintData = new byte[24];
        this.skillNames = new String[]{"旋风破", "飞天闪", "月光斩", "真旋风破", "天龙闪", "月光飞斩", "豪旋风破", "天翔龙闪", "月光烈斩"};
        this.bonusScore = (short) 2;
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
        this.cursorPositions2 = new short[][]{new short[]{111, 165}, new short[]{100, 183}, new short[]{120, 183}, new short[]{42, 240}, new short[]{159, 240}};
        this.choiceSlots = new short[][]{new short[]{90, 149}, new short[]{80, 149}, new short[]{100, 149}};
        this.colors = new int[]{50943, 9471};
        // A fixed text string. The constructor does not change it.
        this.gambleRules = "决定好押大还是押小（3-10为小，11-18为大）就拿钱下注。然后摇色子吧，开的点数被你押对，你将获得成倍的奖励。如果没押中，很遗憾，你下注的钱会被庄家没收。如果连续赢奖励会成倍增加。而如果开出三个色子点数一样，无论输赢你都会获得一份神秘礼物。明白了吧？那么祝你好运。";
        this.items = new byte[]{24, 23, 25, 26, 35, 34, 33};
        this.edgeTable = new short[][]{new short[]{0, 61, 46, 20, 18}, new short[]{0, 81, 46, 20, 18}, new short[]{0, 61, 65, 20, 18}, new short[]{0, 81, 65, 20, 18}, new short[]{0, 60, 84, 20, 18}, new short[]{0, 80, 84, 20, 18}, new short[]{0, 102, 1, 32, 101}, new short[]{0, 1, 45, 59, 60}, new short[]{0, 2, 1, 42, 43}, new short[]{0, 46, 1, 39, 44}};
        this.cellWidth = (byte) 90;
        this.cellHeight = (byte) 50;
        this.baseDamage = (byte) 10;
        this.baseDefense = (byte) 20;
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
        // Throws NullPointerException when canvas is null. Afterwards, data and canvas.saveData
        // refer to the same object.
        this.data = canvas.saveData;
        // Overwrites the 5 assigned above. After construction, bagSize and bonusCount both hold
        // data.maxSends.
        this.bagSize = this.data.maxSends;
        this.bonusCount = this.data.maxSends;
        // Copies soundOn's value at construction time. Because a boolean is copied by value, a
        // later change to soundOn does not change compact.
        this.compact = canvas.soundOn;
        // Overwrites the 0 that every byte of new byte[6] starts with. With length 6, all six
        // entries end as -127.
        for (int i = 0; i < this.cooldowns.length; i++) {
            this.cooldowns[i] = -127;
        }
        // Created before the load calls and setMode, so menu, dialog and dialogBox are already
        // non-null when those run.
        this.menu = new ItemList();
        this.dialog = new TextBox();
        this.dialogBox = new TextBox();
        // Runs after data, canvas, bagSize, bonusCount and compact are set, so all of them hold
        // their final constructor values here. loadImages and then loadTitleImage follow in that
        // order.
        loadResources();
        loadImages();
        loadTitleImage();
        // The last step of construction, called with 0 and 0 once every field above has been
        // assigned.
        setMode((byte) 0, (byte) 0);
    }
}
