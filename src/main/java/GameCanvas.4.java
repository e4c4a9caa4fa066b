/*
 * Draws the shop, refine and combine panels of a menu canvas and carries out the purchase or
 * crafting when a confirm flag is set. Each draw method reads the entry at selectedAmmo from a
 * shop table or a GameWorld list and renders a panel through Renderer. If confirmPending is true,
 * the same call then changes GameWorld state (gold, potionList, equipList, itemList), posts a
 * message through setMenuItems, switches scene and clears the flag. So the caller must set
 * selectedAmmo, quantity, selectedItem and confirmPending before the next draw, and the draw
 * itself is the commit step. Prices are scaled by cooldownPercent100, and entries are byte rows
 * whose first byte marks an occupied slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    /**
     * Read once when the class loads; text rows add half of it to their y offset to center the
     * line vertically.
     */
    public static int fontHeight = font.getHeight();
    protected static final byte SPACING_SMALL = 5;
    protected static final byte SPACING_LARGE = 14;
    /**
     * Scene to return to when the selected entry turns out to be empty.
     */
    static byte backState = -2;
    static GameWorld game;
    /**
     * Chosen attribute index: nextUpgrade receives selectedItem + 1, and the material tables
     * pairTableB and pairTableC are indexed by it directly.
     */
    int selectedItem = 0;
    byte consumeSlot;
    /**
     * Index of the highlighted entry in potionList or in a shop table; drawItemDetail pages it in
     * groups of three.
     */
    byte selectedAmmo;
    byte ammo;
    /**
     * Percentage applied to every scaled price with integer division, so 100 leaves prices
     * unchanged and 80 turns a base of 50 into 40.
     */
    static int cooldownPercent100 = 100;
    /**
     * Recomputed on every drawItemDetail from the selected entry's grade and the chosen attribute.
     */
    boolean canRefine = false;
    /**
     * Rows are {filled, kind, itemId}; rows past the filled ones stay all zero and count as empty.
     */
    byte[][] shopItems;
    byte[][] goodsItems;
    byte[][] upgradePairs;
    /**
     * Multiplies the unit price and becomes the stack count passed to addStack.
     */
    byte quantity;
    /**
     * Set by the caller to make the next draw commit its action; each panel clears it after
     * handling.
     */
    boolean confirmPending;
    boolean active;
    String currentName;
    /**
     * Three 16x16 source rectangles side by side, passed to drawPanelStatic as the panel frame
     * pieces.
     */
    static byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    int scrollOffset;
    byte equipTab;

    public void drawItemDetail(final int baseX, final int baseY, final int layer) {
        final int panelX = 72;
        final int panelY = 16;
        this.drawPanelStatic((short)219, frameRects, baseX + panelX, baseY + panelY + 30, 176, 190, 15062383, 1, false);
        this.drawPageArrows(0, 1, true);
        this.ammo = (byte)GameWorld.potionList.size();
        final int slotCount = 3;
        if (this.ammo != 0) {
            // Shows the page of three containing selectedAmmo: the page starts at selectedAmmo / 3
            // * 3, so selectedAmmo 4 draws indices 3 to 5, capped at the list size.
            for (int i = this.selectedAmmo / slotCount * slotCount; i < Math.min(GameWorld.potionList.size(), this.selectedAmmo / slotCount * slotCount + slotCount); ++i) {
                final byte[] potion = (byte[]) GameWorld.potionList.elementAt(i);
                final byte equipKind = potion[0];
                final byte nameLen = potion[1];
                final byte skillId = potion[2];
                final byte gradeCnt = potion[3];
                final short price = (short)(GameWorld.equipments[skillId].cooldown * cooldownPercent100 / 100);
                // Each row sits 26 px below the previous one, counted from the page start, and its
                // colour comes from the grade byte potion[3].
                Renderer.drawText((byte)4, GameWorld.equipments[skillId].stat4, baseX + 75 + panelX - 15, baseY + panelY + 82 - 30 + fontHeight / 2 + (i - this.selectedAmmo / slotCount * slotCount) * 26, 36, 0, game.getGradeColor(gradeCnt), layer + 6);
            }
            // Two copies of the same sprite frame, the second passed 1 instead of 0 as its
            // transform byte, bracket the highlighted row selectedAmmo % 3.
            Renderer.drawSprite(46, baseX + panelX + 50 - 25, baseY + panelY + 70 - 30 + this.selectedAmmo % slotCount * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
            Renderer.drawSprite(46, baseX + panelX + 100 - 25, baseY + panelY + 70 - 30 + this.selectedAmmo % slotCount * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
            // The bar shows selectedAmmo against the last index, size - 1.
            this.drawProgressBar(baseX + panelX + 205 - 45, baseY + panelY + 50, 20, 100, this.selectedAmmo, GameWorld.potionList.size() - 1, 10062, 7970047, layer + 5);
            // Requires selectedAmmo to be below the list size, otherwise elementAt throws.
            final byte[] potion2 = (byte[]) GameWorld.potionList.elementAt(this.selectedAmmo);
            final byte equipKind2 = potion2[0];
            final byte nameLen2 = potion2[1];
            final byte b2 = potion2[2];
            final byte b3 = potion2[3];
            // Top-grade pieces already matching the chosen attribute cannot be refined further
            if (b3 >= 13 && b3 % 6 == (this.selectedItem + 1) % 6) {
                // For example grade 14 with selectedItem 1: 14 % 6 = 2 and (1 + 1) % 6 = 2, so
                // refining is blocked.
                this.canRefine = false;
            }
            else {
                this.canRefine = true;
            }
            // An entry of kind 0 has no stats; returning here also skips the footer drawn at the
            // end of the method.
            if (equipKind2 == 0) {
                return;
            }
            final short price2 = (short)(GameWorld.equipments[b2].cooldown * cooldownPercent100 / 100);
            final String name = GameWorld.equipments[b2].stat4;
            // Kinds below 3 show hpBonus, kind 3 shows stat3, kind 4 shows slot and weight only
            // when positive and moves the skill label right; any other kind gets only the level
            // row.
            if (GameWorld.equipments[b2].equipKind < 3) {
                Renderer.drawText((byte)4, "\u653b\u51fb+" + GameWorld.equipments[b2].hpBonus, baseX + 8 + panelX, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                Renderer.drawText((byte)4, game.getSkillLabel(b3), baseX + panelX + 8, baseY + panelY + 36 + 146 + fontHeight / 2, 36, 0, 6995820, layer + 5);
            }
            else if (GameWorld.equipments[b2].equipKind == 3) {
                Renderer.drawText((byte)4, "\u9632\u5fa1+" + GameWorld.equipments[b2].stat3, baseX + panelX + 8, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                Renderer.drawText((byte)4, game.getSkillLabel(b3), baseX + panelX + 8, baseY + panelY + 36 + 146 + fontHeight / 2, 36, 0, 6995820, layer + 5);
            }
            else if (GameWorld.equipments[b2].equipKind == 4) {
                if (GameWorld.equipments[b2].slot > 0) {
                    Renderer.drawText((byte)4, "\u8eb2\u907f+" + GameWorld.equipments[b2].slot, baseX + 8 + panelX, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                }
                if (GameWorld.equipments[b2].weight > 0) {
                    Renderer.drawText((byte)4, "\u66b4\u51fb+" + GameWorld.equipments[b2].weight, baseX + panelX + 8, baseY + panelY + 57 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                }
                Renderer.drawText((byte)4, game.getSkillLabel(b3), baseX + panelX + 23 + 60 + 10, baseY + panelY + 36 + 146 + fontHeight / 2, 36, 0, 6995820, layer + 5);
            }
            // The level label and its slotKind1 value share the first stat row, right of the stat
            // text.
            Renderer.drawText((byte)4, "\u7b49\u7ea7", baseX + panelX + 23 + 60 + 18, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
            Renderer.drawText((byte)4, ": " + GameWorld.equipments[b2].slotKind1, baseX + panelX + 6 + 55 + 60 + 10, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
        }
        // Drawn even when the list is empty, because it sits outside the non-empty branch.
        Renderer.drawText((byte)4, "\u4e0d\u540c\u5c5e\u6027\u4f1a\u76f8\u4e92\u8986\u76d6", baseX + panelX + 13, baseY + panelY + 134 + fontHeight / 2, 36, 0, 16646144, layer + 5);
    }

    public void drawRefinePanel(final int baseX, final int baseY, final int layer) {
        // No range check: selectedAmmo must index an existing potionList entry.
        final byte[] potion = (byte[]) GameWorld.potionList.elementAt(this.selectedAmmo);
        final byte equipKind = potion[0];
        final byte slotVal = potion[1];
        final byte nameId = potion[2];
        final byte legacyVal3 = potion[3];
        // An empty entry cannot be refined, so the panel falls back to backState.
        if (equipKind == 0) {
            setScene(backState);
            return;
        }
        final String name = GameWorld.equipments[nameId].stat4;
        final int n = 88;
        final int n2 = 88;
        this.drawPanelStatic((short)219, frameRects, baseX + n, baseY + n2, 144, 64, 15062383, layer, false);
        Renderer.drawPlainText((byte)4, "\u7cbe\u70bc", baseX + 160, baseY + n2 + 12, 33, 16777215, layer);
        Renderer.drawPlainText((byte)4, name, baseX + 160 + 5, baseY + n2 + 32, 33, 16777215, layer);
        this.drawEquipSlot(baseX, baseY + n2 + 43, 10, 0, layer);
        if (this.confirmPending) {
            this.setMenuItems(new String[] { "\u5df2\u7cbe\u70bc" + name });
            // The old entry is removed before the refined copy is added, so the list holds one
            // entry for it; the copy keeps nameId and gets the grade from nextUpgrade, e.g. grade
            // 3 with selectedItem 2 calls nextUpgrade(3, 3) and yields 9.
            GameWorld.removeAt(this.selectedAmmo, GameWorld.potionList);
            GameWorld.addPotion(new byte[] { 1, 1, nameId, this.nextUpgrade(legacyVal3, this.selectedItem + 1) });
            // Consume the materials required for the chosen attribute
            for (int i = 0; i < GameData.pairTableB[this.selectedItem].length; ++i) {
                // Every equipList entry whose byte 2 equals a required material id is consumed by
                // the amount at the same position in pairTableC.
                for (int j = 0; j < GameWorld.equipList.size(); ++j) {
                    if (((byte[]) GameWorld.equipList.elementAt(j))[2] == GameData.pairTableB[this.selectedItem][i]) {
                        System.out.println(this.selectedItem);
                        game.consumeAt(j, GameData.pairTableC[this.selectedItem][i], (byte)0, false, GameWorld.equipList);
                    }
                }
            }
            // Reset because removing and re-adding the entry can leave the old index past the end
            // or on a different entry.
            this.selectedAmmo = 0;
            setScene((byte)3);
            this.rebuildSecondMatches();
            this.rebuildFirstMatches();
            // Cleared last so the commit runs only once per confirmation.
            this.confirmPending = false;
        }
    }

    // Raises the grade within the same attribute (top tier 13-17) or switches to the attribute's base grade
    public byte nextUpgrade(final byte b, final int n) {
        byte b2 = b;
        // n % 6 picks attribute 1 to 5; for n % 6 == 0, such as n = 6, no case matches and b comes
        // back unchanged.
        switch (n % 6) {
            case 1: {
                if (b2 % 6 == 1) {
                    // Grades for attribute k step k, k + 6, k + 12 and stay at k + 12: attribute 5
                    // goes 5, 11, 17, then 23 is clamped back to 17.
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 13;
                        break;
                    }
                    break;
                }
                else {
                    // A different current attribute is replaced outright: b = 9 with n = 1 gives 9
                    // % 6 = 3, so the result is 1.
                    b2 = 1;
                    break;
                }
            }
            case 2: {
                if (b2 % 6 == 2) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 14;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 2;
                    break;
                }
            }
            case 3: {
                if (b2 % 6 == 3) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 15;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 3;
                    break;
                }
            }
            case 4: {
                if (b2 % 6 == 4) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 16;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 4;
                    break;
                }
            }
            case 5: {
                if (b2 % 6 == 5) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 17;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 5;
                    break;
                }
            }
        }
        return b2;
    }

    private void drawCombinePanel(final int n, final int n2, final int n3) {
        int ready = 1;
        int count = 1;
        // Here selectedAmmo is used directly as an equipment index, not as a potionList position.
        final byte slot1 = this.selectedAmmo;
        if (ready == 0) {
            setScene(backState);
            return;
        }
        final String name = GameWorld.equipments[slot1].stat4;
        final int n4 = 88;
        final int n5 = 88;
        this.drawPanelStatic((short)219, frameRects, n + n4, n2 + n5, 144, 64, 15062383, n3, false);
        Renderer.drawPlainText((byte)4, "\u5408\u6210", n + 160, n2 + n5 + 12, 33, 16777215, n3);
        Renderer.drawPlainText((byte)4, name, n + 160, n2 + n5 + 32, 33, 16777215, n3);
        this.drawEquipSlot(n, n2 + n5 + 43, 10, 0, n3);
        if (this.confirmPending) {
            this.setMenuItems(new String[] { "\u5df2\u5408\u6210" + name });
            // The combined item is added at grade 0.
            GameWorld.addPotion(new byte[] { 1, 1, slot1, 0 });
            // Materials and their amounts come from indexLists and byteLists at the item's own
            // index, in matching positions.
            for (int i = 0; i < GameData.indexLists[slot1].length; ++i) {
                for (int j = 0; j < GameWorld.equipList.size(); ++j) {
                    if (((byte[]) GameWorld.equipList.elementAt(j))[2] == GameData.indexLists[slot1][i]) {
                        System.out.println(slot1);
                        game.consumeAt(j, GameData.byteLists[slot1][i], (byte)0, false, GameWorld.equipList);
                    }
                }
            }
            setScene((byte)3);
            this.rebuildSecondMatches();
            this.rebuildFirstMatches();
            this.confirmPending = false;
        }
    }

    public void setShopItems(final byte[] array) {
        this.shopItems = new byte[GameWorld.slotCount][3];
        // The input must not be longer than GameWorld.slotCount, or the row write throws; unused
        // rows stay zero and read as empty.
        for (int i = 0; i < array.length; ++i) {
            this.shopItems[i][0] = 1;
            this.shopItems[i][1] = 0;
            this.shopItems[i][2] = array[i];
        }
    }

    public void drawItemGrid(final int n, final int n2, final byte[][] array, final int n3) {
        // Offsets the list 72 px right and 18 px down from the panel origin.
        this.drawItemList(n + 72, n2 + 18, array, n3);
    }

    public void drawShopBuy(final int n, final int n2, final int n3) {
        final byte filled = this.shopItems[this.selectedAmmo][0];
        final byte b = this.shopItems[this.selectedAmmo][1];
        final byte b2 = this.shopItems[this.selectedAmmo][2];
        if (filled == 0) {
            setScene(backState);
            return;
        }
        // Unit price scaled by the percentage: maxStack 30 at 50 percent gives 15, and the shown
        // total is that times quantity.
        final short price = (short)(GameWorld.items[b2].maxStack * cooldownPercent100 / 100);
        final String string2 = GameWorld.items[b2].title;
        final int n4 = 88;
        final int n5 = 88;
        this.drawPanelStatic((short)219, frameRects, n + n4, n2 + n5, 144, 64, 15062383, n3, false);
        Renderer.drawPlainText((byte)4, "\u4ee5" + price * this.quantity + "\u4e24\u8d2d\u4e70", n + 160, n2 + n5 + 12, 33, 16777215, n3);
        // Draws the quantity as sprite digits, with up and down arrows beside it for changing it.
        Renderer.drawSpriteFrame(this.quantity, 234, 0, n + 160 - 35, n2 + n5 + 37, 8, 10, 0, 1, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 - 5, 0, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 + 5, 2, n3);
        Renderer.drawPlainText((byte)4, string2, n + 160 + 5, n2 + n5 + 32 + fontHeight / 2, 36, 16777215, n3);
        this.drawEquipSlot(n, n2 + n5 + 43, 10, 0, n3);
        if (this.confirmPending) {
            if (filled == 0) {
                setScene((byte)36);
                this.confirmPending = false;
                return;
            }
            // The bag check comes first, so a full bag shows its message without touching gold.
            if (game.findEmptySlot(GameWorld.bagSlots)) {
                // Without enough gold the flag is cleared and the method returns before any scene
                // change, so the panel stays open; the recharge prompt appears only while
                // PayPoint.sentCount[0] is 0.
                if (GameWorld.gold < this.quantity * price) {
                    this.confirmPending = false;
                    if (PayPoint.sentCount[0] == 0) {
                        showRecharge(6);
                    }
                    this.setMenuItems(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
                    return;
                }
                // Gold is deducted before the stack is added to itemList with kind byte 0.
                GameWorld.gold -= this.quantity * price;
                GameWorld.addStack(new byte[] { this.quantity, 0, b2 }, GameWorld.itemList);
                this.setMenuItems(new String[] { "\u4e70\u5165 " + string2 + "\u00d7" + this.quantity });
            }
            else {
                this.setMenuItems(new String[] { "\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86" });
            }
            // Both the bought and the full-bag outcomes leave the screen: action 12 goes to
            // game.state while GameWorld.loading is set, otherwise scene 38.
            if (GameWorld.loading) {
                game.state.handleAction((byte)12);
            }
            else {
                setScene((byte)38);
            }
        }
        // Cleared even when nothing was confirmed, so a stale flag never carries over.
        this.confirmPending = false;
    }

    public void setGoodsList(final byte[] array) {
        this.goodsItems = new byte[GameWorld.slotCount][3];
        for (int i = 0; i < array.length; ++i) {
            this.goodsItems[i][0] = 1;
            // Kind 2 makes drawGoodsBuy take price and name from GameData tables instead of
            // GameWorld.items.
            this.goodsItems[i][1] = 2;
            this.goodsItems[i][2] = array[i];
        }
    }

    // Allocates the upgrade table but fills the goods table with plain item entries
    public void setGoodsItems(final byte[] array) {
        // goodsItems must already be allocated, by setGoodsList, before this runs, or the row
        // writes throw NullPointerException.
        this.upgradePairs = new byte[GameWorld.slotCount][3];
        for (int j = 0; j < array.length; ++j) {
            this.goodsItems[j][0] = 1;
            this.goodsItems[j][1] = 0;
            this.goodsItems[j][2] = array[j];
        }
    }

    public void drawGoodsBuy(final int n, final int n2, final int n3) {
        final byte filled = this.goodsItems[this.selectedAmmo][0];
        final byte b = this.goodsItems[this.selectedAmmo][1];
        final byte b2 = this.goodsItems[this.selectedAmmo][2];
        if (filled == 0) {
            setScene(backState);
            return;
        }
        short i;
        String string;
        // Kind 2 rows use the fixed GameData.thresholds price with no percentage scaling; other
        // kinds are priced like shop items.
        if (b == 2) {
            i = GameData.thresholds[b2];
            string = GameData.itemNames[b2];
        }
        else {
            i = (short)(GameWorld.items[b2].maxStack * cooldownPercent100 / 100);
            string = GameWorld.items[b2].title;
        }
        final int n4 = 88;
        final int n5 = 88;
        this.drawPanelStatic((short)219, frameRects, n + n4, n2 + n5, 144, 64, 15062383, n3, false);
        Renderer.drawPlainText((byte)4, "\u4ee5" + i * this.quantity + "\u4e24\u8d2d\u4e70", n + 160, n2 + n5 + 12, 33, 16777215, n3);
        Renderer.drawSpriteFrame(this.quantity, 234, 0, n + 160 - 35, n2 + n5 + 37, 8, 10, 0, 1, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 - 5, 0, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 + 5, 2, n3);
        Renderer.drawPlainText((byte)4, string, n + 160 + 5, n2 + n5 + 32 + fontHeight / 2, 36, 16777215, n3);
        this.drawEquipSlot(n, n2 + n5 + 43, 10, 0, n3);
        if (this.confirmPending) {
            if (filled == 0) {
                setScene((byte)38);
                this.confirmPending = false;
                return;
            }
            if (game.findEmptySlot(GameWorld.bagSlots)) {
                if (GameWorld.gold < i * this.quantity) {
                    // While no recharge has been sent, only the message and the recharge prompt
                    // appear and confirmPending stays set; otherwise the flag is cleared and the
                    // screen is left the same way as after a purchase.
                    if (PayPoint.sentCount[0] == 0) {
                        this.setMenuItems(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
                        showRecharge(6);
                    }
                    else {
                        this.setMenuItems(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
                        this.confirmPending = false;
                        if (GameWorld.loading) {
                            game.state.handleAction((byte)12);
                        }
                        else {
                            setScene((byte)38);
                        }
                    }
                    return;
                }
                GameWorld.gold -= i * this.quantity;
                // Bought goods always go to equipList with kind byte 2, whatever kind the row had.
                GameWorld.addStack(new byte[] { this.quantity, 2, b2 }, GameWorld.equipList);
                this.setMenuItems(new String[] { "\u4e70\u5165 " + string + "\u00d7" + this.quantity });
            }
            else {
                this.setMenuItems(new String[] { "\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86" });
            }
            if (GameWorld.loading) {
                game.state.handleAction((byte)12);
            }
            else {
                setScene((byte)38);
            }
            this.confirmPending = false;
        }
    }

    private void drawFrame(final int x, final int y, final int n) {
        // A filled box and then an outline over the same 158x62 rectangle give a bordered frame.
        Renderer.drawBox((byte)0, x, y, 158, 62, 4, 4, true, 20, 24457, n);
        Renderer.drawBox((byte)0, x, y, 158, 62, 4, 4, false, 20, 6141155, n);
    }

    void drawItemInfo(final int x, final int y, final Vector vector, final int n, final int n2) {
        // Nothing to show for an empty list; an entry whose first byte is 0 is skipped the same
        // way below.
        if (vector.size() == 0) {
            return;
        }
        System.out.println(n);
        final byte[] array = (byte[]) vector.elementAt(n);
        final byte b = array[0];
        final byte b2 = array[1];
        final byte itemId = array[2];
        if (b == 0) {
            return;
        }
        final short n3 = (short)(GameWorld.items[itemId].maxStack * cooldownPercent100 / 100);
        final String s2 = GameWorld.items[itemId].title;
        // The description is wrapped by splitText with 8 as its width argument and drawn 20 px per
        // line, starting 31 px below y.
        for (int line = 0; line < this.splitText(GameWorld.items[itemId].text, 8).length; ++line) {
            Renderer.drawPlainText((byte)4, this.splitText(GameWorld.items[itemId].text, 8)[line], x + 2, y + 31 + fontHeight / 2 + line * 20, 36, 1999841, n2);
        }
        Renderer.drawIcon(151, x + 110 - 10, y + 16, 36, (byte)0, n2);
        // Shows the scaled price as sprite digits next to the icon.
        Renderer.drawSpriteFrame(n3, 235, 0, x + 124 - 10, y + 16, 6, 7, 1, 3, n2);
        Renderer.drawPlainText((byte)4, s2, x + 3, y + 11 + fontHeight / 2, 36, 16711680, n2);
    }
}
