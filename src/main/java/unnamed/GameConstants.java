/*
 * Holds the program's shared fixed values as fields of one interface, so any class that implements
 * it can use the names without qualification. Most members are int, byte or short constants, often
 * with several names for one value, plus single-bit flags and masks built by ORing them. The rest
 * are data arrays: a byte table, Chinese text arrays (13 names, 29 tips, 8 status names, 5
 * dialogue groups of six or four lines, 15 item messages) and two numeric arrays. There are no
 * methods. Every field is implicitly public, static and final, yet any caller can overwrite array
 * elements, and every reader then sees the change.
 */
package unnamed;

/**
 * 全局常量定义。
 */
public interface GameConstants {

	/**
	 * These are compile-time constants, so their values are copied into each class that uses them;
	 * after changing one, recompile those classes as well.
	 */
	static final int ATTACK_WINDOW = 20;
	static final int DEFENSE_WINDOW = 22;
	/**
	 * At -1 it lies below every valid array index, so it can never match a real position in any
	 * array declared here.
	 */
	static final int NONE_INDEX = -1;

	/**
	 * Each FLAG_n is a single power of two, from 1 << 0 up to FLAG_524288 = 1 << 19. Flags combine
	 * with | and are tested with &, for example (v & FLAG_4) != 0.
	 */
	static final int FLAG_1 = 1;
	static final int FLAG_2 = 2;
	static final int FLAG_4 = 4;
	static final int FLAG_8 = 8;
	static final int FLAG_16 = 16;
	static final int FLAG_32 = 32;
	static final int FLAG_64 = 64;
	static final int FLAG_128 = 128;
	static final int FLAG_256 = 256;
	static final int FLAG_512 = 512;
	static final int FLAG_1024 = 1024;
	/**
	 * This has the same value as FLAG_1024, so both names set and test the same bit; 1024 | 1024
	 * is still 1024, not 2048.
	 */
	static final int FLAG_1024_ALT = 1024;
	static final int FLAG_2048 = 2048;
	static final int FLAG_4096 = 4096;
	static final int FLAG_8192 = 8192;
	static final int FLAG_16384 = 16384;
	/**
	 * From 32768 upward the values exceed the short maximum of 32767, so these flags must stay
	 * int.
	 */
	static final int FLAG_32768 = 32768;
	static final int FLAG_65536 = 65536;
	static final int FLAG_131072 = 131072;
	static final int FLAG_262144 = 262144;
	static final int FLAG_524288 = 524288;
	/**
	 * The _ALT and _SHORT names repeat 65536 and 131072, so they test the same bits as FLAG_65536
	 * and FLAG_131072; despite the suffix they would not fit in a short.
	 */
	static final int FLAG_65536_ALT = 65536;
	static final int FLAG_131072_ALT = 131072;
	static final int FLAG_65536_SHORT = 65536;
	/**
	 * The masks below are literals, so a changed flag means recomputing its mask by hand: 4 | 4096
	 * = 4100 and 256 | 8192 = 8448, where the sum equals the OR because the bits never overlap.
	 */
	static final int FLAG_131072_SHORT = 131072;
	
	// 复合标志位
	/** FLAG_16 | FLAG_16384 */
	static final int MASK_16400 = 16400;
	/** FLAG_64 | FLAG_32768 */
	static final int MASK_32832 = 32832;
	/** FLAG_4 | FLAG_4096 */
	static final int MASK_4100 = 4100;
	/** FLAG_256 | FLAG_8192 */
	static final int MASK_8448 = 8448;
	/** FLAG_32 | FLAG_262144 */
	static final int MASK_262176 = 262176;
	
	/**
	 * Every value in the byte groups from here on lies within -128..127. Repeated values such as
	 * BYTE_ZERO and BYTE_ZERO_ALT (both 0) give identical results in any comparison.
	 */
	static final byte BYTE_ZERO = 0;
	static final byte BYTE_MINUS_ONE = -1;
	static final byte BYTE_ONE = 1;
	static final byte BYTE_MINUS_ONE_ALT = -1;
	static final byte BYTE_ONE_ALT = 1;
	static final byte BYTE_ZERO_ALT = 0;
	static final byte BYTE_ONE_B = 1;
	static final byte BYTE_TWO = 2;
	static final byte BYTE_THREE = 3;
	static final byte BYTE_FOUR = 4;
	
	/**
	 * The group covers 0 to 5, declared out of order, with 2 available under both CODE_2 and
	 * CODE_2_ALT.
	 */
	static final byte CODE_0 = 0;
	static final byte CODE_1 = 1;
	static final byte CODE_4 = 4;
	static final byte CODE_2 = 2;
	static final byte CODE_3 = 3;
	static final byte CODE_5 = 5;
	static final byte CODE_2_ALT = 2;
	
	/**
	 * Both values exceed the byte maximum of 127, hence short.
	 */
	static final short SHORT_240 = 240;
	static final short SHORT_320 = 320;
	
	static final byte SLOT_0 = 0;
	static final byte SLOT_1 = 1;
	static final byte SLOT_0_ALT = 0;
	static final byte SLOT_1_ALT = 1;
	static final byte SLOT_3 = 3;
	static final byte SLOT_2 = 2;
	
	static final byte KIND_0 = 0;
	static final byte KIND_1 = 1;
	static final byte KIND_2 = 2;
	static final byte KIND_3 = 3;
	static final byte KIND_4 = 4;
	
	/**
	 * Byte arithmetic and comparison promote to int, so comparing an int level with this constant
	 * needs no cast.
	 */
	static final byte LEVEL_LIMIT_50 = 50;
	
	static final int COUNT_0 = 0;
	static final int COUNT_5 = 5;
	static final int COUNT_3 = 3;
	static final int COUNT_6 = 6;
	static final int COUNT_2 = 2;
	static final int COUNT_7 = 7;
	static final int COUNT_1 = 1;
	static final int COUNT_4 = 4;
	
	static final byte MODE_1 = 1;
	static final byte MODE_0 = 0;
	static final byte MODE_0_ALT = 0;
	static final byte MODE_1_ALT = 1;
	static final byte MODE_2 = 2;
	static final byte MODE_3 = 3;
	static final byte MODE_4 = 4;
	static final byte MODE_5 = 5;
	static final byte MODE_6 = 6;
	static final byte MODE_7 = 7;
	static final byte MODE_8 = 8;
	static final byte MODE_9 = 9;
	static final byte MODE_10 = 10;
	static final byte MODE_11 = 11;
	static final byte MODE_12 = 12;
	static final byte MODE_13 = 13;
	static final byte MODE_14 = 14;
	static final byte MODE_15 = 15;
	static final byte MODE_16 = 16;
	
	static final byte ROLE_0 = 0;
	static final byte ROLE_1 = 1;
	static final byte ROLE_2 = 2;
	static final byte ROLE_3 = 3;
	static final byte ROLE_4 = 4;
	static final byte ROLE_5 = 5;
	
	static final byte TYPE_0 = 0;
	static final byte TYPE_1 = 1;
	static final byte TYPE_2 = 2;
	static final byte TYPE_3 = 3;
	static final byte TYPE_4 = 4;
	static final byte TYPE_5 = 5;
	
	/**
	 * Five rows of six bytes each, and the first and last rows are all zero. tableData[i][j] needs
	 * i in 0..4 and j in 0..5, otherwise it throws ArrayIndexOutOfBoundsException.
	 */
	static final byte[][] tableData = {{0,0,0,0,0,0},{3,16,0,0,-5,0},{24,16,0,-3,-8,0},{24,24,0,-3,-8,0},{0,0,0,0,0,0}};
	
	static final byte PHASE_0 = 0;
	static final byte PHASE_1 = 1;
	static final byte PHASE_0_ALT = 0;
	static final byte PHASE_1_ALT = 1;
	static final byte PHASE_0_B = 0;
	static final byte PHASE_1_B = 1;
	static final byte PHASE_4 = 4;
	static final byte PHASE_5 = 5;
	static final byte PHASE_6 = 6;
	static final byte PHASE_16 = 16;
	
	static final byte STATE_0 = 0;
	static final byte STATE_2 = 2;
	static final byte STATE_3 = 3;
	static final byte STATE_4 = 4;
	static final byte STATE_5 = 5;
	
	static final byte GROUP_0 = 0;
	static final byte GROUP_1 = 1;
	static final byte GROUP_3 = 3;
	static final byte GROUP_2 = 2;
	
	static final byte CLASS_0 = 0;
	static final byte CLASS_1 = 1;
	static final byte CLASS_2 = 2;
	
	static final byte SIDE_0 = 0;
	static final byte SIDE_1 = 1;
	static final byte SIDE_3 = 3;
	static final byte SIDE_2 = 2;
	static final byte SIDE_4 = 4;
	
	static final byte ORDER_0 = 0;
	static final byte ORDER_1 = 1;
	static final byte ORDER_5 = 5;
	static final byte ORDER_6 = 6;
	static final byte ORDER_7 = 7;
	static final byte ORDER_8 = 8;
	static final byte ORDER_28 = 28;
	static final byte ORDER_29 = 29;
	
	static final byte ITEM_0 = 0;
	static final byte ITEM_1 = 1;
	static final byte ITEM_2 = 2;
	static final byte ITEM_3 = 3;
	static final byte ITEM_4 = 4;
	static final byte ITEM_5 = 5;
	static final byte ITEM_6 = 6;
	static final byte ITEM_7 = 7;
	static final byte ITEM_8 = 8;
	
	/**
	 * NEG_1 to NEG_21 run from -1 down to -21, and RANK_17 to RANK_37 continue upward from 17; all
	 * fit in a byte.
	 */
	static final byte NEG_1 = -1;
	static final byte NEG_2 = -2;
	static final byte NEG_3 = -3;
	static final byte NEG_4 = -4;
	static final byte NEG_5 = -5;
	static final byte NEG_6 = -6;
	static final byte NEG_7 = -7;
	static final byte NEG_8 = -8;
	static final byte NEG_9 = -9;
	static final byte NEG_10 = -10;
	static final byte NEG_11 = -11;
	static final byte NEG_12 = -12;
	static final byte NEG_13 = -13;
	static final byte NEG_14 = -14;
	static final byte NEG_15 = -15;
	static final byte NEG_16 = -16;
	static final byte NEG_17 = -17;
	static final byte NEG_18 = -18;
	static final byte NEG_19 = -19;
	static final byte NEG_20 = -20;
	static final byte NEG_21 = -21;
	static final byte RANK_17 = 17;
	static final byte RANK_18 = 18;
	static final byte RANK_19 = 19;
	static final byte RANK_20 = 20;
	static final byte RANK_21 = 21;
	static final byte RANK_22 = 22;
	static final byte RANK_23 = 23;
	static final byte RANK_24 = 24;
	static final byte RANK_25 = 25;
	static final byte RANK_26 = 26;
	static final byte RANK_27 = 27;
	static final byte RANK_28 = 28;
	static final byte RANK_29 = 29;
	static final byte RANK_30 = 30;
	static final byte RANK_31 = 31;
	static final byte RANK_32 = 32;
	static final byte RANK_33 = 33;
	static final byte RANK_34 = 34;
	static final byte RANK_35 = 35;
	static final byte RANK_36 = 36;
	static final byte RANK_37 = 37;
	/**
	 * CODE_74 stands apart from the CODE_50..CODE_70 run, which has no entries for 59 or 69.
	 */
	static final byte CODE_74 = 74;
	static final byte CODE_50 = 50;
	static final byte CODE_51 = 51;
	static final byte CODE_52 = 52;
	static final byte CODE_53 = 53;
	static final byte CODE_54 = 54;
	static final byte CODE_55 = 55;
	static final byte CODE_56 = 56;
	static final byte CODE_57 = 57;
	static final byte CODE_58 = 58;
	static final byte CODE_60 = 60;
	static final byte CODE_61 = 61;
	static final byte CODE_62 = 62;
	static final byte CODE_63 = 63;
	static final byte CODE_64 = 64;
	static final byte CODE_65 = 65;
	static final byte CODE_66 = 66;
	static final byte CODE_67 = 67;
	static final byte CODE_68 = 68;
	static final byte CODE_70 = 70;
	/**
	 * These powers of two are shorts; mixing one with an int FLAG in | or & promotes the result to
	 * int, so no bits are lost.
	 */
	static final short BITS_1 = 1;
	static final short BITS_2 = 2;
	static final short BITS_4 = 4;
	static final short BITS_8 = 8;
	static final short BITS_16 = 16;
	static final short BITS_32 = 32;
	static final short BITS_64 = 64;
	static final short BITS_128 = 128;
	static final short BITS_256 = 256;
	
	/**
	 * The values run up to 2048, too large for a byte. The _ALT and _B series repeat values, so
	 * BITS_2, BITS_2_ALT and BITS_2_B are all 2 and interchangeable in a bit test.
	 */
	static final short BITS_512 = 512;
	static final short BITS_1024 = 1024;
	static final short BITS_2048 = 2048;
	static final short BITS_1_ALT = 1;
	static final short BITS_2_ALT = 2;
	static final short BITS_4_ALT = 4;
	static final short BITS_8_ALT = 8;
	static final short BITS_16_ALT = 16;
	static final short BITS_32_ALT = 32;
	static final short BITS_64_ALT = 64;
	static final short BITS_128_ALT = 128;
	static final short BITS_2_B = 2;
	static final short BITS_4_B = 4;
	static final short BITS_8_B = 8;
	static final short BITS_16_B = 16;
	static final short BITS_32_B = 32;
	static final short BITS_64_B = 64;
	static final short BITS_128_B = 128;
	static final short BITS_256_B = 256;
	static final short BITS_512_B = 512;
	
	// ---- 角色名称 ----
	static String[] labelNames = {"无双", "持刀官兵", "持盾官兵", "将军", "持弩官兵", "持刀民兵", "持弓民兵", "老虎", "白老虎", "杨志", "蒋门神", "野猪", "西门庆"};

	// ---- 游戏提示 ----
	static String[] tipTexts = {"把技能和物品装备到快捷栏，可以使战斗更加轻松。", "钱用光了，就去做些不需要委托金的任务吧。", "交任务所需要的物品必须要放到背包里带过去哟。", "杂货店卖的回复品永远没有你自己合成的东西好。", "和头目战斗时，千万不要吝惜自己身上的补给品。", "如果有任务打不过，可以先做别的任务。等打造出更好的武器再去挑战。", "随时整理背包和储物箱，是一个很好的习惯。", "真正的最强武器大大超越了神器大夏龙雀，只有二周目才会得到的。", "即使任务失败，执行任务时获得的物品也不会消失。", "合理的使用技能，可以取消收招动作，形成更华丽的连击。", "按住攻击或技能快捷键可以连续出招。", "赌博要适度。它能让你一夜暴富，也能让你一贫如洗。", "经常查看小地图，小心别迷路。", "你会连击，敌人也会。永远不要低估你所面对的敌人。", "听说西门庆身上有个青龙玉佩，据说是传世之宝。", "蒋门神由于得到了极品的宝物雷光结晶，才变得非常嚣张。", "杨志手里有一颗凤凰胆，那东西如果用来锻造武器的话……", "杂货店出售的技能书会比你学会的更高级，而更高级的技能会产生更大的杀伤力。", "快去买书升级技能！升级后，无论从招式还是攻击力都会有显著的提高。", "５星的头目非常厉害，不过战胜他们也更容易得到好东西。", "麻辣龙虾、脑白银、天山雪莲，对付头目有奇效，谁用谁知道。", "千年老参和华佗仙丹必须要买，它可以让你的战斗更加安逸。", "有些时候，人品真的很重要……", "月光斩可以攻击远距离的敌人。级别越高威力越大，所发出的刀光也越多。", "飞天闪可以把敌人挑起来继续连击。级别越高连击数和攻击力越高。", "旋风破可以击倒身边的所有敌人。级别越高持续时间越长，攻击力越高。", "如果能力不够，战斗中就不要以一挡百，逐个击破是最安全的办法。", "想合成更多的道具，就去杂货店购买合成书吧。", "敌人有视野范围，一个一个引过来杀要比一起杀简单得多。"};
	// ---- 状态名 ----
	static String[] statusNames = {"中毒", "眩晕", "减速", "慌乱", "封技", "热血", "灵敏", "免疫"};
	/**
	 * Thirteen entries, the same count as labelNames, while statusNames has eight. Any index valid
	 * for statusNames (0..7) is also valid here, but not the reverse.
	 */
	static byte[] statusValues = {0, 0, 20, 30, 0, 0, 0, 0, 0, 30, 30, 0, 20};

	// ---- 人物提示对话 ----
	static String[][] noteTexts = {{"［安道全］：７键使用回复体力道具，９键使用回复内力道具。", "［孙二娘］：１、３键使用技能，需进入属性面板提前装备。", "［孙二娘］：０键打开小地图，右软键进入属性面板。", "［汤隆］：当你离开一个场景再回来，这里的敌人就会重新刷新。", "［杂货店］：快来杂货店买技能书学习技能，使用技能可以更容易杀死敌人。", "［杂货店］：想合成更多的道具，就去商店买更高级的合成书。"}, {"［杂货店］：来杂货店买技能书把技能升级，威力会更大。", "［孙二娘］：记得多整理背包和储物箱。", "［铁匠铺］：如果发现敌人很难打，就去打造更好的武器吧。", "［酒馆］：即使任务失败或放弃任务，你在任务中得到的物品还是会保留。"}, {"［孙二娘］：敌人有视野范围，打不过的话就一个一个慢慢打。", "［汤隆］：很多技能都可以互相抵消形成强大的连续技。", "［安道全］：自己合成的道具效果更好，疗效更佳。", "［时迁］：请您支持正版，打击****！"}, {"［杂货店］：华陀仙丹和千年老参虽然卖得贵，但实在太有用了。", "［杂货店］：打头目来杂货铺买点麻辣龙虾、脑白银、天山雪莲，效果奇佳！", "［安道全］：和头目战斗时，不要吝惜道具，安全第一。", "［孙二娘］：把旋风破、飞天闪、月光斩升到最高级都是非常厉害的！"}, {"［孙二娘］：５星的敌人比以前的更强大，但是打败他们你会更容易得到好东西。", "［西门庆］：想要青龙玉佩来找我、想要雷光结晶找蒋门神、想要凤凰胆找杨志。", "［时迁］：二周目会有更强的武器和更强的敌人！", "［潘金莲］：感谢您的支持，请您随时关注水浒无双的后续作品。"}};
	// ---- 道具效果描述 ----
	static String[] feedbackTexts = {"已回复体力１００。", "已回复体力２５０。", "已回复内力１００。", "已回复内力２５０。", "已回复体力１００%。", "已回复体力５０%。", "已回复内力３０%。", "已回复内力５０%。", "已回复体力３０%。", "已回复内力１００%。", "一定时间内爆击率大幅度提升。", "一定时间内免疫任何负面状态。", "一定时间内攻击大幅度提升。", "体力上限永久+５０。", "内力上限永久+５０。"};
	/**
	 * Eight entries, the same count as statusNames. Values up to 600 exceed a byte, so the array
	 * is short[]. The reference is implicitly final, but its elements can still be reassigned.
	 */
	static short[] defaultValues = {100, 30, 100, 100, 100, 600, 600, 600};
}
