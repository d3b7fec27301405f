/*
 * Runs a scrolling grid-map screen, a timed dialog box and paged text for a game canvas, with
 * shared statics tracking the dialog that is currently open. On the map, updateCursor moves a
 * target offset (startX/startY) by one cell pitch per key release, clamped to the board. drawMap
 * then eases the drawn offset (curX/curY) toward that target and paints cells, the cursor marker
 * and path markers. showDialog or showDialogLines load lines into dialogBox; tickDialog counts
 * down to nextDialogLine, which on the last line runs the follow-up actions. setTextPages,
 * drawTextPage and advanceTextPage page through detailLines, and closing the last page picks the
 * next stage from the blend flags.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GameConfig
implements
Screen {
    /*
     * paused (declared in piece 3) is consumed once by nextDialogLine: when the last dialog line
     * closes while it is set, it is cleared and the canvas shake starts.
     */
    final String[] areaNames = new String[]{"\u9ec4\u6ce5\u5c97", "\u666f\u9633\u5188", "\u5feb\u6d3b\u6797", "\u82a6\u82c7\u8361", "\u72ee\u5b50\u697c", "\u91ce\u732a\u6797", "\u9e33\u9e2f\u697c"};
    /**
     * Cell grid indexed [row][col]; -1 leaves a cell empty, bit 0x10 picks cellImages[1] over [0],
     * and bits 0x20 and 0x40 add overlay images.
     */
    byte[][] edgeData;
    /**
     * Each entry is {row, col}; entry i is drawn only while bit i of pathMask is set.
     */
    byte[][] edgeFlags;
    short curX;
    short curY;
    short boardW;
    short boardH;
    short startX;
    short startY;
    byte cursorRow2;
    byte cursorCol;
    short pathMask;
    /*
     * debugMode (declared in piece 1), despite its name, is true exactly while a dialog from
     * showDialog/showDialogLines is open; nextDialogLine clears it after the last line.
     */
    /**
     * Frames left before the open dialog advances by itself; a value of 0 or less disables the
     * countdown.
     */
    static short coinCount;
    /*
     * With tick, dialogTextY (both declared in piece 1) keeps the position values from showDialog
     * so nextDialogLine can set up later lines in the same place.
     */
    boolean failed;
    byte blendIndex;
    boolean blendRestart;
    byte price;
    byte blendSat;
    byte[] blendBright;

    void updateCursor() {
        // input is only taken once the view has caught up with its target, unless the exit keys are held
        if (KeyState.isHeld(0x40020 | 0x10000 | 0x10000 | 0x20000 | 1) || this.startX == this.curX && this.startY == this.curY) {
            // The exit keys are checked before any scroll key, so holding them ends the screen
            // without moving the map.
            if (KeyState.isHeld(0x40020 | 0x10000 | 0x10000 | 0x20000 | 1)) {
                this.canvas.mode = 1;
                this.markComplete();
            } else if (KeyState.isReleased(32832)) {
                // Clamps the target between 80 − (boardW − pitch) and 80, pitch being cellWidth +
                // baseDefense; e.g. boardW 300 and pitch 50 give a floor of −170, so −150 − 50 =
                // −200 becomes −170.
                this.startX = (short)(this.startX - (this.cellWidth + this.baseDefense) < 80 - (this.boardW - (this.cellWidth + this.baseDefense)) ? 80 - (this.boardW - (this.cellWidth + this.baseDefense)) : this.startX - (this.cellWidth + this.baseDefense));
            } else if (KeyState.isReleased(16400)) {
                this.startX = (short)(this.startX + (this.cellWidth + this.baseDefense) > 80 ? 80 : this.startX + (this.cellWidth + this.baseDefense));
            }
            // The vertical keys form a separate chain from the horizontal ones, so one call can
            // move the target one step on each axis, bounded by 135 − (boardH − pitch) and 135.
            if (KeyState.isReleased(8448)) {
                int n = 135 - (this.boardH - (this.cellHeight + this.baseDamage));
                this.startY = (short)(this.startY - (this.cellHeight + this.baseDamage) < n ? n : this.startY - (this.cellHeight + this.baseDamage));
            } else if (KeyState.isReleased(4100)) {
                this.startY = (short)(this.startY + (this.cellHeight + this.baseDamage) > 135 ? 135 : this.startY + (this.cellHeight + this.baseDamage));
            }
        }
    }

    void drawMap() {
        // scroll the view toward its target, fast when far away and slow when close
        if (this.curX != this.startX) {
            if (this.curX < this.startX) {
                this.curX = this.startX - this.curX > 20 ? (short)(this.curX + 20) : (short)(this.curX + 5);
                // The clamp stops overshoot: from curX 0 to startX 47 the steps are 20, 40, then
                // 45, and the next +5 would reach 50, so it is held at 47.
                this.curX = this.curX > this.startX ? this.startX : this.curX;
            } else {
                this.curX = this.curX - this.startX > 20 ? (short)(this.curX - 20) : (short)(this.curX - 5);
                this.curX = this.curX < this.startX ? this.startX : this.curX;
            }
        }
        if (this.curY != this.startY) {
            if (this.curY < this.startY) {
                // Vertical easing uses steps of 11 and 3 instead of 20 and 5, again clamped to the
                // target.
                this.curY = this.startY - this.curY > 11 ? (short)(this.curY + 11) : (short)(this.curY + 3);
                this.curY = this.curY > this.startY ? this.startY : this.curY;
            } else {
                this.curY = this.curY - this.startY > 11 ? (short)(this.curY - 11) : (short)(this.curY - 3);
                this.curY = this.curY < this.startY ? this.startY : this.curY;
            }
        }
        this.canvas.drawMenuBackground(15455632);
        short[][] sArray = new short[][]{{21, 37}, {113, 53}, {100, 200}};
        for (int i = 0; i < sArray.length; ++i) {
            this.canvas.drawImageAt(this.iconImages[i], sArray[i][0], sArray[i][1], 20, 0);
        }
        // x is (240 − 3·20)/2 = 90, centering a three-character area name at 20 pixels per
        // character; mapId must be a valid index into areaNames.
        this.canvas.drawText(this.areaNames[mapId], (240 - 3 * 20) / 2, 8, 20);
        this.drawFooter(6);
        // Grid drawing is clipped to the board window; the clip is set back to the full 240×320
        // screen before the legend is drawn.
        this.canvas.graphics.setClip(17, 33, 206, this.clipHeight);
        for (int i = 0; i < this.edgeData.length; ++i) {
            for (int j = 0; j < this.edgeData[i].length; ++j) {
                if (this.edgeData[i][j] == -1) continue;
                // A cell's position is the scroll offset plus its index times the pitch; e.g. curX
                // −30, column 2 and pitch 50 give x = 70.
                this.canvas.drawImageAt(this.cellImages[(this.edgeData[i][j] & 0x10) != 0 ? 1 : 0], this.curX + j * (this.cellWidth + this.baseDefense), this.curY + i * (this.cellHeight + this.baseDamage), 20, 0);
                if ((this.edgeData[i][j] & 0x20) != 0) {
                    this.canvas.drawImageAt(this.cellImages[2], this.curX + j * (this.cellWidth + this.baseDefense) + this.cellWidth + 2, this.curY + i * (this.cellHeight + this.baseDamage) + (this.cellHeight >> 1), 6, 0);
                }
                if ((this.edgeData[i][j] & 0x40) == 0) continue;
                this.canvas.drawImageAt(this.cellImages[3], this.curX + j * (this.cellWidth + this.baseDefense) + (this.cellWidth >> 1), this.curY + i * (this.cellHeight + this.baseDamage), 33, 0);
            }
        }
        // frameCounter/5 alternates every five frames, so the cursor marker and the path markers
        // blink in turn rather than together.
        if (GameCanvas.frameCounter / 5 % 2 == 1) {
            this.canvas.drawImageAt(this.iconImages[3], this.curX + this.cursorCol * (this.cellWidth + this.baseDefense) + (this.cellWidth >> 1), this.curY + this.cursorRow2 * (this.cellHeight + this.baseDamage) + (this.cellHeight >> 1) - 10, 3, 0);
        } else if (GameCanvas.frameCounter / 5 % 2 == 0) {
            for (int i = 0; i < this.edgeFlags.length; ++i) {
                if ((this.pathMask & 1 << i) == 0) continue;
                // The row (element 0) scales with the vertical pitch and the column (element 1)
                // with the horizontal pitch.
                byte by = this.edgeFlags[i][0];
                byte by2 = this.edgeFlags[i][1];
                this.canvas.drawImageAt(this.iconImages[4], this.curX + by2 * (this.cellWidth + this.baseDefense) + (this.cellWidth >> 1), this.curY + by * (this.cellHeight + this.baseDamage) + (this.cellHeight >> 1), 3, 0);
            }
        }
        this.canvas.graphics.setClip(0, 0, 240, 320);
        // The legend pairs the same two icons used on the grid for the cursor and the path markers
        // with their labels.
        this.canvas.drawImageAt(this.iconImages[3], 30, 290, 36, 0);
        this.canvas.drawImageAt(this.iconImages[4], 130, 290, 36, 0);
        this.canvas.drawText("\u73a9\u5bb6", 60, 290, 36);
        this.canvas.drawText("\u76ee\u6807", 160, 290, 36);
    }

    /**
     * Wraps one string as a one-line dialog. n is the auto-advance countdown in ticks (−1 waits
     * indefinitely), n2 the backdrop y, and n3 and n4 go to dialogBox.setText.
     */
    void showDialog(String string, int n, int n2, int n3, int n4) {
        GameConfig.dialogLines = new String[]{string};
        lineIndex = (byte)0;
        this.dialogBox.setText(dialogLines[lineIndex], n3, n4, n4, 160, 3 * 22, -2, 1, 2);
        debugMode = true;
        dialogY = (short)n2;
        tick = (short)n3;
        dialogTextY = (short)n4;
        coinCount = (short)n;
    }

    /**
     * stringArray must hold at least one line, since index 0 is set up at once.
     */
    void showDialogLines(String[] stringArray, int n, int n2, int n3, int n4) {
        GameConfig.dialogLines = stringArray;
        lineIndex = (byte)0;
        this.dialogBox.setText(dialogLines[lineIndex], n3, n4, n4, 160, 3 * 22, -2, 1, 2);
        debugMode = true;
        dialogY = (short)n2;
        tick = (short)n3;
        dialogTextY = (short)n4;
        coinCount = (short)n;
    }

    void tickDialog() {
        if (debugMode) {
            this.dialogBox.handleKeys();
            // The pre-decrement fires on the n-th tick, e.g. n = 3 advances on the third call.
            // nextDialogLine never resets the counter, so only the first line advances by itself.
            if (coinCount > 0 && -- coinCount < 1) {
                this.nextDialogLine();
            }
        }
    }

    /**
     * Flag bits 1 and 2 each show a sprite that shifts one pixel on alternate frames, in opposite
     * directions.
     */
    void drawDialog() {
        this.drawBackdrop(dialogY);
        this.dialogBox.drawCentered(0);
        if ((this.dialogBox.flags & 1) > 0) {
            this.canvas.drawSprite(9, 205, dialogY + 60 + GameCanvas.frameCounter % 2, 20, 5);
        }
        if ((this.dialogBox.flags & 2) > 0) {
            this.canvas.drawSprite(9, 205, dialogY + 40 - GameCanvas.frameCounter % 2, 36, 6);
        }
    }

    void nextDialogLine() {
        if (++lineIndex < dialogLines.length) {
            // Later lines reuse the stored tick and dialogTextY, so they appear where the first
            // one did.
            this.dialogBox.setText(dialogLines[lineIndex], tick, dialogTextY, dialogTextY, 160, 3 * 22, -2, 1, 2);
        } else {
            debugMode = false;
            if (paused) {
                paused = false;
                this.canvas.startShake();
            }
            if (this.tipActive) {
                // finishTip runs before dialogBox.clear, and only when tipActive is set.
                this.finishTip(this.currentTip);
            }
            this.dialogBox.clear();
        }
    }

    /**
     * Splits n into hundreds, tens and ones, e.g. 347 gives 3, 4, 7; values of 1000 or more leave
     * digits[0] above 9, e.g. 1234 gives 12.
     */
    void setDigits(int n) {
        this.digits[0] = (byte)(n / 100);
        this.digits[1] = (byte)((n - this.digits[0] * 100) / 10);
        this.digits[2] = (byte)(n % 10);
    }

    /**
     * Draws the line twice, first shifted one pixel (right when vertical, since n == n3, otherwise
     * down) in one color, then unshifted in another on top.
     */
    private void drawShadowLine(int n, int n2, int n3, int n4) {
        this.canvas.graphics.setColor(9982251);
        if (n == n3) {
            this.canvas.graphics.drawLine(n + 1, n2, n3 + 1, n4);
        } else {
            this.canvas.graphics.drawLine(n, n2 + 1, n3, n4 + 1);
        }
        this.canvas.graphics.setColor(16773052);
        this.canvas.graphics.drawLine(n, n2, n3, n4);
    }

    /**
     * n,n2 is the origin, n3×n4 the size, n5 rows of height n7, n6 columns of width n8, and n9 a
     * fill color or −1 for none. There are n6 + 1 vertical lines, e.g. n6 = 3 and n8 = 20 give x
     * offsets 0, 20, 40 and the closing 60.
     */
    private void drawGrid(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9) {
        int n10;
        if (n9 != -1) {
            this.canvas.graphics.setColor(n9);
            this.canvas.graphics.fillRect(n, n2, n3, n4);
        }
        for (n10 = 0; n10 < n6; ++n10) {
            this.drawShadowLine(n + n10 * n8, n2, n + n10 * n8, n2 + n4);
        }
        for (n10 = 0; n10 < n5 + 1; ++n10) {
            this.drawShadowLine(n + 1, n2 + n10 * n7, n + 1 + n3, n2 + n10 * n7);
        }
        this.drawShadowLine(n + n6 * n8, n2, n + n6 * n8, n2 + n4);
    }

    String nameOf(int n) {
        String string;
        // −127 yields a two-space blank name instead of looking up itemNames.
        if (n == -127) {
            return "  ";
        }
        string = this.itemNames[GameConfig.mapKey((byte)n)];
        return string;
    }

    /**
     * The two int arguments are unused; the single array becomes a one-page document.
     */
    void setTextPages(String[] stringArray, int n, int n2) {
        this.detailLines = new String[][]{stringArray};
        this.pageIndex = 0;
    }

    void setTextPages(String[][] stringArray, int n, int n2) {
        this.detailLines = stringArray;
        this.pageIndex = 0;
    }

    void drawTextPage(int n, int n2, int n3, int n4) {
        this.drawBackdrop(n);
        if (this.detailLines != null) {
            // A one-line page is centered at x 120, one 22-pixel row lower; longer pages start at
            // x n2 with 22-pixel spacing and anchor n4.
            if (this.detailLines[this.pageIndex].length == 1) {
                this.canvas.drawText(this.detailLines[this.pageIndex][0], 120, n + n3 + 22, 17);
            } else {
                for (int i = 0; i < this.detailLines[this.pageIndex].length; ++i) {
                    this.canvas.drawText(this.detailLines[this.pageIndex][i], n2, n + n3 + i * 22, n4);
                }
            }
        }
    }

    void enableTextInput() {
        this.busy = true;
    }

    void advanceTextPage() {
        // Closing happens when no pages are set or the last page is passed. Only one follow-up
        // runs, in the order blendDone, blendRestart, failed.
        if (this.detailLines == null || ++this.pageIndex == this.detailLines.length) {
            this.busy = false;
            this.detailLines = null;
            if (this.blendDone) {
                this.blendDone = false;
                // With bagSize 30 or more the flag is still cleared but no stage is selected;
                // otherwise blendValues needs at least nine entries, since index 8 is read.
                if (this.bagSize < 30) {
                    this.blendIndex = (byte)0;
                    this.data.groupIndex = 8;
                    this.price = this.blendValues[this.data.groupIndex];
                    this.selectStage(15);
                }
            } else if (this.blendRestart) {
                this.blendRestart = false;
                this.selectStage(16);
                this.blendBright = new byte[]{2, 3};
                this.blendSat = (byte)2;
            } else if (this.failed) {
                this.failed = false;
                this.selectStage(17);
            }
        }
    }

    void drawSkipMenu() {
        this.dialog.draw(16777215);
        if ((this.dialog.flags & 1) > 0) {
            this.canvas.drawSprite(9, 170, 284 - GameCanvas.frameCounter % 2, 17, 5);
        }
        this.canvas.drawTextColor("\u6309\uff10\u952e\u8df3\u8fc7", 120, 280, 17, 16777215);
        if ((this.dialog.flags & 2) > 0) {
            this.canvas.drawSprite(9, 70, 284 + GameCanvas.frameCounter % 2, 17, 6);
        }
    }

    void showMapMenu(String string, int n, int n2, int n3, int n4, int n5, int n6) {
        // Dropping the old reference first means the previous image is no longer held while the
        // new one loads.
        this.buttonImage = null;
        this.buttonImage = this.canvas.loadImageWithPalette("/map/village00.thumb", "/data/village.data", 25375);
        this.dialog.setText(string, n, n2, n3, n4, n5, n6, 2, 8);
        this.dialog.show();
        this.setState2(2);
    }

    void updateMenu() {
        this.dialog.handleKeys();
        if (KeyState.isHeld(1)) {
            this.canvas.enterMenu();
        }
    }

    void updateIntro() {
        if (this.canvas.loadState == 2) {
            // Runs only while loadState is 2. Step 1 sets stepCount to 10, so the next call's
            // pre-increment reaches 11 and finishes; all other counts do nothing.
            switch (++ this.canvas.stepCount) {
                case 1: {
                    this.buttonImage = null;
                    if (this.compact) {
                        this.buttonImage = this.canvas.loadImageWithPalette("/map/village00.thumb", "/data/village1.data", 25375);
                        // −1 disables auto-advance, so this dialog stays until advanced some other
                        // way.
                        this.showDialog("\u606d\u559c\u60a8\u53ef\u4ee5\u5f00\u59cb\u8fdb\u884c\u4e8c\u5468\u76ee\u3002\u53ef\u4ee5\u953b\u9020\u65b0\u7684\u6b66\u5668\u4e86\u3002", -1, 100, 30, 120);
                    } else {
                        this.buttonImage = this.canvas.loadImage("/map/village00.thumb");
                    }
                    this.canvas.stepCount = 10;
                    break;
                }
                case 11: {
                    this.dialog.clear();
                    this.setState2(0);
                    this.showTipOnce(0);
                    this.canvas.enterGame();
                    break;
                }
                default:
                    break;
            }
            this.canvas.gcAndYield();
        }
    }

    String getStoryText(int n) {
        // The array is rebuilt on each call; n must be 0 to 5 or an ArrayIndexOutOfBoundsException
        // is thrown.
        String[] stringArray = new String[]{"\u6211\u53eb\u65e0\u53cc\uff0c\u4ece\u5c0f\u5c31\u751f\u6d3b\u5728\u6881\u5c71\u811a\u4e0b\u7684\u8fd9\u4e2a\u5c0f\u6751\u5e84\u3002\u5b8b\u6c5f\u3001\u6797\u51b2\u3001\u9c81\u667a\u6df1\uff0c \u6211\u77e5\u9053\u4ed6\u4eec\u6240\u6709\u7684\u82f1\u96c4\u4e8b\u8ff9\u3002\u56e0\u4e3a\uff0c\u4ed6\u4eec\u662f\u771f\u6b63\u7684\u82f1\u96c4\u3002\u6211\u51b3\u5b9a\u8981\u953b\u70bc\u81ea\u5df1\uff01\u5e0c\u671b\u6709\u4e00\u5929\uff0c\u6211\u4e5f\u80fd\u6210\u4e3a\u65e0\u53cc\u7684\u82f1\u96c4\u3002", "\u6211\u77e5\u9053\u6211\u8fd8\u5f88\u5f31\u5c0f\uff0c\u6211\u77e5\u9053\u6211\u8fd8\u662f\u4e2a\u83dc\u9e1f\u3002\u4f46\u662f\uff0c\u6211\u9690\u9690\u611f\u89c9\u5230\u4f1a\u6709\u4e0d\u53ef\u601d\u8bae\u7684\u4e8b\u60c5\u53d1\u751f\u3002\u6240\u4ee5\uff0c\u6211\u4f1a\u7ee7\u7eed\u6218\u6597\u4e0b\u53bb\uff0c\u770b\u770b\u524d\u9762\u7684\u8def\u4e0a\u4f1a\u53d1\u751f\u4ec0\u4e48\u3002", "\u9047\u5230\u6768\u5fd7\uff0c\u6211\u9690\u7ea6\u660e\u767d\u4e86\u9ad8\u624b\u4e0e\u51e1\u4eba\u7684\u533a\u522b\u3002\u6216\u8bb8\uff0c\u6211\u8ffd\u6c42\u7684\u6b63\u662f\u4ed6\u90a3\u79cd\u5883\u754c\u3002\u6211\u8bf4\u4e0d\u51fa\u6765\u90a3\u79cd\u5883\u754c\u5177\u4f53\u4ec0\u4e48\u6837\u3002\u6240\u4ee5\uff0c\u6211\u4f1a\u7528\u6211\u7684\u53cc\u624b\u53bb\u5bfb\u6c42\u90a3\u79cd\u7f8e\u5999\u7684\u7eaf\u7cb9\u7684\u611f\u89c9\u3002", "\u7ec8\u4e8e\uff0c\u6211\u660e\u767d\u4e86\uff0c\u9664\u66b4\u5b89\u826f\u6240\u5f97\u5230\u7684\u6ee1\u8db3\u611f\u624d\u662f\u6211\u4e00\u76f4\u8ffd\u6c42\u7684\u4e1c\u897f\u3002\u53ea\u6709\u4e3a\u4e86\u4ed6\u4eba\uff0c\u4e3a\u4e86\u6b63\u4e49\uff0c\u624d\u80fd\u53d8\u5f97\u66f4\u5f3a\u3002\u800c\u6211\u53c8\u611f\u89c9\u5230\uff0c\u529b\u91cf\u8d8a\u5927\uff0c\u5c31\u4f1a\u9762\u5bf9\u8d8a\u5f3a\u7684\u654c\u4eba\u3002\u6765\u5427\uff0c\u8ba9\u6211\u7684\u5200\u628a\u6321\u5728\u524d\u9762\u7684\u90aa\u6076\u5168\u90e8\u65a9\u65ad\uff01", "\u679c\u7136\uff0c\u5728\u4e0e\u5404\u79cd\u6076\u4eba\u7684\u4e89\u6597\u4e2d\uff0c\u6211\u6e10\u6e10\u6210\u957f\u4e86\uff0c\u4ee5\u51fa\u4e4e\u6211\u81ea\u5df1\u610f\u6599\u7684\u901f\u5ea6\u5728\u6210\u957f\u3002\u6211\u60f3\u77e5\u9053\u6211\u5230\u5e95\u5230\u8fbe\u4e86\u4ec0\u4e48\u6837\u7684\u5883\u754c\u3002\u56e0\u6b64\uff0c\u6211\u51b3\u5b9a\u53bb\u627e\u6768\u5fd7\u3002\u53ea\u6709\u4ed6\uff0c\u624d\u80fd\u544a\u8bc9\u6211\u7b54\u6848\u3002", "\u6211\u6253\u8d25\u4e86\u6768\u5fd7\uff0c\u4f46\u90a3\u662f\u56e0\u4e3a\u4ed6\u4e0d\u613f\u62fc\u5f97\u4e24\u8d25\u4ff1\u4f24\u800c\u8ba9\u4e86\u6211\u4e00\u62db\u3002\u6240\u4ee5\uff0c\u6700\u540e\u53ea\u662f\u5e73\u5c40\u3002\u4e0d\u8fc7\uff0c\u6211\u8fd8\u5728\u98de\u901f\u6210\u957f\u3002\u7b49\u7740\u5427\uff0c\u6211\u8fd8\u4f1a\u7ee7\u7eed\u52aa\u529b\uff0c\u6210\u4e3a\u771f\u6b63\u8ba9\u4eba\u656c\u4f69\u7684\u6c34\u6d52\u65e0\u53cc\uff01"};
        return stringArray[n];
    }

    String[] getTipLines(int n) {
        // Each group holds one or two lines, sized for setTextPages; n must be 0 to 8.
        String[][] stringArray = new String[][]{{"\u8bf7\u6309\u65b9\u5411\u952e\u9009\u62e9\u8981\u5230\u8fbe\u7684\u5730\u65b9\uff0c\u6309\uff15\u952e\u8fdb\u5165\u3002", "\u9152\u697c\u521a\u521a\u5f00\u95e8\uff0c\u53bb\u770b\u770b\u5427\u3002\u6309\uff15\u952e\u5173\u95ed\u5bf9\u8bdd\u6846\u3002"}, {"\u5c0f\u4f19\u5b50\uff0c\u4f60\u662f\u6765\u627e\u4e8b\u60c5\u5e72\u7684\u4e48\uff1f\u90a3\u4e48\u9009\u62e9\u63a5\u53d7\u4efb\u52a1\u5c31\u884c\u4e86\u3002"}, {"\u54ce\u5440\uff0c\u4f60\u662f\u65b0\u624b\u554a\uff0c\u90a3\u4e48\u6211\u5c31\u770b\u770b\u4f60\u591f\u4e0d\u591f\u8d44\u683c\u5728\u8fd9\u91cc\u6df7\u5427\u3002", "\u6309\uff12\uff0f\uff18\u952e\u9009\u62e9\u4efb\u52a1\uff0c\u6309\uff15\u952e\u67e5\u770b\u4efb\u52a1\u3002"}, {"\u6309\uff12\u3001\uff18\u952e\u9009\u62e9\u8981\u953b\u9020\u7684\u6b66\u5668\uff0c\uff14\u3001\uff16\u952e\u7ffb\u9875\uff0c\uff15\u53f7\u952e\u786e\u5b9a\u3002"}, {"\u953b\u9020\u7684\u6b66\u5668\u53ea\u53ef\u5728\u5bb6\u4e2d\u88c5\u5907\uff0c\u4e0d\u53ef\u5728\u6218\u6597\u4e2d\u88c5\u5907\u3002"}, {"\uff14\u3001\uff16\u952e\u5207\u6362\u80cc\u5305\u4e0e\u50a8\u7269\u7bb1\u3001\uff12\u3001\uff18\u952e\u9009\u62e9\u7269\u54c1\uff0c\uff15\u952e\u786e\u5b9a\u3002"}, {"\u60f3\u5408\u6210\u66f4\u591a\u7684\u9053\u5177\uff0c\u5c31\u53bb\u6742\u8d27\u5e97\u8d2d\u4e70\u5408\u6210\u4e66\u5427\uff01", "\uff12\u3001\uff18\u952e\u5bf9\u7269\u54c1\u8fdb\u884c\u9009\u62e9\uff0c\u6309\uff15\u53f7\u952e\u5bf9\u7269\u54c1\u8fdb\u884c\u64cd\u4f5c\u3002"}, {"\uff17\u952e\u4e3a\u56de\u590d\u4f53\u529b\u9053\u5177\u5feb\u6377\u952e\uff0c\uff19\u952e\u4e3a\u56de\u590d\u5185\u529b\u9053\u5177\u5feb\u6377\u952e\u3002", "\uff12\u3001\uff18\u952e\u5bf9\u9053\u5177\u8fdb\u884c\u9009\u62e9\uff0c\u6309\uff15\u53f7\u952e\u8fdb\u884c\u66f4\u6539\u3002"}, {"\uff11\u3001\uff13\u952e\u4e3a\u6280\u80fd\u5feb\u6377\u952e\uff0c\u53ef\u5c06\u6280\u80fd\u88c5\u5907\u5728\u4efb\u4e00\u5feb\u6377\u952e\u4e0a\u3002", "\u65b9\u5411\u952e\u5bf9\u6280\u80fd\u8fdb\u884c\u9009\u62e9\uff0c\u6309\uff15\u53f7\u952e\u8fdb\u884c\u66f4\u6539\u3002"}};
        return stringArray[n];
    }
}
