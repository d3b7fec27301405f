/*
 * Runs a scripted, step-by-step guided task on top of the game's menus. The pendingEvent array
 * describes the active task, and alignMode walks through it one expected key or menu choice at a
 * time. isInputBlocked checks each key press against actionCodes and altCodes, advances the step
 * and stores the hint text that drawHint paints each frame. The handle and check methods gate
 * shop, gamble and task choices, and show a reminder from getDialogText when the wrong option is
 * picked. When the steps run out, alignMode becomes -1 and markComplete or the final step calls
 * beginTask; the class also holds one-shot tips, random helpers and a countdown overlay.
 */
package unnamed;

import java.util.Random;

public class GameConfig implements Screen {
	GameCanvas canvas;
	MenuList menu;
	DialogBox dialog;
	Random random = new Random();
	boolean finished;
	/**
	 * Shown by drawTimer divided by 10, so it counts tenths of a second; -1 until set.
	 */
	short countdown = -1;
	private byte menuStep;
	byte cursor2;
	boolean busy = false;
	byte subState;
	short[][] itemStats;
	byte state;
	/**
	 * Layout as read here: [1] task type, [2] step or dialog index, [3] expected choice, [4] item
	 * or second expected choice, [5] required count.
	 */
	byte[] pendingEvent;
	byte taskIndex;
	boolean completed;
	byte dayOffset;
	byte mode;
	private MenuList craftCursor;
	byte craftState;
	byte charIndex;
	String[][] menuLabels;
	private boolean blink;
	static byte[] codeValues = {-127, 0, 1, 2, 3, 4, 5, 6, 7, 8};
	byte[][] bagItems;
	byte[] bagCounts;
	private boolean actionActive;
	byte choice2;
	static boolean debugMode;
	/**
	 * Set to -100 by finishTip when no tip is open.
	 */
	int currentTip;
	// bit mask of the tips that were already shown
	int shownTips;
	boolean tipActive;
	byte[] itemIdsAlt;
	/**
	 * Index of the current guided step into actionCodes, altCodes and the hint rows; -1 once every
	 * step is done.
	 */
	private byte alignMode;
	private byte anchorMode;
	/**
	 * Hint text drawn by drawHint; null hides the hint box.
	 */
	private String anchorName;
	/**
	 * Parallel to altCodes, both indexed by alignMode.
	 */
	int[] actionCodes;
	int[] altCodes;
	byte unlockLevel;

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

	private void startTip(int currentTip) {
		tipActive = true;
		this.currentTip = currentTip;
	}

	void showTip() {
		showDialogPages(getTipPages(currentTip), -1, 100, 30, 120);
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

	private boolean checkItemShortage(byte item, byte count) {
		byte slot = mapKey(item);
		// True only for mapped slots 50 to 73 that the hero has selected and where removing count
		// would leave fewer than one.
		if (slot > 49 && slot < 74 && canvas.battle.hero.selectedSlot == toSlot(item)
				&& itemStats[slot][4] - count < 1) {
			return true;
		}
		return false;
	}

	private void buildSlots() {
		byte[] allSlots = {31, 29, 24, 26, 28, 30, 33, 35, 27, 32, 34};
		// unlockLevel 0 to 3 picks a prefix length of 1, 4, 8 or 11; for example level 2 takes the
		// first 8 IDs. Higher levels throw.
		byte[] slots = new byte[(new byte[]{1, 4, 8, 11})[unlockLevel]];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = allSlots[i];
		}
		itemIdsAlt = slots;
		menu.setByteItems(itemIdsAlt, 6, 22 + 2, 3, 17);
	}

	/**
	 * Returns true to let the choice go ahead, false after showing a reminder.
	 */
	private boolean handleWineStep(int choice) {
		if (this.pendingEvent == null) {
			// With no event, only task index 0 restricts choices, and there only choice 2 passes.
			if (this.taskIndex == 0 && choice != 2) {
				showDialog("去酒楼找孙二娘询问一下吧！", -1, 100, 30, 120);
				return false;
			}

			return true;
		}
		if (!hasPendingEvent()) {
			return true;
		}
		byte taskType = pendingEvent[1];
		if (taskType == 1) {
			if (choice != 2) {
				showDialog("赶快去酒楼找孙二娘提交任务吧！", -1, 100, 30, 120);
				return false;
			}
			return true;
		}
		byte targetDialogIndex = pendingEvent[2];

		// A correct pick advances alignMode unless the target is 2, so the reminder row stays put
		// for that choice.
		if (choice == targetDialogIndex) {
			if (targetDialogIndex != 2) {
				this.alignMode++;
			}
			return true;
		} else {
			// anchorMode selects the row and alignMode the position in getDialogText; alignMode
			// must be a valid index here.
			showDialog(getDialogText(anchorMode, alignMode), -1, 100, 30, 120);
			return false;
		}
	}

	private boolean handleGambleChoice(int choice) {
		if (pendingEvent == null || !hasPendingEvent()) {
			return true;
		}
		byte taskType = pendingEvent[1];
		if (taskType == 1) {
			return true;
		}
		byte targetChoice = pendingEvent[3];
		if (choice != targetChoice) {
			setTextPages(canvas.wrapText(getDialogText(anchorMode, alignMode), 190), 80, 100);
			enableTextInput();
			return false;
		}
		// Reached only on the expected choice; every branch falls through to advance alignMode and
		// returns false, so the caller never runs its default action.
		switch (choice) {
			case 0:
				this.initShopMenu();
				mode = 1;
				showMessage(5);
				break;
			case 1:
				// choice2 2 marks the rules as read; handleTaskProgress step 4 checks it.
				choice2 = 2;
				String rules = "决定好押大还是押小（3-10为小，11-18为大）就拿钱下注。然后摇色子吧，开的点数被你押对，你将获得成倍的奖励。如果没押中，很遗憾，你下注的钱会被庄家没收。如果连续赢奖励会成倍增加。而如果开出三个色子点数一样，无论输赢你都会获得一份神秘礼物。明白了吧？那么祝你好运。";
				dialog.setup(rules, 30, 150, 150, 180, 122, -2, 1, 3);
				break;
			case 2:
				switch (this.pendingEvent[2]) {
					case 4:
						choice2 = 3;
						String greeting = "这位小哥，小赌贻情，大赌发财。您是愿意赌啊还是愿意赌啊还是愿意赌啊？不过，还是先出去看看说明吧。";
						dialog.setup(greeting, 30, 150, 190, 180, 122, -2, 3, 0);
						break;
				}
				// The dialog is shown and the cooldown reset even when pendingEvent[2] matches no
				// inner case.
				dialog.show();
				this.resetCooldown();
				break;
			case 3:
				switch (this.pendingEvent[2]) {
					case 3:
						craftState = 3;
						String advice = "小鬼，行走江湖，武器很重要。你先用着你的破刀，等有好的材料后再来找我打造更强大的武器。";
						dialog.setup(advice, 30, 150, 190, 180, 122, -2, 3, 0);
						break;
				}
				dialog.show();
				this.resetCooldown();
				break;
		}

		alignMode++;
		return false;
	}

	private boolean handleTaskProgress() {
		if (pendingEvent == null || !hasPendingEvent()) {
			return true;
		}
		byte taskType = pendingEvent[1];
		if (taskType == 1) {
			return true;
		}
		// A passing case falls through to the shared completion block below; the other paths
		// return false and leave the task open.
		switch (pendingEvent[2]) {
			case 1:
				byte item = pendingEvent[4];
				byte count = pendingEvent[5];
				byte itemSlot = mapKey(item);
				short currentCount = this.itemStats[itemSlot][4];
				// For example, needing 3 and holding 2 shows the reminder and keeps the task open.
				if (currentCount < count) {
					setTextPages(canvas.wrapText(getDialogText(anchorMode, alignMode), 190), 80, 100);
					enableTextInput();
					return false;
				}
				alignMode++;
				break;
			case 3:
				craftCursor = null;
				break;
			case 4:
				if (this.choice2 == 2) {
					break;
				}
				if (this.choice2 == 3) {
					// Replaces the expected choice used by handleGambleChoice with the value in
					// [4].
					this.pendingEvent[3] = this.pendingEvent[4];
					return false;
				}
				return false;
			default:
				return false;
		}
		this.completed = true;
		// Step 2 also changes what handleWineStep and isInputBlocked expect from now on.
		this.pendingEvent[2] = 2;
		showDialog("干得漂亮，赶快选择完成任务领取任务奖励吧！", -1, 100, 30, 120);
		this.cursor2 = 2;
		// cursor2 2 moves the key stack and state to 1 and reopens the row 7 menu with its cursor
		// on entry 1.
		pushKey((byte) (this.cursor2 - 1));
		state = (byte) (this.cursor2 - 1);
		this.subState = 0;
		this.menu.setItems(this.menuLabels[7], 4, 22 + 2, 3, 17);
		this.menuStep = 1;
		this.menu.cursor = 1;
		this.showMessage((int) this.menu.cursor);
		return false;
	}

	private boolean checkChoice(byte choice) {
		if (pendingEvent == null || !hasPendingEvent()) {
			return true;
		}
		byte taskType = pendingEvent[1];
		if (taskType == 1) {
			return true;
		}
		byte targetChoice = pendingEvent[4];
		if (choice != targetChoice) {
			setTextPages(canvas.wrapText(getDialogText(anchorMode, alignMode), 190), 80, 100);
			enableTextInput();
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
	public boolean isInputBlocked() {
		if (pendingEvent == null || !hasPendingEvent()) {
			return true;
		}
		byte taskType = pendingEvent[1];
		if (taskType == 0) {
			return true;
		}

		if (KeyState.lastPressed == 0) {
			return true;
		}

		if (debugMode) {
			return true;
		}
		if (this.alignMode == -1) {
			return false;
		}
		// Saved before any increment so lastPressed is set to the code that was just matched, not
		// the next step's.
		byte step = this.alignMode;
		byte stepIndex = pendingEvent[2];
		switch (stepIndex) {
			case 0:
				if (KeyState.isHeld(actionCodes[this.alignMode])) {
					// This code is let through without advancing while the hero's stage is nonzero
					// in canvas mode 1.
					if (actionCodes[this.alignMode] == 262176 && canvas.battle.hero.stage != 0 && canvas.mode == 1) {
						return true;
					}
					this.alignMode++;
					if (this.alignMode > actionCodes.length - 1) {
						this.alignMode = -1;
						anchorName = null;
					} else {
						setHint(pendingEvent[2], alignMode);
					}
					return true;
				}
				return false;
			case 1:
				if (KeyState.isHeld(actionCodes[this.alignMode])) {
					boolean accepted = true;
					switch (this.alignMode) {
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
							// through codeValues plus one.
							canvas.battle.hero.skillSlots[0] = (byte) (codeValues[menu.getIndex()] + 1);
							this.blink = false;
							menu.clearSelected();
							this.charIndex = 0;
							setMode((byte) 1, (byte) 0);
							break;
						case 4:
						case 5:
						case 6:
							// Steps 4 to 6 count only while the hero's stage is 0; otherwise the
							// key passes without advancing.
							if (canvas.battle.hero.stage != 0) {
								return true;
							}

							if (alignMode == 6) {
								alignMode = -1;
								anchorName = null;
							}
					}
					if (accepted) {
						if (alignMode != -1) {
							alignMode++;
							setHint(pendingEvent[2], alignMode);
						}
						KeyState.lastPressed = actionCodes[step];
						return true;
					}
					return false;
				}
				// The alternate code for this step is held back; any other key passes.
				if (KeyState.isHeld(altCodes[this.alignMode])) {
					return false;
				}
				return true;
			case 2:
				if (KeyState.isHeld(actionCodes[this.alignMode])) {
					boolean accepted = true;
					switch (this.alignMode) {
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
							if (menu.getIndex() != 0 && this.bagItems[this.bagCounts[menu.getIndex()]][0] == 23) {
								canvas.battle.hero.itemSlots[0] = 23;
								this.blink = false;
								menu.clearSelected();
								showDialog("物品装备成功，按快捷键７使用该物品！", -1, 100, 30, 120);
								this.charIndex = 0;
								setMode((byte) 1, (byte) 0);
							} else {
								accepted = false;
							}
							break;
						case 4:
							this.alignMode = -1;
							anchorName = null;
					}
					if (accepted) {
						if (alignMode != -1) {
							alignMode++;
							setHint(pendingEvent[2], alignMode);
						}
						KeyState.lastPressed = actionCodes[step];
						return true;
					}
					return false;
				}
				if (KeyState.isHeld(altCodes[this.alignMode])) {
					return false;
				}
				return true;
			case 3:
				if (KeyState.isHeld(actionCodes[this.alignMode])) {
					boolean accepted = true;
					switch (this.alignMode) {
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
							// 31 is the first ID buildSlots always includes, so this entry exists
							// at every unlock level.
							if (this.itemIdsAlt[menu.getIndex()] != 31) {
								accepted = false;
							}
							break;
						// Last step of row 3: clears the menu state, marks the task complete and
						// starts task 0.
						case 6:
							alignMode = -1;
							anchorName = null;
							actionActive = false;
							busy = false;
							blink = false;
							menu.clearSelected();
							charIndex = 0;
							setMode((byte) 1, (byte) 0);
							this.completed = true;
							this.beginTask(0, (byte) 30);
					}
					if (accepted) {
						if (alignMode != -1) {
							alignMode++;
							setHint(pendingEvent[2], alignMode);
						}
						KeyState.lastPressed = actionCodes[step];
						return true;
					}
					return false;
				}
				if (KeyState.isHeld(altCodes[this.alignMode])) {
					return false;
				}
				return true;
			default:
				return false;
		}
	}

	private void setHint(byte stepIndex, byte actionIndex) {
		// Row is pendingEvent[2], column is the step; rows hold 13, 7, 5 and 7 hints.
		String[][] messages = new String[][]{
				{"按４键向左移动", "按６键向右移动", "按８键向下移动", "按２键向上移动", "按５键普通攻击３次", "按５键普通攻击３次", "按５键普通攻击３次", "按０键查看小地图", "按４键左移小地图", "按６键右移小地图", "按８键下移小地图", "按２键上移小地图", "按５键关闭小地图"},
				{"按右软键进入属性面板。", "选择技能，按５键进入", "选择技能，按５键", "按５键装备技能", "按１键使用技能三次", "按１键使用技能三次", "按１键使用技能三次"},
				{"按右软键进入属性面板。", "选择物品，按５键", "选择装备物品，按５键", "选择小还丹，按５键", "按快捷键７使用该物品"},
				{"按右软键进入属性面板。", "选择物品，按５键", "选择合成物品，按５键", "选择包子，按５键", "按５键确认", "按５键确认", "按５键确认"}
		};
		String[] stepMessages = messages[stepIndex];
		this.anchorName = stepMessages[actionIndex];
	}

	public void drawHint() {
		if (pendingEvent == null || !hasPendingEvent() || this.anchorName == null) {
			return;
		}

		int y = 55;
		// Moved to the top when canvas mode is 2.
		if (canvas.mode == 2) {
			y = 8;
		}
		this.drawHintBox(0, y, this.anchorName);
	}

	private void drawHintBox(int x, int y, String s) {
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

		this.canvas.graphics.drawString(s, 240 >> 1 + x, y, 17);
	}

	public void drawTimer() {
		if (this.finished || this.dayOffset > 0) {
			// Integer division truncates, so 125 tenths shows 12; a positive dayOffset replaces
			// the text with the return countdown.
			String text = "剩余时间：" + this.countdown / 10 + "秒";
			if (this.dayOffset > 0) {
				text = "回城倒计时：" + this.dayOffset / 10 + "秒";
			}

			this.drawHintBox(0, 55, text);
		}
	}

	public void markComplete() {
		if (!hasPendingEvent()) {
			return;
		}
		if (this.completed) {
			return;
		}
		// Completes only after the guided steps have ended, and at most once because completed is
		// checked first.
		if (this.alignMode == -1) {
			this.completed = true;

			beginTask(0, (byte) 30);
		}
	}
}
