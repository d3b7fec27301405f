/*
 * Drives the inventory screens. The first screen has a top menu, a bag list with per-item actions,
 * a quantity or detail list, and an equipment pane. A second tab moves or drops items between the
 * bag and the storage box. Each handler reads the key state once and walks small state machines
 * built from busy, actionActive, actionMode, detailState, dropMode and blink, so several presses
 * in a row are needed to finish one action. Item rows are [id, count] pairs that are copied into
 * flat id arrays for ItemList. After any removal the code calls compactList and then fillList or
 * syncBag. It saves offset and cursor into cursorX2/cursorY first, and sets purchased whenever the
 * inventory or the equipment changed.
 */
package unnamed;

// Input handling and drawing for the bag, storage and equipment menus.
public class GameConfig implements GameConstants {

  GameCanvas canvas;
  ItemList menu, bagCursor; // 物品列表/光标
  /**
   * True while a popup, an action list or a quantity prompt is open. While it is set, the movement
   * keys stop scrolling the main list and instead drive the popup.
   */
  boolean busy = false;
  final String[] itemNames; // 道具名
  short[][] itemStats;
  private boolean needsRedraw;
  final String[][] actionMenus;
  private byte[][][] activeSlots;
  byte[][][] entries;
  byte menuPhase;
  /**
   * drawSlotLabels shows an entry only if its first index is at most this value. markDone is
   * called only when it is above 0.
   */
  byte maxColumn;
  /**
   * Set to true after every change to the bag, the storage box or the equipment slots.
   */
  boolean purchased;
  /**
   * Amount passed to removeItem, addItem, buy and checkStockReady. It is reset to 1 whenever a
   * quantity choice starts.
   */
  byte battleRound;
  private ItemList craftCursor;
  /**
   * In equipment mode this toggles between 0 and 1 and picks equipSlots[0] or equipSlots[1].
   */
  private byte actionIndex;
  /**
   * In equipment mode this is true once a row has been marked with addSelected. The next confirm
   * then equips or unequips.
   */
  private boolean blink;
  byte bagSize; // 背包容量
  byte bagCounns; // 储物箱容量
  /**
   * Bag rows as [itemId, count]. A null row is an empty slot and gets no action popup.
   */
  byte[][] bagItems;
  /**
   * In equipment mode this maps a list row to a bagItems index. The value -127 marks a row with no
   * item.
   */
  byte[] bagCounts;
  byte[] itemIds;
  byte[] bagSlots; // 物品栏占用项数
  byte menuMode; // 0 主菜单 / 1 背包 / 3 装备
  /**
   * Saved list offset and cursor (with cursorY), kept so the scroll position can be restored after
   * the list is rebuilt.
   */
  byte cursorX2;
  byte cursorY;
  byte addResult; // addItem() 结果: 0 成功 / -1、2 空间不足
  private String actionNames[];
  /**
   * Index into actionNames and actionTypes. It is clamped to the range 0..length-1 and does not
   * wrap.
   */
  private byte actionCursor;
  private boolean actionActive;
  byte selectedItem;
  /**
   * Result of checkEquipRequirement: 1 means the item was consumed and 2 means it did not apply.
   * Values 1 or 4 trigger a list refresh, and 3 makes the back key close the popup.
   */
  byte useResult;
  byte stageIndex; // 0 背包 / 1 储物箱
  byte stageLevel2;
  boolean dropMode;
  /**
   * Storage box rows as [itemId, count], with null for an empty slot.
   */
  byte[][] bagIds;
  byte[] bagIdsCache;
  final String moveOptions[];
  final String bagNames[];
  /**
   * Step within a multi-press action. 0 is the first prompt, 1 is the confirmation, and 2 or 3
   * mean the action is finished and the next confirm closes it.
   */
  private byte actionMode;
  String[][] detailLines;
  byte[] itemIdsAlt;
  String fadeName;
  /**
   * Records how equipment mode was entered: 0 from the top menu, 2 from the bag. On back, 1 calls
   * changeScreen instead.
   */
  byte blendMode;
  /**
   * In mode 2, 0 means browsing the list and 1 means a row is open with its quantity list.
   */
  byte detailState;
  final byte blendTable[][][];
  byte[] actionTypes;

	/**
	 * Scrolls the active list unless a popup or marked row blocks it, and redraws the tooltip if
	 * the selection moved. It then handles at most one key, because the key checks form one
	 * else-if chain and the first held mask wins.
	 */
	private void handleMainInput() {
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
				drawTooltip(itemIds[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
				break;
			case 2:
				drawTooltip(itemIdsAlt[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
				break;
			case 3:
				// Equipment rows resolve their item through bagCounts. For example, if
				// bagCounts[row] is 4, the tooltip shows bagItems[4][0], and an empty row passes
				// -127.
				if (bagCounts[menu.getIndex()] == -127) {
					selectedItem = -127;
				} else {
					selectedItem = bagItems[bagCounts[menu.getIndex()]][0];
				}
				drawTooltip(selectedItem, 30, 214, 254, 184, 75, -2, 3, 0);
				break;
			default:
				break;
			}
		}

		// This branch and the next are the same handlers with step +1 and -1. In equipment mode
		// with a pending row of 0, either key flips the target slot.
		if (KeyState.isHeld(4100) || KeyState.isRepeatFired(4100, 5)) {
			if (menuMode == 3) {
				if (menu.pendingIndex == -1) {
					setSlot(selectedItem);
				} else if (menu.pendingIndex == 0) {
					actionIndex = (byte) (actionIndex == 0 ? 1 : 0);
				}
			} else if (menuMode == 2) {
				if (detailState == 1 && busy) {
					// The quantity in mode 2 is bounded by 10. In the bag it is bounded by the
					// stack count in bagItems[row][1].
					wrapIndex(1, 10);
				}
			} else if (menuMode == 1) {
				if (busy && actionTypes[actionCursor] == 1 && actionMode == 0)
					wrapIndex(1, bagItems[menu.getIndex()][1]);
			}
		} else if (KeyState.isHeld(8448) || KeyState.isRepeatFired(8448, 5)) {
			if (menuMode == 3) {
				if (menu.pendingIndex == -1) {
					setSlot(selectedItem);
				} else if (menu.pendingIndex == 0) {
					actionIndex = (byte) (actionIndex == 0 ? 1 : 0);
				}
			} else if (menuMode == 2) {
				if (detailState == 1 && busy) {
					wrapIndex(-1, 10);
				}
			} else if (menuMode == 1) {
				if (busy && actionTypes[actionCursor] == 1 && actionMode == 0)
					wrapIndex(-1, bagItems[menu.getIndex()][1]);
			}
		} else if (KeyState.isHeld(16400)) {
			// The action cursor stops at the ends. At 0 another press stays at 0, and with three
			// actions the highest index is 2.
			if (busy && !actionActive)
				actionCursor = --actionCursor < 0 ? (byte) 0 : actionCursor;
		} else if (KeyState.isHeld(32832)) {
			if (busy && !actionActive)
				actionCursor = ++actionCursor > actionNames.length - 1 ? (byte) (actionNames.length - 1) : actionCursor;
		} else if (KeyState.isHeld(0x40020|0x10000)) {
			if (!busy) {
				switch (menuMode) {
				case 0:
					switch (menu.getIndex()) {
					case 0:
						cursorX2 = 0;
						cursorY = 0;
						setMode(1);
						break;
					case 1:
						// markDone(6) runs before the mode change, and only once maxColumn is
						// above 0.
						if (maxColumn > 0)
							markDone(6);
						setMode(2);
						detailState = 0;
						break;
					case 2:
						if (maxColumn > 0)
							markDone(7);
						setMode(3);
						blendMode = 0;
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
						craftCursor = null;
						craftCursor = new ItemList();
						// Rebuilds the quantity list from blendTable[row][0] for the opened row.
						craftCursor.setByteItems(blendTable[menu.getIndex()][0], 8, 20 + 2, 0, 20);
					} else if (detailState == 1) {
						// The second confirm opens the amount prompt at 1. A third confirm, in the
						// busy branch, calls buy(battleRound).
						battleRound = 1;
						busy = true;
					}
					break;
				case 3:
					if (!blink) {
						// Row 0 can always be marked because confirming it unequips. Other rows
						// need a real item, meaning bagCounts is not -127.
						if (menu.getIndex() == 0 || bagCounts[menu.getIndex()] != -127) {
							menu.addSelected();
							blink = true;
						}
					} else {
						// Row 0 empties the chosen slot (setting it to -127) and reports the old
						// item or that nothing was equipped. Any other row puts
						// bagItems[bagCounts[row]][0] into the slot.
						switch (actionIndex) {
						case 0:
							if (menu.getIndex() == 0) {
								if (canvas.battle.party.equipSlots[0] == -127)
									setTextPages(canvas.wrapText("未装备任何物品。", 190), 30, 30);
								else
									setTextPages(
											canvas.wrapText(
													new StringBuffer().append("已卸下")
															.append(this.itemNames[canvas.battle.party.equipSlots[0]])
															.append("。").toString(),
													190),
											30, 30);
								// Only unequipping clears the mark. After equipping, the row stays
								// marked and blink stays true.
								blink = false;
								menu.clearSelected();
								canvas.battle.party.equipSlots[0] = -127;
							} else {
								canvas.battle.party.equipSlots[0] = bagItems[bagCounts[menu.getIndex()]][0];
								setTextPages(canvas.wrapText(
										new StringBuffer().append("已装备").append(this.itemNames[canvas.battle.party
												.equipSlots[0]]).append("。").toString(),
										190), 30, 30);
							}
							break;
						case 1:
							if (menu.getIndex() == 0) {
								if (canvas.battle.party.equipSlots[1] == -127)
									setTextPages(canvas.wrapText("未装备任何物品。", 190), 30, 30);
								else
									setTextPages(
											canvas.wrapText(
													new StringBuffer().append("已卸下")
															.append(this.itemNames[canvas.battle.party.equipSlots[1]])
															.append("。").toString(),
													190),
											30, 30);
								blink = false;
								menu.clearSelected();
								canvas.battle.party.equipSlots[1] = -127;
							} else {
								canvas.battle.party.equipSlots[1] = bagItems[bagCounts[menu.getIndex()]][0];
								setTextPages(canvas.wrapText(
										new StringBuffer().append("已装备").append(this.itemNames[canvas.battle.party
												.equipSlots[1]]).append("。").toString(),
										190), 30, 30);
							}
							break;
						default:
							break;
						}
						purchased = true;
						// Both outcomes set a message with setTextPages, so enableTextInput is
						// called after either one.
						enableTextInput();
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
								battleRound = 1;
								actionActive = true;
							}
							break;
						case 2:
							// The bag scroll is saved before setMode so the item can still be
							// found from offset plus cursor. blendMode 2 makes back return to the
							// bag.
							this.cursorX2 = this.menu.offset;
							this.cursorY = this.menu.cursor;
							setMode(3);
							selectEquipItem(itemIds[this.cursorX2 + this.cursorY]);
							blendMode = 2;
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
								checkEquipRequirement(GameConfig.mapKey(itemIds[menu.getIndex()]),
										(byte) menu.getIndex());
								// Only results 1 and 4 changed the bag, so only they rebuild the
								// list and tooltip and keep the scroll.
								if (useResult == 1 || useResult == 4) {
									cursorX2 = menu.offset;
									cursorY = menu.cursor;
									fillList(5);
									drawTooltip(itemIds[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
									purchased = true;
								}
								break;
							case 1:
								actionActive = false;
								closePopup();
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
								// If checkStockReady holds, nothing is removed and the step jumps
								// to 3. Otherwise battleRound units leave the row, the bag is
								// compacted and the list is refilled.
								if (checkStockReady(itemIds[menu.getIndex()], battleRound)) {
									actionMode = 3;
									break;
								}
								actionMode = 2;
								removeItem((byte) 0, (byte) menu.getIndex(), battleRound);
								compactList((byte) 0);
								cursorX2 = menu.offset;
								cursorY = menu.cursor;
								fillList(5);
								drawTooltip(itemIds[menu.getIndex()], 30, 214, 254, 184, 75, -2, 3, 0);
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
							setMode(3);
							blendMode = 2;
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
						closePopup();
					} else if (detailState == 1) {
						buy(battleRound);
					}
					break;
				case 3:
					closePopup();
					break;
				default:
					break;
				}
			}
		} else if (KeyState.isHeld(131072)) {
			if (!busy) {
				if (!actionActive) {
					switch (menuMode) {
					case 0:
						popKey();
						break;
					case 1:
						setMode(0);
						break;
					case 2:
						if (detailState == 0)
							setMode(0);
						else if (detailState == 1)
							detailState = 0;
						break;
					case 3:
						// Back from a marked row 0 only removes the mark. Otherwise it leaves
						// equipment mode to wherever blendMode says it was entered from.
						if (blink && menu.getIndex() == 0) {
							blink = false;
							menu.clearSelected();
						} else {
							blink = false;
							if (blendMode == 0) {
								setMode(0);
							} else if (blendMode == 1) {
								changeScreen((byte) 1, (byte) 0);
							} else if (blendMode == 2) {
								setMode(1);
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
					closePopup();
				} else {
					if (!actionActive) {
						closePopup();
					} else {
						actionActive = false;
					}
				}
			}
		}
	}


  /**
   * Nothing happens unless party.itemCounts[0] is at least 1 and the id is from 0 to 37 with
   * itemStats[id][6] not -127. Categories 33-35 test hasEquipped and the others test
   * battle.hasItem. For example, id 30 of category 34 calls hasEquipped(itemStats[30][6]). If that
   * is true, fadeName becomes feedbackTexts[7] and one unit leaves the slot.
   */
  void checkEquipRequirement(int itemId, byte slot) {
    fadeName = "";
    useResult = 0;
    if (canvas.battle.party.itemCounts[0] < 1) {
      return;
    }
    int count = 0;
    if (itemId > -1 && this.itemStats[itemId][6] != -127 && itemId < 38) {
      boolean found;
      if ((this.itemStats[itemId][0] > 32) && (this.itemStats[itemId][0] < 36)) {
        found = canvas.battle.party.hasEquipped(this.itemStats[itemId][6]);
      } else {
        found = canvas.battle.hasItem(this.itemStats[itemId][6]);
      }
      if (found) {
        this.fadeName = GameConstants.feedbackTexts[itemId - 23];
        this.useResult = 1;
        removeItem((byte) 0, slot, (byte) 1);
        compactList((byte) 0);
      } else if (this.itemStats[itemId][0] == 36) {
        this.fadeName = "体力已到上限。";
      } else if (this.itemStats[itemId][0] == 37) {
        this.fadeName = "内力已到上限。";
      } else {
        this.useResult = 2;
      }
    }
  }

  private void refreshEquipment() {
    openPanel(7, 1);
    syncBag();
  }

  /**
   * Copies storage ids into bagIdsCache, writing -127 for empty rows. bagIdsCache must be at least
   * as long as bagIds. The list is created on first use and then refilled from that cache.
   */
  private void syncBag() {
    for (int index = 0; index < this.bagIds.length; index++) {
      if (this.bagIds[index] != null) {
        this.bagIdsCache[index] = this.bagIds[index][0];
      } else {
        this.bagIdsCache[index] = -127;
      }
    }
    if (bagCursor == null) {
      bagCursor = new ItemList();
    }
    // keep the scroll position while the list is rebuilt
    cursorX2 = bagCursor.offset;
    cursorY = bagCursor.cursor;
    bagCursor.setByteItems(bagIdsCache, 7, 22+2, 3, 17);
    bagCursor.offset = cursorX2;
    bagCursor.cursor = cursorY;
  }


  /**
   * Draws the two tab titles 100 px apart, with the frame under stageIndex. It then draws that
   * list, the selected item's sprite and count, and used/capacity. A popup shows either the
   * quantity slot (dropMode) or the two options.
   */
  private void drawMenu2() {
    drawCaption(65);
    drawMenuFrame(50 + this.stageIndex * 100, 40, 2);
    for (int index = 0; index < this.bagNames.length; index++) {
      this.canvas.drawText(this.bagNames[index], 50 + (index * 100), 40, 20);
    }
    switch (stageIndex) {
    case 0:
      this.drawMenuFrame(24, 94 + (this.menu.cursor * this.menu.rowHeight), 1);
      this.menu.drawRows(73, 94, true, -1);
      drawGrid(150, 104, 41, 32, 1, 1, 32, 41, 13799758);
      if (this.bagItems[this.menu.getIndex()] != null) {
        this.drawSprite(this.itemIds[this.menu.getIndex()], 171, 121);
        canvas.drawText(new StringBuffer().append("").append(this.bagItems[this.menu.getIndex()][1]).toString(),
            171, 138, 17);
      }
      //容量
      canvas.drawText(new StringBuffer().append(bagSlots[0]).append("/").append(bagSize).toString(), 170, 250,
          33);
      break;
    case 1:
      this.drawMenuFrame(24, 94 + (this.bagCursor.cursor * this.bagCursor.rowHeight), 1);
      this.bagCursor.drawRows(73, 94, true, -1);
      drawGrid(150, 104, 41, 32, 1, 1, 32, 41, 13799758);
      if (this.bagIds[this.bagCursor.getIndex()] != null) {
        this.drawSprite(this.bagIdsCache[this.bagCursor.getIndex()], 171, 121);
        canvas.drawText(new StringBuffer().append("").append(this.bagIds[this.bagCursor.getIndex()][1])
            .toString(), 171, 138, 17);
      }
      canvas.drawText(new StringBuffer().append(this.bagSlots[1]).append("/").append(this.bagCounns).toString(),
          170, 250, 33);
      break;
    default:
      break;
    }
    if (this.busy) {
      this.drawTextPage(100, 30, 20, 20);
      if (this.detailLines == null) {
        if (this.dropMode) {
          switch (stageIndex) {
          case 0:
            this.drawItemSlot(this.bagItems[this.menu.getIndex()][0], 50, 150);
            break;
          case 1:
            this.drawItemSlot(this.bagIds[this.bagCursor.getIndex()][0], 50, 150);
            break;
          default:
            break;
          }
        } else {
          // The frame x is (240 - 100) / 2 = 70 and y is 126 + stageLevel2 * 24. This puts the
          // frame on the rows at 126 and 150 where the two options are drawn.
          this.drawMenuFrame((240 - (5 * 20)) / 2, 126 + (this.stageLevel2 * (22+2)), 1);
          canvas.drawText(this.moveOptions[stageIndex], 120, 126, 17);
          canvas.drawText(this.moveOptions[2], 120, 126 + (22+2), 17);
        }
      }
    }
    drawPrompt(5);
    drawFooter(6);
  }

  /**
   * Handles the storage tab. While no popup is open, one key pair switches between bag (0) and box
   * (1). Otherwise the up/down pair changes the quantity or the highlighted option.
   */
  private void handleTabInput() {
	if (!busy) {
		switch (stageIndex) {
		case 0:
			menu.moveSelection();
			break;
		case 1:
			bagCursor.moveSelection();
			break;
		default:
			break;
		}
	}

	if (KeyState.isHeld(16400)) {
		if (!busy)
			stageIndex = --stageIndex < 0 ? (byte) 0 : stageIndex;
	} else if (KeyState.isHeld(32832)) {
		if (!busy)
			stageIndex = ++stageIndex > 1 ? (byte) 1 : stageIndex;
	} else if (KeyState.isHeld(4100) || KeyState.isRepeatFired(4100, 5)) {
		if (busy && this.dropMode) {
			switch (stageIndex) {
			case 0:
				if (actionMode == 0)
					wrapIndex(1, bagItems[menu.getIndex()][1]);
				break;
			case 1:
				if (actionMode == 0)
					wrapIndex(1, bagIds[bagCursor.getIndex()][1]);
				break;
			default:
				break;
			}
		} else if (busy) {
			// The highlighted option cycles over indices 0..moveOptions.length-2. With three
			// strings it toggles between 0 and 1, and decrementing from 0 wraps to 1.
			this.stageLevel2 = --this.stageLevel2 < 0 ? (byte) (this.moveOptions.length - 2)
					: this.stageLevel2;
		}
	} else if (KeyState.isHeld(8448) || KeyState.isRepeatFired(8448, 5)) {
		if (busy && this.dropMode) {
			switch (stageIndex) {
			case 0:
				if (actionMode == 0)
					wrapIndex(-1, bagItems[menu.getIndex()][1]);
				break;
			case 1:
				if (actionMode == 0)
					wrapIndex(-1, bagIds[bagCursor.getIndex()][1]);
				break;
			default:
				break;
			}
		} else if (busy) {
			this.stageLevel2 = ++this.stageLevel2 > this.moveOptions.length - 2 ? (byte) 0
					: this.stageLevel2;
		}
	} else if (KeyState.isHeld(0x10000|0x40020)) {
		// The first confirm opens a popup for a non-empty row. Inside it, one confirm enters
		// dropMode at quantity 1, and the next one runs option 0 (move) or option 1 (drop).
		if (!busy) {
			switch (stageIndex) {
			case 0:
				if (bagItems[menu.getIndex()] != null)
					enableTextInput();
				break;
			case 1:
				if (this.bagIds[this.bagCursor.getIndex()] != null)
					enableTextInput();
				break;
			default:
				break;
			}
		} else if (this.dropMode) {
			switch (this.stageLevel2) {
			case 0:
				// move the item between bag and storage box
				switch (this.stageIndex) {
				case 0:
					// The item is added to the other container first and removed from its source
					// only when addResult is 0. A full target therefore leaves the source
					// unchanged.
					if (checkStockReady(itemIds[this.menu.getIndex()], battleRound)) {
						setTextPages(canvas.wrapText("已装备武器不能存放到储物箱。", 190), 30, 30);
						enableTextInput();
					} else {
						addItem((byte) 1, bagItems[this.menu.getIndex()][0], (short) battleRound, false);
						if (this.addResult == 0) {
							removeItem((byte) 0, (byte) this.menu.getIndex(), battleRound);
							compactList((byte) 0);
							closePopup();
							this.purchased = true;
						} else if (this.addResult == -1 || this.addResult == 2) {
							setTextPages(new String[] { "储物箱空间不足。" }, 30, 30);
							enableTextInput();
						}
					}
					break;
				case 1:
					addItem((byte) 0, this.bagIds[this.bagCursor.getIndex()][0], (short) battleRound, false);
					if (this.addResult == 0) {
						removeItem((byte) 1, (byte) this.bagCursor.getIndex(), battleRound);
						compactList((byte) 1);
						closePopup();
						this.purchased = true;
					} else if (this.addResult == -1 || this.addResult == 2) {
						setTextPages(new String[] { "背包空间不足。" }, 30, 30);
						enableTextInput();
					}
					break;
				default:
					break;
				}
				// Both lists are rebuilt and dropMode is cleared even when the move failed.
				syncBag();
				this.cursorX2 = this.menu.offset;
				this.cursorY = this.menu.cursor;
				fillList(7);
				this.dropMode = false;
				break;
			case 1:
				// drop the item after a confirmation
				switch (this.stageIndex) {
				// Dropping from the bag takes three confirms: ask, then remove (unless
				// checkStockReady blocks it), then close. The box version skips the stock check.
				case 0:
					switch (this.actionMode) {
					case 0:
						setTextPages(new String[] { "确定丢弃吗？" }, 30, 30);
						enableTextInput();
						this.actionMode = 1;
						break;
					case 1:
						if (checkStockReady(itemIds[this.menu.getIndex()], battleRound)) {
							setTextPages(canvas.wrapText("已装备武器至少剩一把。", 190), 30, 30);
						} else {
							removeItem((byte) 0, (byte) this.menu.getIndex(), battleRound);
							compactList((byte) 0);
							this.cursorX2 = this.menu.offset;
							this.cursorY = this.menu.cursor;
							fillList(7);
							setTextPages(new String[] { "丢弃成功。" }, 30, 30);
							this.purchased = true;
						}
						enableTextInput();
						this.actionMode = 2;
						break;
					case 2:
						this.dropMode = false;
						if (this.busy)
							closePopup();
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (this.actionMode) {
					case 0:
						setTextPages(new String[] { "确定丢弃吗？" }, 30, 30);
						enableTextInput();
						this.actionMode = 1;
						break;
					case 1:
						removeItem((byte) 1, (byte) this.bagCursor.getIndex(), battleRound);
						compactList((byte) 1);
						syncBag();
						setTextPages(new String[] { "丢弃成功。" }, 30, 30);
						enableTextInput();
						this.actionMode = 2;
						this.purchased = true;
						break;
					case 2:
						this.dropMode = false;
						if (this.busy)
							closePopup();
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
			battleRound = 1;
			this.actionMode = 0;
		} else {
			closePopup();
		}
	} else if (KeyState.isHeld(131072)) {
		if (!busy) {
			popKey();
		} else {
			closePopup();
		}
		// The back key always leaves dropMode, whether it closed a popup or left the tab.
		dropMode = false;
	}
  }


  /**
   * Each entry of entries[menuPhase] is a [column, row] pair into activeSlots and actionMenus. For
   * example, entry {2, 5} with maxColumn 1 is shown as placeholder question marks. With maxColumn
   * 2 it is shown only if activeSlots[2][5][4] is not 0.
   */
  private void drawSlotLabels() {
    String[] items = new String[entries[this.menuPhase].length];
    for (int index = 0; index < entries[this.menuPhase].length; index++) {
      if ((this.entries[this.menuPhase][index][0] <= this.maxColumn)
          && (this.activeSlots[this.entries[this.menuPhase][index][0]][this.entries[this.menuPhase][index][1]][4] != 0)) {
        items[index] = this.actionMenus[this.entries[this.menuPhase][index][0]][this.entries[this.menuPhase][index][1]];
      } else {
        items[index] = "？？？？？";
      }
    }
    this.menu.setItems(items, 6, 22+2, 3, 17);
  }
}
