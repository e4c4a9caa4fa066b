/*
 * Draws the confirmation panels of a shop and workshop screen (selling, buying, crafting,
 * refining, merging) plus a paged item-detail view, and carries out the chosen action. Every panel
 * reads the entry under the shared cursor, draws a framed box with name and total price, and runs
 * its transaction only while the autoBattle flag is true. After the transaction it clears the
 * flag, so each confirmation acts once. Quantities come from itemCount2 or buyCount. Gold and item
 * lists live in GameData, and the set*List methods fill the fixed-size three-column tables that
 * the panels index by cursor.
 */
import javax.microedition.lcdui.Canvas;

public final class GameScreen2 extends Canvas {
	

	static GameData game;

	protected static final byte COL_RIGHT = 50;

	
	/**
	 * Fallback state passed to setState when the focused entry has type 0, meaning an empty slot.
	 */
	static byte idleState=-2;

	protected static final byte LIST_ROWS = 14;
	
	/**
	 * Computed once when the class loads. Rows add fontHeight/2 to their y so that text sits
	 * centred on the row.
	 */
	public static int fontHeight = smallFont.getHeight();

	int selectedItem = 0;
	/**
	 * Three 16x16 source rectangles laid side by side along x, passed to drawNinePatch and
	 * drawFrame as the panel pieces.
	 */
	static byte[][] panelRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 },
			{ 32, 0, 16, 16 } };

	/**
	 * drawIntroCredits maps the cursor to a sellList row in drawSellPanel. itemCount2 is the
	 * quantity for the sell panels and buyCount the quantity for purchases.
	 */
	byte itemCount, itemCount2,currentType,equipIndex,calendarField,buyCount,cursor,drawIntroCredits[];

	/**
	 * Percentage applied to every listed price as price*scalePercent/100, so 100 leaves prices
	 * unchanged. A price of 40 at 150 becomes 60.
	 */
	static int animTick2, scalePercent = 100;

	byte[][] sellList, buyList, effectTable,  archiveBuffer;

	/**
	 * autoBattle works as a one-shot confirm flag: a panel that sees it true performs its
	 * transaction and then sets it false.
	 */
	boolean initialized = false,clicked,dirty,autoBattle;
	
	int scrollOffset;


	/**
	 * Passes the current GameData.gold value as the drawn number, with the same 8x10 cell
	 * arguments drawPriceRow uses.
	 */
	void drawGold(int gx, int gy, int layer) {
		Painter.drawSprite(GameData.gold, 232, 0, gx, gy, 8, 10, 0,
				3 , layer);
	}

	/**
	 * Icon 150 first, then the gold figure 16 pixels to its right and 1 pixel higher so both share
	 * a baseline.
	 */
	void drawPriceRow(int gx, int gy, int layer) {
		Painter.drawIconAt(150, gx, gy, 6 * 6, (byte) 0, layer);
		Painter.drawSprite(GameData.gold, 232, 0, gx + 16, gy - 1, 8, 10,
				0, 3, layer);
	}

	/**
	 * The sell panel resolves its row through drawIntroCredits[cursor]; a type-0 row sends the
	 * screen to state 26 without drawing anything.
	 */
	private void drawSellPanel(int x, int y, int layer) {
		int width = 184;
		int height = 104;
		byte entryType = sellList[drawIntroCredits[cursor]][0];
		byte entryCount = sellList[drawIntroCredits[cursor]][1];
		byte entryId = sellList[drawIntroCredits[cursor]][2];
		currentType = entryType;
		if (entryType == 0) {
			setState((byte) 26);
			return;
		}
		// The product is truncated toward zero by the division and then narrowed to short.
		short salePrice = (short) ((GameData.itemDefs[entryId].price
				* GameScreen2.scalePercent) / 100);
		String itemName = GameData.itemDefs[entryId].name;
		int boxX = x + 108-20;
		int boxY = y + 148-20;
		
		drawNinePatch((short) 216, panelRects, boxX, boxY, width, height, 15062383,
				layer, false);

		// The multiplication binds before the string concatenation, so a unit price of 60 with
		// itemCount2 of 3 shows 180.
		Painter.drawString((byte) 4, ("以"+salePrice * this.itemCount2+"两出售"),
				x + 180, y + 148 + 10,
				33, 16777215, layer);
		Painter.drawString(
				(byte) 4,
				itemName,
				x + 180 + 20 + 5,
				y + 148 + 32,
				33, 16777215, layer);
		Painter.drawSprite(this.itemCount2, 232, 0, x
				+ 180 - 35, y + 148 + 37, 8, 10, 0,
				1, layer);
		drawScrollButton(x + 180 - 20, y + 148 + 32 - 5,
				0, layer);
		drawScrollButton(x + 180 - 20, y + 148 + 32 + 5,
				2, layer);
		drawPagerArrows(x, y + 148 + 48 , 10,0 , layer);
		if (autoBattle) {
			// Math.max keeps each sale worth at least 1 gold, even when the scaled price rounds
			// down to 0.
			GameData.gold += Math.max(1, salePrice * this.itemCount2);
			
			game.moveItem((byte) drawIntroCredits[cursor], this.itemCount2, (byte) 26, false, GameData.craftList);
			// The list is rebuilt after moveItem, and the cursor then returns to 0 so it starts on
			// the first row of the new list.
			this.buildItemList();
			this.cursor=0;
			setState((byte) 26);
			
			autoBattle = false;
		}
	}

	/**
	 * Sells equipment straight from GameData.inventory at the cursor, using equipDefs prices. The
	 * text and button x offsets are shifted 30 pixels left of the sell panel's.
	 */
	private void drawBuyPanel(int x, int y, int layer) {
		byte[] entry = (byte[]) GameData.inventory.elementAt(cursor);
		byte entryType = entry[0];
		byte entryCount = entry[1];
		byte entryId = entry[2];
		currentType = entryType;
		int width = 184;
		int height = 104;
		if (entryType == 0) {
			setState(idleState);
			return;
		}
		short salePrice = (short) ((GameData.equipDefs[entryId].price
				* GameScreen2.scalePercent) / 100);
		String itemName = GameData.equipDefs[entryId].name;
		int boxX = x + 108-20;
		int boxY = y + 148-20;
		drawNinePatch((short) 216, panelRects, boxX, boxY, width, height, 15062383,
				layer, false);

		Painter.drawString((byte) 4, ("以"+salePrice * this.itemCount2+"两出售"),
				x + 180, y + 148 + 10,
				33, 16777215, layer);
		Painter.drawString(
				(byte) 4,
				itemName,
				x + 180 +5,
				y + 148 + 32,
				33, 16777215, layer);
		Painter.drawSprite(this.itemCount2, 232, 0, x
				+ 180 - 35-30, y + 148 + 37, 8, 10, 0,
				1, layer);
		drawScrollButton(x + 180 - 20-30, y + 148 + 32 - 5,
				0, layer);
		drawScrollButton(x + 180 - 20-30, y + 148 + 32 + 5,
				2, layer);
		drawPagerArrows(x, y + 148 + 48, 10,0 , layer);
		if (autoBattle) {
			GameData.gold +=  Math.max(1,salePrice * (int)this.itemCount2);
			setMenuItems(new String[] { "出售"+itemName+"×"+this.itemCount2 });
			game.updateItem((byte) cursor, this.itemCount2, (byte) 26, true, GameData.inventory);
			this.cursor=0;
			
			// When GameData.autoReturn is set, the sale leaves for screen 7 instead of staying in
			// state 26.
			if(GameData.autoReturn){
				 game.screen.showScreen((byte)7);
			}else setState((byte)26);
			autoBattle = false;
		}
	}

	/**
	 * The crafted item's id is the cursor position itself, and its name comes from equipDefs.
	 */
	private void drawCraftPanel(int x, int y, int layer) {
		boolean isCraftable = true;
		byte itemId = 0;

		int width = 144;
		int height = 69;
		if (!isCraftable) {
			setState(idleState);
			return;
		}
		itemId = cursor;
		String itemName = GameData.equipDefs[itemId].name;
		int boxX = x + 108;
		int boxY = y + 148-5;

		drawFrame((short) 217, panelRects, boxX, boxY, width, height,
				15062383, layer, false);

		

		Painter.drawString((byte) 4,
				"合成", x + 180,
				y + 148 + 10, 33,
				16777215, layer);

		Painter.drawString(
				(byte) 4,
				itemName,
				x + 180,
				y + 148 + 32,
				33, 16777215, layer);

		drawPagerArrows(x, y + 148 + 43, 10,0 , layer);

		if (autoBattle) {
			setMenuItems(new String[] { "已合成"+itemName });
			// The new inventory record is type 1 with count 0; it is added before the materials
			// are taken.
			byte[] newItem = { 1, 0, itemId };
			GameData.addRecord(newItem, GameData.inventory);
			// Take the recipe's materials out of the item list
			for (int componentIndex = 0; componentIndex < ItemTable.recipeIds[itemId].length; componentIndex++) {

				// Every itemList row whose id field matches the component is passed to updateItem
				// with the recipe count, not only the first match.
				for (int itemIndex = 0; itemIndex < GameData.itemList.size(); itemIndex++) {

					if (((byte[]) GameData.itemList.elementAt(itemIndex))[2] == ItemTable.recipeIds[itemId][componentIndex]) {
						System.out.println(itemId);
						game.updateItem(itemIndex, ItemTable.recipeCounts[itemId][componentIndex], (byte) 0, false, GameData.itemList);
					}
				}
			}
			// The state change comes first, and the two refreshes follow after the lists have been
			// changed, so the views show the new contents.
			setState((byte) 3);
			refreshInventory();
			refreshCraftList();
			autoBattle = false;
		}
	}

	/**
	 * Only draws the add-to-craft prompt; unlike the other panels, it never reads the confirm
	 * flag.
	 */
	public void drawAddCraftPanel(int x, int y, int layer) {
		int width = 144;
		int height = 69;
		int boxX = x + 108-5;
		int boxY = y + 148-5;

		drawFrame((short) 217, panelRects, boxX, boxY, width, height,
				15062383,  layer, false);
		Painter.drawString((byte) 4,
				"加入合成", x + 180,
				y + 148 + 10, 33,
				16777215, layer);
		Painter.drawString((byte) 4,
				"装备",
				x + 180 + 5,
				y + 148 + 32,
				33, 16777215, layer);
		drawPagerArrows(x, y + 148 + 43, 10,0 , layer);
	}

	/**
	 * Shows craftList three rows at a time, plus details for the focused entry. itemCount is reset
	 * to the list size on every call.
	 */
	public void drawItemDetail(int x, int y, int layer) {
		int width = 60;
		int height = 20;

		drawNinePatch((short) 216, panelRects, x + width,
				y + height + 46, 240, 210,
				15062383, 1, false);

		
		drawGold(x + width + 180, y + height + 360 - 8, 6);
		paintPageArrows(0, 1, true);
		itemCount = (byte) GameData.craftList
				.size();

		int columns = 3;
		if (itemCount != 0) {
			// Start of the page holding the cursor. For cursor 7: 7/3*3 = 6, so rows 6 to 8 are
			// drawn, fewer if the list ends sooner.
			int firstRowIndex = (cursor / columns) * columns;
			for (int itemIndex = firstRowIndex; itemIndex < Math
					.min(GameData.craftList.size(), firstRowIndex
							+ columns); itemIndex++) {
				byte[] item = (byte[]) GameData.craftList
						.elementAt(itemIndex);
				byte itemType = item[0];
				// This local shadows the itemCount field inside the loop only.
				byte itemCount = item[1];
				byte itemId = item[2];
				byte category = item[3];
				short salePrice = (short) ((GameData.itemDefs[itemId].price * scalePercent) / 100);

				// Rows are spaced 26 pixels apart, counted from the first row of the page.
				int rowY = y + height + 82 + fontHeight / 2
						+ (itemIndex-(cursor / columns) * columns ) * 26;

				
				
				Painter.drawString((byte) 4,
						GameData.itemDefs[itemId].name, x + 35
								+ width, rowY, 36, 0, game.kindColor(category), layer +6);
				
			}

			// The marker row is cursor%3, which matches the row's place within the page drawn
			// above.
			game.screen.setCursor(x + width + 160, y + height + 78 + 26
					* (cursor % columns), false);
			drawMeter(x + width + 205, y + height + 74,
					20, 120, cursor, GameData.craftList
							.size() - 1, 10062, 7970047, layer + 5);
			byte[] focus = (byte[]) GameData.craftList
					.elementAt(cursor);
			byte entryType = focus[0];
			byte entryCount = focus[1];
			byte entryId = focus[2];
			byte entryKind = focus[3];
			// Clears initialized when the focused kind is already in the 13..17 tier of the chosen
			// element. For selectedItem 0 and kind 13, 13%6 equals 1, and upgradeKind(13, 1) would
			// return 13 unchanged.
			if (entryKind >= 13&&entryKind % 6==(selectedItem+1) % 6) {
				this.initialized = false;
			} else
				this.initialized = true;
			if (entryType == 0) {

				return;
			}
			String itemName = "";

			short salePrice = (short) ((GameData.itemDefs[entryId].price
					* GameScreen2.scalePercent) / 100);
			itemName = GameData.itemDefs[entryId].name;
			

			// Categories below 3 show attack, category 3 shows defense, and category 4 shows evade
			// and crit only when positive. Level is shown for all of them.
			if (GameData.itemDefs[entryId].category < 3) {
				Painter.drawString((byte) 4,
						"攻击"
								+ ( GameData.itemDefs[entryId].attack),x + width + 8,  y + height + 36 + 126 + fontHeight/2,
						36, 0, 51967,
						layer + 5);
				
				Painter.drawString((byte) 4,game.kindLabel(entryKind), x + width + 3 + 18,
						y + height + 36 + 21 * 7 + fontHeight/2,
						36, 0, 6995820, layer + 5);
				
				
			} else if (GameData.itemDefs[entryId].category == 3) {
				Painter.drawString((byte) 4,
						"防御"
								+ (GameData.itemDefs[entryId].defense),  x + width + 18,
						y + height + 36 + 126 + fontHeight/2,
						36,  0, 51967,
						layer + 5);

				
				Painter.drawString((byte) 4,
						game.kindLabel(entryKind), x + width + 3 + 18,
						y + height + 36 + 21 * 7 + fontHeight/2,
						36,  0, 6995820, layer + 5);

				
				
			} else if (GameData.itemDefs[entryId].category == 4) {
				if (GameData.itemDefs[entryId].evade > 0) {

					Painter.drawString((byte) 4,
							"躲避"
									+ (GameData.itemDefs[entryId].evade),  x + width + 3 + 18,
							y + height + 36 + 126 + fontHeight/2,
							36,  0, 51967,
							layer + 5);
				}

				if (GameData.itemDefs[entryId].crit > 0) {

					Painter.drawString((byte) 4,
							"暴击"
									+ (GameData.itemDefs[entryId].crit), x + width + 3 + 18,
							y + height + 57 + 126 + fontHeight/2,
							36, 0, 51967, layer + 5);
				}

				
				Painter.drawString((byte) 4,
						game.kindLabel(entryKind), x + width + 23 + 60 + 18,
						y + height + 36 + 21 * 7 + fontHeight/2,
						36,  0, 6995820, layer + 5);

			}
			
			Painter.drawString((byte) 4,"等级"
							+ (GameData.itemDefs[entryId].level), x + width + 40+ 60 + 18,  y + height + 36 + 126 + fontHeight/2,
					36, 0, 51967,
					layer + 5);

		}

		// Drawn even when craftList is empty.
		Painter.drawString((byte) 4,
				"不同属性会相互覆盖", x + width + 10, y + height + 36 + 168 + 15 + fontHeight/2,
				36, 0, 16646144, layer + 5);

	}

	/**
	 * Refines the focused craftList entry with the element chosen by selectedItem+1, taking the
	 * materials from refineIds[selectedItem].
	 */
	public void drawRefinePanel(int x, int y, int layer) {
		
		byte[] entry = (byte[]) GameData.craftList
				.elementAt(cursor);
		byte entryType = entry[0];
		byte entryCount = entry[1];
		byte entryId = entry[2];
		byte entryKind = entry[3];
		System.out.println("type"+entryCount);
		System.out.println("kind"+entryKind);
		if (entryType == 0) {
			setState(idleState);
			return;
		}

		String itemName = GameData.itemDefs[entryId].name;

		int boxX = x + 108;
		int boxY = y + 148 - 5;
		drawFrame((short) 217, panelRects, boxX, boxY, 144, 69,
				15062383, layer, false);
		Painter.drawString((byte) 4, ("精炼"), x + 180, y + 148 + 10,
				33, 16777215, layer);
		Painter.drawString((byte) 4, itemName, x + 180 + 5, y + 148 + 32,
				33, 16777215, layer);
		drawPagerArrows(x, y + 148 + 43, 10, 0, layer);

		if (autoBattle) {
			setMenuItems(new String[] { "已精炼"+itemName });
			
			// entryKind was read before the row is removed, so the new equipment record's kind is
			// derived from the old kind.
			GameData.removeRecord(cursor, GameData.craftList);
			byte[] added = { 1, 1, entryId,
					upgradeKind(entryKind, selectedItem + 1) };
			GameData.addEquipment(added);
			// Take the refining materials out of the item list
			for (int componentIndex = 0; componentIndex < ItemTable.refineIds[selectedItem].length; componentIndex++) {

				for (int itemIndex = 0; itemIndex < GameData.itemList.size(); itemIndex++) {

					if (((byte[]) GameData.itemList.elementAt(itemIndex))[2] == ItemTable.refineIds[selectedItem][componentIndex]) {
						System.out.println(selectedItem);
						game.updateItem(itemIndex, ItemTable.refineCounts[selectedItem][componentIndex], (byte) 0, false, GameData.itemList);
					}
				}
			}
			cursor=0;
			setState((byte) 3);
			refreshInventory();
			refreshCraftList();
			this.autoBattle=false;
		}
	}

	// Raises the kind one tier (capped at 13..17) if it already has the chosen
	// element, otherwise switches it to that element.
	public byte upgradeKind(byte kind, int selected) {
		
		switch (selected%6) {
		case 1:
			if(kind % 6 == 1){
				kind+=6;
				if(kind>17)
					kind=13;
			}else kind =1;
			break;
		case 2:
			if(kind % 6 == 2){
				kind+=6;
				if(kind>17)
					kind=14;
			}else kind =2;
			break;
		case 3:
			if(kind % 6 == 3){
				kind+=6;
				if(kind>17)
					kind=15;
			}else kind =3;
			break;
		case 4:
			if(kind % 6 ==4){
				kind+=6;
				if(kind>17)
					kind=16;
			}else kind =4;
			break;
		case 5:
			if(kind % 6 == 5){
				kind+=6;
				if(kind>17)
					kind=17;
			}else kind =5;
			break;
		}
		return kind;
	}

	/**
	 * Works like the craft panel, but takes the name from itemDefs and the materials from
	 * mergeIds, and adds equipment of kind 0.
	 */
	private void drawMergePanel(int x, int y, int layer) {

		boolean isCraftable = true;
		byte itemId = 0;

		int width = 144;
		int height = 69;
		if (!isCraftable) {
			setState(idleState);
			return;
		}
		itemId = cursor;
		String itemName = GameData.itemDefs[itemId].name;
		int boxX = x + 108;
		int boxY = y + 148 - 5;

		drawFrame((short) 217, panelRects, boxX, boxY, width, height,
				15062383, layer, false);

		Painter.drawString((byte) 4, "合成", x + 180, y + 148 + 10,
				33, 16777215, layer);

		Painter.drawString((byte) 4, itemName, x + 180, y + 148 + 32,
				33, 16777215, layer);

		drawPagerArrows(x, y + 148 + 43, 10, 0, layer);

		if (autoBattle) {
			setMenuItems(new String[] { "已合成"+itemName });
			byte[] newItem = { 1, 1, itemId, 0 };
			GameData.addEquipment(newItem);
			// Take the merge materials out of the item list
			for (int componentIndex = 0; componentIndex < ItemTable.mergeIds[itemId].length; componentIndex++) {

				for (int itemIndex = 0; itemIndex < GameData.itemList.size(); itemIndex++) {

					if (((byte[]) GameData.itemList.elementAt(itemIndex))[2] == ItemTable.mergeIds[itemId][componentIndex]) {
						System.out.println(itemId);
						game.updateItem(itemIndex, ItemTable.mergeCounts[itemId][componentIndex], (byte) 0, false, GameData.itemList);
					}
				}
			}
			setState((byte) 3);
			refreshInventory();
			refreshCraftList();
			autoBattle = false;
		}
	}

	/**
	 * Rows past sourceList.length stay all zeros, so their type 0 makes drawPurchase fall back to
	 * idleState. sourceList must not be longer than GameData.listCapacity, or the array write
	 * throws.
	 */
	public void setBuyList(byte[] sourceList) {
		this.buyList = new byte[GameData.listCapacity][3];
		for (int item = 0; item < sourceList.length; item++) {

			this.buyList[item][0] = (byte) 1;
			this.buyList[item][1] = (byte) 0;
			this.buyList[item][2] = sourceList[item];
		}
	}

	/**
	 * Draws the cells at a fixed offset of 92, 78 from the given origin.
	 */
	public void drawGrid(int x, int y, byte[][] grid, int layer) {
		drawCells(x + 92, y + 78, grid, layer);
	}

	/**
	 * Buys buyCount units of the equipment at buyList[cursor], using equipDefs prices.
	 */
	public void drawPurchase(int x, int y, int layer) {
		
		int width = 184;
		int height = 104;
		byte type = buyList[cursor][0];
		byte count = buyList[cursor][1];
		byte itemId = buyList[cursor][2];

		if (type == 0) {
			setState(idleState);
			return;
		}

		short salePrice = (short) ((GameData.equipDefs[itemId].price
				* GameScreen2.scalePercent) / 100);
		String itemName = GameData.equipDefs[itemId].name;
		int boxX = x + 108-20;
		int boxY = y + 148-20;
		drawFrame((short) 217, panelRects, boxX, boxY, width, height,
				15062383, layer, false);

		Painter.drawString((byte) 4, ("以"
				+ (salePrice * this.buyCount) + "两购买"),
				x + 180, y + 148, 33,
				16777215, layer);
		Painter.drawSprite(this.buyCount, 232, 0, x
				+ 180 - 35, y + 148 + 37, 8, 10, 0,
				1, layer);
		drawScrollButton(x + 180 - 20, y + 148 + 32 - 5,
				0, layer);
		drawScrollButton(x + 180 - 20, y + 148 + 32 + 5,
				2, layer);
		Painter.drawString(
				(byte) 4,
				itemName,
				x + 180 + 5,
				y + 148 + 32+fontHeight/2 , 36,
				16777215, layer);
		drawPagerArrows(x, y + 148 + 43, 10,
				0, layer);

		if (autoBattle) {
			if (type == 0) {
				setState((byte) 36);
				autoBattle = false;
				return;
			}
			// A full bag only posts a message. Gold is checked only when there is room, and at 25
			// gold each, 4 units need 100, so 90 gold is refused.
			if (game.canAdd(GameData.bagSlots))
				{
				// The refusal path clears the flag and returns without a state change. Hint 6 is
				// shown only while Scene.hintShown[0] is 0.
				if (GameData.gold < (this.buyCount) * salePrice) {
					this.autoBattle=false;
					if (Scene.hintShown[0] == 0) {
						showHint(6);
					}
					setMenuItems(new String[] { "钱不够了" });
					return;
				}
				
				GameData.gold -= (this.buyCount) * salePrice;

				// Here the first field carries the bought quantity, and the new record goes into
				// GameData.inventory.
				byte[] newItem = { this.buyCount, 0, itemId };
				GameData.addRecord(newItem, GameData.inventory);
				
				setMenuItems(new String[] { "买入 " + itemName
						+ "×" + this.buyCount });
			} else {
				setMenuItems(new String[] { "包裹已经满了" });
			}
			// Both the success and bag-full paths end here, going to screen 12 or to state 38.
			if(GameData.autoReturn){
				 game.screen.showScreen((byte)12);
			}else setState((byte)38);
			
		}
		// Cleared on every call that gets this far, whether or not a purchase happened.
		autoBattle=false;
	}

	/**
	 * Same layout as setBuyList, except the second column is 2. The rows are stored in
	 * archiveBuffer.
	 */
	public void setRefineList(byte[] sourceList) {
		this.archiveBuffer = new byte[GameData.listCapacity][3];
		for (int item = 0; item < sourceList.length; item++) {

			this.archiveBuffer[item][0] = (byte) 1;
			this.archiveBuffer[item][1] = (byte) 2;
			this.archiveBuffer[item][2] = sourceList[item];
		}
	}

	/**
	 * Same layout as setBuyList, with the rows stored in effectTable.
	 */
	public void setEquipList(byte[] list) {
		this.effectTable = new byte[GameData.listCapacity][3];
		for (int item = 0; item < list.length; item++) {

			this.effectTable[item][0] = (byte) 1;
			this.effectTable[item][1] = (byte) 0;
			this.effectTable[item][2] = list[item];
		}
	}

	
}
