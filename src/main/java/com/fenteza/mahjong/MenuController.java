/*
 * Drives the menu, level and round screens of the mahjong game as a state machine whose current
 * screen is the static byte state. handleKey dispatches each key press on state and changes
 * screens through exitState for the screen being left and setState for the one entered; setState
 * runs that screen's setup and stores newState last, holding 46 meanwhile. A round goes from setup
 * 20 to 29 or 26, then to the result screen 27, and back to the level dialog 16 with result set.
 * applyLevelOutcome then updates the unlocked, completed, stage, score and cards fields of
 * gameData. Images are loaded into and cleared from the shared canvas as screens change, so the
 * order of setState and exitState calls decides what stays in memory.
 */
package com.fenteza.mahjong;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuController 
{
	/**
	 * Current screen code, shared by every instance since it is static; setState writes it last
	 * and handleKey switches on it.
	 */
	public static byte state;
	/**
	 * Screen restored when the confirmation screen 14 is cancelled with -7; it is set directly,
	 * without running setState.
	 */
	public static byte returnState;
	/**
	 * Screen that setState enters when screen 14 is accepted or notice 88 is dismissed.
	 */
	public static byte confirmState;
	/**
	 * True while the shop screen 19 takes number keys as a quantity; setState(19) and -7 clear it.
	 */
	public boolean editing;
	/**
	 * Set by a new journey (13) and by choosing a level; from then on, main menu item 11 asks for
	 * confirmation first.
	 */
	public boolean journeyStarted= false;
	
	/**
	 * Target states of the main menu entries, by cursor position. The level selection setup
	 * overwrites entry 0 with 5, and because the array is static the change lasts for the rest of
	 * the run.
	 */
	private static byte[] menuItems={13,44,6,33,10,11};
	/**
	 * Target states of submenu 10, by cursor position.
	 */
	private static byte[] subMenuItems={40,41,42,43};	
	/**
	 * cursor and subCursor are reused by every screen, so most setState and exitState cases reset
	 * them; a value left by one screen would otherwise index the next screen's arrays.
	 */
	public int cursor=0;
	/**
	 * When true, the main menu cursor skips entry 1 and a new journey (13) starts without
	 * confirmation; 13 sets it and a save through 21 clears it.
	 */
	public boolean noSavedGame=false;
	/**
	 * Second cursor: dialog page, shop slot, level menu option or scroll offset, depending on the
	 * screen.
	 */
	public int subCursor=0;
	public boolean needsRedraw=false;
	/**
	 * Level being played, 0 to 7; level 7 shares selection slot 5.
	 */
	public int currentLevel=0;
	/**
	 * Starting coins per level, used by state 18 and level 7. Levels 0 and 5 hold -1, and
	 * handleLevelMenuKey never lets subCursor reach option 2 (state 18) on those levels.
	 */
	public int[] levelCoins={-1,50,30,100,200,-1,400,500};
	/**
	 * Targets of the level menu 15 options, indexed by subCursor; handleLevelMenuKey only moves
	 * subCursor over 0 to 3.
	 */
	public byte[] levelMenuStates={16,17,18,19,11};
	/**
	 * Targets of hero menu 33 by cursor 0 or 1.
	 */
	public byte[] heroMenuStates={34,35};
	/**
	 * Targets of online menu 35 by cursor 0 or 1.
	 */
	public byte[] onlineMenuStates={37,36};
	public GameData gameData=new GameData();
	/**
	 * Filled by ServerSync.downloadRankList when online menu 35 is entered with needsDownload set.
	 */
	public RankList rankList=new RankList();
	public MahjongTable game;
	/**
	 * Read by selectLevelDialog as [level][variant], in step with iconSets; the chosen pair goes
	 * into the canvas fields tileNames and tileCodes.
	 */
	public String[][][] labelSets;
	public int[][][] iconSets;
	/**
	 * Set when a round is wanted; the next setState(26) or setState(29) calls game.startGame(-1)
	 * once and clears it.
	 */
	private boolean roundScheduled=false;
	/**
	 * First visible main menu row; the key handler keeps cursor within five rows of it.
	 */
	public int menuScroll = 0;
	public int frame=0;
	/**
	 * First visible row of the level list, kept within five rows of cursor in the same way.
	 */
	public int levelScroll=0;
	public int count=0;
	public int pendingKey=-1;
	boolean needsDownload=true;
	/**
	 * Starts true, so the first visit to 35 sends the player record.
	 */
	boolean needsUpload=true;
	/**
	 * Cleared on entry to dialogs 16 and 18. While it is false, select and down keys page through
	 * the dialog; once it is true, the next key ends dialog 16 through exitState and starts the
	 * round from 18.
	 */
	public boolean locked=false;
	/**
	 * Direction of the shop trade: true sells cards for score, false buys them with score.
	 */
	public boolean sellMode=false;
	/**
	 * Indexed by card slot 0 to 4, in step with gameData.cards.
	 */
	public static int[] buyPrices={2,4,5,10,15};
	/**
	 * Score paid per card when selling, by slot; each entry is below the matching buyPrices entry.
	 */
	public static int[] sellPrices={1,2,3,5,8};
	/**
	 * Quantity typed in the shop, 1 to 9 from keys 49 to 57; it is 0 after each trade and on entry
	 * to the screen.
	 */
	public int amount;
	/**
	 * How the last played level ended: -1 not played, 0 the opponent's coins ran out, 1 the score
	 * ran out. applyLevelOutcome sets it back to -1.
	 */
	int result=-1;
	/**
	 * Card slot whose effect waits for the end of the round: 3 halves a loss and 4 doubles a win
	 * in handleRoundKey; -1 when nothing waits.
	 */
	public int pendingIndex=-1;
	
	/**
	 * Keeps the table used to start rounds, load level dialogs and move the tile selection.
	 */
	public MenuController(MahjongTable  game)
	{
		this.game=game;
	}
	/**
	 * Runs the setup for newState and stores it in state at the end, even when the setup throws,
	 * because the catch sits inside the labeled block. Cases that leave with break done skip the
	 * level selection setup after the switch; only 5, 22 and 44 leave with a plain break and run
	 * it. Several cases fall through on purpose, and some replace newState, so the screen stored
	 * can differ from the one asked for.
	 */
	public final void setState(byte newState)
	{				
		// oldState lets a screen put its cursor back on the entry it was opened from.
		byte oldState=state;		
		// transitional state while resources are switched
		state=46;
		
		done:
		{
			try 
			{		
				switch (newState) 
				{						
					// Main menu: the cursor goes back to the entry whose state matches the screen
					// just left, such as index 4 after leaving submenu 10, or to 0 coming from
					// state 3. If no entry matches, the cursor keeps its value.
					case 4:
						if ( MahjongTable.midlet.canvas.bgImage==null )
						{
							MahjongTable.midlet.canvas.bgImage=Image.createImage("/res/menu_bg.png");
							MahjongTable.midlet.canvas.cursorImage=Image.createImage("/res/pearl.png");
						}
						menuScroll=0;
						if (oldState==3)
						{
							cursor=0;
						} else
						{
							for (int i=0;i<menuItems.length;i++)						
							{
								if (menuItems[i]==oldState)							
								{
									cursor=i;								
								}							
							}
						}					
						needsRedraw=true;
						break done;
					case 5:
						break;
					// Fan list screen: it drops the menu images, builds fanList from the loaded
					// resource and loads hand tiles without table tiles. It has no break, so it
					// falls through into the reset shared by the cases below.
					case 6:
					{
						if (MahjongTable.midlet.canvas.cursorImage!=null)
						{
							MahjongTable.midlet.canvas.cursorImage=null;
							MahjongTable.midlet.canvas.bgImage=null;
						}
						byte[] data=ServerSync.loadResource(true);
						game.fanList=new ScrollList();
						game.fanList.load(new ByteArrayInputStream(data));
						loadImages(false);
					}
					case 17:
					case 23:
					case 24:
					case 27:
					case 28:
					case 30:
					case 31:
						// Shared reset for screens whose quantity, cursor and subCursor start at
						// zero.
						amount=0;
						cursor=0;
						subCursor=0;
						break done;
					// Coming from the main menu, the submenu starts at 0; coming back from one of
					// its own pages, the cursor returns to that page's entry, so leaving 42 gives
					// 2.
					case 10:
						if (oldState==4)
						{
							cursor=0;
							break done;
						}
						for (int i=0;i<subMenuItems.length;i++)
						{
							if (subMenuItems[i]==oldState)
							{
								cursor=i;								
							}
						}
						break done;
					case 11:
						MahjongTable.midlet.notifyDestroyed();
						break done;
					// New journey: removes the saved record store and resets gameData to level 0,
					// with every level's unlocked flag set and none completed. A failed delete is
					// printed and the reset goes on.
					case 13:
						journeyStarted = true;
						try
						{
							RecordStore.deleteRecordStore("MickeyData");
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						gameData.currentLevel=-1;
						noSavedGame=true;
						gameData.roundCount = 0;
						gameData.cards=new byte[]{0,0,0,0,0};				
						gameData.score=0;
						gameData.stage=0;
						currentLevel=0;
						// A set unlocked flag makes the next choice of that level open dialog 16
						// instead of level menu 15; applyLevelOutcome clears it.
						gameData.unlocked=new boolean[]{true,true,true,true,true,true,true,true};
						gameData.completed=new boolean[]{false,false,false,false,false,false,false,false};					
						needsRedraw=true;
						break done;
					case 18:
						gameData.coins=levelCoins[currentLevel];
					case 16:
					{
						locked=false;					
						subCursor=0;
						loadSceneImages();
						byte[] data=ServerSync.loadResource(false);
						DataInputStream stream=new DataInputStream(new ByteArrayInputStream(data));
						// Dialog data for currentLevel is read here, before selectLevelDialog
						// indexes iconSets and labelSets.
						game.loadLevelDialogs(this, currentLevel, stream);
						// state must already hold 16 or 18 here, because selectLevelDialog picks the
						// bonus icons only when state is 18.
						state=newState;
						selectLevelDialog();
					}
					// Reached from 16 and 18 as well. loadSceneImages then finds sceneBgImage loaded
					// and only runs the collector.
					case 15:
						loadSceneImages();
						game.resultCode=-1;
						subCursor=0;
						break done;
					case 19:
						amount=0;
						cursor=0;
						subCursor=0;
						editing=false;
						break done;
					// Round setup: frees menu and scene images, loads the round resources with
					// table tiles, then picks 29 when any card is held and 26 otherwise. It has no
					// break, so it falls through into the 29 setup.
					case 20:
					{
						game.resultCode=-1;
						MahjongCanvas.midlet.canvas.cursorImage=null;
						MahjongCanvas.midlet.canvas.sceneBgImage=null;
						MahjongCanvas.midlet.canvas.tileCodes=null;
						MahjongCanvas.midlet.canvas.tileNames=null;
						MahjongCanvas.midlet.canvas.tableImage=null;
						game.loadResources();					
						loadImages(true);
						// The loop only records whether any card slot is nonzero. If so, the
						// item screen 29 comes next, otherwise play goes straight to 26.
						int sum=0;
						for (int i=0;i<gameData.cards.length;i++)
						{
							sum|=gameData.cards[i]!=0?1:0;
						}					
						newState=sum!=0?(byte)29:(byte)26;
					}
					// Also reached from 20, with newState set to 29 or 26. When no card is held,
					// paused ends true, which matches what the 26 setup does.
					case 29:
					{
						pendingIndex=-1;
						cursor=0;
						subCursor=0;
						if (roundScheduled)
						{
							game.startGame(-1);
							roundScheduled = false;		
						}
						int sum=0;
						for (int i=0;i<gameData.cards.length;i++)
						{
							sum|=gameData.cards[i]!=0?1:0;
						}					
						MahjongTable.midlet.canvas.paused = sum==0;				
						break done;
					}
					// A successful save clears noSavedGame, which makes main menu entry 1 and the
					// load option of screen 17 reachable.
					case 21:
						ServerSync.saveGame(gameData);
						noSavedGame=false;
						break done;
					// Loading restores gameData and currentLevel, then stores 5 instead and runs
					// the level selection setup after the switch.
					case 22:
					case 44:
						ServerSync.loadGame(gameData);
						currentLevel=gameData.currentLevel;
						newState=5;
						break;
					// Commits the shop trade and stores 19 directly, so the 19 setup does not run
					// and amount is cleared here. Buying 3 in slot 1 adds 3 cards and costs 4*3=12
					// score; selling 2 from slot 4 removes 2 cards and gives 8*2=16 score.
					case 25:
					{
						int change=(sellMode ? -1: 1)*amount;
						int[] prices=sellMode ? sellPrices:buyPrices;
						// The compound assignment narrows the int sum back to byte.
						gameData.cards[subCursor]+= change;
						int cost=prices[subCursor]*amount*(sellMode?1:-1);
						gameData.score+=cost;
						amount=0;
						newState=19;					
						break done;
					}
					case 26:
						if(roundScheduled)
						{
							game.startGame(-1);
							roundScheduled = false;
						}										
						MahjongTable.midlet.canvas.paused = true;		
						break done;		
					case 33:					
						// Hero menu: loads the round resources and hand tiles when stackTileImage
						// is null, then falls through to reset cursor and subCursor.
						if (MahjongCanvas.stackTileImage==null)
						{
							game.loadResources();						
							loadImages(false);
						}
					// 37 resets cursor and subCursor; 38 and 45 reset only subCursor.
					case 37:	
						cursor=0;
					case 38:
					case 45:
						subCursor=0;
						break done;
					case 34:
					case 36:
						// Coming down from 33 or 35, the list starts at the top; coming back from
						// 45 or 38, the cursor keeps its place.
						if(oldState==35 || oldState==33)
						{
							cursor=0;
						}					
						subCursor=0;
						break done;
					case 35:
						cursor=0;
						subCursor=0;
						// A player id of 0 means none is held yet, so one is registered before any
						// upload.
						if (gameData.playerId==0L)
						{
							gameData.playerId=ServerSync.register();
						}					
						// needsUpload is set by a new top rank entry or a better best round count.
						// needsDownload is set again on leaving 35, so the rank list is fetched on
						// each visit.
						if (needsUpload)
						{
							ServerSync.uploadRecord(gameData);
							needsUpload=false;
						}
						if (needsDownload)
						{
							ServerSync.downloadRankList(rankList);
							needsDownload=false;
						}			
						break done;			
					case 40:
					case 41:
					case 42:
					case 43:
						subCursor=0;
						break done;
					default:
						break done;
				}
				
				// level selection screen
				if (currentLevel<7)
				{
					cursor=currentLevel;
				} else
				{
					cursor=5;
				}
				if (cursor-levelScroll>4)
				{
					levelScroll=cursor-4;
				}
				if (cursor<levelScroll)
				{
					levelScroll=cursor;
				}
				// Clearing the scene background makes the next loadSceneImages reload the icons for
				// whichever level is chosen.
				MahjongTable.midlet.canvas.sceneBgImage = null;
				if ( MahjongTable.midlet.canvas.bgImage==null )
				{
					MahjongTable.midlet.canvas.bgImage=Image.createImage("/res/menu_bg.png");
				}
				// From here on, the first main menu entry leads back to level selection and
				// carries a matching label.
				menuItems[0]=5;
				MahjongTable.midlet.canvas.menuItems[0] = "回到游戏";
				// The reached stage is left in subCursor for the level selection screen.
				subCursor = gameData.stage;
			} catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}
		state=newState;					
	}
	
	
	/**
	 * Cleanup for the screen being left. For 16 and 18 it also applies the level outcome through
	 * applyLevelOutcome.
	 */
	public final void exitState(byte leavingState)
	{
		try 
		{
			// exitState has no effect for states without a case here.
			switch(leavingState)
			{				
				// Frees the fan list images only when the new screen is the main menu, so callers
				// must run setState(4) before this call. When the new screen is 31, the fan list
				// stays for that screen's paging.
				case 6:
					if (state==4)
					{
						game.clearFanList();
						unloadImages();
						if ( MahjongTable.midlet.canvas.bgImage==null )
						{
							MahjongTable.midlet.canvas.bgImage=Image.createImage("/res/menu_bg.png");
							MahjongTable.midlet.canvas.cursorImage=Image.createImage("/res/pearl.png");
						}	
					}
					break;
				case 10:
					cursor=0;
					break;
				case 16:
				case 18:
					// applyLevelOutcome may itself move to 15, 5, 20 or 39.
					applyLevelOutcome();
					subCursor=0;
					break;
				case 17:
				case 27:
					subCursor=0;
					break;
				case 19:
					subCursor=0;		
					break;
				case 20:				
					// Round teardown. iconSets is dropped along with the tile images; setState(16)
					// reads the dialog data again before selectLevelDialog indexes it.
					unloadImages();
					game.analyzer=null;
					iconSets=null;
					break;
				case 33:
					unloadImages();
					game.clearFanList();
					break;
				case 35:
					needsDownload=true;
					break;
				case 40:
				case 41:
				case 42:
				case 43:
					subCursor=0;
					break;
				default:
					break;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Key codes: negative values are soft and direction keys, 48-57 the number keys.
	 */
	public void handleKey(int keyCode) 
	{	
		try 
		{
			// State 10 leaves this block with break subMenu and reaches the submenu code at its
			// end. States 22 and 23 leave only the switch and reach the information page code
			// after it. Every other case returns.
			subMenu:
			{
				switch(state)
				{
				// Any key leaves state 3 for the main menu.
				case 3:				
					exitState((byte)3);
					setState((byte)4);
					return;
				case 4:				
					switch (keyCode) 
					{				
					case -6:
					case -5:
					case 53:
					{
						byte itemToActivate=menuItems[cursor];
						// Confirmation is asked for item 13 only while noSavedGame is false, and
						// for item 11 once a selection has been made.
						if (!noSavedGame && itemToActivate==13
								|| itemToActivate==11 && journeyStarted)
						{
							confirmState=itemToActivate;
							returnState=4;
							state=14;					
							return;
						}
						exitState((byte)4);
						setState(itemToActivate);
						return;
					}
					// Moving down wraps to the top and resets menuScroll. When there is no saved
					// game, 0 steps straight to 2.
					case -2:					
					case 56:
						cursor++;					
						// Index 1 is skipped while noSavedGame is true, in both directions.
						if (cursor==1 && noSavedGame)
						{
							cursor++;
						}
						if (cursor>=menuItems.length)
						{
							cursor=cursor-menuItems.length;
							menuScroll=0;
						}
						if (cursor-menuScroll>4)
						{
							menuScroll++;
						}
						return;
					// Moving up from 0 wraps to the last entry, 5, and scrolls so that it is the
					// bottom row, which sets menuScroll to 1.
					case -1:					
					case 50:
						cursor--;				
						if (cursor==1 && noSavedGame)
						{
							cursor--;
						}
						if (cursor<0)
						{
							cursor=menuItems.length+cursor;						
							menuScroll=cursor-4;
						}
						if (cursor<menuScroll)
						{
							menuScroll=cursor;
						}						
						return;
					default:
						return;
					}
				case 5:
				{
					// levelId is the list slot, so level 7 is handled as slot 5.
					int levelId;
					if (currentLevel<7)
					{
						levelId=currentLevel;
					}
					else
					{
						levelId=5;
					}
					switch(keyCode)
					{
					case -2:
					case 56:
						// Moving down stops at slot 6 and at gameData.stage, so only levels
						// already reached can be chosen.
						if (levelId<6 && levelId<gameData.stage)
						{
							levelId++;						
						}
						if (levelScroll+4<levelId)
						{
							levelScroll++;						
						}		
						break;
					case -1:					
					case 50:
						if (levelId>0)
						{
							levelId--;						
						}
						// Scrolls up once the cursor reaches the top visible row.
						if (levelScroll==levelId && levelScroll>0)
						{
							levelScroll--;
						}	
						break;
					default:
						break;
					}
					
					cursor=levelId;
					
					// Once level 6 is completed, slot 5 opens level 7 instead of level 5.
					if (gameData.completed[6] && levelId==5 )
					{
						levelId=7;										
					}				
					
					// currentLevel follows the cursor on every key, not only on selection.
					currentLevel=levelId;
					
					if (keyCode!=-6 && keyCode!=53 && keyCode!=-5)
					{
						if (keyCode==-7)
						{
							exitState((byte)5);
							setState((byte)4);
						}
						return;
					}
					gameData.currentLevel=currentLevel;
					exitState((byte)5);
					journeyStarted = true;
					// A level whose unlocked flag is still set opens its dialog 16; otherwise it
					// opens level menu 15.
					setState(gameData.unlocked[currentLevel]?(byte)16:(byte)15);
					return;
				}
				case 6:
					switch(keyCode)
					{
					// setState(4) runs before exitState(6), so exitState sees the main menu and
					// frees the fan list images. The select path sets 31 first, which keeps them.
					case -7:
						setState((byte)4);
						exitState((byte)6);
						return;
					case -6:
					case -5:
					case 53:
						setState((byte)31);
						exitState((byte)6);
						return;
					case -4:
					case 54:
						game.fanList.pageDown();
						return;
					case -3:
					case 52:
						game.fanList.pageUp();
						return;
					case -2:
					case 56:
						game.fanList.moveDown();
						return;
					case -1:
					case 50:
						game.fanList.moveUp();
						return;
					default:
						return;
					}
				case 10:
					break subMenu;
				case 11:
					// Select saves before quitting; -7 quits without saving.
					if (keyCode!=-5 && keyCode!=-6 && keyCode!=53)
					{
						if (keyCode==-7)
						{
							MahjongTable.midlet.notifyDestroyed();
						}
						return;
					}
					ServerSync.saveGame(gameData);
					MahjongTable.midlet.notifyDestroyed();
					return;
				case 13:
					switch(keyCode)
					{
					case -7:
						exitState((byte)13);
						setState((byte)4);
						return;
					case -6:
					case -5:
					case 53:
						exitState((byte)13);
						setState((byte)5);
						return;
					case -2:
					case 56:
						subCursor++;
						return;
					case -1:
					case 50:
						subCursor--;
						return;
					default:
						return;
					}
				case 14:
					// Confirmation: select enters confirmState through setState, while -7 restores
					// returnState as it is, without running its setup.
					needsRedraw=true;				
					if (keyCode!=-6 && keyCode!=-5 && keyCode!=53)
					{
						if (keyCode==-7)
						{
							state=returnState;
						}
						return;
					}
					setState(confirmState);
					return;
				case 15:
					handleLevelMenuKey(keyCode);
					return;
				case 16:
					// Dialog 16: any key pressed once the dialog is locked ends it, and
					// exitState(16) applies the level outcome.
					if (!locked)
					{
						switch(keyCode)
						{
						case -5:
						case -2:
						case 53:
						case 56:
							subCursor++;
							return;
						default:
							return;
						}
					}
					exitState((byte)16);
					return;
				case 17:
					// Options screen with five wrapping entries, acted on by cursor: save, load,
					// 23, 24 and quit.
					if (keyCode!=53 && keyCode!=-6 && keyCode!=-5)
					{
						if (keyCode==-7)
						{
							// -7 returns to the level menu with option 1 highlighted, setting
							// state directly.
							exitState((byte)17);
							subCursor=1;
							state=15;
							return;
						}
						if (keyCode==-2 || keyCode==56)
						{
							cursor++;
							if (cursor>=5)
							{
								cursor-=5;
							}
							return;
						}
						if (keyCode==-1 || keyCode==50)
						{
							cursor--;
							if (cursor<0)
							{
								cursor+=5;
							}
						}
						return;
					}
					switch (cursor) 
					{
					case 0:
						// The save runs at once; notice 88 then shows and leads back into 17 when
						// dismissed.
						setState((byte)21);
						confirmState=17;
						returnState=21;
						state=88;
						return;
					case 1:
						// Without a saved game only a notice appears; otherwise loading must be
						// confirmed on screen 14.
						if (noSavedGame)
						{
							confirmState=17;
							returnState=22;
							state=88;
							return;
						}
						returnState=17;
						confirmState=22;
						state=14;
						return;
					case 2:
						setState((byte)23);
						return;
					case 3:
						setState((byte)24);
						return;
					case 4:
						confirmState=11;
						returnState=17;
						state=14;
						return;
					default:
						return;
					}
				case 18:
					// Challenge dialog 18: once it is locked, the next key schedules a round and
					// enters round setup 20.
					if (!locked)
					{
						switch(keyCode)
						{
						case -5:
						case -2:
						case 53:
						case 56:
							subCursor++;
							return;
						default:
							return;
						}
					}
					roundScheduled=true;
					setState((byte)20);
					return;
				case 19:	
					// Shop browsing: -4 and 54 switch to selling, -3 and 52 to buying, and up and
					// down move over five wrapping card slots.
					if (!editing)
					{
						switch(keyCode)
						{
						case -7:
							exitState(state);
							state=15;
							return;
						case -6:
							editing=true;
							return;
						case -4:
						case 54:
							sellMode=true;
							return;
						case -3:	
						case 52:
							sellMode=false;
							return;
						case -2:
						case 56:
							subCursor++;
							if (subCursor>4)
							{
								subCursor-=5;
							}
							return;
						case -1:
						case 50:
							subCursor--;
							if (subCursor<0)
							{
								subCursor+=5;
							}						
							return;
						default:
							return;
						}
					}
					switch(keyCode)
					{
						case -7:
							editing=false;
							return;
						case -6:
						case -5:
							// A trade needs enough cards to sell or enough score to buy. Otherwise
							// screen 14 is shown with 19 as its target, which re-enters the shop
							// and clears amount: buying 7 in slot 4 costs 15*7=105 and is refused
							// with score 30.
							if (sellMode && gameData.cards[subCursor]<amount || !sellMode && gameData.score<buyPrices[subCursor]*amount)
							{
								returnState=19;								
								confirmState=19;
								state=14;
								return;
							}							
							returnState=19;							
							confirmState=25;
							state=14;
							return;
						// Number keys set the quantity, so keys 50 to 56 do not move the cursor
						// while editing.
						case 49:	
							amount=1;
							return;
						case 50:	
							amount=2;
							return;
						case 51:	
							amount=3;
							return;
						case 52:	
							amount=4;
							return;
						case 53:	
							amount=5;
							return;
						case 54:	
							amount=6;
							return;
						case 55:	
							amount=7;
							return;
						case 56:	
							amount=8;
							return;
						case 57:	
							amount=9;
							return;
						default:
							return;
					}
				case 20:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
					handleRoundKey(keyCode);
					return;
				case 22:
					// After select, state becomes 17 and the information page code below also
					// runs; for the same key it then calls setState(17) there.
					if (keyCode==53 || keyCode==-6 || keyCode==-5)
					{
						exitState((byte)22);
						state=17;
					}
					break;
				case 23:
					break;
				case 24:
					// Further pages: subCursor moves without bounds, and select or -7 runs the
					// setup of 17 again.
					if (keyCode==-2 || keyCode==56)
					{
						subCursor++;
						return;
					}
					if (keyCode==-7 || keyCode==53 || keyCode==-6 || keyCode==-5)
					{
						exitState((byte)24);
						setState((byte)17);
						return;
					}
					if (keyCode==-1 || keyCode==50)
					{
						subCursor--;
					}
					return;
				case 25:
					if (keyCode==-6 || keyCode==-7 || keyCode==-5 || keyCode==53)
					{
						exitState((byte)25);
						state=19;
					}
					return;
				case 31:
					// Fan detail: select, -5 or -7 go back to fan list 6, with setState first so
					// that exitState(31) sees the new screen.
					if (keyCode==-7 || keyCode==-5 || keyCode==53)
					{
						setState((byte)6);
						exitState((byte)31);
					}
					if (keyCode==-2 || keyCode==56)
					{
						subCursor++;
					}
					if (keyCode==-1 || keyCode==50)
					{
						subCursor--;
						if (subCursor<0)
						{
							subCursor=0;
						}
					}
					if (keyCode==-3 || keyCode==52)
					{
						game.fanList.moveUp();
					}
					if (keyCode==-4 || keyCode==54)
					{
						game.fanList.moveDown();
					}
					return;
				case 33:
					switch (keyCode) 
					{				
					case -7:
						exitState((byte)33);
						setState((byte)4);
						return;
					case -6:
					case -5:
					case 53:
						setState(heroMenuStates[cursor]);
						return;
					case -2:
					case 56:
						cursor++;
						if (cursor>1)
						{
							cursor=cursor-2;							
						}
						return;
					case -1:
					case 50:
						cursor--;
						if (cursor<0)
						{
							cursor+=2;								
						}
						return;
					default:
						return;
					}
				case 34:
				case 36:
					switch(keyCode)
					{				
					case -7:
						exitState(state);
						setState(state==34?(byte)33:(byte)35);
						return;
					case -6:
					case -5:
					case 53:
						setState(state==34?(byte)45:(byte)38);
						// Select enters 45 from 34 and 38 from 36, the two screens that return
						// here on -7.
						return;
					case -2:
					case 56:
						cursor++;				
						if(cursor> 9)
						{
							cursor-=10;
						}
						return;
					case -1:
					case 50:
						cursor--;
						if(cursor < 0)
						{
							cursor+= 10;
						}
						return;
					default:
						return;
					}
				case 35:
					switch (keyCode) 
					{				
					case -7:
						exitState((byte)35);
						setState((byte)33);
						return;
					case -6:
					case -5:
					case 53:
						setState(onlineMenuStates[cursor]);
						return;
					case -2:
					case 56:
						cursor++;
						if (cursor>1)
						{
							cursor=cursor-2;							
						}
						return;
					case -1:
					case 50:
						cursor--;
						if (cursor<0)
						{
							cursor+=2;								
						}
						return;
					default:
						return;
					}
				case 37:
					if (keyCode==-7)
					{
						exitState((byte)37);
						setState((byte)35);
					}
					return;
				case 38:
				case 45:
					switch(keyCode)
					{				
					case -7:
						exitState(state);
						setState(state==45?(byte)34:(byte)36);
						return;
					case -2:
					case 56:
						subCursor++;					
						// The down key also turns paintEnabled on and the up key turns it off.
						MahjongCanvas.paintEnabled=true;
						return;
					case -1:
					case 50:
						subCursor--;
						if (subCursor<0)						
						{
							subCursor=0;
						}
						MahjongCanvas.paintEnabled=false;
						return;
					default:
						return;
					}
				case 39:
					switch(keyCode)
					{
					case -7:
						setState((byte)4);
						break;
					case -2:
					case 56:
						// Scrolling stops once subCursor reaches helpTexts[4].length minus 4, for
						// example at 8 with 12 entries.
						if (subCursor+4<MahjongCanvas.helpTexts[4].length)
						{
							subCursor++;
						}
						break;
					case -1:
					case 50:
						if (subCursor>0)
						{
							subCursor--;
						}
						break;
					default:
						break;
					}
					return;
				case 40:
				case 41:
				case 42:
				case 43:
					switch(keyCode)
					{
					case -7:
					case -6:
					case -5:
					case 53:
						exitState(state);
						setState((byte)10);
						return;
					case -2:
					case 56:
						subCursor++;
						return;
					case -1:
					case 50:
						subCursor--;
						return;
					default:
						return;
					}
				case 88:
					// Notice 88: -7, -5 or 53 enter confirmState; -6 is ignored.
					if (keyCode==-7 || keyCode==-5 || keyCode==53)
					{
						setState(confirmState);
					}
					return;
				default: 			
					return;
				}
				
				// information pages
				if (keyCode==-2 || keyCode==56)
				{
					subCursor++;
					if (subCursor>=6)
					{
						subCursor-=6;
					}
					return;
				}
				if (keyCode==53 || keyCode==-6 || keyCode==-5 || keyCode==-7)
				{
					exitState((byte)23);
					setState((byte)17);
					return;
				}
				if (keyCode==-1 || keyCode==50)
				{
					subCursor--;
					if (subCursor<0)
					{
						subCursor+=6;
					}
				}
				return;
			}
			
			// Submenu 10: four wrapping entries; select enters the state that subMenuItems holds
			// at the cursor.
			switch (keyCode) 
			{				
			case -7:
				exitState((byte)10);
				setState((byte)4);
				break;
			case -6:
			case -5:
			case 53:
			{
				byte savedState = subMenuItems[cursor];
				exitState((byte)4);
				setState(savedState);
				break;
			}
			case -2:
			case 56:
				cursor++;
				if (cursor>=subMenuItems.length){
					cursor=cursor-subMenuItems.length;
				}
				break;
			case -1:
			case 50:
				cursor--;
				if (cursor<0)
				{
					cursor=subMenuItems.length+cursor;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) 
		{			
			e.printStackTrace();
		}
	}
	
	private void selectLevelDialog()
	{
		// Chooses the dialog for currentLevel by writing iconSets[level][variant] and
		// labelSets[level][variant] into the canvas fields tileCodes and tileNames. Levels 0 to 6
		// use variant 0 while their unlocked flag is set, and level 7 does so only when result is
		// also -1. Otherwise the completed flags and result pick the variant, and when no branch
		// matches, tileCodes and tileNames keep their earlier values.
		if (state==18)
		{
			selectChallengeDialog();
			return;
		}
		
		switch (currentLevel)
		{
		case 0:			
			if (gameData.unlocked[0])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[0][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[0][0];		
			}
			else if (gameData.completed[1]&&gameData.unlocked[4] || gameData.completed[7])
			{
					// The branches are tried in order, so variant 2 wins over 3 when level 1 is
					// completed and level 4's flag is set.
					if (gameData.completed[1]&&gameData.unlocked[4])
					{
						MahjongTable.midlet.canvas.tileCodes=iconSets[0][2];
						MahjongTable.midlet.canvas.tileNames=labelSets[0][2];
					}
					else if ((gameData.unlocked[1] && !gameData.completed[1])|| 
							(gameData.unlocked[2] && !gameData.completed[2]) 
							|| (gameData.unlocked[3] && !gameData.completed[3]))
					{
						MahjongTable.midlet.canvas.tileCodes=iconSets[0][3];
						MahjongTable.midlet.canvas.tileNames=labelSets[0][3];
					}
					else if ((gameData.unlocked[2] && !gameData.completed[2]) 
							|| (gameData.unlocked[3] && !gameData.completed[3]))
					{
						MahjongTable.midlet.canvas.tileCodes=iconSets[0][4];
						MahjongTable.midlet.canvas.tileNames=labelSets[0][4];
					}					
					else if (gameData.completed[7])
					{
						MahjongTable.midlet.canvas.tileCodes=iconSets[0][5];
						MahjongTable.midlet.canvas.tileNames=labelSets[0][5];
					}
				} else
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[0][1];
					MahjongTable.midlet.canvas.tileNames=labelSets[0][1];
				}
			break;
			
		case 1:
			if (gameData.unlocked[1])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][0];		
			}
			else if (!gameData.completed[1] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][1];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][1];	
				
			}
			else if (!gameData.completed[1] && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][3];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][3];	
				
			}
			else if (!gameData.completed[1] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][4];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][4];	
				
			}
			else if (!gameData.unlocked[4] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][9];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][9];	
				
			}
			else if (!gameData.unlocked[4] && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][11];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][11];	
				
			}
			else if (!gameData.unlocked[4] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][12];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][12];	
				
			}
			else if (gameData.completed[1]&&gameData.unlocked[4] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][5];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][5];	
				
			}
			else if (gameData.completed[1]&&gameData.unlocked[4] && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][7];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][7];	
				
			}		
			else if (gameData.completed[1]&&gameData.unlocked[4] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][8];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][8];	
				
			}
			else if (gameData.completed[7] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][13];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][13];	
				
			}
			else if (gameData.completed[7] && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][11];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][11];	
				
			}		
			else if (gameData.completed[7] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[1][12];
				MahjongTable.midlet.canvas.tileNames=labelSets[1][12];	
				
			}
			break;
			
		case 2:
			if (gameData.unlocked[2])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[2][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[2][0];
			}
			else if ((gameData.completed[1]&&gameData.unlocked[4]) ||result!=-1)
			{
				if (gameData.completed[1]&&gameData.unlocked[4] && result==-1)
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[2][6];
					MahjongTable.midlet.canvas.tileNames=labelSets[2][6];
				}
				else if (gameData.completed[7] && result==-1)
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[2][7];
					MahjongTable.midlet.canvas.tileNames=labelSets[2][7];
				}else if (result==0)
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[2][2];
					MahjongTable.midlet.canvas.tileNames=labelSets[2][2];
				}else if (result==1)
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[2][3];
					MahjongTable.midlet.canvas.tileNames=labelSets[2][3];
				}			
			}			
			else
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[2][6];
				MahjongTable.midlet.canvas.tileNames=labelSets[2][6];
			}	
			break;
			
		case 3:
			if (gameData.unlocked[3])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][0];			
			}	
			else if (!gameData.unlocked[3] && !gameData.completed[3] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][1];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][1];	
				
			}
			else if (!gameData.unlocked[3] && !gameData.completed[3] && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][3];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][3];	
				
			}
			else if (!gameData.unlocked[3] && !gameData.completed[3] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][4];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][4];	
				
			}
			else if (gameData.completed[3] && gameData.unlocked[4] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][5];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][5];	
				
			}
			else if (((gameData.completed[3] && gameData.unlocked[4]) || !gameData.unlocked[4] || gameData.completed[7]) && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][7];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][7];	
				
			}
			else if (((gameData.completed[3] && gameData.unlocked[4]) || !gameData.unlocked[4] || gameData.completed[7]) && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][8];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][8];	
			}
			else if ((!gameData.unlocked[4] || gameData.completed[7]) && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[3][9];
				MahjongTable.midlet.canvas.tileNames=labelSets[3][9];	
			}
			break;
			
		case 4:
			if (gameData.unlocked[4])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][0];			
			}		
			else if (!gameData.unlocked[4] && !gameData.completed[4]  && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][1];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][1];	
				
			}
			else if (!gameData.unlocked[4] && !gameData.completed[4]  && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][3];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][3];	
				
			}
			else if (!gameData.unlocked[4] && !gameData.completed[4] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][4];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][4];	
				
			}
			else if (gameData.completed[4] && !gameData.completed[7] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][5];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][5];	
				
			}			
			else if ((gameData.completed[4] || gameData.completed[7]) && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][7];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][7];	
				
			}
			else if ((gameData.completed[4] || gameData.completed[7]) && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][8];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][8];	
				
			}
			else if (gameData.completed[7] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[4][9];
				MahjongTable.midlet.canvas.tileNames=labelSets[4][9];	
				
			}
			break;
		case 5:
			if (gameData.unlocked[5])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[5][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[5][0];			
			}
			else if (!gameData.completed[7])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[5][1];
				MahjongTable.midlet.canvas.tileNames=labelSets[5][1];
			}
			else if (gameData.completed[7])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[5][2];
				MahjongTable.midlet.canvas.tileNames=labelSets[5][2];
			}
			break;
		case 6:
			if (gameData.unlocked[6])
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[6][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[6][0];					
			}			
			else if (!gameData.completed[7]  && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[6][1];
				MahjongTable.midlet.canvas.tileNames=labelSets[6][1];	
				
			}
			else if (!gameData.completed[7] && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[6][3];
				MahjongTable.midlet.canvas.tileNames=labelSets[6][3];	
				
			}
			else if (!gameData.completed[7] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[6][4];
				MahjongTable.midlet.canvas.tileNames=labelSets[6][4];	
				
			}
			else if (gameData.completed[7] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[6][8];
				MahjongTable.midlet.canvas.tileNames=labelSets[6][8];	
				
			}			
			else if (gameData.completed[7] && result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[6][6];
				MahjongTable.midlet.canvas.tileNames=labelSets[6][6];	
				
			}
			else if (gameData.completed[7] && result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[6][7];
				MahjongTable.midlet.canvas.tileNames=labelSets[6][7];	
				
			}
			break;
		case 7:
			if (gameData.unlocked[7] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[7][0];
				MahjongTable.midlet.canvas.tileNames=labelSets[7][0];			
			}
			else if (result==0)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[7][1];
				MahjongTable.midlet.canvas.tileNames=labelSets[7][1];
			}
			else if (result==1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[7][2];
				MahjongTable.midlet.canvas.tileNames=labelSets[7][2];
			}
			else if (!gameData.unlocked[7] && !gameData.completed[7] && result==-1)
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[7][3];
				MahjongTable.midlet.canvas.tileNames=labelSets[7][3];
			}else if (gameData.completed[7] )
			{
				MahjongTable.midlet.canvas.tileCodes=iconSets[5][2];
				MahjongTable.midlet.canvas.tileNames=labelSets[5][2];
			}
			break;
		default:
			break;
		}
	}
	
	private void selectChallengeDialog()
	{
		// Chooses the dialog for challenge screen 18 in the same way. Levels 0 and 5 have no case
		// here, which matches the level menu: it never offers option 2 on those levels.
		switch (currentLevel)
		{
			case 1:
				if (!gameData.completed[1])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[1][2];
					MahjongTable.midlet.canvas.tileNames=labelSets[1][2];	
					
				}
				else if (!gameData.unlocked[4])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[1][10];
					MahjongTable.midlet.canvas.tileNames=labelSets[1][10];	
					
				}					
				else if (gameData.completed[1]&&gameData.unlocked[4])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[1][6];
					MahjongTable.midlet.canvas.tileNames=labelSets[1][6];	
					
				}		
				else if (gameData.completed[7])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[1][10];
					MahjongTable.midlet.canvas.tileNames=labelSets[1][10];	
					
				}
				break;
			case 2:
				MahjongTable.midlet.canvas.tileCodes=iconSets[2][1];
				MahjongTable.midlet.canvas.tileNames=labelSets[2][1];	
				break;

			case 3:
				if (!gameData.unlocked[3] && !gameData.completed[3])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[3][2];
					MahjongTable.midlet.canvas.tileNames=labelSets[3][2];	
					
				}
				else if ((gameData.completed[3] && gameData.unlocked[4])|| 
							!gameData.unlocked[4] || gameData.completed[7])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[3][6];
					MahjongTable.midlet.canvas.tileNames=labelSets[3][6];
					
				}
				break;
			case 4:
				if (!gameData.unlocked[4] && !gameData.completed[4] )
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[4][1];
					MahjongTable.midlet.canvas.tileNames=labelSets[4][1];	
					
				}
				else if (!gameData.completed[4] && !gameData.completed[7])
				{
					break;					
				}
				else 
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[4][6];
					MahjongTable.midlet.canvas.tileNames=labelSets[4][6];	
					
				}
				break;
			case 6:
				if (!gameData.completed[7])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[6][1];
					MahjongTable.midlet.canvas.tileNames=labelSets[6][1];	
					
				}
				else if (gameData.completed[7])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[6][9];
					MahjongTable.midlet.canvas.tileNames=labelSets[6][9];	
					
				}
				break;
			case 7:
				if (!gameData.unlocked[7] && !gameData.completed[7])
				{
					MahjongTable.midlet.canvas.tileCodes=iconSets[7][4];
					MahjongTable.midlet.canvas.tileNames=labelSets[7][4];	
					
				}
				break;
			default:
				break;
		}		
	}
	
	/**
	 * Applies the outcome of the level dialog. The unlocked flag is cleared the first time it is
	 * handled, so later calls take the result branches. A loss (result 1) resets cards, sets
	 * score to 20 and returns to level 0.
	 */
	private void applyLevelOutcome()
	{
		// State 15 is entered first, so an outcome that changes no screen leaves the player on the
		// level menu.
		setState((byte)15);
		
		if (currentLevel==0 )
		{
			// Level 0 acts only on its first dialog, which marks it completed and moves on to
			// level 1 at level selection.
			if (gameData.unlocked[0])
			{
					currentLevel++;
					gameData.stage=currentLevel;
					gameData.unlocked[0]=false;
					gameData.completed[0]=true;												
					exitState((byte)15);
					setState((byte)5);										
			}
		}
		else if (currentLevel==1)
		{
			// The first dialog of level 1 raises stage by one and sets score to 20.
			if (gameData.unlocked[1])
			{
				gameData.unlocked[1]=false;
				gameData.stage++;
				gameData.score=20;
			}
			else if(!gameData.completed[1] && result==0)
			{
				gameData.completed[1]=true;									
				currentLevel=3;
				gameData.stage=currentLevel;
				setState((byte)5);
			}	
			else if (!gameData.completed[1] && result==1
				|| gameData.completed[1]&&gameData.unlocked[4] && result==1
				|| !gameData.unlocked[4] && result==1
				|| gameData.completed[7] && result==1)
			{
				gameData.completed[1]=false;
				gameData.cards=new byte[]{0,0,0,0,0};					
				gameData.score=20;
				currentLevel=0;
				setState((byte)5);
			}				
		}
		else if (currentLevel==2)
		{
			if (gameData.unlocked[2])
			{
				// The first dialog of level 2 gives one card in slot 0.
				gameData.cards[0]++;	
				gameData.unlocked[2]=false;
			}
			else if (result==1)
			{						
				gameData.cards=new byte[]{0,0,0,0,0};					
				gameData.score=20;
				currentLevel=0;
				setState((byte)5);
			}
			else if (result==0)
			{			
				// Winning level 2 only marks it completed; the player stays on the level menu.
				gameData.completed[2]=true;
			}			
		}
		else if (currentLevel==3)
		{
			if (gameData.unlocked[3])
			{
				gameData.unlocked[3]=false;
			}
			else if (!gameData.unlocked[3] && !gameData.completed[3] && result==0)
			{							
				currentLevel++;
				gameData.stage=currentLevel;					
				gameData.completed[3]=true;				
				setState((byte)5);
			}
			else if (result==1)
			{						
				gameData.cards=new byte[]{0,0,0,0,0};					
				gameData.score=20;
				currentLevel=0;
				setState((byte)5);
			}
		}
		else if (currentLevel==4)
		{
			if (gameData.unlocked[4])
			{
				gameData.unlocked[4]=false;
			}
			else if (!gameData.unlocked[4] && !gameData.completed[4] && result==0)
			{	
				gameData.completed[4]=true;	
				currentLevel++;
				gameData.stage=currentLevel;	
				setState((byte)5);
			}
			else if (result==1)
			{						
				gameData.cards=new byte[]{0,0,0,0,0};					
				gameData.score=20;
				currentLevel=0;
				setState((byte)5);
			}
		}
		else if (currentLevel==5)
		{
			if (gameData.unlocked[5])
			{
				// Level 5 is completed by its first dialog, which moves on to level 6.
				gameData.unlocked[5]=false;	
				gameData.completed[5]=true;						
				currentLevel++;	
				gameData.stage=currentLevel;	
				setState((byte)5);						
			}
		}
		else if (currentLevel==6)
		{
			if (gameData.unlocked[6])
			{
				gameData.unlocked[6]=false;
			}
			else if (!gameData.completed[6] && result==0)
			{		
				currentLevel++;
				gameData.stage=currentLevel;			
				gameData.completed[6]=true;
				setState((byte)5);
			}
			else if (result==1)
			{						
				gameData.cards=new byte[]{0,0,0,0,0};					
				gameData.score=20;
				currentLevel=0;
				setState((byte)5);
			}
			
		}
		else if (currentLevel==7)
		{						
			// On level 7 the first dialog saves, loads 500 coins from levelCoins and goes straight
			// into a round; a win leads to screen 39.
			if (gameData.unlocked[7] && result==-1)
			{
				ServerSync.saveGame(gameData);
				roundScheduled=true;
				gameData.coins=levelCoins[currentLevel];
				setState((byte)20);
			}
			else if (result==0)
			{
				gameData.completed[7]=true;
				setState((byte)39);
			}
			else if (result==1)
			{						
				gameData.cards=new byte[]{0,0,0,0,0};					
				gameData.score=20;
				currentLevel=0;
				setState((byte)5);
			}
			
			// The flag is cleared whichever branch ran, so only the first dialog starts a round
			// from here.
			gameData.unlocked[7]=false;
		}

		// result is used up here, so the next dialog shows the variants for no finished round.
		result=-1;
	}
	
	private void handleRoundKey(int keyCode)
	{
		// Handles keys during a round: 26 play, 27 round result, 28 round menu, 29 card choice and
		// 30 discarding. Setup state 20 has no branch here, so its keys are ignored.
		switch(state)
		{						
			case 26:
			{
				// Each key during play clears flipped, which card slot 0 and option 1 of the round
				// menu set.
				MahjongTable.midlet.canvas.flipped=false;
				// Phases 0 and 1 take play keys, and phase 3 takes the key that closes a finished
				// round. Up and down change the offered action when there is more than one.
				if (game.phase==1 || game.phase==0)
				{
					switch(keyCode)
					{
						case -6:
							setState((byte)28);
							break;
						case -5:
						case 53:						
							MahjongTable.midlet.canvas.runTurn();
							break;
						case -4:
						case 54:
							game.moveSelectionRight();
							break;
						case -3:
						case 52:							
							game.moveSelectionLeft();
							break;
						case -2:
						case 56:
							if (game.actionCount>1)
							{
								game.selectNextAction();
							}else if (game.phase==0)
							{
								game.moveSelectionRowUp();
							}
							break;
						case -1:
						case 50:
							if (game.actionCount>1)
							{
								game.selectPreviousAction();
							}
							else if (game.phase==0)
							{
								game.moveSelectionUp();
							}
							break;						
						default:
							break;
					}	
				}
				
				if (game.phase==3)
				{
					switch (keyCode) 
					{
					case -7:
					case -5:
					case 53:
						// Closing a round counts it and schedules the next deal, which the next
						// setState(26) or setState(29) carries out.
						gameData.roundCount++;
						roundScheduled=true;
						if (game.resultCode==0)
						{
							// Win: a pending slot 4 card doubles the gain, which is capped by the
							// opponent's coins. A total of 12 doubled is 24; with 20 coins left,
							// 20 moves to score and coins reach 0.
							int won=game.analyzer.totalScore; 
							if (pendingIndex==4)
							{
								won=game.analyzer.totalScore*2;
							}
							if (won>gameData.coins)
							{
								won=gameData.coins;
							}
							gameData.score+=won;
							gameData.coins-=won;							
							pendingIndex=-1;
							state=27;
							int i;
							// Finds the first record below the new total; an equal score stays
							// above it. With scores 50, 30, 10, a total of 30 gives i=2, so 10
							// drops out and the table reads 50, 30, 30.
							for (i=0;i<gameData.recordCount;i++)
							{								
								if (game.analyzer.totalScore>gameData.scores[i])
								{
									break;
								}
							}							
							if (i<gameData.recordCount)
							{
								if (i==0)
								{
									needsUpload=true;
								}
								// shift lower entries down to make room for the new one
								for (int j=gameData.recordCount-1;j>=i+1;j--)
								{							
									// The entry at recordCount-1 is overwritten and dropped.
									gameData.scores[j]=gameData.scores[j-1];	
									gameData.fanCounts[j]=gameData.fanCounts[j-1];
									System.arraycopy(gameData.fans[j-1],0,gameData.fans[j],
											0, gameData.fans[j].length);
									gameData.tileCounts[j]=gameData.tileCounts[j-1];
									System.arraycopy(gameData.tiles[j-1],0,gameData.tiles[j],
											0, gameData.tiles[j].length);
									
								}
								
								gameData.scores[i]=game.analyzer.totalScore;
								gameData.fanCounts[i]=game.analyzer.fanResultCount;
								// Copies fanResults.length entries, so each fans row must be
								// at least that long; the same applies to resultTiles and
								// tiles.
								System.arraycopy(game.analyzer.fanResults, 0, gameData.fans[i], 0, game.analyzer.fanResults.length);
								
								gameData.tileCounts[i]=game.analyzer.resultTileCount;
								System.arraycopy(game.analyzer.resultTiles, 0, gameData.tiles[i], 0, game.analyzer.resultTiles.length);
							}							
							// setState(27) also clears cursor, subCursor and amount for the result
							// screen.
							setState((byte)27);
						}
						else if (game.resultCode==1)
						{							
							// Loss: a pending slot 3 card halves it by integer division, so 15
							// gives 7, and the loss is capped by score. This path sets state 27
							// directly and keeps no record.
							int lost=game.analyzer.totalScore; 
							if (pendingIndex==3)
							{
								lost=game.analyzer.totalScore/2;
							}
							if (lost>gameData.score)
							{
								lost=gameData.score;
							}
							gameData.score-=lost;
							gameData.coins+=lost;
							pendingIndex=-1;
							state=27;		
						}
						else if (game.resultCode==-1)
						{
							// No result: the next deal starts at once, on card choice when any
							// card is held.
							int sum=0;
							for (int i=0;i<gameData.cards.length;i++)
							{
								sum|=gameData.cards[i]!=0
										?1:0;
							}		
							setState(sum!=0
									?(byte)29
									:(byte)26);
						}
						break;
					default:
						break;
					}
				}
			}
			break;
			case 27:
				// While both sides still have funds, the next round starts. Because coins are
				// checked before score, coins running out counts as result 0 even when score is
				// also 0.
				if (gameData.score>0 && gameData.coins>0)
				{
					if (keyCode==-7 || keyCode==-5 || keyCode==53)
					{
						int sum=0;
						for (int i=0;i<gameData.cards.length;i++)
						{
							sum|=gameData.cards[i]!=0
									?1:0;
						}			
						setState(sum!=0
									?(byte)29
									:(byte)26);
						// exitState(27) runs after setState and resets subCursor, which
						// setState(26) leaves alone.
						exitState((byte)27);
					}
				}
				else if (gameData.coins<=0)
				{					
					if (keyCode==-7 || keyCode==-5 || keyCode==53)
					{
						// result must be set before setState(16), which picks the dialog icons
						// from it. applyLevelOutcome applies it later, when the dialog is locked.
						result=0;
						// exitState(20) frees the round images before the dialog loads scene
						// images.
						exitState((byte)27);
						exitState((byte)20);
						if (currentLevel==7)
						{
							gameData.unlocked[7]=false;
							gameData.completed[7]=true;
							// The first finished journey, or one in fewer rounds, is a new best and
							// is uploaded the next time state 35 is entered.
							if (gameData.bestRounds==-1 || gameData.roundCount<gameData.bestRounds)
							{
								gameData.bestRounds=gameData.roundCount;
								needsUpload=true;
							}
						}
						setState((byte)16);
					}
				}
				else if (gameData.score<=0 && (keyCode==-7 || keyCode==-5 || keyCode==53))
				{
					result=1;
					exitState((byte)27);
					exitState((byte)20);
					setState((byte)16);								
				}
				// Up and down scroll the result text; these keys never match the transitions
				// above.
				switch (keyCode) 
				{
				case -2:
				case 56:
					subCursor++;						
					MahjongCanvas.paintEnabled=true;						
					break;
				case -1:
				case 50:
					subCursor--;
					if (subCursor<0)
					{
						subCursor=0;
					}
					MahjongCanvas.paintEnabled=false;
					break;
				default:
					break;
				}
				break;
			case 28:
				switch(keyCode)
				{
				// Round menu with three wrapping options; -7 resumes play by setting state 26
				// without its setup.
				case -7:
					state=26;
					break;
				case -6:
				case -5:
				case 53:
					switch (cursor) 
					{
					case 0:
						// Option 0 shows notice 88, which returns to play through setState(26).
						confirmState=26;
						state=88;
						break;
					case 1:
						// Option 1 spends card slot 0 when one is available; the round resumes
						// either way.
						if (gameData.cards[0]>0)
						{
							MahjongTable.midlet.canvas.flipped=true;
							gameData.cards[0]--;
						}
						state=26;
						break;
					case 2:
						// Option 2 abandons the round: exitState(20) frees the round images, then
						// the level menu opens.
						exitState((byte)26);
						exitState((byte)29);
						exitState((byte)20);
						setState((byte)15);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					cursor++;
					if (cursor>2)
					{
						cursor-=3;
					}
					break;
				case -1:
				case 50:
					cursor--;
					if (cursor<0)
					{
						cursor+=3;
					}
					break;
				default:
					break;
				}
				break;
			case 29:
				// Card choice over five wrapping slots. Slots 0 to 2 act at once and clear
				// pendingIndex; slots 3 and 4 stay pending until the round ends, and choosing
				// another slot before then replaces the pending one.
				switch(keyCode)
				{
				case -7:
					subCursor=0;
					setState((byte)26);
					break;
				case -6:
				case -5:
				case 53:
					// An empty slot shows notice 88, which leads back here.
					if (gameData.cards[cursor]-1<0)
					{
						confirmState=29;
						state=88;
						break;
					}
					pendingIndex=cursor;
					gameData.cards[pendingIndex]--;
					if (pendingIndex==0)
					{
						MahjongTable.midlet.canvas.flipped=true;
						pendingIndex=-1;
					}
					if (pendingIndex==1)
					{
						game.startGame(-1);
						pendingIndex=-1;
					}
					if (pendingIndex==2)
					{
						// Slot 2 opens discard mode 30.
						setState((byte)30);
						pendingIndex=-1;
					}
					break;
				case -2:
				case 56:
					cursor++;
					if (cursor>4)
					{
						cursor-=5;
					}
					break;
				case -1:
				case 50:
					cursor--;
					if (cursor<0)
					{
						cursor+=5;
					}
					break;
				default:
					break;
				}
				break;
			case 30:
			{
				// Discard mode allows three discards. Each select raises subCursor, and any key
				// once it reaches 3 returns to card choice or to play.
				if (subCursor<3)
				{
					switch(keyCode)
					{
					case -6:
					case -5:
					case 53:
						subCursor++;
						game.discardSelected();
						break;
					case -4:
					case 54:
						game.moveSelectionRight();
						break;
					case -3:
					case 52:
						game.moveSelectionLeft();
						break;
					case -2:
					case 56:
						// With only one action, up and down move the selection between rows
						// without checking the phase.
						if (game.actionCount>1)
						{
							game.selectNextAction();
							break;
						}
						game.moveSelectionRowUp();
						break;
					case -1:
					case 50:
						if (game.actionCount>1)
						{
							game.selectPreviousAction();
							break;
						}
						game.moveSelectionUp();
						break;
					default:
						break;
					}
					break;
				}
				subCursor=0;
				int sum=0;
				for (int i=0;i<gameData.cards.length;i++)
				{
					sum|=gameData.cards[i]!=0
							?1:0;
				}					
				setState(sum!=0
						?(byte)29
						:(byte)26);
				break;
			}
			default:
				break;
		}
	}
	
	private void handleLevelMenuKey(int keyCode)
	{
		// Moves subCursor over the level menu as a two-by-two grid, with 0 and 1 on top and 2 and
		// 3 below, and enters levelMenuStates[subCursor] on select. Option 2, challenge 18, can be
		// reached only on levels other than 0, 5 and a completed 7; option 3, shop 19, only on
		// level 2.
		switch(keyCode)
		{
			case -7:
				exitState((byte)15);
				setState((byte)5);
				break;
			case -6:
			case -5:
			case 53:
				setState(levelMenuStates[subCursor]);
				break;
			case -4:
			case 54:
				if (subCursor==0)
				{
					subCursor++;
				}
				else if (subCursor==2 && currentLevel==2)
				{
					subCursor++;
				}
				break;
			case -3:
			case 52:
				if (subCursor==1)
				{
					subCursor--;
				}
				else if (subCursor==3			
						&& currentLevel!=0
						&& currentLevel!=5
						&& !(currentLevel==7 && gameData.completed[7])
						)
				{
					subCursor--;
				}
				break;
			case -2:
			case 56:
				if (subCursor==0
					&& currentLevel!=0
					&& currentLevel!=5
					&& !(currentLevel==7 && gameData.completed[7])
						)
				{				
					subCursor+=2;
				}
				else if (subCursor==1	
						&& currentLevel==2 )
				{				
					subCursor+=2;					
				}
				break;
			case -1:
			case 50:
				if (subCursor==2)
				{
					subCursor-=2;
				}
				else if (subCursor==3)
				{				
					subCursor-=2;					
				}
				break;
			default:
				break;
		}
	}
	
	public void loadImages(boolean tableTiles)
	{		
		// Cuts tile images from sheets into the static arrays of MahjongCanvas, indexed
		// [number][suit]. Hand tiles are always loaded; tableTiles adds the table, back and stack
		// tiles, so only that path sets stackTileImage. A failure is printed and leaves the
		// remaining images null.
		MahjongCanvas.handTileImages=new Image[9][4];		
		MahjongCanvas.tileImages=new Image[9][4];	
	
		try 
		{
			Image tempImage=	Image.createImage("/res/pai.png");
			
			// The rows of pai.png are 18 pixels apart, starting 4 down, with tiles 12 wide. The
			// break after number 7 of suit 3 leaves [8][3] null, giving 35 tiles in all.
			for (int suit=0;suit<4;suit++)
			{
				for (int number=0;number<9;number++)
				{
					MahjongCanvas.handTileImages[number][suit]=MahjongCanvas.cropImage(12, 14, tempImage, 12*number, 18*suit+4);

					if (suit==3 && number==7)
					{
						break;
					}
				}
			}	
			
			MahjongCanvas.selfTileImage=MahjongCanvas.cropImage(12, 18, tempImage, 84, 54);
			
			// The sheet reference is dropped and a collection is requested before the next sheet
			// is decoded, so two sheets need not be held at once.
			tempImage=null;
			System.gc();
			if (tableTiles)
			{
				tempImage=	Image.createImage("/res/pai2.png");
				for (int suit=0;suit<4;suit++)
				{
					for (int number=0;number<9;number++)
					{
						MahjongCanvas.tileImages[number][suit]=
								MahjongCanvas.cropImage(8, 13, tempImage, 8*number, 13*suit);
						if (suit==3 && number==7)
						{
							break;
						}
					}
				}
				
				tempImage=Image.createImage("/res/base.png");
				
				// Back and stack tiles are 9 wide, cut at x 0, 18 and 27.
				MahjongCanvas.enemyBackTile=MahjongCanvas.cropImage(9, 17, tempImage, 0, 0);
				MahjongCanvas.tileBackImage=MahjongCanvas.cropImage(9, 17, tempImage, 18, 0);
				MahjongCanvas.stackTileImage=MahjongCanvas.cropImage(9, 17, tempImage, 27, 0);
				
				tempImage=null;
			}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();						
		}  
		System.gc();
	}
	
	public void unloadImages()
	{
		// Drops the tile images so they can be collected; loadImages builds them again.
		MahjongCanvas.handTileImages=null;
		MahjongCanvas.tileImages=null;
		MahjongCanvas.selfTileImage=null;
		MahjongCanvas.enemyBackTile=null;
		MahjongCanvas.tileBackImage=null;
		MahjongCanvas.stackTileImage=null;
	}
	
	public void loadSceneImages()
	{
		System.gc();
		// Loads the scene images for currentLevel only while sceneBgImage is null, so later calls
		// do nothing until setState clears it. A failure before round.png loads is ignored and
		// leaves sceneBgImage null, so the next call tries again.
		if (MahjongTable.midlet.canvas.sceneBgImage==null )
		{
			try
			{
			MahjongTable.midlet.canvas.iconSheet=Image.createImage("/res/chars.png");
			MahjongTable.midlet.canvas.sceneIcons=new Image[11];
			for (int i=0;i<MahjongCanvas.levelIconIndices[currentLevel].length;i++)
			{
				// Icons are 30 by 30 on a sheet three wide, so index 7 is cut from x 30, y 60.
				// Only the indices listed for currentLevel are filled in the 11-slot array.
				MahjongTable.midlet.canvas.sceneIcons[MahjongCanvas.levelIconIndices[currentLevel][i]]=MahjongCanvas.cropImage(30, 30, MahjongCanvas.iconSheet, MahjongCanvas.levelIconIndices[currentLevel][i]%3*30, MahjongCanvas.levelIconIndices[currentLevel][i]/3*30);
			}
			
			MahjongTable.midlet.canvas.iconSheet=null;		
			MahjongTable.midlet.canvas.sceneBgImage=Image.createImage("/res/round.png");
			// The menu background is freed here; setState(4) and the level selection setup load it
			// again when it is null.
			MahjongTable.midlet.canvas.bgImage=null;			
			MahjongTable.midlet.canvas.tableImage=Image.createImage("/res/map.png");
			MahjongTable.midlet.canvas.cursorImage=Image.createImage("/res/pearl.png");
			}
			catch (Exception e) 
			{
			}
			
			// The fan calculator's tables are cleared each time the scene is loaded, even after a
			// failure.
			MahjongFanCalculator.fanNames=null;
			MahjongFanCalculator.fanScores=null;
			MahjongFanCalculator.fanConflicts=null;
		}
	}
}
