/*
 * Runs the title intro and main menu as a state machine, with paint drawing the current state and
 * handleInput changing it, both sharing state, frameTick and choice. In state 0 each paint call
 * advances frameTick by one through a fixed timeline: two alternating scrolling strips with a
 * sprite, slide-outs, a white flash, then the backdrop pieces settling until tick 79 switches to
 * state 1 and starts looping music. A key press in state 0 jumps to that point, and another key
 * press opens the option list in state 2. From state 2, confirming either calls view.changeScreen
 * or opens one of sub-screens 3 to 8, whose drawing and input are mostly handed to view, and the
 * 131072 key returns them to state 2.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MenuScene implements GameConstants {

    GameCanvas view;
    Image spriteSheet;
    Image menuSheet;
    Image hitImage;
    /**
     * Intro clock: paint adds one per call only in state 0, and drawAnimatedBackdrop places its
     * pieces from it, so once it stops at 79 the backdrop stays on its final frame.
     */
    short frameTick;
    short animTicks;
    // 0 intro animation, 1 blinking prompt, 2 main menu, 3-8 sub-screens
    short state;
    byte maxChoice;
    /**
     * Selected option in state 2 and also the dialogRects row drawn for it, so it must stay within
     * 0..maxChoice; row 6 is the state 1 prompt instead.
     */
    byte choice;
    /**
     * Rows are chosen by the drawing code; columns 1 to 4 of a row are the four region arguments
     * passed to view.drawRegion with spriteSheet.
     */
    short[][] spriteRects = {
        {0, 0, 335, 240, 151},
        {0, 240, 335, 240, 151},
        {0, 0, 0, 216, 159},
        {0, 0, 158, 214, 163},
        {0, 333, 205, 141, 89},
        {0, 333, 294, 97, 37},
        {0, 217, 219, 117, 116},
        {0, 437, 311, 23, 24},
        {0, 455, 294, 15, 16},
        {0, 437, 298, 8, 8},
        {0, 468, 325, 6, 6},
        {0, 468, 312, 5, 4},
        {0, 308, 117, 159, 88},
        {0, 217, 117, 90, 102},
        {0, 333, 4, 103, 101},
        {0, 217, 0, 102, 117}};
    /**
     * Same layout as spriteRects, drawn from menuSheet; rows 0 to 5 belong to the options picked
     * by choice.
     */
    short[][] dialogRects = {
        {0, 0, 0, 100, 25},
        {0, 0, 77, 100, 24},
        {0, 0, 51, 102, 26},
        {0, 0, 25, 102, 26},
        {0, 0, 126, 102, 25},
        {0, 0, 101, 102, 25},
        {0, 0, 151, 125, 30}};
    /**
     * Steps by 30 and wraps to 0 on reaching 240 (0, 30, ... 210, 0); the strip is drawn at
     * -offset and 240 - offset, so at 90 the copies sit at -90 and 150 and the screen stays
     * covered.
     */
    int scrollOffset;
    // each entry: {spriteRects index, transform, x offset from 240, y}
    short[][][] fallingSpriteSpecs = {
        {{13, 0, -90, -19}, {12, 0, -140, 83}},
        {{15, 0, -102, 0}, {14, 0, -103, 117}, {13, 0, -193, 119}, {12, 0, -244, 221}}
    };
    /**
     * Read once in the constructor; when set, option 0 goes through state 8 instead of changing
     * screen directly.
     */
    boolean gameCleared;
    byte difficultyChoice;

    /**
     * Starts in state 0; when view.store0 has no records choice starts at 1 and gameCleared stays
     * false, otherwise choice keeps 0 and gameCleared comes from view.
     */
    public MenuScene(GameCanvas view) {
        this.view = view;
        this.spriteSheet = view.loadImage("/UI/m0.thumb");
        menuSheet = view.loadImage("/UI/m1.thumb");
        state = 0;
        maxChoice = 5;
        if (view.store0.count() == 0) {
            choice = 1;
            gameCleared = false;
        } else {
            gameCleared = view.isGameCleared();
        }
        hitImage = view.loadImage("/UI/hit.thumb");
    }

    void paint() {
        switch (state) {
            case 0:
                scrollOffset += 30;
                scrollOffset = (scrollOffset >= 240) ? 0 : scrollOffset;
                // Timeline by frameTick: 0-19 strip 0 with sprite 2, 20-39 strip 1 with sprite 3,
                // 40-49 each sprite leaves at 100 per tick, 50-51 both cross over the strips, 52
                // white, 53 on the backdrop.
                if (frameTick < 20) {
                    view.drawRegion(spriteSheet, spriteRects[0][1], spriteRects[0][2], spriteRects[0][3], spriteRects[0][4], 0, 240 - scrollOffset, 85, 20);
                    view.drawRegion(spriteSheet, spriteRects[0][1], spriteRects[0][2], spriteRects[0][3], spriteRects[0][4], 0, -scrollOffset, 85, 20);
                    // The sprite appears from tick 3, clipped to the band y 85..235; it sits at x
                    // -180 on tick 3 and -80 after, and its y alternates 81 and 85 every two
                    // ticks.
                    if (frameTick > 2) {
                        view.graphics.setClip(0, 85, 240, 150);
                        if (frameTick < 4) {
                            view.drawRegion(spriteSheet, spriteRects[2][1], spriteRects[2][2], spriteRects[2][3], spriteRects[2][4], 0, -180, 81 + ((frameTick / 2) % 2) * 4, 20);
                        } else {
                            view.drawRegion(spriteSheet, spriteRects[2][1], spriteRects[2][2], spriteRects[2][3], spriteRects[2][4], 0, -80, 81 + ((frameTick / 2) % 2) * 4, 20);
                        }
                        // Restores the full 240x320 clip so later drawing is not cut to the band.
                        view.graphics.setClip(0, 0, 240, 320);
                    }
                } else if (frameTick < 40) {
                    view.drawRegion(spriteSheet, spriteRects[1][1], spriteRects[1][2], spriteRects[1][3], spriteRects[1][4], 0, -scrollOffset, 85, 20);
                    view.drawRegion(spriteSheet, spriteRects[1][1], spriteRects[1][2], spriteRects[1][3], spriteRects[1][4], 0, 240 - scrollOffset, 85, 20);
                    if (frameTick > 22) {
                        view.graphics.setClip(0, 85, 240, 150);
                        if (frameTick < 24) {
                            view.drawRegion(spriteSheet, spriteRects[3][1], spriteRects[3][2], spriteRects[3][3], spriteRects[3][4], 0, 420, 81 + ((frameTick / 2) % 2) * 4, 24);
                        } else {
                            view.drawRegion(spriteSheet, spriteRects[3][1], spriteRects[3][2], spriteRects[3][3], spriteRects[3][4], 0, 320, 81 + ((frameTick / 2) % 2) * 4, 24);
                        }
                        view.graphics.setClip(0, 0, 240, 320);
                    }
                } else if (frameTick < 45) {
                    // Ticks 40-42 move sprite 2 right, x = -80 + (frameTick - 40) * 100 giving
                    // -80, 20, 120; tick 43 shows the strip alone and tick 44 draws nothing.
                    if (frameTick < 44) {
                        view.drawRegion(spriteSheet, spriteRects[0][1], spriteRects[0][2], spriteRects[0][3], spriteRects[0][4], 0, 240 - scrollOffset, 85, 20);
                        view.drawRegion(spriteSheet, spriteRects[0][1], spriteRects[0][2], spriteRects[0][3], spriteRects[0][4], 0, -scrollOffset, 85, 20);
                        if (frameTick < 43) {
                            view.graphics.setClip(0, 85, 240, 150);
                            view.drawRegion(spriteSheet, spriteRects[2][1], spriteRects[2][2], spriteRects[2][3], spriteRects[2][4], 0, -80 + (frameTick - 40) * 100, 81, 20);
                            view.graphics.setClip(0, 0, 240, 320);
                        }
                    }
                } else if (frameTick < 50) {
                    // Same pattern leftward for sprite 3: x 320, 220, 120 at ticks 45-47, strip
                    // alone at 48, nothing at 49.
                    if (frameTick < 49) {
                        view.drawRegion(spriteSheet, spriteRects[1][1], spriteRects[1][2], spriteRects[1][3], spriteRects[1][4], 0, -scrollOffset, 85, 20);
                        view.drawRegion(spriteSheet, spriteRects[1][1], spriteRects[1][2], spriteRects[1][3], spriteRects[1][4], 0, 240 - scrollOffset, 85, 20);
                        if (frameTick < 48) {
                            view.graphics.setClip(0, 85, 240, 150);
                            view.drawRegion(spriteSheet, spriteRects[3][1], spriteRects[3][2], spriteRects[3][3], spriteRects[3][4], 0, 320 - (frameTick - 45) * 100, 81, 24);
                            view.graphics.setClip(0, 0, 240, 320);
                        }
                    }
                } else if (frameTick < 53) {
                    // Ticks 50 and 51 draw both strips at x 120 while sprite 2 goes -180 to -80
                    // and sprite 3 goes 420 to 320; tick 52 fills the screen white.
                    if (frameTick < 52) {
                        view.drawRegion(spriteSheet, spriteRects[0][1], spriteRects[0][2], spriteRects[0][3], spriteRects[0][4], 0, 120, 85, 24);
                        view.drawRegion(spriteSheet, spriteRects[1][1], spriteRects[1][2], spriteRects[1][3], spriteRects[1][4], 0, 120, 85, 20);
                        view.graphics.setClip(0, 85, 240, 150);
                        view.drawRegion(spriteSheet, spriteRects[2][1], spriteRects[2][2], spriteRects[2][3], spriteRects[2][4], 0, -180 + (frameTick - 50) * 100, 81, 20);
                        view.drawRegion(spriteSheet, spriteRects[3][1], spriteRects[3][2], spriteRects[3][3], spriteRects[3][4], 0, 420 - (frameTick - 50) * 100, 81, 24);
                        view.graphics.setClip(0, 0, 240, 320);
                    } else {
                        view.graphics.setColor(0xffffff);
                        view.graphics.fillRect(0, 0, 240, 320);
                    }
                } else {
                    drawAnimatedBackdrop();
                }
                frameTick++;
                // 79 is the last intro tick; the key handler also jumps straight to 79 so
                // drawAnimatedBackdrop shows its final positions.
                if (frameTick == 79) {
                    state = 1;
                    view.musicPlayer.playLoop();
                }
                break;
            case 1:
                drawAnimatedBackdrop();
                // The prompt shows for five frameCounter values, then hides for five.
                if ((GameCanvas.frameCounter / 5) % 2 == 0) {
                    view.drawRegion(menuSheet, dialogRects[6][1], dialogRects[6][2], dialogRects[6][3], dialogRects[6][4], 0, 120, 250, 3);
                }
                break;
            case 2:
                drawAnimatedBackdrop();
                view.drawRegion(menuSheet, dialogRects[choice][1], dialogRects[choice][2], dialogRects[choice][3], dialogRects[choice][4], 0, 120, 250, 3);
                // The two markers move outward one pixel on odd frameCounter values: left 50 to
                // 49, right 190 to 191.
                view.drawSprite(9, 50 - GameCanvas.frameCounter % 2, 250, 10, 2);
                view.drawSprite(9, 190 + GameCanvas.frameCounter % 2, 250, 6, 0);
                break;
            case 3:
                // Prompt wrapped at width 200; confirming in state 3 changes screen like option 0.
                String[] restartLines = view.wrapText("重新开始游戏将会清除旧存档，确定重新开始吗？", 200);
                view.drawMenuList(restartLines);
                break;
            case 4:
                view.drawSoundMenu();
                break;
            case 5:
                view.drawHelpPage();
                break;
            case 6:
                view.drawServicePage();
                break;
            case 7:
                String[] exitLines = view.wrapText("请随时关注水浒无双系列，更多精彩内容将在《水浒无双苍龙》继续呈现。|现在是否退出？", 200);
                view.drawMenuList(exitLines);
                break;
            case 8:
                view.drawDifficultyMenu(difficultyChoice);
                break;
        }
    }

    /**
     * Handles at most one key group per call, tested in order: any key in states 0 and 1, the
     * confirm mask, the 0x4010|0x8040 mask, the 0x1004|0x2100 mask, then 131072; a state with no
     * case in that group ignores it.
     */
    void handleInput() {
        // Same transition as the end of state 0 in paint, music start included.
        if (state == 0 && KeyState.lastPressed != 0) {
            frameTick = 79;
            state = 1;
            view.musicPlayer.playLoop();
        } else if (state == 1 && KeyState.lastPressed != 0) {
            state = 2;
        } else if ((KeyState.wasPressed(0x40020 | 0x10000))) {
            switch (state) {
                case 2:
                    // Option 0 changes screen or opens state 8; options 1 to 5 open states 3 to 7,
                    // with help text and the service page set up through view before they are
                    // painted.
                    switch (choice) {
                        case 0:
                            // With gameCleared set, option 0 asks for confirmation in state 8,
                            // defaulting to difficultyChoice 1.
                            if (gameCleared) {
                                state = 8;
                                difficultyChoice = 1;
                            } else {
                                view.changeScreen((byte) 2);
                            }
                            break;
                        case 1:
                            state = 3;
                            break;
                        case 2:
                            state = 4;
                            break;
                        case 3:
                            state = 5;
                            view.loadHelpText();
                            break;
                        case 4:
                            state = 6;
                            view.setupServicePage();
                            break;
                        case 5:
                            state = 7;
                            break;
                    }
                    break;
                case 3:
                    view.changeScreen((byte) 2);
                    break;
                case 7:
                    view.stop();
                    break;
                case 8:
                    // The confirm screen's choice sets hard mode before the screen change.
                    view.hardMode = difficultyChoice == 1;
                    view.changeScreen((byte) 2);
                    break;
            }
        } else if ((KeyState.wasPressed(0x4010 | 0x8040))) {
            switch (state) {
                case 2:
                    // 16400 and 32832 are 0x4010 and 0x8040; the first steps choice down and the
                    // second up, wrapping so 0 down gives 5 and 5 up gives 0.
                    if (KeyState.wasPressed(16400)) {
                        choice = (byte) (--choice < 0 ? maxChoice : choice);
                    } else if (KeyState.wasPressed(32832)) {
                        choice = (byte) (++choice > maxChoice ? 0 : choice);
                    }
                    break;
                case 4:
                    view.handleSettingsInput();
                    break;
                case 5:
                    view.handleHelpInput();
                    break;
            }
        } else if ((KeyState.wasPressed(0x1004 | 0x2100))) {
            if (state == 5) {
                view.handleHelpInput();
            } else if (state == 6) {
                view.handleHelpInput();
            } else if (state == 8) {
                // Flips 0 and 1, so any key of this group toggles.
                difficultyChoice = (byte) (difficultyChoice == 0 ? 1 : 0);
            }
        } else if ((KeyState.wasPressed(131072))) {
            // Help and service pages also release their text through view.clearHelpText when
            // leaving.
            switch (state) {
                case 3:
                    state = 2;
                    break;
                case 4:
                    state = 2;
                    break;
                case 5:
                    state = 2;
                    view.clearHelpText();
                    break;
                case 6:
                    state = 2;
                    view.clearHelpText();
                    break;
                case 7:
                    state = 2;
                    break;
                case 8:
                    state = 2;
                    break;
            }
        }
    }

    /**
     * Drawn from tick 53 of state 0 and in states 1 and 2: fill, sprite 6 at two corners, a sprite
     * group, then pieces that appear at set ticks and hold a final frame.
     */
    void drawAnimatedBackdrop() {
        view.graphics.setColor(0xfbf7e5);
        view.graphics.fillRect(0, 0, 240, 320);
        view.drawRegion(spriteSheet, spriteRects[6][1], spriteRects[6][2], spriteRects[6][3], spriteRects[6][4], 3, 0, 0, 20);
        view.drawRegion(spriteSheet, spriteRects[6][1], spriteRects[6][2], spriteRects[6][3], spriteRects[6][4], 0, 240, 320, 40);
        if (frameTick < 55) {
            drawSprites((byte) 0);
        } else {
            drawSprites((byte) 1);
        }
        int textureIdx = 0;
        // Each piece counts its rect index down one step per two ticks, then holds: the first
        // shows 9,9,8,8,7,7 over ticks 60-65 then 7, the second 11,11,10,10,9,9 over 62-67 then 9.
        if (frameTick > 59) {
            if (frameTick < 66) {
                textureIdx = 9 - (frameTick - 60) / 2;
                view.drawRegion(spriteSheet, spriteRects[textureIdx][1],  spriteRects[textureIdx][2], spriteRects[textureIdx][3], spriteRects[textureIdx][4], 0, 35, 79, 3);
            } else {
                view.drawRegion(spriteSheet, spriteRects[7][1],  spriteRects[7][2], spriteRects[7][3], spriteRects[7][4], 0, 35, 79, 3);
            }
        }
        if (frameTick > 61) {
            if (frameTick < 68) {
                textureIdx = 11 - (frameTick - 62) / 2;
                view.drawRegion(spriteSheet, spriteRects[textureIdx][1],  spriteRects[textureIdx][2], spriteRects[textureIdx][3], spriteRects[textureIdx][4], 0, 25, 96, 3);
            } else {
                view.drawRegion(spriteSheet, spriteRects[9][1],  spriteRects[9][2], spriteRects[9][3], spriteRects[9][4], 0, 25, 96, 3);
            }
        }
        // Third piece: 11,11,10,10,9 over ticks 69-73 then 9; fourth: 9,9,8,8,7 over 74-78,
        // reaching 7 at tick 79.
        if (frameTick > 68) {
            if (frameTick < 74) {
                textureIdx = 11 - (frameTick - 69) / 2;
                view.drawRegion(spriteSheet, spriteRects[textureIdx][1],  spriteRects[textureIdx][2], spriteRects[textureIdx][3], spriteRects[textureIdx][4], 0, 65, 141, 3);
            } else {
                view.drawRegion(spriteSheet, spriteRects[9][1],  spriteRects[9][2], spriteRects[9][3], spriteRects[9][4], 0, 65, 141, 3);
            }
        }
        if (frameTick > 73) {
            if (frameTick < 79) {
                textureIdx = 9 - (frameTick - 74) / 2;
                view.drawRegion(spriteSheet, spriteRects[textureIdx][1],  spriteRects[textureIdx][2], spriteRects[textureIdx][3], spriteRects[textureIdx][4], 0, 79, 138, 3);
            } else {
                view.drawRegion(spriteSheet, spriteRects[7][1],  spriteRects[7][2], spriteRects[7][3], spriteRects[7][4], 0, 79, 138, 3);
            }
        }
        // Sprite 4 slides from the left, x -50, -10, 30 at ticks 55-57, resting at 30; sprite 5
        // slides from the right, 210, 152, 94 at ticks 57-59, resting at 95.
        if (frameTick > 54) {
            if (frameTick < 58) {
                view.drawRegion(spriteSheet, spriteRects[4][1],  spriteRects[4][2], spriteRects[4][3], spriteRects[4][4], 0, -50 + ((frameTick - 55) * 40), 53, 20);
            } else {
                view.drawRegion(spriteSheet, spriteRects[4][1],  spriteRects[4][2], spriteRects[4][3], spriteRects[4][4], 0, 30, 53, 20);
            }
        }
        if (frameTick > 56) {
            if (frameTick < 60) {
                view.drawRegion(spriteSheet, spriteRects[5][1],  spriteRects[5][2], spriteRects[5][3], spriteRects[5][4], 0, 210 - ((frameTick - 57) * 58), 124, 20);
            } else {
                view.drawRegion(spriteSheet, spriteRects[5][1],  spriteRects[5][2], spriteRects[5][3], spriteRects[5][4], 0, 95, 124, 20);
            }
        }
    }

    /**
     * In each entry the first value picks the spriteRects row, the second is the transform and x
     * is 240 plus the third, so negative offsets count back from 240.
     */
    void drawSprites(byte spriteGroup) {
        for (int idx = 0; idx < fallingSpriteSpecs[spriteGroup].length; idx++) {
            view.drawRegion(spriteSheet, spriteRects[fallingSpriteSpecs[spriteGroup][idx][0]][1], spriteRects[fallingSpriteSpecs[spriteGroup][idx][0]][2], spriteRects[fallingSpriteSpecs[spriteGroup][idx][0]][3], spriteRects[fallingSpriteSpecs[spriteGroup][idx][0]][4], fallingSpriteSpecs[spriteGroup][idx][1], 240 + fallingSpriteSpecs[spriteGroup][idx][2], fallingSpriteSpecs[spriteGroup][idx][3], 20);
        }
    }
}
