/*
 * Runs a weapon shop screen with two helper widgets. handleShopKeys reads the key state and moves
 * a four-row window over weaponIds. It refreshes attrPanel with the highlighted weapon's
 * description. A confirmed choice writes the weapon tier and screen state into the shared
 * SaveState, keeps the index and cost, then moves to stage 15. TextBox wraps text through the
 * canvas and scrolls it vertically in 22-pixel lines inside a clip area. ItemList keeps an offset
 * and cursor window over a list of strings. Both inner classes use the enclosing canvas, so canvas
 * must be set before they draw or wrap text.
 */
package unnamed;

public class GameConfig implements Screen {
    SaveState data;
    GameCanvas canvas;
    ItemList menu;
    TextBox attrPanel;
    byte[][] spriteOffsets = {{6, 0, -50, -50}, {6, 3, 33, -50}, {8, 0, -31, -50}, {8, 0, 1, -50}, {8, 1, -31, -18},
            {8, 1, 1, -18}, {7, 0, -6, -18}, {3, 0, -30, -40}, {5, 0, -21, 8}};
    boolean popupOpen = false;
    static byte sharedIndex;
    byte[] weaponIds;
    /**
     * First visible weapon row; listOffset + listCursor indexes both weaponIds and weaponCosts.
     */
    byte listOffset;
    /**
     * Row of the cursor within the four-row window, kept in 0..3.
     */
    byte listCursor;
    private boolean listChanged;
    byte subState;
    int[] gradeColors;
    String[] statNames;
    /**
     * Parallel to itemGrades: itemGrades[i] indexes gradeColors to tint itemNames[i].
     */
    final String[] itemNames;
    final byte[] itemGrades;
    static short sharedCounter;
    boolean detailPending;
    byte messageIndex;
    byte pageIndex;
    byte purchaseStep;
    byte tabIndex;
    final byte pageSize;
    /**
     * A list index below this value passes the first confirm; higher indexes get a notice instead.
     */
    byte unlockedLevel;
    byte[] weaponCosts;
    byte chosenWeapon;
    /**
     * 0 while browsing and 1 after the first confirm; a second confirm commits the purchase, while
     * cancel drops back to 0.
     */
    byte confirmStep;
    byte chosenCost;

    /**
     * Key mask 4100 moves the cursor back and 8448 moves it forward, each either held or repeated
     * every 5 ticks. The OR'd confirm mask drives a two-step purchase and 131072 cancels. Moving
     * does nothing while a popup is open or a confirmation is pending.
     */
    void handleShopKeys() {
        if (!KeyState.isHeld(4100) && !KeyState.isRepeated(4100, 5)) {
            if (!KeyState.isHeld(8448) && !KeyState.isRepeated(8448, 5)) {
                // With a popup open, confirm only closes it through cancelSelection.
                if (KeyState.isHeld(0x40020 | 0x10000)) {
                    if (popupOpen) {
                        cancelSelection();
                    } else if (confirmStep == 0) {
                        // a weapon past the unlocked level needs the previous one first
                        if (listOffset + listCursor < unlockedLevel) {
                            // The first press only arms the confirmation; nothing is bought yet.
                            confirmStep = 1;
                        } else {
                            // The wrapped notice is shown at (80, 100) and the text is paged
                            // forward, while confirmStep stays 0.
                            showNotice(canvas.wrapText("\u9700\u8981\u62e5\u6709\u4e0a\u4e00\u7ea7\u522b\u6b66\u5668\u624d\u53ef\u8d2d\u4e70\u3002",
                                    190), 80, 100);
                            advanceTextPage();
                        }
                    } else {
                        // Second confirm: both steps are reset and the shared screen state becomes
                        // 9 before the choice is recorded.
                        confirmStep = 0;
                        purchaseStep = 0;
                        data.screenState = 9;
                        chosenWeapon = (byte) (listOffset + listCursor);
                        // map the chosen weapon to its tier
                        switch (chosenWeapon) {
                            case 0:
                            case 1:
                                data.weaponTier = 0;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                data.weaponTier = 1;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                data.weaponTier = 2;
                                break;
                            case 10:
                                data.weaponTier = 3;
                                break;
                            case 11:
                                data.weaponTier = 4;
                                break;
                            // Indexes above 11 leave weaponTier at its previous value.
                            default:
                                break;
                        }
                        // Must follow the assignment of chosenWeapon, since the cost is looked up
                        // by that index.
                        chosenCost = weaponCosts[chosenWeapon];
                        selectStage(15);
                    }
                } else if (KeyState.isHeld(131072)) {
                    if (popupOpen) {
                        cancelSelection();
                    } else if (confirmStep == 0) {
                        // Cancel with nothing pending leaves the shop and returns to the menu
                        // entry currently selected.
                        enableTextInput();
                        returnToMenu(menu.getIndex());
                    } else {
                        confirmStep = 0;
                    }
                }
            } else if (!popupOpen && confirmStep == 0) {
                // Forward: the cursor walks rows 0..3, then the window scrolls, and past the last
                // full window both wrap to the top. Example with 12 weapons: offset 8 and cursor 3
                // give offset 9 > 12 - 4, so offset and cursor both become 0.
                this.listCursor++;
                if (this.listCursor > 4 - 1) {
                    this.listCursor = (byte) (4 - 1);
                    listOffset++;
                    if (listOffset > weaponIds.length - 4) {
                        this.listCursor = 0;
                        listOffset = 0;
                    }
                }
                // Marks the movement so resetCooldown runs at the end of this call.
                listChanged = true;
                // Rebuilds the side panel for the newly highlighted weapon with step -2 and mode
                // 3. Text longer than 90 / 22 = 4 lines switches the panel to looping mode 0.
                attrPanel.setText(describeWeapon(toSlot(weaponIds[listOffset + this.listCursor])), 80, 35, 75, 140, 90, -2, 3, 0);
                attrPanel.show();
            }
        } else if (!popupOpen && confirmStep == 0) {
            // Backward mirrors forward: going above row 0 scrolls up, and going above the first
            // window wraps to the last one. Example with 12 weapons: offset becomes 8 and cursor
            // 3, which is index 11.
            this.listCursor--;
            if (this.listCursor < 0) {
                this.listCursor = 0;
                listOffset--;
                if (listOffset < 0) {
                    this.listCursor = (byte) (4 - 1);
                    int length = weaponIds.length;
                    listOffset = (byte) (length - 4);
                }
            }
            listChanged = true;
            attrPanel.setText(describeWeapon(toSlot(weaponIds[listOffset + this.listCursor])), 80, 35, 75, 140, 90, -2, 3, 0);
            attrPanel.show();
        }
        if (listChanged) {
            resetCooldown();
        }
    }

    /**
     * Draws two items side by side, each name tinted by its grade colour. Below them comes one row
     * per stat name at 22-pixel spacing, with values taken from experienceTable. Only the
     * right-hand column is coloured by the comparison.
     */
    void drawComparison(byte current, byte other) {
        canvas.drawTextColor(itemNames[current], 20, 40, 0, gradeColors[itemGrades[current]]);
        canvas.drawTextColor(itemNames[other], 125, 40, 0, gradeColors[itemGrades[other]]);
        int i = 0;
        for (int row = 0; row < statNames.length; row++) {
            canvas.drawText(new StringBuffer().append(statNames[row]).append("\uff1a").toString(), 20, 70 + row * 22, 0);
            canvas.drawText(new StringBuffer().append("").append(experienceTable[current][row]).toString(), 80, 70 + row * 22, 0);
            canvas.drawText(new StringBuffer().append(statNames[row]).append("\uff1a").toString(), 125, 70 + row * 22, 0);
            // colour the other item's value by how it compares
            int color;
            // Example: current 5 and other 7 give +2 and the first colour; other 3 gives the
            // second colour; equal values draw in colour 0.
            if (experienceTable[other][row] - experienceTable[current][row] > 0) {
                color = 158715;
            } else if (experienceTable[other][row] - experienceTable[current][row] < 0) {
                color = 16454658;
            } else {
                color = 0;
            }
            canvas.drawTextColor(new StringBuffer().append("").append(experienceTable[other][row]).toString(), 185, 70 + row * 22, 0, color);
        }
    }

    /**
     * Clears detailPending first, then opens a window holding the text for messageIndex.
     */
    void showStoryMessage() {
        detailPending = false;
        openTextWindow(messageText((int) messageIndex), 20, 20, 280, 202, 260, -2);
    }

    class TextBox {
        String[] lines;
        short textX;
        short clipTop;
        short offsetY;
        short minY;
        short currentY;
        short maxY;
        short clipHeight;
        short viewHeight;
        short visibleLines;
        byte scrollMode;
        boolean shown;
        private byte topLine;
        private byte scrollStep;
        private byte baseStep;
        private byte bottomMargin;
        byte flags;

        /**
         * The wrap width is also stored as clipHeight. The y argument sets currentY, minY and maxY
         * together, so text starts at its lowest allowed position and moves up with negative
         * steps. Example: top 35 and y 75 give topLine (35 - 75) / 22 = -1 with Java truncation,
         * and height 90 gives 90 / 22 + 2 = 6 visible lines.
         */
        void setText(String text, int x, int top, int y, int wrapWidth, int height, int step, int mode, int margin) {
            lines = GameConfig.this.canvas.wrapText(text, wrapWidth);
            textX = (short) x;
            clipTop = (short) top;
            viewHeight = (short) height;
            currentY = (short) y;
            maxY = (short) y;
            minY = (short) y;
            clipHeight = (short) wrapWidth;
            scrollStep = (byte) step;
            baseStep = (byte) step;
            offsetY = 0;
            bottomMargin = (byte) margin;
            topLine = (byte) ((clipTop - currentY) / 22);
            visibleLines = (short) (viewHeight / 22 + 2);
            scrollMode = (byte) mode;
            // Mode 3 scrolls once and hides. Text taller than height / 22 lines switches to mode
            // 0, which loops back to the top.
            if (mode == 3 && lines.length > height / 22) {
                scrollMode = 0;
            }
            updateFlags();
        }

        void hide() {
            shown = false;
        }

        void show() {
            shown = true;
        }

        /**
         * After clear, draw and drawCentered skip drawing. handleKeys needs setText first, because
         * updateFlags reads lines.length.
         */
        void clear() {
            lines = null;
            shown = false;
            scrollMode = 0;
        }

        /**
         * Returns true when either scroll mask is pressed. In mode 1 each press scrolls at once:
         * 4100 by -baseStep and 8448 by +baseStep. Other modes only set the speed used by
         * automatic scrolling in draw: 4100 gives -baseStep, 8448 gives double baseStep, and no
         * key restores baseStep.
         */
        boolean handleKeys() {
            updateFlags();
            if (KeyState.isPressed(4100)) {
                if (scrollMode == 1) {
                    show();
                    scrollStep = (byte) (-1 * baseStep);
                    scroll();
                } else {
                    scrollStep = (byte) (-1 * baseStep);
                    if (!shown) {
                        show();
                    }
                }
            } else {
                if (!KeyState.isPressed(8448)) {
                    scrollStep = baseStep;
                    return false;
                }
                if (scrollMode == 1) {
                    show();
                    scrollStep = baseStep;
                    scroll();
                } else {
                    scrollStep = (byte) (2 * baseStep);
                    if (!shown) {
                        show();
                    }
                }
            }
            return true;
        }

        /**
         * Clips to a 240-wide viewport and auto-scrolls unless the mode is 1. Only line indexes
         * that exist are drawn, then the clip is reset to the full 240x320 screen.
         */
        void draw(int color) {
            if (lines != null && lines.length >= 1) {
                GameConfig.this.canvas.graphics.setClip(0, clipTop, 240, viewHeight);
                if (scrollMode != 1) {
                    scroll();
                }
                GameConfig.this.canvas.graphics.setColor(color);
                for (int line = 0; line < visibleLines; line++) {
                    if (topLine + line > -1 && topLine + line < lines.length) {
                        GameConfig.this.canvas.drawTextColor(lines[topLine + line], textX, currentY + (topLine + line) * 22, 20, color);
                    }
                }
                GameConfig.this.canvas.graphics.setClip(0, 0, 240, 320);
            }
        }

        void drawCentered(int color) {
            if (lines != null && lines.length >= 1) {
                GameConfig.this.canvas.graphics.setClip(0, clipTop, 240, viewHeight);
                if (scrollMode != 1) {
                    scroll();
                }
                GameConfig.this.canvas.graphics.setColor(color);
                // A single line is centred at x 120, one row below currentY; more lines use the
                // normal left-aligned layout.
                if (lines.length == 1) {
                    GameConfig.this.canvas.drawTextColor(lines[0], 120, currentY + 22, 17, color);
                } else {
                    for (int line = 0; line < visibleLines; line++) {
                        if (topLine + line > -1 && topLine + line < lines.length) {
                            GameConfig.this.canvas.drawTextColor(lines[topLine + line], textX, currentY + (topLine + line) * 22, 20, color);
                        }
                    }
                }
                GameConfig.this.canvas.graphics.setClip(0, 0, 240, 320);
            }
        }

        /**
         * Acts only while shown and while canvas.gameState is 3. Moving up past the last line
         * allowed by bottomMargin restarts at the top in mode 0 and hides in other modes. Example:
         * 5 lines with margin 0 trigger this once topLine exceeds 4.
         */
        private void scroll() {
            if (shown && GameConfig.this.canvas.gameState == 3) {
                if (scrollStep < 0 && topLine > lines.length - 1 - bottomMargin) {
                    if (scrollMode == 0) {
                        currentY = minY;
                        topLine = 0;
                    } else {
                        hide();
                    }
                } else {
                    currentY += scrollStep;
                    currentY = currentY > maxY ? maxY : currentY;
                    if (scrollMode == 3 && currentY <= clipTop) {
                        currentY = clipTop;
                        hide();
                    }
                    // Example: clipTop 35 and currentY -53 give (35 + 53) / 22 = 4.
                    topLine = (byte) ((clipTop - currentY) / 22);
                }
            }
        }

        // bit 0: more lines below, bit 1: scrolled away from the top
        private void updateFlags() {
            // Starts with both bits set. Bit 0 is cleared once topLine passes the last line
            // allowed by bottomMargin, and bit 1 is cleared while currentY sits at maxY.
            flags = 3;
            if (topLine > lines.length - 1 - bottomMargin && (flags & 1) > 0) {
                flags ^= 1;
            }
            if (currentY == maxY && (flags & 2) > 0) {
                flags ^= 2;
            }
        }
    }

    /**
     * Scrolling list: offset is the first visible item, cursor is the row inside the visibleCount
     * rows, and selected holds up to two marked indexes, with -1 meaning empty.
     */
    class ItemList {

        private String[] items;
        private int anchorX;
        final byte noSelection;
        final byte maxVisible;
        byte offset;
        byte cursor;
        byte visibleCount;
        byte rowHeight;
        byte moveMode;
        boolean atTop;
        boolean atBottom;
        byte[] selected;
        byte pendingIndex;

        ItemList() {
            this.maxVisible = 5;
            this.noSelection = -1;
            this.anchorX = 20;
        }

        /**
         * Entries equal to -128 get a fixed placeholder string and other bytes are named through
         * nameOf; the array length fixes the list length.
         */
        void setByteItems(byte[] idxs, int showCount, int lineH, int mode, int anchor) {
            this.items = new String[idxs.length];
            for (int i = 0; i < this.items.length; i++) {
                if (idxs[i] == -128) {
                    // unknown entry
                    this.items[i] = "\uff1f\uff1f\uff1f\uff1f\uff1f";
                } else {
                    this.items[i] = GameConfig.this.nameOf((int) idxs[i]);
                }
            }
            layout(showCount, lineH, mode, anchor);
        }

        void setItems(String[] strArr, int showCount, int lineH, int mode, int anchor) {
            this.items = strArr;
            layout(showCount, lineH, mode, anchor);
        }

        /**
         * Resets scrolling and selection. visibleCount is capped at the list length, so 3 items
         * with showCount 5 give 3 rows.
         */
        private void layout(int showCount, int lineH, int mode, int anchor) {
            this.visibleCount = (byte) (showCount > this.items.length ? this.items.length : showCount);
            this.rowHeight = (byte) lineH;
            this.moveMode = (byte) mode;
            this.offset = (byte) 0;
            this.atTop = true;
            this.atBottom = false;
            this.cursor = (byte) 0;
            this.anchorX = anchor;
            this.pendingIndex = (byte) -1;
            this.selected = new byte[]{-1, -1};
        }

        /**
         * Draws the visible rows and a red rectangle around each selected index that falls in the
         * window. It also draws animated arrows above when offset > 0 and below when the window is
         * not the last one. atTop and atBottom are set here, so they reflect the most recent draw.
         */
        void drawRows(int startX, int startY, boolean drawFrame, int color) {
            if (drawFrame) {
                drawBox(startX, startY - 1, color);
            }
            for (int i = 0; i < this.visibleCount; i++) {
                if (this.items[this.offset + i] != null) {
                    GameConfig.this.canvas.drawText(this.items[this.offset + i], startX, i * this.rowHeight + startY, this.anchorX);
                }
            }
            for (int i2 = 0; i2 < this.selected.length; i2++) {
                // Example: selected index 6 with offset 4 and 5 rows is boxed on row 2.
                if (this.selected[i2] != -1 && this.selected[i2] - this.offset >= 0 && this.selected[i2] - this.offset < this.visibleCount) {
                    GameConfig.this.canvas.graphics.setColor(255, 0, 0);
                    GameConfig.this.canvas.graphics.drawRect(startX - 50, ((this.selected[i2] - this.offset) * this.rowHeight) + startY, 100, this.rowHeight);
                }
            }
            if (this.offset == 0) {
                this.atTop = true;
            } else {
                this.atTop = false;
                GameConfig.this.canvas.drawSprite(9, startX, startY - 3 - (GameCanvas.frameCounter % 2), 33, 6);
            }
            if (this.offset == this.items.length - this.visibleCount) {
                this.atBottom = true;
            } else {
                this.atBottom = false;
                GameConfig.this.canvas.drawSprite(9, startX, (this.visibleCount * this.rowHeight) + startY + 3 + (GameCanvas.frameCounter % 2), 17, 5);
            }
        }

        /**
         * Works like drawRows but draws every row in color2 and draws no selection boxes.
         */
        void drawRowsColored(int startX, int startY, boolean drawFrame, int color, int color2) {
            if (drawFrame) {
                drawBox(startX, startY - 1, color);
            }
            for (int i = 0; i < this.visibleCount; i++) {
                if (this.items[this.offset + i] != null) {
                    GameConfig.this.canvas.drawTextColor(this.items[this.offset + i], startX, i * this.rowHeight + startY, this.anchorX, color2);
                }
            }
            if (this.offset == 0) {
                this.atTop = true;
            } else {
                this.atTop = false;
                GameConfig.this.canvas.drawSprite(9, startX, startY - 3 - (GameCanvas.frameCounter % 2), 33, 6);
            }
            if (this.offset == this.items.length - this.visibleCount) {
                this.atBottom = true;
            } else {
                this.atBottom = false;
                GameConfig.this.canvas.drawSprite(9, startX, (this.visibleCount * this.rowHeight) + startY + 3 + (GameCanvas.frameCounter % 2), 17, 5);
            }
        }

        /**
         * Row colour comes from statArr column 4: 1 picks a colour by column 2 (0 or another
         * value), 0 picks a third colour, and any other value keeps the previous row's colour.
         */
        void drawRowsStatus(int startX, int startY, byte[][] statArr) {
            int itemColor = 0;
            for (int i = 0; i < this.visibleCount; i++) {
                if (statArr[this.offset + i][4] == 1) {
                    if (statArr[this.offset + i][2] == 0) {
                        itemColor = 0;
                    } else {
                        itemColor = 170050;
                    }
                } else if (statArr[this.offset + i][4] == 0) {
                    itemColor = 11776947;
                }
                if (this.items[this.offset + i] != null) {
                    GameConfig.this.canvas.drawTextColor(this.items[this.offset + i], startX, i * this.rowHeight + startY, this.anchorX, itemColor);
                }
            }
            // For anchor 20 the arrows are shifted 50 pixels right of startX.
            if (this.anchorX == 20) {
                startX += 50;
            }
            if (this.offset == 0) {
                this.atTop = true;
            } else {
                this.atTop = false;
                GameConfig.this.canvas.drawSprite(9, startX, startY - 3 - (GameCanvas.frameCounter % 2), 33, 6);
            }
            if (this.offset == this.items.length - this.visibleCount) {
                this.atBottom = true;
            } else {
                this.atBottom = false;
                GameConfig.this.canvas.drawSprite(9, startX, (this.visibleCount * this.rowHeight) + startY + 3 + (GameCanvas.frameCounter % 2), 17, 5);
            }
        }

        /**
         * Draws a 100-pixel frame, moved left by half its width when anchor 17 centres the rows.
         */
        private void drawBox(int x, int y, int color) {
            int boxWidth = 100;
            if (this.anchorX == 17) {
                x -= boxWidth / 2;
            }
            GameConfig.this.drawGrid(x, y, boxWidth, this.visibleCount * this.rowHeight, this.visibleCount, 1, this.rowHeight, 100, color);
        }

        void setAnchor(int anchor) {
            this.anchorX = anchor;
        }

        int getIndex() {
            return this.offset + this.cursor;
        }

        /**
         * Modes 0 and 1 scroll only the window; modes 2 and 3 move the cursor first. Even modes
         * clamp at the ends and odd modes wrap. Returns whether a direction mask was held.
         */
        boolean moveSelection() {
            if (KeyState.isHeld(8448)) {
                if (this.moveMode <= 1) {
                    this.offset = (byte) (this.offset + 1);
                } else {
                    this.cursor = (byte) (this.cursor + 1);
                    if (this.cursor > this.visibleCount - 1) {
                        this.cursor = (byte) (this.visibleCount - 1);
                        this.offset = (byte) (this.offset + 1);
                    }
                }
                // Example in mode 3 with 8 items and 5 rows: offset 3 and cursor 4 become offset
                // 4, which is past 3, so both wrap to 0.
                if (this.offset > this.items.length - this.visibleCount) {
                    if (this.moveMode == 0 || this.moveMode == 2) {
                        this.offset = (byte) (this.items.length - this.visibleCount);
                    } else if (this.moveMode == 1 || this.moveMode == 3) {
                        this.cursor = (byte) 0;
                        this.offset = (byte) 0;
                    }
                }
                return true;
            } else if (KeyState.isHeld(4100)) {
                if (this.moveMode <= 1) {
                    this.offset = (byte) (this.offset - 1);
                } else {
                    this.cursor = (byte) (this.cursor - 1);
                    if (this.cursor < 0) {
                        this.cursor = (byte) 0;
                        this.offset = (byte) (this.offset - 1);
                    }
                }
                if (this.offset < 0) {
                    if (this.moveMode == 0 || this.moveMode == 2) {
                        this.offset = (byte) 0;
                    } else if (this.moveMode == 1 || this.moveMode == 3) {
                        this.offset = (byte) (this.items.length - this.visibleCount);
                        this.cursor = (byte) (this.visibleCount - 1);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * pendingIndex records the outcome: 0 means the first slot was filled, 1 the second slot,
         * and 3 that the oldest entry was replaced. The same index can be added twice.
         */
        void addSelected() {
            this.pendingIndex = (byte) 0;
            for (int i = 0; i < this.selected.length; i++) {
                if (this.selected[i] == -1) {
                    if (i == this.selected.length - 1) {
                        this.pendingIndex = (byte) 1;
                    }
                    this.selected[i] = (byte) getIndex();
                    return;
                }
            }
            // both slots taken: drop the oldest
            this.pendingIndex = (byte) 3;
            this.selected[0] = this.selected[1];
            this.selected[1] = (byte) getIndex();
        }

        /**
         * Clears only the first slot holding the current index; nothing changes if that index is
         * not selected.
         */
        void removeSelected() {
            byte idx = (byte) getIndex();
            for (int i = 0; i < this.selected.length; i++) {
                if (this.selected[i] == idx) {
                    this.selected[i] = -1;
                    return;
                }
            }
        }

        /**
         * Installs a new array, so both slots become empty and pendingIndex returns to -1.
         */
        void clearSelected() {
            this.selected = new byte[]{-1, -1};
            this.pendingIndex = (byte) -1;
        }
    }
}
