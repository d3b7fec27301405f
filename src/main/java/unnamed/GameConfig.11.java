/*
 * Runs the bag and skill screens: it keeps two bags of [code, count] pairs, adds and removes items
 * in stacks of up to 99, builds the menu rows for the use, compose and equip pages, and draws
 * whichever page menuMode selects. openPanel resets the dialog and cursors, then calls setMode,
 * which calls fillList before drawing the tooltip, because the tooltip reads itemIds, itemIdsAlt
 * or bagCounts as fillList just refilled them. The skill page is built by initSkillPage, drawn by
 * drawEquipSlots and driven by handleKeys2. menu, dialog, busy and blink are shared by every page.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class GameConfig implements GameConstants {
    GameCanvas canvas;

    ItemList menu;
    TextBox dialog;

    Image background;
    boolean busy = false;
    final String[] itemNames;
    short[][] itemStats;
    private boolean needsRedraw;
    byte[] pendingEvent;
    byte[] actionQueue;
    boolean purchased;
    private byte actionIndex;
    private boolean blink;
    final String[] skillNames;
    Image[] hintImages;
    /**
     * Maps menu row to skill code: row 0 holds the -127 "empty" marker, and row i (1..9) holds
     * i-1.
     */
    static byte[] codeValues={-127,0,1,2,3,4,5,6,7,8};
    /**
     * Bit i set means the skill on menu row i has been learned, so skill code c is tested with bit
     * c+1.
     */
    short bonusScore;
    byte bagSize;
    /**
     * Bag 0 slots, each null or a {code, count} pair with the count kept at 99 or below by
     * addItem.
     */
    byte[][] bagItems;

    /**
     * In equip mode, row 0 is -127 for the unequip row, and later rows hold indexes into bagItems
     * or -127 for blank rows.
     */
    byte[] bagCounts;
    byte[] itemIds;
    /**
     * Number of occupied slots per bag, indexed by bag number, kept in step by addItem and
     * removeItem.
     */
    byte[] bagSlots;
    byte menuMode;
    byte stepIndex2;
    byte cursorX2;
    byte cursorY;
    byte addResult;
    private String[] actionNames;
    private byte actionCursor;
    private boolean actionActive;
    byte selectedItem;
    byte useResult;
    byte[][] bagIds;
    private byte actionMode;
    static short tick;
    String[][] detailLines;
    byte[] itemIdsAlt;
    String fadeName;
    byte blendMode;
    byte detailState;
    byte[] actionTypes;
    
    byte blendCount;
    boolean blendDone;

    /**
     * Unlearned skills get a placeholder label, so the list always has one row per codeValues
     * entry.
     */
    private void initSkillPage(){
    	String[] labels=new String[codeValues.length];
    	for( int i=1; i<labels.length; i++){
    		if((bonusScore & (1<<i))!=0)
    			labels[i]=skillNames[codeValues[i]];
    		else labels[i]="？？？？";
    	}
    	labels[0]="卸下技能";
		menu.setItems(labels,5,22+2,3,17);
			// The nine thumbnails are loaded on the first visit and kept for later ones.
			if( hintImages==null){
				hintImages=new Image[9];
				for( int i=0; i<hintImages.length; i++)
					hintImages[i]=canvas.loadImage("/UI/j"+i+".thumb");
			}
			// -127 is negative, so the dialog starts out cleared.
			showSkillInfo((byte)-127);
    }

	private void showSkillInfo(byte code){
		// A negative code is the unequip row, and unlearned skills show nothing either.
		if(code<0)dialog.reset();
		else if((bonusScore & (1<<(code+1)))!=0){
			dialog.setup(describeSkill(code),30,214,254,184,75,-2,0,0);
			dialog.show();
		}
		else dialog.reset();
	}

    private void drawEquipSlots(){
    	drawCaption(200);
    	drawFrame(160,53,1);
    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
    	menu.drawRows(73,45,true,-1);
		// Equipped skills are stored as code+1, so value v draws thumbnail v-1, and -127 marks an
		// empty slot.
		if( canvas.battle.hp.equippedSkills[0]!=-127){canvas.drawImageAt(hintImages[canvas.battle.hp.equippedSkills[0]-1],178,60,20,0);canvas.drawText("已装备",158,87,20);}
		else if( canvas.battle.hp.equippedSkills[0] == -127 )canvas.drawTextColor("未装备",158,87,20,0xff0000);
		if( canvas.battle.hp.equippedSkills[1]!=-127){canvas.drawImageAt(hintImages[canvas.battle.hp.equippedSkills[1]-1],178,130,20,0);canvas.drawText("已装备",158,155,20);}
		else if( canvas.battle.hp.equippedSkills[1] == -127 )canvas.drawTextColor("未装备",158,155,20,0xff0000);

    	dialog.drawLines(0);
    	if( busy )drawTextPage(120,50,20,20);
       	drawPrompt(5);
       	drawFooter(6);
    }

    private void handleKeys2(){
    	needsRedraw=false;
    	// The cursor moves only while no row is picked and no text page is open, and a move
    	// refreshes the description.
    	if( !blink&&!busy )needsRedraw=menu.moveSelection();
    	if( needsRedraw )showSkillInfo(codeValues[menu.getIndex()]);
		// This first key branch backs out one level at a time: it pages the open text, or drops
		// the picked row, or leaves the page, with blendMode choosing how.
		if( Keys.isHeld(131072)){
			if( busy )advanceTextPage();
			else if( blink ){blink=false;menu.clearSelected();}
			else {
				dialog.reset();
				if( blendMode==0 )popKey();
				else if(blendMode==1)cancelSelection();
			}
		}else if( Keys.isHeld(4100)&&!busy ){
			// While a row is picked, left and right toggle the target slot between 0 and 1.
			if( blink )actionIndex=--actionIndex<0?1:actionIndex;
		}else if( Keys.isHeld(8448)&&!busy ){
			if( blink )actionIndex=++actionIndex>1?0:actionIndex;
		}else if( Keys.isHeld(0x40020|0x10000) ){
			if( busy )advanceTextPage();
			else if( !blink ){
				// Row 0 (unequip) is always allowed, and other rows need their learned bit.
				if( menu.getIndex()!=0 && (bonusScore &(1<<(menu.getIndex())))==0 ){
					setTextPage(canvas.wrapText("未学会的技能！",190),80,100);
					enableTextInput();
				}
				else {menu.addSelected();blink=true;}
			}else{
				// Second confirm: row 0 empties the slot, and row 3 stores codeValues[3]+1 = 3,
				// which matches the thumbnail offset used when drawing.
				if(menu.getIndex()==0)canvas.battle.hp.equippedSkills[actionIndex]=-127;
				else canvas.battle.hp.equippedSkills[actionIndex]=(byte) (codeValues[menu.getIndex()]+1);
				// purchased flags that the equipment changed.
				blink=false;menu.clearSelected();purchased=true;
			}
		}
	}

    private void openPanel(int step,int mode){
    	dialog.reset();
    	stepIndex2=(byte)step;
    	cursorX2=0;
    	cursorY=0;
    	setMode(mode);
    }

    /**
     * Mode 0 is the top menu, 1 is the use list, 2 is compose, and 3 is equip.
     */
    void setMode(int mode){
    	menuMode=(byte)mode;
    	switch(menuMode){
    	case 0:
        	menu.setItems(new String[]{"使用物品","合成物品","装备物品"},4,22+2,3,17);        	break;
        case 1:
        	fillList(stepIndex2);
        	drawTooltip(itemIds[0],30,214,254,184,75,-2,3,0);
        	break;
    	case 2:
    		fillList(stepIndex2);
    		drawTooltip(itemIdsAlt[0],30,214,254,184,75,-2,3,0);
    		break;
    	case 3:
    		fillList(stepIndex2);
    		// selectedItem becomes the item code under the cursor, or -127 on the unequip row or a
    		// blank row.
    		if( bagCounts[menu.getIndex()] == -127 )selectedItem=-127;
    		else selectedItem=bagItems[bagCounts[menu.getIndex()]][0];
    		drawTooltip(selectedItem,30,214,254,184,75,-2,3,0);
    		break;
    	default:
        } 
    }

    private void fillList(int top){
		switch(menuMode){
		case 1:
    		// Empty slots become -127 so that row indexes stay the same as bag slot indexes.
    		for( int i=0; i<bagItems.length; i++ )
    			if( bagItems[i]!=null )itemIds[i]=bagItems[i][0];
    			else itemIds[i]=-127;
    		menu.setByteItems(itemIds,top,22+2,3,17);
    		// Restores the scroll offset and cursor saved in cursorX2 and cursorY, which openPanel
    		// zeroes.
    		menu.offset=cursorX2;menu.cursor=cursorY;
			break;
		case 2:
			initBoard();
			break;
		case 3:
			bagCounts[0]=-127;
			int j=1;
			// equipable items have codes 23..32
			for( int i=0; i<bagItems.length; i++)
				if(bagItems[i]!=null && bagItems[i][0]>22&& bagItems[i][0]<33)
					bagCounts[j++]=(byte)i;
			// Rows left over after the matches are padded with -127 and an empty label.
			for( ;j<bagCounts.length; j++)
				bagCounts[j]=-127;
			String[] labels=new String[bagCounts.length];
			labels[0]="卸下物品";
			for( int i=1; i<bagCounts.length; i++)
				if( bagCounts[i]!=-127 )
					labels[i]=nameOf(bagItems[bagCounts[i]][0]);
				else labels[i]="";
				menu.setItems(labels,top,22+2,3,17);
				break;
			default:
		}
	}

    // addResult: -2 nothing to add, -1 no free slot, 2 stack overflow not stored, 0 stored
    void addItem(byte bag,byte code,short num,boolean one){
    	blendDone=false;
    	// Example: 10 more of a code whose stack holds 95, with one false, sets that stack to 99
    	// and puts {code, 6} in a free slot.
    	if( num==0 ){addResult=-2;return;}
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=bagIds;break;
    	default:addResult=-2;return;
    	}
    	short quoteNum=num;
    	addResult=-1; // not added yet
    	for( int i=0; i<bs.length; i++ ){
    		// Only the first stack of this code that is below 99 is topped up.
    		if( bs[i]!=null && bs[i][0]==code && bs[i][1]<99 ){
				addResult=2;
				if( bs[i][1]+quoteNum>99 ){
					// When one is true, the method returns with addResult 2 and leaves the bag
					// unchanged.
					if( !one ){// the overflow goes to a free slot
						quoteNum=(short)(bs[i][1]+quoteNum-99);
						for( int j=0; j<bs.length; j++ ){
							if( bs[j]==null ){
								bs[i][1]=99;
								bs[j]=new byte[]{code,(byte)quoteNum};
								bagSlots[bag]++;
								addResult=0;
								break;
							}
						}
						// If no slot is free, the stack keeps its old count and addResult stays 2.
						break;
					}else return;
				}
				quoteNum+=bs[i][1];
				bs[i][1]=(byte)quoteNum;
				addResult=0;
				break;
			}
    	}
    	// With no stack to top up, the whole amount goes into the first null slot, or addResult
    	// stays -1 when the bag is full.
    	if( addResult==-1 )
        	for( int j=0; j<bs.length; j++ ){
				if( bs[j]==null ){
					bs[j]=new byte[]{code,(byte)quoteNum};
					bagSlots[bag]++;
					addResult=0;
					break;
				}
        	}
    	if( addResult==0 ){
        	switch(bag){
        	// The per-code total in itemStats rises by the full num, even when it was split over
        	// two stacks.
        	case 0:itemStats[mapKey(code)][4]+=num;break;
        	case 1:itemStats[mapKey(code)][5]+=num;break;
    		default:return;
        	}
    	}
    	// blendDone marks that the add failed without an early return.
    	if(addResult==-1||addResult==2)blendDone=true;
    }

    private void removeItem(byte bag,byte id,byte num){
    	addResult=-1;
    	byte lost=-127;
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=bagIds;break;
    	default:return;
    	}
    	byte code=bs[id][0];
    	if(bs[id]!=null){
    		// lost is how many more were asked for than this stack holds: removing 5 from a stack
    		// of 3 gives lost 2.
    		lost=(byte)(num-bs[id][1]);
    		byte olc=bs[id][0];
    		bs[id][1]-=num;
    		addResult=0;
    		// An emptied slot is freed, and a bag-0 item is unequipped when its total would drop
    		// below one.
    		if(bs[id][1]<1){
        		if( bag==0 ){
        			if( itemStats[mapKey(bs[id][0])][6]>-1 && mapKey(bs[id][0])<38&&
        					itemStats[mapKey(bs[id][0])][4]-num<1 )
            			canvas.battle.unequipItem(bs[id][0]);
        		}
        		bs[id]=null;
        		bagSlots[bag]--;addResult=2;
        	}
    		// the rest is taken from another stack of the same item
    		if(lost>0){
    			removeItem(bag,findItemSlot(olc,bag),lost);
    			// The recursive call subtracts lost from the totals itself, so only the remainder
    			// is subtracted here.
    			num-=lost;
    		}
    	}
		if(addResult==2||addResult==0){
    		switch(bag){
    		case 0:itemStats[mapKey(code)][4]-=num;
	    		// While a pending event of type 0 is active, removals of the codes it lists also
	    		// lower their counts in actionQueue.
	    		if( pendingEvent!=null && pendingEvent[0]==0 ){
	    			for( int i=1; i<pendingEvent.length; i+=2 )
	    				if( code==pendingEvent[i] )
	    					actionQueue[i+1]-=num;
	    		}
    			break;
    		case 1:itemStats[mapKey(code)][5]-=num;break;
    		default:return;
        	}
    	}
    }

    private void compactList(byte bag){
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=bagIds;break;
    	default:return;
    	}
    	int tmp=0;
    	// Pulls the next non-null entry up into each null slot while keeping order: [A, null,
    	// null, B] becomes [A, B, null, null].
    	for( int i=0; i<bs.length-1; i++ ){
    		if( bs[i]==null ){
    			for( tmp=i+1; tmp<bs.length && bs[tmp]==null; tmp++ );
    			if( tmp==bs.length )return; // nothing to be moved up here
    			else{
    				bs[i]=bs[tmp];
    				bs[tmp]=null;
    			}
    		}
    	}
    }

    /**
     * Returns the first slot holding code id, or -1.
     */
    byte findItemSlot(int id,byte bag){
    	byte[][] bs=null;
    	switch(bag){
    	case 0:bs=bagItems;break;
    	case 1:bs=bagIds;break;
    	}
    	for( int i=0; i<bs.length; i++ ){
    		if( bs[i]!=null && bs[i][0]==id )return (byte)i;
    	}
    	return -1;
    }

    private void drawPage(){
    	switch(menuMode){
    	case 0:
        	canvas.drawImageAt(background,40,80,33,0);
        	drawCaption(120);
        	drawMenuFrame(15+4,160+menu.cursor*menu.rowHeight,0);
        	menu.drawRows(120,160,false,-1);
        	if( busy )drawTextPage(100,50,20,20);
           	drawPrompt(5);
           	drawFooter(6);
           	break;
    case 1:
    	drawCaption(200);
    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
    	menu.drawRows(73,45,true,-1);
    	drawGrid(160,45+8,41,32,1,1,32,41,0xd2914e);
    	if( bagItems[menu.getIndex()]!= null ){
    		drawSprite(itemIds[menu.getIndex()],181,45+25);
    		canvas.drawText(""+bagItems[menu.getIndex()][1],181,45+42,17);
    	}
    	// Shows the occupied slots against the capacity, for example 7/20.
    	canvas.drawText(""+bagSlots[0]+"/"+bagSize,180,200,33);

    	dialog.drawLines(0);
    	if( busy ){
    		drawBackdrop(100);
    		if( !actionActive ){
    			int offset=80;
    			// Three action labels are spaced 50 pixels apart, and other counts 80.
    			if( actionNames.length==3 )offset=50;
    			drawMenuFrame(54+actionCursor*offset,135,2);
    			for(int i=0;i<actionNames.length;i++)
    				canvas.drawText(actionNames[i],60+i*offset,135,20);
    		}else{
    			switch(actionTypes[actionCursor]){
    			case 0:
    				switch(actionMode){
    				case 0:
    					canvas.drawText("确定使用吗？",120,133,17);
    					break;
    				case 1:
						// useResult 0 means the item could not be used, 1 that it was used, and 2
						// that its effect is already active, with fadeName giving the detail.
						if( useResult==0 ){String tmp="无法使用。"+fadeName;canvas.drawText(tmp,120,133,17);}
						else if(useResult==1){
			    			canvas.drawText("使用成功。",120,123,17);
			    			canvas.drawText(fadeName,120,143,17);
						}
						else if(useResult==2){
							canvas.drawText("效果已存在，",120,123,17);
							canvas.drawText("请稍后使用！",120,143,17);
						}
						break;
    				default:
    				}break;
    			case 1:
    				switch(actionMode){
    				case 0:
    					drawItemSlot(itemIds[menu.getIndex()],50,150);
    					break;
    				case 1:
    					canvas.drawText("确定丢弃吗？",120,133,17);
    					break;
    				case 2:
    					canvas.drawText("丢弃成功。",120,133,17);
    					break;
    				case 3:
    					canvas.drawText("已装备武器至少剩一把。",120,133,17);
    					break;
    				default:
    				}
    			default:
    			}
    		}
    	}
       	drawPrompt(5);
       	drawFooter(6);
    	break;
    case 2:
		// detailState 0 draws the recipe list, and 1 draws the selected item's name and costs.
		if( detailState==0 ){
	    	drawCaption(200);
	    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
	    	menu.drawRows(73,45,true,-1);
	    	drawGrid(160,45+8,41,32,1,1,32,41,0xd2914e);
			drawSprite(itemIdsAlt[menu.getIndex()],181,45+25);
			dialog.drawLines(0);
		}else if( detailState==1 ){
			canvas.drawText(itemNames[itemIdsAlt[menu.getIndex()]],120,50,65);
			drawCosts(40,60);
		}
		if( busy ){
			drawTextPage(100,30,20,20);
			// The item slot is drawn over the text page only when no detail lines are set.
			if(detailLines==null)
				drawItemSlot(itemIdsAlt[menu.getIndex()],50,150);
		}
       	drawPrompt(5);
       	drawFooter(6);
		break;
    case 3:
    	drawCaption(200);
    	drawMenuFrame(24,45+menu.cursor*menu.rowHeight,1);
    	menu.drawRows(73,45,true,-1);
    	drawFrame(160,53,7);
    	// The count drawn beside each equipped item is its bag total from itemStats.
    	if( canvas.battle.hp.equippedItems[0]!=-127){drawSprite(canvas.battle.hp.equippedItems[0],185,69);canvas.drawText("已装备x"+itemStats[canvas.battle.hp.equippedItems[0]][4],150,87,20);}
    	else if(canvas.battle.hp.equippedItems[0] == -127 )canvas.drawTextColor("未装备",158,87,20,0xff0000);
    	if( canvas.battle.hp.equippedItems[1]!=-127){drawSprite(canvas.battle.hp.equippedItems[1],185,139);canvas.drawText("已装备x"+itemStats[canvas.battle.hp.equippedItems[1]][4],150,155,20);}
    	else if(canvas.battle.hp.equippedItems[1] == -127 )canvas.drawTextColor("未装备",158,155,20,0xff0000);
    	dialog.drawLines(0);
    	if( busy )drawTextPage(100,50,20,20);
       	drawPrompt(5);
       	drawFooter(6);
    	break;
    	}
    }
}
