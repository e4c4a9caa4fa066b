/*
 * Routes every key press on the game canvas according to the screen code held in the static state
 * field. Each screen branch reads and moves a few shared cursors (cursor2, listCursor, tabIndex,
 * optionIndex, confirmChoice, quantity and others). It then either switches screens through
 * setScene or raises a flag such as actionConfirmed, saving or skipPressed, which this handler
 * never acts on itself. Confirmation dialogs share one pattern: confirmChoice 0 goes ahead, 1
 * backs out, and the left and right keys toggle between them. Cursors are fields that outlive a
 * screen, so handlers reset the ones a screen reads before entering it.
 */
import javax.microedition.lcdui.Canvas;

// Key handling for every screen state: menus, item lists, forging, purchases and confirmations.
public final class GameScreen2 extends Canvas {

	protected static final byte MARGIN = 14;
	/**
	 * Current screen code that keyPressed switches on; it starts at -2, so the first key press
	 * moves on to screen -1.
	 */
	static byte state = -2;
	/**
	 * Screen that the back key returns to from the options, help, item option and save screens;
	 * this handler only reads it.
	 */
	static byte idleState = -2;
	/**
	 * Cursor shared by the title menu, in-game menu, shop, link list and help pages, each with its
	 * own range (0 to 7 on the title menu, 0 to 8 on the in-game menu).
	 */
	static int cursor2 = 0;
	static State stateScreen;
	static GameData game;
	SoundPlayer sound = new SoundPlayer();
	byte returnScene;
	/**
	 * The title menu ignores every key until this count exceeds 20.
	 */
	int stepCount = 0;
	int selectedItem = 0;
	byte currentTab = 0;
	byte equipIndex;
	byte listSize;
	/**
	 * On the equipment screen, true while the cursor sits on the piece currently worn rather than
	 * on a candidate; selecting a role on screen 25 sets it, so screen 32 opens on the worn piece.
	 */
	boolean confirmed;
	/**
	 * Cleared at the start of every key on the equipment screen and set only by the 0 key, so it
	 * stays true only until the next key press.
	 */
	boolean detailShown;
	byte[][] forgeRecipes;
	byte[][] upgradeRecipes;
	byte[][] equipCandidates;
	byte listCursor;
	byte listCount;
	byte subCursor;
	byte tabIndex;
	/**
	 * Count picked on screens 35 and 82; it wraps within 1 to maxQuantity.
	 */
	byte quantity;
	byte maxQuantity;
	boolean canRefine = false;
	/**
	 * Count picked on screen 39; it wraps within 1 to 9.
	 */
	byte amount;
	byte optionIndex;
	byte optionMax;
	/**
	 * Choice in yes/no dialogs: 0 confirms, 1 goes back.
	 */
	byte confirmChoice;
	byte roleCursor;
	/**
	 * Set when a dialog is confirmed; the key handler leaves the actual action to whoever reads
	 * this flag.
	 */
	boolean actionConfirmed;
	byte skillCursor;
	byte skillCount;
	boolean refreshPending;
	byte saveSlot;
	/**
	 * While true, the save screen ignores the back key and the slot switch, so the chosen slot
	 * cannot change mid-save.
	 */
	boolean saving;
	/**
	 * Index of the top shown line in messageLines; closing the message with the back key sets it
	 * to -1.
	 */
	static int messageLine;
	static String[] messageLines;
	static boolean messageClosable;
	static boolean skipPressed;
	static byte rowHeight = 16;
	private int helpPageCount;
	static boolean isBusy;
	public static boolean exitRequested = false;
	public static byte actionType = 0;
	public static boolean busy;
	byte resumeState;
	/**
	 * Either 0 or 1; picks GameData.primaryList (0) or GameData.secondaryList (1) for the list
	 * viewer.
	 */
	static int frameOffset;
	static byte[] currentList = GameData.primaryList;
	int listIndex;
	int scrollOffset;
	/**
	 * Two char rows filled by parseColorCodesInto with the text of the entry under the list
	 * viewer's cursor.
	 */
	static char[][] currentText = new char[2][];
	/**
	 * Number of shop entries the shop cursor wraps over.
	 */
	static byte shopItemCount = 2;
	int[] shopItemIds;
	String[] linkNames;
	byte textScroll;
	int phase;

	/**
	 * The outer switch picks the screen and an inner switch picks the key. Key codes 50, 52, 54,
	 * 56 and 53 are the 2, 4, 6, 8 and 5 keys. The negative codes are paired with them throughout:
	 * -1 with 2 (up), -2 with 8 (down), -3 with 4 (left), -4 with 6 (right), and -5 with 5
	 * (select). -6 and -7 act as the two soft keys, -7 usually being back.
	 */
	public void keyPressed(int keyCode) {

		// Codes -5, -6 and 53 raise exitRequested in every state, before the state-specific
		// handling runs.
		if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
			exitRequested = true;
		}

		// Set on every key press, whatever the state.
		isBusy = true;

		switch (state) {
			// Any key moves on once cursor2 has reached 5; earlier presses are dropped.
			case -20:
				if (cursor2 >= 5) {
					setScene((byte) 2);
				}
				break;

			// These are screen codes, not key codes: each of these screens goes to the map screen
			// 7 on any key and restarts its phase counter.
			case -6:
			case -5:
			case 53:
			case 93:
				setScene((byte) 7);
				phase = 0;
				break;

			case -3:
				setScene((byte) -2);
				break;

			case -2:
				setScene((byte) -1);
				App.record(205);
				break;

			case -1:
				App.record(46);
				setScene((byte) 12);
				break;

			// Only the -6 key leaves this screen, for the title menu.
			case 0:
				switch (keyCode) {
					case -6:
						setScene((byte) 2);
						break;
					default:
						break;
				}
				break;

			case 2:
				// The menu waits until stepCount exceeds 20, so keys pressed during the intro do
				// not pick an entry.
				if (stepCount > 20) {
					switch (keyCode) {
						case -6:
						case -5:
						case 53:
							switch (cursor2) {
								case 0:
									saveSlot = 0;
									// Entry 0 opens the load screen with slot 0 preselected.
									setScene((byte) 66);
									break;
								case 1:
									// Entry 1 resets the game data before the game screen opens,
									// and marks the game as started.
									game.reset();
									setScene((byte) 1);
									GameData.started = true;
									break;
								case 2:
									setScene((byte) 4);
									break;
								case 3:
									setScene((byte) 5);
									break;
								case 4:
									setScene((byte) 6);
									break;
								case 5:
									setScene((byte) 19);
									break;
								case 6:
									GameMIDlet.instance.quit();
									break;
								case 7:
									setScene((byte) 115);
									break;
								default:
									break;
							}
							break;
						case -4:
						case -2:
						case 54:
						case 56:
							// The title menu has eight entries and wraps both ways: down from 7
							// gives 0, and up from 0 gives 7.
							cursor2 = cursor2 == 7 ? 0 : cursor2 + 1;
							break;
						case -3:
						case -1:
						case 50:
						case 52:
							cursor2 = cursor2 == 0 ? 7 : cursor2 - 1;
							break;
						default:
							break;
					}
				}
				break;

			case 3:
				switch (keyCode) {
					case -11:
					case -7:
						App.record(146);
						setScene((byte) 33);
						break;
					case -6:
					case -5:
					case 53:
						// Three tabs share this screen: 0 and 1 check the recipe tables
						// forgeRecipes and upgradeRecipes for the row under listCursor, and 2 asks
						// the game data about refine materials.
						System.out.println("chooseIndex = " + tabIndex);
						switch (tabIndex) {
							case 0:
								// While busy, select does nothing except reset the option cursor,
								// so no new action starts during a running one.
								if (!busy) {
									if (!hasMaterials(listCursor, forgeRecipes)) {
										// Missing materials leave the screen unchanged and only
										// show a notice; the return skips the rest of the handler.
										setMenuItems(new String[]{"\u6750\u6599\u4e0d\u8db3"});
										return;
									}
									setScene((byte) 91);
								}
								optionIndex = 0;
								optionMax = 0;
								break;
							case 1:
								if (!busy) {
									if (!hasMaterials(listCursor, upgradeRecipes)) {
										setMenuItems(new String[]{"\u6750\u6599\u4e0d\u8db3"});
										return;
									}
									setScene((byte) 92);
									optionIndex = 0;
									optionMax = 0;
								}
								break;
							case 2:
								if (!busy) {
									if (!game.hasRefineMaterials(listCursor)) {
										setMenuItems(new String[]{"\u6750\u6599\u4e0d\u8db3"});
										return;
									}
									// The refine flow remembers the chosen row in selectedItem,
									// because screen 95 later reuses listCursor for the equipment
									// list.
									selectedItem = listCursor;
									setScene((byte) 94);
									optionIndex = 0;
									optionMax = 0;
								}
								break;
							default:
								break;
						}
						break;
					case -4:
					case 54:
						// Tabs wrap over 0 to 2, and the list cursor returns to the top because
						// each tab has its own list.
						if (tabIndex < 2) {
							tabIndex++;
						} else {
							tabIndex = 0;
						}
						listCursor = 0;
						break;
					case -3:
					case 52:
						if (tabIndex > 0) {
							tabIndex--;
						} else {
							tabIndex = 2;
						}
						listCursor = 0;
						break;
					case -2:
					case 56:
						// Clamps rather than wraps: with listCount 4, down at row 3 stays at row
						// 3.
						listCursor = (byte) (listCursor == listCount - 1 ? listCount - 1 : listCursor + 1);
						break;
					case -1:
					case 50:
						listCursor = (byte) (listCursor == 0 ? 0 : listCursor - 1);
						break;
					default:
						break;
				}
				break;

			case 4:
				switch (keyCode) {
					case -11:
					case -7:
						setScene(idleState);
						break;
					case -4:
					case 54:
						// Volume moves in steps of 20 and stops at the ends: 80 goes to 100, and
						// right again stays at 100. The new value is applied at once.
						SoundPlayer.volume = (byte) (SoundPlayer.volume == 100 ? 100 : SoundPlayer.volume + 20);
						SoundPlayer.setVolume(SoundPlayer.volume);
						break;
					case -3:
					case 52:
						SoundPlayer.volume = (byte) (SoundPlayer.volume == 0 ? 0 : SoundPlayer.volume - 20);
						SoundPlayer.setVolume(SoundPlayer.volume);
						break;
					default:
						break;
				}
				break;

			case 5:
			case 6:
				switch (keyCode) {
					case -7:
						setScene(idleState);
						break;
					case -4:
					case 54:
						// Help pages clamp between 0 and helpPageCount - 1 without wrapping.
						if (cursor2 < helpPageCount - 1) {
							cursor2++;
						}
						break;
					case -3:
					case 52:
						if (cursor2 > 0) {
							cursor2--;
						}
						break;
					default:
						break;
				}
				break;

			case 7:
				// The map logic always sees the key first; the menu shortcuts below apply only
				// while the map view is active.
				game.handleKey(keyCode);
				if (MapView.active) {
					switch (keyCode) {
						case -7:
							// The shop opens only in areas with menus enabled and while the first
							// state flag is 0; otherwise a notice is shown. Pending events are
							// cleared so none fire behind the new screen.
							if (GameData.areas[GameData.currentArea].menuEnabled && State.flags[0] == 0) {
								setScene((byte) 98);
								EventQueue.events.removeAllElements();
								break;
							}
							setMenuItems(new String[]{"\u529f\u80fd\u5c1a\u672a\u5f00\u542f"});
							break;
						case -6:
							if (GameData.areas[GameData.currentArea].menuEnabled) {
								// Screen 80 is entered with returnScene 33, the in-game menu.
								setScene((byte) 80);
								returnScene = 33;
								EventQueue.events.removeAllElements();
							}
							break;
						case 42:
							if (GameData.areas[GameData.currentArea].menuEnabled) {
								byte[] list;
								// The * key opens the list viewer on whichever list frameOffset
								// selects, with the cursor and scroll at the top. The first
								// entry's text is parsed only when the list exists.
								if (frameOffset == 0)
									list = GameData.primaryList;
								else
									list = GameData.secondaryList;

								currentList = list;
								listIndex = 0;
								scrollOffset = 0;
								if (currentList != null)
									parseColorCodesInto(ItemTable.entries[currentList[listIndex]][1], currentText);
								setScene((byte) 65);
								EventQueue.events.removeAllElements();
							}
							break;
						default:
							break;
					}
				}
				break;

			case 8:
				setScene((byte) 21);
				break;

			case 9:
				if (keyCode == -7) {
					// The pause screen returns to the saved screen by assigning state directly,
					// then resumes the sound.
					state = resumeState;
					SoundPlayer.resume();
				}
				break;

			case 10:
			case 24:
				switch (keyCode) {
					case -5:
					case 53:
						// Select or 5 only raises skipPressed; whoever reads the flag does the
						// skipping.
						skipPressed = true;
						break;
					default:
						break;
				}
				break;

			case 11:
			case 66:
				switch (keyCode) {
					case -7:
						// The back key is ignored while a save is running, and leaving resets the
						// slot to 0.
						if (!saving) {
							saveSlot = 0;
							setScene(idleState);
						}
						break;
					case -6:
					case -5:
					case 53:
						if (state == 11) {
							// On the save screen, select only starts the save by raising the flag.
							saving = true;
							break;
						}
						if (state == 66) {
							// On the load screen, a successful load opens the game screen; a
							// failed load stays here and shows a notice.
							if (loadGame(saveSlot, true)) {
								GameData.started = true;
								setScene((byte) 1);
							} else {
								setMenuItems(new String[]{"\u6ca1\u6709\u8bb0\u5f55"});
							}
						}
						break;
					case -2:
					case -1:
					case 50:
					case 56:
						if (!saving) {
							// Two slots: up or down flips saveSlot between 0 and 1.
							saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
						}
						break;
					default:
						break;
				}
				break;

			case 12:
				switch (keyCode) {
					case -7:
						// Both keys start sound 0 with the same arguments, but -7 first sets the
						// volume to 0, so the game starts silent.
						SoundPlayer.setVolume(0);
						SoundPlayer.play(0, -1);
						setScene((byte) -20);
						break;
					case -6:
					case -5:
					case 53:
						SoundPlayer.play(0, -1);
						setScene((byte) -20);
						break;
					default:
						break;
				}
				break;

			case 22:
				// The battle owns all keys in this state.
				game.battle.keyPressed(keyCode);
				break;

			case 25:
				switch (keyCode) {
					case -11:
					case -7:
						App.record(95);
						setScene((byte) 33);
						break;
					case -6:
					case -5:
					case 53:
						// Selecting a role marks the worn piece as the starting row of the
						// equipment screen and rebuilds its candidates.
						confirmed = true;
						if (state == 25) {
							refreshEquipSlots();
							equipIndex = 0;
							setScene((byte) 32);
							break;
						}
						if (state == 81) {
							setScene((byte) 82);
							confirmChoice = 0;
						}
						break;
					case -4:
					case 54:
						// Role changes clamp to the party, and the tab and slot cursor reset.
						// refreshEquipSlots then rebuilds the candidate list for the new role.
						GameData.roleIndex = (byte) (GameData.roleIndex == GameData.party.length - 1
								? GameData.party.length - 1
								: GameData.roleIndex + 1);
						equipIndex = 0;
						currentTab = 0;
						refreshEquipSlots();
						break;
					case -3:
					case 52:
						GameData.roleIndex = (byte) (GameData.roleIndex == 0 ? 0 : GameData.roleIndex - 1);
						equipIndex = 0;
						currentTab = 0;
						refreshEquipSlots();
						break;
					case -2:
					case 56:
						// Three equipment slots, 0 to 2, clamped; the candidates are rebuilt for
						// the new slot.
						currentTab = (byte) (currentTab == 2 ? 2 : currentTab + 1);
						refreshEquipSlots();
						break;
					case -1:
					case 50:
						currentTab = (byte) (currentTab == 0 ? 0 : currentTab - 1);
						refreshEquipSlots();
						break;
					default:
						break;
				}
				break;

			case 26:
			case 34:
			case 36:
			case 38:
				switch (keyCode) {
					case -11:
					case -7:
						// Back goes to a different screen per state: 34 returns to the map, 26 to
						// the in-game menu, and 36 and 38 to the battle or the map depending on
						// GameData.inBattle.
						if (state == 34) {
							setScene((byte) 7);
						}
						if (state == 26) {
							App.record(139);
							setScene((byte) 33);
							break;
						}
						if (state != 38 && state != 36) {
							break;
						}
						setScene(GameData.inBattle ? (byte) 22 : (byte) 7);
						break;
					case -6:
					case -5:
					case 53:
						// While busy, select does nothing on any of these list screens.
						if (busy) {
							return;
						}
						if (state == 26) {
							// Tab 0 is the item list, tab 1 the equipment list, and tab 2 the
							// special items. An empty list only shows a notice.
							if (tabIndex == 0) {
								if (GameData.items.size() == 0) {
									setMenuItems(new String[]{"\u7269\u54c1\u7a7a"});
									return;
								}
								optionIndex = 0;
								optionMax = 0;
								setScene((byte) 29);
								break;
							}
							if (tabIndex == 1) {
								if (GameData.equipments.size() == 0) {
									setMenuItems(new String[]{"\u7269\u54c1\u7a7a"});
									return;
								}
								// The equipment list is filtered before its option menu opens.
								filterVisibleItems();
								optionIndex = 0;
								optionMax = 0;
								setScene((byte) 83);
								break;
							}
							if (tabIndex == 2) {
								if (GameData.specialItems == null) {
									setMenuItems(new String[]{"\u7269\u54c1\u7a7a"});
									return;
								}
								if (GameData.specialItems.size() == 0) {
									setMenuItems(new String[]{"\u7269\u54c1\u7a7a"});
									return;
								}
							}
							break;
						}
						if (state == 34) {
							if (tabIndex == 0) {
								if (GameData.items.size() == 0) {
									setMenuItems(new String[]{"\u7269\u54c1\u7a7a"});
									return;
								}
								// Screen 35 always opens with a count of 1 and the confirm choice
								// selected.
								quantity = 1;
								setScene((byte) 35);
								confirmChoice = 0;
							}
							break;
						}
						if (state == 36) {
							confirmChoice = 0;
							setScene((byte) 37);
							break;
						}
						if (state == 38) {
							// Screen 39 always opens with an amount of 1.
							amount = 1;
							confirmChoice = 0;
							setScene((byte) 39);
						}
						break;
					case -4:
					case 54:
						// Changing tab resets all three list cursors, since they index the old
						// tab's list. Tabs wrap over 0 to 2.
						listCursor = 0;
						equipIndex = 0;
						subCursor = 0;
						tabIndex = (byte) (tabIndex == 2 ? 0 : tabIndex + 1);
						break;
					case -3:
					case 52:
						listCursor = 0;
						equipIndex = 0;
						subCursor = 0;
						tabIndex = (byte) (tabIndex == 0 ? 2 : tabIndex - 1);
						break;
					case -2:
					case 56:
						listCursor = (byte) (listCursor == listCount - 1 ? listCount - 1 : listCursor + 1);
						break;
					case -1:
					case 50:
						listCursor = (byte) (listCursor == 0 ? 0 : listCursor - 1);
						break;
					default:
						break;
				}
				break;

			case 27:
				switch (keyCode) {
					case -11:
					case -7:
						skillCursor = 0;
						App.record(206);
						setScene((byte) 33);
						break;
					case -4:
					case 54:
						// Moving to another role restarts the skill cursor at 0, because skill
						// counts differ between roles.
						skillCursor = 0;
						GameData.roleIndex = (byte) (GameData.roleIndex == GameData.party.length - 1
								? GameData.party.length - 1
								: GameData.roleIndex + 1);
						break;
					case -3:
					case 52:
						skillCursor = 0;
						GameData.roleIndex = (byte) (GameData.roleIndex == 0 ? 0 : GameData.roleIndex - 1);
						break;
					case -2:
					case 56:
						// The skill cursor clamps within 0 to skillCount - 1.
						skillCursor = (byte) (skillCursor == skillCount - 1 ? skillCount - 1 : skillCursor + 1);
						break;
					case -1:
					case 50:
						skillCursor = (byte) (skillCursor == 0 ? 0 : skillCursor - 1);
						break;
					default:
						break;
				}
				break;

			case 28:
				switch (keyCode) {
					case -7:
						App.record(206);
						setScene((byte) 33);
						break;
					case -4:
					// Right and left move between the equipment screen (25) and the skill screen
					// (27), preparing the equipment screen first.
					case 54:
						App.record(206);
						refreshEquipSlots();
						equipIndex = 0;
						currentTab = 0;
						setScene((byte) 25);
						break;
					case -3:
					case 52:
						App.record(206);
						setScene((byte) 27);
						break;
					default:
						break;
				}
				break;

			case 29:
				switch (keyCode) {
					case -7:
						setScene(idleState);
						break;
					case -6:
					case -5:
					case 53:
						switch (optionIndex) {
							case 0:
								setScene(idleState);
								break;
							case 1:
								// Option 1 depends on the menu size. With two options (optionMax
								// 1), it opens the count dialog; with more, it uses the item
								// directly and option 2 opens the count dialog.
								if (optionMax == 1) {
									setScene((byte) 35);
									quantity = 1;
									confirmChoice = 0;
									break;
								}
								useSelectedItem();
								break;
							case 2:
								setScene((byte) 35);
								quantity = 1;
								confirmChoice = 0;
								break;
							default:
								break;
						}
						break;
					case -2:
					case 56:
						// The option menu wraps over 0 to optionMax: with optionMax 2, down at 2
						// gives 0.
						optionIndex = (byte) (optionIndex == optionMax ? 0 : optionIndex + 1);
						break;
					case -1:
					case 50:
						optionIndex = (byte) (optionIndex == 0 ? optionMax : optionIndex - 1);
						break;
					default:
						break;
				}
				break;

			case 30:
				switch (keyCode) {
					case -6:
					case -5:
					case 53:
						switch (confirmChoice) {
							case -7:
								setScene((byte) 26);
								break;
							case 0:
								setScene((byte) 26);
								break;
							case 1:
								// Confirming with choice 1 discards the item; choice 0 goes back
								// to the item list.
								discardItem();
								break;
							default:
								break;
						}
						break;
					case -4:
					case -3:
					case 52:
					case 54:
						confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
						break;
					default:
						break;
				}
				break;

			case 31:
			case 40:
				switch (keyCode) {
					case -7:
						if (state == 31) {
							setScene((byte) 26);
							break;
						}
						if (state == 40) {
							setScene((byte) 27);
						}
						break;
					case -6:
					case -5:
					case 53:
						if (state == 31) {
							// On screen 31, select only raises the flag. On screen 40, the flag
							// takes the result of useSkill, for the current role and its skill at
							// skillCursor, applied with roleCursor as the chosen target.
							actionConfirmed = true;
							break;
						}
						if (state == 40) {
							actionConfirmed = game.useSkill(GameData.roles[GameData.party[GameData.roleIndex]],
									GameData.skills[GameData.roles[GameData.party[GameData.roleIndex]].skillIds[skillCursor]],
									false);
						}
						break;
					case -2:
					case 56:
						// The target cursor wraps over the party: in a party of 3, down at 2 gives
						// 0.
						roleCursor = (byte) (roleCursor == GameData.party.length - 1 ? 0 : roleCursor + 1);
						break;
					case -1:
					case 50:
						roleCursor = (byte) (roleCursor == 0 ? GameData.party.length - 1 : roleCursor - 1);
						break;
					default:
						break;
				}
				break;

			case 32:
				detailShown = false;
				switch (keyCode) {
					case -7:
						refreshEquipSlots();
						equipIndex = 0;
						setScene((byte) 25);
						break;
					case -6:
					case -5:
					case 53: {
						// With a candidate selected, select equips it on the current role.
						if (!confirmed) {
							optionIndex = 0;
							optionMax = 0;
							equipItem(GameData.roles[GameData.party[GameData.roleIndex]]);
							break;
						}
						// take the equipped piece off and put it back into the bag
						byte[] anItem = new byte[]{
								GameData.roles[GameData.party[GameData.roleIndex]].equipment[currentTab][0],
								1,
								GameData.roles[GameData.party[GameData.roleIndex]].equipment[currentTab][2],
								GameData.roles[GameData.party[GameData.roleIndex]].equipment[currentTab][3]};
						// A worn piece goes back to the bag as one unit with bytes 2 and 3 kept.
						// Clearing the slot's id byte to 0 then marks the slot empty, and the
						// stats are recomputed before returning to the role screen.
						GameData.addItem(anItem, GameData.equipments);
						GameData.roles[GameData.party[GameData.roleIndex]].equipment[currentTab][0] = 0;
						refreshEquipSlots();
						equipIndex = 0;
						GameData.roles[GameData.party[GameData.roleIndex]].updateStats();
						setScene((byte) 25);
						break;
					}
					case -2:
					case 56:
						// Down does nothing when there are no candidates. From the worn-piece row,
						// down only clears confirmed, which lands on candidate 0.
						if (equipCandidates == null) {
							return;
						}
						if (!confirmed) {
							// Candidates clamp at listSize - 1.
							equipIndex = (byte) (equipIndex == listSize - 1 ? listSize - 1 : equipIndex + 1);
							break;
						}
						confirmed = false;
						break;
					case -1:
					case 50:
						// Up from candidate 0 moves onto the worn-piece row instead of clamping.
						if (equipIndex == 0) {
							confirmed = true;
							break;
						}
						equipIndex = (byte) (equipIndex == 0 ? 0 : equipIndex - 1);
						break;
					case 48:
						detailShown = true;
						break;
					default:
						break;
				}
				break;

			case 33:
				switch (keyCode) {
					case -7:
						setScene((byte) 80);
						// Screen 80 is entered with returnScene 7, the map.
						returnScene = 7;
						break;
					case -6:
					case -5:
					case 53:
						switch (cursor2) {
							case 0:
								tabIndex = 0;
								listCursor = 0;
								// The forge screen needs its lists built and starts on tab 0, row
								// 0.
								buildPillList();
								buildEquipList();
								setScene((byte) 3);
								break;
							case 1:
								skillCursor = 0;
								GameData.roleIndex = 0;
								setScene((byte) 27);
								break;
							case 2:
								equipIndex = 0;
								currentTab = 0;
								refreshEquipSlots();
								setScene((byte) 25);
								break;
							case 3:
								listCursor = 0;
								equipIndex = 0;
								subCursor = 0;
								tabIndex = 0;
								// Bag state 1 blocks the bag and only shows a notice.
								if (GameData.bagState == 1) {
									setMenuItems(new String[]{"\u80cc\u5305\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528"});
									break;
								}
								setScene((byte) 26);
								break;
							case 4: {
								byte[] list;
								// Same list viewer entry as the * key on the map.
								if (frameOffset == 0)
									list = GameData.primaryList;
								else
									list = GameData.secondaryList;

								currentList = list;
								listIndex = 0;
								scrollOffset = 0;
								if (currentList != null)
									parseColorCodesInto(ItemTable.entries[currentList[listIndex]][1], currentText);
								setScene((byte) 65);
								break;
							}
							case 5:
								setScene((byte) 11);
								break;
							case 6:
								setScene((byte) 4);
								break;
							case 7:
								setScene((byte) 5);
								break;
							case 8:
								setScene((byte) 21);
								break;
							default:
								break;
						}
						break;
					case -2:
					case 56:
						// The in-game menu has nine entries, 0 to 8, wrapping both ways.
						cursor2 = (byte) (cursor2 == 8 ? 0 : cursor2 + 1);
						break;
					case -1:
					case 50:
						cursor2 = (byte) (cursor2 == 0 ? 8 : cursor2 - 1);
						break;
					default:
						break;
				}
				break;

			case 35:
			case 37:
			case 39:
				switch (keyCode) {
					case -7:
						// Backing out returns each count dialog to the list it came from: 35 to
						// 26, 39 to 38, and 37 to 36.
						listCursor = 0;
						if (state == 35) {
							setScene((byte) 26);
							break;
						}
						if (state == 39) {
							setScene((byte) 38);
							break;
						}
						if (state == 37) {
							setScene((byte) 36);
						}
						break;
					case -6:
					case -5:
					case 53:
						switch (confirmChoice) {
							case 0:
								actionConfirmed = true;
								break;
							case 1:
								listCursor = 0;
								if (state == 35) {
									setScene((byte) 26);
									break;
								}
								if (state == 39) {
									setScene((byte) 38);
									break;
								}
								if (state == 37) {
									setScene((byte) 36);
								}
								break;
							default:
								break;
						}
						break;
					case -4:
					case -3:
					case 52:
					case 54:
						confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
						break;
					case -2:
					case 56:
						if (state == 39) {
							// Down lowers the count and up raises it, both wrapping: amount 1 down
							// gives 9, and quantity equal to maxQuantity up gives 1.
							amount = (byte) (amount == 1 ? 9 : amount - 1);
							break;
						}
						if (state == 35) {
							quantity = (byte) (quantity == 1 ? maxQuantity : quantity - 1);
						}
						break;
					case -1:
					case 50:
						if (state == 39) {
							amount = (byte) (amount == 9 ? 1 : amount + 1);
							break;
						}
						if (state == 35) {
							quantity = (byte) (quantity == maxQuantity ? 1 : quantity + 1);
						}
						break;
					default:
						break;
				}
				break;

			case 44:
				if (keyCode == -6) {
					setScene((byte) 7);
				}
				break;

			case 50:
				switch (keyCode) {
					case -7:
						// Back closes the message only when it is closable, and resets the line
						// index. Select always closes it.
						if (messageClosable) {
							setScene((byte) 7);
							messageLine = -1;
						}
						break;
					case -6:
					case -5:
					case 53:
						setScene((byte) 7);
						break;
					case -2:
					case 56:
						// Scrolling clamps within 0 to messageLines.length - 1.
						messageLine = Math.min(messageLine + 1, messageLines.length - 1);
						break;
					case -1:
					case 50:
						messageLine = Math.max(messageLine - 1, 0);
						break;
					default:
						break;
				}
				break;

			case 63:
				switch (keyCode) {
					case -6:
						// The -6 key closes the guide: it turns the guide off and returns to the
						// map.
						Guide.active = false;
						setScene((byte) 7);
						break;
					case -2:
					case 56:
						cursor2--;
						break;
					case -1:
					case 50:
						cursor2++;
						break;
					default:
						break;
				}
				break;

			case 64:
				// Any key moves action type 4 on to 10; other action types ignore keys here.
				if (actionType == 4) {
					actionType = 10;
				}
				break;

			case 65:
				switch (keyCode) {
					case -7:
						// Back returns to the map if the viewer was opened there (idleState 7),
						// otherwise to the in-game menu.
						if (idleState == 7) {
							setScene((byte) 7);
							break;
						}
						setScene((byte) 33);
						break;
					case -4:
					case 54: {
						// With only two lists, right and left both flip frameOffset between 0 and
						// 1 and restart at the top of the other list.
						frameOffset = (byte) ((frameOffset + 1) % 2);
						byte[] list;
						if (frameOffset == 0)
							list = GameData.primaryList;
						else
							list = GameData.secondaryList;

						currentList = list;
						listIndex = 0;
						scrollOffset = 0;
						if (currentList != null)
							parseColorCodesInto(ItemTable.entries[currentList[listIndex]][1], currentText);
						break;
					}
					case -3:
					case 52: {
						frameOffset = (byte) ((frameOffset + 1) % 2);
						byte[] list;
						if (frameOffset == 0)
							list = GameData.primaryList;
						else
							list = GameData.secondaryList;

						currentList = list;
						listIndex = 0;
						scrollOffset = 0;
						if (currentList != null)
							parseColorCodesInto(ItemTable.entries[currentList[listIndex]][1], currentText);
						break;
					}
					case -2:
					case 56:
						// The list may be null, in which case down is ignored.
						if (currentList == null) {
							return;
						}
						if (listIndex < currentList.length - 1) {
							listIndex++;
							// three rows are visible at once
							if (listIndex >= scrollOffset + 3) {
								scrollOffset++;
							}
							parseColorCodesInto(ItemTable.entries[currentList[listIndex]][1], currentText);
						}
						break;
					case -1:
					case 50:
						if (listIndex > 0) {
							listIndex--;
							// Moving above the first visible row scrolls the window up by one.
							if (listIndex < scrollOffset) {
								scrollOffset--;
							}
							parseColorCodesInto(ItemTable.entries[currentList[listIndex]][1], currentText);
						}
						break;
					case 42:
						setScene((byte) 7);
						break;
					default:
						break;
				}
				break;

			case 70:
				// The state screen receives all keys in this state.
				stateScreen.handleKey(keyCode);
				break;

			case 82:
				switch (keyCode) {
					case -7:
						// The equipment count dialog returns to the bag with the option cursor at
						// 0.
						optionIndex = 0;
						setScene((byte) 26);
						break;
					case -6:
					case -5:
					case 53:
						switch (confirmChoice) {
							case 0:
								actionConfirmed = true;
								break;
							case 1:
								optionIndex = 0;
								setScene((byte) 26);
								break;
							default:
								break;
						}
						break;
					case -4:
					case -3:
					case 52:
					case 54:
						confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
						break;
					case -2:
					case 56:
						// The count wraps within 1 to maxQuantity, with down lowering it.
						quantity = (byte) (quantity == 1 ? maxQuantity : quantity - 1);
						break;
					case -1:
					case 50:
						quantity = (byte) (quantity == maxQuantity ? 1 : quantity + 1);
						break;
					default:
						break;
				}
				break;

			case 83:
				switch (keyCode) {
					case -7:
						setScene((byte) 26);
						break;
					case -6:
					case -5:
					case 53:
						switch (optionIndex) {
							case 0:
								setScene((byte) 26);
								break;
							case 1:
								// Option 1 on an equipment opens the count dialog at 1 with the
								// confirm choice selected.
								setScene((byte) 82);
								quantity = 1;
								confirmChoice = 0;
								break;
							default:
								break;
						}
						break;
					case -2:
					case 56:
						optionIndex = (byte) (optionIndex == optionMax ? 0 : optionIndex + 1);
						break;
					case -1:
					case 50:
						optionIndex = (byte) (optionIndex == 0 ? optionMax : optionIndex - 1);
						break;
					default:
						break;
				}
				break;

			case 91:
			case 92:
				switch (keyCode) {
					case -6:
					case -5:
					case 53:
						// Confirm raises actionConfirmed for the forge or upgrade. Backing out
						// returns to the forge screen with the choice reset.
						switch (confirmChoice) {
							case 0:
								actionConfirmed = true;
								break;
							case 1:
								setScene((byte) 3);
								confirmChoice = 0;
								break;
							default:
								break;
						}
						break;
					case -4:
					case -3:
					case 52:
					case 54:
						confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
						break;
					default:
						break;
				}
				break;

			case 94:
				switch (keyCode) {
					case -6:
					case -5:
					case 53:
						switch (confirmChoice) {
							case 0:
								// Going on to pick a piece needs at least one equipment. The piece
								// list starts at its top row.
								if (GameData.equipments.size() == 0) {
									setMenuItems(new String[]{"\u7269\u54c1\u7a7a"});
									return;
								}
								listCursor = 0;
								setScene((byte) 95);
								break;
							case 1:
								setScene((byte) 3);
								confirmChoice = 0;
								break;
							default:
								break;
						}
						break;
					case -4:
					case -3:
					case 52:
					case 54:
						confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
						break;
					default:
						break;
				}
				break;

			case 95:
				switch (keyCode) {
					case -11:
					case -7:
						listCursor = 0;
						setScene((byte) 3);
						break;
					case -6:
					case -5:
					case 53:
						optionIndex = 0;
						optionMax = 0;
						// canRefine decides whether the piece can be refined. If it cannot, a
						// notice is shown and the list returns to the forge screen at row 0.
						if (canRefine) {
							setScene((byte) 96);
							break;
						}
						setMenuItems(new String[]{"\u88c5\u5907\u5df2\u7ecf\u7cbe\u70bc\u5230\u6700\u9ad8"});
						listCursor = 0;
						setScene((byte) 3);
						break;
					case -2:
					case 56:
						// The piece list clamps within 0 to listCount - 1, as on the forge screen.
						listCursor = (byte) (listCursor == listCount - 1 ? listCount - 1 : listCursor + 1);
						break;
					case -1:
					case 50:
						listCursor = (byte) (listCursor == 0 ? 0 : listCursor - 1);
						break;
					default:
						break;
				}
				break;

			case 96:
				switch (keyCode) {
					case -6:
					case -5:
					case 53:
						switch (confirmChoice) {
							case 0:
								// Confirm raises actionConfirmed for the refine; backing out
								// returns to the piece list.
								actionConfirmed = true;
								break;
							case 1:
								setScene((byte) 95);
								break;
							default:
								break;
						}
						break;
					case -4:
					case -3:
					case 52:
					case 54:
						confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
						break;
					default:
						break;
				}
				break;

			case 97:
				// Only select or 5 moves on, to screen 93, which the next key in turn sends to the
				// map.
				if (keyCode != 53 && keyCode != -5) {
					break;
				}
				setScene((byte) 93);
				break;

			case 98:
				switch (keyCode) {
					case -7:
						setScene((byte) 7);
						break;
					case -6:
					case -5:
					case 53:
						switch (cursor2) {
							case 0:
								// Entry 0 is bought only when it can be purchased and at least one
								// of the first two roles is below Hero.maxLevel. Otherwise a
								// notice appears when the game reports max level.
								if (State.canPurchase(shopItemIds[cursor2])
										&& (GameData.roles[0].level < Hero.maxLevel || GameData.roles[1].level < Hero.maxLevel)) {
									System.out.println("role[0].level" + GameData.roles[0].level);
									runPurchase(shopItemIds[cursor2]);
									break;
								}
								if (game.isMaxLevel()) {
									setMenuItems(new String[]{"\u60a8\u5df2\u7ecf\u6ee1\u7ea7\u4e86"});
								}
								break;
							case 1:
								// Entry 1 is bought with no extra check.
								runPurchase(shopItemIds[cursor2]);
								break;
							case 7:
							case 8:
							case 9:
								setMenuItems(new String[]{"\u8bf7\u60a8\u5148\u6e05\u7a7a\u5305\u88f9",
										"\u81f3\u5c11\u7559\u51fa\u4e09\u7a7a\u683c"});
								break;
							default:
								// Other entries go through purchase check 4 before buying; when it
								// fails, a notice is shown.
								if (State.canPurchase(4)) {
									runPurchase(shopItemIds[cursor2]);
									break;
								}
								setMenuItems(new String[]{"\u529f\u80fd\u5df2\u5f00\u901a"});
								break;
						}
						break;
					case -2:
					case 56:
						// The shop cursor wraps over 0 to shopItemCount - 1.
						cursor2 = cursor2 == shopItemCount - 1 ? 0 : cursor2 + 1;
						break;
					case -1:
					case 50:
						cursor2 = cursor2 == 0 ? shopItemCount - 1 : cursor2 - 1;
						break;
					default:
						break;
				}
				break;

			case 115:
				switch (keyCode) {
					case -7:
						setScene((byte) 2);
						break;
					case -6:
						// The -6 key opens the link at the current cursor.
						GameMIDlet.instance.openLink(cursor2);
						break;
					case -4:
					case 54:
						// Moving between links wraps over linkNames and restarts the text scroll
						// for the newly shown entry.
						textScroll = 0;
						cursor2 = cursor2 == linkNames.length - 1 ? 0 : cursor2 + 1;
						break;
					case -3:
					case 52:
						textScroll = 0;
						cursor2 = cursor2 == 0 ? linkNames.length - 1 : cursor2 - 1;
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}

}
