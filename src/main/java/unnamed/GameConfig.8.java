/*
 * Tracks quest progress, rewards and the reward screen for a screen of the game. checkCompletion
 * marks a counting quest done once every target in actionQueue is met. resolveTask then checks the
 * items an item quest needs, trial-grants rewardList through hasRoomForRewards, and advances the
 * unlock state in activeSlots and maxColumn. It shows the result pages and saves. Before
 * resolveTask, loadRewards or loadDefaultRewards must fill rewardList from the static area and
 * baseCount, and drawRewards with scrollRewards page through that same list.
 */
package unnamed;

public class GameConfig implements Screen {

    GameCanvas canvas;

    //货币构成
    int gold = 400;

    static byte baseCount; //当前任务在章节内的索引
    static byte area; //当前位于的大章节

    //物品名称
    final String[] itemNames;
    //物品数据，[4]为持有数量
    short[][] itemStats;

    byte closeRequested;

    /**
     * Indexed [area][task][field]: field 2 counts completions (capped at 100), field 4 is the
     * unlocked flag and field 5 marks the star quest of an area, as read in resolveTask.
     */
    private byte[][][] activeSlots;
    /**
     * Replaces activeSlots once every star level has been passed, starting the next cycle.
     */
    private byte[][][] encounterTableB;
    byte[] pendingEvent; //当前任务数据，[0]为任务类型
    byte[] actionQueue;

    byte maxColumn; //表示开放到几星任务
    boolean completed;
    short[] rewardList;
    short visibleRows;
    short fadeLevel;
    short flashLevel;
    private byte[][] areaUnlocked;
    byte[] bagSlots;
    byte addResult;
    byte[][] bagIds;

    static short tick;
    boolean levelUp;
    byte currentIndex;
    boolean allDone;
    boolean compact;
    byte detailState;
    byte blendCount;

    /**
     * Counter quests (type 1) store targets at even indices from 2. Progress sits at the same
     * indices of actionQueue, so every pair must reach its target before completion fires once;
     * the completed flag blocks repeats.
     */
    void checkCompletion() {
        if (pendingEvent == null) return;
        if (pendingEvent[0] != 1) return;
        if (completed) return;
        //检查任务完成情况
        for (int i = 2; i < actionQueue.length; i += 2) {
            if (actionQueue[i] < pendingEvent[i]) {
                return;
            }
        }
        completed = true;
        beginTask(0, (byte) 100);
    }
    /**
     * Item quests (type 0) hold id/count pairs from index 1. The holding is read from
     * itemStats[...][4], so a shortfall on any pair abandons the quest and saves before any reward
     * is tried.
     */
    private void resolveTask() {
        if (pendingEvent[0] == 0) {
            //物品类型任务
            for (int i = 1; i < pendingEvent.length; i += 2) {
                if (itemStats[mapKey(pendingEvent[i])][4] < pendingEvent[i + 1]) {
                    //任务物品不足，自动放弃任务
                    String[] arr = canvas.wrapText("任务物品不足，自动放弃任务！", 190);
                    if (arr.length == 1) setTextPages(new String[][]{{arr[0]}, {"游戏进度已保存。"}}, 100, 40);
                    else setTextPages(new String[][]{{arr[0], arr[1]}, {"游戏进度已保存。"}}, 100, 40);
                    enableTextInput();
                    incrementCount();
                    saveAll();
                    return;
                }
            }
        }
        // The trial grant is the real grant when it succeeds; on failure hasRoomForRewards has
        // already rolled it back and the quest stays pending.
        if (hasRoomForRewards()) {
            byte openStarType = 0;
            currentIndex = 0;
            levelUp = false;
            // The count is capped so it stays within 100 after repeated completions of the same
            // task.
            activeSlots[area][baseCount][2] = (++activeSlots[area][baseCount][2]) > 100?(byte)100:activeSlots[area][baseCount][2];
            if (compact) { //检查是否开放至下层级或任务
                boolean findCompleted = false;
                // In the compact cycle a new star level opens only when the current area is at or
                // past maxColumn and has no task still at zero completions, up to a limit of 5.
                if (area >= maxColumn) { //已到达当前开放章节的末尾
                    for (int i = 0; i < activeSlots[area].length; i++) { //寻找未完成任务
                        if (activeSlots[area][i][2] == 0) {
                            findCompleted = true;
                            break;
                        }
                    }
                } else {
                    findCompleted = true;
                }
                if (!findCompleted) {
                    if (maxColumn < 5) {
                        openStarType = 1;
                        maxColumn++; //开启新的章节
                    }
                }
            } else if (allDone) {
                openStarType = 0; //所有章节已经开放，无需再开
            } else {
                if (hasPendingEvent()) {
                    // A star task opens the next level (message type 1); otherwise the next task
                    // in the same area is unlocked (type 3).
                    if (activeSlots[area][baseCount][5] == 1) {
                        maxColumn++;
                        openStarType = 1;
                    } else {
                        activeSlots[area][baseCount + 1][4] = 1;
                        openStarType = 3;
                    }
                } else {
                    if (area == 1 && baseCount == 0) {
                        for (int i = 2; i < activeSlots[area].length; i++) {
                            activeSlots[area][i][4] = 1;
                        }
                        openStarType = 3;
                    } else if (activeSlots[area][baseCount][5] != 1) {
                        boolean findUnfinish = false;
                        int starMission = -1;
                        for (int i = 0; i < activeSlots[area].length; i++) {
                            if (activeSlots[area][i][5] == 1) { //遍历寻找星章节任务
                                starMission = i;
                            } else if (activeSlots[area][i][2] == 0) {
                                findUnfinish = true;
                                break;
                            }
                        }
                        if (!findUnfinish) { //若星章节任务尚未开启则开启星任务
                            if (starMission != -1) {
                                if (activeSlots[area][starMission][4] == 0) {
                                    activeSlots[area][starMission][4] = 1;
                                    openStarType = 2;
                                }
                            }
                        }
                    } else { //当前星章节任务完成
                        maxColumn++;
                        currentIndex = (byte)(maxColumn - 1);
                        if (maxColumn > 5) {
                            maxColumn = 1;
                            allDone = true;
                            compact = true;
                            activeSlots = encounterTableB; //新一轮的循环
                            for (int i = 0; i < areaUnlocked.length; i++) {
                                for (int j = 0; j < areaUnlocked[i].length; j++) {
                                    areaUnlocked[i][j] = 1;
                                }
                            }
                            openStarType = 0;
                        } else {
                            openStarType = 1;
                        }
                        levelUp = true;
                    }
                }
            }
            String[] arr = canvas.wrapText("恭喜您完成任务，奖励已放入您的储物箱。", 190);
            if (openStarType == 0) { //未开启新任务
                if (arr.length == 1) setTextPages(new String[][]{{arr[0]}, {"游戏进度已保存。"}}, 100, 40);
                else setTextPages(new String[][]{{arr[0], arr[1]}, {"游戏进度已保存。"}}, 100, 40);
            } else {
                // openStarType 1..3 picks entries 0..2 here. For example, type 1 with maxColumn 3
                // shows the three-star text.
                String[] opens = new String[]{
                        "开启" + maxColumn + "星任务。",
                        "开启主线任务。",
                        "开启新的任务。"
                };
                if (arr.length == 1) setTextPages(new String[][]{{arr[0]}, {opens[openStarType - 1]}, {"游戏进度已保存。"}}, 100, 40);
                else setTextPages(new String[][]{{arr[0], arr[1]}, {opens[openStarType - 1]}, {"游戏进度已保存。"}}, 100, 40);
            }
            // Each required item id and count of an item quest goes to addItem in mode 0 through
            // findItemSlot, after the rewards were granted.
            if (pendingEvent[0] == 0) {
                //物品类型任务
                for (int i = 1; i < pendingEvent.length; i += 2) {
                    addItem((byte) 0, findItemSlot(pendingEvent[i], (byte) 0), pendingEvent[i + 1]);
                }
            }
            completed = false;
            pendingEvent = null;
            saveAll();
        } else {
            String[] arr = canvas.wrapText("储物箱空间不足，无法提交任务！", 190);
            if (arr.length == 1) setTextPages(new String[]{arr[0]}, 100, 40);
            else setTextPages(new String[]{arr[0], arr[1]}, 100, 40);
        }
        enableTextInput();
    }

    /**
     * Rows are indexed [area][baseCount] and hold id/count pairs, where id 74 means gold. Area 0
     * has 7 tasks and area 5 has 6, so baseCount must fit the area's row.
     */
    private void loadRewards() {
        short[][][] rewards = new short[][][]{
                {{74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}},
                {{22, 5, 0, 4, 74, 300}, {1, 5, 2, 5, 74, 300}, {23, 3, 74, 100}, {74, 150}, {18, 3, 74, 150}, {0, 5, 74, 100}, {74, 150}},
                {{36, 1}, {3, 2, 8, 2, 74, 600}, {25, 3, 74, 250}, {33, 1, 74, 200}, {5, 5, 74, 250}, {0, 8, 74, 200}, {19, 5, 74, 250}, {1, 5, 74, 200}},
                {{-1, 1, 8, 2, 74, 800}, {37, 1}, {3, 2, 74, 400}, {8, 4, 74, 300}, {21, 4, 74, 400}, {35, 2, 74, 300}, {74, 400}, {2, 5, 74, 300}},
                {{3, 2, 8, 2, 74, 800}, {4, 6, 74, 1000}, {8, 5, 74, 500}, {4, 1, 74, 500}, {4, 1, 74, 600}, {7, 2, 74, 500}, {3, 2, 74, 600}, {3, 2, 74, 500}},
                {{4, 4, 7, 4, 6, 4, 74, 2500}, {4, 2, 7, 3, 74, 800}, {6, 2, 74, 800}, {7, 1, 6, 1, 74, 700}, {4, 1, 8, 3, 74, 800}, {4, 1, 74, 700}}
        };
        rewardList = rewards[area][baseCount];
    }

    /**
     * Same layout as loadRewards, but gold only, rising by area.
     */
    private void loadDefaultRewards() {
        short[][][] rewards = new short[][][]{
                {{74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}},
                {{74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}, {74, 200}},
                {{74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}, {74, 300}},
                {{74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}, {74, 500}},
                {{74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}, {74, 700}},
                {{74, 1000}, {74, 1000}, {74, 1000}, {74, 1000}, {74, 1000}, {74, 1000}}
        };
        rewardList = rewards[area][baseCount];
    }

    //先试放奖励，空间不足时恢复原有状态
    private boolean hasRoomForRewards() {
        int tempGold = gold;
        byte tempFirst = bagSlots[1];
        byte[][] tempBagIds = new byte[bagIds.length][];
        for (int i = 0; i < tempBagIds.length; i++) {
            if (bagIds[i] != null) {
                tempBagIds[i] = new byte[bagIds[i].length];
                System.arraycopy(bagIds[i], 0, tempBagIds[i], 0, bagIds[i].length);
            }
        }
        short[][] tempItemStats = new short[itemStats.length][];
        for (int i = 0; i < tempItemStats.length; i++) {
            if (itemStats[i] != null) {
                tempItemStats[i] = new short[itemStats[i].length];
                System.arraycopy(itemStats[i], 0, tempItemStats[i], 0, itemStats[i].length);
            }
        }

        boolean hasRoom = true;
        for (int i = 0; i < rewardList.length; i += 2) {
            if (rewardList[i] != 74) {
                addItem((byte) 1, (byte) rewardList[i], rewardList[i + 1], false);
                // addResult is read as the outcome of the last add; any nonzero value stops the
                // loop.
                if (addResult != 0) {
                    hasRoom = false;
                    break;
                }
            } else if (rewardList[i] == 74) {
                addGold(rewardList[i + 1]);
            }
        }
        if (!hasRoom) {
            bagIds = tempBagIds;
            itemStats = tempItemStats;
            bagSlots[1] = tempFirst;
            gold = tempGold;
        }
        return hasRoom;
    }

    private void drawRewards(int x, int y) {
        // The title is centred for four 20px glyphs on a 240px width: (240 - 80) / 2 = 80.
        canvas.drawText("任务奖励", (240 - 4 * 20) / 2, y, 20);
        y += 52;
        if (rewardList != null) {
            // i steps over array indices, so a row sits at y + i * flashLevel, two flashLevel
            // units per reward. fadeLevel is the scroll offset in array elements and is always
            // even, so it lands on an id.
            for (int i = 0; i < visibleRows * 2 && i < rewardList.length; i += 2) {
                if (rewardList[i + fadeLevel] != 74) {
                    drawSprite((byte) rewardList[i + fadeLevel], x, y + i * flashLevel);
                    canvas.drawText(itemNames[mapKey((byte) rewardList[i + fadeLevel])] + " x" + rewardList[i + fadeLevel + 1], x + 20, y + 5 + i * flashLevel, 0x44);
                } else if (rewardList[i + fadeLevel] == 74) {
                    canvas.drawSprite(10, x, y + i * flashLevel, 3, 0);
                    canvas.drawText("金币 x" + rewardList[i + fadeLevel + 1], x + 20, y + 5 + i * flashLevel, 0x44);
                }
            }
            // The up and down arrows show only when there are entries above or below the window;
            // frameCounter % 2 makes them bob by one pixel.
            if (fadeLevel > 0) {
                canvas.drawSprite(9, 120, 60 - GameCanvas.frameCounter % 2, 17, 6);
            }
            if (fadeLevel + visibleRows * 2 < rewardList.length) {
                canvas.drawSprite(9, 120, 165 + GameCanvas.frameCounter % 2, 17, 5);
            }
        }
    }

    /**
     * Each press moves the window by one reward (two elements). For example, a list of length 8
     * with visibleRows 3 lets fadeLevel reach at most 8 - 6 = 2, and lists that fit the window
     * never scroll down.
     */
    private void scrollRewards() {
        if (KeyInput.isHeld(4100)) {
            fadeLevel = fadeLevel - 2 < 0? 0: (short)(fadeLevel - 2);
        } else if (KeyInput.isHeld(8448)) {
            if (rewardList.length > visibleRows * 2) {
                fadeLevel = fadeLevel + 2 > rewardList.length - visibleRows * 2? (short)(rewardList.length - visibleRows * 2): (short)(fadeLevel + 2);
            }
        } else if (KeyInput.isHeld(16400)) {
            // Clearing closeRequested is how this view signals that it should close.
            closeRequested = 0;
        }
    }
}
