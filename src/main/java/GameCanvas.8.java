/*
 * Routes each key press through a screen-state machine. The static screenState byte picks which
 * branch of keyPressed reads the key code. Most branches move a cursor field, flip a two-way
 * confirm choice, raise a flag such as confirmPending or pauseFlag for other code to act on, or
 * call setScene to move to another state. Many screens share the same cursor and selection fields,
 * so entering a screen usually resets the ones that screen reads. Several states pass the key
 * straight on to GameWorld, the PayPoint engine or the game's state object instead of handling it
 * here.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    protected static final byte BUTTON_SIZE = 14;

    /**
     * Starts at -2. keyPressed then walks a fixed startup chain: -2 goes to -1, -1 goes to 12, 12
     * goes to -20 once a music choice is made, and -20 goes to 2 once frameCount reaches 5. States
     * 9 and 2 read and write this field directly; most other branches go through setScene.
     */
    static byte screenState = -2;
    /**
     * Return target for the back key in states 4, 5, 6, 29, 11 and 66. In state 65 it is compared
     * with 7 to decide whether back returns to 7 or to 33.
     */
    static byte backState = -2;
    /**
     * Serves as the menu cursor in states 2, 5, 6, 33, 98, 63 and 115. Each of those states
     * applies its own range. State -20 instead uses it as a threshold that must reach 5 before a
     * key is accepted.
     */
    static int frameCount = 0;

    /**
     * Upper bound for frameCount in states 5 and 6, where the cursor stops at maxCursor - 1
     * without wrapping.
     */
    private int maxCursor;
    /**
     * Raised on every key press before dispatch. keyPressed itself never clears it.
     */
    static boolean keyHandled;
    /**
     * Raised only for key codes -5, 103 and -6, whatever the current state. Like keyHandled, it is
     * never cleared here.
     */
    public static boolean keyHeld = false;
    /**
     * In state 64 a key press moves this from 4 straight to 10. At any other value the press
     * changes nothing.
     */
    public static byte slideStep = 0;
    /**
     * While true, the confirm keys in state 3 and in the list states 26, 34, 36 and 38 open no
     * sub-screen.
     */
    public static boolean busyFlag;
    /**
     * State 9 copies this back into screenState directly, bypassing setScene, and resumes music.
     */
    byte previousState;
    int dataTableSize;

    /**
     * Always 0 or 1 as changed here, by (bagMode + 1) % 2. It selects GameWorld.gainedA (0) or
     * gainedB (1) as the list shown in state 65.
     */
    static int bagMode;
    /**
     * Table of indices into GameData.questTexts for the open page list. It may be null: every path
     * that opens or switches the list checks for null before reading entry 0.
     */
    static byte[] currentTable = GameWorld.gainedA;
    /**
     * Index of the selected entry in currentTable. It is reset to 0 whenever the table is chosen
     * or switched.
     */
    int pageIndex;
    int selectedItem = 0;
    /**
     * First visible row of a two-row window over currentTable. State 65 adjusts it so that
     * pageIndex always lies in [scrollOffset, scrollOffset + 1].
     */
    int scrollOffset;
    /**
     * Tab cursor in state 25, clamped to 0..2 without wrapping. State 32 also uses it as the row
     * index into the current player's equipSlots.
     */
    byte activeTab = 0;
    /**
     * Two character buffers that parseTextInto fills from the second column of the selected
     * questTexts entry.
     */
    static char[][] labels = new char[2][];
    /**
     * Row cursor in state 32, clamped to 0..itemCount3 - 1. Every entry to states 25 and 32 resets
     * it to 0.
     */
    byte cursorRow;
    byte itemCount3;
    /**
     * In state 32, true means the highlight sits on the equipped slot above the list, false means
     * it sits on a list row. Confirm in state 25 sets it, up at row 0 sets it, and down clears it.
     */
    boolean confirmFlag;

    static PayPoint engine;
    static GameWorld game;
    /**
     * State 3, tab 0, passes this to containsId together with selectedIndex to decide whether the
     * entry can be opened.
     */
    byte[][] buffersA;
    /**
     * Same role as buffersA, but for tab 1 of state 3.
     */
    byte[][] attackFlags;
    /**
     * When null, the down key in state 32 is ignored.
     */
    byte[][] equipTable;

    /**
     * Shared list cursor, clamped to 0..itemCount2 - 1. For example, with itemCount2 = 3, repeated
     * down presses give 0, 1, 2, 2. It is reset to 0 on tab changes and on leaving sub-screens.
     */
    byte selectedIndex;

    byte itemCount2;
    byte slotCursor;
    /**
     * Save slot cursor in states 11 and 66. It only ever toggles between 0 and 1, and it is reset
     * to 0 when leaving by the back key.
     */
    byte saveSlotIndex;
    /**
     * Set by confirm in state 11. While set, states 11 and 66 ignore slot changes and the back
     * key, so the slot cannot move during the operation.
     */
    boolean busy;
    /**
     * Tab cursor for state 3 and the list states 26, 34, 36 and 38. It wraps over 0..2, and each
     * change resets the cursors that index into the tab's list.
     */
    byte tabIndex;
    /**
     * One-based cursor that wraps over 1..equipCount. Screens that use it always set it to 1 on
     * entry.
     */
    byte equipCursor;
    byte equipCount;
    boolean isNewItem = false;
    /**
     * Quantity chosen in state 39. It wraps over 1..9 and starts at 1 whenever state 38 opens
     * state 39.
     */
    byte buyCount;
    /**
     * Length of the state 98 menu that frameCount wraps over. At its initial value of 2, the
     * cursor alternates between 0 and 1.
     */
    static byte menuCount = 2;
    /**
     * Cursor for the action menus in states 29 and 83. It wraps over 0..actionCount inclusive, so
     * with actionCount = 2 there are three entries.
     */
    byte actionCursor;
    byte actionCount;
    /**
     * Two-way choice in confirm dialogs, flipped by any left or right key. In most dialogs 0
     * accepts (raising confirmPending) and 1 backs out. State 30 reverses this: 1 calls
     * confirmSelection and 0 returns to 26.
     */
    byte confirmChoice;
    /**
     * Party-member cursor in states 31 and 40. It wraps over the length of GameWorld.partyIds.
     */
    byte menuPos;
    /**
     * Raised here when a dialog is accepted, for other code to act on. State 40 may also set it to
     * false. keyPressed itself never clears it.
     */
    boolean confirmPending;
    /**
     * Cursor in the state 27 list, clamped to 0..itemCount - 1. State 40 uses it to pick the entry
     * in the current player's skillIds.
     */
    byte selectedItem2;
    byte itemCount;
    boolean active;
    /**
     * Its length bounds the wrap of frameCount in state 115.
     */
    String[] characterNames;

    /**
     * Reset to 0 whenever state 115 moves to another entry.
     */
    byte animFrame;

    /**
     * Reset whenever a key arrives in states -6, -5, 93 or 103.
     */
    int idleTicks;
    /**
     * Set together with the move to scene 80: to 33 when coming from state 7, and to 7 when coming
     * from state 33.
     */
    byte pendingAction;

    /**
     * Indexed by the state 98 cursor. It supplies the value passed to sendCommand and to
     * PayPoint.hasSent for that menu entry.
     */
    int[] itemCounts;

    MusicPlayer helper = new MusicPlayer();

    /**
     * Selected message in state 50, clamped to 0..messages.length - 1. It is set to -1 when state
     * 50 is left through the back key.
     */
    static int listSelection;
    static String[] messages;
    static boolean hasMessages;

    /**
     * Raised by the confirm keys in states 10 and 24 and left for other code to handle.
     */
    static boolean pauseFlag;
    static byte cellSize = 15;

    /**
     * State 2 ignores every key until this exceeds 20.
     */
    int openingStep = 0;
    /**
     * Cleared by every key in state 32 and set only by key 109, so it reflects just the most
     * recent press.
     */
    boolean pageFlag;

    // Dispatches a key press according to the current screen state.
    public void keyPressed(int keyCode) {
        // Sets the held flag before the state switch, so it is recorded even in states whose
        // branch returns early.
        if (keyCode == -5 || keyCode == 103 || keyCode == -6) {
            keyHeld = true;
        }
        keyHandled = true;
        // No default case here: a key arriving in a state not listed is dropped after the two
        // flags above are updated.
        switch (screenState) {
            case -20:
                // Presses arriving before frameCount reaches 5 are ignored. For example, a press
                // at frameCount 4 does nothing, while one at 5 moves to state 2.
                if (frameCount >= 5) {
                    setScene((byte) 2);
                }
                return;
            case -6:
            // These screen-state values accept any key: the press moves to state 7 and restarts
            // the idle count.
            case -5:
            case 93:
            case 103:
                setScene((byte) 7);
                idleTicks = 0;
                return;
            case -3:
                setScene((byte) -2);
                return;
            case 0:
                switch (keyCode) {
                    case -6:
                        setScene((byte) 2);
                        return;
                }
                return;
            case -1:
                setScene((byte) 12);
                return;
            // Both exits start track 0 in a loop and continue to state -20. The -7 key first sets
            // the volume to 0, so that path starts the music muted.
            case 12:
                switch (keyCode) {
                    case -7:
                        MusicPlayer.setVolume(0);
                        MusicPlayer.play(0, -1);
                        setScene((byte) -20);
                        return;

                    case -6:
                    case -5:
                    case 103:
                        MusicPlayer.play(0, -1);
                        setScene((byte) -20);
                        return;
                }
                return;
            case -2:
                setScene((byte) -1);
                return;
            case 2:
                // Until openingStep passes 20, keys in this menu fall through to the end of the
                // switch and do nothing.
                if (openingStep <= 20) {
                    break;
                }
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // frameCount is the main menu entry. 0 opens the load screen on slot 0,
                        // and 1 starts a new game. Entry 6 calls openClubPage and stays in this
                        // state.
                        switch (frameCount) {
                            case 0:
                                saveSlotIndex = 0;
                                setScene((byte) 66);
                                break;

                            case 1:
                                // initGame runs before the scene change, and deathPending is set
                                // after it. The load path in state 66 sets the same flag on
                                // success, but without calling initGame.
                                game.initGame();
                                setScene((byte) 1);
                                GameWorld.deathPending = true;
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
                            case 7:
                                setScene((byte) 115);
                                break;

                            case 5:
                                setScene((byte) 19);
                                break;

                            case 6:
                                GameMIDlet.instance.openClubPage();
                                break;

                            default:
                                return;
                        }
                        return;

                    case -4:
                    case -2:
                    case 98:
                    case 104:
                        // Wraps over the eight entries 0..7: down from 7 returns to 0, and up from
                        // 0 goes to 7.
                        frameCount = frameCount == 7 ? 0 : frameCount + 1;
                        return;

                    case -3:
                    case -1:
                    case 102:
                    case 116:
                        frameCount = frameCount == 0 ? 7 : frameCount - 1;
                        return;
                }
                return;
            case 3:
                // State 3 has three tabs. Tabs 0 and 1 check their availability through containsId
                // against buffersA or attackFlags; tab 2 checks through game.canAffordRecipe.
                switch (keyCode) {
                    case -7:
                    case -11:
                        setScene((byte) 33);
                        break;

                    case -6:
                    case -5:
                    case 103:
                        switch (tabIndex) {
                            case 0:
                                if (!busyFlag) {
                                    // When the check fails, a one-line message is shown and the
                                    // method returns, leaving the cursors as they were.
                                    if (!containsId(selectedIndex, buffersA)) {
                                        setMenuItems(new String[] {"材料不足"});
                                        return;
                                    }
                                    setScene((byte) 91);
                                }
                                // In tab 0 these resets run on every confirm press, even while
                                // busyFlag is set. Tabs 1 and 2 reset them only when their
                                // sub-screen opens.
                                actionCursor = 0;
                                actionCount = 0;
                                break;

                            case 1:
                                if (!busyFlag) {
                                    if (!containsId(selectedIndex, attackFlags)) {
                                        setMenuItems(new String[] {"材料不足"});
                                        return;
                                    }
                                    setScene((byte) 92);
                                    actionCursor = 0;
                                    actionCount = 0;
                                }
                                break;

                            case 2:
                                if (!busyFlag) {
                                    if (!game.canAffordRecipe(selectedIndex)) {
                                        setMenuItems(new String[] {"材料不足"});
                                        return;
                                    }
                                    // Copied into selectedItem before leaving. State 94 later
                                    // reuses selectedIndex as the cursor for state 95 and resets
                                    // it to 0.
                                    selectedItem = selectedIndex;
                                    setScene((byte) 94);
                                    actionCursor = 0;
                                    actionCount = 0;
                                }
                                break;
                        }
                        break;

                    case -4:
                    case 104:
                        if (tabIndex < 2) {
                            tabIndex++;
                        } else {
                            tabIndex = 0;
                        }
                        // Each tab has its own list, so the cursor goes back to the top on every
                        // tab change.
                        selectedIndex = 0;
                        break;

                    case -3:
                    case 102:
                        if (tabIndex > 0) {
                            tabIndex--;
                        } else {
                            tabIndex = 2;
                        }
                        selectedIndex = 0;
                        break;

                    case -2:
                    case 98:
                        selectedIndex = selectedIndex !=
                                        itemCount2 - 1 ?
                                        (byte) (selectedIndex + 1) : (byte) (itemCount2 - 1);
                        break;

                    case -1:
                    case 116:
                        selectedIndex = selectedIndex !=
                                        0 ? (byte) (selectedIndex - 1) : selectedIndex;
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    default:
                        break;

                    case -7:
                    case -11:
                        setScene(backState);
                        break;

                    case -3:
                    case 102:
                        // Steps by 20 and stops at 0 or 100. The stop checks test exact equality,
                        // so the steps land on the bounds only when the volume is a multiple of
                        // 20, for example 40, then 20, then 0, then 0.
                        MusicPlayer.volume = (byte) (MusicPlayer.volume == 0 ? 0 :
                                                MusicPlayer.volume - 20);
                        MusicPlayer.setVolume(MusicPlayer.volume);
                        break;

                    case -4:
                    case 104:
                        MusicPlayer.volume = (byte) (MusicPlayer.volume == 100 ? 100 : MusicPlayer.volume + 20);
                        MusicPlayer.setVolume(MusicPlayer.volume);
                        break;
                }
                break;
            case 5:
            case 6:
                switch (keyCode) {
                    case -3:
                    case 102:
                        if (frameCount > 0) {
                            frameCount--;
                        }
                        break;

                    case -4:
                    case 104:
                        // Unlike the main menu, this cursor clamps at both ends instead of
                        // wrapping.
                        if (frameCount < maxCursor - 1) {
                            frameCount++;
                        }
                        break;

                    case -7:
                        setScene(backState);
                        break;
                }
                break;

            case 10:
            case 24:
                switch (keyCode) {
                    default:
                        break;

                    case -5:
                    case 103:
                        pauseFlag = true;
                        break;
                }
                break;
            case 7:
                // Every key reaches npcInteract first. The menu keys below are then honoured only
                // if Controls.menuEnabled is true after that call.
                game.npcInteract(keyCode);
                if (Controls.menuEnabled) {
                    switch (keyCode) {
                        default:
                            break;

                        case 117:
                            if (GameWorld.npcs[GameWorld.currentNpcIndex].enabled) {
                                // Opens the page list for the current NPC. The list is chosen by
                                // bagMode and starts at page 0, and the render queue is emptied
                                // before the new screen draws.
                                if (bagMode == 0) {
                                    currentTable = GameWorld.gainedA;
                                } else {
                                    currentTable = GameWorld.gainedB;
                                }
                                pageIndex = 0;
                                scrollOffset = 0;
                                if (currentTable != null) {
                                    // Reads currentTable[0], so an opened table must be non-null
                                    // and hold at least one entry.
                                    parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                                }
                                setScene((byte) 65);
                                RenderQueue.entries.removeAllElements();
                            }
                            break;

                        case -6:
                            if (GameWorld.npcs[GameWorld.currentNpcIndex].enabled) {
                                setScene((byte) 80);
                                pendingAction = 33;
                                RenderQueue.entries.removeAllElements();
                            }
                            break;

                        case -7:
                            // Opens state 98 only when the current NPC is enabled and
                            // PayPoint.sentCount[0] is zero. Otherwise, including when the NPC is
                            // disabled, a message is shown.
                            if (GameWorld.npcs[GameWorld.currentNpcIndex].enabled &&
                                PayPoint.sentCount[0] == 0) {
                                setScene((byte) 98);
                                RenderQueue.entries.removeAllElements();
                            } else {
                                setMenuItems(new String[] {"功能尚未开启"});
                            }
                            break;
                    }
                }
                break;
            case 92:
            case 91:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // Choice 0 only raises confirmPending and stays in this state. Choice 1
                        // returns to state 3 and resets the choice so the next dialog opens on 0.
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            case 1:
                                setScene((byte) 3);
                                confirmChoice = 0;
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 94:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                // An empty potionList returns to state 3 with a message. Otherwise
                                // the cursor is reset for the state 95 list.
                                if (GameWorld.potionList.size() == 0) {
                                    setScene((byte) 3);
                                    setMenuItems(new String[] {"物品空"});
                                } else {
                                    selectedIndex = 0;
                                    setScene((byte) 95);
                                }
                                break;

                            case 1:
                                setScene((byte) 3);
                                confirmChoice = 0;
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 95:
                switch (keyCode) {
                    default:
                        break;

                    case -6:
                    case -5:
                    case 103:
                        actionCursor = 0;
                        actionCount = 0;
                        // isNewItem decides the outcome: state 96 opens when it is true; otherwise
                        // a message is shown and the screen returns to state 3 with the cursor at
                        // the top.
                        if (isNewItem) {
                            setScene((byte) 96);
                        } else {
                            setMenuItems(new String[] {"装备已经精炼到最高"});
                            selectedIndex = 0;
                            setScene((byte) 3);
                        }
                        break;

                    case -2:
                    case 98:
                        selectedIndex = selectedIndex !=
                                        itemCount2 - 1 ?
                                        (byte) (selectedIndex + 1) : (byte) (itemCount2 - 1);
                        break;

                    case -1:
                    case 116:
                        selectedIndex = selectedIndex !=
                                        0 ? (byte) (selectedIndex - 1) : selectedIndex;
                        break;

                    case -7:
                    case -11:
                        selectedIndex = 0;
                        setScene((byte) 3);
                        break;
                }
                break;
            case 96:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            // Returns to the list in state 95. confirmChoice is left at 1 here,
                            // unlike the dialogs that return to state 3.
                            case 1:
                                setScene((byte) 95);
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 97:
                switch (keyCode) {
                    case -5:
                    case 103:
                        setScene((byte) 93);
                        break;
                }
                break;
            case 98:
                switch (keyCode) {
                    case -2:
                    case 98:
                        // Wraps over menuCount entries. With menuCount = 2, down from 1 gives 0
                        // and up from 0 gives 1.
                        frameCount = frameCount == menuCount - 1 ? 0 : frameCount + 1;
                        break;

                    case -1:
                    case 116:
                        frameCount = frameCount == 0 ? menuCount - 1 : frameCount - 1;
                        break;

                    case -7:
                        setScene((byte) 7);
                        break;

                    case -6:
                    case -5:
                    case 103:
                        switch (frameCount) {
                            case 1:
                                // Entry 1 sends its itemCounts value without any precondition.
                                sendCommand(itemCounts[frameCount]);
                                break;

                            case 7:
                            case 8:
                            case 9:
                                setMenuItems(new String[] {
                                    "请您先清空包裹", "至少留出三空格"
                                });
                                break;

                            case 0:
                                // Entry 0 sends only when hasSent is true for its code and at
                                // least one of the first two players is below ShopItem.maxLevel.
                                // With both at the maximum, nothing is sent, and a message appears
                                // only if game.anyReady returns true.
                                if (PayPoint.hasSent(itemCounts[frameCount]) && (GameWorld.players[0].level < ShopItem.maxLevel || GameWorld.players[1].level < ShopItem.maxLevel)) {
                                    sendCommand(itemCounts[frameCount]);
                                    break;
                                }
                                if (game.anyReady()) {
                                    setMenuItems(new String[] {"您已经满级了"});
                                }
                                break;

                            default:
                                // The other entries are gated on PayPoint.hasSent(4) rather than
                                // on their own itemCounts value.
                                if (PayPoint.hasSent(4)) {
                                    sendCommand(itemCounts[frameCount]);
                                } else {
                                    setMenuItems(new String[] {"功能已开通"});
                                }
                                break;
                        }
                        break;
                }

                break;
            case 83:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // Action menu over the selected item. Entry 0 returns to state 26, and
                        // entry 1 opens the state 82 dialog with equipCursor at 1 and the choice
                        // on 0.
                        switch (actionCursor) {
                            case 0:
                                setScene((byte) 26);
                                break;

                            case 1:
                                setScene((byte) 82);
                                equipCursor = 1;
                                confirmChoice = 0;
                                break;

                            default:
                                break;
                        }
                        break;

                    case -2:
                    case 98:
                        // Wraps over 0..actionCount inclusive: down from actionCount goes to 0,
                        // and up from 0 goes to actionCount.
                        actionCursor = actionCursor !=
                                       actionCount ? (byte) (actionCursor + 1) : 0;
                        break;

                    case -1:
                    case 116:
                        actionCursor = actionCursor !=
                                       0 ? (byte) (actionCursor - 1) : (byte) actionCount;
                        break;

                    case -7:
                        setScene((byte) 26);
                        break;
                }
                break;
            case 82:
                switch (keyCode) {
                    case -7:
                        actionCursor = 0;
                        setScene((byte) 26);
                        break;

                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            case 1:
                                actionCursor = 0;
                                setScene((byte) 26);
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;

                    case -1:
                    case 116:
                        // In this dialog the -1/116 keys raise equipCursor and the -2/98 keys
                        // lower it, wrapping over 1..equipCount. For example, with equipCount 3, a
                        // raise from 3 gives 1.
                        equipCursor = equipCursor !=
                                      equipCount ? (byte) (equipCursor + 1) : 1;
                        break;

                    case -2:
                    case 98:
                        equipCursor = equipCursor !=
                                      1 ? (byte) (equipCursor - 1) : (byte) equipCount;
                        break;
                }
                break;

            case 44:
                switch (keyCode) {
                    case -6:
                        setScene((byte) 7);
                        break;
                }
                break;

            case 115:
                switch (keyCode) {
                    case -6:
                        // Passes the current entry index to openDownloadPage and stays in this
                        // state.
                        GameMIDlet.instance.openDownloadPage(frameCount);
                        break;
                    case -3:
                    case 102:
                        animFrame = 0;
                        // Wraps over characterNames. The frame counter is reset so the newly shown
                        // entry starts its animation from frame 0.
                        frameCount = frameCount == 0 ? characterNames.length - 1 : frameCount - 1;
                        break;

                    case -4:
                    case 104:
                        animFrame = 0;
                        frameCount = frameCount == characterNames.length - 1 ? 0 : frameCount + 1;
                        break;
                    case -7:
                        setScene((byte) 2);
                        break;
                }
                break;
            case 8:
                setScene((byte) 21);
                break;

            case 9:
                // Resumes directly, without setScene, by restoring the state saved in
                // previousState, and restarts music.
                screenState = previousState;
                MusicPlayer.resume();
                break;

            case 70:
                engine.onKey(keyCode);
                break;

            case 33:
                // Nine-entry menu on frameCount, wrapping over 0..8. Entries 6 and 7 reuse the
                // settings and list screens 4 and 5 reached from the main menu.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (frameCount) {
                            default:
                                break;
                            case 0:
                                // Before entering state 3, the tab and cursor are reset and both
                                // match lists are rebuilt, in that order.
                                tabIndex = 0;
                                selectedIndex = 0;
                                rebuildFirstMatches();
                                rebuildSecondMatches();
                                setScene((byte) 3);
                                break;
                            case 6:
                                setScene((byte) 4);
                                break;

                            case 7:
                                setScene((byte) 5);
                                break;
                            case 1:
                                selectedItem2 = 0;
                                // The skill list always opens on party position 0 with its cursor
                                // at the top.
                                GameWorld.phase = 0;
                                setScene((byte) 27);
                                break;

                            case 2:
                                cursorRow = 0;
                                activeTab = 0;
                                filterSlotsByTab();
                                setScene((byte) 25);
                                break;

                            case 3:
                                // The cursors are reset before the musicId check. When the bag is
                                // refused with a message, the cursors are still left at 0.
                                selectedIndex = 0;
                                cursorRow = 0;
                                slotCursor = 0;
                                tabIndex = 0;
                                if (GameWorld.musicId == 1) {
                                    setMenuItems(new String[] {"背包暂时无法使用"});
                                    break;
                                }
                                setScene((byte) 26);
                                break;

                            case 4:
                                // Same opening sequence as key 117 in state 7, except that there
                                // is no NPC check and no render-queue clear.
                                if (bagMode == 0) {
                                    currentTable = GameWorld.gainedA;
                                } else {
                                    currentTable = GameWorld.gainedB;
                                }
                                pageIndex = 0;
                                scrollOffset = 0;
                                if (currentTable != null) {
                                    parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                                }
                                setScene((byte) 65);
                                break;
                            case 5:
                                setScene((byte) 11);
                                break;

                            case 8:
                                setScene((byte) 21);
                                break;
                        }
                        break;

                    case -7:
                        setScene((byte) 80);
                        // Records 7 in pendingAction alongside the move to scene 80.
                        pendingAction = 7;
                        break;

                    case -2:
                    case 98:
                        frameCount = frameCount !=
                                8 ? (byte) (frameCount + 1) : 0;
                        break;

                    case -1:
                    case 116:
                        frameCount = frameCount !=
                                0 ? (byte) (frameCount - 1) : (byte) 8;
                        break;
                }
                break;

            case 63:
                switch (keyCode) {
                    case -6:
                        // Hides HelpScreen before returning to state 7. In this state the -2/98
                        // keys lower frameCount and the -1/116 keys raise it.
                        HelpScreen.visible = false;
                        setScene((byte) 7);
                        break;

                    case -2:
                    case 98:
                        frameCount--;
                        break;

                    case -1:
                    case 116:
                        frameCount++;
                        break;
                }
                break;
            case 64:
                if (slideStep == 4) {
                    slideStep = 10;
                }
                break;
            case 65:
                switch (keyCode) {
                    case 117:
                        setScene((byte) 7);
                        break;

                    case -1:
                    case 116:
                        // pageIndex rises above 0 only through the down branch, which checks for a
                        // null table. So this branch reads currentTable only when the table is
                        // non-null.
                        if (pageIndex > 0) {
                            pageIndex--;
                            // Keeps the selected page inside the two-row window. For example, with
                            // scrollOffset 1, moving up from page 1 to page 0 drops scrollOffset
                            // to 0.
                            if (pageIndex < scrollOffset) {
                                scrollOffset--;
                            }
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                        }
                        break;

                    case -2:
                    case 98:
                        if (currentTable == null) {
                            return;
                        }

                        if (pageIndex < currentTable.length - 1) {
                            pageIndex++;
                            // For example, with scrollOffset 0, moving down from page 1 to page 2
                            // gives 2 >= 0 + 2, so scrollOffset becomes 1 and rows 1 and 2 are
                            // shown.
                            if (pageIndex >= scrollOffset + 2) {
                                scrollOffset++;
                            }
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                        }
                        break;

                    case -4:
                    case 104:
                        // With only two tables, stepping bagMode forward toggles it, so the -3/102
                        // branch below does exactly the same thing.
                        bagMode = (byte) ((bagMode + 1) % 2);
                        if (bagMode == 0) {
                            currentTable = GameWorld.gainedA;
                        } else {
                            currentTable = GameWorld.gainedB;
                        }
                        pageIndex = 0;
                        scrollOffset = 0;
                        if (currentTable != null) {
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1]
                                          , labels);
                        }
                        break;

                    case -3:
                    case 102:
                        bagMode = (byte) ((bagMode + 1) % 2);
                        if (bagMode == 0) {
                            currentTable = GameWorld.gainedA;
                        } else {
                            currentTable = GameWorld.gainedB;
                        }
                        pageIndex = 0;
                        scrollOffset = 0;
                        if (currentTable != null) {
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1]
                                          , labels);
                        }
                        break;

                    case -7:
                        // Returns to the NPC screen if the list was opened from there, and to the
                        // state 33 menu otherwise.
                        if (backState == 7) {
                            setScene((byte) 7);
                            break;
                        }
                        setScene((byte) 33);
                        break;

                    default:
                        return;
                }
                break;
            case 11:
            case 66:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // The same keys mean save in state 11, which only raises busy for other
                        // code, and load in state 66. A failed load shows a message and stays in
                        // state 66.
                        if (screenState == 11) {
                            busy = true;
                            break;
                        }
                        if (screenState == 66) {
                            if (!loadSlot(saveSlotIndex, true)) {
                                setMenuItems(new String[] {"没有记录"});
                            } else {
                                // A successful load sets deathPending and enters state 1, the same
                                // pair the new-game entry uses.
                                GameWorld.deathPending = true;
                                setScene((byte) 1);
                            }
                        }
                        break;

                    case -1:
                    case 116:
                    case -2:
                    case 98:
                        if (!busy) {
                            // Only two slots exist, so up and down both toggle between 0 and 1.
                            saveSlotIndex = saveSlotIndex == 0 ? (byte) 1 : (byte) 0;
                        }
                        break;

                    case -7:
                        if (busy) {
                            break;
                        }
                        saveSlotIndex = 0;
                        setScene(backState);
                        break;
                }
                break;
            case 22:
                game.state.handleKey(keyCode);
                break;
            case 25:
                // Equipment overview. Left and right pick the party member through GameWorld.phase
                // and up and down pick activeTab, each clamped rather than wrapped. Every change
                // calls filterSlotsByTab so the list matches the new selection.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        confirmFlag = true;

                        if (screenState == 81) {
                            setScene((byte) 82);
                            confirmChoice = 0;
                            break;
                        }
                        if (screenState == 25) {
                            // Before opening state 32, the list is refiltered and confirmFlag is
                            // set, so state 32 starts with the highlight on the equipped slot.
                            filterSlotsByTab();
                            cursorRow = 0;
                            setScene((byte) 32);
                        }
                        break;
                    case -4:
                    case 104:
                        GameWorld.phase = GameWorld.phase !=
                                GameWorld.partyIds.length - 1 ?
                                (byte) (GameWorld.phase + 1) : (byte) (GameWorld.partyIds.length - 1);
                        cursorRow = 0;
                        activeTab = 0;
                        filterSlotsByTab();
                        break;

                    case -3:
                    case 102:
                        GameWorld.phase = GameWorld.phase != 0 ? (byte) (GameWorld.phase - 1) : 0;
                        cursorRow = 0;
                        activeTab = 0;
                        filterSlotsByTab();
                        break;

                    case -1:
                    case 116:
                        activeTab = activeTab != 0 ?
                                    (byte) (activeTab - 1) : 0;
                        filterSlotsByTab();
                        break;

                    case -2:
                    case 98:
                        activeTab = activeTab != 2 ?
                                    (byte) (activeTab + 1) : 2;
                        filterSlotsByTab();
                        break;

                    case -7:
                    case -11:
                        setScene((byte) 33);
                        break;
                }
                break;

            case 50:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        setScene((byte) 7);
                        break;
                    case -7:
                        // The back key works here only when hasMessages is set; otherwise state 50
                        // can be left only through confirm.
                        if (hasMessages) {
                            setScene((byte) 7);
                            listSelection = -1;
                        }
                        break;
                    case -2:
                    case 98:
                        // Clamped at both ends. For example, with three messages, down from 2
                        // stays at 2.
                        listSelection = Math.min(listSelection + 1, messages.length - 1);
                        break;
                    case -1:
                    case 116:
                        listSelection = Math.max(listSelection - 1, 0);
                        break;
                }
                break;
            case 38:
            case 36:
            case 34:
            case 26:
                // Shared handler for four list screens. They share the tab and cursor keys and
                // differ only in where back leads and what confirm opens.
                switch (keyCode) {
                    case -7:
                    case -11:
                        // At most one of these tests matches, so back triggers a single setScene.
                        // States 38 and 36 return to 22 while GameWorld.loading is true, and to 7
                        // otherwise.
                        if (screenState == 34) {
                            setScene((byte) 7);
                        }
                        if (screenState == 26) {
                            setScene((byte) 33);
                        } else if (screenState == 38 || screenState == 36) {
                            setScene(GameWorld.loading ? (byte) 22 : (byte) 7);
                        }
                        break;

                    case -4:
                    case 104:
                        tabIndex = tabIndex !=
                                   2 ? (byte) (tabIndex + 1) : 0;
                        // A tab change resets all three cursors, because each tab lists different
                        // items.
                        selectedIndex = 0;
                        cursorRow = 0;
                        slotCursor = 0;
                        break;

                    case -3:
                    case 102:
                        tabIndex = tabIndex !=
                                   0 ? (byte) (tabIndex - 1) : 2;
                        selectedIndex = 0;
                        cursorRow = 0;
                        slotCursor = 0;
                        break;

                    case -2:
                    case 98:
                        selectedIndex = selectedIndex !=
                                        itemCount2 - 1 ? (byte) (selectedIndex + 1) : (byte) (itemCount2 - 1);
                        break;

                    case -1:
                    case 116:
                        selectedIndex = selectedIndex !=
                                        0 ? (byte) (selectedIndex - 1) : (byte) 0;
                        break;

                    case -6:
                    case -5:
                    case 103:
                        if (busyFlag) {
                            return;
                        }
                        if (screenState == 26) {
                            // In state 26 each tab opens its own action screen only when its list
                            // is non-empty. Tab 0 opens 29 and tab 1 opens 83. Tab 2 only reports
                            // an empty or null equipList and otherwise stays here.
                            if (tabIndex == 0) {
                                if (GameWorld.itemList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }
                                actionCursor = 0;
                                actionCount = 0;
                                setScene((byte) 29);
                                break;
                            }

                            if (tabIndex == 1) {
                                if (GameWorld.potionList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }

                                // Reloads the visible items before the action cursors are reset
                                // and state 83 opens.
                                reloadVisibleItems();
                                actionCursor = 0;
                                actionCount = 0;
                                setScene((byte) 83);
                                break;
                            }
                            if (tabIndex == 2) {
                                if (GameWorld.equipList == null) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }

                                if (GameWorld.equipList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }
                            }
                            break;
                        }
                        if (screenState == 34) {
                            // State 34 acts only on tab 0. On the other tabs, confirm does
                            // nothing.
                            if (tabIndex == 0) {
                                if (GameWorld.itemList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }

                                equipCursor = 1;
                                setScene((byte) 35);
                                confirmChoice = 0;
                            }
                            break;
                        }
                        if (screenState == 36) {
                            confirmChoice = 0;
                            setScene((byte) 37);
                            break;
                        }
                        if (screenState == 38) {
                            // The purchase dialog always starts at quantity 1 with the choice on
                            // 0.
                            buyCount = 1;
                            confirmChoice = 0;
                            setScene((byte) 39);
                        }
                        break;
                }
                break;

            case 27:
                switch (keyCode) {
                    default:
                        break;

                    case -4:
                    case 104:
                        // Chooses the party member, clamped to 0..partyIds.length - 1. Each member
                        // has its own list, so the skill cursor is reset.
                        GameWorld.phase = GameWorld.phase !=
                                GameWorld.partyIds.length - 1 ?
                                (byte) (GameWorld.phase + 1) : (byte) (GameWorld.partyIds.length - 1);
                        selectedItem2 = 0;
                        break;

                    case -3:
                    case 102:
                        GameWorld.phase = GameWorld.phase != 0 ? (byte) (GameWorld.phase - 1) : 0;
                        selectedItem2 = 0;
                        break;

                    case -1:
                    case 116:
                        selectedItem2 = selectedItem2 !=
                                        0 ? (byte) (selectedItem2 - 1) : 0;
                        break;

                    case -2:
                    case 98:
                        selectedItem2 = selectedItem2 !=
                                        itemCount - 1 ?
                                        (byte) (selectedItem2 + 1) : (byte) (itemCount - 1);
                        break;

                    case -7:
                    case -11:
                        selectedItem2 = 0;
                        setScene((byte) 33);
                        break;
                }
                break;
            case 31:
            case 40:
                switch (keyCode) {

                    case -7:
                        if (screenState == 31) {
                            setScene((byte) 26);
                        } else if (screenState == 40) {
                            setScene((byte) 27);
                        }
                        break;
                    case -1:
                    case 116:
                        // Wraps over the party. For example, with three members, up from 0 gives
                        // 2.
                        menuPos = menuPos != 0 ? (byte) (menuPos - 1) : (byte) (GameWorld.partyIds.length - 1);
                        break;
                    case -2:
                    case 98:
                        menuPos = menuPos !=
                                  GameWorld.partyIds.length - 1 ? (byte) (menuPos + 1) : 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        if (screenState == 31) {
                            confirmPending = true;
                            break;
                        }
                        if (screenState == 40) {
                            // Unlike state 31, which always raises confirmPending, state 40 stores
                            // the result of canUseSkill, so a refused skill clears the flag. The
                            // player is found through phase, then partyIds, then players, and the
                            // skill through the same player's skillIds at selectedItem2.
                            confirmPending = game.canUseSkill(GameWorld.players[GameWorld.partyIds[GameWorld.phase]],
                                                              GameWorld.skills[GameWorld.players[GameWorld.partyIds[GameWorld.phase]].skillIds
                                                              [selectedItem2]], false);
                        }
                        break;
                }
                break;
            case 28:
                switch (keyCode) {
                    default:
                        break;
                    case -7:
                        setScene((byte) 33);
                        break;
                    case -3:
                    case 102:
                        // Left leads to the skill list in state 27. Right refilters and opens the
                        // equipment overview in state 25, so these three states act as
                        // side-by-side pages.
                        setScene((byte) 27);
                        break;
                    case -4:
                    case 104:
                        filterSlotsByTab();
                        cursorRow = 0;
                        activeTab = 0;
                        setScene((byte) 25);
                        break;
                }
                break;
            case 35:
            case 37:
            case 39:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            case 1:
                                selectedIndex = 0;
                                // Backing out returns each dialog to the list it came from: 35 to
                                // 26, 39 to 38 and 37 to 36. The list cursor is reset to the top.
                                if (screenState == 35) {
                                    setScene((byte) 26);
                                } else if (screenState == 39) {
                                    setScene((byte) 38);
                                } else if (screenState == 37) {
                                    setScene((byte) 36);
                                }
                                break;
                        }
                        break;
                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                    case -2:
                    case 98:
                        if (screenState == 39) {
                            // Down lowers the quantity and up raises it, wrapping over 1..9. For
                            // example, down from 1 gives 9.
                            buyCount = buyCount !=
                                       1 ? (byte) (buyCount - 1) : 9;
                        } else if (screenState == 35) {
                            // As in state 82, down lowers equipCursor and up raises it, wrapping
                            // over 1..equipCount.
                            equipCursor = equipCursor !=
                                          1 ? (byte) (equipCursor - 1) : (byte) equipCount;
                        }
                        break;
                    case -1:
                    case 116:
                        if (screenState == 39) {
                            buyCount = buyCount !=
                                       9 ? (byte) (buyCount + 1) : 1;
                        } else if (screenState == 35) {
                            equipCursor = equipCursor !=
                                          equipCount ? (byte) (equipCursor + 1) : 1;
                        }
                        break;
                    case -7:
                        selectedIndex = 0;
                        if (screenState == 35) {
                            setScene((byte) 26);
                        } else if (screenState == 39) {
                            setScene((byte) 38);
                        } else if (screenState == 37) {
                            setScene((byte) 36);
                        }
                        break;
                }
                break;
            case 29:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // Entry 0 goes back. When actionCount is 1 the menu has two entries, and
                        // entry 1 opens the state 35 dialog. With more entries, entry 1 calls
                        // useSelected and entry 2 opens state 35.
                        switch (actionCursor) {
                            case 0:
                                setScene(backState);
                                break;
                            case 1:
                                if (actionCount == 1) {
                                    setScene((byte) 35);
                                    equipCursor = 1;
                                    confirmChoice = 0;
                                    break;
                                }
                                useSelected();
                                break;
                            case 2:
                                setScene((byte) 35);
                                equipCursor = 1;
                                confirmChoice = 0;
                                break;
                        }
                        break;
                    case -1:
                    case 116:
                        actionCursor = actionCursor !=
                                       0 ? (byte) (actionCursor - 1) : (byte) actionCount;
                        break;
                    case -2:
                    case 98:
                        actionCursor = actionCursor !=
                                       actionCount ? (byte) (actionCursor + 1) : 0;
                        break;
                    case -7:
                        setScene(backState);
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // The meaning of the choices is reversed here: 0 returns to state 26 and 1
                        // calls confirmSelection.
                        switch (confirmChoice) {
                            case -7:
                            case 0:
                                setScene((byte) 26);
                                break;
                            case 1:
                                confirmSelection();
                                break;
                        }
                        break;
                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 32:
                // Cleared before the key is examined, so only a press of key 109 leaves it set.
                pageFlag = false;
                switch (keyCode) {
                    case 109:
                        pageFlag = true;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // With the highlight on a list row, the row's item is equipped to the
                        // current party member. With the highlight on the equipped slot, that slot
                        // is removed instead.
                        if (!confirmFlag) {
                            actionCursor = 0;
                            actionCount = 0;
                            equipItem(GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
                        } else {
                            // The removed item is rebuilt as a four-byte record: slot bytes 0, 2
                            // and 3 are copied, and the second byte is forced to 1.
                            byte[] mapItem = new byte[] {
                                             GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipSlots[activeTab][0], (byte) 1,
                                             GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipSlots[activeTab][2], GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipSlots[activeTab][3]
                            };
                            GameWorld.addIfPositive(mapItem, GameWorld.potionList);
                            // The slot id is cleared only after the record has copied it.
                            // recalcStats then runs on the emptied slot, and the list is
                            // refiltered before returning to state 25.
                            GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipSlots[activeTab][0] = 0;
                            filterSlotsByTab();
                            cursorRow = 0;
                            GameWorld.players[GameWorld.partyIds[GameWorld.phase]].recalcStats();
                            setScene((byte) 25);
                            break;
                        }
                        break;
                    case -2:
                    case 98:
                        if (equipTable == null) {
                            break;
                        }
                        // While the highlight is on the equipped slot, down only moves it back to
                        // the list without moving cursorRow. Otherwise the row clamps at
                        // itemCount3 - 1.
                        if (!confirmFlag) {
                            cursorRow = cursorRow !=
                                        itemCount3 - 1 ? (byte) (cursorRow + 1) : (byte)
                                        (itemCount3 - 1);
                        } else {
                            confirmFlag = false;
                        }
                        break;
                    case -1:
                    case 116:
                        // Up from row 0 moves the highlight onto the equipped slot instead of
                        // wrapping.
                        if (cursorRow == 0) {
                            confirmFlag = true;
                        } else {
                            cursorRow = cursorRow !=
                                        0 ? (byte) (cursorRow - 1) : (byte) 0;
                        }
                        break;
                    case -7:
                        // Leaving refilters the list and resets the row, so state 25 shows a fresh
                        // list.
                        filterSlotsByTab();
                        cursorRow = 0;
                        setScene((byte) 25);
                        break;
                }
                return;
        }
    }

}
