/*
 * Runs a task screen. It picks a task template from two static indices and tracks the progress
 * that handleInput reports against it. When every target is met, it either opens a completion menu
 * with dialogue or starts a timed follow-up task. resetState must run before handleInput, because
 * it builds pendingEvent and the parallel subTasks array that the progress loop walks. beginTask
 * stores a count that updateTimer lowers once per call, switching mode when it runs out.
 * showMessage picks a dialogue line by heroState, while drawFrame animates a two-frame portrait
 * for as long as the cooldown set by resetCooldown runs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GameConfig implements GameConstants {
    GameCanvas canvas;
	ItemList menu;
	TextBox dialog;
	boolean finished;
	boolean active;
	short countdown = -1;

    /**
     * Set to 1 when a type-3 task completes in handleInput.
     */
    private byte menuStep;
	byte cursor2;
    Image headerImage;
    /**
     * Together with area, selects the row buildTemplate returns: area picks one of six groups and
     * baseCount an entry inside it (group sizes 7, 7, 8, 8, 8 and 6); being static, both are
     * shared by every instance.
     */
    static byte baseCount;
    static byte area;
    byte subState;
    /**
     * Rows are referenced by animData entries; columns 1 to 4 of a row go to drawRegion together
     * with headerImage.
     */
    short[][] frameData;
    /**
     * Row selector for getMessage in showMessage; only values 0 to 13 reach the dialog, and a
     * type-3 completion sets it to 1.
     */
    byte heroState;
    /**
     * Holds two consecutive frames per group at index group * 2 + dialogIndex, each frame a list
     * of {frameData row, value passed to drawRegion, x offset, y offset} entries.
     */
    final byte[][][] animData;
	/**
	 * Always 0 or 1; chooses which of a group's two animData frames drawFrame shows.
	 */
	private byte dialogIndex;
    final String[] labels;
	/**
	 * Frames left in the portrait animation; resetCooldown sets 12 and drawFrame counts it down to
	 * 0.
	 */
	private byte cooldown;

    /**
     * Target template from buildTemplate: element 0 is the task type, followed by id and target
     * pairs at odd and even indices.
     */
    byte[] pendingEvent;
	/**
	 * Parallel to pendingEvent: odd slots copy the ids, even slots hold progress counts starting
	 * at 0, and slot 0 stays 0.
	 */
	byte[] subTasks;
    boolean completed;
    final String[] guideLines;
    /**
     * Calls to updateTimer left before setMode(0, 0) fires; 0 means no timer is running.
     */
    byte dayOffset;
    byte questIndex;

    String[][] menuLabels;
    /**
     * When true, updateTimer returns at once, so dayOffset stays frozen.
     */
    static boolean debugMode;
    static short tick;
	/**
	 * Switches showMessage to rows 4 and 5 with a random column.
	 */
	boolean compact;

	/**
	 * Builds the whole table on every call and indexes it directly; the rows hold 14, 17, 15, 11,
	 * 5 and 5 lines, so an index outside its row throws ArrayIndexOutOfBoundsException.
	 */
	String getMessage(int i, int i1) {
		String as[][] = {
            {
                "\u8001\u592b\u7684\u7269\u54c1\u7edd\u5bf9\u8d27\u771f\u4ef7\u5b9e\u3002", "\u4e0d\u8981\u7684\u4e1c\u897f\uff0c\u5c31\u5356\u7ed9\u8001\u592b\u5427\u3002", "\u5b69\u5b50\uff0c\u6709\u4ec0\u4e48\u4e8b\u60c5\u4e48\uff1f", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u5b69\u5b50\uff0c\u6162\u70b9\u8d70\uff0c\u522b\u7740\u6025\u554a\u3002",
                "\u60f3\u5356\u4ec0\u4e48\uff1f\u8d76\u5feb\u51b3\u5b9a\u3002", "\u8001\u592b\u8863\u98df\u65e0\u5fe7\uff0c\u6240\u4ee5\u53ea\u4f1a\u4f4e\u4ef7\u6536\u8d2d\u4f60\u8eab\u4e0a\u7684\u4e1c\u897f\u3002", "\u8001\u592b\u6709\u4e2a\u5c0f\u5b59\u5973\uff0c\u548c\u4f60\u5dee\u4e0d\u591a\u5927\u3002\u4f46\u5979\u4ec0\u4e48\u65f6\u5019\u80fd\u50cf\u4f60\u4e00\u6837\u81ea\u529b\u66f4\u751f\u5462\uff1f",
                "\u4e24\u79cd\u9053\u5177\u4e0d\u4e00\u5b9a\u90fd\u80fd\u5408\u51fa\u597d\u4e1c\u897f\uff0c\u4fdd\u9669\u8d77\u89c1\uff0c\u8fd8\u662f\u4e70\u8001\u592b\u7684\u5408\u6210\u6307\u5357\u5427\u3002", "\u9053\u5177\u8981\u653e\u5230\u5feb\u6377\u680f\u91cc\u5e38\u7528\uff0c\u4e0d\u8981\u541d\u556c\uff0c\u547d\u6bd4\u94b1\u91cd\u8981\u3002", "\u4e0d\u8981\u7684\u4e1c\u897f\u6254\u4e86\u602a\u53ef\u60dc\u7684\uff0c\u8fd8\u662f\u5356\u7ed9\u8001\u592b\u6bd4\u8f83\u597d\u554a\u3002", "\u8bf4\u5b9e\u8bdd\uff0c\u8001\u592b\u5356\u7684\u4e1c\u897f\u4e0d\u4e00\u5b9a\u6bd4\u4f60\u81ea\u5df1\u5408\u6210\u7684\u4e1c\u897f\u597d\u3002",
				"\u534e\u4f57\u4ed9\u4e39\u548c\u5343\u5e74\u8001\u53c2\u662f\u6211\u7684\u9547\u5e97\u4e4b\u5b9d\u3002\u5f88\u5c11\u6709\u4eba\u80fd\u4e70\u5f97\u8d77\u3002", "\u968f\u65f6\u6574\u7406\u7269\u54c1\u662f\u79cd\u597d\u4e60\u60ef\u3002\u4f60\u4f1a\u6162\u6162\u4f53\u4f1a\u5230\u7684\u3002", "\u5408\u7406\u4f7f\u7528\u9053\u5177\uff0c\u624d\u80fd\u6218\u80dc\u5f3a\u5927\u7684\u654c\u4eba\u3002"
            },
            {
				"\u627e\u6d3b\u5e72\u5417\uff1f", "\u600e\u4e48\uff1f\u6d3b\u5e72\u5b8c\u4e86\uff1f", "\u627e\u8001\u5a18\u6709\u4ec0\u4e48\u4e8b\u554a\uff1f", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u8fd9\u4e48\u5feb\u5c31\u8981\u8d70\u554a\uff1f", "\u6765\u770b\u770b\u6709\u6ca1\u6709\u9002\u5408\u4f60\u7684\u5de5\u4f5c\uff1f", "\u4e00\u6b21\u53ea\u80fd\u63a5\u4e00\u4e2a\u4efb\u52a1\u3002",
				"\u6ca1\u6709\u5728\u6267\u884c\u7684\u4efb\u52a1\u3002", "\u6211\u6700\u4e0d\u559c\u6b22\u653e\u5f03\u4efb\u52a1\u548c\u4efb\u52a1\u5931\u8d25\u7684\u4eba\u4e86\uff0c\u90a3\u6837\u7684\u8bdd\u6211\u662f\u4e0d\u4f1a\u9000\u4f60\u8ba2\u91d1\u7684\u3002", "\u6211\u5bf9\u666e\u901a\u4eba\u6ca1\u5174\u8da3\uff0c\u5982\u679c\u4f60\u662f\u5929\u624d\u3001\u4eba\u624d\u3001\u5947\u624d\u5c31\u8d76\u5feb\u6765\u627e\u6211\u9886\u53d6\u5de5\u4f5c\u3002",
				"\u968f\u7740\u4efb\u52a1\u96be\u5ea6\u7684\u589e\u5927\uff0c\u4f60\u9700\u8981\u53bb\u66f4\u591a\u7684\u5730\u65b9\u65bd\u5c55\u62f3\u811a\u3002", "\u4e00\u4e2a\u96be\u5ea6\u7684\u4efb\u52a1\u5b8c\u6210\u4e00\u5b9a\u6570\u91cf\u624d\u53ef\u4ee5\u8fdb\u884c\u4e0b\u4e00\u4e2a\u96be\u5ea6\u7684\u4efb\u52a1\u54df\u3002", "\u4f60\u8bf4\u662f\u6211\u6f02\u4eae\u8fd8\u662f\u6248\u4e09\u5a18\u6f02\u4eae\uff1f\u53ef\u80fd\u6211\u4eec\u4e0d\u662f\u4e00\u79cd\u7c7b\u578b\u7684\u5427\u3002", "\u6211\u53ea\u8d1f\u8d23\u628a\u522b\u4eba\u7684\u59d4\u6258\u8f6c\u8fbe\u7ed9\u4f60\uff0c\u5176\u5b83\u7684\u5c31\u4e0d\u8981\u95ee\u6211\u4e86\u3002",
				"\u4f60\u662f\u4e0d\u662f\u4e00\u76f4\u53ea\u770b\u4efb\u52a1\u76ee\u6807\uff1f\u8fd9\u6837\u53ef\u4e0d\u597d\u54df\u3002", "\u4f60\u8d8a\u6765\u8d8a\u5389\u5bb3\u4e86\uff0c\u6211\u5f88\u770b\u597d\u4f60\u54df\u3002", "\u5f3a\u654c\u8d8a\u6765\u8d8a\u591a\u4e86\uff0c\u4f60\u8981\u683c\u5916\u5c0f\u5fc3"
            },
            {
                "\u9700\u8981\u4ec0\u4e48\u6b66\u5668\u5c3d\u7ba1\u8bf4\uff01", "\u953b\u9020\u6750\u6599\u5e94\u6709\u5c3d\u6709\uff0c\u522b\u8d5a\u8d35\uff01", "\u76f4\u63a5\u8d2d\u4e70\u6781\u54c1\u6b66\u5668\uff0c\u8ba9\u60a8\u9a70\u9a8b\u6c5f\u6e56\uff01", "\u5c0f\u9b3c\uff0c\u6709\u8bdd\u5feb\u8bf4\u3002", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u8d70\u597d\uff0c\u5e38\u6765\uff0c\u4e0d\u9001\u3002",
                "\u6b66\u5668\u4e0d\u662f\u4e00\u5929\u9020\u597d\u7684\uff01", "\u8981\u6839\u636e\u81ea\u5df1\u7684\u4e60\u60ef\uff0c\u953b\u9020\u6700\u9002\u5408\u4f60\u7684\u6b66\u5668\u3002", "\u6253\u9020\u51fa\u7ec8\u6781\u795e\u5668\u5927\u590f\u9f99\u96c0\uff0c\u662f\u6211\u4e00\u751f\u7684\u68a6\u60f3\uff01", "\u5c0f\u9b3c\uff0c\u6750\u6599\u4e0d\u591f\u6211\u662f\u4e0d\u4f1a\u7ed9\u4f60\u953b\u9020\u6b66\u5668\u7684\uff01",
                "\u5e73\u65f6\u591a\u79ef\u7d2f\u6750\u6599\uff0c\u7ecf\u5e38\u6765\u6211\u8fd9\u91cc\u5347\u7ea7\u4f60\u7684\u6b66\u5668\u662f\u6ca1\u574f\u5904\u7684\u3002", "\u6750\u6599\u662f\u6b66\u5668\u953b\u9020\u7684\u7075\u9b42\uff0c\u591a\u505a\u4efb\u52a1\uff0c\u53cd\u590d\u53bb\u5bfb\u627e\u6750\u6599\u5427\u3002", "\u5982\u679c\u6709\u6253\u4e0d\u8fc7\u654c\u4eba\uff0c\u53ef\u4ee5\u8bd5\u8bd5\u6362\u628a\u6b66\u5668\u3002", "\u5c0f\u9b3c\uff0c\u542c\u8bf4\u4f60\u5f88\u5389\u5bb3\uff0c\u6211\u4ee5\u4f60\u4e3a\u8363\u554a\u3002",
                "\u53ea\u6709\u6700\u7ec8\u795e\u5668\u5927\u590f\u9f99\u96c0\u624d\u80fd\u6218\u80dc\u6768\u5fd7\u7684\u5b9d\u5200\u3002"
            },
            {
                "\u5c0f\u5144\u5f1f\uff0c\u8bd5\u8bd5\u624b\u6c14\u5427\uff01", "\u60f3\u77e5\u9053\u8d4c\u535a\u7684\u89c4\u5219\u4e48\u3002", "\u6709\u4ec0\u4e48\u60f3\u8bf4\u7684\u4e48\uff1f", "\u8fd9\u91cc\u6709\u4f60\u610f\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01", "\u8d70\u4e86\uff1f\u4e0d\u518d\u6765\u51e0\u628a\u4e48\uff1f", "\u5feb\u4e0b\u6ce8\u5427\u5c0f\u5144\u5f1f\uff01",
                "\u8d4c\u535a\u53ef\u662f\u8d5a\u94b1\u7684\u4e00\u4e2a\u597d\u529e\u6cd5\uff0c\u524d\u63d0\u662f\u4f60\u8fd0\u6c14\u591f\u597d\u3002", "\u65f6\u95f4\u5c31\u662f\u91d1\u94b1\uff01\u6211\u7684\u670b\u53cb\uff01", "\u4e09\u4e2a\u8272\u5b50\u70b9\u6570\u76f8\u540c\uff0c\u65e0\u8bba\u8f93\u8d62\u90fd\u4f1a\u5f97\u5230\u7279\u522b\u7684\u5956\u8d4f\u3002\u8fd9\u79d8\u5bc6\u4e00\u822c\u4eba\u6211\u4e0d\u544a\u8bc9\u3002", "\u5982\u679c\u8fde\u8d62\uff0c\u94b1\u4f1a\u4e0d\u505c\u7ffb\u500d\u54df\u3002\u90a3\u79cd\u723d\u5feb\u4f60\u8981\u4eb2\u81ea\u4f53\u9a8c\u4e00\u4e0b\u3002", "\u5176\u5b9e\u8d4c\u535a\u4e0d\u662f\u597d\u4e60\u60ef\uff0c\u4f1a\u4e0a\u763e\u7684\u3002"
            },
            {
                "\u5982\u679c\u4f60\u6ca1\u6709\u6700\u7ec8\u5175\u5668\u6c34\u6d52\u65e0\u53cc\uff0c\u505a\u4efb\u52a1\u5c31\u7b49\u4e8e\u662f\u53bb\u9001\u6b7b\u3002", "\u6c34\u6d52\u65e0\u53cc\u4f60\u6709\u4e48\uff1f\u6ca1\u6709\u90a3\u628a\u6b66\u5668\u7684\u4eba\u4e0d\u914d\u79f0\u4e3a\u82f1\u96c4\u3002", "\u5176\u4ed6\u6b66\u5668\u548c\u6c34\u6d52\u65e0\u53cc\u6bd4\u8d77\u6765\uff0c\u90fd\u53ea\u80fd\u7b97\u662f\u5c0f\u5b69\u7684\u73a9\u5177\u3002", "\u6c34\u6d52\u65e0\u53cc\uff0c\u5927\u5b8b\u56fd\u552f\u4e00\u6307\u5b9a\u6b66\u5668\u3002\u7528\u8fc7\u90fd\u8bf4\u597d\u3002", "\u4e3a\u4e86\u6700\u5f3a\u6b66\u5668\u6c34\u6d52\u65e0\u53cc\uff0c\u5373\u4f7f\u62fc\u4e86\u547d\uff0c\u4e5f\u8981\u7ee7\u7eed\u6218\u6597\u3002"
            },
            {
                "\u4f60\u62ff\u5230\u6c34\u6d52\u65e0\u53cc\u4e86\uff1f\u539f\u6765\u4f60\u771f\u7684\u662f\u5929\u4e0b\u65e0\u53cc\u7684\u5927\u82f1\u96c4\u554a\uff01", "\u6c34\u6d52\u65e0\u53cc\u662f\u8eab\u4efd\u548c\u529b\u91cf\u7684\u8c61\u5f81\u3002\u6240\u4ee5\uff0c\u6211\u5bf9\u4f60\u522e\u76ee\u76f8\u770b\u4e86\uff01", "\u62ff\u4e86\u6c34\u6d52\u65e0\u53cc\u5c31\u662f\u4e0d\u4e00\u6837\uff0c\u6211\u89c9\u5f97\u4f60\u6574\u4e2a\u4eba\u7cbe\u795e\u5341\u8db3\u554a\uff01", "\u5c0f\u82f1\u96c4\uff0c\u80fd\u8ba9\u6211\u770b\u4e00\u770b\u4f60\u7684\u6c34\u6d52\u65e0\u53cc\u4e48\uff1f\u53ea\u8981\u770b\u4e00\u773c\uff0c\u6211\u5c31\u6ee1\u8db3\u4e86\u3002", "\u6211\u4ee5\u524d\u5c31\u89c9\u5f97\u4f60\u4f1a\u51fa\u4eba\u5934\u5730\uff0c\u770b\u6765\u679c\u7136\u4e0d\u5047\u3002"
            }
        };
        return as[i][i1];
	}

	/**
	 * Outside compact mode, heroState and the caller's column index the table directly; after a
	 * type-3 completion, for example, heroState is 1 and the cursor is 1, which gives row 1,
	 * column 1.
	 */
	private void showMessage(int col) {
		if(heroState > -1 && heroState < 14) 
        {
            byte stateCopy = heroState;
            int column = col;
            if(compact) {
                // rows 4 and 5 depend on whether the hero holds the ultimate weapon
                if(canvas.state.hero.weaponId == mapKey((byte)-21) - 50) {
                    stateCopy = 5;
                } else {
                    stateCopy = 4;
                }
                // Rows 4 and 5 both hold five lines, matching the bound passed here.
                column = randomBelow(5);
            }
			// The remaining arguments are fixed layout values for the dialog box.
			dialog.setup(getMessage(stateCopy, column), 80, 35, 75,
					140, 90, 0xfffffffe, 3, 0);
			dialog.show();
		}
	}

    /**
     * Advances the portrait animation one step, then draws the chosen frame's parts, the group's
     * label and the dialog text.
     */
    private void drawFrame(byte group) {
		if(cooldown > 0) 
        {
            cooldown--;
            // Toggles dialogIndex each time the decremented cooldown is 2 mod 3. Starting from
            // resetCooldown's 12, that happens at 11, 8, 5 and 2, so the index runs 1, 0, 1, 0 and
            // the animation ends on frame 0.
            if(cooldown % 3 == 2) {
                dialogIndex = ++dialogIndex > 1 ? (byte)0 : dialogIndex;
            }
		} else {
            // Once the cooldown is spent, the first frame of the pair is held.
            dialogIndex = 0;
            cooldown = 0;
		}
        for(int i = 0; i < animData[dialogIndex + group * 2].length; i++) {
            // Each part is drawn relative to the portrait origin (42, 60); its first value picks
            // the frameData row whose columns 1 to 4 supply the region.
            canvas.drawRegion(headerImage, frameData[animData[dialogIndex + group * 2][i][0]][1], frameData[animData[dialogIndex + group * 2][i][0]][2],
                    frameData[animData[dialogIndex + group * 2][i][0]][3], frameData[animData[dialogIndex + group * 2][i][0]][4],
                    animData[dialogIndex + group * 2][i][1], 42 + animData[dialogIndex + group * 2][i][2], 60 + animData[dialogIndex + group * 2][i][3], 20);
        }
        // The label sits below the portrait at (42, 82) and uses the same group index as the
        // frames.
        canvas.drawText(labels[group], 42, 82, 17);
		dialog.drawLines(0);
	}

	private void resetCooldown() {
		cooldown = 12;
	}

	/**
	 * Loads the template for the current area and baseCount and zeroes all progress; a template
	 * {1, 5, 10, 6, 10} gives subTasks {0, 5, 0, 6, 0}.
	 */
	private void resetState() {
        completed = false;
        questIndex = 0;
        dayOffset = 0;
        pendingEvent = buildTemplate();
		subTasks = new byte[pendingEvent.length];
		for(int i = 0; i < pendingEvent.length; i++) {
            if(i % 2 == 0) {
                subTasks[i] = 0;
            } else {
                subTasks[i] = pendingEvent[i];
            }
        }
	}

	/**
	 * Clears the flags, records the quest and a count for updateTimer, then shows
	 * guideLines[quest], so quest must be a valid index into guideLines.
	 */
	void beginTask(int quest, byte day) {
        countdown = -1;
        finished = false;
        active = false;
        questIndex = (byte)quest;
        dayOffset = day;
        showDialog(guideLines[quest], 50, 100, 30, 120);
	}

	/**
	 * Lowers dayOffset once per call, and only the step from 1 to 0 calls setMode(0, 0), so the
	 * switch fires once and a value of 0 or less does nothing. After beginTask(0, 100) it fires on
	 * the 100th call.
	 */
	void updateTimer() {
        if(debugMode) {
            return;
        }
		if(dayOffset > 0) {
            if(--dayOffset < 1) {
                setMode((byte)0, (byte)0);
            }
		}
	}

	/**
	 * Each call creates fresh arrays from the literal, so the returned row is not shared between
	 * calls; area must be 0 to 5 and baseCount within that group's length.
	 */
	private byte[] buildTemplate() {
		byte[][][] t = { 
            {
                {4, 0, 3, 3}, {4, 0, 1, 0, 23, 3}, {4, 0, 4, 2, 1}, {4, 1, 0}, {4, 1, 1}, {4, 1, 2},
                {4, 1, 3}
            }, {
                {0, 22, 3}, {1, 5, 10, 6, 10}, {0, 0, 8}, {1, 5, 5, 6, 5}, {1, 11, 10}, {0, 18, 5, 20, 5}, {0, 17, 10}
            }, {
                {2, 10, 12}, {1, 7, 15}, {0, 1, 10}, {3, 0, 3}, {1, 1, 5, 4, 5}, {1, 7, 10}, {1, 11, 20, 7, 10},
                {0, 5, 10}
            }, {
                {1, 8, 1}, {1, 12, 1}, {1, 3, 4}, {0, 2, 10, 3, 5}, {1, 3, 4, 11, 10}, {0, 0, 4, 1, 4, 2, 4},
                {1, 8, 1}, {0, 8, 10}
            }, {
                {1, 10, 1}, {1, 10, 1}, {2, 9, 12}, {2, 5, 12}, {1, 10, 1}, {2, 8, 12}, {1, 12, 1}, {0, 7, 8}
            }, {
                {1, 9, 1}, {1, 12, 1, 10, 1}, {1, 9, 1, 8, 1}, {2, 10, 12}, {1, 8, 3}, {0, 6, 4}
            }
        };
		return t[GameConfig.area][GameConfig.baseCount];
	}

	/**
	 * Applies a progress report {id, amount} when type matches the template's type; reports
	 * arriving after completion are ignored.
	 */
	void handleInput(byte type, byte[] data) {
		if(completed) {
			return;
		}
        if(pendingEvent != null && pendingEvent.length != 0 && type == pendingEvent[0])
		{
            byte byte1 = 0;
            // Walks the id and progress pairs: every pair whose id equals data[0] gets data[1]
            // added, and each target still unmet is counted in byte1.
            for(int i = 1; i < subTasks.length; i += 2) {  
                if(subTasks[i] == data[0])
                {
                    // Compound assignment narrows to byte silently, so a total above 127 wraps
                    // negative and then counts as unmet.
                    subTasks[i + 1] += data[1];
                }
                if(subTasks[i + 1] < pendingEvent[i + 1])
                {
                    byte1++;
                }
                else if(subTasks[i + 1] > pendingEvent[i + 1])
                {
                    // Overshoot is clamped to the target: with target 10, progress 8 and amount 3
                    // the sum is 11, which is stored back as 10.
                    subTasks[i + 1] = pendingEvent[i + 1];
                }
            }
			// Any unmet target keeps the task open.
			if(byte1 != 0) {
				return;
			}
            // Type 3 completes by opening the reward menu with the cursor on entry 1 and showing a
            // line for heroState 1.
            if(pendingEvent[0] == 3) 
            {
				completed = true;
				showDialog("\u5e72\u5f97\u6f02\u4eae\uff0c\u8d76\u5feb\u9009\u62e9\u5b8c\u6210\u4efb\u52a1\u9886\u53d6\u4efb\u52a1\u5956\u52b1\u5427\uff01", -1, 100, 30, 120);
                cursor2 = 2;
                pushKey((byte)(cursor2 - 1));
                heroState = (byte)(cursor2 - 1);
                subState = 0;
                menu.setItems(menuLabels[7], 4, 22 + 2, 3, 17);
                menuStep = 1;
                menu.cursor = 1;
                showMessage((int)menu.cursor);
			} else if(pendingEvent[0] != 1) {
				completed = true;
				beginTask(0, (byte)100);
			}
		}
	}
}
