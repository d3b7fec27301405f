/*
 * Keeps a scrolling camera over a stage map, draws each place's layered drawing commands, and
 * moves between modes and stages over several frames. updateByMode runs every frame and picks one
 * of three jobs by fightPhase: follow the hero, enter a stage step (updateCase), or run a mode
 * change (updateSequence). The last two advance canvas.stepCount by one per call, so loading is
 * spread across frames. loadStage fills the static map extents from stageTable. The scroll methods
 * clamp heroX/heroY to those extents, and clampView turns them into the origin spawnY that every
 * drawer culls against. setMode and setStep are the entry points that choose fightPhase.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameConfig implements Screen {
    // fightPhase: 0 follows the hero with the camera, 1 enters a stage step, 2 runs a mode change
    static final byte FIGHT_NONE=0;
    static final byte FIGHT_STORY=1;
    static final byte FIGHT_SCENE=2;
    GameCanvas canvas;
    ItemList menu;
    byte fightPhase;
    static boolean debugMode;
    static boolean paused;
    /**
     * cursorX holds the map width that loadStage reads, and mapHeight the map height; the
     * horizontal clamps keep the view within 0..cursorX - screenWidth.
     */
    static short cursorX;
    static short mapHeight;
    /**
     * spawnY is the horizontal view origin made by clampView; all drawers cull against
     * spawnY..spawnY + screenWidth, and lastTouchX is its unclamped vertical counterpart.
     */
    static short spawnY;
    static short lastTouchX;
    static short screenWidth = 240;
    static short viewHeight = 320;
    /**
     * heroX/heroY is the camera position before offsets; heroWidth/heroHeight are the offsets that
     * readOffsets sets and clampView adds.
     */
    short heroX,heroY,heroWidth,heroHeight;
    static short bestScore;
    static short baseScore;
    static short startScore = mapHeight;
    static short scoreDelta = (short) (startScore - baseScore);
    /**
     * Despite its name, frameDelay is used as the distance in pixels from the leading view edge at
     * which scrollToPlayer keeps the hero.
     */
    int frameDelay=100;

    /**
     * Called once per frame; fightPhase values other than the three constants do nothing.
     */
    void updateByMode() {
        switch (fightPhase) {
            case FIGHT_NONE:
                scrollToPlayer();
                break;
            case FIGHT_STORY:
                updateCase(canvas.battle.hero);
                break;
            case FIGHT_SCENE:
                updateSequence();
                break;
            default:
                break;
        }
    }

    /**
     * Fires handleInput only on the call where countdown drops from 0 to -1; it then stays at -1
     * and fires no more. Example: pendingEvent[2] = 3 gives countdown 300 in updateCase, so the
     * event fires 301 unpaused ticks later.
     */
    void tickCountdown() {
        if (debugMode) {
            return;
        }
        if (countdown > -1) {
            countdown--;
            if (countdown < 0) {
                handleInput((byte) 2, new byte[]{levelId, pendingEvent[2]});
            }
        }
    }
    /**
     * currentCommand and commandParams are working slots that drawCommands sets before each drawer
     * runs; the drawers change them in place, so animation state persists between frames.
     */
    byte[] currentCommand;
    short[][] mapCells = new short[3][3];
    int drawX, offsetAdjust, tileWidth, flipState, drawPos;
    short[][] commandParams;
    int itemX, itemWidth;
    public static byte mapId, levelId;
    boolean finished, active;
    short countdown = -1;
    /**
     * Two rows of region parameters, picked alternately in drawMarkers so that markers blink;
     * columns 1 to 4 are passed as the source region.
     */
    short[][] cameraTable = {{0, 0, 0, 29, 27}, {0, 30, 0, 29, 27}};


    /**
     * Commands for the current placeIndex run in table order, so later entries paint over earlier
     * ones. The first byte of each command picks the drawer, and animFrames at the same index
     * holds its parameter rows. Types 1 and 4 differ only in the flipped flag, and unknown types
     * draw nothing. Markers are drawn last.
     */
    void drawCommands() {
        for (int index = 0; index < commandTable[placeIndex].length; index++) {
            currentCommand = commandTable[placeIndex][index];
            commandParams = animFrames[placeIndex][index];
            switch (currentCommand[0]) {
                case 0:
                case 5:
                    drawSprites();
                    break;
                case 1:
                    flipped = false;
                    drawRepeatedImage();
                    break;
                case 3:
                    drawRect();
                    break;
                case 2:
                    drawItem();
                    break;
                case 4:
                    flipped = true;
                    drawRepeatedImage();
                    break;
            }
        }
        drawMarkers();
    }

    /**
     * Nothing is drawn while finished or active is set. A row whose third value is -1 stays
     * hidden. The frame index frameCounter / 2 % 2 switches every two frames, so frameCounter 5
     * gives row 0 and 6 gives row 1.
     */
    private void drawMarkers() {
        if(finished||active)return;
        int count=0;
        for (int row = 0; row < mapCells.length; row++) {
            if (mapCells[row][2] > -1) {
                int frame = GameCanvas.frameCounter / 2 % 2;
                canvas.drawRegion(backgroundImage,cameraTable[frame][1], cameraTable[frame][2], cameraTable[frame][3],cameraTable[frame][4], mapCells[row][2], mapCells[row][0], mapCells[row][1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each parameter row is x, y and the last drawImageAt argument. Culling keeps images whose
     * right part may still show, from spawnY - width up to spawnY + screenWidth.
     */
    private void drawSprites() {
        cameraX=icons[currentCommand[1]].getWidth();
        for (int index = 0; index < commandParams.length; index++) {
            // Type 5 drifts by currentCommand[2] per frame and wraps. With cursorX 480, an x below
            // -50 jumps to 483, and an x past 530 jumps to -3.
            if (currentCommand[0]==5) {
                commandParams[index][0] += currentCommand[2];
                if (commandParams[index][0] < -50) {
                    commandParams[index][0] =(short)( cursorX + 3);
                } else if (commandParams[index][0] > cursorX + 50) {
                    commandParams[index][0] =-3;
                }
                cameraY = 0;
            }
            drawX = commandParams[index][0] + cameraY;
            if (drawX >= (spawnY -cameraX) && drawX <= spawnY  + screenWidth ) {
                canvas.drawImageAt(icons[currentCommand[1]], drawX,commandParams[index][1], Graphics.TOP | Graphics.LEFT, commandParams[index][2]);
            }
        }
    }
    int cameraX,cameraY;
    boolean flipped;
    /**
     * Draws currentCommand[3] copies of one image side by side, starting at commandParams[0][0].
     */
    private void drawRepeatedImage() {
        tileWidth = icons[currentCommand[1]].getWidth();
        if (!paused) {
            // Commands longer than 4 bytes are shifted by a quarter of spawnY, so the strip lags
            // behind the view. Shorter ones scroll by currentCommand[2] each frame and reset once
            // a full tile has passed; with width 32 and speed 2, x goes 0, -2 ... -32, -34, then
            // back to 0. While paused, offsetAdjust keeps its last value.
            if (currentCommand.length > 4) {
                offsetAdjust = spawnY / 4;
            } else {
                commandParams[0][0] -= currentCommand[2];
                if (commandParams[0][0] < -tileWidth) {
                    commandParams[0][0] = 0;
                }
                offsetAdjust = 0;
            }
        }
        flipState = commandParams[0][2];
        for (int index = 0; index < currentCommand[3]; index++) {
            drawPos = commandParams[0][0] + (tileWidth * index) + offsetAdjust;
            if (drawPos >= (spawnY - tileWidth) && drawPos <= spawnY  + screenWidth ) {
                canvas.drawImageAt(icons[currentCommand[1]], drawPos, commandParams[0][1], Graphics.TOP | Graphics.LEFT, commandParams[0][2]);
            } else if (drawPos > spawnY  + screenWidth ) {
                return;
            }
            if (flipped) {
                flipState ^= Sprite.TRANS_MIRROR;
            }
        }
    }
    /**
     * Cycles through parameter rows as timed frames: currentCommand[1] is the current row and
     * currentCommand[2] its counter. Because the check runs before the increment, a row with
     * duration 3 in value 3 is drawn for 4 calls. A red value of -1 marks a blank frame. Unlike
     * drawItem, this keeps running while paused.
     */
    private void drawRect() {
        if (currentCommand[2]++ >= commandParams[currentCommand[1]][3]) {
            currentCommand[2] = 0;
            currentCommand[1]++;
            if (currentCommand[1] >= commandParams.length) {
                currentCommand[1] = 0;
            }
        }
        if (commandParams[currentCommand[1]][0] == -1) {
            return;
        }
        canvas.graphics.setColor(commandParams[currentCommand[1]][0], commandParams[currentCommand[1]][1], commandParams[currentCommand[1]][2]);
        // Adding spawnY pins the rectangle to a fixed screen position whatever the camera does.
        canvas.graphics.fillRect(commandParams[currentCommand[1]][4] + spawnY , commandParams[currentCommand[1]][5], commandParams[currentCommand[1]][6], commandParams[currentCommand[1]][7]);
    }
    /**
     * Selects which command set drawCommands uses; loadStage sets it from levelRanges.
     */
    byte placeIndex;
    /**
     * Uses the same frame timing as drawRect but freezes while paused. A row holds the icon index
     * (-1 for blank), x, y, duration and the last draw argument. Icons are culled horizontally
     * like the other drawers.
     */
    private void drawItem() {
        if (!paused && currentCommand[2]++ >= commandParams[currentCommand[1]][3]) {
            currentCommand[2] = 0;
            currentCommand[1]++;
            if (currentCommand[1] >= commandParams.length) {
                currentCommand[1] = 0;
            }
        }
        if (commandParams[currentCommand[1]][0] == -1) {
            return;
        }
        itemWidth = icons[commandParams[currentCommand[1]][0]].getWidth();
        itemX = commandParams[currentCommand[1]][1];
        if (itemX >= (spawnY - itemWidth) && itemX <= (spawnY + screenWidth)) {
            canvas.drawImageAt(icons[commandParams[currentCommand[1]][0]], itemX, commandParams[currentCommand[1]][2], Graphics.TOP | Graphics.LEFT, commandParams[currentCommand[1]][4]);
        }
    }

	/**
	 * The upper clamp runs last, so on a map narrower than screenWidth heroX ends up negative.
	 * Example: cursorX 480 limits heroX to 0..240.
	 */
	private void scrollBy(byte delta, byte scale) {
		heroX += delta * scale;
		heroX = heroX < 0 ? 0 : heroX;
		heroX = heroX > cursorX - screenWidth ? (short)(cursorX - screenWidth) : heroX;
	}

	/**
	 * When the hero faces right, the camera aims to keep him near heroX + frameDelay, with a ±9 px
	 * dead band. If he is ahead of the band it catches up by 16 + actionTimer per frame; if he is
	 * behind, it snaps; inside the band it drifts by actionTimer. Facing left mirrors this against
	 * the right edge, and dirX 0 leaves heroX unchanged. Example: frameDelay 100, heroX 0, hero at
	 * 150 facing right: 150 > 109, so the camera scrolls.
	 */
	void scrollToPlayer() {
        if (paused) {
            return;
        }

        if (canvas.battle.hero.dirX == 1) {
            if (canvas.battle.hero.posX > heroX +  frameDelay+9){
                scrollBy((byte)1, (byte)(16+canvas.battle.hero.actionTimer));
            }else if (canvas.battle.hero.posX < heroX +  frameDelay-9){
                heroX = (short)(canvas.battle.hero.posX -  frameDelay+9);
                heroX = heroX < 0 ? 0 : heroX;
            }else scrollBy( (byte)1,(byte)canvas.battle.hero.actionTimer);

        }else if(canvas.battle.hero.dirX==-1){
            if (canvas.battle.hero.posX < heroX + screenWidth -  frameDelay-9){
                scrollBy((byte)-1, (byte)(16+canvas.battle.hero.actionTimer));
            }else if (canvas.battle.hero.posX > heroX+ screenWidth -  frameDelay+9){
                heroX = (short)(canvas.battle.hero.posX - (screenWidth - frameDelay+9));
                heroX = heroX > cursorX - screenWidth ? (short)(cursorX - screenWidth) : heroX;
            }else scrollBy((byte)-1, (byte)canvas.battle.hero.actionTimer);
        }

        // The hero is kept 260 px below the view top, clamped to 0..mapHeight - viewHeight.
        heroY=(short)(canvas.battle.hero.posY-260);
        heroY = heroY < 0 ? 0 : heroY;
        heroY = heroY > mapHeight - viewHeight ? (short)(mapHeight - viewHeight): heroY;
        clampView();
        // Cleared so that each frame's extra speed is used only once.
        canvas.battle.hero.actionTimer = 0;
    }

	/**
	 * Values from randomBelow(6) become the offsets that clampView adds to the view origin.
	 */
	void readOffsets() {
        heroWidth = (short) randomBelow(6);
        heroHeight = (short) randomBelow(6);
	}
	/**
	 * Puts the view at the map's left edge and its bottom.
	 */
	private void resetScroll() {
		heroX = 0;
		heroY=(short)(mapHeight - viewHeight);
        clampView();
	}

    /**
     * Only the horizontal origin is clamped. Example: heroX 240, heroWidth 5, cursorX 480 gives
     * 245, which is pulled back to 240.
     */
    private void clampView() {
        spawnY = (short)(heroX + heroWidth);
        lastTouchX = (short)(heroY + heroHeight);
        spawnY = spawnY < 0 ? 0 : spawnY;
        spawnY = spawnY + screenWidth > cursorX ? (short)(cursorX - screenWidth) : spawnY;
    }

	byte prevMode,curMode;int stepIndex;
	short[][][] stageTable;
	byte[][][] commandTable;
	short[][][][] animFrames;
	Image[] icons;
	/**
	 * Does nothing until loadState passes 1. Each call bumps stepCount and acts only on certain
	 * counts; setting stepCount to 10 makes the next call reach step 11, and counts with no case
	 * just spend a frame. gcAndYield after each step spreads the work across frames. Entering mode
	 * 1 from mode 2, or entering mode 2, switches at once.
	 */
	void updateSequence() {
        if (canvas.loadState > 1) {
			switch (curMode) {
				case 0:
					if (prevMode == 0) {
						switch (++canvas.stepCount) {
							case 1:
								canvas.stepCount = 10;
								break;
							case 11:
								loadImages2();
								cursor2 = 2;
								fightPhase = FIGHT_NONE;
								canvas.mode = curMode;
								canvas.loadSaveData(5);
								canvas.saveManager.flush();
								canvas.enterGame();
								break;
						}
						canvas.gcAndYield();
					} else {
						switch (++canvas.stepCount) {
							case 1:
								release();
								canvas.stepCount = 10;
								break;
							case 11:
								loadImages2();
								canvas.battle.resetTurn();

								cursor2 = 2;
								pushKey((byte) (cursor2 - 1));

								state = (byte) (cursor2 - 1);
								subState = 0;
								menu.setItems(menuLabels[7], 4, (22 + 2), 3, 17);
								menuStep =1;

								if (maxColumn > 0) {
									// The dialog text depends on completed; the failed branch also
									// saves all progress.
									if (completed) {
										showDialog("干得漂亮，赶快选择完成任务领取任务奖励吧！", -1, 100, 30, 120);
									} else {
										showDialogLines(new String[]{"胜败乃兵家常事，重新去接任务吧！", "游戏进度已保存。"}, -1, 100, 30, 120);
										saveAll();
									}
								}
								menu.cursor = (completed ? (byte) 1 : 0);
								showMessage(menu.cursor);
								canvas.loadSaveData(5);
								canvas.saveManager.flush();
								canvas.enterGame();
								fightPhase = FIGHT_NONE;
								canvas.mode = curMode;
								break;
						}
						canvas.gcAndYield();
					}
					break;
				case 1:
					if (prevMode != 2) {
						switch (++canvas.stepCount) {
							case 1:
								releaseImages();
								break;
							case 2:
								mapId = stageMaps[chapter][area];
								loadTriggers(mapId);
								loadMapData2();
								loadStage(1);
								loadMapSprites();
								break;
							case 4:
								loadMinimap();//加载mm
								// The hero starts at values 5 and 6 of the stage's first row; a
								// pending event moves him to x 100 instead.
								canvas.battle.hero.setPosition(stageTable[levelId - 1][0][5], 0,stageTable[levelId - 1][0][6] );
								if (hasPendingEvent()) {
									canvas.battle.hero.posX =100;
								}
								resetScroll();
								break;
							case 6:
								canvas.battle.hero.setHeading((byte) 1);
								canvas.battle.refreshSprites();
								canvas.battle.endStep();
								break;
							case 11:
								initBoard();
								// For event type 0, pairs from index 1 each go to handleInput
								// together with column 4 of their itemStats row.
								if (pendingEvent[0] == 0) {
									for (int index = 1; index < pendingEvent.length; index += 2) {
										handleInput(EVENT_DEFENSE, new byte[]{pendingEvent[index], (byte) itemStats[mapKey(pendingEvent[index])][4]});
									}
								} else if (pendingEvent[0] == EVENT_CHAT) {
									setHint(pendingEvent[2], alignMode);
									if(pendingEvent[2]==2)canvas.battle.hero.timers[0]=20;
								}

								// Indexed by mapId, so mapId must be in 0..6.
								byte[] bs={0,1,1,2,4,3,4};
								canvas.loadSaveData(bs[mapId]);
								canvas.saveManager.flush();
								canvas.enterGame();
								fightPhase = FIGHT_NONE;
								// A nonzero maxColumn sends the canvas to mode 3 with the board
								// reset instead of the requested mode.
								if (maxColumn == 0) {
									canvas.mode = curMode;
								} else {
									canvas.mode = 3;
									resetBoard();
								}
								resetTicker();
								break;
						}
						canvas.gcAndYield();
						break;
					}
					fightPhase = FIGHT_NONE;
					canvas.mode = curMode;
					break;
				case 2:
					fightPhase = FIGHT_NONE;
					canvas.mode = curMode;
					break;
			}
		}
	}

	/**
	 * prevMode is read from canvas.mode before any change. Paths that set FIGHT_SCENE defer the
	 * work to updateSequence, one step per frame. Entering mode 1 from any mode but 0 calls
	 * updateSequence once right away.
	 */
	void setMode(byte mode, byte optionIndex) {
		prevMode = canvas.mode;
		curMode = mode;
		switch (curMode) {
			case 0:
				if (prevMode == 1 || optionIndex == 1) {
					fightPhase = FIGHT_SCENE;
					canvas.enterMenu();
				} else {
					cursor2 = 0;
					loadGame();
				}
				break;
			case 1:
				for (int index = 0; index < cooldowns.length; index++) {
					cooldowns[index] = -127;
				}
				if (prevMode == 0) {
					fightPhase = FIGHT_SCENE;
					canvas.enterMenu();
				} else {
					purchased = false;
					updateSequence();
				}
				break;
			case 2:
				canvas.mode = 2;
				selectStage(optionIndex);
				break;
		}
	}
	short[] stageData;
	/**
	 * stepIndex is an offset into the stage row: updateCase reads the target stage at stepIndex
	 * and x/y at stepIndex + 5 and + 6, where -1 keeps the current value.
	 */
	void setStep(int index) {
		stepIndex = index;
		fightPhase = FIGHT_STORY;
	}
	byte cursor2;
	/**
	 * Runs only when loadState is exactly 2. Step 1 places the sprite and loads the stage, then
	 * jumps to 10, so the next call finishes at step 11.
	 */
	void updateCase(BattleSprite sprite) {
		if (canvas.loadState == 2 ) {
			switch (++canvas.stepCount) {
				case 1:
					sprite.setState((byte) 0,(byte) 0, (byte)0);
					if (stageTable[levelId - 1][0][5 + stepIndex] != -1) {
						sprite.posX = stageTable[levelId - 1][0][5 + stepIndex];
					}
					if (stageTable[levelId - 1][0][6 + stepIndex] != -1) {
						sprite.posY = stageTable[levelId - 1][0][6 + stepIndex];
					}
                    sprite.setPosition(sprite.posX,0,sprite.posY);
					loadStage(stageTable[levelId - 1][0][stepIndex]);
					if(pendingEvent!=null&&pendingEvent[0]==2){
						finished=false;
						if(pendingEvent[1]==levelId){
							finished=  true;
							// A byte times 100 stays within short range; for example, 127 gives
							// 12700.
							countdown = (short)(pendingEvent[2] * 100);
						}
					}
					canvas.stepCount = 10;
					break;
				case 11:
					canvas.battle.refreshSprites();
					canvas.battle.endStep();
					sprite.setHeading(exitDirection);
					if (canvas.battle.hero.dirX == 1) {
						// Uses the same snap as scrollToPlayer, so the first follow frame does not
						// jump.
						heroX = (short)(canvas.battle.hero.posX - frameDelay +  9);
						heroX = heroX < 0 ? 0 : heroX;
					} else if (canvas.battle.hero.dirX == -1) {
						heroX = (short)(canvas.battle.hero.posX - (screenWidth - frameDelay + 9));
						heroX = heroX > cursorX - screenWidth ? (short)(cursorX - screenWidth) : heroX;
					}
					fightPhase = FIGHT_NONE;
					checkCompletion();
					canvas.enterGame();
					resetTicker();
					break;
			}
			canvas.gcAndYield();
		}
	}
	static byte area;
	static byte chapter;
	byte exitDirection;
	boolean purchased;
	// 0 returns to the home menu, -1 leaves the current stage as it is
	private void loadStage(int stageId) {
        if (stageId == 0) {
            setMode((byte) 0, (byte) 0);
        } else if (stageId != -1) {
            // Stage ids start at 1, so row levelId - 1 is read. scoreDelta is recomputed from
            // mapHeight, and the markers are rebuilt for the new extents.
            levelId =(byte)stageId;
            placeIndex = levelRanges[mapId][levelId - 1];
            stageData = stageTable[levelId - 1][0];
			cursorX = stageTable[levelId - 1][1][0];
			mapHeight = stageTable[levelId - 1][1][1];
			bestScore = stageTable[levelId - 1][1][2];
			baseScore = stageTable[levelId - 1][1][3];
			startScore = stageTable[levelId - 1][1][4];
			scoreDelta =(short)( mapHeight - baseScore);
			buildMarkers();
		}
	}

	byte subState;
	private byte menuStep;
	/**
	 * Set to -127 whenever setMode enters mode 1.
	 */
	private byte[] cooldowns = new byte[6];
	short[][] itemStats;
	byte state;
	byte[] pendingEvent;
	byte maxColumn;
	boolean completed;
	final byte[][] stageMaps;
	String[][] menuLabels;
	static short sharedValue;
	private byte alignMode;
	byte blendCount;
	private final static byte EVENT_DEFENSE = 0;
	private final static byte EVENT_CHAT=4;
    /**
     * All three markers start off-screen at -1000 and hidden (-1). Kind 0 sits at x 4 and kind 1
     * at cursorX - 32 (448 when cursorX is 480), both 80 px above the map bottom. Kind 2 uses
     * entry values 2 and 1, shifted by 25 and 1. A later entry of the same kind overwrites an
     * earlier one.
     */
    private void buildMarkers() {
        mapCells =null;
        mapCells = new short[3][];
        for (int index = 0; index < mapCells.length; index++) {
            mapCells[index] = new short[]{-1000, -1000,-1};
        }
        // each stage entry takes 8 values; entries with a positive first value place a marker by their kind
        for (int index = 0; index < stageTable[levelId - 1][0].length; index += 8) {
            if (stageTable[levelId - 1][0][0+index] > 0) {
                switch (stageTable[levelId - 1][0][4+index]){
					case 0:
						mapCells[0][0] = 4;
						mapCells[0][1] = (short)(mapHeight - 80);
						mapCells[0][2] = 6;
						break;
					case 1:
						mapCells[1][0] = (short)(cursorX - 4 - 28);
						mapCells[1][1] = (short)(mapHeight - 80);
						mapCells[1][2] = 5;
						break;
					case 2:
						mapCells[2][0] = (short)(stageTable[levelId - 1][0][2+index] + 25);
						mapCells[2][1] = (short)(stageTable[levelId - 1][0][1+index] + 1);
						mapCells[2][2] = 0;
						break;
                }
            }
        }
    }
	Image backgroundImage;
}
