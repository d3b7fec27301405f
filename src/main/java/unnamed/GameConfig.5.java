/*
 * Runs a menu screen as a state machine. setState stores a state byte and prepares that screen's
 * menu, dialog or list. render2 reads the same state byte, plus a per-screen sub-state byte, to
 * pick what to draw each frame. pushKey and popKey keep a short stack of states in cooldowns, so
 * that leaving a screen returns to the one below it. Cursor, page and scroll bytes such as
 * cursorCol2, pageStart, bossPhase and bagOffset are shared by the setup code, the drawing code
 * and the input code, so each screen's setup resets the ones it reads. The busy flag makes drawing
 * overlay a text page and makes scrolling ignore input.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// This file is one section of the GameConfig class. It covers the state machine, the menu and
// dialog drawing, and the item and shop helpers. Members used here but defined in other sections:
//   final short[][] tileRegions
//   private void drawFrame(byte b1)
//   private void drawRewards(int x, int y)
//   private void scrollRewards()
//   private void drawItemList2()
//   private void drawItemSlot(byte slot, int x, int y)
//   private void drawTooltip(byte b1, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7)
//   private void drawSellInfo()
//   private void drawEquipPanel()
//   private void drawPriceList(int x, int y)
//   private void drawStatus()
//   private void updateStatusText()
//   String weaponDescription(byte b1)
//   private void buildWeaponList()
//   byte weaponSlot(byte b1)
//   private void drawWeaponScreen()
//   private void initSkillPage()
//   private void drawEquipSlots()
//   private void openPanel(int x, int y)
//   private void drawPage()
//   private void refreshEquipment()
//   private void drawMenu2()
//   private void drawSlotLabels()
//   private void drawQuestList()
//   private void drawWagerHall()
//   private void drawQuestRecord()
//   void showDialog(String s, int x, int y, int w, int h)
//   void drawTextPage(int x, int y, int w, int h)
//   boolean showTipOnce(int i)
//   void saveAll()
//   void drawGold()
//   void initShopList()
//   void initBagList()
//   void drawShopRows()
//   void drawUseScreen()
//   String getOfferText(byte b1)
//   void drawMessage()
//   void initShopItems()
//   void drawItemRows()
//   void showHintBox(byte b1, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7)
//   void loadBoxImage()
//   void updateUnlockState()
//   void drawItemList()
//   void drawComparison(byte b1, byte b2)
//   class TextBox
//   class ItemList
public class GameConfig implements Screen {

	// ── menu labels ──────────────────────────────────────────────

	/**
	 * Lookup table for mapKey: a negative key k reads entry -k, so only keys -1 to -21 have an
	 * entry.
	 */
	static final byte[] keyCodes = {-1, 9, 11, 13, 15, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 59, 69, 71, 72, 73};

	// ── screen states ────────────────────────────────────────────
	byte level;
	byte defensePower;
	byte menuPhase;
	byte detailState;
	byte charIndex;
	byte pageStart;
	byte cursorCol2;
	byte choice3;
	byte choice2;
	byte effectType;
	byte bossPhase;
	byte mode;
	byte usePhase;
	byte selectIndex;
	static short savedValue;
	int elapsedTime;
	/**
	 * While true, render2 draws a text page over the current screen and scrollItems returns
	 * without reading keys.
	 */
	boolean busy = false;
	boolean justSaved;

	// ── item data ────────────────────────────────────────────────
	byte[] itemIds2;
	byte[] useItems;
	byte blendAlphaLevel;
	byte blendContrast;

	/**
	 * When null while busy, several screens draw the defensePower item slot under the text page
	 * instead of relying on detail text alone.
	 */
	String[][] detailLines;
	Image headerImage;
	Image[] blendImages;
	/**
	 * Set to 1 by scrollItems, after which drawItemList3 shows rewards instead of caption pages
	 * and scrolling goes to scrollRewards.
	 */
	byte closeRequested;
	/**
	 * Indexed by area and passed as row status to menu.drawRowsStatus in state 1, sub-state 1.
	 */
	private byte[][][] activeSlots;

	// switches to a new screen state and prepares its menu
	private void setState(int i) {
        // The new state is stored before the switch, so render2 sees it on the next frame even for
        // states with no setup case, such as 11, which fall to default and change nothing else.
        state = (byte) i;
        switch (state) {
            case -1:
                menuPhase = 0;
                // Each menu state resets its own sub-state byte to 0 and loads one row of
                // menuLabels, so re-entering a screen always starts at its top level.
                menu.setItems(menuLabels[0], 4, 22 + 2, 3, 17);
                if (justSaved) {
                    // The flag is cleared before the dialog and the save, so the saved-game
                    // message appears once per save rather than every time this state is entered.
                    justSaved = false;
                    showDialog("游戏进度已保存。", -1, 100, 30, 120);
                    saveAll();
                }
                break;
            case 0:
                mode = 0;
                menu.setItems(menuLabels[4], 4, 22 + 2, 3, 17);
                break;
            case 1:
                showTipOnce(1);
                subState = 0;
                menu.setItems(menuLabels[7], 4, 22 + 2, 3, 17);
                break;
            case 2:
                craftState = 0;
                menu.setItems(menuLabels[8], 4, 22 + 2, 3, 17);
                break;
            case 3:
                detailState = 0;
                menu.setItems(menuLabels[5], 4, 22 + 2, 3, 17);
                break;
            case 4:
                updateStatusText();
                menu.setItems(menuLabels[1], 6, 22 + 2, 0, 20);
                break;
            case 5:
                buildWeaponList();
                break;
            case 6:
                if (maxColumn > 0) {
                    showTipOnce(8);
                }
                initSkillPage();
                break;
            case 7:
                openPanel(5, 0);
                break;
            case 8:
                initPanel();
                break;
            case 9:
                showTipOnce(5);
                refreshEquipment();
                break;
            case 10:
                choice2 = 0;
                drawSlotLabels();
                break;
            case 12:
                menuPhase = 0;
                menu.setItems(menuLabels[6], 4, 22 + 2, 3, 17);
                break;
            case 13:
                // Cursor and page are zeroed before the dialog reads itemIds2[pageStart +
                // cursorCol2], so the first entry is described and itemIds2 must hold at least one
                // id here.
                updateUnlockState();
                cursorCol2 = 0;
                pageStart = 0;
                blendAlphaLevel = 0;
                dialog.setText(weaponDescription(weaponSlot(itemIds2[pageStart + cursorCol2])), 80, 35, 75, 140, 90, -2, 3, 0);
                dialog.show();
                break;
            case 14:
                choice3 = 0;
                menu.setItems(menuLabels[9], 4, 22 + 2, 3, 17);
                break;
            case 15:
                // Wraps the offer text to a width of 204 and resets sendResult and unusedByte;
                // render2 uses unusedByte as the first visible wrapped line, so the text starts at
                // the top.
                data.numbers = canvas.wrapText(getOfferText(data.groupIndex), 204);
                data.sendResult = 0;
                data.unusedByte = 0;
                break;
            case 16:
                initShopItems();
                showHintBox((byte) 0, 80, 35, 75, 140, 90, -2, 3, 0);
                break;
            case 17:
                // The list init runs first so that itemIds2 and the cursor it sets are in place
                // when the tooltip reads itemIds2[pageStart + cursorCol2].
                initShopList();
                drawTooltip(itemIds2[pageStart + cursorCol2], 80, 35, 75, 140, 90, -2, 3, 0);
                break;
            case 18:
                initBagList();
                drawTooltip(itemIds2[pageStart + cursorCol2], 80, 35, 75, 140, 90, -2, 3, 0);
                break;
            case 19:
                menuPhase = 0;
                menu.setItems(menuLabels[10], 4, 22 + 2, 3, 17);
                if (justSaved) {
                    justSaved = false;
                    showDialog("游戏进度已保存。", -1, 100, 30, 120);
                    saveAll();
                }
                break;
            case 20:
                {
                    useItems = new byte[1];
                    // charIndex picks the single usable id: 0 gives 35, 1 gives 33, 2 gives 34, so
                    // charIndex must be in 0 to 2.
                    byte[] items = {35, 33, 34};
                    useItems[0] = items[charIndex];
                    menu.setByteItems(useItems, 5, 22 + 2, 3, 17);
                    usePhase = 0;
                    drawTooltip(useItems[0], 30, 214, 254, 184, 75, -2, 3, 0);
                    break;
                }
            default:
                break;
        }
    }

	// -127 marks a free slot in the state stack
	private void pushKey(byte b1) {
        // Stores the state in the lowest free entry. When all six entries are taken, the value is
        // dropped silently.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] == -127) {
                cooldowns[i] = b1;
                break;
            }
        }
    }

	/**
	 * Scans down from the top, frees the highest used entry and re-enters the state stored just
	 * below it. The loop stops at index 1, so entry 0 is never freed, and with only entry 0 used
	 * nothing happens.
	 */
	private void popKey() {
        for (int i = cooldowns.length - 1; i > 0; i--) {
            if (cooldowns[i] != -127) {
                cooldowns[i] = -127;
                setState(cooldowns[i - 1]);
                break;
            }
        }
    }

	private void loadResources() {
        // Takes the frame image from the canvas and loads the header, box and two sign images.
        // sign0 and sign1 become blendImages 0 and 1, which render2 draws in state 1.
        frameImage = canvas.menuBackground;
        loadHeader();
        loadBoxImage();
        blendImages = new Image[2];
        for (int i = 0; i < blendImages.length; i++) {
          blendImages[i] = canvas.loadImage("/UI/sign" + i + ".thumb");
        }
    }

	/**
	 * Style 0 draws sprite 26 at x, then five more 33 px apart, then caps with sprite 27
	 * right-anchored at 240 - x. For x = 19 the tiles land at 19, 52, 85, 118, 151 and 184, and
	 * the cap ends at 221, mirroring the left margin.
	 */
	private void drawMenuFrame(int x, int y, int style) {
        canvas.drawSprite(26, x, y, 20, 0);
        switch (style) {
          case 0:
            for (int k = 0; k < 5; k++)
              canvas.drawSprite(26, x + 33 * (k + 1), y, 20, 0);
            canvas.drawSprite(27, 240 - x, y, 24, 0);
            break;
          case 1:
            canvas.drawSprite(26, x + 33, y, 20, 0);
            canvas.drawSprite(27, x + 20 * 5, y, 24, 0);
            break;
          case 2:
            canvas.drawSprite(27, x + 8, y, 20, 0);
            break;
        }
    }

	private void drawCaption(int value) {
      canvas.drawHeaderBar(value);
    }

	private void drawBackdrop(int y) {
      // Fills a 240 by 100 strip starting at y. Each tileRegions row supplies sprite, x and a y
      // offset relative to the strip, with column 1 passed as drawSprite's last argument.
      canvas.graphics.setColor(0xfff7e1);
      canvas.graphics.fillRect(0, y, 240, 100);
      for (int k = 0; k < tileRegions.length; k++)
        canvas.drawSprite(tileRegions[k][0], tileRegions[k][2],
                y + tileRegions[k][3], 20, tileRegions[k][1]);
    }

	private void drawPrompt(int value) {
        canvas.drawBackButton(value);
    }

	private void drawFooter(int value) {
        canvas.drawOkButton(value);
    }

	/**
	 * Non-negative keys pass through unchanged. A negative key is replaced from keyCodes by its
	 * magnitude, so -2 becomes keyCodes[2] = 11 and -1 becomes 9.
	 */
	static byte mapKey(byte key) {
        if (key > -1) {
            return key;
        }
        return keyCodes[-1 * key];
    }

	private void buildSlots() {
        // Builds the list of ids shown by the slot screen: nine fixed ids, then one negative id
        // per group whose bonusScore bits are not all set, then one more when level is under 3.
        itemIds2 = null;
        byte[] limits = {
            -11, -5, -8
        };
        byte[] counts = {
            0, 0, 0
        };
        // Shift binds looser than +, so 1 << k + 1 means 1 << (k + 1). With k = 1, 4, 7, bits 1,
        // 4, 7 count for group 0, bits 2, 5, 8 for group 1 and bits 3, 6, 9 for group 2, so each
        // count is 0 to 3.
        for (int k = 1; k < 10; k += 3) {
            if ((bonusScore & 1 << k) != 0) {
                counts[0]++;
            }
            if ((bonusScore & 1 << k + 1) != 0) {
                counts[1]++;
            }
            if ((bonusScore & 1 << k + 2) != 0) {
                counts[2]++;
            }
        }
        byte[] slots = {
            23, 24, 25, 26, 35, 33, 34, 36, 37
        };
        // A group with fewer than 3 bits set adds limits[k] - counts[k]. If group 0 has one bit
        // set it adds -11 - 1 = -12, so group 0 yields -11 to -13, group 1 yields -5 to -7 and
        // group 2 yields -8 to -10.
        for (int k = 0; k < counts.length; k++) {
            if (counts[k] < 3) {
                slots = appendValue(slots, (byte) (limits[k] - counts[k]));
            }
        }
        // Levels 0, 1 and 2 append -14, -15 and -16. The cursor and page are reset afterwards
        // because the list length changes.
        if (level < 3) {
            slots = appendValue(slots, (byte) (-14 - level));
        }
        itemIds2 = slots;
        cursorCol2 = 0;
        pageStart = 0;
    }

	byte[] appendValue(byte[] values, byte value) {
        // Always returns a new array one longer than the input, with value last, and leaves the
        // input untouched.
        byte[] result = new byte[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[result.length - 1] = value;
        return result;
    }

	private void loadHeader() {
        headerImage = canvas.loadImage("/UI/jiemianhead.thumb");
    }

	// dispatches to per-state draw routines
	void render2() {
    // Background and gold are drawn first and the busy text page last in each case, so the overlay
    // sits above the screen's own content.
    canvas.drawMenuBackground(0xfedfc1);
    drawGold();
    switch (state) {
      case -1:
        canvas.drawImageAt(background, 40, 80, 33, 0);
        drawCaption(120);
        // The highlight bar's y uses the same base, 160, as the menu rows, plus cursor times
        // rowHeight, so it tracks the selected row. Item-list screens use base 150 and a 32 px
        // pitch on cursorCol2 instead.
        drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
        menu.drawRows(120, 160, false, -1);
        if (busy)
          drawTextPage(100, 50, 20, 20);
        drawPrompt(5);
        drawFooter(29);
        break;
      case 0:
        drawFrame(state);
        drawCaption(120);
        switch (mode) {
          case 0:
            drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
            menu.drawRows(120, 160, false, -1);
            drawPrompt(5);
            drawFooter(29);
            break;
          case 1:
            drawMenuFrame(19, 150 + cursorCol2 * 32, 0);
            drawItemList2();
            drawPrompt(5);
            drawFooter(6);
            break;
          case 2:
            drawSellInfo();
            drawPrompt(5);
            drawFooter(6);
            break;
          case 3:
            drawFooter(6);
            break;
        }
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(defensePower, 50, 150);
        }
        break;
      case 1:
        switch (subState) {
          case 0:
            drawFrame(state);
            drawCaption(120);
            drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
            menu.drawRows(120, 160, false, -1);
            // With no pending event, sign 0 appears beside the first row only while the menu is
            // unscrolled. Otherwise sign 1 follows row 1 of the list, at screen row 1 - offset, so
            // offset 0 puts it on the second row and offset 1 on the first.
            if (pendingEvent == null) {
              if (menu.offset == 0)
                canvas.drawImageAt(blendImages[0], 70, 160, 24, 0);
            } else {
              canvas.drawImageAt(blendImages[1], 70,
                      160 + (1 - menu.offset) * menu.rowHeight, 24, 0);
            }
            if (busy)
              drawTextPage(100, 25, 20, 20);
            drawPrompt(5);
            drawFooter(29);
            break;
          case 1:
            drawFrame(state);
            drawCaption(120);
            drawMenuFrame(19, 150 + menu.cursor * menu.rowHeight, 0);
            // Left and right arrows appear only when there is an area on that side. frameCounter %
            // 2 shifts them by one pixel on alternate frames so they flicker.
            if (area != 0)
              canvas.drawSprite(30, 25 - canvas.frameCounter % 2, 200, 24, 0);
            if (area != maxColumn)
              canvas.drawSprite(31, 215 + canvas.frameCounter % 2, 200, 20, 0);
            // Marker rows are the smaller of the entry count and the visible rows. For example,
            // area 2 with 5 entries and 4 visible rows draws 4 rows of 2 markers, 8 px apart from
            // x = 160.
            elapsedTime = actionMenus[area].length > menu.visibleCount ?
            		menu.visibleCount : actionMenus[area].length;
            for (int row = 0; row < elapsedTime; row++) {
              for (int col = 0; col < area; col++)
                canvas.drawSprite(25, 160 + col * 8, 155 + row * menu.rowHeight, 20, 0);
            }
            menu.drawRowsStatus(40, 150, activeSlots[area]);
            if (busy)
              drawTextPage(100, 25, 20, 20);
            drawPrompt(5);
            drawFooter(6);
            break;
          case 2:
            drawItemList3();
            drawPrompt(7);
            drawFooter(6);
            break;
          case 3:
            drawRewards(60, 60);
            if (busy)
              drawTextPage(100, 25, 20, 20);
            if (completed)
              drawPrompt(8);
            drawFooter(6);
            break;
          case 4:
            drawFrame(state);
            drawCaption(120);
            drawFooter(6);
            break;
        }
        break;
      case 2:
        switch (craftState) {
          case 0:
            drawFrame(state);
            drawCaption(120);
            drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
            menu.drawRows(120, 160, false, -1);
            if (busy && detailLines != null)
              drawTextPage(100, 30, 20, 20);
            drawPrompt(5);
            drawFooter(29);
            break;
          case 1:
            drawEquipPanel();
            drawPrompt(5);
            drawFooter(6);
            break;
          case 2:
            if (craftSide == 1) {
              // effectType is offset by 50 here, so it must be at least 50. For example,
              // effectType 52 reads indexMap[2] to pick the name's colour. The other side compares
              // the player with the same offset value.
              canvas.drawTextColor(itemNames[effectType], 120, 50, 65,
                      colorTable[indexMap[effectType - 50]]);
              drawPriceList(30, 60);
              canvas.drawSprite(30, 25 - canvas.frameCounter % 2, 120, 24, 0);
              drawPrompt(28);
            } else {
              drawComparison(canvas.battle.player.stage, (byte) (effectType - 50));
              canvas.drawSprite(31, 215 + canvas.frameCounter % 2, 120, 20, 0);
            }
            if (busy && detailLines != null)
              drawTextPage(100, 30, 20, 20);
            drawFooter(6);
            break;
          case 3:
            drawFrame(state);
            drawCaption(120);
            drawFooter(6);
            break;
        }
        break;
      case 3:
        drawFrame(state);
        drawCaption(120);
        drawWagerHall();
        break;
      case 4:
        drawStatus();
        break;
      case 5:
        drawWeaponScreen();
        break;
      case 6:
        drawEquipSlots();
        break;
      case 7:
        drawPage();
        break;
      case 8:
        drawItemList3();
        drawFooter(6);
        break;
      case 9:
        drawMenu2();
        break;
      case 10:
        drawQuestList();
        break;
      case 11:
        drawQuestRecord();
        break;
      case 19:
      case 12:
        canvas.drawImageAt(background, 40, 80, 33, 0);
        drawCaption(120);
        drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
        menu.drawRows(120, 160, false, -1);
        if (busy)
          drawTextPage(100, 50, 20, 20);
        drawPrompt(5);
        drawFooter(6);
        break;
      case 13:
        if (blendAlphaLevel == 0) {
          drawFrame((byte) (cursor2 - 1));
          drawCaption(120);
          drawMenuFrame(19, 150 + cursorCol2 * 32, 0);
          drawItemList();
          if (busy) {
            drawTextPage(100, 30, 20, 20);
            if (detailLines == null)
              drawItemSlot(defensePower, 50, 150);
          }
        } else if (blendAlphaLevel == 1) {
          drawComparison(canvas.battle.player.stage, weaponSlot(itemIds2[pageStart + cursorCol2]));
        }
        drawPrompt(5);
        drawFooter(6);
        break;
      case 16:
        // A cursor2 of 0 is treated as 2, so the frame index is never below 0 on this screen:
        // cursor2 0 and cursor2 2 both draw frame 1.
        drawFrame((byte) ((cursor2 == 0 ? (byte) 2 : cursor2) - 1));
        drawCaption(120);
        drawMenuFrame(19, 150 + blendContrast * 32, 0);
        drawItemRows();
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(defensePower, 50, 150);
        }
        drawPrompt(5);
        drawFooter(6);
        break;
      case 17:
        drawFrame((byte) (cursor2 - 1));
        drawCaption(120);
        drawMenuFrame(19, 150 + cursorCol2 * 32, 0);
        drawItemList2();
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(defensePower, 50, 150);
        }
        drawPrompt(5);
        drawFooter(6);
        break;
      case 18:
        drawFrame((byte) 1);
        drawCaption(120);
        drawMenuFrame(19, 150 + cursorCol2 * 32, 0);
        drawShopRows();
        if (busy) {
          drawTextPage(100, 30, 20, 20);
          if (detailLines == null)
            drawItemSlot(defensePower, 50, 150);
        }
        drawPrompt(5);
        drawFooter(6);
        break;
      case 20:
        drawUseScreen();
        break;
      case 14:
        canvas.drawImageAt(background, 40, 80, 33, 0);
        drawCaption(120);
        drawMenuFrame(19, 160 + menu.cursor * menu.rowHeight, 0);
        switch (choice3) {
          case 0:
            menu.drawRows(120, 160, false, -1);
            drawPrompt(5);
            drawFooter(6);
            break;
          case 1:
            canvas.drawSoundMenu();
            break;
          case 2:
            canvas.drawHelpPage();
            break;
        }
        if (busy)
          drawTextPage(100, 50, 20, 20);
        break;
      case 15:
        if (data.sendResult == 0) {
          canvas.drawLines(data.numbers, 20, 40, 20, data.unusedByte, bagOffset);
          // bagOffset serves as the number of visible lines. The down arrow shows while unusedByte
          // + bagOffset is below the line count, and the up arrow shows once unusedByte is above
          // 0.
          if (data.unusedByte + bagOffset < data.numbers.length)
            canvas.drawSprite(9, 115, 280 + canvas.frameCounter % 2, 20, 5);
          if (data.unusedByte > 0)
            canvas.drawSprite(9, 115, 40 - canvas.frameCounter % 2, 36, 6);
        } else {
          drawMessage();
        }
        if (busy)
          drawTextPage(100, 30, 20, 20);
        // The back prompt is hidden once sendResult reaches 2, while the OK footer always shows.
        if (data.sendResult < 2)
          drawPrompt(5);
        drawFooter(6);
        break;
    }
	}

	private void drawItemList3() {
        // After a close request this shows the rewards with a left arrow. Before it, this pages
        // through caption starting at line bossPhase, with bagOffset lines shown.
        if (closeRequested == 1) {
          drawRewards(60, 60);
          canvas.drawSprite(30, 25 - canvas.frameCounter % 2, 150, 24, 0);
        } else {
          canvas.drawLines(caption, 20, 40, 20, bossPhase, bagOffset);
          if (bossPhase + bagOffset < caption.length)
            canvas.drawSprite(9, 115, 280 + canvas.frameCounter % 2, 20, 5);
          if (bossPhase > 0)
            canvas.drawSprite(9, 115, 40 - canvas.frameCounter % 2, 36, 6);
          canvas.drawSprite(31, 215 + canvas.frameCounter % 2, 150, 20, 0);
        }
        // frameCounter / 4 % 2 toggles every four frames, so the page-turn hint blinks on for four
        // frames and off for four.
        if (canvas.frameCounter / 4 % 2 != 0) {
          canvas.graphics.setColor(0xf05348);
          canvas.graphics.drawString("按４／６键翻页", 120, 280, 33);
        }
        if (busy)
          drawTextPage(100, 25, 20, 20);
    }

	private void scrollItems() {
        // Input is ignored while a text page is up. Among the key masks below, only the first one
        // held is acted on in a call.
        if (busy) {
			return;
		}
        if (closeRequested == 1) {
			scrollRewards();
		} else if (KeyState.isHeld(4100)) {
			// Decrements first, then clamps at 0, so scrolling up from the first line stays at 0.
			bossPhase = (byte) (--bossPhase < 0 ? 0 : bossPhase);
		} else if (KeyState.isHeld(8448)) {
			// The last start line is the caption length minus the visible count, floored at 0.
			// With 10 lines and bagOffset 6, bossPhase stops at 4, which is where render's down
			// arrow disappears.
			byte room = (byte) (caption.length - bagOffset);
			byte maxOffset = room > 0 ? room : (byte) 0;
			bossPhase = (byte) (++bossPhase > maxOffset ? maxOffset : bossPhase);
		} else if (KeyState.isHeld(32832)) {
			// Switches drawItemList3 to the rewards view and sends later calls to scrollRewards.
			closeRequested = 1;
		}
    }
}
