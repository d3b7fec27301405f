/*
 * Routes every key press for a family of town screens through one dispatcher, handleKeys. It
 * switches on the screen byte and then on a sub-state for that screen: shopMode, guildStep,
 * forgeStep, subMenu, systemStep or eventInfo.phase. All screens share one ItemList menu and one
 * InfoPanel, so each transition reloads the labels with menu.setItems and refreshes or hides the
 * panel. Almost every confirm or back press checks dialogOpen first, so an open dialog takes the
 * key and advances its text instead. Gold, quantity, dealItem and bagResult carry one trade or
 * forge from its prompt to its result, and dirty marks trades that still need a save.
 */
package unnamed;

public class GameConfig implements Screen {
    EventData eventInfo;
    GameCanvas game;
    /**
     * Starting money. Buy prices and task fees are compared against it before anything is taken,
     * and addGold is the only route this method uses to change it.
     */
    int gold = 400;
    ItemList menu;
    InfoPanel infoPanel;
    boolean timerRunning;
    /**
     * A value of -1 means no timer is running. Leaving a type 1 event sets it back to -1 and
     * clears timerRunning when it was above -1.
     */
    short timerValue = -1;
    /**
     * While true, confirm and back presses go to advanceTextPage instead of the screen's own
     * actions. The shop and forge also set it directly to open their quantity or option prompt.
     */
    boolean dialogOpen = false;
    /**
     * Static, so the selection survives across instances. While the guild task list is shown it
     * follows menu.getIndex(), and it indexes the second dimension of taskTable and taskFees.
     */
    static byte selectedTask;
    /**
     * Static page of the task list, kept between 0 and chapter by the page handlers. It picks the
     * row used in taskNames, taskTable and taskFees.
     */
    static byte taskPage;
    /**
     * Sub-state of the guild screen: 0 is its menu, 1 the task list, 2 the task detail with
     * acceptance, 3 the report view of the held task, and 4 an info panel.
     */
    byte guildStep;
    /**
     * Rows are chosen with mapKey(item). Column 2 is read as the buy price, column 1 as the sell
     * price, and column 6 as a skill bit mask OR'd into learnedSkills.
     */
    short[][] itemStats;
    /**
     * Items offered in buy mode, shown through a window of four rows that starts at shopScroll.
     * The highlighted item is always shopItems[shopScroll + shopCursor].
     */
    byte[] shopItems;
    byte shopScroll;
    byte dealItem;
    /**
     * Row inside the four visible shop rows, kept in 0..3 by the up and down handlers.
     */
    byte shopCursor;
    /**
     * Chooses the branch of handleKeys. Values -1 through 20 are handled, and any other value
     * ignores input.
     */
    byte screen;
    /**
     * Number of eventInfo.entries rows visible at once. It caps how far the event list can scroll.
     */
    byte eventVisibleRows;
    /**
     * Set when the task detail dialog opens. 0 means the dialog is the fee confirmation, so
     * confirming it accepts the task; 1 means the dialog only informs.
     */
    byte acceptState;
    private boolean needsRedraw;
    /**
     * Labels of the task list, one array per page, loaded into the shared menu whenever the page
     * changes.
     */
    final String[][] taskNames;
    /**
     * Indexed [page][task][field]. A field 4 of zero blocks the task, a field 2 above zero counts
     * it as completed, and a field 1 of 0 or 5 marks kinds that cannot be taken again once
     * completed.
     */
    private byte[][][] taskTable;
    /**
     * Null while no task is held, which blocks reporting and abandoning and allows accepting.
     * Element 0 decides how acceptance continues (4, 3 or other), and elements 1 and 2 are read
     * only for kind 4.
     */
    byte[] activeTask;
    byte chapter;
    boolean taskReady;
    /**
     * Report text for the held task, scrolled two entries per press; the last start position is
     * taskTextLines.length - textRows * 2.
     */
    short[] taskTextLines;
    short textRows;
    short textScroll;
    /**
     * Fee per [page][task]. It is checked against gold before the confirmation dialog and
     * subtracted after acceptTask.
     */
    final short[][] taskFees;
    /**
     * Sub-state of the shop: 0 is its menu, 1 buying, 2 selling and 3 an info panel.
     */
    byte shopMode;
    /**
     * Set by a purchase, a sale or an abandoned task. Leaving the buy or sell list clears it and
     * calls saveGame once, so several trades produce a single save.
     */
    boolean dirty;
    /**
     * Count for the pending buy or sell. It is reset to 1 when the prompt opens, zeroed when the
     * prompt is dismissed with back, and set to 1 before forgeWeapon.
     */
    byte quantity;
    /**
     * Current row of forgeItems and forgeUnlocked. The browse handlers wrap it within
     * 0..forgeItems.length - 1.
     */
    byte forgeCategory;
    final byte[][] forgeItems;
    /**
     * Same shape as forgeItems. A 1 marks an entry that may be forged; any other value shows a
     * refusal message and hides the weapon panel.
     */
    private byte[][] forgeUnlocked;
    /**
     * Indexed by toSlot(item). Element 0 is the label array given to recipeList when the recipe
     * view opens.
     */
    final byte[][][] forgeRecipes;
    byte forgeTarget;
    /**
     * Separate list used only while forgeStep is 2. It is created on entry and set to null when
     * going back or leaving the forge.
     */
    private ItemList recipeList;
    /**
     * Sub-state of the forge: 0 is its menu, 1 browsing entries by category, 2 the recipe view and
     * 3 an info panel.
     */
    byte forgeStep;
    String[] forgeOptions;
    /**
     * Focus in the recipe view, 0 or 1. Only 1 starts forgeWeapon on confirm, and confirming on 0
     * moves the focus to 1.
     */
    byte forgeChoice;
    /**
     * When set, leaving the forge shows a notice once and clears the flag.
     */
    boolean forgeTipPending;
    /**
     * 0 for the top menu of hub screens -1, 12 and 19; 1 for the task sub-menu loaded from
     * menuLabels[3].
     */
    byte subMenu;
    /**
     * Label sets by index: 0 for screen -1, 3 the task sub-menu, 4 the shop, 6 screen 12, 7 the
     * guild, 8 the forge and 10 screen 19.
     */
    String[][] menuLabels;
    private byte equipSlot;
    /**
     * Item per equipment slot. A value of -1 or less means the slot is empty, so no weapon panel
     * is shown for it.
     */
    byte[] equipment;
    final String[] skillNames;
    /**
     * Bit set built by OR-ing column 6 of the stats row of each bought skill item.
     */
    short learnedSkills;
    /**
     * Entries are {item, count}. A null entry is empty and cannot be sold, and count is the upper
     * bound passed to changeQuantity when selling.
     */
    byte[][] bagItems;
    /**
     * Indexed by the sell menu position. It is read for the info panel and for the sell price.
     */
    byte[] sellItems;
    /**
     * Together with sellCursor, a copy of menu.offset and menu.cursor taken just before
     * refreshSellList runs after a sale.
     */
    byte sellOffset;
    byte sellCursor;
    /**
     * Result of the last bag change: 0 is success, -4 a stat cap reached and -2 too little money.
     * Values -1 and 2 are treated as a failed add or removal, so no money changes hands.
     */
    byte bagResult;
    private byte forgeOption;
    byte forgeResult;
    static short tick;
    /**
     * When dialogOpen is true, handlers treat a null value as the quantity or option prompt, which
     * the next confirm executes. A non-null value is treated as text pages to advance.
     */
    String[][] detailLines;
    /**
     * Together with taskId, set to 0 and to the accepted task's index only when a kind 4 task is
     * accepted.
     */
    private byte taskProgress;
    private byte taskId;
    /**
     * Sub-state of the system screen: 0 is its menu, 1 lets left and right call toggleOption, and
     * 2 lets every direction call changeSetting.
     */
    byte systemStep;
    /**
     * Set to 0 when the skill screen is opened from a menu, and to 1 when it is opened after
     * buying a skill.
     */
    byte skillMode;
    /**
     * Raised by one for each bought special item whose stats row is 47 to 49.
     */
    byte craftLimit;
    /**
     * Read only for event type 8. On back, 0 leaves the event, 1 sets mode 1, and any other value
     * does nothing.
     */
    byte eventExitMode;
    /**
     * Index of the last bought skill plus one. It places the cursor when the skill screen opens
     * after the purchase.
     */
    byte learnedSkill;
    /**
     * Indexed by eventInfo.type to pick currentEventId before the event screen opens.
     */
    byte[] eventIds;
    /**
     * Cleared when an event reward cannot fit in the bag.
     */
    boolean rewardGranted;
    /**
     * Set when a purchase or a task fee fails for lack of gold. Nothing in this method clears it.
     */
    boolean shortOfMoney;
    byte currentEventId;

    // Key masks: 0x40020 | 0x10000 confirm, 131072 back, 4100 up, 8448 down.
    void handleKeys() {
        // Cleared on every call, so only input handled in this frame triggers the message and
        // cooldown refresh used by the shop and guild branches.
        needsRedraw = false;
        switch (screen) {
            case -1:
                // Unlike screens 12 and 19, the menu moves here even while a dialog is open.
                needsRedraw = menu.handleInput();
                if (KeyState.isPressed(0x40020 | 0x10000)) {
                    // An open dialog takes the confirm key; the menu action runs only after the
                    // dialog has been closed.
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (subMenu == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                selectStage(9);
                                break;
                            case 1:
                                selectStage(5);
                                // Read after selectStage(5) has run, so it holds the menu index at
                                // that point.
                                equipSlot = (byte) menu.getIndex();
                                // Weapon details are set up only when the slot holds an item, that
                                // is, a value above -1.
                                if (equipment[equipSlot] > -1) {
                                    infoPanel.setup(new StringBuffer().append(describeWeapon(equipment[equipSlot]))
                                            .append(itemExtraInfo((int) equipment[equipSlot])).toString(), 30,
                                            214, 254, 184, 75, -2, 0, 0);
                                    infoPanel.show();
                                }
                                break;
                            case 2:
                                selectStage(6);
                                skillMode = 0;
                                break;
                            case 3:
                                selectStage(7);
                                break;
                            case 4:
                                selectStage(4);
                                break;
                            case 5:
                                // Swaps the shared menu to the task sub-menu labels instead of
                                // opening a new screen; back restores menuLabels[0].
                                menu.setItems(menuLabels[3], 4, 22 + 2, 3, 17);
                                subMenu = 1;
                                break;
                            case 6:
                                selectStage(10);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (subMenu == 1) {
                        // Both task actions need a held task. Without one, a message is shown and
                        // text input is enabled.
                        if (activeTask == null) {
                            showDialog(game.wrapText("\u6ca1\u6709\u7b49\u5f85\u5904\u7406\u7684\u4efb\u52a1", 190), 80, 100);
                            enableTextInput();
                            break;
                        }
                        switch (menu.getIndex()) {
                            case 0:
                                selectStage(8);
                                break;
                            case 1:
                                // Abandons the held task. After incrementCount and the notice,
                                // dirty is set, and it is read later when leaving the shop's buy
                                // or sell list.
                                incrementCount();
                                showNotice(new String[]{"\u4efb\u52a1\u5df2\u653e\u5f03\uff01"}, -1, 100, 30, 120);
                                dirty = true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (KeyState.isPressed(131072)) {
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (subMenu == 1) {
                        subMenu = 0;
                        menu.setItems(menuLabels[0], 4, 22 + 2, 3, 17);
                        break;
                    }
                    // Back at the top level leaves the hub through setState2(0).
                    setState2(0);
                }
                break;
            case 0:
                // The outer tests split each frame into up (4100), down (8448) and everything
                // else. A positive isRepeated(..., 5) counts the same as a press of up or down.
                if (!KeyState.isPressed(4100) && !KeyState.isRepeated(4100, 5)) {
                    if (!KeyState.isPressed(8448) && !KeyState.isRepeated(8448, 5)) {
                        // Reached only when neither up nor down is active, so confirm and back are
                        // never handled in the same frame as movement.
                        if (KeyState.isPressed(0x40020 | 0x10000)) {
                            switch (shopMode) {
                                case 0:
                                    if (dialogOpen) {
                                        advanceTextPage();
                                        break;
                                    }
                                    // confirmChoice gates every option of the shop menu; the back
                                    // key calls it with -1 before leaving.
                                    if (confirmChoice(menu.getIndex())) {
                                        switch (menu.getIndex()) {
                                            case 0:
                                                // buildShopList must run first, because showItemInfo
                                                // reads shopItems[shopScroll + shopCursor].
                                                buildShopList();
                                                shopMode = 1;
                                                showItemInfo(shopItems[this.shopScroll + this.shopCursor], 80, 35, 75, 140, 90, -2, 3, 0);
                                                resetCooldown();
                                                break;
                                            case 1:
                                                shopMode = 2;
                                                buildSellList(5, 1);
                                                showItemInfo(sellItems[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                                                resetCooldown();
                                                break;
                                            case 2:
                                                shopMode = 3;
                                                // The info text index is 6 plus messageOffset(3 +
                                                // chapter), so the shown text depends on the current
                                                // chapter.
                                                infoPanel.setup(getMessage(screen, 6 + messageOffset(3 + chapter)), 30, 150, 190, 180, 122, -2, 3, 0);
                                                infoPanel.show();
                                                resetCooldown();
                                                break;
                                            case 3:
                                                selectStage(16);
                                                break;
                                            case 4:
                                                setState2(0);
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
                                    if (dialogOpen) {
                                        if (detailLines == null) {
                                            // The total price is quantity times column 2 of the
                                            // item's stats row. With quantity 3 and a price of
                                            // 120, at least 360 gold is needed.
                                            if (gold >= quantity * itemStats[mapKey(dealItem)][2]) {
                                                String extraText = "";
                                                // Items -5 through -16 are bought one at a time,
                                                // since the quantity handlers skip them. They never
                                                // reach addItem, and their stats row decides the
                                                // effect.
                                                if (dealItem < -4 && dealItem > -17) {
                                                    bagResult = 0;
                                                    byte statIndex = mapKey(dealItem);
                                                    // Rows 38 to 46 teach a skill through skillOrder:
                                                    // row 40 reads skillOrder[2] = 7, names skill 7 and
                                                    // sets learnedSkill to 8. Rows 47 to 49 raise
                                                    // craftLimit instead.
                                                    if (statIndex < 47) {
                                                        learnedSkills |= itemStats[statIndex][6];
                                                        byte[] skillOrder = {1, 4, 7, 2, 5, 8, 0, 3, 6};
                                                        extraText = new StringBuffer().append("|\u5b66\u4f1a\u6280\u80fd\uff1a")
                                                                .append(skillNames[skillOrder[statIndex - 38]]).append("\u3002").toString();
                                                        learnedSkill = (byte) (skillOrder[statIndex - 38] + 1);
                                                    } else if (statIndex < 50) {
                                                        craftLimit++;
                                                        extraText = "|\u53ef\u4ee5\u5408\u6210\u66f4\u591a\u7684\u9053\u5177\u4e86\u3002";
                                                    }
                                                    // After a special purchase the shop list is rebuilt
                                                    // and the cursor and scroll are restored. If the old
                                                    // scroll now exceeds length - 4, it steps back one
                                                    // to keep four rows filled: with 7 items and scroll
                                                    // 4 the limit is 3, so scroll becomes 3.
                                                    byte savedCursor = this.shopCursor;
                                                    byte savedScroll = this.shopScroll;
                                                    buildShopList();
                                                    if (savedScroll > shopItems.length - 4) {
                                                        savedScroll--;
                                                    }
                                                    this.shopCursor = savedCursor;
                                                    this.shopScroll = savedScroll;
                                                } else if (dealItem == 36) {
                                                    // Element 1 of stamina is read as the maximum. It is
                                                    // raised by 50 only while it is below 1000, and the
                                                    // message reports the value before and after
                                                    // raiseMaxStamina.
                                                    int oldStamina = game.player.stats.stamina[1];
                                                    if (oldStamina < 1000) {
                                                        game.player.raiseMaxStamina(50);
                                                        bagResult = 0;
                                                        extraText = new StringBuffer().append("|\u4f53\u529b\u4e0a\u9650\u7531")
                                                                .append(oldStamina).append("\u589e\u52a0\u5230")
                                                                .append(game.player.stats.stamina[1]).append("\u3002").toString();
                                                    } else {
                                                        // -4 stops the purchase below without charging gold,
                                                        // because the cap message has already been shown.
                                                        bagResult = -4;
                                                        showDialog(game.wrapText("\u4f53\u529b\u5df2\u8fbe\u4e0a\u9650\uff0c\u65e0\u6cd5\u8d2d\u4e70\u3002",
                                                                190), 90, 90);
                                                    }
                                                } else if (dealItem == 37) {
                                                    // Inner power follows the same rule: the maximum is
                                                    // raised by 50 only while it is below 1000.
                                                    short oldInnerPower = game.player.stats.innerPower[1];
                                                    if (oldInnerPower < 1000) {
                                                        game.player.raiseMaxInnerPower(50);
                                                        bagResult = 0;
                                                        extraText = new StringBuffer().append("|\u5185\u529b\u4e0a\u9650\u7531")
                                                                .append(oldInnerPower).append("\u589e\u52a0\u5230")
                                                                .append(game.player.stats.innerPower[1]).append("\u3002").toString();
                                                    } else {
                                                        bagResult = -4;
                                                        showDialog(game.wrapText("\u5185\u529b\u5df2\u8fbe\u4e0a\u9650\uff0c\u65e0\u6cd5\u8d2d\u4e70\u3002",
                                                                190), 90, 90);
                                                    }
                                                } else {
                                                    // Ordinary items go into bag 0 with the chosen
                                                    // quantity, and bagResult is read after this call as
                                                    // the add result.
                                                    addItem((byte) 0, dealItem, (short) quantity, false);
                                                }
                                                // Gold is charged only when bagResult is not -1, 2
                                                // or -4, so a full bag or a stat cap costs nothing.
                                                if (bagResult != -1 && bagResult != 2) {
                                                    if (bagResult == -4) {
                                                        break;
                                                    }
                                                    addGold(-(quantity * itemStats[mapKey(dealItem)][2]));
                                                    showDialog(game.wrapText(new StringBuffer().append("\u8d2d\u4e70\u6210\u529f\u3002")
                                                            .append(extraText).toString(), 190), 90, 90);
                                                    dirty = true;
                                                    break;
                                                }
                                                showDialog(new String[]{"\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002"}, 90, 90);
                                                break;
                                            }
                                            // Reached when gold is below the total price;
                                            // bagResult -2 records the failure.
                                            showDialog(new String[]{"\u60a8\u7684\u94b1\u4e0d\u591f\u54e6~"}, 90, 90);
                                            bagResult = -2;
                                            shortOfMoney = true;
                                            break;
                                        }
                                        // After the success text for a bought skill (items -5 to
                                        // -13), the skill screen opens with the new skill visible.
                                        // With visibleCount 5 and learnedSkill 7, cursor becomes 4
                                        // and offset 3, which puts index 7 on the last row.
                                        if (bagResult == 0 && dealItem < -4 && dealItem > -14) {
                                            selectStage(6);
                                            skillMode = 1;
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
                                    // highlighted item; dealItem keeps that item for the purchase.
                                    if (checkChoice(shopItems[this.shopScroll + this.shopCursor])) {
                                        dialogOpen = true;
                                        quantity = 1;
                                        dealItem = shopItems[this.shopScroll + this.shopCursor];
                                    }
                                    break;
                                // Selling uses the same two-confirm pattern as buying, with the
                                // stack count as the quantity limit.
                                case 2:
                                    if (dialogOpen) {
                                        if (detailLines == null) {
                                            // A sale that isLastWeapon reports for this item and
                                            // quantity is refused before anything is removed.
                                            if (isLastWeapon(sellItems[menu.getIndex()], quantity)) {
                                                showDialog(game.wrapText("\u5df2\u88c5\u5907\u6b66\u5668\u81f3\u5c11\u5269\u4e00\u628a\u3002",
                                                        190), 90, 90);
                                                break;
                                            }
                                            // The menu index is used as the slot in bag 0, so this
                                            // relies on the sell list, bagItems and bag 0 sharing
                                            // indexes. compactBag runs before bagResult is
                                            // checked.
                                            removeItem((byte) 0, (byte) menu.getIndex(), quantity);
                                            compactBag((byte) 0);
                                            if (bagResult != -1) {
                                                // Earnings use column 1 of the stats row: selling 4
                                                // of an item worth 25 adds 100 gold.
                                                addGold(quantity * itemStats[mapKey(sellItems[menu.getIndex()])][1]);
                                                showDialog(new String[]{"\u5356\u51fa\u6210\u529f\u3002"}, 90, 90);
                                                dirty = true;
                                            }
                                            // The menu position is stored before
                                            // refreshSellList(5) rebuilds the list, and the panel
                                            // is then refreshed for the entry under the cursor.
                                            sellOffset = menu.offset;
                                            sellCursor = menu.cursor;
                                            refreshSellList(5);
                                            showItemInfo(sellItems[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                                            break;
                                        }
                                        advanceTextPage();
                                        break;
                                    }
                                    // Only bag entries that are not null open the quantity prompt.
                                    if (bagItems[menu.getIndex()] != null) {
                                        dialogOpen = true;
                                        quantity = 1;
                                        dealItem = bagItems[menu.getIndex()][0];
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (KeyState.isPressed(131072)) {
                            switch (shopMode) {
                                case 0:
                                    if (!dialogOpen) {
                                        // Leaving the shop menu also goes through confirmChoice,
                                        // with -1 standing for the back key.
                                        if (confirmChoice(-1)) {
                                            setState2(0);
                                        }
                                        break;
                                    }
                                    advanceTextPage();
                                    // Dismissing a prompt or text with back also zeroes the
                                    // pending quantity.
                                    quantity = 0;
                                    break;
                                case 1:
                                case 2:
                                    if (!dialogOpen) {
                                        // tryCloseInfo must succeed before the shop menu returns
                                        // with menuLabels[4]. Any pending trade changes are then
                                        // saved once, with a notice.
                                        if (tryCloseInfo()) {
                                            shopMode = 0;
                                            needsRedraw = true;
                                            menu.setItems(menuLabels[4], 4, 22 + 2, 3, 17);
                                            if (dirty) {
                                                dirty = false;
                                                showNoticeText("\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002", -1, 100, 30,
                                                        120);
                                                saveGame();
                                            }
                                        }
                                        break;
                                    }
                                    advanceTextPage();
                                    quantity = 0;
                                    break;
                                case 3:
                                    if (KeyState.isPressed(131072)) {
                                        shopMode = 0;
                                        showMessage(menu.getIndex());
                                        resetCooldown();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Down key. In buy mode it moves the row, or lowers the quantity while the
                        // prompt is open; items -5 to -16 keep quantity 1.
                        switch (shopMode) {
                            case 0:
                                if (!dialogOpen) {
                                    needsRedraw = menu.handleInput();
                                }
                                break;
                            case 1:
                                {
                                    if (!dialogOpen) {
                                        // Moving past row 3 scrolls the window instead, and moving
                                        // past the last window wraps to the top. With 6 items,
                                        // down from cursor 3 and scroll 2 gives scroll 3, which is
                                        // above 6 - 4 = 2, so both reset to 0.
                                        this.shopCursor++;
                                        byte cursor = this.shopCursor;
                                        if (cursor > 4 - 1) {
                                            this.shopCursor = (byte) (4 - 1);
                                            this.shopScroll++;
                                            if (this.shopScroll > shopItems.length - 4) {
                                                this.shopCursor = 0;
                                                this.shopScroll = 0;
                                            }
                                        }
                                        needsRedraw = true;
                                        showItemInfo(shopItems[this.shopScroll + this.shopCursor], 80, 35, 75, 140, 90, -2, 3, 0);
                                        break;
                                    }
                                    if (dealItem < -4 && dealItem > -17) {
                                        break;
                                    }
                                    // Buying uses 99 as the quantity bound for both directions.
                                    changeQuantity(-1, 99);
                                    break;
                                }
                            case 2:
                                if (dialogOpen) {
                                    // When selling, the bound is the stack count of the selected
                                    // bag entry.
                                    changeQuantity(-1, bagItems[menu.getIndex()][1]);
                                    break;
                                }
                                needsRedraw = menu.handleInput();
                                showItemInfo(sellItems[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Up key, the mirror of the down branch: the row moves up, or the quantity
                    // rises while the prompt is open.
                    switch (shopMode) {
                        case 0:
                            if (!dialogOpen) {
                                needsRedraw = menu.handleInput();
                            }
                            break;
                        case 1:
                            {
                                if (!dialogOpen) {
                                    // Moving above row 0 scrolls up, and moving above the first
                                    // window wraps to the last one, with scroll length - 4 and
                                    // cursor 3. With 6 items, up from 0 and 0 ends at scroll 2 and
                                    // cursor 3, the final item.
                                    this.shopCursor--;
                                    if (this.shopCursor < 0) {
                                        this.shopCursor = 0;
                                        this.shopScroll--;
                                        if (this.shopScroll < 0) {
                                            this.shopCursor = (byte) (4 - 1);
                                            int count = shopItems.length;
                                            this.shopScroll = (byte) (count - 4);
                                        }
                                    }
                                    needsRedraw = true;
                                    showItemInfo(shopItems[this.shopScroll + this.shopCursor], 80, 35, 75, 140, 90, -2, 3, 0);
                                    break;
                                }
                                if (dealItem < -4 && dealItem > -17) {
                                    break;
                                }
                                changeQuantity(1, 99);
                                break;
                            }
                        case 2:
                            if (dialogOpen) {
                                changeQuantity(1, bagItems[menu.getIndex()][1]);
                                break;
                            }
                            needsRedraw = menu.handleInput();
                            showItemInfo(sellItems[menu.getIndex()], 80, 35, 75, 140, 90, -2, 3, 0);
                            break;
                        default:
                            break;
                    }
                }
                // Any movement on the shop menu refreshes the message for the highlighted option;
                // the buy and sell modes only reset the cooldown.
                if (needsRedraw) {
                    if (shopMode == 0) {
                        showMessage(menu.getIndex());
                    }
                    resetCooldown();
                }
                break;
            case 1:
                // Guild screen, driven by guildStep.
                switch (guildStep) {
                    case 0:
                        if (!dialogOpen) {
                            needsRedraw = menu.handleInput();
                        }
                        // A menu move refreshes the message and skips the key actions for this
                        // frame.
                        if (needsRedraw) {
                            showMessage(menu.getIndex());
                            resetCooldown();
                            break;
                        }
                        if (KeyState.isPressed(0x40020 | 0x10000)) {
                            if (dialogOpen) {
                                advanceTextPage();
                                break;
                            }
                            switch (menu.getIndex()) {
                                case 0:
                                    // Taking a task needs no held task. The list then opens on the
                                    // page matching the current chapter, with the first task
                                    // selected.
                                    if (activeTask == null) {
                                        showGuide(2);
                                        showMessage(5);
                                        guildStep = 1;
                                        GameConfig.taskPage = chapter;
                                        selectedTask = 0;
                                        menu.setItems(taskNames[GameConfig.taskPage], 5, 22 + 2, 3, 20);
                                        refreshTaskPage();
                                        break;
                                    }
                                    showDialog(game.wrapText("\u4e00\u6b21\u53ea\u80fd\u63a5\u4e00\u4e2a\u4efb\u52a1\u3002", 190), 80,
                                            100);
                                    enableTextInput();
                                    break;
                                case 1:
                                    // Reporting opens step 3 only while a task is held.
                                    if (activeTask != null) {
                                        guildStep = 3;
                                        break;
                                    }
                                    showDialog(game.wrapText("\u6ca1\u6709\u5728\u6267\u884c\u7684\u4efb\u52a1\u3002", 190), 80, 100);
                                    enableTextInput();
                                    break;
                                case 2:
                                    guildStep = 4;
                                    infoPanel.setup(getMessage(screen, 8 + messageOffset(3 + chapter)), 30, 150, 190, 180, 122, -2, 3, 0);
                                    infoPanel.show();
                                    break;
                                case 3:
                                    // Chapter 0 keeps this shop closed. Screen 14 makes the same
                                    // check before selectStage(16).
                                    if (chapter == 0) {
                                        showDialog(game.wrapText("\u8d85\u7ea7\u5546\u5e97\u8fd8\u6ca1\u5f00\u95e8\u3002", 190), 80,
                                                100);
                                        enableTextInput();
                                        break;
                                    }
                                    selectStage(16);
                                    break;
                                case 4:
                                    setState2(0);
                                    break;
                                default:
                                    break;
                            }
                            // Runs after every confirm on the guild menu, including the branches
                            // that only show a message.
                            resetCooldown();
                            break;
                        }
                        if (KeyState.isPressed(131072)) {
                            if (dialogOpen) {
                                advanceTextPage();
                            } else {
                                setState2(0);
                            }
                        }
                        break;
                    case 1:
                        {
                            // The page before input. It is compared after a page change so the
                            // list reloads only when the page actually moved.
                            byte previousPage = GameConfig.taskPage;
                            if (!dialogOpen) {
                                needsRedraw = menu.handleInput();
                            }
                            // 16400 (0x4010) pages back and 32832 (0x8040) pages forward, within
                            // 0..chapter. With chapter 2 on page 2, a forward press clamps back to
                            // 2 and nothing reloads.
                            if (!dialogOpen && KeyState.isPressed(16400)) {
                                GameConfig.taskPage = --GameConfig.taskPage < 0 ? (byte) 0 : GameConfig.taskPage;
                                if (previousPage != GameConfig.taskPage) {
                                    menu.setItems(taskNames[GameConfig.taskPage], 5, 22 + 2, 3, 20);
                                    refreshTaskPage();
                                }
                                selectedTask = (byte) menu.getIndex();
                                break;
                            }
                            if (!dialogOpen && KeyState.isPressed(32832)) {
                                GameConfig.taskPage = ++GameConfig.taskPage > chapter ? chapter : GameConfig.taskPage;
                                if (previousPage != GameConfig.taskPage) {
                                    menu.setItems(taskNames[GameConfig.taskPage], 5, 22 + 2, 3, 20);
                                    refreshTaskPage();
                                }
                                selectedTask = (byte) menu.getIndex();
                                break;
                            }
                            // Up and down were already handled by menu.handleInput above; that
                            // path only syncs selectedTask at the end.
                            if (!KeyState.isPressed(4100) && !KeyState.isPressed(8448)) {
                                if (KeyState.isPressed(0x40020 | 0x10000)) {
                                    if (dialogOpen) {
                                        advanceTextPage();
                                        break;
                                    }
                                    // A field 4 of zero blocks opening the task.
                                    if (taskTable[GameConfig.taskPage][selectedTask][4] == 0) {
                                        showDialog(game.wrapText("\u4efb\u52a1\u672a\u5f00\u542f\u3002", 190), 80, 100);
                                        enableTextInput();
                                        break;
                                    }
                                    // Special case in chapter 1, page 1. If the selected task is
                                    // not completed, event 0 is available, and more than two tasks
                                    // from index 1 on are completed, the event screen opens
                                    // instead of the detail. Three completed tasks give doneCount
                                    // 3 and trigger it; index 0 is never counted.
                                    if (chapter == 1 && GameConfig.taskPage == 1 && taskTable[GameConfig.taskPage][selectedTask][2] == 0
                                            && eventInfo.isAvailable((byte) 0)) {
                                        byte doneCount = 0;
                                        for (byte task = 1; task < taskTable[GameConfig.taskPage].length; task++) {
                                            if (taskTable[GameConfig.taskPage][task][2] > 0) {
                                                doneCount++;
                                            }
                                        }
                                        if (doneCount > 2) {
                                            eventInfo.type = 0;
                                            currentEventId = eventIds[eventInfo.type];
                                            selectStage(15);
                                            break;
                                        }
                                    }
                                    // Otherwise the detail view opens, and step 2 scrolls its text
                                    // with scrollText.
                                    guildStep = 2;
                                    prepareTaskDetail();
                                    break;
                                }
                                if (KeyState.isPressed(131072)) {
                                    if (dialogOpen) {
                                        advanceTextPage();
                                    } else {
                                        guildStep = 0;
                                        menu.setItems(menuLabels[7], 4, 22 + 2, 3, 17);
                                        showMessage(menu.getIndex());
                                        resetCooldown();
                                    }
                                }
                                break;
                            }
                            selectedTask = (byte) menu.getIndex();
                            break;
                        }
                    // Task detail. The first confirm shows one of four dialogs and sets
                    // acceptState; a second confirm while that dialog is open accepts the task
                    // only when acceptState is 0.
                    case 2:
                        scrollText();
                        if (KeyState.isPressed(0x40020 | 0x10000)) {
                            if (dialogOpen) {
                                advanceTextPage();
                                if (acceptState == 0) {
                                    // After acceptTask, activeTask[0] picks what follows. Kind 4
                                    // returns through setState2(0) when element 1 is 0, and
                                    // otherwise starts task element 2 and sets mode 1. Kind 3
                                    // returns, and other kinds set mode 1. The fee is subtracted
                                    // in every case.
                                    acceptTask();
                                    if (activeTask[0] == 4) {
                                        if (activeTask[1] == 0) {
                                            setState2(0);
                                        } else {
                                            startTask(activeTask[2]);
                                            setMode((byte) 1, (byte) 0);
                                        }
                                        taskProgress = 0;
                                        taskId = selectedTask;
                                    } else if (activeTask[0] == 3) {
                                        setState2(0);
                                    } else {
                                        setMode((byte) 1, (byte) 0);
                                    }
                                    addGold(-taskFees[GameConfig.taskPage][selectedTask]);
                                }
                                break;
                            }
                            // A completed task of kind 0 or kind 5 cannot be taken again;
                            // acceptState 1 makes its dialog informational.
                            if (taskTable[GameConfig.taskPage][selectedTask][1] == 0 && taskTable[GameConfig.taskPage][selectedTask][2] > 0) {
                                acceptState = 1;
                                showDialog(game.wrapText("\u4e3b\u7ebf\u4efb\u52a1\u5df2\u5b8c\u6210\uff0c\u65e0\u6cd5\u7ee7\u7eed\u63a5\u53d7\u4efb\u52a1\u3002",
                                        190), 80, 100);
                                enableTextInput();
                                break;
                            }
                            if (taskTable[GameConfig.taskPage][selectedTask][1] == 5 && taskTable[GameConfig.taskPage][selectedTask][2] > 0) {
                                acceptState = 1;
                                showDialog(game.wrapText("\u65b0\u624b\u4efb\u52a1\u5df2\u5b8c\u6210\uff0c\u5982\u6709\u7591\u95ee\u8bf7\u67e5\u770b\u5e2e\u52a9\u3002",
                                        190), 80, 100);
                                enableTextInput();
                                break;
                            }
                            // Only this branch sets acceptState 0, and its confirmation quotes the
                            // fee that will be deducted.
                            if (gold >= taskFees[GameConfig.taskPage][selectedTask]) {
                                acceptState = 0;
                                showDialog(game.wrapText(new StringBuffer().append("\u5373\u5c06\u6263\u9664\u59d4\u6258\u91d1")
                                        .append(taskFees[GameConfig.taskPage][selectedTask]).append("\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(),
                                        190), 80, 100);
                                enableTextInput();
                                break;
                            }
                            acceptState = 1;
                            showDialog(game.wrapText("\u8bf7\u5e26\u591f\u59d4\u6258\u91d1\u518d\u6765\u63a5\u4efb\u52a1\u3002", 190),
                                    80, 100);
                            shortOfMoney = true;
                            enableTextInput();
                            break;
                        }
                        if (KeyState.isPressed(131072)) {
                            if (dialogOpen) {
                                advanceTextPage();
                            } else {
                                guildStep = 1;
                            }
                        }
                        break;
                    // Report view. Up and down scroll the text two entries per press, and confirm
                    // submits the task once taskReady is set.
                    case 3:
                        if (KeyState.isPressed(4100)) {
                            textScroll = textScroll - 2 < 0 ? (short) 0 : (short) (textScroll - 2);
                            break;
                        }
                        if (KeyState.isPressed(8448)) {
                            // Scrolling down applies only when the text is longer than textRows *
                            // 2. With 20 entries and 6 rows the limit is 8, so from 7 adding 2
                            // gives 9, which is clamped to 8.
                            if (taskTextLines.length > textRows * 2) {
                                textScroll = textScroll + 2 > taskTextLines.length - textRows * 2
                                        ? (short) (taskTextLines.length - textRows * 2) : (short) (textScroll + 2);
                            }
                            break;
                        }
                        if (KeyState.isPressed(0x40020 | 0x10000)) {
                            if (dialogOpen) {
                                advanceTextPage();
                                break;
                            }
                            // Without taskReady, confirm does nothing. After submitting, the guild
                            // menu returns with the cursor on its first entry.
                            if (taskReady) {
                                submitTask();
                                guildStep = 0;
                                menu.cursor = 0;
                            }
                            break;
                        }
                        if (KeyState.isPressed(131072)) {
                            if (dialogOpen) {
                                advanceTextPage();
                            } else {
                                guildStep = 0;
                            }
                        }
                        break;
                    case 4:
                        if (KeyState.isPressed(131072)) {
                            guildStep = 0;
                            showMessage(menu.getIndex());
                            resetCooldown();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Forge, driven by forgeStep.
                switch (forgeStep) {
                    case 0:
                        if (!dialogOpen) {
                            needsRedraw = menu.handleInput();
                        }
                        if (needsRedraw) {
                            showMessage(menu.getIndex());
                            resetCooldown();
                            break;
                        }
                        if (KeyState.isPressed(0x40020 | 0x10000)) {
                            if (dialogOpen) {
                                advanceTextPage();
                                break;
                            }
                            if (confirmChoice(menu.getIndex())) {
                                switch (menu.getIndex()) {
                                    case 0:
                                        {
                                            // Scans all categories and keeps the last one with any
                                            // unlocked entry, because the break leaves only the
                                            // inner loop. If nothing is unlocked, forgeCategory
                                            // keeps its previous value.
                                            for (int i = 0; i < forgeUnlocked.length; i++) {
                                                for (int j = 0; j < forgeUnlocked[i].length; j++) {
                                                    if (forgeUnlocked[i][j] == 1) {
                                                        forgeCategory = (byte) i;
                                                        break;
                                                    }
                                                }
                                            }
                                            loadRecipeView(forgeCategory);
                                            // The panel describes the entry at the menu index as
                                            // it stands after loadRecipeView.
                                            infoPanel.setup(describeWeapon(toSlot(forgeItems[forgeCategory][menu.getIndex()])), 30, 214, 254, 184, 75, -2, 0, 0);
                                            infoPanel.show();
                                            forgeStep = 1;
                                            showGuide(3);
                                            break;
                                        }
                                    case 1:
                                        selectStage(17);
                                        break;
                                    case 2:
                                        selectStage(13);
                                        break;
                                    case 3:
                                        forgeStep = 3;
                                        infoPanel.setup(getMessage(screen, 5 + messageOffset(3 + chapter)), 30, 150, 190, 180, 122, -2, 3, 0);
                                        infoPanel.show();
                                        break;
                                    case 4:
                                        selectStage(16);
                                        break;
                                    case 5:
                                        // Leaving the forge drops recipeList and shows the pending
                                        // tip once. The back key below does the same after
                                        // confirmChoice(-1).
                                        recipeList = null;
                                        setState2(0);
                                        if (forgeTipPending) {
                                            forgeTipPending = false;
                                            showNoticeText("\u60f3\u83b7\u5f97\u66f4\u591a\u6750\u6599\uff0c\u953b\u9020\u66f4\u5f3a\u6b66\u5668\uff0c\u5c31\u53bb\u5b8c\u6210\u66f4\u591a\u4efb\u52a1\u5427\uff01",
                                                    -1, 100, 30, 120);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                resetCooldown();
                            }
                            break;
                        }
                        if (KeyState.isPressed(131072)) {
                            if (dialogOpen) {
                                advanceTextPage();
                            } else if (confirmChoice(-1)) {
                                recipeList = null;
                                setState2(0);
                                if (forgeTipPending) {
                                    forgeTipPending = false;
                                    showNoticeText("\u60f3\u83b7\u5f97\u66f4\u591a\u6750\u6599\uff0c\u953b\u9020\u66f4\u5f3a\u6b66\u5668\uff0c\u5c31\u53bb\u5b8c\u6210\u66f4\u591a\u4efb\u52a1\u5427\uff01",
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
                        if (!dialogOpen) {
                            // Moving past the last entry loads the next category from its top.
                            // With 6 entries and 4 visible rows the offset may reach 2; down at
                            // cursor 3 and offset 2 gives offset 3, so the next category opens at
                            // 0 and 0.
                            if (KeyState.isPressed(8448)) {
                                menu.cursor++;
                                if (menu.cursor > menu.visibleCount - 1) {
                                    menu.cursor = (byte) (menu.visibleCount - 1);
                                    menu.offset++;
                                }
                                if (menu.offset > menu.items.length - menu.visibleCount) {
                                    forgeCategory = ++forgeCategory == forgeItems.length ? (byte) 0 : forgeCategory;
                                    loadRecipeView(forgeCategory);
                                    menu.offset = 0;
                                    menu.cursor = 0;
                                }
                                needsRedraw = true;
                            } else if (KeyState.isPressed(4100)) {
                                // Moving above the first entry loads the previous category with
                                // its last entry selected: offset items.length - visibleCount and
                                // cursor visibleCount - 1.
                                menu.cursor--;
                                if (menu.cursor < 0) {
                                    menu.cursor = 0;
                                    menu.offset--;
                                }
                                if (menu.offset < 0) {
                                    forgeCategory = --forgeCategory < 0 ? (byte) (forgeItems.length - 1) : forgeCategory;
                                    loadRecipeView(forgeCategory);
                                    menu.offset = (byte) (menu.items.length - menu.visibleCount);
                                    menu.cursor = (byte) (menu.visibleCount - 1);
                                }
                                needsRedraw = true;
                            }
                        }
                        if (KeyState.isPressed(16400)) {
                            if (dialogOpen) {
                                // With the option prompt open and detailLines null, left and right
                                // keep forgeOption within 0..forgeOptions.length - 1 without
                                // wrapping.
                                if (detailLines == null) {
                                    forgeOption = --forgeOption < 0 ? (byte) 0 : forgeOption;
                                }
                            } else {
                                forgeCategory = --forgeCategory < 0 ? (byte) (forgeItems.length - 1) : forgeCategory;
                                loadRecipeView(forgeCategory);
                                needsRedraw = true;
                            }
                        } else if (KeyState.isPressed(32832)) {
                            if (dialogOpen) {
                                if (detailLines == null) {
                                    forgeOption = ++forgeOption > forgeOptions.length - 1 ? (byte) (forgeOptions.length - 1) : forgeOption;
                                }
                            } else {
                                forgeCategory = ++forgeCategory == forgeItems.length ? (byte) 0 : forgeCategory;
                                loadRecipeView(forgeCategory);
                                needsRedraw = true;
                            }
                        } else if (KeyState.isPressed(0x40020 | 0x10000)) {
                            if (dialogOpen) {
                                // Confirming the prompt closes it, records forgeTarget from the
                                // stats row, builds recipeList from the entry's forgeRecipes
                                // labels and copies forgeOption into forgeChoice.
                                if (detailLines == null) {
                                    dialogOpen = false;
                                    forgeTarget = mapKey(forgeItems[forgeCategory][menu.getIndex()]);
                                    forgeStep = 2;
                                    recipeList = new ItemList();
                                    recipeList.setItems(forgeRecipes[toSlot(forgeItems[forgeCategory][menu.getIndex()])][0], 8, 20 + 2, 0, 20);
                                    needsRedraw = true;
                                    forgeChoice = forgeOption;
                                } else {
                                    advanceTextPage();
                                }
                            } else if (forgeUnlocked[forgeCategory][menu.getIndex()] == 1) {
                                forgeOption = 0;
                                dialogOpen = true;
                            } else if (mapKey(forgeItems[forgeCategory][menu.getIndex()]) > 70) {
                                showDialog(game.wrapText("\u4e8c\u5468\u76ee\u624d\u53ef\u4ee5\u953b\u9020\u7684\u6b66\u5668\u3002",
                                        190), 90, 90);
                                enableTextInput();
                            } else {
                                showDialog(game.wrapText("\u8fd8\u4e0d\u80fd\u953b\u9020\u8fd9\u628a\u6b66\u5668\u3002", 190), 90, 90);
                                enableTextInput();
                            }
                        } else if (KeyState.isPressed(131072)) {
                            if (dialogOpen) {
                                advanceTextPage();
                            } else {
                                // Back restores the forge menu labels, placed with 22 + 4 where
                                // the other menus use 22 + 2.
                                menu.setItems(menuLabels[8], 4, 22 + 4, 3, 17);
                                forgeStep = 0;
                                showMessage(menu.getIndex());
                                resetCooldown();
                            }
                        }
                        // The panel shows a description only for unlocked entries and is hidden
                        // for the rest.
                        if (needsRedraw) {
                            int i = -1;
                            byte slot = toSlot(forgeItems[forgeCategory][menu.getIndex()]);
                            if (forgeUnlocked[forgeCategory][menu.getIndex()] == 1) {
                                infoPanel.setup(describeWeapon(slot), 30, 214, 254, 184, 75, -2, 0, 0);
                                infoPanel.show();
                            } else {
                                infoPanel.hide();
                            }
                        }
                        break;
                    case 2:
                        needsRedraw = recipeList.handleInput();
                        // Left sets forgeChoice to 0 and right sets it to 1; both are ignored
                        // while a dialog is open.
                        if (KeyState.isPressed(16400)) {
                            if (!dialogOpen) {
                                forgeChoice = 0;
                            }
                        } else if (KeyState.isPressed(32832) && !dialogOpen) {
                            forgeChoice = 1;
                        }
                        if (KeyState.isPressed(0x40020 | 0x10000)) {
                            if (dialogOpen) {
                                advanceTextPage();
                                // Once the result text is fully closed and forgeResult is 0,
                                // showGuide(4) follows.
                                if (forgeResult == 0 && !dialogOpen) {
                                    showGuide(4);
                                }
                                break;
                            }
                            // Choice 1 forges a single item. Choice 0 only moves the focus to 1,
                            // so forging from there takes two confirms.
                            if (forgeChoice == 1) {
                                quantity = 1;
                                forgeWeapon();
                                enableTextInput();
                                break;
                            }
                            if (forgeChoice == 0) {
                                forgeChoice = 1;
                            }
                            break;
                        }
                        if (KeyState.isPressed(131072)) {
                            if (dialogOpen) {
                                advanceTextPage();
                            } else {
                                // Back returns to browsing and rebuilds the category view and
                                // panel exactly as the redraw in step 1 does.
                                forgeStep = 1;
                                recipeList = null;
                                loadRecipeView(forgeCategory);
                                int i = -1;
                                byte slot = toSlot(forgeItems[forgeCategory][menu.getIndex()]);
                                if (forgeUnlocked[forgeCategory][menu.getIndex()] == 1) {
                                    infoPanel.setup(describeWeapon(slot), 30, 214, 254, 184, 75, -2, 0, 0);
                                    infoPanel.show();
                                } else {
                                    infoPanel.hide();
                                }
                            }
                        }
                        break;
                    case 3:
                        // The info panel closes only when tryCloseInfo succeeds; the forge menu
                        // then refreshes its message.
                        if (KeyState.isPressed(131072) && tryCloseInfo()) {
                            forgeStep = 0;
                            showMessage(menu.getIndex());
                            resetCooldown();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                updateScreen3();
                break;
            case 4:
                // Screen 4 only scrolls its list; back is its sole action.
                needsRedraw = menu.handleInput();
                if (KeyState.isPressed(131072)) {
                    closeScreen();
                }
                break;
            case 5:
                updateEquipmentScreen();
                break;
            case 6:
                updateSkillScreen();
                break;
            case 7:
                updateScreen7();
                break;
            case 8:
                // Screen 8 shows scrollable text, and either confirm or back closes it.
                scrollText();
                if (!KeyState.isPressed(0x40020 | 0x10000) && !KeyState.isPressed(131072)) {
                    break;
                }
                closeScreen();
                break;
            case 9:
                updateScreen9();
                break;
            case 10:
                updateScreen10();
                break;
            case 11:
                if (!KeyState.isPressed(0x40020 | 0x10000) && !KeyState.isPressed(131072)) {
                    break;
                }
                closeScreen();
                break;
            case 12:
                // Hub like screen -1 but with other options, and the menu pauses while a dialog is
                // open. Abandoning here also sets mode 1 and schedules event 1 with 30, and back
                // from the top level uses setMode rather than setState2.
                if (!dialogOpen) {
                    needsRedraw = menu.handleInput();
                }
                if (KeyState.isPressed(0x40020 | 0x10000)) {
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (subMenu == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                selectStage(18);
                                skillMode = 0;
                                break;
                            case 1:
                                selectStage(6);
                                skillMode = 0;
                                break;
                            case 2:
                                selectStage(7);
                                break;
                            case 3:
                                selectStage(4);
                                break;
                            case 4:
                                menu.setItems(menuLabels[3], 4, 22 + 2, 3, 17);
                                subMenu = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (subMenu == 1) {
                        if (activeTask == null) {
                            showDialog(game.wrapText("\u6ca1\u6709\u7b49\u5f85\u5904\u7406\u7684\u4efb\u52a1", 190), 80, 100);
                            enableTextInput();
                            break;
                        }
                        switch (menu.getIndex()) {
                            case 0:
                                selectStage(8);
                                break;
                            case 1:
                                incrementCount();
                                setMode((byte) 1, (byte) 0);
                                scheduleEvent(1, (byte) 30);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (KeyState.isPressed(131072)) {
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (subMenu == 1) {
                        subMenu = 0;
                        menu.setItems(menuLabels[6], 4, 22 + 2, 3, 17);
                        break;
                    }
                    setMode((byte) 1, (byte) 0);
                }
                break;
            case 13:
                updateScreen13();
                break;
            case 14:
                // The menu moves only in step 0 with no dialog, so the direction keys can adjust
                // options in steps 1 and 2.
                if (!dialogOpen && systemStep == 0) {
                    needsRedraw = menu.handleInput();
                }
                if (KeyState.isPressed(0x40020 | 0x10000)) {
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (systemStep == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                if (chapter == 0) {
                                    showDialog(game.wrapText("\u8d85\u7ea7\u5546\u5e97\u8fd8\u6ca1\u5f00\u95e8\u3002", 190), 80, 100);
                                    enableTextInput();
                                    break;
                                }
                                selectStage(16);
                                break;
                            case 1:
                                // The way back depends on game.returnMode: 0 uses setState2(0), 2
                                // uses setMode(1, 0), and any other value leaves the screen as it
                                // is.
                                if (game.returnMode == 0) {
                                    setState2(0);
                                    break;
                                }
                                if (game.returnMode == 2) {
                                    setMode((byte) 1, (byte) 0);
                                }
                                break;
                            case 2:
                                systemStep = 1;
                                break;
                            case 3:
                                systemStep = 2;
                                game.openSettings();
                                break;
                            case 4:
                                game.exitGame((byte) 1);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                // Left or right toggles in step 1 and changes a setting in step 2; up or down only
                // affects step 2.
                if (KeyState.isPressed(0x4010 | 0x8040)) {
                    if (systemStep == 1) {
                        game.toggleOption();
                        break;
                    }
                    if (systemStep == 2) {
                        game.changeSetting();
                    }
                    break;
                }
                if (KeyState.isPressed(0x1004 | 0x2100)) {
                    if (systemStep == 2) {
                        game.changeSetting();
                    }
                    break;
                }
                // Back unwinds one step, calling closeSettings when leaving step 2. From step 0 it
                // returns the same way as the second menu entry.
                if (KeyState.isPressed(131072)) {
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (systemStep == 1) {
                        systemStep = 0;
                        break;
                    }
                    if (systemStep == 2) {
                        systemStep = 0;
                        game.closeSettings();
                        break;
                    }
                    if (game.returnMode == 0) {
                        setState2(0);
                        break;
                    }
                    if (game.returnMode == 2) {
                        setMode((byte) 1, (byte) 0);
                    }
                }
                break;
            case 15:
                // Phase 0 takes input here; any other phase is handed to updateEventPhase.
                if (eventInfo.phase == 0) {
                    if (KeyState.isPressed(4100)) {
                        eventInfo.scroll = --eventInfo.scroll < 0 ? (byte) 0 : eventInfo.scroll;
                    } else if (KeyState.isPressed(8448)) {
                        // The scroll limit is entries.length - eventVisibleRows and never below 0:
                        // 7 entries with 5 rows allow scroll 0 to 2, while 3 entries allow none.
                        byte overflow = (byte) (eventInfo.entries.length - eventVisibleRows);
                        byte maxScroll = overflow > 0 ? overflow : (byte) 0;
                        eventInfo.scroll = ++eventInfo.scroll > maxScroll ? maxScroll : eventInfo.scroll;
                    }
                    // Only 65536 (0x10000) claims the reward here, not the other confirm bits used
                    // elsewhere.
                    if (KeyState.isPressed(65536)) {
                        if (dialogOpen) {
                            advanceTextPage();
                            break;
                        }
                        // The reward is claimed only when hasRoomFor accepts it, and phase 1 then
                        // hands the screen to updateEventPhase.
                        if (hasRoomFor(eventReward(eventInfo.type))) {
                            eventInfo.phase = 1;
                            claimEventReward();
                            break;
                        }
                        rewardGranted = false;
                        showDialog(new String[]{"\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002"}, 90, 90);
                        enableTextInput();
                        break;
                    }
                    if (KeyState.isPressed(131072)) {
                        if (dialogOpen) {
                            advanceTextPage();
                            break;
                        }
                        // Back leaves according to the event type. Type 1 also counts through
                        // incrementCount, stops any running timer and schedules event 2 with 30.
                        switch (eventInfo.type) {
                            case 0:
                                leaveEvent();
                                break;
                            case 1:
                                setMode((byte) 1, (byte) 0);
                                incrementCount();
                                if (timerValue > -1) {
                                    timerValue = -1;
                                    timerRunning = false;
                                }
                                scheduleEvent(2, (byte) 30);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                                leaveEvent();
                                break;
                            case 8:
                                // Type 8 depends on eventExitMode; other values leave the back key
                                // with no effect.
                                if (eventExitMode == 0) {
                                    leaveEvent();
                                    break;
                                }
                                if (eventExitMode == 1) {
                                    setMode((byte) 1, (byte) 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                updateEventPhase();
                break;
            case 16:
                updateSuperShop();
                break;
            case 17:
                updateScreen17();
                break;
            case 18:
                updateScreen18();
                break;
            case 19:
                // Hub like screen -1 with four options. The menu pauses while a dialog is open,
                // and backing out of the task sub-menu restores menuLabels[10].
                if (!dialogOpen) {
                    needsRedraw = menu.handleInput();
                }
                if (KeyState.isPressed(0x40020 | 0x10000)) {
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (subMenu == 0) {
                        switch (menu.getIndex()) {
                            case 0:
                                selectStage(6);
                                skillMode = 0;
                                break;
                            case 1:
                                selectStage(7);
                                break;
                            case 2:
                                selectStage(4);
                                break;
                            case 3:
                                menu.setItems(menuLabels[3], 4, 22 + 2, 3, 17);
                                subMenu = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (subMenu == 1) {
                        if (activeTask == null) {
                            showDialog(game.wrapText("\u6ca1\u6709\u7b49\u5f85\u5904\u7406\u7684\u4efb\u52a1", 190), 80, 100);
                            enableTextInput();
                            break;
                        }
                        switch (menu.getIndex()) {
                            case 0:
                                selectStage(8);
                                break;
                            case 1:
                                incrementCount();
                                showNotice(new String[]{"\u4efb\u52a1\u5df2\u653e\u5f03\uff01"}, -1, 100, 30, 120);
                                dirty = true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (KeyState.isPressed(131072)) {
                    if (dialogOpen) {
                        advanceTextPage();
                        break;
                    }
                    if (subMenu == 1) {
                        subMenu = 0;
                        menu.setItems(menuLabels[10], 4, 22 + 2, 3, 17);
                        break;
                    }
                    setState2(0);
                }
                break;
            case 20:
                updateScreen20();
                break;
            default:
                break;
        }
    }
}
