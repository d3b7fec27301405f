/*
 * Runs a paged quest list, a dice wager hall and the setup of a small tile map. The wager hall's
 * update and draw methods share subScreen, dicePhase and the cup and dice fields. The update
 * method moves dicePhase forward on key presses, while the draw method animates the cup each
 * frame, re-rolls the dice while the cup rests and shows the result once. resolveBet scores the
 * dice, pays out, awards a prize item and saves the game. The map helpers pick tile and spawn
 * tables by currentMap and entrance, then shift the origin so the player's tile lands at a fixed
 * screen point.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
    GameCanvas canvas;
    /**
     * Starting cash; the wager hall checks it against the minimum stake of 100 before any bet is
     * taken.
     */
    int money = 400;
    ListMenu listMenu;
    TextBox textBox;
    public static byte currentMap;
    public static byte entrance;
    boolean messageShowing = false;
    static byte sceneColumn;
    static byte sceneRow;
    final String[] itemNames;
    byte speakerId;
    private boolean selectionMoved;
    final String[] clientNames;
    private byte[][][] questStates;
    /**
     * Indexed [questPage][entry]; slot 0 of an entry is its level, compared with progressLevel,
     * and slot 1 is its id, so together they index questStates.
     */
    byte[][][] questLists;
    byte questPage;
    byte[] pendingTask;
    byte progressLevel;
    byte itemOverflow;
    /**
     * Wager hall view: 0 is the menu, 1 the dice table, 2 a scrolling text box and 3 a text box
     * closed with the key mask 131072.
     */
    byte subScreen;
    /**
     * 0 wins on a dice total above 10 and 1 wins on a total below 11, as tested in resolveBet; it
     * also picks which side marker is framed.
     */
    byte betSide;
    /**
     * Dice table phase: 0 choose a side, 1 set the stake, 2 cup shaking, 3 cup rising after a win,
     * 4 cup rising after a loss.
     */
    byte dicePhase;
    byte betFocus;
    /**
     * Zero-based faces; each value is also the spriteFrames row that drawDice draws, and
     * resolveBet adds 1 to each when totalling.
     */
    byte[] diceFaces;
    Image wagerImage;
    int betAmount;
    int cupX;
    int cupY;
    int cupSpeed;
    int winStreak;
    boolean cupLanded;
    private byte indicatorMode;
    final short[][] dicePositions;
    /**
     * Row 0 is the centre landing point whose y is the fall target; rows 1 and 2 are the side
     * positions the cup jumps to in phase 2.
     */
    final short[][] cupPositions;
    final int[] highlightColors;
    byte highlightIndex;
    /**
     * Counts frames after the result message before refreshScreen runs, set to 10 when the bet is
     * resolved.
     */
    byte resultDelay;
    final byte[] prizeItems;
    int bonusCash;
    /**
     * Holds -127 when the last roll gave no prize; the draw code picks its message by testing for
     * that value.
     */
    byte prizeIndex;
    /**
     * Columns 1 to 4 of a row are passed to drawRegion as the source region; rows 0 to 5 are die
     * faces and rows 6 to 9 are the other table sprites.
     */
    short[][] spriteFrames;
    byte[][] mapTiles;
    /**
     * Each entry is {row, column} into mapTiles, indexed by entrance minus one.
     */
    byte[][] spawnPoints;
    byte tileWidth;
    byte tileHeight;
    byte rowGap;
    byte columnGap;
    short mapOriginX;
    short mapOriginY;
    short mapWidth;
    short mapHeight;
    short viewX;
    short viewY;
    byte playerRow;
    byte playerColumn;
    short eventFlags;
    static short sharedValue;
    boolean insufficientFunds;

    private void drawQuestList() {
        // The selector's y follows the cursor row, so it moves by one rowHeight per row.
        clearScreen(200);
        drawSelector(19, 45 + listMenu.cursor * listMenu.rowHeight, 0);
        listMenu.draw(60, 45, false, -1);
        // The loop stops at the end of the page or after visibleRows, whichever comes first, so a
        // short last page draws no extra icons.
        for (int row = 0; listMenu.offset + row < questLists[questPage].length && row < listMenu.visibleRows; row++) {
            // one icon per quest level
            for (int level = 0; level < questLists[questPage][listMenu.offset + row][0]; level++) {
                this.canvas.drawIcon(25, 150 + level * 8, 50 + row * listMenu.rowHeight, 20, 0);
            }
        }
        this.canvas.drawString(new StringBuffer().append("\u59d4\u6258\u4eba\uff1a").append(clientNames[questPage]).toString(), 120, 230, 17);
        // The arrows wobble by one pixel on alternate frames and are hidden at the first page and
        // at the last, which is index clientNames.length - 2.
        if (questPage != 0) {
            this.canvas.drawIcon(30, 25 - GameCanvas.frameCount % 2, 100, 24, 0);
        }
        if (questPage != clientNames.length - 2) {
            this.canvas.drawIcon(31, 215 + GameCanvas.frameCount % 2, 100, 20, 0);
        }
        drawSoftKeys(6);
    }

    private void updateQuestList() {
        if (questLists != null) {
            selectionMoved = listMenu.moveSelection();
            if (Keys.isPressed(0x40020 | 0x10000)) {
                // An entry opens screen 11 only when its level is within progressLevel and slot 4
                // of its quest state is non-zero; otherwise confirming does nothing.
                if (questLists[questPage][listMenu.getIndex()][0] <= progressLevel
                        && questStates[questLists[questPage][listMenu.getIndex()][0]][questLists[questPage][listMenu.getIndex()][1]][4] != 0) {
                    changeScreen(11);
                }
            } else if (Keys.isPressed(16400)) {
                questPage--;
                // questPage is a byte, so stepping back from page 0 gives -1, which is clamped
                // back to 0 before the list is refreshed.
                questPage = questPage < 0 ? (byte) 0 : questPage;
                refreshQuestPage();
            } else if (Keys.isPressed(32832)) {
                questPage++;
                // Clamps to the same last page that drawQuestList uses to hide its right arrow.
                questPage = questPage > clientNames.length - 2 ? (byte) (clientNames.length - 2) : questPage;
                refreshQuestPage();
            }
        }
        // Checked outside the null test, so the screen can be closed even when no quest lists are
        // loaded.
        if (Keys.isPressed(131072)) {
            closeScreen();
        }
    }

    private void drawWagerHall() {
        // Defaults to 2 each frame; the cup phases below override it to 0 or -1, and an open
        // message sets it back to 2.
        indicatorMode = 2;
        switch (subScreen) {
            case 0:
                drawSelector(19, 160 + listMenu.cursor * listMenu.rowHeight, 0);
                listMenu.draw(120, 160, false, -1);
                if (messageShowing) {
                    drawMessage(100, 30, 20, 20);
                }
                drawPanel(5);
                drawSoftKeys(29);
                break;
            case 1:
                // The seven 32-pixel tiles reach x = 239, and the clip cuts them off at 225; the
                // full-screen clip is restored straight after.
                canvas.graphics.setClip(15, 135, 210, 320);
                for (int i = 0; i < 7; i++) {
                    canvas.drawRegion(wagerImage, spriteFrames[6][1], spriteFrames[6][2], spriteFrames[6][3], spriteFrames[6][4], 0, 15 + i * 32, 135, 20);
                }
                canvas.graphics.setClip(0, 0, 240, 320);
                switch (dicePhase) {
                    case 0:
                    case 1:
                        drawDice();
                        canvas.drawRegion(wagerImage, spriteFrames[8][1], spriteFrames[8][2], spriteFrames[8][3], spriteFrames[8][4], 0, dicePositions[3][0], dicePositions[3][1], 20);
                        canvas.drawRegion(wagerImage, spriteFrames[9][1], spriteFrames[9][2], spriteFrames[9][3], spriteFrames[9][4], 0, dicePositions[4][0], dicePositions[4][1], 20);
                        if (messageShowing) {
                            // While a message is open the frame colour holds at index 1; otherwise
                            // it alternates 0 and 1 each frame to flash the chosen side.
                            highlightIndex = 1;
                        } else {
                            highlightIndex = (byte) (GameCanvas.frameCount % 2);
                        }
                        // Side markers sit at dicePositions rows 3 and 4, so betSide 0 or 1
                        // selects the frame around the matching marker.
                        drawFrame(dicePositions[betSide + 3][0] - 4, dicePositions[betSide + 3][1] - 4, 49, 51, highlightColors[highlightIndex]);
                        break;
                    case 2:
                        indicatorMode = 0;
                        // the cup drops with growing speed until it lands
                        if (cupY < cupPositions[0][1]) {
                            // cupSpeed starts at 0 and grows by 20 each frame, giving falls of 0,
                            // 20, 40 and so on, with the last step clamped to the landing y.
                            cupY = cupY + cupSpeed > cupPositions[0][1] ? (int) cupPositions[0][1] : cupY + cupSpeed;
                            cupSpeed += 20;
                            drawDice();
                        } else if (cupY == cupPositions[0][1]) {
                            // This branch runs on every frame the cup rests at the landing y, so
                            // the faces keep changing until the player confirms and resolveBet
                            // reads them.
                            rollDice();
                            cupY = cupPositions[0][1];
                            cupLanded = true;
                        }
                        canvas.drawIcon(9, 27 - GameCanvas.frameCount % 2, 170, 24, 2);
                        canvas.drawIcon(9, 213 + GameCanvas.frameCount % 2, 170, 20, 0);
                        canvas.drawRegion(wagerImage, spriteFrames[7][1], spriteFrames[7][2], spriteFrames[7][3], spriteFrames[7][4], 0, cupX, cupY, 20);
                        break;
                    case 3:
                    case 4:
                        indicatorMode = -1;
                        drawDice();
                        // the cup rises to reveal the dice
                        if (cupY > 30) {
                            // Rising reuses the accelerating speed that was reset to 0 on confirm,
                            // and is clamped so cupY reaches exactly 30, which triggers the result
                            // message once.
                            cupY = cupY - cupSpeed < 30 ? 30 : cupY - cupSpeed;
                            cupSpeed += 20;
                            canvas.drawRegion(wagerImage, spriteFrames[7][1], spriteFrames[7][2], spriteFrames[7][3], spriteFrames[7][4], 0, cupX, cupY, 20);
                            break;
                        }
                        if (cupY == 30) {
                            if (prizeIndex != -127) {
                                if (dicePhase == 3) {
                                    // bonusCash is non-zero only when itemOverflow was set after
                                    // adding the prize, and this message shows betAmount plus
                                    // bonusCash instead of naming the item.
                                    if (bonusCash != 0) {
                                        showMessage(new String[][]{{new StringBuffer().append("\u60a8\u83b7\u80dc\uff1a")
                                                .append(winStreak).append("\u6b21").toString(),
                                                "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u7269\u54c1\u88ab\u6362\u6210\u73b0\u91d1\u3002",
                                                new StringBuffer().append("\u672c\u6b21\u5171\u5f97\u73b0\u91d1\uff1a")
                                                .append(betAmount + bonusCash).toString()},
                                                {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                                    } else {
                                        showMessage(new String[][]{{new StringBuffer().append("\u8fde\u83b7\u80dc\uff1a")
                                                .append(winStreak).append("\u6b21").toString(),
                                                new StringBuffer().append("\u672c\u6b21\u5f97\u73b0\u91d1\uff1a")
                                                .append(betAmount).toString()},
                                                {new StringBuffer().append("\u83b7\u5f97\u7269\u54c1\uff1a")
                                                .append(itemNames[itemNameIndex(prizeItems[prizeIndex])]).toString()},
                                                {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                                    }
                                } else {
                                    // Loss with a prize: the message shows the lost stake and the
                                    // item, since betAmount is left unchanged on a loss.
                                    showMessage(new String[][]{{new StringBuffer().append("\u60a8\u8f93\u6389\u4e86\uff1a")
                                            .append(betAmount).toString()},
                                            {new StringBuffer().append("\u83b7\u5f97\u7269\u54c1\uff1a")
                                            .append(itemNames[itemNameIndex(prizeItems[prizeIndex])]).toString()},
                                            {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                                }
                            } else if (dicePhase == 3) {
                                showMessage(new String[][]{{new StringBuffer().append("\u8fde\u83b7\u80dc\uff1a").append(winStreak)
                                        .append("\u6b21").toString(),
                                        new StringBuffer().append("\u672c\u6b21\u5f97\u73b0\u91d1\uff1a").append(betAmount)
                                        .toString()}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                            } else {
                                showMessage(new String[][]{{new StringBuffer().append("\u60a8\u8f93\u6389\u4e86\uff1a").append(betAmount)
                                        .toString()}, {"\u6e38\u620f\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"}}, 100, 100);
                            }
                            // Setting cupY to -1 means neither the rise nor the message branch
                            // runs again, leaving only the delay countdown below.
                            cupY = -1;
                            break;
                        }
                        // The test uses the value before the decrement: from 10 it sees 10 down to
                        // 0 over eleven frames, then -1 triggers a refresh and a reset to 0, after
                        // which the refresh repeats every other frame.
                        if (resultDelay-- < 0) {
                            resultDelay = 0;
                            refreshScreen();
                        }
                        break;
                    default:
                        break;
                }
                if (messageShowing) {
                    indicatorMode = 2;
                    drawMessage(100, 50, 25, 20);
                    switch (dicePhase) {
                        case 1:
                            // The stake prompt and its up and down arrows appear only when at
                            // least 100 is available, which matches the minimum stake.
                            if (money > 99) {
                                canvas.drawString("\u60a8\u8981\u62bc\u591a\u5c11?", 80, 155, 65);
                                canvas.drawString(new StringBuffer().append("").append(betAmount).toString(), 166, 155, 65);
                                canvas.drawIcon(9, 160, 138 - GameCanvas.frameCount % 2, 36, 6);
                                canvas.drawIcon(9, 160, 160 + GameCanvas.frameCount % 2, 20, 5);
                            }
                            break;
                        default:
                            break;
                    }
                }
                drawPanel(5);
                drawSoftKeys(6);
                break;
            case 2:
                textBox.draw(0);
                // Bit 2 of scrollFlags shows the upper arrow and bit 1 the lower one.
                if ((textBox.scrollFlags & 2) > 0) {
                    canvas.drawIcon(9, 120, 140 - GameCanvas.frameCount % 2, 33, 6);
                }
                if ((textBox.scrollFlags & 1) > 0) {
                    canvas.drawIcon(9, 120, 285 + GameCanvas.frameCount % 2, 17, 5);
                }
                drawSoftKeys(6);
                break;
            case 3:
                drawSoftKeys(6);
                break;
            default:
                break;
        }
    }

    private void drawDice() {
        // dicePositions rows from 0 up are the die slots, one per entry of diceFaces.
        for (int i = 0; i < diceFaces.length; i++) {
            canvas.drawRegion(wagerImage, spriteFrames[diceFaces[i]][1], spriteFrames[diceFaces[i]][2], spriteFrames[diceFaces[i]][3], spriteFrames[diceFaces[i]][4], 0, dicePositions[i][0], dicePositions[i][1], 20);
        }
    }

    private void drawFrame(int x, int y, int width, int height, int color) {
        canvas.graphics.setColor(color);
        // The outline covers width + 1 by height + 1 pixels, as drawRect does.
        canvas.graphics.drawRect(x, y, width, height);
    }

    private void updateWagerHall() {
        switch (subScreen) {
            case 0:
                // Selection moves only while no message is open; selectionMoved otherwise keeps
                // its value from the last frame it was set.
                if (!messageShowing) {
                    selectionMoved = listMenu.moveSelection();
                }
                if (selectionMoved) {
                    selectOption(listMenu.getIndex());
                    refreshMenu();
                } else if (Keys.isPressed(0x10000 | 0x40020)) {
                    if (messageShowing) {
                        closeMessage();
                    } else if (confirmChoice(listMenu.getIndex())) {
                        switch (listMenu.getIndex()) {
                            case 0:
                                subScreen = 1;
                                winStreak = 0;
                                startWager();
                                // Starting the game loads the table image and resets the phase,
                                // and it also clears winStreak so a new visit starts with no
                                // streak bonus.
                                selectOption(5);
                                break;
                            case 1:
                                subScreen = 2;
                                textBox.setText("\u51b3\u5b9a\u597d\u62bc\u5927\u8fd8\u662f\u62bc\u5c0f\uff083-10\u4e3a\u5c0f\uff0c11-18\u4e3a\u5927\uff09\u5c31\u62ff\u94b1\u4e0b\u6ce8\u3002\u7136\u540e\u6447\u8272\u5b50\u5427\uff0c\u5f00\u7684\u70b9\u6570\u88ab\u4f60\u62bc\u5bf9\uff0c\u4f60\u5c06\u83b7\u5f97\u6210\u500d\u7684\u5956\u52b1\u3002\u5982\u679c\u6ca1\u62bc\u4e2d\uff0c\u5f88\u9057\u61be\uff0c\u4f60\u4e0b\u6ce8\u7684\u94b1\u4f1a\u88ab\u5e84\u5bb6\u6ca1\u6536\u3002\u5982\u679c\u8fde\u7eed\u8d62\u5956\u52b1\u4f1a\u6210\u500d\u589e\u52a0\u3002\u800c\u5982\u679c\u5f00\u51fa\u4e09\u4e2a\u8272\u5b50\u70b9\u6570\u4e00\u6837\uff0c\u65e0\u8bba\u8f93\u8d62\u4f60\u90fd\u4f1a\u83b7\u5f97\u4e00\u4efd\u795e\u79d8\u793c\u7269\u3002\u660e\u767d\u4e86\u5427\uff1f\u90a3\u4e48\u795d\u4f60\u597d\u8fd0\u3002",
                                        30, 150, 150, 180, 122, -2, 1, 3);
                                break;
                            case 2:
                                subScreen = 3;
                                // The dialogue index is 6 plus random(5), so a different line can
                                // be picked on each visit.
                                textBox.setText(getDialogue(speakerId, 6 + random(5)), 30, 150, 190, 180, 122, -2, 3, 0);
                                textBox.start();
                                break;
                            case 3:
                                changeScreen(16);
                                break;
                            case 4:
                                exitTo(0);
                                break;
                            default:
                                break;
                        }
                        refreshMenu();
                    }
                }
                if (Keys.isPressed(131072)) {
                    if (messageShowing) {
                        closeMessage();
                        break;
                    }
                    if (confirmChoice(-1)) {
                        exitTo(0);
                    }
                }
                break;
            case 1:
                // Each branch of this subScreen ends with break, so only one of confirm, the key
                // mask 131072 or the direction keys is handled per frame.
                if (Keys.isPressed(0x10000 | 0x40020)) {
                    switch (dicePhase) {
                        case 0:
                            if (!messageShowing) {
                                // The stake is reset to the minimum of 100 every time the player
                                // confirms a side.
                                betAmount = 100;
                                if (money < 100) {
                                    showMessage(canvas.wrapText("\u60a8\u7684\u94b1\u4e0d\u591f\u8d4c\u535a\u7684\u6700\u4f4e\u9650\u989d\u3002",
                                            190), 100, 100);
                                    insufficientFunds = true;
                                }
                                refreshScreen();
                                betFocus = 0;
                                dicePhase = 1;
                            }
                            break;
                        case 1:
                            if (messageShowing) {
                                closeMessage();
                            }
                            // The stake is taken only here, after the money check, so cancelling
                            // in phase 1 costs nothing.
                            if (money < 100) {
                                dicePhase = 0;
                                return;
                            }
                            addMoney(-betAmount);
                            dicePhase = 2;
                            // The cup starts at y 30 with zero speed, and drawWagerHall then makes
                            // it fall toward cupPositions[0].
                            cupSpeed = 0;
                            cupY = 30;
                            cupX = cupPositions[0][0];
                            break;
                        case 2:
                            // Confirming before the cup has landed does nothing; once it has, the
                            // current faces are scored and the rise starts from zero speed.
                            if (cupLanded) {
                                cupLanded = false;
                                cupSpeed = 0;
                                switch (resolveBet()) {
                                    case -127:
                                        dicePhase = 4;
                                        break;
                                    default:
                                        dicePhase = 3;
                                        break;
                                }
                                resultDelay = 10;
                            }
                            break;
                        case 3:
                        case 4:
                            if (messageShowing) {
                                closeMessage();
                                // closeMessage may leave the message showing, so the phase goes
                                // back to 0 only once it is gone.
                                if (!messageShowing) {
                                    dicePhase = 0;
                                    // When a pending task has type 3 and the streak equals its
                                    // target in slot 2, the task's slot 1 and the streak are
                                    // passed to triggerEvent.
                                    if (pendingTask != null && pendingTask[0] == 3 && winStreak == pendingTask[2]) {
                                        triggerEvent((byte) 3, new byte[]{pendingTask[1], (byte) winStreak});
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (Keys.isPressed(131072)) {
                    switch (dicePhase) {
                        case 0:
                            if (!messageShowing) {
                                subScreen = 0;
                                selectOption(listMenu.getIndex());
                                refreshMenu();
                                listMenu.offset = 0;
                                listMenu.cursor = 0;
                                // Leaving the table drops the image that startWager loaded.
                                releaseWagerImage();
                                break;
                            }
                            closeMessage();
                            break;
                        case 1:
                        case 3:
                        case 4:
                            if (messageShowing) {
                                closeMessage();
                                if (!messageShowing) {
                                    dicePhase = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Direction keys are tested in order: the key mask 8448 lowers the stake, 4100
                // raises it, then 16400 and 32832 act as left and right; holding a key repeats
                // through isRepeated with argument 5.
                if (!Keys.isPressed(8448) && !Keys.isRepeated(8448, 5)) {
                    if (!Keys.isPressed(4100) && !Keys.isRepeated(4100, 5)) {
                        if (Keys.isPressed(16400)) {
                            if (!messageShowing) {
                                switch (dicePhase) {
                                    case 0:
                                        betSide = 0;
                                        break;
                                    case 2:
                                        // In phase 2 a side key moves the cup to a side position
                                        // and re-rolls the dice; when no direction key is held and
                                        // the cup has landed, it goes back to the centre.
                                        cupX = cupPositions[1][0];
                                        cupY = cupPositions[1][1];
                                        rollDice();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (Keys.isPressed(32832)) {
                            if (!messageShowing) {
                                switch (dicePhase) {
                                    case 0:
                                        betSide = 1;
                                        break;
                                    case 2:
                                        cupX = cupPositions[2][0];
                                        cupY = cupPositions[2][1];
                                        rollDice();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (cupLanded) {
                            cupX = cupPositions[0][0];
                            cupY = cupPositions[0][1];
                        }
                        break;
                    }
                    // raise the stake by 100, wrapping back to the minimum
                    if (messageShowing && dicePhase == 1) {
                        // With money 350 and a stake of 300 the next step, 400, is over 350, so
                        // the stake goes back to 100.
                        betAmount = betAmount + 100 > money ? 100 : betAmount + 100;
                    }
                    break;
                }
                // lower the stake by 100, wrapping to all the money
                if (messageShowing && dicePhase == 1) {
                    // The wrap goes to the whole balance rather than a multiple of 100: with money
                    // 350 and a stake of 100 the stake becomes 350, and lowering again gives 250.
                    betAmount = betAmount - 100 < 100 ? money : betAmount - 100;
                }
                break;
            case 2:
                {
                    textBox.update();
                    // The rules view returns to the menu only when closeTextBox reports true; the
                    // dialogue view below returns whatever closeTextBox reports.
                    if (Keys.isPressed(131072) && closeTextBox()) {
                        subScreen = 0;
                        listMenu.offset = 0;
                        listMenu.cursor = 0;
                        selectOption(listMenu.getIndex());
                        refreshMenu();
                    }
                    break;
                }
            case 3:
                if (Keys.isPressed(131072)) {
                    closeTextBox();
                    subScreen = 0;
                    listMenu.offset = 0;
                    listMenu.cursor = 0;
                    selectOption(listMenu.getIndex());
                    refreshMenu();
                }
                break;
            default:
                break;
        }
    }

    private void rollDice() {
        for (int i = 0; i < diceFaces.length; i++) {
            // Each face is random(6), used both as a spriteFrames row and as a zero-based pip
            // value.
            diceFaces[i] = (byte) random(6);
        }
    }

    byte resolveBet() {
        byte total = 0;
        prizeIndex = -127;
        // -1 matches no face, so the first die never counts as a repeat.
        byte previous = -1;
        int repeats = 0;
        bonusCash = 0;
        for (int i = 0; i < diceFaces.length; i++) {
            total += diceFaces[i] + 1;
            // Only neighbouring dice are compared: faces {2,2,2} give 2 repeats, which equals
            // length - 1 and awards a prize, while {1,2,1} give 0.
            if (previous == diceFaces[i]) {
                repeats++;
            }
            previous = diceFaces[i];
        }
        // all dice show the same face: award a prize item
        if (repeats == diceFaces.length - 1) {
            // A prize is awarded whether the bet wins or loses; bonusCash of 10 is set only when
            // itemOverflow is non-zero after addItem.
            prizeIndex = (byte) random(prizeItems.length);
            addItem((byte) 0, prizeItems[prizeIndex], (short) 1, false);
            if (itemOverflow != 0) {
                bonusCash = 10;
            }
        }
        int result;
        // Faces {0,1,2} total 1+2+3 = 6, below 11, so side 1 wins and side 0 loses.
        if (total < 11 && betSide == 1) {
            winStreak++;
            result = -1;
            // The streak is raised first, so a stake of 100 pays 4*5*100/10 = 200 on the first
            // win, 250 on the second and 300 on the third; the payout replaces betAmount, so the
            // result message shows it.
            betAmount = (winStreak + 3) * 5 * betAmount / 10;
            // bonusCash is added only in the win branches, on top of the payout.
            addMoney(betAmount + bonusCash);
        } else if (total > 10 && betSide == 0) {
            winStreak++;
            result = -1;
            betAmount = (winStreak + 3) * 5 * betAmount / 10;
            addMoney(betAmount + bonusCash);
        } else {
            winStreak = 0;
            // -127 marks a loss for updateWagerHall, which picks dicePhase 4 from it; any other
            // return means a win and phase 3.
            result = -127;
        }
        // The game is saved after every roll, win or loss, before the result is shown.
        saveGame();
        return (byte) result;
    }

    private void startWager() {
        wagerImage = canvas.loadImage("/UI/wagerimage.thumb");
        betAmount = 0;
        dicePhase = 0;
    }

    void releaseWagerImage() {
        wagerImage = null;
    }

    private void drawQuestRecord() {
        // Shows slots 2 and 3 of the selected entry's quest state, found through the same level
        // and id pair that updateQuestList checks.
        canvas.drawString(new StringBuffer().append("\u5b8c\u6210\u6b21\u6570\uff1a")
                .append(questStates[questLists[questPage][listMenu.getIndex()][0]][questLists[questPage][listMenu.getIndex()][1]][2]).toString(), 120, 142, 33);
        canvas.drawString(new StringBuffer().append("\u5931\u8d25\u6b21\u6570\uff1a")
                .append(questStates[questLists[questPage][listMenu.getIndex()][0]][questLists[questPage][listMenu.getIndex()][1]][3]).toString(), 120, 186, 33);
        drawPanel(5);
        drawSoftKeys(6);
    }

    void loadMapTiles(byte map) {
        // Each map is a grid of rows with equal lengths, and -1 marks an empty cell; the table is
        // rebuilt on every call, and a map index outside 0 to 6 throws.
        mapTiles = (new byte[][][]{{{-1, 39, 56, 41, 26, -1, -1}, {32, 113, 34, 51, 36, 53, 6}},
                {{-1, -1, -1, 40, 9}, {-1, 36, 53, 118, 23}, {32, 113, 34, 3, -1}},
                {{-1, 38, 23, -1}, {-1, 115, 52, 5}, {32, 113, 2, -1}},
                {{-1, -1, -1, 40, 25}, {-1, 37, 38, 119, 10}, {32, 113, 34, 35, 20}},
                {{-1, -1, -1, -1, 24, 23, -1}, {32, 49, 34, 35, 116, 101, 6}},
                {{-1, 34, 3, 38, 23, -1}, {32, 113, 36, 117, 40, 25}}, {{-1, -1, -1, 20, -1}, {32, 33, 34, 115, 21}}})[map];
    }

    void loadSpawnPoints(byte map) {
        // Each entry is {row, column} and must fall inside the same map's tile grid; the entry
        // count differs per map, so entrance must be 1 up to that count.
        spawnPoints = (new byte[][][]{{{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {0, 1}, {0, 2}, {0, 3}, {0, 4}},
                {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {0, 3}, {0, 4}},
                {{2, 0}, {2, 1}, {2, 2}, {1, 1}, {1, 2}, {1, 3}, {0, 1}, {0, 2}},
                {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {1, 1}, {1, 2}, {1, 3}, {0, 3}, {0, 4}, {1, 4}},
                {{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {0, 5}, {0, 4}},
                {{1, 0}, {1, 1}, {0, 1}, {0, 2}, {1, 2}, {1, 3}, {0, 3}, {0, 4}, {1, 4}, {1, 5}},
                {{1, 0}, {1, 1}, {1, 2}, {1, 3}, {0, 3}, {1, 4}}})[map];
    }

    void initMap() {
        loadMapTiles(currentMap);
        loadSpawnPoints(currentMap);
        // The width uses row 0's length, which works only because every row of a map has the same
        // length; for example, 7 columns with a tile step of 32 give 224.
        mapWidth = (short) (mapTiles[0].length * (tileWidth + columnGap));
        mapHeight = (short) (mapTiles.length * (tileHeight + rowGap));
        // Must follow both loads, since placePlayer reads spawnPoints and the tile sizes.
        placePlayer();
    }

    void placePlayer() {
        // entrance is one-based, so entrance 1 selects the first spawn entry.
        playerRow = spawnPoints[entrance - 1][0];
        playerColumn = spawnPoints[entrance - 1][1];
        eventFlags = lookupEventFlags();
        // scroll the map so the player's tile sits at the screen anchor
        mapOriginX = (short) (80 - playerColumn * (tileWidth + columnGap));
        mapOriginY = (short) (135 - playerRow * (tileHeight + rowGap));
        // The view starts at the origin, so the first frame shows the player at the anchor.
        viewX = mapOriginX;
        viewY = mapOriginY;
    }

    short lookupEventFlags() {
        // The table is indexed by the static sceneRow and sceneColumn rather than currentMap; its
        // rows hold between 6 and 8 entries, so sceneColumn must fit within the chosen row.
        return (new short[][]{{0, 0, 0, 0, 0, 0, 0}, {1285, 6, 533, 134, 923, 3, 6},
                {512, 226, 1984, 0, 56, 162, 60, 134}, {128, 128, 784, 62, 184, 383, 512, 768},
                {128, 32, 256, 16, 32, 128, 64, 160}, {1024, 1024, 512, 512, 32, 648}})[sceneRow][sceneColumn];
    }
}
