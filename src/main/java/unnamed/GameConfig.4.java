/*
 * Loads the resources for a map and level, watches a sprite for crossing one of the level's exit
 * edges, and runs a small three-step selection menu. The static mapId and levelId choose rows in
 * the per-map and per-level tables: mapId indexes the offset, sprite-id and minimap tables, and
 * levelId is 1-based in checkTriggers. render, handleInput2 and updateStage all switch on
 * menuStep, which setState2 and loadImages2 set. loadImages2 must run before render shows step 0
 * or 2, because it loads buttonImage and menuImage and releaseImages clears them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The canvas field is the shared host for resource loading, drawing, key handling and the game
 * mode; every loader here calls it, so it must be set before any of them runs.
 */
public class GameConfig implements Screen {
    GameCanvas canvas;
    SaveState saveState;
    /**
     * The sprite-id and minimap-set tables have 7 rows and the offset table has 8, so only 0 to 6
     * is valid for every loader.
     */
    public static byte mapId;
    /**
     * checkTriggers reads stageTable[levelId - 1], so a value of 0 would index -1.
     */
    public static byte levelId;
    boolean finished;
    boolean active;
    /**
     * After loadTriggers, each entry is one stage of the chosen level: [0] is the row of 8-value
     * trigger groups and [1] holds five further values.
     */
    short[][][] stageTable;
    byte[][][] commandTable;
    short[][][][] animFrames;
    Image[] icons;
    Image backgroundImage;
    /**
     * checkTriggers reuses this as the hit flag for the trigger group it tested last.
     */
    boolean musicOn;
    /**
     * checkTriggers resets this to 1 on each call and overwrites it with column 7 of the trigger
     * group that fires.
     */
    byte exitDirection;
    private Image buttonImage;
    Image background;
    private Image menuImage;
    Image cursorImage;
    Image bagIcon;
    private byte menuStep;
    byte cursor2;
    /**
     * One anchor point per cursor slot. The row count (5) sets the wrap range of cursor2 in
     * handleInput2.
     */
    final short[][] cursorPositions = {{59, 176}, {171, 240}, {142, 142}, {108, 86}, {197, 86}};
    /**
     * Each row holds a spriteTable frame, the value drawMenu passes as drawRegion's sixth
     * argument, and an x and y offset from the current cursor anchor.
     */
    byte[][] hitboxTable = {{6, 0, -50, -50}, {6, 3, 33, -50}, {8, 0, -31, -50}, {8, 0, 1, -50}, {8, 1, -31, -18},
            {8, 1, 1, -18}, {7, 0, -6, -18}, {3, 0, -30, -40}, {5, 0, -21, 8}};
    byte frameIndex;
    byte armorType;
    /**
     * setState2(0) fills all six entries with -127.
     */
    private byte[] cooldowns = new byte[6];
    byte subState;
    byte state;
    private Image[] cellImages;
    private Image[] iconImages;
    static short tick;
    boolean compact;

    // Each trigger row holds groups of 8 values: target (0 = none), edge bound, range start, range end,
    // edge type (0 left, 1 right, 2 top), two further values and the exit direction.
    private void loadTriggers(byte level) {
        // The outer index is the level, so stageTable keeps only that level's stages. For example,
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
                {{4, 4, 0, 370, 0, 712, -1, -1}, {720, 370, 720, 120, 370}}}})[level];
    }

    private void loadMapData2() {
        // The start offset of each map's block in maptype.thumb, indexed by mapId.
        short[] offsets = {1, 564, 1557, 2348, 3676, 4462, 5281, 5805};
        // Only element [0] of the 4-D result is kept, so commandTable holds one 3-D block for this
        // map.
        commandTable = canvas.readByte4D("/data/maptype.thumb", offsets[mapId], 1)[0];
        animFrames = canvas.readShort4D("/data/map" + mapId + ".thumb");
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

    void loadTitleImage() {
        backgroundImage = canvas.loadImage("/map/707.thumb");
    }

    void checkTriggers(BattleSprite sprite) {
        // Triggers are only tested while the canvas is in game mode 3.
        if (canvas.gameMode != 3) {
            return;
        }
        // Both values are reset on every call, so a call that matches no group leaves musicOn
        // false and exitDirection 1.
        musicOn = false;
        exitDirection = 1;
        // The loop steps through the groups 8 values at a time. A group is only tested when the
        // sprite moves toward its edge, so standing still on an edge never fires it.
        for (int i = 0; i < stageTable[levelId-1][0].length; i += 8) {
            switch (stageTable[levelId-1][0][4 + i]) {
                case 0:
                    // Each edge allows one pixel of slack. For example, a left bound of 4 matches
                    // any x up to 5, and a right bound of 716 matches any x from 715 upward.
                    if (sprite.dirX == -1)
                        musicOn = (sprite.x <= stageTable[levelId-1][0][1 + i] + 1) & (sprite.y >= stageTable[levelId-1][0][2 + i]) & (sprite.y <=stageTable[levelId-1][0][3 + i]);
                    break;
                case 1:
                    if (sprite.dirX == 1)
                        musicOn = (sprite.x >= stageTable[levelId-1][0][1 + i] - 1) & (sprite.y >= stageTable[levelId-1][0][2 + i]) & (sprite.y <= stageTable[levelId-1][0][3 + i]);
                    break;
                case 2:
                    // The top edge tests y against the bound and checks the perpendicular range on
                    // x. For example, group {8,240,522,604,2,...} fires when the sprite moves up
                    // with y at most 241 and x between 522 and 604.
                    if (sprite.dirY == -1)
                        musicOn = (sprite.y <= stageTable[levelId-1][0][1 + i] + 1) & (sprite.x >= stageTable[levelId-1][0][2 + i]) & (sprite.x <= stageTable[levelId-1][0][3 + i]);
                    break;
            }
            if (musicOn) {
                // A hit on a group with target 0 ends the scan, so later groups are not checked
                // for this call.
                if (stageTable[levelId-1][0][i] == 0) {
                    return;
                }
                // A trigger is ignored while finished or active is set, or while hasPendingEvent()
                // reports an event.
                if (finished) {
                    return;
                }
                if (active) {
                    return;
                }
                if (hasPendingEvent()) {
                    return;
                }
                exitDirection = (byte) stageTable[levelId-1][0][i + 7];
                // setStep gets i, the offset of the matched group within the row, not the target
                // value in column 0. For example, the second group passes 8. It runs before
                // canvas.enterMenu().
                setStep(i);
                canvas.enterMenu();
                return;
            }
        }
    }

    void loadImages2() {
        // cursorImage, bagIcon and background are loaded only once and kept after that. The two
        // village images are loaded again on every call because releaseImages drops them.
        if (cursorImage == null) {
            cursorImage = canvas.loadImage("/map/system.thumb");
        }
        if (bagIcon == null) {
            bagIcon = canvas.loadImage("/map/bag.thumb");
        }
        menuImage = canvas.loadImage("/map/village01.thumb");
        // In compact mode the button backdrop is built with a palette taken from village1.data.
        if (compact) {
            buttonImage =canvas.loadImageWithPalette("/map/village00.thumb", "/data/village1.data", 25375);
        } else {
            buttonImage = canvas.loadImage("/map/village00.thumb");
        }
        if (background == null) {
            background = canvas.loadImage("/role/head.thumb");
            // The head image width is passed on to the battle view as a byte.
            canvas.battle.headWidth = (byte)background.getWidth();
        }
        // Each entry into this screen starts at the first cursor slot and menu step 0.
        cursor2 = 0;
        menuStep = 0;
    }

    void releaseImages() {
        buttonImage = null;
        menuImage = null;
    }

    void render() {
        // Steps 0 and 2 both draw buttonImage at the origin as a backdrop. Step 1 hands all
        // drawing to render2.
        switch (menuStep) {
            case 0:
                canvas.drawImageAt(buttonImage, 0, 0, 20, 0);
                drawMenu();
                canvas.drawHud();
                break;
            case 1:
                render2();
                break;
            case 2:
                canvas.drawImageAt(buttonImage, 0, 0, 20, 0);
                drawSkipMenu();
                break;
            default:
                break;
        }

    }

    /**
     * Only step 2 has per-frame logic of its own. Step 1's updates arrive through handleInput2
     * instead.
     */
    void updateStage() {
        switch (menuStep) {
            case 2:
                updateIntro();
                break;
            default:
                break;
        }
    }

    private void drawMenu() {
        // armorType toggles between 0 and 1 once every three frames and is added to most y
        // positions, so the menu bobs by one pixel.
        if (GameCanvas.frameCounter % 3 == 2) {
            armorType ^= 1;
        }
        canvas.graphics.setColor(16775137);
        // The highlight box uses row 0's offset (-50, -50). For example, with cursor2 = 1 the
        // 100×38 box starts at (121, 190 + armorType).
        canvas.graphics.fillRect(cursorPositions[cursor2][0] + hitboxTable[0][2], cursorPositions[cursor2][1] + hitboxTable[0][3] + armorType, 100, 38);
        for (int i = 0; i < hitboxTable.length - 1; i++) {
            frameIndex = hitboxTable[i][0];
            // The next-to-last row draws the frame numbered by cursor2 instead of its stored
            // frame, so this sprite changes with the selection.
            if (i == hitboxTable.length - 2) {
                frameIndex = cursor2;
            }
            canvas.drawRegion(menuImage, spriteTable[frameIndex][1], spriteTable[frameIndex][2], spriteTable[frameIndex][3], spriteTable[frameIndex][4], hitboxTable[i][1], cursorPositions[cursor2][0] + hitboxTable[i][2],
                    cursorPositions[cursor2][1] + hitboxTable[i][3] + armorType, 20);
        }
        // The last row is drawn without armorType, so it does not bob. It passes the next-to-last
        // row's column 1 (0) rather than its own. With cursor2 = 1 it lands at (150, 248).
        canvas.drawRegion(menuImage, spriteTable[hitboxTable[hitboxTable.length - 1][0]][1], spriteTable[hitboxTable[hitboxTable.length - 1][0]][2], spriteTable[hitboxTable[hitboxTable.length - 1][0]][3],
                spriteTable[hitboxTable[hitboxTable.length - 1][0]][4], hitboxTable[hitboxTable.length - 2][1], cursorPositions[cursor2][0] + hitboxTable[hitboxTable.length - 1][2],
                cursorPositions[cursor2][1] + hitboxTable[hitboxTable.length - 1][3], 20);
    }

    void handleInput2() {
        switch (menuStep) {
            case 0:
                // The else-if chain handles at most one key per call, and the confirm key is
                // checked first.
                if (KeyState.isHeld(262176)) {
                    if (handleWineStep((int)cursor2)){
                        // Slot 0 gives index -1. Confirming only goes ahead when handleWineStep
                        // accepts the slot. setState2(1) runs after selectStage, so it tests state
                        // and subState as setState left them.
                        selectStage(cursor2 - 1);
                        setState2(1);
                    }
                } else if (KeyState.isHeld(4100)) {
                    cursor2++;
                } else if (KeyState.isHeld(8448)) {
                    cursor2--;
                } else if (KeyState.isHeld(16400)) {
                    cursor2--;
                } else if (KeyState.isHeld(32832)) {
                    cursor2++;
                } else if (KeyState.isHeld(65536)) {
                    selectStage(14);
                    setState2(1);
                }else if (KeyState.isHeld(131072)) {
                    if (handleWineStep(-1)){
                        selectStage(19);
                        setState2(1);
                    }
                }
                // The cursor wraps both ways across the five slots: 5 becomes 0 and -1 becomes 4.
                cursor2 = cursor2 > cursorPositions.length - 1 ? (byte) 0 : cursor2;
                cursor2 = cursor2 < 0 ? (byte) (cursorPositions.length - 1) : cursor2;
                break;
            case 1:
                update2();
                break;
            case 2:
                updateMenu();
                break;
            default:
                break;
        }
    }

    void setState2(int step) {
        menuStep = (byte) step;
        switch (step) {
            case 0:
                // Entering step 0 puts every cooldown back at -127.
                for (int i = 0; i < cooldowns.length; i++) {
                    cooldowns[i] = -127;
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

    private void selectStage(int index) {
        // The cast to byte keeps -1 from slot 0 as -1. saveState is cleared before setState runs
        // with the same index.
        pushKey((byte) index);
        saveState = null;
        setState(index);
    }

}
