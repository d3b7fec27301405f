/*
 * Holds the game's saved progress (gold, hero stats, bag contents, per-area tables and unlock
 * flags) and runs the shop and bag list screens. saveAll writes records 1 to 7 through
 * canvas.saveRecord in a fixed byte layout, and loadGame reads the same records back through
 * canvas.loadRecord. When no save is used, loadGame starts a new game with three starter items and
 * saves at once. The shop and bag screens page a four-row window over shopItems. A confirm key
 * switches into a quantity step (busy), a second confirm buys, and backing out saves if anything
 * was bought. Other helpers draw gold, the event progress rows and a scrolling note ticker.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 游戏进程管理
 *
 */
public class GameConfig implements GameConstants {

	GameCanvas canvas;
	/**
	 * Starting gold for a new game; it is stored as four little-endian bytes in record 7, and
	 * addGold caps it at 99999999.
	 */
	int gold = 400;

	ItemList menu;
	byte[][][] commandTable;
	short[][][][] animFrames;
	Image[] icons;

	/**
	 * A stack of states in which -127 marks an empty entry; cancelSelection clears the topmost
	 * filled entry and restores state from the entry below it, so entry 0 is never cleared.
	 */
	private byte[] cooldowns = new byte[6];
	boolean busy = false;

	static byte baseCount;

	static byte area;

	final String[] itemNames;

	/**
	 * Rows are reached through mapKey(id) and, in places, directly by id. Column 2 is used as the
	 * unit price; columns 4 and 5 add up the quantities held in bagItems and bagIds when a save is
	 * loaded.
	 */
	short[][] itemStats;

	byte[] shopItems;
	byte pageStart;
	byte defensePower;
	byte listCursor;

	byte state;

	private boolean needsRedraw;

	/**
	 * Points at encounterTableA or encounterTableB rather than holding its own data, so writes
	 * made through it (as in incrementCount) change the table that saveMapData persists.
	 */
	private byte[][][] activeSlots;

	private byte[][][] encounterTableA;

	private byte[][][] encounterTableB;

	byte[] pendingEvent;

	byte[] actionQueue;

	byte maxColumn;

	boolean completed;

	byte curItem;
	byte chanceBase;
	boolean purchased;
	byte battleRound;

	/**
	 * Saved and loaded row by row as one flat byte run in record 6.
	 */
	private byte[][] areaUnlocked;

	private byte actionIndex;
	private boolean blink;

	short bonusScore;
	byte bagSize;

	byte bonusCount;

	/**
	 * Each non-null entry is {item id, count}; a null slot is written to record 4 as the pair
	 * -127, -127.
	 */
	byte[][] bagItems;

	/**
	 * One longer than bagItems. From index 1 on, each entry is an index into bagItems, and the
	 * value -127 ends the list, as selectFirstEquip reads it.
	 */
	byte[] bagCounts;

	byte[] itemIds;

	byte[] bagSlots;
	byte addResult;

	byte[][] bagIds;

	byte[] bagIdsCache;

	byte[][] edgeData;

	private Image[] cellImages;
	private Image[] iconImages;

	static short tick;
	String[][] detailLines;
	int doneMask;
	int[] actionCodes;
	int[] altCodes;

	boolean allDone;

	boolean compact;

	byte delay;

	int fadeTime;
	int fadeDuration;
	boolean fadeActive;

	byte blendMode;
	byte blendAlpha;
	byte level;
	byte detailState;
	byte blendCount;

	boolean blendRestart;

	/**
	 * Selects one row from each literal table; index must be 0 to 3. Row 0 of the alt table is
	 * empty, so altCodes.length is 0 for index 0.
	 */
	private void loadTables(byte index) {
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
	public boolean hasPendingEvent() {
		// A null event counts as none; otherwise only an event whose type byte is 4 returns true.
		if ((pendingEvent != null) && (pendingEvent[0] == 4)) {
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
		saveMapData();
		saveItemSlots();
		saveItemCounts();
		saveBagSlots();
		saveStats();
	}

	/**
	 * 保存区域数据
	 *
	 */
	private void saveMapData() {
		int i;
		int i2;
		int i3;

		i = 0;
		// The buffer is sized from activeSlots at three bytes per entry, then filled from table A
		// for record 2 and refilled from table B for record 3.
		for (i3 = 0; i3 < activeSlots.length; i3++) {
			i += activeSlots[i3].length * 3;
		}

		byte[] tmp = new byte[i];

		short tmpCount = 0;
		for (i3 = 0; i3 < encounterTableA.length; i3++) {
			for (i2 = 0; i2 < encounterTableA[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					// Only bytes 2, 3 and 4 of each entry are persisted. For an entry {a, b, c, d,
					// e}, the bytes c, d, e are written in that order.
					tmp[tmpCount++] = encounterTableA[i3][i2][i + 2];
				}
			}
		}
		canvas.saveRecord(2, tmp);

		tmpCount = 0;
		for (i3 = 0; i3 < encounterTableB.length; i3++) {
			for (i2 = 0; i2 < encounterTableB[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					tmp[tmpCount++] = encounterTableB[i3][i2][i + 2];
				}
			}
		}
		canvas.saveRecord(3, tmp);
	}

	/**
	 * 保存物品槽位
	 *
	 */
	private void saveItemSlots() {
		// Two bytes per slot; loadItemSlots tests only the first byte for the -127 empty marker.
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
	private void saveItemCounts() {
		byte[] tmp = new byte[bagIds.length * 2];
		for (int i = 0; i < bagIds.length; i++) {
			if (bagIds[i] != null) {
				tmp[i * 2] = bagIds[i][0];
				tmp[i * 2 + 1] = bagIds[i][1];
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
	private void saveBagSlots() {
		byte tmpCount = 0;
		for (int i = 0; i < areaUnlocked.length; i++) {
			tmpCount += areaUnlocked[i].length;
		}
		byte[] tmp = new byte[tmpCount];

		tmpCount = 0;
		for (int i = 0; i < areaUnlocked.length; i++) {
			for (int i2 = 0; i2 < areaUnlocked[i].length; i2++) {
				tmp[tmpCount++] = areaUnlocked[i][i2];
			}
		}

		canvas.saveRecord(6, tmp);
	}

	/**
	 * 保存人物数据
	 *
	 */
	private void saveStats() {
		// Layout of 21 bytes: 0-3 gold, 4-5 health[1], 6-7 energy[1], 8 grade, 9 maxColumn, 10-13
		// doneMask, 14-15 upgrades, 16-17 bonuses, 18-19 bonusScore, 20 level, all multi-byte
		// values low byte first. For example, gold 400 (0x190) is written as 0x90, 0x01, 0, 0.
		byte[] tmp = { (byte) (gold & 0xff), (byte) ((gold >> 8) & 0xff), (byte) ((gold >> 16) & 0xff), (byte) ((gold >> 24) & 0xff),

		(byte) (canvas.battle.hero.health[1] & 0xff), (byte) ((canvas.battle.hero.health[1] >> 8) & 0xff),

		(byte) (canvas.battle.hero.energy[1] & 0xff), (byte) ((canvas.battle.hero.energy[1] >> 8) & 0xff),

		canvas.battle.hero.grade, maxColumn, (byte) (doneMask & 0xff), (byte) ((doneMask >> 8) & 0xff), (byte) ((doneMask >> 16) & 0xff), (byte) ((doneMask >> 24) & 0xff),

		canvas.battle.hero.upgrades[0], canvas.battle.hero.upgrades[1],

		canvas.battle.hero.bonuses[0], canvas.battle.hero.bonuses[1], (byte) (bonusScore & 0xff), (byte) ((bonusScore >> 8) & 0xff), level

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
		resetFlags();
		// The stored save is read only when savedLevel is 0 and store0 holds records; every other
		// case starts a fresh game.
		if ((canvas.savedLevel == 0) && (canvas.store0.count() != 0)) {
			loadFlag();
			loadMapData();
			loadBagSlots();
			loadItemSlots();
			loadItemCounts();
			loadStats();

			// compact selects table B. Otherwise table A is used, and a finished game (allDone)
			// forces maxColumn to 5.
			if (compact) {
				activeSlots = encounterTableB;
			} else {
				activeSlots = encounterTableA;
				if (allDone) {
					maxColumn = 5;
				}
			}

			loadImages();

			setState(0);

		} else {
			activeSlots = encounterTableA;

			// New-game arrays are empty and sized from bagSize and bonusCount, matching what
			// loadItemSlots and loadItemCounts build.
			bagItems = new byte[bagSize][];
			bagCounts = new byte[bagSize + 1];
			itemIds = new byte[bagSize];
			bagIds = new byte[bonusCount][];
			bagIdsCache = new byte[bonusCount];

			// Three starter items, ids 50, 17 and 22, one of each. They are saved immediately so
			// the next launch finds records to load.
			addItem((byte) 0, (byte) 50, (short) 1, false);
			addItem((byte) 0, (byte) 17, (short) 1, false);
			addItem((byte) 0, (byte) 22, (short) 1, false);

			saveAll();

			loadImages();

			showMapMenu(getStoryText(0), 20, 20, 280, 202, 260, -2);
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
	private void loadMapData() {
		int i;
		int i2;
		int i3;

		byte[] tmp = canvas.loadRecord(2);
		int tmpCount = 0;
		for (i3 = 0; i3 < encounterTableA.length; i3++) {
			for (i2 = 0; i2 < encounterTableA[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					// Mirrors saveMapData's traversal, so record 2 must hold three bytes for every
					// entry of table A, and record 3 the same for table B.
					encounterTableA[i3][i2][i + 2] = tmp[tmpCount++];
				}
			}
		}

		tmp = canvas.loadRecord(3);
		tmpCount = 0;
		for (i3 = 0; i3 < encounterTableB.length; i3++) {
			for (i2 = 0; i2 < encounterTableB[i3].length; i2++) {
				for (i = 0; i < 3; i++) {
					encounterTableB[i3][i2][i + 2] = tmp[tmpCount++];
				}
			}
		}
	}

	/**
	 * 读取物品槽位
	 *
	 */
	private void loadItemSlots() {
		byte[] tmp = canvas.loadRecord(4);

		bagItems = new byte[bagSize][];
		bagCounts = new byte[bagSize + 1];
		itemIds = new byte[bagSize];

		for (int i = 0; i < bagItems.length; i++) {
			// Empty slots keep a null entry. Each filled slot bumps bagSlots[0] and adds its count
			// to itemStats column 4, so two slots with the same id add up.
			if (tmp[i * 2] != -127) {
				bagItems[i] = new byte[2];
				bagItems[i][0] = tmp[i * 2];
				bagItems[i][1] = tmp[i * 2 + 1];
				bagSlots[0]++;
				itemStats[mapKey(bagItems[i][0])][4] += bagItems[i][1];
			}
		}
	}

	/**
	 * 读取物品数量
	 *
	 */
	private void loadItemCounts() {
		byte[] tmp = canvas.loadRecord(5);

		bagIds = new byte[bonusCount][];
		bagIdsCache = new byte[bonusCount];

		for (int i = 0; i < bagIds.length; i++) {
			if (tmp[i * 2] != -127) {
				bagIds[i] = new byte[2];
				bagIds[i][0] = tmp[i * 2];
				bagIds[i][1] = tmp[i * 2 + 1];
				bagSlots[1]++;
				// Same scheme as loadItemSlots, but counted in bagSlots[1] and itemStats column 5.
				itemStats[mapKey(bagIds[i][0])][5] += bagIds[i][1];
			}
		}
	}

	/**
	 * 读取背包扩展槽数据
	 *
	 */
	private void loadBagSlots() {
		byte[] tmp = canvas.loadRecord(6);

		byte count = 0;
		for (int i = 0; i < areaUnlocked.length; i++) {
			for (int i2 = 0; i2 < areaUnlocked[i].length; i2++) {
				areaUnlocked[i][i2] = tmp[count++];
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

		canvas.battle.hero.health[1] = (short) (((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff));
		count = 6;

		canvas.battle.hero.energy[1] = (short) (((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff));
		count += 2;

		// Grade goes through battle.setGrade rather than being assigned straight to hero.grade.
		canvas.battle.setGrade(tmp[count++]);
		maxColumn = tmp[count++];
		doneMask = ((tmp[count + 3] & 0xff) << 24) | ((tmp[count + 2] & 0xff) << 16) | ((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff);
		count += 4;

		canvas.battle.hero.upgrades[0] = tmp[count++];
		canvas.battle.hero.upgrades[1] = tmp[count++];

		canvas.battle.hero.bonuses[0] = tmp[count++];
		canvas.battle.hero.bonuses[1] = tmp[count++];
		bonusScore = (short) (((tmp[count + 1] & 0xff) << 8) | (tmp[count + 0] & 0xff));
		count += 2;

		level = tmp[count];
	}

	/**
	 * 重置标记
	 *
	 */
	private void resetFlags() {
		canvas.mode = 0;
	}

	/**
	 * 加钱，上限 99999999
	 *
	 */
	void addGold(int i) {
		// Only the upper bound is enforced. Callers passing a negative amount, such as a purchase,
		// check the balance first.
		gold += i;
		gold = gold > 99999999 ? 99999999 : gold;
	}

	/**
	 * 累加数量
	 *
	 */
	void incrementCount() {
		completed = false;
		pendingEvent = null;
		// The current entry is activeSlots[area][baseCount], and its byte 3 is raised by one and
		// clamped at 100. At 100, the prefix increment briefly writes 101 and the assignment puts
		// back 100.
		activeSlots[area][baseCount][3] = ++activeSlots[area][baseCount][3] > 100 ? (byte) 100 : activeSlots[area][baseCount][3];// 加1，上限100
	}

	/**
	 * 绘制行动进度条目
	 *
	 */
	void drawEventProgress() {
		// Events are laid out as a type byte followed by (id, target) pairs. Type 0 labels a row
		// with an item name and type 1 with a label; the current value comes from actionQueue[i +
		// 1]. Pairs at i = 1, 3, 5 draw at y = 80, 102, 124.
		if ((pendingEvent != null) && !completed) {
			if (pendingEvent[0] == 0) {
				for (int i = 1; i < pendingEvent.length; i += 2) {
					canvas.drawTextOutlined(new StringBuffer().append(itemNames[mapKey(pendingEvent[i])]).append(" ").append(actionQueue[i + 1]).append("/")
							.append(pendingEvent[i + 1]).toString(), 2, 80 + (i - 1) / 2 * 22, 20, 16775648, 13657856);
				}
			} else if (pendingEvent[0] == 1) {
				for (int i = 1; i < pendingEvent.length; i += 2) {
					canvas.drawTextOutlined(new StringBuffer().append(labelNames[pendingEvent[i]]).append(" ").append(actionQueue[i + 1]).append("/").append(pendingEvent[i + 1])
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
		// After this, the icons, cell images and tables are gone until loadImages or similar
		// reloading runs again.
		canvas.battle.releaseImages();

		icons = null;
		cellImages = null;
		iconImages = null;

		commandTable = null;
		animFrames = null;
		edgeData = null;
	}

	/**
	 * 取消上一项选择
	 *
	 */
	void cancelSelection() {
		// Scans down from the top and stops at the first filled entry. If every entry above 0 is
		// already -127, state is left unchanged.
		for (int i = cooldowns.length - 1; i > 0; i--) {
			if (cooldowns[i] != -127) {
				cooldowns[i] = -127;
				state = cooldowns[i - 1];

				break;
			}
		}
	}

	/**
	 * 绘制世界对话
	 *
	 */
	void updateTicker() {
		// Only runs while maxColumn > 0 and the game isn't finished. After 300 idle calls, a note
		// enters at x = 150 and moves 4 px left per call until x < -(length * 22). A
		// five-character note therefore ends after 66 calls, and then the next note in the area's
		// list is chosen, wrapping to 0. The area must be at least 1.
		if ((maxColumn > 0) && !allDone) {
			if (fadeActive == false) {
				if (++fadeTime == 300) {
					fadeActive = true;
					fadeDuration = 150;
				}
			} else {
				canvas.drawTextOutlined(noteTexts[area - 1][delay], fadeDuration, 55, 20, 16730411, 0);
				fadeDuration -= 4;
				if (fadeDuration < -noteTexts[area - 1][delay].length() * 22) {
					fadeActive = false;
					fadeTime = 0;
					if (++delay == noteTexts[area - 1].length) {
						delay = 0;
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
		fadeTime = 290;
		fadeActive = false;
	}

	/** 商店开始 **/

	void initShopList() {
		// Nine entries seen through a four-row window, so pageStart ranges 0 to 5 and pageStart +
		// listCursor indexes an item.
		shopItems = new byte[] {

		0, 1, 2, 3, 4, 5, 8, 7, 6 };

		listCursor = 0;
		pageStart = 0;
	}

	void handleShopInput() {
		// The cursor moves within rows 0 to 3 and scrolls the page past either edge, then wraps.
		// For example, going up from pageStart 0, cursor 0 gives pageStart 5, cursor 3 (the last
		// item). While busy, up and down change the quantity through wrapIndex instead.
		if (Keys.isHeld(4100) || Keys.isRepeatFired(4100, 5)) {
			if (!busy) {
				listCursor--;
				if (listCursor < 0) {
					listCursor = 0;
					pageStart--;
					if (pageStart < 0) {
						listCursor = (byte) (4 - 1);
						pageStart = (byte) (shopItems.length - 4);
					}
				}
				needsRedraw = true;
				drawTooltip(shopItems[pageStart + listCursor], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				wrapIndex(1, 99);
			}
		} else if (Keys.isHeld(8448) || Keys.isRepeatFired(8448, 5)) {
			if (!busy) {
				listCursor++;
				if (listCursor > 4 - 1) {
					listCursor = (byte) (4 - 1);
					pageStart++;
					if (pageStart > shopItems.length - 4) {
						listCursor = 0;
						pageStart = 0;
					}
				}
				needsRedraw = true;
				drawTooltip(shopItems[pageStart + listCursor], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				wrapIndex(-1, 99);
			}
		} else if (Keys.isHeld(0x40020 | 0x10000)) {
			if (busy) {
				if (detailLines == null) {
					// Total cost is the quantity times column 2. Gold is taken only after addItem
					// succeeds; an addResult of -1 or 2 is treated as no bag room.
					if (gold >= battleRound * itemStats[mapKey(defensePower)][2]) {
						addItem((byte) 0, defensePower, (short) battleRound, false);
						if (addResult == -1 || addResult == 2) {
							setTextPages(new String[] { "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002" }, 90, 90);
						} else {
							addGold(-(battleRound * itemStats[mapKey(defensePower)][2]));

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
				battleRound = 1;
				defensePower = shopItems[pageStart + listCursor];
			}
		} else if (Keys.isHeld(131072)) {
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

		// Any list movement above sets needsRedraw, which triggers resetCooldown after input is
		// handled.
		if (needsRedraw) {
			resetCooldown();
		}
	}
	/** 商店结束 **/

	/** 背包 **/

	void initBagList() {
		shopItems = new byte[] {

		23, 24, 25, 26, 35, 33, 34, 36, 37 };

		listCursor = 0;
		pageStart = 0;
	}

	void handleBagInput() {
		if (Keys.isHeld(4100) || Keys.isRepeatFired(4100, 5)) {
			if (!busy) {
				listCursor--;
				if (listCursor < 0) {
					listCursor = 0;
					pageStart--;
					if (pageStart < 0) {
						listCursor = (byte) (4 - 1);
						pageStart = (byte) (shopItems.length - 4);
					}
				}
				needsRedraw = true;
				drawTooltip(shopItems[pageStart + listCursor], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				wrapIndex(1, 99);
			}
		} else if (Keys.isHeld(8448) || Keys.isRepeatFired(8448, 5)) {
			if (!busy) {
				listCursor++;
				if (listCursor > 4 - 1) {
					listCursor = (byte) (4 - 1);
					pageStart++;
					if (pageStart > shopItems.length - 4) {
						listCursor = 0;
						pageStart = 0;
					}
				}
				needsRedraw = true;
				drawTooltip(shopItems[pageStart + listCursor], 80, 35, 75, 140, 90, -2, 3, 0);
			} else {
				wrapIndex(-1, 99);
			}
		} else if (Keys.isHeld(0x40020 | 0x10000)) {
			if (busy) {
				if (detailLines == null) {
					// The bag screen charges twice column 2 per unit, the same figure drawShopRows
					// displays.
					if (gold >= battleRound * (itemStats[mapKey(defensePower)][2] + itemStats[mapKey(defensePower)][2])) {
						addItem((byte) 0, defensePower, (short) battleRound, false);
						if (addResult == -1 || addResult == 2) {
							setTextPages(new String[] { "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002" }, 90, 90);
						} else {
							addGold(-(battleRound * (itemStats[mapKey(defensePower)][2] + itemStats[mapKey(defensePower)][2])));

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
				battleRound = 1;
				defensePower = shopItems[pageStart + listCursor];
			}
		} else if (Keys.isHeld(131072)) {
			if (busy) {
				advanceTextPage();
			} else {
				// blendMode 0 simply pops the state. blendMode 1 runs warnNoEquip and then places
				// the cursor by blendAlpha: 0 selects the first type-A item, 1 calls
				// findFirstMatch.
				if (blendMode == 0) {
					cancelSelection();
				} else if (blendMode == 1) {
					warnNoEquip();
					if (blendAlpha == 0) {
						selectFirstEquip();
					} else if (blendAlpha == 1) {
						findFirstMatch();
					}
				}
				if (purchased) {
					purchased = false;
					saveAll();
				}
			}
		}

		if (needsRedraw) {
			resetCooldown();
		}
	}

	/** 背包结束 **/

	/** 商店/背包 绘制开始 **/
	void drawShopRows() {
		// Draws four rows 32 px apart from y = 158, offset horizontally by chanceBase. Arrows
		// appear while items lie above (pageStart != 0) or below the window, and frameCounter % 2
		// makes them bob by one pixel.
		for (int i = 0; i < 4; i++) {

			curItem = shopItems[pageStart + i];

			drawItemIcon(curItem, chanceBase, 158 + i * 32);
			canvas.drawText(itemNames[mapKey(curItem)], chanceBase + 20, 158 + i * 32 - 7, 20);
			canvas.drawSprite(10, chanceBase + 120, 152 + i * 32, 20, 0);
			canvas.drawText(new StringBuffer().append("").append(itemStats[mapKey(curItem)][2] + itemStats[mapKey(curItem)][2]).toString(), chanceBase + 140,
					152 + i * 32, 20);
		}

		// 上下导向提示

		if (pageStart != 0) {
			canvas.drawSprite(9, 120, 135 - GameCanvas.frameCounter % 2, 17, 6);
		}
		if (pageStart + 4 != shopItems.length) {
			canvas.drawSprite(9, 120, 280 + GameCanvas.frameCounter % 2, 17, 5);
		}
	}

	/** 背包/商店 绘制结束 **/

	/** 其他函数开始 **/
	boolean hasTypeAItems() {
		// Checks the held quantity in column 4 for exactly the ids isTypeA accepts; true if any of
		// them is positive.
		if (itemStats[23][4] <= 0 && itemStats[24][4] <= 0 && itemStats[31][4] <= 0 && itemStats[28][4] <= 0 && itemStats[27][4] <= 0) {
			return false;
		}
		return true;
	}

	boolean hasTypeBItems() {
		// Same test for the ids isTypeB accepts.
		if (itemStats[25][4] <= 0 && itemStats[26][4] <= 0 && itemStats[29][4] <= 0 && itemStats[30][4] <= 0 && itemStats[32][4] <= 0) {
			return false;
		}
		return true;
	}

	void warnNoEquip() {
		// Bit 7 is marked done only once maxColumn > 0; the screen and dialog are shown either
		// way.
		setMode((byte) 2, (byte) 7);
		if (maxColumn > 0) {
			markDone(7);
		}
		enterScreen(3);
		showDialog("\u672a\u88c5\u5907\u4efb\u4f55\u9053\u5177\uff0c\u9a6c\u4e0a\u8fdb\u884c\u88c5\u5907\u5427\uff01", -1, 100, 30, 120);

	}

	void setSlot(byte itemId) {
		// -127 clears blink. Type-A ids set actionIndex 0 and type-B ids set 1; any other id
		// leaves both unchanged.
		if (itemId == -127) {
			blink = false;
		} else if (isTypeA(itemId)) {
			blink = true;
			actionIndex = 0;
		} else if (isTypeB(itemId)) {
			blink = true;
			actionIndex = 1;
		}
	}

	boolean isTypeA(byte itemId) {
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

	boolean isTypeB(byte itemId) {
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

	void selectFirstEquip() {
		byte itemId;
		int i = 0;
		// Walks the bag list from index 1. Reaching -127 resets the menu to the top. The first
		// type-A item found is selected, scrolling so that offset + cursor equals its index; for
		// example, with visibleCount 4 and index 6, the cursor becomes 3 and the offset 3.
		for (int i1 = 1; i1 < bagCounts.length; i1++) {
			itemId = (bagCounts[i1] == -127 ? -127 : bagItems[bagCounts[i1]][0]);
			if (itemId == -127) {
				menu.offset = menu.cursor = 0;
				return;
			}
			if (isTypeA(itemId)) {
				if (i1 > menu.visibleCount - 1) {
					menu.cursor = (byte) (menu.visibleCount - 1);
					menu.offset = (byte) (i1 - menu.cursor);
				} else {
					menu.cursor = (byte) (i1);
				}
				blink = true;
				actionIndex = 0;
				return;
			}
		}
	}
	/** 其他函数结束 **/
}
