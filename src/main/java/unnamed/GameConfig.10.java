/*
 * Runs the in-game forge and the weapon-selection screen, drawing them onto the shared GameCanvas
 * and reading keys through KeyState. Forging checks money and materials against itemTable,
 * consumes materials from the two bags, adds the product, unlocks follow-up recipes and saves. The
 * weapon screen rebuilds ownedWeapons from itemTable, keeps it in step with itemList, and shows a
 * description and stats for the highlighted weapon in textBox. itemTable, unlockState and
 * ownedWeapons are shared between these paths, so list builders must run before the matching
 * update and draw methods.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GameConfig implements Screen {
    GameCanvas canvas;
    /**
     * Starting balance, changed only through addMoney here and checked against the price column
     * itemTable[i][2] before a forge.
     */
    int money = 400;
    ItemList itemList;
    TextBox textBox;
    Image panelImage;
    boolean openedFromStore = false;
    final String[] itemNames;
    /**
     * Columns used here: [0] is the id passed to addItem, [2] the unit price, [4] the count held
     * in bag 0 and [5] the count held in bag 1.
     */
    short[][] itemTable;
    private boolean selectionChanged;
    boolean weaponChanged;
    byte buyCount;
    byte category;
    final byte[][] categoryItems;
    final byte[][][] unlockTable;
    /**
     * Indexed [category][entry]: 0 hides the entry from the list, 1 marks it unlocked; forging
     * sets later entries to 1 through unlockTable.
     */
    private byte[][] unlockState;
    final byte[][][] recipes;
    byte selectedItem;
    int[] colors;
    String[][] infoLines;
    private byte weaponCursor;
    final String[] weaponNames;
    final byte[] weaponColorIndex;
    /**
     * Holds weapon numbers (item index minus 50), packed so owned weapons come first and -1 fills
     * the tail.
     */
    byte[] ownedWeapons;
    private byte highlightRow;
    private boolean highlightOn;
    byte bagResult;
    /**
     * Outcome of the last forge: 0 success, 1 not enough money, 2 not enough material, 3 addItem
     * reported a nonzero bagResult.
     */
    byte forgeResult;
    static short cachedValue;
    boolean materialWarning;
    byte subState;
    byte mainState;
    boolean moneyWarning;

    private void forgeWeapon() {
        // Reset first so a caller reading forgeResult never sees a code left over from an earlier
        // attempt.
        forgeResult = 0;
        // 1 表示材料中含有武器，锻造结果直接装备
        int forgedWeapon = 0;
        // Only one unit price is checked here, while the deduction below multiplies it by
        // buyCount.
        if (money >= itemTable[selectedItem][2]) {
            int index = itemList.getIndex();
            // The recipe row is the weapon number of the highlighted list entry, so recipes must
            // have one row per weapon slot in the 50-based range.
            byte recipe = weaponSlot(categoryItems[category][index]);
            int m = 0;
            while (m < recipes[recipe][0].length) {
                byte amount = recipes[recipe][1][m];
                byte material = recipes[recipe][0][m];
                // Counts from both bags are added, e.g. 2 in bag 0 plus 3 in bag 1 satisfies an
                // amount of 5; the first short material stops the loop at once.
                if ((short) (itemTable[toItemIndex(material)][4] + itemTable[toItemIndex(material)][5]) >= amount) {
                    if (usesWeapon(material, amount)) {
                        forgedWeapon = 1;
                    }
                    m++;
                    continue;
                }
                forgeResult = 2;
                forgedWeapon = 0;
                showMessage(new String[]{"\u6750\u6599\u4e0d\u591f\u54e6~"}, 100, 100);
                materialWarning = true;
                break;
            }
            // Materials are consumed only after addItem succeeds, so a full bag leaves both money
            // and materials untouched.
            if (forgeResult == 0) {
                addItem((byte) 0, (byte) itemTable[selectedItem][0], (short) 1, false);
                if (bagResult == 0) {
                    if (forgedWeapon != 0) {
                        // Weapon items start at index 50, so item 53 is equipped as weapon 3.
                        canvas.hero.equipWeapon(selectedItem - 50);
                    }
                    if (forgedWeapon != 0) {
                        String[] lines = canvas.wrapText("\u953b\u9020\u6210\u529f\uff0c\u6b66\u5668\u5df2\u81ea\u52a8\u88c5\u5907\u3002",
                                190);
                        // wrapText to width 190 is expected to give one or two lines; only the
                        // first two are shown.
                        if (lines.length == 1) {
                            showMessageLines(new String[][]{{lines[0]}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                        } else {
                            showMessageLines(new String[][]{{lines[0], lines[1]}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100,
                                    100);
                        }
                    } else {
                        showMessageLines(new String[][]{{new StringBuffer().append("\u83b7\u5f97\uff1a").append(itemNames[selectedItem]).toString()},
                                {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                    }
                    addMoney(-(buyCount * itemTable[selectedItem][2]));
                    // 先从背包 0 扣材料，不够的部分再从背包 1 扣
                    for (int k = 0; k < recipes[recipe][0].length; k++) {
                        byte amount = recipes[recipe][1][k];
                        byte material = recipes[recipe][0][k];
                        // Example: amount 5 with 3 in bag 0 takes 3 from bag 0 and 2 from bag 1;
                        // with 0 in bag 0 the first consume is skipped and all 5 come from bag 1.
                        if (amount <= itemTable[toItemIndex(material)][4]) {
                            consumeItem((byte) 0, findSlot(material, (byte) 0), amount);
                        } else {
                            byte fromFirst = (byte) itemTable[toItemIndex(material)][4];
                            if (fromFirst > 0) {
                                consumeItem((byte) 0, findSlot(material, (byte) 0), fromFirst);
                            }
                            consumeItem((byte) 1, findSlot(material, (byte) 1), (byte) (amount - fromFirst));
                        }
                    }
                    // Compaction runs after every consume so that findSlot calls on a later pass
                    // see packed bags.
                    compactBag((byte) 0);
                    compactBag((byte) 1);
                    // 解锁后续配方
                    for (int k = 0; k < unlockTable[category][index].length; k += 2) {
                        unlockState[unlockTable[category][index][k + 0]][unlockTable[category][index][k + 1]] = 1;
                    }
                    // Saving comes after money, materials and unlocks have all changed, so the
                    // saved state includes the whole forge.
                    saveProgress();
                    return;
                }
                showMessage(new String[]{"\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002"}, 100, 100);
                forgeResult = 3;
            }
            return;
        }
        forgeResult = 1;
        showMessage(new String[]{"\u60a8\u7684\u94b1\u4e0d\u591f\u54e6~"}, 90, 90);
        moneyWarning = true;
    }

    /**
     * Fills itemList with the category's item ids, masks locked ones and puts the cursor on the
     * last unlocked entry.
     */
    private void loadCategoryList(byte categoryIndex) {
        // Copied so that masking with -128 never alters the final categoryItems table.
        byte[] entries = new byte[categoryItems[categoryIndex].length];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = categoryItems[categoryIndex][i];
        }
        byte lastUnlocked = 0;
        // Walks unlockState's length, which must not exceed the category's item count; states
        // other than 0 and 1 stay visible but never move the cursor.
        for (int i = 0; i < unlockState[categoryIndex].length; i++) {
            if (unlockState[categoryIndex][i] == 0) {
                // 未解锁的条目不显示
                entries[i] = -128;
            } else if (unlockState[categoryIndex][i] == 1) {
                lastUnlocked = (byte) i;
            }
        }
        itemList.setByteItems(entries, 6, 22 + 2, 3, 17);
        // Example: visibleCount 6 and lastUnlocked 8 give cursor 5 and offset 3, so row 8 sits at
        // the bottom of the window.
        if (lastUnlocked > itemList.visibleCount - 1) {
            itemList.cursor = (byte) (itemList.visibleCount - 1);
            itemList.offset = (byte) (lastUnlocked - itemList.cursor);
        } else {
            itemList.cursor = lastUnlocked;
        }
    }

    /**
     * Depends on updateStatusText having filled infoLines[2]; the last line is drawn in the colour
     * of the equipped weapon.
     */
    private void drawStatus() {
        canvas.drawImage(panelImage, 40, 80, 33, 0);
        canvas.hero.drawFigure(66, 32, (byte) 8, true);
        itemList.drawRows(50, 100, false, -1);
        int i;
        // The loop leaves i at the last index, which the next line uses for the weapon-name row.
        for (i = 0; i < infoLines[2].length - 1; i++) {
            canvas.drawText(infoLines[2][i], 110, 100 + i * 24, 0);
        }
        canvas.drawColoredText(infoLines[2][i], 110, 100 + i * 24, 0, colors[weaponColorIndex[canvas.hero.stats.weapon]]);
        drawSoftKeys(6);
    }

    /**
     * Writes each stat as "low / high" from getStatRange; a null range keeps the previous text of
     * that row.
     */
    private void updateStatusText() {
        for (int i = 0; i < infoLines[2].length; i++) {
            short[] range = canvas.hero.stats.getStatRange((byte) i);
            if (range != null) {
                infoLines[2][i] = new StringBuffer().append(range[0]).append(" / ").append(range[1]).toString();
            }
        }
        // The last row is always replaced by the weapon name, so a range written there in the loop
        // is overwritten.
        infoLines[2][infoLines[2].length - 1] = weaponNames[canvas.hero.stats.weapon];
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
     * follow weaponDescription in textBox.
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
     * feeds the packed names to itemList.
     */
    private void buildWeaponList() {
        textBox.reset();
        byte item = 50;
        byte slot = 0;
        while (item < 74) {
            ownedWeapons[slot] = -1;
            // Only bag 0's count, column 4, decides ownership; a weapon held only in bag 1 is not
            // listed.
            if (itemTable[item][4] > 0) {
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
        itemList.setWordItems(names, 5, 22 + 2, 3, 17);
        canvas.refresh();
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
        byte slot = (byte) (toItemIndex(item) - 50);
        ownedWeapons[slot] = slot;
    }

    /**
     * Same 50-based offset as markOwned, used here to pick the recipe row for an item.
     */
    byte weaponSlot(byte item) {
        return (byte) (toItemIndex(item) - 50);
    }

    private void drawWeaponScreen() {
        drawBackground(200);
        drawSlotBox(160, 53);
        // Empty slots (-1) draw no icon, matching the blank text box set in updateWeaponScreen.
        if (ownedWeapons[weaponCursor] > -1) {
            canvas.hero.drawWeaponIcon(ownedWeapons[weaponCursor], 185, 68);
        }
        drawCursor(24, 45 + itemList.cursor * itemList.rowHeight, 1);
        itemList.drawRows(73, 45, true, -1);
        // Compares weapon numbers, so the equipped marker follows the entry under weaponCursor,
        // not list order.
        if (canvas.hero.stats.weapon == ownedWeapons[weaponCursor]) {
            canvas.drawText("\u5df2\u88c5\u5907", 160, 87, 20);
        }
        textBox.draw(0);
        drawPanel(5);
        drawSoftKeys(6);
    }

    private void updateWeaponScreen() {
        // The description is rebuilt only when moveSelection reports a change, not every frame.
        selectionChanged = itemList.moveSelection();
        if (selectionChanged) {
            // weaponCursor stays at its earlier value until the first change, so the confirm key
            // may act on entry 0 before any movement.
            weaponCursor = (byte) itemList.getIndex();
            if (ownedWeapons[weaponCursor] > -1) {
                textBox.setup(new StringBuffer().append(weaponDescription(ownedWeapons[weaponCursor])).append(weaponStats((int) ownedWeapons[weaponCursor])).toString(), 30, 214, 254, 184, 75, -2,
                        0, 0);
                textBox.open();
            } else {
                textBox.reset();
            }
        }
        // Equipping an empty slot is ignored; weaponChanged tells other code that the hero's
        // weapon was replaced.
        if (KeyState.isPressedOnce(0x40020 | 0x10000)) {
            if (ownedWeapons[weaponCursor] > -1) {
                canvas.hero.equipWeapon((int) ownedWeapons[weaponCursor]);
                weaponChanged = true;
            }
        } else if (KeyState.isPressedOnce(131072)) {
            // The back key returns to the store when the screen was entered from it, otherwise it
            // leaves the screen.
            if (openedFromStore) {
                backToStore();
            } else {
                exitScreen();
            }
        }
    }

    /**
     * Draws two stacked slots 70 pixels apart, each with an icon and an inner 27 by 27 grid.
     */
    private void drawDualSlots(int x, int y, int iconBase) {
        // 选中的格子隔帧闪烁红框
        if (GameCanvas.frameCounter % 2 == 1 && highlightOn) {
            this.canvas.graphics.setColor(255, 0, 0);
            this.canvas.graphics.fillRect(x - 1, y - 1 + highlightRow * 70, 45, 35);
        }
        for (int row = 0; row < 2; row++) {
            drawGrid(x, y + row * 70, 41, 31, 1, 1, 31, 41, 13799758);
            // Icon numbers count down by 2 per row: iconBase 0 draws icon 21 in row 0 and icon 19
            // in row 1.
            this.canvas.drawIcon(21 - iconBase - row * 2, x + 4, y + 20 + row * 70, 20, 0);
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
}
