/*
 * Draws the shop, crafting and skill panels and keeps the selection state they share. Items are
 * drawn by drawSprite, which turns an item id into an animTable frame and blits its parts from
 * images. loadImages must run before any drawing, because monsterStats refers to images by index.
 * The list and menu methods read itemStats, bagItems and areaSkills, and use menu.getIndex() to
 * pick the selected entry. Quantity selection goes through battleRound and wrapIndex.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GameConfig implements Screen {
    GameGraphics canvas;

    /**
     * The funds that drawPriceList compares with the price in itemStats[effectType][2].
     */
    int gold = 400;
    ItemList menu;
    TextBox dialog;
    byte[][] hitboxTable = {
            {6, 0, -50, -50},
            {6, 3, 33, -50},

            {8, 0, -31, -50},
            {8, 0, 1, -50},

            {8, 1, -31, -18},
            {8, 1, 1, -18},
            {7, 0, -6, -18},

            {3, 0, -30, -40},
            {5, 0, -21, 8}};
    /**
     * When true, drawEquipPanel also draws a text page and, if detailLines is null, the row of
     * options.
     */
    boolean busy = false;
    static byte baseCount;
    static byte area;
    final String[] itemNames;
    /**
     * Per-item rows indexed by mapKey(id): [1] is the sell price, [2] the buy price, and [4] plus
     * [5] together give the owned count.
     */
    short[][] itemStats;
    byte[] itemIds2;
    /**
     * The first index shown by drawItemList2, which always shows four rows from here.
     */
    byte pageStart;
    byte bossPhase;
    byte closeRequested;
    String[] caption;
    Image[] images;
    final short[][][] animTable;
    byte[][][] spriteFrames;
    short[][] monsterStats;
    byte curItem;
    /**
     * The x origin of the rows in drawItemList2.
     */
    byte chanceBase;
    /**
     * The selected quantity, kept within 1..max by wrapIndex and shown by drawItemSlot.
     */
    byte battleRound;
    /**
     * Scratch value that drawSprite overwrites with the resolved frame on every call.
     */
    int battleTimer;
    /**
     * Selects the page of areaSkills, areaUnlocked and colorTable.
     */
    byte areaIndex;
    final byte[][] areaSkills;
    private byte[][] areaUnlocked;
    /**
     * Per-slot recipe: [0] holds the material ids and [1] the counts needed, at matching
     * positions.
     */
    final byte[][][] effectTable;
    byte effectType;
    private ItemList craftCursor;
    int[] colorTable;
    String[] options;
    byte[][] bagItems;
    byte[] itemIds;
    private byte actionCursor;
    static short tick;
    String[][] detailLines;
    boolean compact;
    byte detailState;
    byte blendCount;

    /**
     * i must be 0 or 1, since only two messages exist.
     */
    String getMessage(int i) {
        String[] messages = new String[] {"返回曾经那个静谧的小村子，" +
                "享受纯粹的乐趣和杀戮的爽快吧。不过，英雄是要不断挑战极限的，所以请不要过分沉溺于" +
                "欺负弱小的快感之中。", "这里是回报异常丰厚的无双难度，当然敌人也非常强大。为了那把传说中的水浒无双，请你努力面对新的挑战吧，这样你才是真正的水浒无双。"};
        return messages[i];
    }

    private void initPanel() {
        // The quest text for the current area and baseCount is wrapped to width 204.
        caption =  canvas.wrapText(getQuestText(area, baseCount), 204);
        if (compact) loadDefaultRewards();
        else loadRewards();
        // Both flags are cleared on every open, so no phase or close request carries over from the
        // last use.
        bossPhase = 0;
        closeRequested = 0;
    }

    void loadImages() {
        images = new Image[2];
        for (int i = 0; i < images.length; i ++){
            images[i] = canvas.loadImage("/role/item"+i+".thumb");
        }
        // The two thumbnails are merged with the HUD icons into one array, so indices 0 and 1 are
        // the thumbnails and 2 onward are icons[0..]. canvas.battle.hud.icons must exist before
        // this call.
        Image[] images2 = new Image[images.length + canvas.battle.hud.icons.length];
        int j = 0;
        for(j = 0; j < images.length; j ++){
            images2[j] = images[j];
        }
        // j carries on from the first loop, while i counts from 0 through the icons.
        for(int i = 0; j < images2.length; j ++){
            images2[j] = canvas.battle.hud.icons[i];
            i ++;
        }
        images = null;
        images = images2;
    }

    private void drawItemList2(){
        for (int i = 0; i < 4; i ++){
            // pageStart + 3 must be a valid index. For example, with 6 ids and pageStart 2, the
            // rows show ids 2..5.
            curItem = itemIds2[pageStart + i];
            drawSprite(curItem, chanceBase, 158 + i * 32);
            canvas.drawText(itemNames[mapKey(curItem)], chanceBase + 20, 158 + i * 32 - 7, 20);
            canvas.drawSprite(10, chanceBase + 120, 152 + i * 32, 20, 0);
            canvas.drawText("" +itemStats[mapKey(curItem)][2], chanceBase + 140, 152 + i * 32, 20);
        }
        // The up arrow appears when earlier rows exist, and the down arrow unless the page ends
        // exactly at the last id. frameCounter % 2 makes both arrows bob one pixel.
        if (pageStart != 0) canvas.drawSprite(9, 120, 135 - GameGraphics.frameCounter % 2, 17, 6);
        if (pageStart + 4 != itemIds2.length) canvas.drawSprite(9, 120, 280 + GameGraphics.frameCounter % 2, 17, 5);
    }

    // Steps the selected amount and wraps it within 1..i1; returns false when it wrapped.
    private boolean wrapIndex(int i, int i1){
        // battleRound is a byte, so the sum is narrowed. For example, with i1 = 5, battleRound 5
        // and i = 1, the value becomes 6 > 5, so it resets to 1 and the method returns false.
        battleRound += i;
        if (battleRound > i1){
            battleRound = 1;
            return false;
        } else {
            if (battleRound < 1){
                battleRound = (byte) i1;
                return false;
            }
        }
        return true;
    }

    private void drawItemSlot(byte b, int i, int i1){
        drawSprite(b,i, i1);
        canvas.drawText(itemNames[mapKey(b)], i + 20, i1 - 7, 20);
        // The quantity is drawn between the up and down arrows at x + 130.
        canvas.drawText("" +battleRound, i + 17 * 8,i1 +10, 33);
        canvas.drawSprite(9, i + 130,i1 - 12 - GameGraphics.frameCounter % 2, 36, 15 - 9);
        canvas.drawSprite(9, i + 130,i1 + 10 + GameGraphics.frameCounter % 2, 20, 15 - 10);
    }

    // Negative ids are animated sprites whose current frame is looked up in spriteFrames.
    private void drawSprite(byte id, int i, int i1){
        // -127 marks an empty slot, and nothing is drawn for it.
        if (id == -127){
            return;
        }
        battleTimer = id;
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
            battleTimer = spriteFrames[id * -1][GameGraphics.frameCounter % (spriteFrames[id * -1].length)][0];
        } else {
            // Static ids are remapped: 70 becomes 55, and any id over 59 drops by 10, so 65
            // becomes 55 as well.
            battleTimer = (battleTimer == 70) ? 55 : battleTimer;
            battleTimer = battleTimer > 59 ? (byte) (battleTimer - 10) : battleTimer;
        }
        // Entries 0 and 1 of each animTable row are skipped. Each later part names a monsterStats
        // row: [0] is the image index and [1..4] the source region. The part's own [1] is the
        // transform, and [2] and [3] are offsets from (i, i1).
        for (int j = 2; j < animTable[battleTimer].length; j++){
            canvas.drawRegion(images[monsterStats[animTable[battleTimer][j][0]][0]], monsterStats[animTable[battleTimer][j][0]][1],
                    monsterStats[animTable[battleTimer][j][0]][2],monsterStats[animTable[battleTimer][j][0]][3],monsterStats[animTable[battleTimer][j][0]][4],
                    animTable[battleTimer][j][1], i + animTable[battleTimer][j][2], i1 + animTable[battleTimer][j][3], 20);
        }
    }

    /**
     * Indexed directly by mapKey(id), so it covers keys 0..49 only.
     */
    final String getDescription(byte i){
        String[] descArray = {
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
        return descArray[i];
    }

    private void drawTooltip(byte id, int x, int y, int width, int height, int padX, int padY, int alpha, int maxLines) {
        if (id == -127){
            dialog.reset();
            return;
        }
        String desc = null;
        // Keys 50..73 have no fixed text. Their description is built from describeWeapon and
        // describeStats of toSlot(id), and every other key uses getDescription.
        if (mapKey(id) > 49 && mapKey(id) < 74){
            desc = describeWeapon(toSlot(id)) + describeStats((int) toSlot(id));
        } else {
            desc = getDescription(mapKey(id));
        }
        dialog.setup(desc, x, y, width, height, padX, padY, alpha,  maxLines);
        dialog.show();
    }

    private void drawSellInfo (){
        drawMenuFrame(24, 150 + menu.cursor * menu.rowHeight, 1);
        menu.drawRows(73, 150, true, -1);
        drawBox(160, 152, 41, 32, 1, 1, 32, 41, 13799758);
        // An empty bag slot leaves the box blank. Otherwise the selected item's sprite, owned
        // count and sell price are drawn.
        if (bagItems[menu.getIndex()] != null){
            drawSprite(itemIds[menu.getIndex()], 181, 169);
            canvas.drawText("现有:"+ bagItems[menu.getIndex()][1], 181, 186 + 22, 17);
            canvas.drawText("卖出价:" + itemStats[mapKey(bagItems[menu.getIndex()][0])][1], 181, 186, 17);
        }
    }

    private void drawEquipPanel(){
        drawCaption(200);
        drawMenuFrame(24, 45 + menu.cursor * menu.rowHeight, 1);
        menu.drawRowsColored(73, 45, true, -1, colorTable[areaIndex]);
        drawBox(160, 50, 41, 31, 1, 1, 31, 41, 13799758);
        // A skill's icon and detail lines are shown only once its areaUnlocked entry is 1.
        if (areaUnlocked[areaIndex][menu.getIndex()] == 1)
        {
            drawSprite(areaSkills[areaIndex][menu.getIndex()], 181, 66);
            dialog.drawLines(0);
        }
        canvas.drawSprite(30, 25 - GameGraphics.frameCounter % 2, 120, 24, 0);
        canvas.drawSprite(31, 215 + GameGraphics.frameCounter % 2, 120, 20, 0);
        // The page counter is 1-based, for example "2/3" when areaIndex is 1 of three pages.
        canvas.drawText((areaIndex + 1) + "/" + areaSkills.length, 180, 200, 33);

        if (busy == true){
            drawTextPage(100, 30, 20, 20);
            if (detailLines == null){
                // The option buttons sit 80 px apart, and the frame follows actionCursor.
                drawMenuFrame(50 + actionCursor * 80, 135, 2);
                for(int i = 0; i < options.length; i ++){
                    canvas.drawText(options[i], 60 + i * 80, 135, 20);
                }
            }
        }
    }

    private void drawPriceList(int x, int y){
        craftCursor.drawRows(x, y, false, -1);
        // The recipe slot comes from the skill selected on the current page. Rows are read from
        // craftCursor.offset, so the list scrolls together with craftCursor.
        byte slot = toSlot(areaSkills[areaIndex][menu.getIndex()]);
        for(int i = 0; i < craftCursor.visibleCount; i ++){
            int color = 0;
            canvas.drawText("x", x + 80 + 20, y + i * craftCursor.rowHeight, 20, color);
            byte need = effectTable[slot][1][craftCursor.offset + i];
            byte material = effectTable[slot][0][craftCursor.offset + i];
            // For example, with 3 owned against 5 needed, the row reads "3 / 5" in the warning
            // colour.
            short owned = (short) (itemStats[mapKey(material)][4] + itemStats[mapKey(material)][5]);
            // Missing materials are drawn in red
            if (owned < need){
                color = 16454658;
            }
            canvas.drawText(owned + " / ", x + 80 + 60 + 20, y + i * craftCursor.rowHeight, 24, color);
            canvas.drawText(need + "", x + 80 + 60 + 20, y + i * craftCursor.rowHeight, 20, color);
        }
        canvas.drawSprite(10, 100, 260, 20, 0);
        int priceColor;
        // The price uses the same warning colour as a missing material when gold cannot cover
        // itemStats[effectType][2].
        if (gold < itemStats[effectType][2]){
            priceColor = 16454658;
        } else {
            priceColor = 0;
        }
        canvas.drawText("" + itemStats[effectType][2], 120, 260, 20, priceColor);
    }
}
