/*
 * Runs the item, crafting and text-message offer screens. It moves the shared ItemList cursor onto
 * chosen bag entries, checks and takes crafting ingredients from two item lists, steps a
 * confirm-and-apply flow for using an item on the battle hero, and builds the offer texts. Bag
 * order lives in bagCounts, whose entries index bagItems rows whose first byte is the item type.
 * Item totals are the sum of itemStats columns 4 and 5, which buy takes from list 0 and list 1
 * respectively. Results reach the player through setTextPages and showDialog, and other code reads
 * them from craftTimer, addResult and purchased.
 */
package unnamed;

public class GameConfig implements GameConstants
{
    SaveState data;
    GameCanvas canvas;
    ItemList menu;
    TextBox dialog;
    byte[][] hitboxTable = new byte[][] { { 6, 0, -50, -50 }, { 6, 3, 33, -50 }, { 8, 0, -31, -50 }, { 8, 0, 1, -50 }, { 8, 1, -31, -18 }, { 8, 1, 1, -18 }, { 7, 0, -6, -18 }, { 3, 0, -30, -40 }, { 5, 0, -21, 8 } };
    boolean busy = false;
    static byte baseCount;
    /**
     * Static, so every instance shares it; it selects the activeSlots block and the area limit in
     * resetDelay.
     */
    static byte area;
    final String[] itemNames;
    short[][] itemStats;
    byte[] itemIds2;
    private byte[][][] activeSlots;
    boolean purchased;
    byte areaIndex;
    private ItemList craftCursor;
    private byte actionIndex;
    private boolean blink;
    byte[][] bagItems;
    /**
     * Slot order of the bag; each entry indexes bagItems, and the value -127 ends the used slots.
     */
    byte[] bagCounts;
    byte addResult;
    private String[] actionNames;
    byte craftTimer;
    static short tick;
    byte[] itemIdsAlt;
    byte delay;
    int fadeDuration;
    boolean fadeActive;
    String fadeName;
    /**
     * Per menu index: row 0 holds ingredient types and row 1 the count of each needed for one
     * batch, matched by position.
     */
    final byte[][][] blendTable;
    byte[] actionTypes;
    byte[] blendData;
    /**
     * Step of the use-item flow, 0 to 3, advanced by handleUseItem and read by drawUseScreen and
     * getPrompt.
     */
    byte blendOffset;
    byte[] blendRed;
    byte[] blendGreen;
    byte blendBlue;
    
    /**
     * Scans bag slots from 1, skipping slot 0, for the first item whose type passes isTypeB, then
     * scrolls the menu so that slot shows. For example, with visibleCount 5 and a match at slot 7,
     * cursor becomes 4 and offset 3, so slot 7 is the last visible row. If the end marker comes
     * first, the menu returns to the top; if the loop runs out with neither, the menu is left as
     * it was.
     */
    void findFirstMatch() {
        int count = 0;
        for (int i = 1; i < this.bagCounts.length; ++i) {
            byte type;
            // The marker is tested before it can be used as an index into bagItems.
            if (this.bagCounts[i] == -127) {
                type = -127;
            }
            else {
                type = this.bagItems[this.bagCounts[i]][0];
            }
            // -127 marks the end of the used slots
            if (type == -127) {
                this.menu.offset = 0;
                this.menu.cursor = 0;
                return;
            }
            if (this.isTypeB(type)) {
                if (i > this.menu.visibleCount - 1) {
                    this.menu.cursor = (byte)(this.menu.visibleCount - 1);
                    this.menu.offset = (byte)(i - this.menu.cursor);
                }
                else {
                    this.menu.cursor = (byte)i;
                }
                this.blink = true;
                this.actionIndex = 1;
                return;
            }
        }
    }
    
    /**
     * For each visible ingredient row of the recipe chosen in menu, prints the held total against
     * the per-batch need. Rows are read at craftCursor.offset + i, so scrolling craftCursor shifts
     * which ingredients appear.
     */
    private void drawCosts(final int x, final int y) {
        this.craftCursor.drawRows(x, y, false, -1);
        final byte index = (byte)this.menu.getIndex();
        int sum = 0;
        int sumCount = 0;
        int sumHave = 0;
        int sumNeed = 0;
        for (int i = 0; i < this.craftCursor.visibleCount; ++i) {
            // Reset on every row, so only short rows take the warning colour.
            int color = 0;
            this.canvas.drawTextColor("x", x + 80 + 20, y + i * this.craftCursor.rowHeight, 20, color);
            final byte need = this.blendTable[index][1][this.craftCursor.offset + i];
            final byte ingredient = this.blendTable[index][0][this.craftCursor.offset + i];
            final short have = (short)(this.itemStats[mapKey(ingredient)][4] + this.itemStats[mapKey(ingredient)][5]);
            // not enough of this ingredient: draw in the warning colour
            if (have < need) {
                color = 16454658;
            }
            this.canvas.drawTextColor(new StringBuffer().append(have).append(" / ").toString(), x + 80 + 60 + 10, y + i * this.craftCursor.rowHeight, 24, color);
            this.canvas.drawTextColor(new StringBuffer().append(need).append("").toString(), x + 80 + 60 + 10, y + i * this.craftCursor.rowHeight, 20, color);
        }
    }
    
    /**
     * Crafts n batches of the recipe at the menu index. A first pass checks every ingredient
     * against need times n and stops at the first shortfall with craftTimer 2. Only when all are
     * enough is the product added to list 0; an addResult of 0 means it fit, and only then are
     * ingredients taken. A full list sets craftTimer 3 and takes nothing.
     */
    private void buy(final byte n) {
        this.craftTimer = 0;
        final int n2 = this.menu.getIndex();
        for (int i = 0; i < this.blendTable[n2][0].length; ++i) {
            final byte clr = (byte)(this.blendTable[n2][1][i] * n);
            final byte b = this.blendTable[n2][0][i];
            if ((short)(this.itemStats[mapKey(b)][4] + this.itemStats[mapKey(b)][5]) < clr) {
                this.craftTimer = 2;
                this.setTextPages(new String[] { "材料不够哦~" }, 100, 100);
                break;
            }
        }
        if (this.craftTimer == 0) {
            // The product type comes from itemStats column 0, indexed directly by itemIdsAlt,
            // while its name below is looked up through mapKey.
            this.addItem((byte)0, (byte)this.itemStats[this.itemIdsAlt[n2]][0], (short)n, false);
            if (this.addResult == 0) {
                this.setTextPages(this.canvas.wrapText(new StringBuffer().append("获得：").append(this.itemNames[mapKey(this.itemIdsAlt[n2])]).append("x").append(n).toString(), 190), 100, 100);
                // take the ingredients from the bag first, the rest from storage
                for (int j = 0; j < this.blendTable[n2][0].length; ++j) {
                    // Example: need 3 and n 2 give 6; with 4 held in column 4, 4 come from list 0
                    // and 2 from list 1. If column 4 is 0, list 0 is left untouched.
                    final byte clr2 = (byte)(this.blendTable[n2][1][j] * n);
                    final byte type = this.blendTable[n2][0][j];
                    if (clr2 <= this.itemStats[mapKey(type)][4]) {
                        this.removeItem((byte)0, this.findItemSlot(type, (byte)0), clr2);
                    }
                    else {
                        final byte clr3 = (byte)this.itemStats[mapKey(type)][4];
                        if (clr3 > 0) {
                            this.removeItem((byte)0, this.findItemSlot(type, (byte)0), clr3);
                        }
                        this.removeItem((byte)1, this.findItemSlot(type, (byte)1), (byte)(clr2 - clr3));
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
                this.craftTimer = 3;
            }
        }
    }
    
    /**
     * Types 23 to 32 also get the equip action; actionTypes runs parallel to actionNames, giving
     * use 0, discard 1 and equip 2.
     */
    void initOptions(final byte b) {
        if (b > 22 && b < 33) {
            this.actionNames = new String[] { "使用", "装备", "丢弃" };
            this.actionTypes = new byte[] { 0, 2, 1 };
        }
        else {
            this.actionNames = new String[] { "使用", "丢弃" };
            this.actionTypes = new byte[] { 0, 1 };
        }
    }
    
    /**
     * Like findFirstMatch, but matches the exact type b and passes it to setSlot once the cursor
     * is placed.
     */
    void selectKey(final byte b) {
        for (int i = 1; i < this.bagCounts.length; ++i) {
            if (this.bagCounts[i] == -127) {
                this.menu.offset = 0;
                this.menu.cursor = 0;
                return;
            }
            if (b == this.bagItems[this.bagCounts[i]][0]) {
                if (i > this.menu.visibleCount - 1) {
                    this.menu.cursor = (byte)(this.menu.visibleCount - 1);
                    this.menu.offset = (byte)(i - this.menu.cursor);
                }
                else {
                    this.menu.cursor = (byte)i;
                }
                this.setSlot(b);
                return;
            }
        }
    }
    
    /**
     * Finds the first entry of the current area's slots with column 4 equal to 1 and column 2
     * equal to 0, scrolls to it as the bag searches do, and stores the resulting menu index in the
     * static baseCount. With no match, cursor and baseCount are unchanged.
     */
    void selectFlaggedItem() {
        for (int i = 0; i < this.activeSlots[GameConfig.area].length; ++i) {
            if (this.activeSlots[GameConfig.area][i][4] == 1 && this.activeSlots[GameConfig.area][i][2] == 0) {
                if (i > this.menu.visibleCount - 1) {
                    this.menu.cursor = (byte)(this.menu.visibleCount - 1);
                    this.menu.offset = (byte)(i - this.menu.cursor);
                }
                else {
                    this.menu.cursor = (byte)i;
                }
                GameConfig.baseCount = (byte)this.menu.getIndex();
                break;
            }
        }
    }
    
    /**
     * Acts only in areas 0 and 1 and when n is below 100. A nonzero delay is cleared and
     * fadeDuration set to 150 first; fadeActive is set either way.
     */
    void resetDelay(final int n) {
        if (GameConfig.area > 1) {
            return;
        }
        if (n < 100) {
            if (this.delay != 0) {
                this.fadeDuration = 150;
                this.delay = 0;
            }
            this.fadeActive = true;
        }
    }
    
    /**
     * The first key group moves steps 0 to 1 (opening the prompt), 1 to 2 (applying the effect)
     * and 2 to 3 (closing it); at step 3 it counts as an error. The second group is accepted only
     * at step 3, where it leaves through setMode. Any other held key, or a key at the wrong step,
     * shows the error dialog.
     */
    void handleUseItem() {
        boolean b = true;
        if (KeyState.isHeld(0x40020 | 0x10000)) {
            if (this.blendOffset == 0) {
                this.busy = true;
                ++this.blendOffset;
            }
            else if (this.blendOffset == 1) {
                ++this.blendOffset;
                final short n2 = this.itemStats[this.blendData[0]][6];
                byte b2 = 0;
                // Unlisted effect values leave b2 at 0, so status slot 0's timer and name are
                // used.
                switch (n2) {
                    case 32: {
                        b2 = 5;
                        this.canvas.battle.hero.stats[2] = (short)(this.canvas.battle.hero.stats[0] / 2);
                        break;
                    }
                    case 64: {
                        b2 = 6;
                        this.canvas.battle.hero.counters[2] = 60;
                        break;
                    }
                    case 128: {
                        b2 = 7;
                        // Mask 0xe0 keeps bits 5 to 7 and clears bits 0 to 4 before the new flag
                        // is set.
                        this.canvas.battle.hero.statusFlags &= 0xe0;
                        break;
                    }
                }
                this.canvas.battle.hero.statusFlags |= n2;
                this.canvas.battle.hero.statusTimers[b2] = GameConstants.statusDurations[b2];
                this.canvas.battle.hero.showStatus(GameConstants.statusNames[b2], (byte)30, (byte)1);
                // Feedback texts are indexed from type 23, the first type that initOptions gives
                // three actions.
                this.fadeName = GameConstants.feedbackTexts[this.blendData[0] - 23];
            }
            else if (this.blendOffset == 2) {
                ++this.blendOffset;
                this.busy = false;
            }
            else {
                b = false;
            }
        }
        else if (KeyState.isHeld(131072)) {
            if (this.blendOffset == 3) {
                this.setMode((byte)1, (byte)0);
            }
            else {
                b = false;
            }
        }
        else if (KeyState.isHeld(-1)) {
            b = false;
        }
        if (!b) {
            this.showDialog("操作错误！", 10, 100, 30, 120);
        }
    }
    
    /**
     * Draws the selected item with a fixed count of 1; while busy, a backdrop and the text for
     * step 1 or 2 cover the screen, and the hint follows the same blendOffset.
     */
    void drawUseScreen() {
        this.drawCaption(200);
        this.drawMenuFrame(24, 45 + this.menu.cursor * this.menu.rowHeight, 1);
        this.menu.drawRows(73, 45, true, -1);
        this.drawGrid(160, 53, 41, 32, 1, 1, 32, 41, 13799758);
        this.drawSprite(this.blendData[0], 181, 70);
        this.canvas.drawText("1", 181, 87, 17);
        this.dialog.drawLines(0);
        if (this.busy) {
            this.drawBackdrop(150);
            if (this.blendOffset == 1) {
                this.canvas.drawText("确定使用吗？", 120, 183, 17);
            }
            else if (this.blendOffset == 2) {
                this.canvas.drawText("使用成功。", 120, 173, 17);
                this.canvas.drawText(this.fadeName, 120, 193, 17);
            }
        }
        this.drawHintBox(0, 110, this.getPrompt(this.blendOffset));
        this.drawPrompt(5);
        this.drawFooter(6);
    }
    
    /**
     * One prompt per step 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    String getPrompt(final byte b) {
        return new String[] { "按５键使用。", "按５键确定。", "按５键确定。", "按右软件键返回。" }[b];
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
            array4[b4] = new StringBuffer().append(array4[b4]).append(this.itemNames[mapKey(this.itemIds2[this.blendBlue])]).toString();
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
}
