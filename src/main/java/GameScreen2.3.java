/*
 * A menu canvas that builds inventory, crafting and equipment lists from GameData's vectors and
 * ItemTable's recipe tables, then paints them as paged panels with Painter. Each build method
 * resets an instance array to null and refills it (pills, equips, equipList with itemIndices,
 * bagList with bagIndices), and the draw methods read those arrays, so the matching build must run
 * before a panel is drawn. Inventory rows are byte arrays: index 0 holds a count, 1 a kind, 2 a
 * definition id and, for equipment, 3 a grade. The static animTick drives the one-pixel bobbing of
 * arrows and buttons. In every panel, the first row of the current page is cursor / pageSize *
 * pageSize.
 */
import javax.microedition.lcdui.Canvas;

public final class GameScreen2 extends Canvas {

    /**
     * Each text row adds half of this height to its y.
     */
    public static int fontHeight = GameScreen2.smallFont.getHeight();//小字高
    protected static final byte STATE_ID_2 = 2;
    protected static final byte STATE_ID_14 = 14;
    protected static final byte STATE_ID_35 = 35;
    protected static final byte STATE_ID_41 = 41;
    /**
     * drawItemPanel checks this for 38, which moves its money label and gold figure lower on
     * screen.
     */
    static byte screenState = -2;
    /**
     * Read only modulo 4: ticks 0 and 1 draw one offset and ticks 2 and 3 draw another, so arrows
     * move back and forth by one pixel.
     */
    public static int animTick = 0;
    static GameData game;          //游戏数据引用
    /**
     * Picks both the equipment filter in filterVisibleItems and the equipped slot in
     * drawCompareStats: 0 matches types 0 to 2, 1 matches type 3, and 2 matches type 4.
     */
    byte equipType = 0;
    /**
     * Read by slotItemType, where slot 2 always maps to type 4 and slots 0 and 1 depend on the
     * weapon class.
     */
    byte slotIndex;
    /**
     * The row of equipList whose stats drawCompareStats compares with the hero's equipped item.
     */
    byte itemCursor;
    /**
     * Rows of {craftable count, 0, recipe index}, or null when no recipe can be made.
     */
    byte[][] pills;
    /**
     * Rows of {craftable count, 1, recipe index, 0}, or null when no recipe can be made.
     */
    byte[][] equips;
    /**
     * Runs parallel to equipList: entry n is the position in GameData.equipment of equipList row
     * n, so a filtered selection can be mapped back to the full vector.
     */
    byte[] itemIndices;
    byte[][] equipList;
    /**
     * Replaced by filterVisibleItems for weapon classes 0 to 2, and left unchanged for any other
     * class.
     */
    byte[] allowedTypes = new byte[3];
    byte[][] bagList;
    /**
     * Runs parallel to bagList, holding each kept row's position in GameData.items; -1 marks an
     * unused slot.
     */
    byte[] bagIndices;
    /**
     * An absolute row index over the whole list. The page and the row within the page are both
     * derived from it.
     */
    byte cursor;        // 当前品索引
    byte itemCount;
    /**
     * 0 shows items, 1 equipment and 2 materials in drawDetailPanel. The tab icon also moves 50 px
     * to the right per tab.
     */
    byte tab;
    /**
     * Every shown price is scaled as price * pricePercent / 100, so a price of 250 at 80 percent
     * becomes 200. At 100 prices are unchanged.
     */
    static int pricePercent = 100;
    /**
     * Handed to drawEquipCard when drawItemPanel shows rows of kind 0.
     */
    byte[][] buyList;
    boolean enabled;
    short[][] valueTable;
    static byte stepSize = 16;
    int counter;
    int offset;
    boolean visible;

    /**
     * Draws an up or down marker for attack, defense, crit and dodge, comparing the equipList row
     * at itemCursor against the hero's equipped row for the slot picked by equipType. Each side
     * starts from its equipDefs entry and adds a grade bonus: grade % 6 picks the stat (1 crit
     * +15, 2 dodge +15, 3 attack +20 per tier) and grade / 6 + 1 gives the tier. For example,
     * grade 8 gives 8 % 6 = 2, so dodge rises by (8 / 6 + 1) * 15 = 30. An empty equipped slot
     * (count 0) leaves the baseline at zero, so every candidate stat shows as a gain.
     */
    private void drawCompareStats(Hero hero, int x, int y, int layer) {//比较数值
        int strength = GameData.equipDefs[equipList[itemCursor][2]].attack;
        short defend = GameData.equipDefs[equipList[itemCursor][2]].defense;
        int bao = GameData.equipDefs[equipList[itemCursor][2]].crit;
        int duo = GameData.equipDefs[equipList[itemCursor][2]].dodge;
        byte level = GameData.equipDefs[equipList[itemCursor][2]].level;

        // Remainders 0, 4 and 5 add no bonus.
        switch (equipList[itemCursor][3] % 6) {
        case 0:
            break;
        case 1:
            bao += (equipList[itemCursor][3] / 6 + 1) * 15;
            break;
        case 2:
            duo += (equipList[itemCursor][3] / 6 + 1) * 15;
            break;
        case 3:
            strength += (equipList[itemCursor][3] / 6 + 1) * 20;
            break;
        case 4:
            break;
        case 5:
            break;
        default:
            break;
        }

        System.out.println("strength" + strength);
        System.out.println("defend" + defend);
        System.out.println("bao" + bao);
        System.out.println("duo" + duo);
        System.out.println("level" + level);

        int _strength = 0;
        int _defend = 0;
        int _duo = 0;
        int _bao = 0;

        // Only the base stats that belong to the slot are loaded (attack for 0, defense for 1,
        // crit and dodge for 2), but a grade bonus of any kind is still added. Values 3, 4 and
        // others keep every baseline at zero.
        switch (equipType) {
        case 0:
            if (hero.equipped[0][0] != 0) {
                _strength = GameData.equipDefs[hero.equipped[0][2]].attack;
                switch (hero.equipped[0][3] % 6) {
                case 0:
                    break;
                case 1:
                    _bao += (hero.equipped[0][3] / 6 + 1) * 15;
                    break;
                case 2:
                    _duo += (hero.equipped[0][3] / 6 + 1) * 15;
                    break;
                case 3:
                    _strength += (hero.equipped[0][3] / 6 + 1) * 20;
                    break;
                case 4:
                    break;
                case 5:
                    break;
                default:
                    break;
                }
            }
            break;
        case 1:
            if (hero.equipped[1][0] != 0) {
                _defend = GameData.equipDefs[hero.equipped[1][2]].defense;
                switch (hero.equipped[1][3] % 6) {
                case 0:
                    break;
                case 1:
                    _bao += (hero.equipped[1][3] / 6 + 1) * 15;
                    break;
                case 2:
                    _duo += (hero.equipped[1][3] / 6 + 1) * 15;
                    break;
                case 3:
                    _strength += (hero.equipped[1][3] / 6 + 1) * 20;
                    break;
                case 4:
                    break;
                case 5:
                    break;
                default:
                    break;
                }
            }
            break;
        case 2:
            if (hero.equipped[2][0] != 0) {
                _bao = GameData.equipDefs[hero.equipped[2][2]].crit;
                _duo = GameData.equipDefs[hero.equipped[2][2]].dodge;
                switch (hero.equipped[2][3] % 6) {
                case 0:
                    break;
                case 1:
                    _bao += (hero.equipped[2][3] / 6 + 1) * 15;
                    break;
                case 2:
                    _duo += (hero.equipped[2][3] / 6 + 1) * 15;
                    break;
                case 3:
                    _strength += (hero.equipped[2][3] / 6 + 1) * 20;
                    break;
                case 4:
                    break;
                case 5:
                    break;
                default:
                    break;
                }
            }
            break;
        case 3:
            break;
        case 4:
            break;
        default:
            break;
        }

        // The markers form two columns of two rows, and drawStatValue reads only the sign of each
        // difference.
        drawStatValue(x + 112, y + 112, strength - _strength, 9999);
        drawStatValue(x + 112, y + 130, defend - _defend, 9999);
        drawStatValue(x + 210, y + 112, bao - _bao, 9999);
        drawStatValue(x + 210, y + 130, duo - _duo, 9999);
    }

    /**
     * Draws only a marker for the sign of value, never the number. Zero draws nothing, a positive
     * value uses the source region at x 7 of image 221 and a negative one uses x 0. The marker
     * rises by one pixel on ticks 2 and 3 of every four.
     */
    private void drawStatValue(int x, int y, int value, int layer) {
    	if (value == 0) {
    		return;
    	}

        Painter.drawRegion(221, x - 4,
        		y - (animTick % 4 < 2 ? 0 : 1), value > 0 ? 7 : 0, 13, 7, 9,
                36, (byte) 0, layer);
    }

    public void drawScrollButton(int i, int j, int p, int m) {
    	// Values 1 and 3 use the 10x11 region at 0,0 of image 213, with 3 drawn using transform 1,
    	// and they bob along x. Values 0 and 2 use the 11x11 region at 10,0, with 2 drawn using
    	// transform 2, and they bob along y. On ticks 0 and 1 the shift is -1 for p 3 or 0 and +1
    	// otherwise.
    	if (p == 3 || p == 1) {
    		Painter.drawRegion(213, i - 5 + (animTick % 4 < 2 ?
            		(p == 3 ? -1 : 1) : 0), j + 5, 0, 0, 10, 11,
                    36, p == 3 ? (byte) 1 : (byte) 0, m);
    	} else {
			Painter.drawRegion(213, i - 5, j + 5 + (animTick % 4 < 2 ?
        (p == 0 ? -1 : 1) : 0), 10, 0, 11, 11,
    			36, p == 0 ? (byte) 0 : (byte) 2, m);
    	}
    }

    // 按角色武器类别返回当前槽位对应的装备类型，无对应时返回 -1
    private byte slotItemType() {
        // Slot 2 is checked before the class switch, so it returns 4 for any class. For slot 1
        // every known class returns 3, and for slot 0 class 0 gives 0, class 1 gives 2 and class 2
        // gives 1, the same triples that filterVisibleItems puts in allowedTypes. Unknown classes
        // or slots give -1.
        byte weaponClass = GameData.characters[GameData.party[GameData.currentMember]].weaponClass;
        if (slotIndex == 2) {
            return 4;
        }
        switch (weaponClass) {
        case 0:
            switch (slotIndex) {
            case 0:
                return 0;
            case 1:
                return 3;
            default:
                return -1;
            }
        case 1:
            switch (slotIndex) {
            case 0:
                return 2;
            case 1:
                return 3;
            default:
                return -1;
            }
        case 2:
            switch (slotIndex) {
            case 0:
                return 1;
            case 1:
                return 3;
            default:
                return -1;
            }
        default:
            break;
        }
        return -1;
    }

    /**
     * For each recipe i, m counts material rows whose id matches an ingredient and whose stock
     * covers the required amount, and k keeps the smallest stock / amount ratio, starting from 99.
     * A recipe needing 2 of one material and 3 of another, with stocks 7 and 9, gives ratios 3 and
     * 3, so k is 3. A row is added only when m equals the ingredient count. With materials null no
     * row is added and pills stays null.
     */
    public void buildPillList() {
        pills = null;
        for (int i = 0; i < ItemTable.pillIngredients.length; i++) {
            byte m = 0;
            byte k = (byte) 99;
            if (GameData.materials != null) {
                for (int j = 0; j < ItemTable.pillIngredients[i].length; j++) {
                    for (int l = 0; l < GameData.materials.size(); l++) {
                        byte[] material = (byte[]) GameData.materials.elementAt(l);
                        if (material[2] == ItemTable.pillIngredients[i][j]
                                && material[0] >= ItemTable.pillAmounts[i][j]) {
                            m++;
                            // Using >= keeps the running minimum, so the ingredient in shortest
                            // supply decides how many can be crafted.
                            if (k >= material[0] / ItemTable.pillAmounts[i][j]) {
                                k = (byte) (material[0] / ItemTable.pillAmounts[i][j]);
                            }
                        }
                    }
                }
            }
            if (m == ItemTable.pillIngredients[i].length) {
                pills = GameData.appendRow(pills, new byte[] { k, 0,
                        (byte) i });
                System.out.println("有丹药");
            }
        }
    }

    /**
     * Uses the same matching and minimum-ratio method as buildPillList, but over equipIngredients
     * and equipAmounts, and builds 4-byte rows with kind 1 and grade 0.
     */
    public void buildEquipList() {
    	byte k;

        equips = null;
        for (int i = 0; i < ItemTable.equipIngredients.length; i++) {
        	int j;
            byte m = 0;
            k = (byte) 99;
            if (GameData.materials != null) {
                for (j = 0; j < ItemTable.equipIngredients[i].length; j++) {
                    for (int l = 0; l < GameData.materials.size(); l++) {
                        byte[] material = (byte[]) GameData.materials.elementAt(l);
                        if (material[2] == ItemTable.equipIngredients[i][j]
                                && material[0] >= ItemTable.equipAmounts[i][j]) {
                            m++;
                            if (k >= material[0] / ItemTable.equipAmounts[i][j]) {
                                k = (byte) (material[0] / ItemTable.equipAmounts[i][j]);
                            }
                        }
                    }
                }
            }
            if (m == ItemTable.equipIngredients[i].length) {
            	System.out.println("有装备");
                equips = GameData.appendRow(equips, new byte[] {
                        k, 1, (byte) i, 0 });
                System.out.println("真有装备");
            }
        }
    }

    /**
     * Copies every equipment row with a nonzero count, whatever its type, into equipList, and
     * records its vector position in itemIndices. The rows are appended as references, not copies.
     */
    public void buildItemList() {
        equipList = null;
        itemIndices = null;
        for (int i = 0; i < GameData.equipment.size(); i++) {
            byte[] item = (byte[]) GameData.equipment.elementAt(i);

            if (item[0] != 0 ) {
                equipList = GameData.appendRow(equipList, item);
                itemIndices = GameData.appendByte(itemIndices, (byte) i);
            }
        }
    }

    /**
     * Refreshes allowedTypes from the current member's weapon class, then keeps the nonempty
     * equipment rows whose definition type fits equipType. Rows with a zero count are skipped, and
     * both lists stay null when nothing matches.
     */
    public void filterVisibleItems() {
        equipList = null;

        itemIndices = null;
        switch (GameData.characters[GameData.party[GameData.currentMember]].weaponClass) {
        	case 0:
        		allowedTypes = new byte[] {0,3,4};
        		break;
        	case 1:
        		allowedTypes = new byte[] {2,3,4};
        		break;
        	case 2:
        		allowedTypes = new byte[] {1,3,4};
        		break;
            default:
            	break;
        	}
        for (int i = 0; i < GameData.equipment.size(); i++) {
            byte[] item = (byte[]) GameData.equipment.elementAt(i);
            if (item[0] == 0) {
                continue;
            }

            // For equipType 0 the test accepts weapon types 0, 1 and 2 alike, without checking the
            // weapon class.
            if ((equipType == 0 && (GameData.equipDefs[item[2]].type == 0
                    || GameData.equipDefs[item[2]].type == 1 || GameData.equipDefs[item[2]].type == 2))) {
                equipList = GameData.appendRow(equipList, item);
                itemIndices = GameData.appendByte(itemIndices, (byte) i);
            } else if ((equipType == 1 && (GameData.equipDefs[item[2]].type == 3))) {
                equipList = GameData.appendRow(equipList, item);
                itemIndices = GameData.appendByte(itemIndices, (byte) i);
            } else if ((equipType == 2 && (GameData.equipDefs[item[2]].type == 4))) {
                equipList = GameData.appendRow(equipList, item);
                itemIndices = GameData.appendByte(itemIndices, (byte) i);
            }
        }

    }

    /**
     * Keeps only item rows with a nonzero count whose definition type is 1, 2 or 3. Both arrays
     * are sized to the whole item vector, so trailing slots stay zero-count rows and -1 indices.
     * An empty vector leaves both arrays null.
     */
    void buildBagList() {
        bagList = null;
        bagIndices = null;
        if (GameData.items.size() == 0) {
            System.out.println("背包空！！！");
            return;
        }

        bagList = new byte[GameData.items.size()][3];
        bagIndices = new byte[GameData.items.size()];

        for (int i = 0; i < bagIndices.length; i++) {
            bagIndices[i] = -1;
        }

        for (int i = 0; i < GameData.items.size(); i++) {
            byte[] entry = (byte[]) GameData.items.elementAt(i);
            if (entry[0] != 0
                    && (GameData.itemDefs[entry[2]].type == 2
                            || GameData.itemDefs[entry[2]].type == 3 || GameData.itemDefs[entry[2]].type == 1)) {
                // A bagList slot is free while its count byte is 0. Each kept row is copied into
                // the first free slot, so the kept rows stay in vector order.
                for (int j = 0; j < bagList.length; j++) {
                    if (bagList[j][0] != 0) {
                        continue;
                    }
                    bagList[j][0] = entry[0];
                    bagList[j][1] = entry[1];
                    bagList[j][2] = entry[2];
                    break;
                }

                // Fills the first -1 slot, so bagIndices stays aligned with bagList.
                for (int j = 0; j < bagIndices.length; j++) {
                    if (bagIndices[j] != -1) {
                        continue;
                    }
                    bagIndices[j] = (byte) i;
                    break;
                }
            }
        }
    }

    /**
     * Paints one page of three rows of itemList, 22 px apart. The kind byte of row 0 decides the
     * content of every row: kinds 0 and 1 show itemDefs names, kind 0 also draws the equip card
     * from buyList, and kind 2 shows material names, with the description and price of the row at
     * cursor.
     */
    void drawItemPanel(int i, int j, byte[][] itemList, int p) {
        tick();
        Painter.drawImage(209, i - 15, j, 20, (byte) 0, p + 3);

        Painter.drawRegion(33, i + 69, j + 6, 0, 68, 37, 17, 20, (byte) 0, p + 4);

        // Modes 12 and 13 draw one fixed icon near the lower right instead of the page arrows.
        if (PlayerProfile.mode != 12
                && PlayerProfile.mode != 13) {
            paintPageArrows(-1, 1, true);
        } else {
            Painter.drawRegion(215,
            		(i + 360) - 90 - 15, (j + 360) - 80 - 17, 0, 12, 12,
                    13, 20, (byte) 0, p);
        }

        short price = 0;

        itemCount = 0;
        // The row count is the number of rows before the first zero count, up to 48. itemList
        // therefore needs either 48 rows or a zero-count row before it ends.
        for (int row = 0; row < 48; row++) {
            if (itemList[row][0] == 0) {
                break;
            }
            itemCount++;
        }

        int stepy = 3;//页内条目数
        int offs = 0;
        if (itemCount != 0) {
            // With cursor 4 and 3 rows per page, the page starts at 4 / 3 * 3 = 3 and covers rows
            // 3 to min(itemCount, 6) - 1.
            for (int row = (cursor / stepy) * stepy; row < Math.min(itemCount,
            		cursor / stepy * stepy + stepy); row++) {//一页内定位显示
                if (itemList[0][1] == 1) {
                    price = (short) (GameData.itemDefs[itemList[row][2]].price * pricePercent / 100);
					Painter.drawText((byte) 4,
							GameData.itemDefs[itemList[row][2]].name, i + 16, j
									+ 45 + fontHeight / 2 + (row - cursor / stepy * stepy)
									* 22, 36, 0, 16763905, p + 5);
                }
                if (itemList[0][1] == 0) {
                    price = (short) (GameData.itemDefs[itemList[row][2]].price * pricePercent / 100);
					Painter.drawText((byte) 4,
							GameData.itemDefs[itemList[row][2]].name, i + 16, j
									+ 45 + fontHeight / 2 + (row - cursor / stepy * stepy)
									* 22, 36, 0, 16763905, p + 5);
                    drawEquipCard(i + 12 - 20, j + 120, buyList, cursor, p + 5);
                }
                if (itemList[0][1] != 2) {
                    continue;
                }
                Painter.drawText((byte) 4, ItemTable.materialNames[itemList[row][2]], i + 16, j
                		+ 45 + fontHeight / 2 + (row - cursor / stepy * stepy) * 22, 36, 0, 16763905,
                		p + 5);
            }

            if (itemList[0][1] == 2) {
                short materialPrice = ItemTable.materialPrices[itemList[cursor][2]];
                // The description is split by splitLines with argument 8, and its lines are drawn
                // 21 px apart.
                for (int line = 0; line < splitLines(ItemTable.materialDescriptions[itemList[cursor][2]], 8).length;
                		line++) {
                	Painter.drawText((byte) 4,
							splitLines(ItemTable.materialDescriptions[itemList[cursor][2]], 8)[line], i - 7, j
									+ 120 + fontHeight / 2 + line * 21, 36, 43775,
							p + 5);
                }
				Painter.drawImage(150, i + 100, j + 183, 36, (byte) 0, p + 5);
				Painter.drawNumber(materialPrice, 233, 0, i + 120, j + 183,
						6, 7, 1, 3, p + 5);
            }
            // The selector sits at the cursor's row within the page, cursor % 3, 22 px per row.
            game.selector.draw(i + 140, j + 42 + 22 * (cursor % stepy),
            		false);
        }
        // Drawn even when itemCount is 0, in which case the maximum passed is -1.
        drawMeter(i + 155, j + 38, 20, 60, cursor, itemCount - 1, 10062, 7970047,
                p + 5);
        // State 38 moves the money label and the gold figure further down the panel.
        if (screenState == 38) {
			Painter.drawText((byte) 4, "金钱", i + 26, j + 236, 36,
					16764683, p + 5);
			drawGold(i + 80, j + 232, p + 6);
        } else {
			Painter.drawText((byte) 4, "金钱", i + 26, j + 185, 36, 0,
					16764683, p + 5);
			drawGold(i + 80, j + 177, p + 6);
        }
    }

    /**
     * Paints the inventory view for the current tab, five rows per page and 26 px apart, offset by
     * dx and dy. The item and material tabs label each row with its count. The equipment tab
     * colors each name by grade and adds stats, grade name, level and price for the row at cursor.
     * A tab whose vector is empty draws only the frame, arrows, gold and tab icon.
     */
    void drawDetailPanel(int x, int y, int layer) {
        int dx = 60;
        int dy = 20;
        tick();
        Painter.drawImage(139, x + dx, y + dy, 20, (byte) 0,
        		layer + 3);
        // Gold is drawn at a fixed layer of 6, not relative to layer.
        drawGold(x + dx + 180 - 50, y + 360 - 25, 6);
        paintPageArrows(0, 1, true);

        this.drawIcon(x + dx + 68 + 50 * tab,
                y + dy + 5, layer + 4);

        itemCount = 0;
        if (tab == 0) {
            // The count is cast to byte, so it matches the list only while the vector holds at
            // most 127 rows.
            itemCount = (byte) GameData.items.size();

            int pageSize = 5;
            if (itemCount != 0) {
                for (int row = (cursor / pageSize) * pageSize; row < Math.min(
                        GameData.items.size(), cursor / pageSize * pageSize + pageSize); row++) {
                    byte[] entry = (byte[]) GameData.items
                            .elementAt(row);
                    byte count = entry[0];
                    byte kind = entry[1];
                    byte defId = entry[2];

                    short price = (short) (GameData.itemDefs[defId].price * pricePercent / 100);
                    Painter
							.drawText((byte) 4,
									(new StringBuffer())
											.append(GameData.itemDefs[defId].name)
											.append("X").append(count)
											.toString(), x + 35 + dx, y
											+ dy + 80 + fontHeight / 2
											+ (row - cursor / pageSize * pageSize) * 26,
											36, 0, 16771963, layer + 6);
                }

                // For items, the cursor row's details come from drawUnitCard rather than from this
                // panel.
                drawUnitCard(x + dx + 15, y + dy + 236,
                        GameData.items, cursor, layer + 5);
                game.selector.draw(x + dx + 170,
                        y + dy + 77 + cursor % pageSize * 26, false);
                drawMeter(x + dx + 205, y + dy + 74, 20, 120, cursor,
                        GameData.items.size() - 1, 10062, 7970047,
                        layer + 5);
                return;
            }
        } else if (tab == 1) {
            itemCount = (byte) GameData.equipment.size();

            int pageSize = 5;
            if (itemCount != 0) {
                for (int row = (cursor / pageSize) * pageSize; row < Math.min(
                        GameData.equipment.size(), cursor / pageSize * pageSize + pageSize); row++) {
                    byte[] entry = (byte[]) GameData.equipment
                            .elementAt(row);
                    byte count = entry[0];
                    byte kind = entry[1];
                    byte defId = entry[2];
                    byte grade = entry[3];
                    short price = (short) (GameData.equipDefs[defId].price * pricePercent / 100);
                    Painter.drawText((byte) 4, GameData.equipDefs[defId].name,
                    		x + 35 + dx, y + dy + 80 + fontHeight / 2 + (row - cursor / pageSize * pageSize) * 26,
                    		36, 0, game.gradeColor(grade),
                    		layer + 6);
                }

                game.selector.draw(x + dx + 170,
                        y + dy + 77 + cursor % pageSize * 26, false);
                drawMeter(x + dx + 205, y + dy + 74, 20, 120, cursor,
                        GameData.equipment.size() - 1, 10062, 7970047,
                        layer + 5);
                // A cursor row with a zero count stops drawing here, after the list, selector and
                // meter are already painted.
                byte[] entry = (byte[]) GameData.equipment
                        .elementAt(cursor);
                byte count = entry[0];
                byte kind = entry[1];
                byte defId = entry[2];
                byte grade = entry[3];
                if (count == 0) {
                    return;
                }
                String text = "";
                short price = (short) (GameData.equipDefs[defId].price * pricePercent / 100);
                String name = GameData.equipDefs[defId].name;
                // Types below 3 show attack, type 3 shows defense, and type 4 shows dodge and
                // crit, each only when positive, with crit 21 px below dodge. The grade name sits
                // further right for type 4.
                if (GameData.equipDefs[defId].type < 3) {
                    Painter.drawText((byte) 4,
                    		new StringBuffer().append("攻击+")
                    				.append(GameData.equipDefs[defId].attack)
                    				.toString(), x + dx + 3 + 10, y + dy
                    				+ 36 + 212 + fontHeight / 2, 36, 0, 51967,
                    				layer + 5);
                    Painter.drawText((byte) 4, game.gradeName(grade),
                			x + dx + 3 + 10, y + dy + 36 + 236 + fontHeight / 2, 36, 0,
                			6995820, layer + 5);
                } else if (GameData.equipDefs[defId].type == 3) {
                    Painter.drawText((byte) 4,
                    		(new StringBuffer()).append("防御+")
                    				.append(GameData.equipDefs[defId].defense)
                    				.toString(), x + dx + 3 + 10, y + dy + 36
                    				+ 212 + fontHeight / 2, 36, 0, 51967,
                    				layer + 5);
                    Painter.drawText((byte) 4, game.gradeName(grade),
                    		x + dx + 3 + 10, y + dy + 36 + 236 + fontHeight / 2,
                    		36, 0, 6995820, layer + 5);
                } else if (GameData.equipDefs[defId].type == 4) {
                    if (GameData.equipDefs[defId].dodge > 0) {
                        Painter.drawText((byte) 4,
                        		new StringBuffer().append("躲避+")
                        				.append(GameData.equipDefs[defId].dodge)
                        				.toString(), x + dx + 3 + 10,
                        				y + dy + 36 + 212 + fontHeight / 2, 36, 0,
                                51967, layer + 5);
                    }
                    if (GameData.equipDefs[defId].crit > 0) {
                        Painter.drawText((byte) 4,
                        		new StringBuffer().append("暴击+")
                        				.append(GameData.equipDefs[defId].crit)
                        				.toString(), x + dx + 3 + 10,
                        				y + dy + 57 + 212 + fontHeight / 2, 36, 0,
                                51967, layer + 5);
                    }
                    Painter.drawText((byte) 4, game.gradeName(grade),
                    		x + dx + 23 + 60 + 10, y + dy + 36 + 236 + fontHeight / 2, 36,
                    		0, 6995820, layer + 5);
                }
                // Level and price are drawn for every definition type.
                Painter.drawText((byte) 4,
                		new StringBuffer().append("等级")
                		.append(GameData.equipDefs[defId].level)
                		.toString(), x + dx + 23
                		+ 120 + 10, y + dy + 36 + 212 + fontHeight / 2, 36,
                		16777215, layer + 5);
				Painter.drawImage(150, x + dx + 180 - 10, y + dy + 232,
						36, (byte) 0, layer + 5);
				Painter.drawNumber(price, 233, 0, x + dx + 194 - 10,
						y + dy + 232, 6, 7, 1, 3, layer + 5);
                return;
            }
        } else if (tab == 2) {
            // With no material vector the tab draws nothing more and leaves itemCount at 0.
            if (GameData.materials == null) {
                return;
            }
            itemCount = (byte) GameData.materials.size();

            int pageSize = 5;
            if (itemCount != 0) {
                for (int row = (cursor / pageSize) * pageSize; row < Math.min(
                        GameData.materials.size(), cursor / pageSize * pageSize + pageSize); row++) {
                    byte[] entry = (byte[]) GameData.materials
                            .elementAt(row);
                    byte count = entry[0];
                    byte kind = entry[1];
                    byte defId = entry[2];
                    Painter.drawText((byte) 4,
							(new StringBuffer()).append(ItemTable.materialNames[defId])
									.append("X").append(count)
									.toString(), x + 35 + dx, y + dy + 80
									+ fontHeight / 2 + (row - cursor / pageSize * pageSize) * 26, 36,
							0, 16771963, layer + 6);
                }

                byte[] entry = (byte[]) GameData.materials
                        .elementAt(cursor);
                byte count = entry[0];
                byte kind = entry[1];
                byte defId = entry[2];
                if (count == 0) {
                    return;
                }
                for (int line = 0; line < splitLines(ItemTable.materialDescriptions[defId], 8).length; line++) {
                    Painter.drawText((byte) 4,
                    		splitLines(ItemTable.materialDescriptions[defId], 8)[line],
                    		x + dx + 15, y + dy + 238 + fontHeight / 2 + line * 21, 36, 0,
                            51967, layer + 5);
                }

                game.selector.draw(x + dx + 170,
                        y + dy + 77 + cursor % pageSize * 26, false);
                drawMeter(x + dx + 205, y + dy + 74, 20, 120, cursor,
                        GameData.materials.size() - 1, 10062, 7970047,
                        layer + 5);
                return;
            }
        }
        return;
    }

}
