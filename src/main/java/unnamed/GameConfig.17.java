/*
 * Runs an SMS purchase shop: it draws and scrolls a list of offers, turns a chosen offer into a
 * send-confirmation flow, and grants the reward once a send succeeds. The flow's state lives in
 * save.sendResult (1 asking, 2 sending, 3 success, 4 failure), and the offer being bought is
 * save.groupIndex. processPurchase applies the reward for that group and then calls
 * updateSmsMessage, which wraps the right text into save.numbers for drawMessage. Some offers need
 * several sends; counts build up in save.sentCounts, and sendResult returns to 1 until the count
 * reaches its threshold. Rewards are flat (code, amount) short pairs: code 74 means gold and any
 * other code goes to addItem.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 商店系统
 *
 * 处理短信购买、商店列表绘制以及商店界面的输入。
 */
public class GameConfig implements GameConstants {
    // ========== 游戏核心组件 ==========
    SaveState save;          // 存档管理对象
    GameCanvas canvas;       // 画布对象，用于渲染

    // ========== UI组件 ==========
    ItemList menu;           // 菜单组件
    TextBox dialog;          // 对话框组件
    /**
     * While true, the confirm and back branches of handleMenuInput only call advanceTextPage, and
     * scrolling is ignored.
     */
    boolean busy;            // 繁忙标志

    static byte baseCount = 0;

    // 物品名称表
    final String[] itemNames;

    /**
     * canApplyRewards replaces this reference with a fresh copy, so holding on to the old array
     * outside this class is not stable.
     */
    short[][] itemStats;

    // 武器道具ID表
    byte[] itemIds2;

    // ========== 商店状态 ==========
    byte pageStart;          // 页面起始索引
    /**
     * Added to pageStart, this picks the weapon in itemIds2 whose tooltip is drawn on back in
     * certain states.
     */
    byte cursorCol2;         // 光标位置
    byte state;              // 当前状态
    private boolean needsRedraw; // 重绘标志

    // ========== 物品配置 ==========
    byte curItem;
    /**
     * Left x of every list row: icons are drawn here, names at +20, and prices at 240 -
     * (chanceBase - 10).
     */
    byte chanceBase;

    // 显示模式
    byte mode;
    /**
     * Cleared at the end of every processPurchase call.
     */
    boolean purchased;

    // 武器对应的区域解锁坐标表
    final byte[][][] costTable;

    // 区域解锁标记，1表示已解锁
    private byte[][] areaUnlocked;
    /**
     * Name colours for the weapon list, looked up through indexMap[toSlot(id)].
     */
    int[] colorTable;
    final byte[] indexMap;

    // 背包容量
    byte bagSize;
    // 储物箱容量
    byte bonusCount;

    // ========== 背包系统 ==========
    // 背包物品槽位
    byte[][] bagItems;

    /**
     * When the bag grows, this is reallocated with length bagSize + 1, one more slot than
     * bagItems.
     */
    byte[] bagCounts;

    byte[] itemIds;

    /**
     * Element 0 is saved and restored around the trial run in canApplyRewards, because addItem may
     * change it.
     */
    byte[] bagSlots;

    // 添加物品的结果，非0表示失败
    byte addResult;

    // 储物箱槽位
    byte[][] bagIds;

    /**
     * Reallocated to bonusCount entries whenever the storage box grows.
     */
    byte[] bagIdsCache;

    static short tick;

    byte detailState;

    /**
     * Decides where back leads after a successful bag expansion: 0 calls cancelSelection and 1
     * calls setMode(1, 0). Confirming a shop row sets it to 0.
     */
    byte blendIndex;
    byte blendCount;
    /**
     * 0 means the revive purchase raised the stamina maximum; 1 means the maximum was already at
     * 1000 or more and 1000 gold was given instead. buildPurchaseResult reads it.
     */
    byte blendEnabled;
    /**
     * Same as blendEnabled, but for the inner-power maximum.
     */
    byte blendActive;

    // ========== 数据表 ==========
    String[] blendNames;
    /**
     * Indexed by group number: blendValues[groupIndex] is the price sent by SMS, and
     * blendValues[g] * blendSteps[g] is the amount shown in the list.
     */
    byte[] blendValues;
    /**
     * blendSteps[3] is the number of sends group 3 needs before it pays out.
     */
    byte[] blendSteps;
    /**
     * Box icon drawn at the start of every shop row; loadBoxImage sets it.
     */
    Image blendTarget;

    /**
     * Hero counters[0] read right after revive, shown as the "from" value of the stamina increase.
     */
    int blendX;
    int blendY;
    /**
     * Count of leading itemIds2 entries whose price is shown; later weapons show "？元".
     */
    byte blendScale;
    byte[] blendRed;
    /**
     * Sends each weapon needs, indexed like itemIds2; the list shows blendRed * blendGreen as the
     * weapon's price.
     */
    byte[] blendGreen;
    /**
     * Index of the selected weapon, shared by itemIds2, blendGreen and save.sentCounts.
     */
    byte blendBlue;

    byte price;

    /**
     * Number of visible shop rows; blendGamma ranges from 0 to blendBright.length - blendSat.
     */
    byte blendSat;
    /**
     * Group numbers of the shop rows; entry i is always i + 2, and the value 8 is the bag
     * expansion.
     */
    byte[] blendBright;
    /**
     * Cursor row within the visible window, from 0 to blendSat - 1.
     */
    byte blendContrast;
    /**
     * First visible list index; blendGamma + blendContrast is the selected entry.
     */
    byte blendGamma;

    /**
     * 构建购买成功的完整消息
     * <p>
     * 根据不同的组类型,显示不同的奖励信息:
     * - 组1: 显示体力和内力的增长
     * - 组9: 显示获得的武器名称
     *
     * @return 支付成功消息
     */
    String buildPurchaseResult() {
        // A new array is built on every call, indexed by save.groupIndex 0..9, so the appends
        // below never pile up across calls.
        String[] texts =
            new String[] {"正版激活成功，并获得５０００金币。", "复活成功。", "获得１００００金币。", "获得１０００００金币。", "获得白虎牙x４", "获得青龙玉佩x２", "获得雷光结晶x２", "获得凤凰胆x２", "背包容量增加５格，储物箱容量增加５格。", "获得武器："};
        // For the revive, blendX and blendY were captured in processPurchase before the raise, and
        // the new maxima are read live from the hero.
        if (save.groupIndex == 1) {
            texts[save.groupIndex] += (blendEnabled == 0 ? "自动使用华佗仙丹x１，体力上限由" + blendX + "增加到" + canvas.battle.hero.velocity[1] + "。" : "体力已达上限，华佗仙丹x１被换为金币１０００。");
            texts[save.groupIndex] += (blendActive == 0 ? "自动使用千年老参x１，内力上限由" + blendY + "增加到" + canvas.battle.hero.innerPower[1] + "。" : "内力已达上限，千年老参x１被换为金币１０００。");
        } else if (save.groupIndex == 9) {
            texts[save.groupIndex] += itemNames[mapKey(itemIds2[blendBlue])] + "，赶快到家中去装备武器吧！";
        }

        texts[save.groupIndex] += "|" + "感谢您的支持，祝您冒险愉快。";
        return texts[save.groupIndex];
    }

    /**
     * 更新短信消息
     * <p>
     * 根据短信发送状态更新显示的消息内容:
     * - 状态1: 询问是否发送
     * - 状态2: 正在发送
     * - 状态3: 发送成功
     * - 状态4: 发送失败
     * 支持分批购买物品的进度显示
     */
    void updateSmsMessage() {
        // Indexed by sendResult - 1, so this must only run while sendResult is 1..4.
        String[] texts = new String[] {"即将发送短信，是否继续？", "发送中。。。", "发送成功，游戏已保存。|", "发送失败"};
        if (save.sendResult - 1 == 2) {
            texts[save.sendResult - 1] += buildPurchaseResult();
        } else if (save.sendResult - 1 == 0) {
            // While asking (status 1), a group that has partial sends shows its progress instead
            // of the plain question. Example: group 0 with counter 1 reads "sent 1, need 1 more".
            if (save.groupIndex == 0) {
                if (save.sentCounts[save.sentCounts.length - 2] <= 0) {
                } else {
                    texts[save.sendResult - 1] =
                        "您已成功发送" + save.sentCounts[save.sentCounts.length - 2] + "条短信,您还需要发送" + (2 - save.sentCounts[save.sentCounts.length - 2]) + "条短信。是否继续？";
                }
            } else if (save.groupIndex == 3) {
                // The remaining count here assumes 3, while processPurchase compares the counter
                // with blendSteps[3].
                if (save.sentCounts[save.sentCounts.length - 1] <= 0) {
                } else {
                    texts[save.sendResult - 1] =
                        "您已成功发送" + save.sentCounts[save.sentCounts.length - 1] + "条短信,您还需要发送" + (3 - save.sentCounts[save.sentCounts.length - 1]) + "条短信。即可获得１０００００金币，是否继续？";
                }
            } else if (save.groupIndex == 9) {
                // Per-weapon progress uses the weapon's own counter and its required count in
                // blendGreen.
                if (save.sentCounts[blendBlue] <= 0) {
                } else {
                    texts[save.sendResult - 1] =
                        "您已成功发送" + save.sentCounts[blendBlue] + "条短信,您还需要发送" + (blendGreen[blendBlue] - save.sentCounts[blendBlue]) + "条短信。即可获得武器：" + itemNames[mapKey(itemIds2[blendBlue])] + "，是否继续？";
                }
            }
        }
        // Wrapped to width 204 and stored where drawMessage reads it.
        save.numbers = canvas.wrapText(texts[save.sendResult - 1], 204);
    }

    /**
     * 获取奖励代码
     * <p>
     * 根据商店项索引返回对应的奖励代码数组。
     * 代码格式:正数=物品ID,负数=特殊物品,74=金币
     *
     * @param kind 商店项索引
     * @return 奖励代码数组
     */
    short[] getRewardCodes(byte kind) {
        // Each row is flat (code, amount) pairs indexed by group. Rows 1 and 8 are empty because
        // processPurchase handles the revive and bag expansion itself, and group 3 pays its gold
        // directly there rather than through this table.
        short[][] table = new short[][] {{74, 5000}, new short[0], {74, 10000}, {74, 10000}, {-1, 4}, {-2, 2}, {-3, 2}, {-4, 2}, new short[0], {63, 1}};
        if (kind == 9) {
            // The 63 in row 9 is only a placeholder; the selected weapon's id replaces it, and
            // because the table is rebuilt each call the change does not persist.
            table[kind][0] = (short) itemIds2[blendBlue];
        }
        return table[kind];
    }

    /**
     * 处理短信确认界面的输入
     * <p>
     * 确认键: 开始发送短信
     * 返回键: 取消或返回
     */
    void handleInput4() {
        // Mask 65536 acts only in status 1: the status becomes 2 and the "sending" text is built
        // before save.sendSms is called with the current price.
        if (GameKeys.isHeld(65536)) {
            switch (save.sendResult) {
                case 1:
                    save.sendResult = 2;
                    updateSmsMessage();
                    save.sendSms(price);
                    break;
            }
        } else if (GameKeys.isHeld(131072)) {
            switch (save.sendResult) {
                case 1:
                    // Declining the prompt goes back to the offer description and status 0.
                    save.numbers = canvas.wrapText(getOfferText(save.groupIndex), 204);
                    save.sendResult = 0;
                    save.unusedByte = 0;
                    break;
                // After a success, every group returns through cancelSelection except the revive,
                // which calls setMode(1, 0), and the bag expansion, which follows blendIndex.
                case 3:
                    switch (save.groupIndex) {
                        case 0:
                            cancelSelection();
                            break;
                        case 1:
                            setMode((byte) 1, (byte) 0);
                            break;
                        case 2:
                            cancelSelection();
                            break;
                        case 3:
                            cancelSelection();
                            break;
                        case 4:
                            cancelSelection();
                            break;
                        case 5:
                            cancelSelection();
                            break;
                        case 6:
                            cancelSelection();
                            break;
                        case 7:
                            cancelSelection();
                            break;
                        case 8:
                            if (blendIndex == 0) {
                                cancelSelection();
                            } else if (blendIndex == 1) {
                                setMode((byte) 1, (byte) 0);
                            }
                            break;
                        case 9:
                            cancelSelection();
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // A failure returns to the offer text just like declining the prompt.
                    save.numbers = canvas.wrapText(getOfferText(save.groupIndex), 204);
                    save.sendResult = 0;
                    save.unusedByte = 0;
                    break;
            }
        }
    }

    /**
     * 绘制消息文本
     * <p>
     * 在屏幕中央绘制消息的各行文字。
     */
    void drawMessage() {
        // Draws every line of save.numbers, starting from the first.
        canvas.drawLines(save.numbers, 120, 100, 33, 0, save.numbers.length);
    }

    /**
     * 检查是否可以应用奖励组
     * <p>
     * 通过创建临时的背包和属性副本,
     * 验证是否有足够空间容纳所有奖励。
     *
     * @param pairs 奖励代码数组
     * @return true表示可以应用,false表示空间不足
     */
    boolean canApplyRewards(short[] pairs) {
        // addItem below runs on the live arrays. The copies taken first are then installed as the
        // live arrays, so the trial additions are discarded and the check leaves the inventory
        // unchanged.
        byte savedSlot = bagSlots[0];

        // 创建背包副本
        byte[][] bagItemsCopy = new byte[bagItems.length][];
        for (int i = 0; i < bagItemsCopy.length; i++) {
            if (bagItems[i] != null) {
                bagItemsCopy[i] = new byte[bagItems[i].length];
                System.arraycopy(bagItems[i], 0, bagItemsCopy[i], 0, bagItems[i].length);
            }
        }

        // 创建属性副本
        short[][] itemStatsCopy = new short[itemStats.length][];
        for (int i = 0; i < itemStatsCopy.length; i++) {
            if (itemStats[i] != null) {
                itemStatsCopy[i] = new short[itemStats[i].length];
                System.arraycopy(itemStats[i], 0, itemStatsCopy[i], 0, itemStats[i].length);
            }
        }

        // 尝试添加所有奖励
        boolean result = true;
        // Gold pairs take no space and are skipped; the first addItem that leaves addResult
        // non-zero ends the check with false.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i] != 74) {
                addItem((byte) 0, (byte) pairs[i], pairs[i + 1], false);
                if (addResult != 0) {
                    result = false;
                    break;
                }
            }
            // 金币不需要检查空间
        }

        // 恢复背包和属性
        bagSlots[0] = savedSlot;
        // The live arrays are swapped for the copies rather than restored element by element.
        bagItems = bagItemsCopy;
        itemStats = itemStatsCopy;

        return result;
    }

    /**
     * 应用奖励组
     * <p>
     * 将奖励添加到玩家背包或金币。
     *
     * @param pairs 奖励代码数组
     */
    void applyRewards(short[] pairs) {
        // addResult is not checked here, so callers that need a space guarantee must call
        // canApplyRewards first.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i] != 74) {
                addItem((byte) 0, (byte) pairs[i], pairs[i + 1], false);
            } else {
                addGold(pairs[i + 1]);
            }
        }
    }

    /**
     * 初始化商店物品
     * <p>
     * 设置商店项的可见范围和初始状态。
     */
    void initShopItems() {
        // Seven offers (groups 2..8) are shown four at a time, with the window and cursor at the
        // top.
        blendBright = new byte[] {2, 3, 4, 5, 6, 7, 8};
        blendContrast = 0;
        blendGamma = 0;
        blendSat = 4;
    }

    /**
     * 获取提示文本
     * <p>
     * 根据索引返回对应的提示文本。
     *
     * @param index 提示索引
     * @return 提示文本
     */
    String getHintText(byte index) {
        // The index is blendGamma + blendContrast, so entry i describes group i + 2.
        return new String[] {"让您立刻获得10000金币。", "让您立刻获得100000金币。", "让您获得4个白虎牙。", "让您获得2个青龙玉佩。", "让您获得2个雷光结晶。", "让您获得2个凤凰胆。", "增加您背包和储物箱的容量各５格。",}[index];
    }

    /**
     * 绘制商店条目列表
     * <p>
     * 绘制可见的商店条目,每项包括图标、名称和价格。
     * 根据滚动状态显示上下箭头暗示可滚动。
     */
    void drawItemRows() {
        int color1Dragon;
        // Example: with blendGamma 2, row 1 shows blendBright[3] = 5, blendNames[3], and a price
        // of blendValues[5] * blendSteps[5]; 2 + index matches blendBright because entry i is i +
        // 2.
        for (int row = 0; row < blendSat; row++) {
            color1Dragon = 0;
            // The bag expansion row turns grey once bagSize is 30, matching the refusal in
            // handleMenuInput.
            if (blendBright[blendGamma + row] == 8 && bagSize == 30) {
                color1Dragon = 0xB3B3B3; // 背包已扩充到上限时灰显
            }
            canvas.drawImageAt(blendTarget, chanceBase, 158 + row * 32, 3, 0);

            canvas.drawTextColor(blendNames[blendGamma + row], chanceBase + 20, 158 + row * 32 - 7, 20, color1Dragon);
            canvas.drawTextColor(blendValues[2 + blendGamma + row] * blendSteps[2 + blendGamma + row] + "元", 240 - (chanceBase - 10), 158 + row * 32, 24, color1Dragon);
        }
        // Arrows appear only when more rows exist in that direction, and they bob one pixel with
        // frameCounter % 2.
        if (blendGamma != 0) {
            canvas.drawSprite(9, 120, 135 - (GameCanvas.frameCounter % 2), 17, 6); // 上箭头
        }
        if (blendGamma + blendSat != blendBright.length) {
            canvas.drawSprite(9, 120, 280 + GameCanvas.frameCounter % 2, 17, 5); // 下箭头
        }
    }

    /**
     * 处理商店菜单输入
     * <p>
     * UP/DOWN: 移动光标
     * 确认键: 选择商品
     * 返回键: 退出商店
     */
    void handleMenuInput() {
        // Branches in order: mask 4100 moves the cursor up, mask 8448 moves it down, then confirm,
        // then back; held and repeat-fired keys act the same.
        if (!GameKeys.isHeld(4100) && !GameKeys.isRepeatFired(4100, 5)) {
            if (!GameKeys.isHeld(8448) && !GameKeys.isRepeatFired(8448, 5)) {
                if (GameKeys.isHeld(0x40020 | 0x10000)) {
                    if (busy) {
                        advanceTextPage();
                    } else if (blendBright[blendGamma + blendContrast] == 8 && bagSize == 30) {
                        setTextPages(canvas.wrapText("背包已扩充到极限，无法继续扩充！", 190), 90, 90);
                        enableTextInput();
                    } else {
                        blendIndex = 0;
                        // Entry i of the list is group i + 2, and that group's price is the one
                        // sent by SMS.
                        save.groupIndex = (byte) (2 + blendGamma + blendContrast);
                        price = blendValues[save.groupIndex];

                        selectStage(15);
                    }
                } else if (GameKeys.isHeld(131072)) {
                    if (busy) {
                        advanceTextPage();
                    } else {
                        cancelSelection();
                        // After leaving, the menu message is restored unless the state is 17 or
                        // 18, or state 0 with mode 1; in those cases the weapon tooltip is
                        // redrawn.
                        if (state != 17 && state != 18 && (state != 0 || mode != 1)) {
                            showMessage(menu.getIndex());
                        } else {
                            drawTooltip(itemIds2[pageStart + cursorCol2], 80, 35, 75, 140, 90, -2, 3, 0);
                        }
                    }
                }
            } else {
                // Moving down past the last visible row scrolls the window, and past the list end
                // it wraps to the top. Example: with 4 rows of 7, cursor 3 and gamma 3, gamma
                // would become 4 > 3, so both reset to 0.
                if (!busy) {
                    blendContrast = (byte) (blendContrast + 1);
                    if (blendContrast > blendSat - 1) {
                        blendContrast = (byte) (blendSat - 1);
                        blendGamma = (byte) (blendGamma + 1);
                        if (blendGamma > blendBright.length - blendSat) {
                            blendContrast = 0;
                            blendGamma = 0;
                        }
                    }
                    needsRedraw = true;
                    showHintBox((byte) (blendGamma + blendContrast), 80, 35, 75, 140, 90, -2, 3, 0);
                }
            }
        } else if (!busy) {
            // Moving up from the first row scrolls back, and from the very top it wraps to the
            // last window, which is gamma 3 and cursor 3 for 7 entries.
            blendContrast = (byte) (blendContrast - 1);
            if (blendContrast < 0) {
                blendContrast = 0;
                blendGamma = (byte) (blendGamma - 1);
                if (blendGamma < 0) {
                    blendContrast = (byte) (blendSat - 1);
                    blendGamma = (byte) (blendBright.length - blendSat);
                }
            }
            needsRedraw = true;
            showHintBox((byte) (blendGamma + blendContrast), 80, 35, 75, 140, 90, -2, 3, 0);
        }

        // 状态变化时重绘
        if (needsRedraw) {
            // Runs after any cursor move that set needsRedraw.
            resetCooldown();
        }
    }

    /**
     * 显示商店提示框
     * <p>
     * 在指定位置显示商店物品提示信息。
     *
     * @param index 提示索引
     * @param x 提示框X坐标
     * @param y 提示框Y坐标
     * @param width 提示框宽度
     * @param height 提示框高度
     */
    void showHintBox(byte index, int x, int y, int width, int height, int paddingX, int paddingY, int lineGap, int align) {
        // Uses the same index as getHintText, so it must stay within 0..6.
        String text = getHintText(index);
        dialog.setup(text, x, y, width, height, paddingX, paddingY, lineGap, align);
        dialog.show();
    }

    /**
     * 处理购买操作
     * <p>
     * 根据购买类型更新相应的属性或物品。
     * 支持分批购买物品,需要累计达到数量阈值才能发放。
     */
    void processPurchase() {
        // Group 0 pays out on its second send: the counter resets, the flag is set and the reward
        // is applied. Otherwise sendResult goes back to 1, so the final updateSmsMessage shows the
        // progress prompt.
        if (save.groupIndex == 0) {
            save.sentCounts[save.sentCounts.length - 2]++;
            if (save.sentCounts[save.sentCounts.length - 2] == 2) {
                save.sentCounts[save.sentCounts.length - 2] = 0;
                save.setFlag(save.groupIndex);
                applyRewards(getRewardCodes(save.groupIndex));
            } else {
                save.sendResult = 1;
            }
            canvas.saveGameState();
        } else if (save.groupIndex == 1) {
            canvas.battle.revive();
            // Counters are captured after revive but before the raises below, so the message can
            // show the before and after values.
            blendX = canvas.battle.hero.counters[0];
            blendY = canvas.battle.hero.innerCounters[0];
            // Each maximum below 1000 is raised by 50; at 1000 or more the potion becomes 1000
            // gold, and the flags tell buildPurchaseResult which text to use.
            if (canvas.battle.hero.velocity[1] < 1000) {
                blendEnabled = 0;

                canvas.battle.raiseStamina(50);
            } else {
                blendEnabled = 1;
                addGold(1000);
            }
            if (canvas.battle.hero.innerPower[1] < 1000) {
                blendActive = 0;

                canvas.battle.raiseInnerPower(50);
            } else {
                addGold(1000);
                blendActive = 1;
            }
            canvas.battle.hero.statusTimer = 30;
        } else if (save.groupIndex == 8) {
            // Example: bagSize 25 becomes 30, which greys out this offer from then on. The
            // existing bag rows are kept, but bagCounts and itemIds are reallocated empty.
            bagSize += 5;
            byte[][] bagItemsOld = this.bagItems;

            this.bagItems = new byte[bagSize][];
            System.arraycopy(bagItemsOld, 0, bagItems, 0, bagItemsOld.length);

            this.bagCounts = new byte[bagSize + 1];

            this.itemIds = new byte[bagSize];
            bonusCount += 5;

            // The storage box grows by 5 the same way, keeping its existing rows.
            byte[][] bagIdsOld = this.bagIds;
            this.bagIds = new byte[bonusCount][];
            System.arraycopy(bagIdsOld, 0, bagIds, 0, bagIdsOld.length);
            bagIdsCache = new byte[bonusCount];
            save.maxSends = bagSize;
            canvas.saveGameState();
        } else if (save.groupIndex >= 4 && save.groupIndex <= 7) {
            applyRewards(getRewardCodes(save.groupIndex));
        } else if (save.groupIndex == 2) {
            applyRewards(getRewardCodes(save.groupIndex));
        } else if (save.groupIndex == 3) {
            save.sentCounts[save.sentCounts.length - 1]++;
            // Group 3 pays 100000 gold once its counter reaches blendSteps[3], then starts again
            // from 0.
            if (save.sentCounts[save.sentCounts.length - 1] == blendSteps[3]) {
                save.sentCounts[save.sentCounts.length - 1] = 0;
                addGold(100000);
            } else {
                save.sendResult = 1;
            }
            canvas.saveGameState();
        } else if (save.groupIndex == 9) {
            save.sentCounts[blendBlue]++;
            // A weapon is granted only when its own counter reaches blendGreen for that weapon.
            if (save.sentCounts[blendBlue] == blendGreen[blendBlue]) {
                save.sentCounts[blendBlue] = 0;
                applyRewards(getRewardCodes(save.groupIndex));

                byte costRowIndex = 0;
                byte costSubIndex = 0;
                // Maps the weapon id to a costTable cell; an id not listed keeps cell [0][0].
                switch (itemIds2[blendBlue]) {
                    case -18:
                        costRowIndex = 4;
                        costSubIndex = 1;
                        break;
                    case -21:
                        costRowIndex = 4;
                        costSubIndex = 4;
                        break;
                    case 56:
                        costRowIndex = 2;
                        costSubIndex = 2;
                        break;
                    case 57:
                        costRowIndex = 2;
                        costSubIndex = 3;
                        break;
                    case 58:
                        costRowIndex = 2;
                        costSubIndex = 4;
                        break;
                    case 63:
                        costRowIndex = 1;
                        costSubIndex = 3;
                        break;
                    case 64:
                        costRowIndex = 1;
                        costSubIndex = 5;
                        break;
                    case 65:
                        costRowIndex = 2;
                        costSubIndex = 1;
                        break;
                    case 66:
                        costRowIndex = 3;
                        costSubIndex = 1;
                        break;
                    case 67:
                        costRowIndex = 3;
                        costSubIndex = 2;
                        break;
                    case 68:
                        costRowIndex = 3;
                        costSubIndex = 3;
                        break;
                    case 70:
                        costRowIndex = 3;
                        costSubIndex = 0;
                        break;
                }
                // For -18, rows below row 4 are fully unlocked plus cells [4][0] and [4][1]. For
                // other weapons every row from 0 to costRowIndex is unlocked. Example: 66 maps to
                // row 3, so rows 0-3 are set.
                if (itemIds2[blendBlue] == -18) {
                    for (byte i = 0; i < costRowIndex; i++) {
                        for (byte j = 0; j < areaUnlocked[i].length; j++) {
                            areaUnlocked[i][j] = 1;
                        }
                    }
                    areaUnlocked[4][0] = 1;
                    areaUnlocked[4][1] = 1;
                } else {
                    for (byte i = 0; i <= costRowIndex; i++) {
                        for (byte j = 0; j < areaUnlocked[i].length; j++) {
                            areaUnlocked[i][j] = 1;
                        }
                    }
                }
                // The costTable cell then holds (row, column) pairs of further areaUnlocked cells
                // to set.
                for (byte i = 0; i < costTable[costRowIndex][costSubIndex].length; i += 2) {
                    areaUnlocked[costTable[costRowIndex][costSubIndex][i + 0]][costTable[costRowIndex][costSubIndex][i + 1]] = 1;
                }
                // Recomputes how many weapon prices are visible after the new unlocks.
                updateUnlockState();
            } else {
                save.sendResult = 1;
            }
            canvas.saveGameState();
        }
        // Saves everything and refreshes the message for whatever sendResult now holds.
        saveAll();
        purchased = false;
        updateSmsMessage();
    }

    /**
     * 加载宝箱图标
     */
    void loadBoxImage() {
        // Icon shown at the start of every shop offer row.
        blendTarget = canvas.loadImage("/UI/box0.thumb");
    }

    /**
     * 更新武器解锁状态
     * <p>
     * 根据已解锁的区域确定可显示价格的武器数量。
     */
    void updateUnlockState() {
        // Rebuilt in a fixed order on every call; blendBlue, blendRed, blendGreen and
        // save.sentCounts all follow this order.
        itemIds2 = new byte[] {63, 64, 65, 56, 57, 58, 70, 66, 67, 68, -18, -21};
        byte area = 0;
        // The break leaves only the inner loop, so area ends up as the last row with any unlocked
        // cell, or 0 if none are unlocked.
        for (int i = 0; i < areaUnlocked.length; i++) {
            for (int j = 0; j < areaUnlocked[i].length; j++) {
                if (areaUnlocked[i][j] == 1) {
                    area = (byte) i;
                    break;
                }
            }
        }
        if (area == 4 && areaUnlocked[4][1] == 1) {
            area = 5;
        }

        // Example: area 3 gives 10, so the first ten weapons show prices and -18 and -21 show
        // "？元".
        blendScale = new byte[] {2, 2, 6, 10, 11, 12}[area];
    }

    /**
     * 绘制武器列表
     * <p>
     * 绘制4行物品项,每项包括图标、名称和价格。
     * 根据滚动状态显示上下箭头暗示可滚动。
     */
    void drawItemList() {
        int c;
        // Always draws four rows from pageStart, so pageStart must stay within 0..itemIds2.length
        // - 4.
        for (int i = 0; i < 4; i++) {
            curItem = itemIds2[pageStart + i];
            drawSprite(curItem, chanceBase, 158 + i * 32);
            // The name colour comes from the weapon's slot, mapped through indexMap into
            // colorTable.
            c = colorTable[indexMap[toSlot(itemIds2[pageStart + i])]];
            canvas.drawTextColor(itemNames[mapKey(curItem)], chanceBase + 20, 158 + i * 32 - 7, 20, c);
            if (pageStart + i < blendScale) {
                canvas.drawTextColor(blendRed[pageStart + i] * blendGreen[pageStart + i] + "元", 240 - (chanceBase - 10), 158 + i * 32, 24, 0);
            } else {
                canvas.drawTextColor("？元", 240 - (chanceBase - 10), 158 + i * 32, 24, 0);
            }
        }
        // The up arrow shows when pageStart is above 0, and the down arrow until the last four
        // weapons are on screen.
        if (pageStart != 0) {
            canvas.drawSprite(9, 120, 135 - (GameCanvas.frameCounter % 2), 17, 6); // 上箭头
        }
        if (pageStart + 4 != itemIds2.length) {
            canvas.drawSprite(9, 120, 280 + GameCanvas.frameCounter % 2, 17, 5); // 下箭头
        }
    }
}
