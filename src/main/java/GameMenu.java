/**
 * Runs the in-game menu screens: an eight-entry main grid, a status page, skills, item use,
 * equipment, save and load slots, a volume control, and a shop with buy and sell lists. Each
 * screen is a method called once per frame with a key code, where 999 means draw only, and its
 * return value tells the caller whether to stay, go back or leave. All state is static and shared
 * between screens. enterMenu or initShop picks a state and resets the cursors, and the next
 * drawMenu or drawShop frame loads that state's sheets. initAll must run first so the item and
 * skill tables exist.
 */
public final class GameMenu {
		/**
		 * Set by key 42 on the status screen. While it is true, drawMenu state 0 records each
		 * further key into cheatKeys until the sequence ends or overflows.
		 */
		public static boolean cheatInputActive = false;
		/**
		 * Holds up to four recorded keys in order. Key 42 refills it with -1, so a sequence
		 * shorter than four never matches the fixed code.
		 */
		public static int[] cheatKeys = new int[4];
		/**
		 * Next write position in cheatKeys. Once it reaches 4, the next recorded key ends input
		 * without any comparison.
		 */
		public static int cheatKeyIndex = 0;
		/**
		 * Selects what drawMenu shows: 0 status, 1 skills, 2 item use, 3 equipment, 5 save, 6
		 * load, 7 volume, 8 a plain fill, 9 the main grid. Any other value draws nothing and
		 * returns -1.
		 */
		public static int menuState;
		/**
		 * The menu state entered for each of the eight main-grid entries, indexed by gridIndex.
		 */
		public static byte[] menuActions;
		/**
		 * Shop screen. 14 and 15 are two-choice pickers. 16 and 18 list the whole eatIds or
		 * toolIds catalogue for buying at full price. 17 and 19 list only owned items, for selling
		 * at half price.
		 */
		public static int shopState;
		/**
		 * Sub-screen flag used by drawCloth (0 slot list, 1 candidate grid). enterMenu, initShop
		 * and initEatList reset it to 0; drawShop never reads it.
		 */
		public static int shopSubState = 0;
		/**
		 * Sprite sheets shared by all screens. Each is loaded by the state that needs it and
		 * released, then nulled, by uninstall or releaseShopImages. A screen draws from whatever
		 * these fields hold at the time.
		 */
		public static ImageCache bgImage;
		public static ImageCache headImage;
		public static ImageCache soundImage;
		public static ImageCache skillImage;
		public static ImageCache shopImage;
		public static ImageCache panelImage;
		public static ImageCache numberImage;
		public static ImageCache numberImage2;
		public static ImageCache itemImage;
		public static ImageCache gmenu2Image;
		/**
		 * Per-player index of the highlighted skill. enterMenu leaves it unchanged and
		 * resetSelection zeroes it, so the skill screen reopens where it was left.
		 */
		public static int[] skillCursors = { 0, 0 };
		/**
		 * Per player: the selection's row within the three visible skill rows (0 to 2). The first
		 * visible skill is skillCursors - skillRows.
		 */
		public static int[] skillRows = { 0, 0 };
		/**
		 * Highlighted main-grid entry, 0 to 7. It indexes both gridLayout and menuActions, and it
		 * survives enterMenu, so the grid keeps its highlight after a sub-screen closes.
		 */
		public static int gridIndex;
		/**
		 * Eight rows, one per grid entry. drawMenu state 9 reads each row as three x,y pairs.
		 */
		public static int[][] gridLayout = new int[][] {
				{ 89, 45, 101, 50, 130, 60 }, { 22, 83, 31, 91, 64, 97 },
				{ 5, 155, 18, 161, 46, 172 }, { 38, 213, 46, 221, 80, 228 },
				{ 110, 235, 119, 244, 152, 254 },
				{ 171, 205, 178, 212, 212, 221 },
				{ 195, 140, 205, 152, 178, 183 },
				{ 161, 67, 169, 72, 203, 83 } };
		/**
		 * Item definitions from item.txt, indexed by item id, which is the line number from 0.
		 * Column 0 of eatItems, toolItems and every shop or equipment list, as well as a player's
		 * equipIds, hold these ids.
		 */
		public static SkillDescription[] items;
		/**
		 * One number per item id, zeroed by loadItems. In this class it is written only by
		 * resetEatFlags.
		 */
		public static int[] itemCounts;
		/**
		 * Rows of two ints for whichever list screen is active, or null when that list is empty.
		 * In the shop a row is {item id, basket quantity}, in equipment {item id, owned count},
		 * and in item use {eatItems slot, unused}. initShop, initClothList and initEatList rebuild
		 * it.
		 */
		public static int[][] currentList;
		/**
		 * Set by enterMenu. The next drawMenu frame loads the state's sheets and clears it, so
		 * loading happens once per entry rather than every frame.
		 */
		public static boolean needsInit = false;
		/**
		 * True while the yes/no trade dialog shows. Up and down are then ignored, and left and
		 * right set purchaseChoice instead of changing a quantity.
		 */
		public static boolean confirmPurchase = false;
		/**
		 * 0 accepts the trade on confirm, 1 closes the dialog and keeps the basket as it is.
		 */
		public static int purchaseChoice = 0;
		/**
		 * Player, 0 or 1, shown on the status and equipment screens. enterMenu, initShop and
		 * resetSelection reset it to 0.
		 */
		public static int selectedPlayer = 0;
		/**
		 * Player shown by drawSkill. When drawSkill is called with a mode other than 2, it
		 * overwrites this with that mode on every call.
		 */
		public static int skillPlayer;
		/**
		 * Its meaning depends on the screen: list index in the shop, equipment slot 0 to 2 in
		 * drawCloth, and save slot 0 to 3 in drawSave.
		 */
		public static int cursorRow;
	    /**
	     * Paired with cursorRow. It is the highlighted window row (0 to 3) in the shop lists, the
	     * panel (0 or 1) in drawSave, the grid cell in drawCloth and drawEat, and the left or
	     * right choice in shop states 14 and 15.
	     */
	    static int cursorCol;
	    /**
	     * drawEat mode: 0 moves over the item grid, and 1 chooses which player receives the
	     * highlighted item.
	     */
	    static int selectMode = 0;
	    /**
	     * Player that drawEat shows and applies items to. initEatList sets it.
	     */
	    static int eatPlayer = 0;
	    /**
	     * Preview totals from updateEquipBonus: [0] sums effect type 7 and [1] effect type 8.
	     * drawCloth adds them to attackBase and defenceBase.
	     */
	    static int[] equipBonus = new int[] { 0, 0 };
	    /**
	     * Set by confirm in drawEat and consumed later in the same call, which applies the item's
	     * effects and clears the flag.
	     */
	    static boolean eatPending = false;
	    /**
	     * 30 slots of {item id, count}, where id -1 marks a free slot. loadItems fills the ids in
	     * file order. The shop, drawEat, resetEatFlags and addItem change the counts.
	     */
	    public static int[][] eatItems;
	    /**
	     * 50 slots of {item id, count}, laid out like eatItems, for equipment items. drawCloth
	     * moves single units between these counts and a player's equipIds.
	     */
	    public static int[][] toolItems;
	    /**
	     * Stat-bar layout: [0] source x, [1] source y of the first bar row, [2] piece width and
	     * step, [3] height and row step between stats, [4] full bar length. A value v out of max
	     * fills v * 63 / max px.
	     */
	    static int[] barParams=new int[]{24,0,5,7,63};
	    /**
	     * The 17 ids listed when buying from state 16. eatIds.length is also the first tool id,
	     * which is why tool sprites subtract 17.
	     */
	    static int[] eatIds=new int[]{0,1,2,3,4,5,6,7,8,9, 10,11, 12, 13, 14,15,16};
	    /**
	     * The 20 ids, 17 to 36, listed when buying from state 18.
	     */
	    static int[] toolIds= new int[]{17,18,19, 20,21,22,23,24,25,26,27,28,29, 30, 31,32,33,34,35,36};
	    /**
	     * Number of skills per player that the drawSkill cursor can reach. loadSkills sets both
	     * entries to 1, and the down key stops at skillCounts - 1.
	     */
	    static int[] skillCounts=new int[]{1,1};
	    /**
	     * skillNames, skillDescLines and skillData are indexed [player][skill] and filled by
	     * loadSkills. skillData rows are {type, energy cost, heal percent, fourth field}, and the
	     * fourth field is not read in this class.
	     */
	    static String[][] skillNames;
	    static String[][][] skillDescLines;
	    static int[][][] skillData;

	    /**
	     * Must run before any screen. It builds menuActions, creates both inventory tables with
	     * every slot free (-1) and empty, then loads items and skills.
	     */
	    public static void initAll() {
	        // Grid entry k opens menuActions[k]. Entries 4 to 7 map to states 5 to 8, so state 4
	        // is never opened from the grid.
	        menuActions = new byte[] { 0, 1, 2, 3, 5, 6, 7, 8 };
	        eatItems = new int[30][2];
	        toolItems = new int[50][2];
	        for (int i = 0; i < eatItems.length; ++i) {
	            eatItems[i][0] = -1;
	            eatItems[i][1] = 0;
	        }
	        for (int i = 0; i < toolItems.length; ++i) {
	            toolItems[i][0] = -1;
	            toolItems[i][1] = 0;
	        }
	        // loadItems claims the first slot whose id is -1 for each item, so the fills above
	        // must come first. loadSkills does not depend on them.
	        loadItems();
	        loadSkills();
	    }

	    /**
	     * Zeroes both players' skill cursor and visible row and selects player 0. Unlike
	     * enterMenu, it leaves the shared cursorRow and cursorCol alone.
	     */
	    public static void resetSelection() {
	        for (int i = 0; i < skillCursors.length; ++i) {
	            skillCursors[i] = 0;
	        }
	        for (int i = 0; i < skillRows.length; ++i) {
	            skillRows[i] = 0;
	        }
	        selectedPlayer = 0;
	    }

	    /**
	     * Releases and nulls every sprite sheet this class holds and skips those already null, so
	     * a second call does nothing.
	     */
	    public static void uninstall() {
	        TextUtil.printLine("MoonBox.uninstall()");
	        if (bgImage != null) {
	            bgImage.release();
	            bgImage = null;
	        }
	        if (panelImage != null) {
	            panelImage.release();
	            panelImage = null;
	        }
	        if (shopImage != null) {
	            shopImage.release();
	            shopImage = null;
	        }
	        if (numberImage != null) {
	            numberImage.release();
	            numberImage = null;
	        }
	        if (itemImage != null) {
	            itemImage.release();
	            itemImage = null;
	        }
	        if (headImage != null) {
	            headImage.release();
	            headImage = null;
	        }
	        if (soundImage != null) {
	            soundImage.release();
	            soundImage = null;
	        }
	        if (skillImage != null) {
	            skillImage.release();
	            skillImage = null;
	        }
	        if (gmenu2Image != null) {
	            gmenu2Image.release();
	            gmenu2Image = null;
	        }
	        if (numberImage2 != null) {
	            numberImage2.release();
	            numberImage2 = null;
	        }
	    }

	    /**
	     * Switches drawMenu to state. It frees all sheets now, sets needsInit so the next frame
	     * loads the new state's sheets, and resets the shared cursors and player choices.
	     * gridIndex and the skill cursors are kept.
	     */
	    public static void enterMenu(int state) {
	        needsInit = true;
	        uninstall();
	        menuState = state;
	        shopSubState = 0;
	        GameMenu.cursorRow = 0;
	        cursorCol = 0;
	        selectedPlayer = 0;
	        skillPlayer = 0;
	    }

	    /**
	     * Sets every owned count in both tables to zero, then gives eatItems slots 2, 7 and 8 one
	     * unit each and sets itemCounts 2, 7 and 8 to 1. The same three numbers serve as slot
	     * numbers in one table and as item ids in the other.
	     */
	    public static void resetEatFlags() {
	        for (int i = 0; i < eatItems.length; ++i) {
	            eatItems[i][1] = 0;
	        }
	        for (int i = 0; i < toolItems.length; ++i) {
	            toolItems[i][1] = 0;
	        }
	        eatItems[2][1] = 1;
	        eatItems[7][1] = 1;
	        eatItems[8][1] = 1;
	        itemCounts[2] = 1;
	        itemCounts[7] = 1;
	        itemCounts[8] = 1;
	    }

	    /**
	     * Frees only the five sheets the shop draws with (panel, background, shop, digits, item)
	     * and leaves the others loaded.
	     */
	    public static void releaseShopImages() {
	        TextUtil.printLine(" Games.uniShopPic()");
	        if (panelImage != null) {
	            panelImage.release();
	            panelImage = null;
	        }
	        if (bgImage != null) {
	            bgImage.release();
	            bgImage = null;
	        }
	        if (shopImage != null) {
	            shopImage.release();
	            shopImage = null;
	        }
	        if (numberImage != null) {
	            numberImage.release();
	            numberImage = null;
	        }
	        if (itemImage != null) {
	            itemImage.release();
	            itemImage = null;
	        }
	    }

	    /**
	     * Enters the shop state and resets the trade dialog and cursors. States 14 and 15 reload
	     * the four shared shop sheets. States 16 to 19 load only the item sheet and rebuild
	     * currentList, so a picker state must have loaded the rest. An exception is logged and
	     * keeps the fields set so far.
	     */
	    public static void initShop(int state) {
	        TextUtil.printLine(new StringBuffer().append("InitShop---------------------- =").append(state).toString());
	        try {
	            shopState = state;
	            confirmPurchase = false;
	            purchaseChoice = 0;
	            GameMenu.cursorRow = 0;
	            cursorCol = 0;
	            switch (shopState) {
	                case 14:
	                case 15: {
	                    releaseShopImages();
	                    panelImage = new ImageCache("/kuang2.png");
	                    bgImage = new ImageCache("/gmenuback.png");
	                    shopImage = new ImageCache("/shop.png");
	                    numberImage = new ImageCache("/shuzi0.png");
	                    break;
	                }
	                case 16: {
	                    if (itemImage != null) {
	                        itemImage.release();
	                        itemImage = null;
	                    }
	                    itemImage = new ImageCache("/eat.png");
	                    // Buy lists start with the whole catalogue and a basket quantity of 0 in
	                    // column 1.
	                    GameMenu.currentList = new int[eatIds.length][2];
	                    for (int i = 0; i < eatIds.length; ++i) {
	                        currentList[i][0] = eatIds[i];
	                        GameMenu.currentList[i][1] = 0;
	                    }
	                    break;
	                }
	                case 17: {
	                    if (itemImage != null) {
	                        itemImage.release();
	                        itemImage = null;
	                    }
	                    itemImage = new ImageCache("/eat.png");
	                    // Sell lists are built in two passes. The first counts owned slots so
	                    // currentList is exactly that size, or null when nothing is owned. The
	                    // second copies the item ids, not the slot numbers, in slot order.
	                    int count = 0;
	                    for (int i = 0; i < eatItems.length; ++i) {
	                        if (eatItems[i][1] <= 0) continue;
	                        ++count;
	                    }
	                    if (count > 0) {
	                        GameMenu.currentList = new int[count][2];
	                    } else {
	                        GameMenu.currentList = null;
	                    }
	                    int row = 0;
	                    for (int i = 0; i < eatItems.length; ++i) {
	                        if (eatItems[i][1] <= 0) continue;
	                        currentList[row][0] = eatItems[i][0];
	                        GameMenu.currentList[row][1] = 0;
	                        ++row;
	                    }
	                    break;
	                }
	                case 18: {
	                    if (itemImage != null) {
	                        itemImage.release();
	                        itemImage = null;
	                    }
	                    itemImage = new ImageCache("/tool.png");
	                    GameMenu.currentList = new int[toolIds.length][2];
	                    for (int i = 0; i < toolIds.length; ++i) {
	                        currentList[i][0] = toolIds[i];
	                        GameMenu.currentList[i][1] = 0;
	                    }
	                    break;
	                }
	                case 19: {
	                    if (itemImage != null) {
	                        itemImage.release();
	                        itemImage = null;
	                    }
	                    itemImage = new ImageCache("/tool.png");
	                    int count = 0;
	                    for (int i = 0; i < toolItems.length; ++i) {
	                        // A tool slot is kept only when its id is a valid items index and its
	                        // count is positive. The same test is repeated in the copy pass so
	                        // both passes agree on the size.
	                        if (toolItems[i][0] < 0 || toolItems[i][0] >= items.length || toolItems[i][1] <= 0) continue;
	                        ++count;
	                    }
	                    if (count > 0) {
	                        GameMenu.currentList = new int[count][2];
	                    } else {
	                        GameMenu.currentList = null;
	                    }
	                    int row = 0;
	                    for (int i = 0; i < toolItems.length; ++i) {
	                        if (toolItems[i][0] < 0 || toolItems[i][0] >= items.length || toolItems[i][1] <= 0) continue;
	                        currentList[row][0] = toolItems[i][0];
	                        GameMenu.currentList[row][1] = 0;
	                        ++row;
	                    }
	                    break;
	                }
	            }
	            // Reset after the switch so every shop state starts with a cleared sub-state and
	            // player choice.
	            shopSubState = 0;
	            selectedPlayer = 0;
	            skillPlayer = 0;
	        } catch (Exception exception) {
	            TextUtil.printLine("Start MoonBox InitShop ERROR ");
	        }
	    }

	    /**
	     * Draws the current shop state for player and handles one key, where 999 draws only.
	     * Returns 1 when the shop should close, after back or a completed trade, and -1 otherwise.
	     * An exception is logged and also yields -1.
	     */
	    public static int drawShop(Player2 player, int key) {
	            try {
	                GameScreen.softkeyCode = 13;
	                switch (shopState) {
	                    case 14:
	                    case 15: {
	                        // Picker dialog: the frame, a cursor at +16 or +78 following
	                        // cursorCol, and two labels.
	                        TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - panelImage.getWidth()) / 2, (GameScreen.screenHeight - 82) / 2, 0, 0, panelImage.getWidth(), 82);
	                        TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - panelImage.getWidth()) / 2 + (GameMenu.cursorCol == 0 ? 16 : 78), (GameScreen.screenHeight - 82) / 2 + 33, 1, 82, 15, 15);
	                        TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - panelImage.getWidth()) / 2 + 34, (GameScreen.screenHeight - 82) / 2 + 35, 16, 82, 26, 13);
	                        TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - panelImage.getWidth()) / 2 + 97, (GameScreen.screenHeight - 82) / 2 + 35, 42, 82, 26, 13);
	                        if (key == 999) break;
	                        // Left and right only move the picker cursor. Confirm maps state 14 to
	                        // 16 or 17, and state 15 to 18 or 19, by cursorCol; back returns 1.
	                        switch (key) {
	                            case 3:
	                            case 52: {
	                                GameMenu.cursorCol = 0;
	                                break;
	                            }
	                            case 4:
	                            case 54: {
	                                GameMenu.cursorCol = 1;
	                                break;
	                            }
	                            case 5:
	                            case 6:
	                            case 53: {
	                                if (shopState == 14) {
	                                    if (GameMenu.cursorCol == 0) {
	                                        GameMenu.initShop(16);
	                                        break;
	                                    }
	                                    GameMenu.initShop(17);
	                                    break;
	                                }
	                                if (GameMenu.cursorCol == 0) {
	                                    GameMenu.initShop(18);
	                                    break;
	                                }
	                                GameMenu.initShop(19);
	                                break;
	                            }
	                            case 7: {
	                                return 1;
	                            }
	                        }
	                        // Every key except back ends the frame with -1, including confirm
	                        // after initShop has already switched state.
	                        return -1;
	                    }
	                    case 16:
	                    case 17:
	                    case 18:
	                    case 19: {
	                        // priceDivisor halves the shown and paid value in the sell states 17 and 19.
	                        // States 16 and 18 charge full price.
	                        int priceDivisor = 1;
	                        if (shopState == 17 || shopState == 19) {
	                            priceDivisor = 2;
	                        }
	                        TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                        // shopState % 2 picks the title strip: the even buy states 16 and 18
	                        // use source row 0, and the odd sell states 17 and 19 use row 21.
	                        TextUtil.drawSprite(shopImage, (GameScreen.screenWidth - 49) / 2, 16, 0, shopState % 2 * 21, 49, 21);
	                        TextUtil.drawSprite(shopImage, (GameScreen.screenWidth - 54) / 2, 40, 0, 42, 54, 3);
	                        int basketTotal = 0;
	                        for (int i = 0; i < 20; ++i) {
	                            TextUtil.drawSprite(shopImage, 40 + i * 8, 71, 13, 68, 8, 2);
	                        }
	                        TextUtil.drawSprite(shopImage, 60, 55, 0, 68, 13, 16);
	                        // The player's money is drawn on the left. The basket total, divided
	                        // in sell states, is drawn on the right further down.
	                        TextUtil.drawNumber(numberImage, player.money, 77, 59, 0, 0, 6, 8);
	                        TextUtil.drawSprite(shopImage, 71, 75, 24, 45, 23, 11);
	                        TextUtil.drawSprite(shopImage, 111, 75, 24, 56, 23, 11);
	                        TextUtil.drawSprite(shopImage, 155, 75, 1, 45 + shopState % 2 * 11, 23, 11);
	                        int rowCount = 0;
	                        // With a null list only the header, separator and money are drawn, and
	                        // basketTotal stays 0.
	                        if (GameMenu.currentList != null) {
	                            // At most four rows are visible. rowCount also caps the window row
	                            // on the down key.
	                            rowCount = Math.min(currentList.length, 4);
	                            basketTotal = 0;
	                            for (int i = 0; i < currentList.length; ++i) {
	                                if (GameMenu.currentList[i][1] <= 0) continue;
	                                // basketTotal is the basket at full price, recomputed every frame.
	                                // Price 30 times quantity 3 gives 90, which is shown as 45
	                                // when selling. The right-key checks below use this frame's
	                                // value.
	                                basketTotal += items[currentList[i][0]].price * currentList[i][1];
	                            }
	                            // A sign sprite chosen by the state's parity comes before the
	                            // total. Rows and total divide separately: price 15 with quantity
	                            // 3 shows 7 per unit but 45 / 2 = 22 in total, and 22 is what the
	                            // sale pays.
	                            TextUtil.drawSprite(numberImage, 151, 59, shopState % 2 == 0 ? 66 : 60, 0, 6, 8);
	                            TextUtil.drawNumber(numberImage, basketTotal / priceDivisor, 158, 59, 0, 0, 6, 8);
	                            // Row i shows list entry cursorRow - cursorCol + i. For example,
	                            // cursorRow 6 and cursorCol 3 draw entries 3 to 6, with the
	                            // highlight on the last row.
	                            for (int i = 0; i < rowCount; ++i) {
	                                if (GameMenu.cursorCol == i) {
	                                    // The highlighted row gets a red border and green fills,
	                                    // and the other rows get black and brown fills.
	                                    TextUtil.fillRect(36, 91 + i * 28 - 1, 28, 28, 0xFF0000);
	                                }
	                                TextUtil.fillRect(37, 91 + i * 28, 26, 26, 0x996600);
	                                TextUtil.fillRect(146, 70 + i * 28 + 23, 38, 13, 0x996600);
	                                if (GameMenu.cursorCol == i) {
	                                    TextUtil.fillRect(38, 91 + i * 28 + 1, 24, 24, 0xA5E305);
	                                    TextUtil.fillRect(147, 71 + i * 28 + 23, 36, 11, 0xA5E305);
	                                } else {
	                                    TextUtil.fillRect(38, 91 + i * 28 + 1, 24, 24, 0);
	                                    TextUtil.fillRect(147, 71 + i * 28 + 23, 36, 11, 0xA78F4F);
	                                }
	                                // Row i of the four-row window shows list entry cursorRow -
	                                // cursorCol + i. Tool sprites in tool.png start at the first
	                                // tool id, so states 18 and 19 (shopState / 2 == 9) subtract
	                                // eatIds.length. For example, id 20 gives (20 - 17) * 24 = x
	                                // 72.
	                                TextUtil.drawSprite(itemImage, 38, 91 + i * 28 + 1, (currentList[GameMenu.cursorRow - GameMenu.cursorCol + i][0] - eatIds.length * (shopState / 2 == 9 ? 1 : 0)) * 24, 0, 24, 24);
	                                TextUtil.drawSprite(shopImage, 66, 68 + i * 28 + 23, 0, 68, 13, 16);
	                                // Unit price, halved in sell states and rounded down. It is
	                                // followed by the owned count and the basket quantity.
	                                TextUtil.drawNumber(numberImage, items[currentList[GameMenu.cursorRow - GameMenu.cursorCol + i][0]].price / priceDivisor, 82, 72 + i * 28 + 23, 0, 0, 6, 8);
	                                int owned = 0;
	                                // The owned count beside each row comes from toolItems in the
	                                // tool states and from eatItems in the food states. It is 0
	                                // when no slot matches.
	                                if (shopState != 16 && shopState != 17) {
	                                    for (int j = 0; j < toolItems.length; ++j) {
	                                        if (toolItems[j][0] != currentList[GameMenu.cursorRow - GameMenu.cursorCol + i][0]) continue;
	                                        owned = toolItems[j][1];
	                                        break;
	                                    }
	                                } else {
	                                    for (int j = 0; j < eatItems.length; ++j) {
	                                        if (eatItems[j][0] != currentList[GameMenu.cursorRow - GameMenu.cursorCol + i][0]) continue;
	                                        owned = eatItems[j][1];
	                                        break;
	                                    }
	                                }
	                                TextUtil.drawNumber(numberImage, owned, 119, 72 + i * 28 + 23, 0, 0, 6, 8);
	                                // The two small markers beside the quantity appear only on the
	                                // highlighted row, where left and right change it.
	                                if (GameMenu.cursorCol == i) {
	                                    TextUtil.drawSprite(shopImage, 149, 72 + i * 28 + 23, 47, 45, 4, 8);
	                                    TextUtil.drawSprite(shopImage, 177, 72 + i * 28 + 23, 47, 53, 4, 8);
	                                }
	                                TextUtil.drawNumber(numberImage, currentList[GameMenu.cursorRow - GameMenu.cursorCol + i][1], 160, 72 + i * 28 + 23, 0, 0, 6, 8);
	                            }
	                            if (currentList.length > 4) {
	                                // The track height is rowCount * 28 trimmed to a multiple of
	                                // the list length, and the thumb height is rowCount * 28 /
	                                // length. With 17 entries: track 112 - 112 % 17 = 102, thumb
	                                // 6, and cursorRow 16 puts the thumb 96 px down.
	                                TextUtil.fillRect(197, 91, 6, rowCount * 28 - rowCount * 28 % currentList.length, 0x996600);
	                                TextUtil.fillRect(198, 92, 4, rowCount * 28 - rowCount * 28 % currentList.length - 2, 0);
	                                TextUtil.fillRect(198, 92 + GameMenu.cursorRow * (rowCount * 28 / currentList.length), 4, rowCount * 28 / currentList.length, 0x996600);
	                                TextUtil.fillRect(198, 93 + GameMenu.cursorRow * (rowCount * 28 / currentList.length), 4, rowCount * 28 / currentList.length - 2, 0xA5E305);
	                            }
	                            // The description box shows the wrapped lines of the item at
	                            // cursorRow, the list index rather than the window row.
	                            TextUtil.fillRect((GameScreen.screenWidth - 173) / 2 + 2 - 10, 207, 191, 78, 0x9E6C04);
	                            TextUtil.fillRect((GameScreen.screenWidth - 173) / 2 + 3 - 10, 208, 189, 76, 0);
	                            for (int i = 0; i < items[currentList[GameMenu.cursorRow][0]].lines.length; ++i) {
	                                TextUtil.drawTextAligned(0xFFFFFF, items[currentList[GameMenu.cursorRow][0]].lines[i], (GameScreen.screenWidth - 173) / 2 + 5 - 10, 211 + i * TextUtil.fontHeight, 20);
	                            }
	                            // The trade dialog draws over the list with a question and two
	                            // answers. Its cursor sits at +19 for purchaseChoice 0 and at +91
	                            // for 1.
	                            if (confirmPurchase) {
	                                TextUtil.drawSprite(shopImage, 111, 75, 24, 56, 23, 11);
	                                TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - panelImage.getWidth()) / 2, (GameScreen.screenHeight - 82) / 2, 0, 0, panelImage.getWidth(), 82);
	                                TextUtil.drawTextAligned(0xFFFFFF, "\u662f\u5426\u4ea4\u6613", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 10, 33);
	                                TextUtil.drawTextAligned(0xFFFFFF, "\u662f", (GameScreen.screenWidth - panelImage.getWidth()) / 2 + 50, GameScreen.screenHeight / 2 + 20, 33);
	                                TextUtil.drawTextAligned(0xFFFFFF, "\u5426", (GameScreen.screenWidth - panelImage.getWidth()) / 2 + 113, GameScreen.screenHeight / 2 + 20, 33);
	                                TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - panelImage.getWidth()) / 2 + (purchaseChoice == 0 ? 19 : 91), GameScreen.screenHeight / 2 + 2, 1, 82, 15, 15);
	                            }
	                        }
	                        if (key == 999) break;
	                        switch (key) {
	                            case 1:
	                            case 50: {
	                                if (confirmPurchase) break;
	                                // Up moves the list index and the window row together, each
	                                // clamped at 0, so the list scrolls only once the window row
	                                // is already 0.
	                                GameMenu.cursorRow = Math.max(0, GameMenu.cursorRow - 1);
	                                GameMenu.cursorCol = Math.max(0, GameMenu.cursorCol - 1);
	                                break;
	                            }
	                            case 2:
	                            case 56: {
	                                if (confirmPurchase) break;
	                                // Down clamps the row to the last entry and the window
	                                // position to rowCount - 1 (at most 3). Past the fourth row the
	                                // window scrolls instead of the highlight moving.
	                                GameMenu.cursorRow = Math.min(currentList.length - 1, GameMenu.cursorRow + 1);
	                                GameMenu.cursorCol = Math.min(rowCount - 1, GameMenu.cursorCol + 1);
	                                break;
	                            }
	                            case 3:
	                            case 52: {
	                                if (confirmPurchase) {
	                                    purchaseChoice = 0;
	                                    break;
	                                }
	                                // Left lowers the highlighted basket quantity, not below 0.
	                                // Inside the dialog it selects answer 0 instead.
	                                currentList[GameMenu.cursorRow][1] = Math.max(0, currentList[GameMenu.cursorRow][1] - 1);
	                                break;
	                            }
	                            case 4:
	                            case 54: {
	                                if (confirmPurchase) {
	                                    purchaseChoice = 1;
	                                    break;
	                                }
	                                // Right raises the quantity by one. Buy states allow this only
	                                // while money minus the current basket still covers one more
	                                // unit, and they cap the quantity at 99 minus the owned count.
	                                // Sell states cap it at the owned count.
	                                switch (shopState) {
	                                    case 16: {
	                                        int owned = 0;
	                                        for (int i = 0; i < eatItems.length; ++i) {
	                                            if (eatItems[i][0] != currentList[GameMenu.cursorRow][0]) continue;
	                                            owned = eatItems[i][1];
	                                            break;
	                                        }
	                                        // For example, money 100, basket 80 and price 30 give
	                                        // (100 - 80) / 30 = 0, so nothing is added. At price
	                                        // 20 the result is 1 and the quantity grows.
	                                        int affordable = (player.money - basketTotal) / items[currentList[GameMenu.cursorRow][0]].price;
	                                        if (affordable <= 0) break;
	                                        // With 97 owned the basket can hold at most 2, so the
	                                        // owned total never passes 99 through a purchase.
	                                        currentList[GameMenu.cursorRow][1] = Math.min(99 - owned, currentList[GameMenu.cursorRow][1] + 1);
	                                        break;
	                                    }
	                                    case 17: {
	                                        int owned = 0;
	                                        for (int i = 0; i < eatItems.length; ++i) {
	                                            if (eatItems[i][0] != currentList[GameMenu.cursorRow][0]) continue;
	                                            owned = eatItems[i][1];
	                                            break;
	                                        }
	                                        // Selling cannot queue more than the matching slot
	                                        // holds. An id with no matching slot gives a cap of 0.
	                                        currentList[GameMenu.cursorRow][1] = Math.min(owned, currentList[GameMenu.cursorRow][1] + 1);
	                                        break;
	                                    }
	                                    case 18: {
	                                        int owned = 0;
	                                        for (int i = 0; i < toolItems.length; ++i) {
	                                            if (toolItems[i][0] != currentList[GameMenu.cursorRow][0]) continue;
	                                            owned = toolItems[i][1];
	                                            break;
	                                        }
	                                        int affordable = (player.money - basketTotal) / items[currentList[GameMenu.cursorRow][0]].price;
	                                        if (affordable <= 0) break;
	                                        currentList[GameMenu.cursorRow][1] = Math.min(99 - owned, currentList[GameMenu.cursorRow][1] + 1);
	                                        break;
	                                    }
	                                    case 19: {
	                                        int owned = 0;
	                                        for (int i = 0; i < toolItems.length; ++i) {
	                                            if (toolItems[i][0] != currentList[GameMenu.cursorRow][0]) continue;
	                                            owned = toolItems[i][1];
	                                            break;
	                                        }
	                                        currentList[GameMenu.cursorRow][1] = Math.min(owned, currentList[GameMenu.cursorRow][1] + 1);
	                                        break;
	                                    }
	                                }
	                                break;
	                            }
	                            case 5:
	                            case 6:
	                            case 53: {
	                                // Confirm is two-step in every list state. With a non-empty
	                                // basket the first press opens the dialog, and a later press
	                                // acts on purchaseChoice. An empty basket makes confirm do
	                                // nothing.
	                                switch (shopState) {
	                                    case 16: {
	                                        if (!confirmPurchase && basketTotal != 0) {
	                                            confirmPurchase = true;
	                                            break;
	                                        }
	                                        if (!confirmPurchase) break;
	                                        switch (purchaseChoice) {
	                                            case 0: {
	                                                // Accepting adds each row's quantity to every slot
	                                                // holding that id, so rows at quantity 0 change
	                                                // nothing. The full basket price is then paid and
	                                                // the shop closes with 1.
	                                                for (int i = 0; i < currentList.length; ++i) {
	                                                    for (int j = 0; j < eatItems.length; ++j) {
	                                                        if (eatItems[j][0] != currentList[i][0]) continue;
	                                                        eatItems[j][1] += currentList[i][1];
	                                                    }
	                                                }
	                                                player.money -= basketTotal;
	                                                return 1;
	                                            }
	                                            // Declining closes the dialog and keeps every basket
	                                            // quantity, so the player can adjust and confirm
	                                            // again.
	                                            case 1: {
	                                                confirmPurchase = false;
	                                                purchaseChoice = 0;
	                                            }
	                                        }
	                                        break;
	                                    }
	                                    case 17: {
	                                        if (!confirmPurchase && basketTotal != 0) {
	                                            confirmPurchase = true;
	                                            break;
	                                        }
	                                        if (!confirmPurchase) break;
	                                        switch (purchaseChoice) {
	                                            case 0: {
	                                                // Selling subtracts each row's quantity from the
	                                                // matching slots and pays half the full-price total,
	                                                // rounded down.
	                                                for (int i = 0; i < currentList.length; ++i) {
	                                                    for (int j = 0; j < eatItems.length; ++j) {
	                                                        if (eatItems[j][0] != currentList[i][0]) continue;
	                                                        eatItems[j][1] -= currentList[i][1];
	                                                    }
	                                                }
	                                                // For example, a full-price basket of 90 pays 45,
	                                                // and a basket of 91 also pays 45.
	                                                player.money += basketTotal / priceDivisor;
	                                                return 1;
	                                            }
	                                            case 1: {
	                                                confirmPurchase = false;
	                                                purchaseChoice = 0;
	                                            }
	                                        }
	                                        break;
	                                    }
	                                    case 18: {
	                                        if (!confirmPurchase && basketTotal != 0) {
	                                            confirmPurchase = true;
	                                            break;
	                                        }
	                                        if (!confirmPurchase) break;
	                                        switch (purchaseChoice) {
	                                            case 0: {
	                                                // Tool purchases add to toolItems in the same way
	                                                // that state 16 adds to eatItems.
	                                                for (int i = 0; i < currentList.length; ++i) {
	                                                    for (int j = 0; j < toolItems.length; ++j) {
	                                                        if (toolItems[j][0] != currentList[i][0]) continue;
	                                                        toolItems[j][1] += currentList[i][1];
	                                                    }
	                                                }
	                                                player.money -= basketTotal;
	                                                return 1;
	                                            }
	                                            case 1: {
	                                                confirmPurchase = false;
	                                                purchaseChoice = 0;
	                                            }
	                                        }
	                                        break;
	                                    }
	                                    case 19: {
	                                        if (!confirmPurchase && basketTotal != 0) {
	                                            confirmPurchase = true;
	                                            break;
	                                        }
	                                        if (!confirmPurchase) break;
	                                        switch (purchaseChoice) {
	                                            case 0: {
	                                                for (int i = 0; i < currentList.length; ++i) {
	                                                    for (int j = 0; j < toolItems.length; ++j) {
	                                                        if (toolItems[j][0] != currentList[i][0]) continue;
	                                                        toolItems[j][1] -= currentList[i][1];
	                                                    }
	                                                }
	                                                player.money += basketTotal / priceDivisor;
	                                                return 1;
	                                            }
	                                            case 1: {
	                                                confirmPurchase = false;
	                                                purchaseChoice = 0;
	                                            }
	                                        }
	                                        break;
	                                    }
	                                }
	                                break;
	                            }
	                            // Back closes the shop at once, even while the dialog is open,
	                            // without applying the basket.
	                            case 7: {
	                                return 1;
	                            }
	                        }
	                        break;
	                    }
	                }
	            } catch (Exception exception) {
	                // Errors are logged with the shop state and not rethrown, and the method then
	                // returns -1.
	                TextUtil.printLine(new StringBuffer().append("DrawShop Error: shopState=").append(shopState).toString());
	                TextUtil.printInt(TextUtil.errorCount);
	                exception.printStackTrace();
	            }
	        return -1;
	    }

	    /**
	     * Draws the current menuState and handles one key. Returns 1 when back is pressed on the
	     * main grid, 3 when a load slot is chosen, 2 from state 8, and -1 otherwise, also after a
	     * logged exception. Sub-screens return to the grid through enterMenu(9).
	     */
	    public static int drawMenu(Player2[] playerArray, int key) {
	        try {
	            switch (menuState) {
	                case 0: {
	                    // Sheets load once per entry; enterMenu has already freed the previous
	                    // state's sheets.
	                    if (needsInit) {
	                        needsInit = false;
	                        bgImage = new ImageCache("/gmenuback.png");
	                        headImage = new ImageCache("/playerhead.png");
	                        panelImage = new ImageCache("/gmenu2.png");
	                    }
	                    GameScreen.softkeyCode = 93;
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - 53) / 2, 17, 0, 0, 53, 21);
	                    // The portrait strip holds one 42-px face per player, chosen by
	                    // selectedPlayer.
	                    TextUtil.drawSprite(headImage, 39, 63, 29 + selectedPlayer * 42, 17, 42, 42);
	                    // An arrow that shifts by 0, 2 or 4 px, changing every two frames, appears
	                    // only when player 1 is initialized.
	                    if (playerArray[1].initialized) {
	                        TextUtil.drawArrow(81 + GameScreen.frameCounter / 2 % 3 * 2, 81, 1, 0x996600);
	                    }
	                    TextUtil.drawTextTop(0, playerArray[selectedPlayer].playerName, 93, 67);
	                    TextUtil.drawSprite(headImage, 93, 95, 0, 60, 13, 9);
	                    // The level is stored from 0 and shown from 1.
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].level + 1, 108, 93, 73, 68, 6, 11);
	                    TextUtil.drawSprite(panelImage, 140, 80, 53, 86, 13, 16);
	                    // Money is always read from player 0, whichever player is selected.
	                    TextUtil.drawNumber(headImage, playerArray[0].money, 161, 83, 73, 68, 6, 11);
	                    for (int i = 0; i < 20; ++i) {
	                        TextUtil.drawSprite(headImage, 40 + i * 8, 112, 121, 95, 8, 4);
	                    }
	                    // Five stat rows 30 px apart, each with a frame and a label. Each label is
	                    // cut 12 px further down the label column.
	                    for (int i = 0; i < 5; ++i) {
	                        TextUtil.drawSprite(headImage, 48, 126 + 30 * i, 29, 0, 102, 17);
	                        TextUtil.drawSprite(headImage, 53, 128 + 30 * i, 0, 0 + 12 * i, 24, 12);
	                    }
	                    // Bars are drawn as whole 5-px pieces, then one piece cut to the
	                    // remainder. Blood 50 of 100 gives 31 px: six pieces up to x 113, plus a
	                    // 1-px piece. A zero maxBlood throws, and the catch skips the rest of the
	                    // frame.
	                    int bloodBar = playerArray[selectedPlayer].blood * barParams[4] / playerArray[selectedPlayer].maxBlood;
	                    for (int i = 0; i < bloodBar / barParams[2]; ++i) {
	                        TextUtil.drawSprite(headImage, 83 + i * barParams[2], 133, barParams[0], barParams[1]+barParams[3] * 0, barParams[2], barParams[3]);
	                    }
	                    // At full blood an extra whole piece is drawn at x 141, over the end of
	                    // the bar.
	                    if (playerArray[selectedPlayer].maxBlood == playerArray[selectedPlayer].blood) {
	                        TextUtil.drawSprite(headImage, 147 - 6, 133, barParams[0], barParams[1]+barParams[3] * 0, barParams[2], barParams[3]);
	                    }
	                    TextUtil.drawSprite(headImage, 83 + bloodBar / barParams[2] * barParams[2], 133, barParams[0], barParams[1], bloodBar % barParams[2], barParams[3]);
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].blood, 153, 132, 73, 60, 6, 8);
	                    TextUtil.drawSprite(headImage, 173, 131, 133, 59, 5, 10);
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].maxBlood, 180, 132, 73, 60, 6, 8);
	                    int energyBar = playerArray[selectedPlayer].energy * barParams[4] / playerArray[selectedPlayer].maxEnergy;
	                    for (int i = 0; i < energyBar / barParams[2]; ++i) {
	                        TextUtil.drawSprite(headImage, 83 + i * barParams[2], 163, barParams[0], barParams[1] + barParams[3] * 1, barParams[2], barParams[3]);
	                    }
	                    TextUtil.drawSprite(headImage, 83 + energyBar / barParams[2] * barParams[2], 163, barParams[0],barParams[1] + barParams[3] * 1, energyBar % barParams[2], barParams[3]);
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].energy, 153, 162, 73, 60, 6, 8);
	                    TextUtil.drawSprite(headImage, 173, 161, 133, 59, 5, 10);
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].maxEnergy, 180, 162, 73, 60, 6, 8);
	                    // Attack and defence scale against a fixed 999, so 999 fills the bar and
	                    // 500 gives 500 * 63 / 999 = 31 px.
	                    int attackBar = playerArray[selectedPlayer].totalAttack * barParams[4] / 999;
	                    for (int i = 0; i < attackBar / barParams[2]; ++i) {
	                        TextUtil.drawSprite(headImage, 83 + i * barParams[2], 193, barParams[0],  barParams[1]+barParams[3] * 2, barParams[2], barParams[3]);
	                    }
	                    TextUtil.drawSprite(headImage, 83 + attackBar / barParams[2] * barParams[2], 193, barParams[0],  barParams[1]+barParams[3] * 2, attackBar % barParams[2], barParams[3]);
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].totalAttack, 153, 192, 73, 60, 6, 8);
	                    int defenceBar = playerArray[selectedPlayer].totalDefence * barParams[4] / 999;
	                    for (int i = 0; i < defenceBar / barParams[2]; ++i) {
	                        TextUtil.drawSprite(headImage, 83 + i * barParams[2], 223, barParams[0],  barParams[1]+barParams[3] * 3, barParams[2], barParams[3]);
	                    }
	                    TextUtil.drawSprite(headImage, 83 + defenceBar / barParams[2] * barParams[2], 223, barParams[0],  barParams[1]+barParams[3] * 3, defenceBar % barParams[2], barParams[3]);
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].totalDefence, 153, 222, 73, 60, 6, 8);
	                    // Experience scales against updateExp. Only the current amount is printed,
	                    // with no maximum beside it.
	                    int expBar = playerArray[selectedPlayer].expPool * barParams[4] / playerArray[selectedPlayer].updateExp;
	                    for (int i = 0; i < expBar / barParams[2]; ++i) {
	                        TextUtil.drawSprite(headImage, 83 + i * barParams[2], 253, barParams[0],  barParams[1]+barParams[3] * 4, barParams[2], barParams[3]);
	                    }
	                    TextUtil.drawSprite(headImage, 83 + expBar / barParams[2] * barParams[2], 253, barParams[0],  barParams[1]+barParams[3] * 4, expBar % barParams[2], barParams[3]);
	                    TextUtil.drawNumber(headImage, playerArray[selectedPlayer].expPool, 153, 252, 73, 60, 6, 8);
	                    // From here on the frame handles key; 999 returns after drawing.
	                    if (key == 999) return -1;
	                    switch (key) {
	                        case 3:
	                        case 4:
	                        case 52:
	                        case 54: {
	                            // Switching players needs player 1 initialized, and either
	                            // horizontal key toggles between 0 and 1.
	                            if (!playerArray[1].initialized) break;
	                            if (selectedPlayer == 0) {
	                                selectedPlayer = 1;
	                                break;
	                            }
	                            selectedPlayer = 0;
	                            break;
	                        }
	                        case 7: {
	                            GameMenu.enterMenu(9);
	                            break;
	                        }
	                        // ends key-sequence input and checks the collected keys
	                        case 35: {
	                            // Acts only while input is active. All four recorded keys must
	                            // equal the fixed code in order, and a match calls toggleCheat(0)
	                            // on player 0. Input stops whether or not the keys matched.
	                            if (!cheatInputActive) break;
	                            cheatInputActive = false;
	                            boolean matched = true;
	                            int[] cheatCode = new int[]{54, 51, 53, 57};
	                            for (int i = 0; i < cheatKeys.length; ++i) {
	                                if (cheatCode[i] == cheatKeys[i]) continue;
	                                matched = false;
	                                break;
	                            }
	                            if (!matched) break;
	                            playerArray[0].toggleCheat(0);
	                            break;
	                        }
	                        // starts key-sequence input
	                        case 42: {
	                            // Starting again at any time clears earlier keys and restarts
	                            // writing at index 0.
	                            cheatInputActive = true;
	                            for (int i = 0; i < cheatKeys.length; ++i) {
	                                cheatKeys[i] = -1;
	                            }
	                            cheatKeyIndex = 0;
	                            break;
	                        }
	                    }
	                    // While input is active, every other key is recorded, including keys
	                    // handled above such as back. Once four are stored, a fifth key ends input
	                    // without checking, so key 35 must come right after the fourth.
	                    if (!cheatInputActive || key == 42 || key == 35) return -1;
	                    if (cheatKeyIndex < cheatKeys.length) {
	                        cheatKeys[cheatKeyIndex] = key;
	                        ++cheatKeyIndex;
	                        return -1;
	                    }
	                    cheatInputActive = false;
	                    return -1;
	                }
	                // Skill screen: drawSkill runs in menu mode 2, where heal skills take effect.
	                // Only its -2 result (back) is acted on here.
	                case 1: {
	                    if (needsInit) {
	                        needsInit = false;
	                        bgImage = new ImageCache("/gmenuback.png");
	                        headImage = new ImageCache("/playerhead.png");
	                        skillImage = new ImageCache("/skilicon.png");
	                    }
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    if (playerArray[1].initialized) {
	                        TextUtil.drawArrow(81 + GameScreen.frameCounter / 2 % 3 * 2, 81, 1, 0x996600);
	                    }
	                    switch (drawSkill(playerArray, headImage, skillImage, key, 34, 56, true, 2)) {
	                        case -2: {
	                            GameMenu.enterMenu(9);
	                        }
	                    }
	                    return -1;
	                }
	                // Item-use screen. initEatList(0) starts it on player 0. Only drawEat's 9
	                // (back) leaves; its other results name who was affected and are dropped here.
	                case 2: {
	                    if (needsInit) {
	                        needsInit = false;
	                        bgImage = new ImageCache("/gmenuback.png");
	                        itemImage = new ImageCache("/eat.png");
	                        headImage = new ImageCache("/playerhead.png");
	                        numberImage2 = new ImageCache("/shuzi1.png");
	                        initEatList(0);
	                    }
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    TextUtil.drawSprite(headImage, (GameScreen.screenWidth - 53) / 2, 16, 113, 17, 53, 20);
	                    switch (drawEat(playerArray, headImage, itemImage, numberImage2, key, 34, 56)) {
	                        case 9: {
	                            GameMenu.enterMenu(9);
	                            break;
	                        }
	                    }
	                    return -1;
	                }
	                // Equipment screen. drawCloth returns 1 only on back from its slot list.
	                case 3: {
	                    if (needsInit) {
	                        needsInit = false;
	                        bgImage = new ImageCache("/gmenuback.png");
	                        headImage = new ImageCache("/playerhead.png");
	                        panelImage = new ImageCache("/gmenu2.png");
	                        itemImage = new ImageCache("/tool.png");
	                    }
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    TextUtil.drawSprite(panelImage, (GameScreen.screenWidth - 53) / 2, 17, 0, 42, 53, 21);
	                    switch (drawCloth(playerArray, headImage, itemImage, key, 34, 56)) {
	                        case 1: {
	                            GameMenu.enterMenu(9);
	                        }
	                    }
	                    return -1;
	                }
	                // Save screen. drawSave with saving true writes a slot on confirm and stays,
	                // and back (1) returns to the grid.
	                case 5: {
	                    if (needsInit) {
	                        needsInit = false;
	                        bgImage = new ImageCache("/gmenuback.png");
	                        headImage = new ImageCache("/playerhead.png");
	                        gmenu2Image = new ImageCache("/gmenu2.png");
	                    }
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    TextUtil.drawSprite(gmenu2Image, (GameScreen.screenWidth - 53) / 2, 19, 0, 105, 53, 21);
	                    switch (drawSave(headImage, key, true, 34, 56, true)) {
	                        case 1: {
	                            GameMenu.enterMenu(9);
	                        }
	                    }
	                    return -1;
	                }
	                // Load screen. drawSave with saving false returns 0 for a chosen slot, and
	                // drawMenu passes this on as 3 for its caller to act on.
	                case 6: {
	                    if (needsInit) {
	                        needsInit = false;
	                        bgImage = new ImageCache("/gmenuback.png");
	                        headImage = new ImageCache("/playerhead.png");
	                        gmenu2Image = new ImageCache("/gmenu2.png");
	                    }
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    TextUtil.drawSprite(gmenu2Image, (GameScreen.screenWidth - 54) / 2, 19, 0, 21, 54, 21);
	                    switch (drawSave(headImage, key, false, 34, 56, true)) {
	                        case 0: {
	                            return 3;
	                        }
	                        case 1: {
	                            GameMenu.enterMenu(9);
	                        }
	                    }
	                    return -1;
	                }
	                // Volume screen. It stops the music before loading its sheets, and drawSound
	                // then plays a preview on each change.
	                case 7: {
	                    if (needsInit) {
	                        needsInit = false;
	                        GameMenu.releaseSound();
	                        GameScreen.softkeyCode = 93;
	                        bgImage = new ImageCache("/menu.png");
	                        soundImage = new ImageCache("/sound1.png");
	                    }
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    switch (drawSound(soundImage, key)) {
	                        case 1: {
	                            GameMenu.enterMenu(9);
	                        }
	                    }
	                    return -1;
	                }
	                // Only fills the screen, then falls out of the switch to return 2. It loads
	                // nothing and ignores key.
	                case 8: {
	                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x380000);
	                    break;
	                }
	                // Main grid. Back returns 1 to the caller, and confirm opens the highlighted
	                // entry's state.
	                case 9: {
	                    if (needsInit) {
	                        needsInit = false;
	                        bgImage = new ImageCache("/gmenu.png");
	                        panelImage = new ImageCache("/gmenu1.png");
	                    }
	                    GameScreen.softkeyCode = 93;
	                    TextUtil.drawSprite(bgImage, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	                    // Each gridLayout row holds three anchors for entry gridIndex: the frame
	                    // (drawn 1 px up and left), the icon, and the label. The icon and label
	                    // strips step 23 and 27 px per index.
	                    TextUtil.drawSprite(panelImage, GameMenu.gridLayout[GameMenu.gridIndex][0] - 1, GameMenu.gridLayout[GameMenu.gridIndex][1] - 1, 0, 0, 42, 42);
	                    // The icon is cut 23 px per index, so entry 3 takes the strip at x 42 + 69
	                    // = 111.
	                    TextUtil.drawSprite(panelImage, GameMenu.gridLayout[GameMenu.gridIndex][2],GameMenu.gridLayout[GameMenu.gridIndex][3], 42 + GameMenu.gridIndex * 23, 0, 23, 29);
	                    TextUtil.drawSprite(panelImage, GameMenu.gridLayout[GameMenu.gridIndex][4], GameMenu.gridLayout[GameMenu.gridIndex][5], 42 + GameMenu.gridIndex * 27, 29, 27, 13);
	                    if (key == 999) return -1;
	                    switch (key) {
	                        // Grid moves are hard-coded per index rather than derived from
	                        // gridLayout. Each key case lists which indices move and to where.
	                        case 1:
	                        case 50: {
	                            // Up: entries 1 to 3 step down by one, entries 5 to 7 step up with
	                            // 7 wrapping to 0, and entries 0 and 4 stay.
	                            if (GameMenu.gridIndex > 0 && gridIndex < 4) {
	                                --GameMenu.gridIndex;
	                                break;
	                            }
	                            if (GameMenu.gridIndex > 4) {
	                                ++GameMenu.gridIndex;
	                                if (GameMenu.gridIndex < GameMenu.gridLayout.length) break;
	                                GameMenu.gridIndex = 0;
	                            }
	                            break;
	                        }
	                        case 2:
	                        case 56: {
	                            // Down mirrors up: 1 to 3 step up (3 reaches 4), 5 to 7 step down
	                            // (5 reaches 4), and 0 and 4 stay.
	                            if (GameMenu.gridIndex > 0 && gridIndex < 4) {
	                                ++GameMenu.gridIndex;
	                                break;
	                            }
	                            if (GameMenu.gridIndex <= 4) break;
	                            --GameMenu.gridIndex;
	                            break;
	                        }
	                        case 3:
	                        case 52: {
	                            // Left: 3 to 5 step down, 0 and 1 step up, 7 wraps to 0, and 2 and
	                            // 6 stay.
	                            if (GameMenu.gridIndex > 2 && gridIndex < 6) {
	                                --GameMenu.gridIndex;
	                                break;
	                            }
	                            if (GameMenu.gridIndex < 2) {
	                                ++GameMenu.gridIndex;
	                                break;
	                            }
	                            if (GameMenu.gridIndex != 7) break;
	                            GameMenu.gridIndex = 0;
	                            break;
	                        }
	                        case 4:
	                        case 54: {
	                            // Right reverses left: 3 to 5 step up, 1 and 7 step down, 0 wraps
	                            // to 7, and 2 and 6 stay. For example, right from 0 reaches 7 and
	                            // left returns to 0.
	                            if (GameMenu.gridIndex > 2 && gridIndex < 6) {
	                                ++GameMenu.gridIndex;
	                                break;
	                            }
	                            if (GameMenu.gridIndex == 1 || GameMenu.gridIndex == 7) {
	                                --GameMenu.gridIndex;
	                                break;
	                            }
	                            if (GameMenu.gridIndex != 0) break;
	                            GameMenu.gridIndex = 7;
	                            break;
	                        }
	                        case 5:
	                        case 53: {
	                            // enterMenu frees the grid sheets and flags the target state to
	                            // load its own sheets on the next frame.
	                            GameMenu.enterMenu(GameMenu.menuActions[GameMenu.gridIndex]);
	                            break;
	                        }
	                        case 7: {
	                            return 1;
	                        }
	                    }
	                    return -1;
	                }
	                default:
	                    return -1;
	            }
	            // Reached only through state 8's break; every other case returns inside the
	            // switch.
	            return 2;
	        } catch (Exception exception) {
	            TextUtil.printLine("MoonBox Draw Error:");
	            exception.printStackTrace();
	            return -1;
	        }
	    }

	    /**
	     * Rebuilds currentList from owned equipment whose item level equals level, carrying each
	     * slot's count. Resets the grid cursor and the bonus preview. An exception is logged and
	     * swallowed.
	     */
	    private static void initClothList(int level) {
	        try {
	            // The small-digit sheet is reloaded on every call; drawCloth's candidate grid
	            // draws its counts with it.
	            if (numberImage2 != null) {
	                numberImage2.release();
	                numberImage2 = null;
	            }
	            numberImage2 = new ImageCache("/shuzi1.png");
	            // Two passes: the first counts matching slots to size the list exactly, and the
	            // second copies id and count. No match leaves currentList null.
	            int count = 0;
	            for (int i = 0; i < toolItems.length; ++i) {
	                if (toolItems[i][0] < 0 || toolItems[i][0] >= items.length || level != GameMenu.items[GameMenu.toolItems[i][0]].level || toolItems[i][1] <= 0) continue;
	                ++count;
	            }
	            if (count > 0) {
	                GameMenu.currentList = new int[count][2];
	            } else {
	                GameMenu.currentList = null;
	            }
	            count = 0;
	            for (int i = 0; i < toolItems.length; ++i) {
	                if (toolItems[i][0] < 0 || toolItems[i][0] >= items.length || level != GameMenu.items[GameMenu.toolItems[i][0]].level || toolItems[i][1] <= 0) continue;
	                GameMenu.currentList[count][0] = toolItems[i][0];
	                GameMenu.currentList[count][1] = toolItems[i][1];
	                ++count;
	            }
	            // The cell cursor returns to 0 and the bonus preview is cleared. Both callers run
	            // updateEquipBonus right after.
	            GameMenu.cursorCol = 0;
	            equipBonus[0] = 0;
	            equipBonus[1] = 0;
	        } catch (Exception exception) {
	            TextUtil.printLine("InitCloth() ERROR");
	            TextUtil.printLine(new StringBuffer().append(" F.e:= ").append(TextUtil.errorCount).toString());
	            exception.printStackTrace();
	        }
	    }

	    /**
	     * Equipment screen for selectedPlayer. Sub-state 0 picks one of three equipment slots, and
	     * confirm opens sub-state 1: a 4-by-3 grid of owned items at that slot's level, where
	     * confirm equips the highlighted one. Returns 1 on back from sub-state 0, else -1;
	     * exceptions are logged and give -1.
	     */
	    private static int drawCloth(Player2[] playerArray, ImageCache headSheet, ImageCache itemSheet, int key, int x, int y) {
	        int result = -1;
	        try {
	            TextUtil.drawSprite(headSheet, x + 5, y + 3, 29 + selectedPlayer * 42, 17, 42, 42);
	            TextUtil.drawTextTop(0, playerArray[selectedPlayer].playerName, x + 6, y + 45);
	            for (int i = 0; i < 20; ++i) {
	                TextUtil.drawSprite(headSheet, x + 6 + i * 8, y + 61, 121, 95, 8, 4);
	            }
	            // Only the attack and defence rows are drawn, using label rows 2 and 3.
	            for (int i = 0; i < 2; ++i) {
	                TextUtil.drawSprite(headSheet, x + 52 + 5, y + 10 + 30 * i, 29, 0, 102, 17);
	                TextUtil.drawSprite(headSheet, x + 52 + 5 + 5, y + 12 + 30 * i, 0, 0 + 12 * (i + 2), 24, 12);
	            }
	            int attackBar = playerArray[selectedPlayer].totalAttack * GameMenu.barParams[4] / 999;
	            for (int i = 0; i < attackBar / GameMenu.barParams[2]; ++i) {
	                TextUtil.drawSprite(headSheet, x + 52 + 35 + 5 + i * GameMenu.barParams[2], y + 16 + 0, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 2, GameMenu.barParams[2], GameMenu.barParams[3]);
	            }
	            TextUtil.drawSprite(headSheet, x + 52 + 35 + 5 + attackBar / GameMenu.barParams[2] * GameMenu.barParams[2], y + 16 + 0, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 2, attackBar % GameMenu.barParams[2], GameMenu.barParams[3]);
	            TextUtil.drawNumber(headSheet, playerArray[selectedPlayer].totalAttack, x + 92 + 5, y + 5 + 0, 73, 60, 6, 8);
	            int defenceBar = playerArray[selectedPlayer].totalDefence * GameMenu.barParams[4] / 999;
	            for (int i = 0; i < defenceBar / GameMenu.barParams[2]; ++i) {
	                TextUtil.drawSprite(headSheet, x + 52 + 35 + 5 + i * GameMenu.barParams[2], y + 16 + 30, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 3, GameMenu.barParams[2], GameMenu.barParams[3]);
	            }
	            TextUtil.drawSprite(headSheet, x + 52 + 35 + 5 + defenceBar / GameMenu.barParams[2] * GameMenu.barParams[2], y + 16 + 30, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 3, defenceBar % GameMenu.barParams[2], GameMenu.barParams[3]);
	            TextUtil.drawNumber(headSheet, playerArray[selectedPlayer].totalDefence, x + 92 + 5, y + 5 + 30, 73, 60, 6, 8);
	            TextUtil.fillRect(x + 1 - 10, y + 157, 191, 78, 0x9E6C04);
	            TextUtil.fillRect(x + 2 - 10, y + 158, 189, 76, 0);
	            switch (shopSubState) {
	                case 0: {
	                    if (playerArray[1].initialized) {
	                        TextUtil.drawArrow(x + 5 + 42 + 1 + GameScreen.frameCounter / 2 % 3 * 2, y + 3 + 16, 1, 0x996600);
	                    }
	                    // Sub-state 0 highlights slot cursorRow, describes its equipped item, and
	                    // lists all three equipped items by sprite and name.
	                    TextUtil.fillRect(x + 8, y + 72 + cursorRow * 28, 133, 28, 0x996600);
	                    TextUtil.fillRect(x + 9, y + 73 + cursorRow * 28, 131, 26, 0xFF9900);
	                    for (int i = 0; i < items[playerArray[selectedPlayer].equipIds[GameMenu.cursorRow]].lines.length; ++i) {
	                        TextUtil.drawTextAligned(0xFFFFFF, items[playerArray[selectedPlayer].equipIds[GameMenu.cursorRow]].lines[i], x + 3 - 10, y + 160 + i * TextUtil.fontHeight, 20);
	                    }
	                    for (int i = 0; i < 3; ++i) {
	                        // Tool-sheet sprites start at id 17, so an equipped id 20 is drawn
	                        // from x (20 - 17) * 24 = 72.
	                        TextUtil.drawSprite(itemSheet, x + 20, y + 74 + i * 28, (playerArray[selectedPlayer].equipIds[i] - eatIds.length) * 24, 0, 24, 24);
	                        TextUtil.drawTextAligned(0, items[playerArray[selectedPlayer].equipIds[i]].text, x + 53, y + 95 + i * 28, 36);
	                    }
	                    break;
	                }
	                case 1: {
	                    TextUtil.drawSprite(itemSheet, x + 9, y + 74 + 21, (playerArray[selectedPlayer].equipIds[GameMenu.cursorRow] - eatIds.length) * 24, 0, 24, 24);
	                    // Cell i sits at column i % 4 and row i / 4, 30 and 29 px apart. Cells
	                    // past the list end are drawn empty, without a sprite or count.
	                    for (int i = 0; i < 12; ++i) {
	                        if (GameMenu.cursorCol == i) {
	                            TextUtil.fillRect(x + 46 + i % 4 * 30 - 1, y + 68 + i / 4 * 29 - 1, 28, 28, 0xFF0000);
	                        }
	                        TextUtil.fillRect(x + 46 + i % 4 * 30, y + 68 + i / 4 * 29, 26, 26, 0x986600);
	                        if (GameMenu.cursorCol == i) {
	                            TextUtil.fillRect(x + 46 + i % 4 * 30 + 1, y + 68 + i / 4 * 29 + 1, 24, 24, 0xA5E305);
	                        } else {
	                            TextUtil.fillRect(x + 46 + i % 4 * 30 + 1, y + 68 + i / 4 * 29 + 1, 24, 24, 0);
	                        }
	                        if (GameMenu.currentList != null && i < currentList.length) {
	                            TextUtil.drawSprite(itemSheet, x + 46 + i % 4 * 30 + 1, y + 68 + i / 4 * 29 + 1, (currentList[i][0] - eatIds.length) * 24, 0, 24, 24);
	                        }
	                        TextUtil.fillRect(x + 46 + 18 + i % 4 * 30, y + 68 + 21 + i / 4 * 29, 11, 7, 0x986600);
	                        TextUtil.fillRect(x + 46 + 19 + i % 4 * 30, y + 68 + 22 + i / 4 * 29, 9, 5, 0);
	                        if (GameMenu.currentList == null || i >= currentList.length) continue;
	                        TextUtil.drawNumber(numberImage2, currentList[i][1], x + 46 + 18 + i % 4 * 30 + 2, y + 68 + 21 + i / 4 * 29 + 2, 0, 0, 4, 5);
	                    }
	                    // When candidates exist, the right column previews base attack and defence
	                    // plus equipBonus, and the box describes the highlighted candidate.
	                    if (GameMenu.currentList != null) {
	                        for (int i = 0; i < 2; ++i) {
	                            TextUtil.drawSprite(headSheet, x + 120, y + 7 + 30 * i, 121, 101, 9, 5);
	                        }
	                        TextUtil.drawNumber(headSheet, playerArray[selectedPlayer].attackBase + equipBonus[0], x + 140, y + 5 + 0, 73, 60, 6, 8);
	                        TextUtil.drawNumber(headSheet, playerArray[selectedPlayer].defenceBase + equipBonus[1], x + 140, y + 5 + 30, 73, 60, 6, 8);
	                        for (int i = 0; i < items[GameMenu.currentList[GameMenu.cursorCol][0]].lines.length; ++i) {
	                            TextUtil.drawTextAligned(0xFFFFFF, items[GameMenu.currentList[GameMenu.cursorCol][0]].lines[i], x + 3 - 10, y + 160 + 3 + i * TextUtil.fontHeight, 20);
	                        }
	                        break;
	                    }
	                    break;
	                }
	            }
	            if (key != 999) {
	                switch (key) {
	                    case 1:
	                    case 50: {
	                        // Up moves the slot cursor in sub-state 0, or one grid row (4 cells)
	                        // in sub-state 1, and then refreshes the bonus preview.
	                        if (shopSubState == 0 && GameMenu.cursorRow > 0) {
	                            --GameMenu.cursorRow;
	                            break;
	                        }
	                        if (shopSubState != 1 || GameMenu.cursorCol < 4) break;
	                        GameMenu.cursorCol -= 4;
	                        GameMenu.updateEquipBonus(playerArray[selectedPlayer]);
	                        break;
	                    }
	                    case 2:
	                    case 56: {
	                        if (shopSubState == 0 && GameMenu.cursorRow < 2) {
	                            ++GameMenu.cursorRow;
	                            break;
	                        }
	                        // Down moves a grid row only when the target cell exists. For example,
	                        // with 6 candidates cell 1 moves to 5, but cell 2 stays.
	                        if (shopSubState != 1 || GameMenu.currentList == null || GameMenu.cursorCol + 4 >= currentList.length) break;
	                        GameMenu.cursorCol += 4;
	                        GameMenu.updateEquipBonus(playerArray[selectedPlayer]);
	                        break;
	                    }
	                    case 3:
	                    case 52: {
	                        // Left and right change the player in sub-state 0, where right needs
	                        // the next player initialized, or step one cell in sub-state 1.
	                        if (shopSubState == 0 && selectedPlayer > 0) {
	                            --selectedPlayer;
	                            break;
	                        }
	                        if (shopSubState != 1 || GameMenu.cursorCol <= 0) break;
	                        --GameMenu.cursorCol;
	                        GameMenu.updateEquipBonus(playerArray[selectedPlayer]);
	                        break;
	                    }
	                    case 4:
	                    case 54: {
	                        if (shopSubState == 0 && selectedPlayer < playerArray.length - 1 && playerArray[selectedPlayer + 1].initialized) {
	                            ++selectedPlayer;
	                            break;
	                        }
	                        if (shopSubState != 1 || GameMenu.currentList == null || GameMenu.cursorCol >= currentList.length - 1) break;
	                        ++GameMenu.cursorCol;
	                        GameMenu.updateEquipBonus(playerArray[selectedPlayer]);
	                        break;
	                    }
	                    case 5:
	                    case 53: {
	                        switch (shopSubState) {
	                            case 0: {
	                                // Player 1's first slot lists level-38 items. Every other slot
	                                // lists level 30 + cursorRow, so slots 0, 1 and 2 map to
	                                // levels 30, 31 and 32.
	                                if (selectedPlayer == 1 && GameMenu.cursorRow == 0) {
	                                    GameMenu.initClothList(38);
	                                } else {
	                                    GameMenu.initClothList(30 + GameMenu.cursorRow);
	                                }
	                                shopSubState = 1;
	                                GameMenu.updateEquipBonus(playerArray[selectedPlayer]);
	                                break;
	                            }
	                            case 1: {
	                                if (GameMenu.currentList == null) break;
	                                // Equipping swaps the ids and moves one unit each way in a
	                                // single pass over toolItems. The new item loses one, and the
	                                // removed item gains one, or is set to 1 if its count was 0 or
	                                // less. When both ids are equal, both steps hit the same slot
	                                // and the count ends unchanged.
	                                int removedId = playerArray[selectedPlayer].equipIds[GameMenu.cursorRow];
	                                playerArray[selectedPlayer].equipIds[GameMenu.cursorRow] = currentList[GameMenu.cursorCol][0];
	                                for (int i = 0; i < toolItems.length; ++i) {
	                                    if (toolItems[i][0] == currentList[GameMenu.cursorCol][0]) {
	                                        --toolItems[i][1];
	                                    }
	                                    if (toolItems[i][0] != removedId) continue;
	                                    if (toolItems[i][1] <= 0) {
	                                        toolItems[i][1] = 1;
	                                        continue;
	                                    }
	                                    ++toolItems[i][1];
	                                }
	                                // The list is rebuilt because the counts changed. The cell
	                                // index is restored and clamped to the new length so the
	                                // highlight stays near the same cell.
	                                int savedCol = GameMenu.cursorCol;
	                                if (selectedPlayer == 1 && GameMenu.cursorRow == 0) {
	                                    GameMenu.initClothList(38);
	                                } else {
	                                    GameMenu.initClothList(30 + GameMenu.cursorRow);
	                                }
	                                if (savedCol >= currentList.length) {
	                                    savedCol = currentList.length - 1;
	                                }
	                                // recalcStats runs before the bonus preview is recomputed
	                                // against the new equipment.
	                                playerArray[selectedPlayer].recalcStats();
	                                GameMenu.cursorCol = savedCol;
	                                GameMenu.updateEquipBonus(playerArray[selectedPlayer]);
	                            }
	                        }
	                        break;
	                    }
	                    case 7: {
	                        // Back first leaves the grid; it returns 1 only from the slot list.
	                        if (shopSubState == 1) {
	                            shopSubState = 0;
	                            break;
	                        }
	                        result = 1;
	                        break;
	                    }
	                }
	            }
	        } catch (Exception exception) {
	            TextUtil.printLine("---------------DrawCloth Error:------------");
	            TextUtil.printLine(new StringBuffer().append(" F.e:= ").append(TextUtil.errorCount).toString());
	            exception.printStackTrace();
	        }
	        return result;
	    }

	    /**
	     * Rebuilds currentList from eatItems slots with a positive count. Unlike the shop lists,
	     * column 0 here is the slot index, so drawEat reaches the item id through
	     * eatItems[slot][0]. Also sets the target player and resets target mode, the pending flag
	     * and both cursors.
	     */
	    public static void initEatList(int player) {
	        try {
	            selectMode = 0;
	            eatPlayer = player;
	            eatPending = false;
	            shopSubState = 0;
	            int count = 0;
	            for (int i = 0; i < eatItems.length; ++i) {
	                if (eatItems[i][1] <= 0) continue;
	                ++count;
	            }
	            if (count > 0) {
	                GameMenu.currentList = new int[count][2];
	            } else {
	                GameMenu.currentList = null;
	            }
	            count = 0;
	            for (int i = 0; i < eatItems.length; ++i) {
	                if (eatItems[i][1] <= 0) continue;
	                currentList[count][0] = i;
	                ++count;
	            }
	            GameMenu.cursorRow = 0;
	            GameMenu.cursorCol = 0;
	        } catch (Exception exception) {
	            TextUtil.printLine("InitEat（） Error:------------");
	            TextUtil.printLine(new StringBuffer().append(" F.e:= ").append(TextUtil.errorCount).toString());
	            exception.printStackTrace();
	        }
	    }

	    /**
	     * Draws eatPlayer's items in a 5-by-3 grid and handles one key. Confirm either applies the
	     * item at once or first enters target mode, depending on the first effect's type. Returns
	     * 9 on back from the grid and -1 when nothing happened. After use it returns eatPlayer, 2
	     * when the other player was also affected, or eatPlayer + 10 for types 5 and 6.
	     */
	    public static int drawEat(Player2[] playerArray, ImageCache headSheet, ImageCache itemSheet, ImageCache digitSheet, int key, int x, int y) {
	        GameScreen.softkeyCode = 13;
	        int result = -1;
	        try {
	            TextUtil.drawSprite(headSheet, x + 5, y + 3, 29 + eatPlayer * 42, 17, 42, 42);
	            // The arrow shows when the other player is initialized.
	            if (playerArray[1 - eatPlayer].initialized) {
	                TextUtil.drawArrow(x + 5 + 42 + 1 + GameScreen.frameCounter / 2 % 3 * 2, y + 3 + 16, 1, 0x996600);
	            }
	            TextUtil.drawTextTop(0, playerArray[eatPlayer].playerName, x + 6, y + 45);
	            for (int i = 0; i < 20; ++i) {
	                TextUtil.drawSprite(headSheet, x + 6 + i * 8, y + 61, 121, 95, 8, 4);
	            }
	            for (int i = 0; i < 2; ++i) {
	                TextUtil.drawSprite(headSheet, x + 55 + 5, y + 10 + 30 * i, 29, 0, 102, 17);
	                TextUtil.drawSprite(headSheet, x + 55 + 5 + 5, y + 12 + 30 * i, 0, 0 + 12 * i, 24, 12);
	            }
	            // Blood and energy bars use the same piece scheme as the status screen.
	            int bloodBar = playerArray[eatPlayer].blood * barParams[4] / playerArray[eatPlayer].maxBlood;
	            for (int i = 0; i < bloodBar / barParams[2]; ++i) {
	                TextUtil.drawSprite(headSheet, x + 55 + 35 + 5 + i * barParams[2], y + 12 + 4 + 0, barParams[0], barParams[1] + barParams[3] * 0, barParams[2], barParams[3]);
	            }
	            TextUtil.drawSprite(headSheet, x + 55 + 35 + 5 + bloodBar / barParams[2] * barParams[2], y + 12 + 4 + 0, barParams[0], barParams[1] + barParams[3] * 0, bloodBar % barParams[2], barParams[3]);
	            TextUtil.drawSprite(headSheet, x + 55 + 35 + 5 + bloodBar / barParams[2] * barParams[2], y + 12 + 4 + 0, barParams[0], barParams[1], bloodBar % barParams[2], barParams[3]);
	            TextUtil.drawNumber(headSheet, playerArray[eatPlayer].blood, x + 57 + 55, y + 4 + 0, 73, 60, 6, 8);
	            TextUtil.drawSprite(headSheet, x + 55 + 75, y + 3 + 0, 133, 59, 5, 10);
	            TextUtil.drawNumber(headSheet, playerArray[eatPlayer].maxBlood, x + 57 + 82, y + 4 + 0, 73, 60, 6, 8);
	            int energyBar = playerArray[eatPlayer].energy * barParams[4] / playerArray[eatPlayer].maxEnergy;
	            for (int i = 0; i < energyBar / barParams[2]; ++i) {
	                TextUtil.drawSprite(headSheet, x + 55 + 35 + 5 + i * barParams[2], y + 12 + 4 + 30, barParams[0], barParams[1] + barParams[3] * 1, barParams[2], barParams[3]);
	            }
	            // This y works out to y + 46, the same row as the whole energy pieces above.
	            TextUtil.drawSprite(headSheet, x + 55 + 35 + 5 + energyBar / barParams[2] * barParams[2], y - 49 + 61 + 4 + 30, barParams[0], barParams[1] + barParams[3] * 1, energyBar % barParams[2], barParams[3]);
	            TextUtil.drawNumber(headSheet, playerArray[eatPlayer].energy, x + 57 + 55, y + 4 + 30, 73, 60, 6, 8);
	            TextUtil.drawSprite(headSheet, x + 55 + 75, y + 3 + 30, 133, 59, 5, 10);
	            TextUtil.drawNumber(headSheet, playerArray[eatPlayer].maxEnergy, x + 57 + 82, y + 4 + 30, 73, 60, 6, 8);
	            // 15 cells, at column i % 5 and row i / 5; for example, cell 7 sits at column 2,
	            // row 1. Only cells within the list get a sprite and a count.
	            for (int i = 0; i < 15; ++i) {
	                if (GameMenu.cursorCol == i) {
	                    TextUtil.fillRect(x + 13 + i % 5 * 30 - 1, y + 69 + i / 5 * 29 - 1, 28, 28, 0xFF0000);
	                }
	                TextUtil.fillRect(x + 13 + i % 5 * 30, y + 69 + i / 5 * 29, 26, 26, 0x986600);
	                if (GameMenu.cursorCol == i) {
	                    TextUtil.fillRect(x + 13 + i % 5 * 30 + 1, y + 69 + i / 5 * 29 + 1, 24, 24, 0xA5E305);
	                } else {
	                    TextUtil.fillRect(x + 13 + i % 5 * 30 + 1, y + 69 + i / 5 * 29 + 1, 24, 24, 0);
	                }
	                if (GameMenu.currentList != null && i < currentList.length) {
	                    // eat.png is indexed directly by item id with no offset, unlike the tool
	                    // sprites.
	                    TextUtil.drawSprite(itemSheet, x + 13 + i % 5 * 30 + 1, y + 69 + i / 5 * 29 + 1, eatItems[currentList[i][0]][0] * 24, 0, 24, 24);
	                }
	                TextUtil.fillRect(x + 26 + i % 5 * 30, y + 90 + i / 5 * 29, 11, 7, 0x986600);
	                TextUtil.fillRect(x + 26 + i % 5 * 30 + 1, y + 90 + i / 5 * 29 + 1, 9, 5, 0);
	                if (GameMenu.currentList == null || i >= currentList.length) continue;
	                TextUtil.drawNumber(digitSheet, eatItems[currentList[i][0]][1], x + 26 + i % 5 * 30 + 2, y + 90 + i / 5 * 29 + 2, 0, 0, 4, 5);
	            }
	            TextUtil.fillRect(x + 1 - 10, y + 157, 191, 78, 0x9E6C04);
	            TextUtil.fillRect(x + 2 - 10, y + 158, 189, 76, 0);
	            if (GameMenu.currentList != null) {
	                // The description follows the item in the highlighted cell.
	                for (int i = 0; i < items[eatItems[currentList[GameMenu.cursorCol][0]][0]].lines.length; ++i) {
	                    TextUtil.drawTextAligned(0xFFFFFF, items[eatItems[currentList[GameMenu.cursorCol][0]][0]].lines[i], x + 3 - 10, y + 160 + i * TextUtil.fontHeight, 20);
	                }
	            }
	            if (key != 999) {
	                switch (key) {
	                    case 1:
	                    case 50: {
	                        // Grid moves happen only in selectMode 0. Up and down jump 5 cells,
	                        // and down does so only when the target cell exists.
	                        if (selectMode != 0 || GameMenu.cursorCol < 5) break;
	                        GameMenu.cursorCol -= 5;
	                        break;
	                    }
	                    case 2:
	                    case 56: {
	                        if (selectMode != 0 || GameMenu.currentList == null || GameMenu.cursorCol + 5 >= currentList.length) break;
	                        GameMenu.cursorCol += 5;
	                        break;
	                    }
	                    case 3:
	                    case 52: {
	                        // In target mode the horizontal keys flip eatPlayer between 0 and 1
	                        // when the checked player is initialized.
	                        if (selectMode == 0) {
	                            if (GameMenu.cursorCol <= 0) break;
	                            --GameMenu.cursorCol;
	                            break;
	                        }
	                        if (!playerArray[0].initialized) break;
	                        eatPlayer = 1 - eatPlayer;
	                        break;
	                    }
	                    case 4:
	                    case 54: {
	                        if (selectMode == 0) {
	                            if (GameMenu.currentList == null || GameMenu.cursorCol >= currentList.length - 1) break;
	                            ++GameMenu.cursorCol;
	                            break;
	                        }
	                        if (!playerArray[1].initialized) break;
	                        eatPlayer = 1 - eatPlayer;
	                        break;
	                    }
	                    case 5:
	                    case 53: {
	                        if (GameMenu.currentList == null) break;
	                        switch (selectMode) {
	                            case 0: {
	                                // The first effect's type decides the flow. Types 1 and 2 ask
	                                // for a target when the other player is initialized and has
	                                // blood, types 3 and 4 apply at once, and types 5 and 6 ask
	                                // when player 1 is initialized. Other types do nothing.
	                                switch (items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[0][0]) {
	                                    case 1:
	                                    case 2: {
	                                        if (playerArray[1 - eatPlayer].initialized && playerArray[1 - eatPlayer].blood > 0) {
	                                            selectMode = 1;
	                                            break;
	                                        }
	                                        eatPending = true;
	                                        break;
	                                    }
	                                    case 3:
	                                    case 4: {
	                                        eatPending = true;
	                                        break;
	                                    }
	                                    case 5:
	                                    case 6: {
	                                        if (playerArray[1].initialized) {
	                                            selectMode = 1;
	                                            break;
	                                        }
	                                        eatPending = true;
	                                        break;
	                                    }
	                                }
	                                break;
	                            }
	                            // In target mode, confirm applies the item to the chosen
	                            // eatPlayer.
	                            case 1: {
	                                eatPending = true;
	                            }
	                        }
	                        break;
	                    }
	                    case 7: {
	                        // Back in target mode returns to the grid. If the chosen player has no
	                        // blood, it also switches eatPlayer to the other player.
	                        if (selectMode == 1) {
	                            selectMode = 0;
	                            if (playerArray[eatPlayer].blood > 0) break;
	                            eatPlayer = 1 - eatPlayer;
	                            break;
	                        }
	                        if (selectMode != 0) break;
	                        result = 9;
	                        break;
	                    }
	                }
	            }
	            // Applies every effect of the item in order, and the last effect of type 1 to 6
	            // sets result. Types 3 and 4 affect every player with blood above 0. For example,
	            // a type-3 effect of 50 with both players alive adds 50 to each and returns 2.
	            if (eatPending) {
	                eatPending = false;
	                for (int i = 0; i < items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects.length; ++i) {
	                    switch (items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[i][0]) {
	                        case 1: {
	                            playerArray[eatPlayer].addBlood(items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[i][1]);
	                            result = eatPlayer;
	                            break;
	                        }
	                        case 2: {
	                            playerArray[eatPlayer].addEnergy(items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[i][1]);
	                            result = eatPlayer;
	                            break;
	                        }
	                        case 3: {
	                            for (int j = 0; j < playerArray.length; ++j) {
	                                if (playerArray[j].blood <= 0) continue;
	                                playerArray[j].addBlood(items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[i][1]);
	                            }
	                            if (playerArray[1 - eatPlayer].blood > 0) {
	                                result = 2;
	                                break;
	                            }
	                            result = eatPlayer;
	                            break;
	                        }
	                        case 4: {
	                            for (int j = 0; j < playerArray.length; ++j) {
	                                if (playerArray[j].blood <= 0) continue;
	                                playerArray[j].addEnergy(items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[i][1]);
	                            }
	                            if (playerArray[1 - eatPlayer].blood > 0) {
	                                result = 2;
	                                break;
	                            }
	                            result = eatPlayer;
	                            break;
	                        }
	                        case 5: {
	                            playerArray[eatPlayer].addBlood(items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[i][1]);
	                            result = eatPlayer + 10;
	                            break;
	                        }
	                        case 6: {
	                            playerArray[eatPlayer].addEnergy(items[eatItems[currentList[GameMenu.cursorCol][0]][0]].effects[i][1]);
	                            result = eatPlayer + 10;
	                        }
	                    }
	                }
	                // One unit is used whatever the effects did, and the count stays at 0 or more.
	                // The list is rebuilt so an emptied slot disappears, and the cell index is
	                // kept and clamped, or reset to 0 when nothing is left. initEatList also ends
	                // target mode.
	                eatItems[currentList[GameMenu.cursorCol][0]][1] = Math.max(0, eatItems[currentList[GameMenu.cursorCol][0]][1] - 1);
	                int savedCol = GameMenu.cursorCol;
	                GameMenu.initEatList(GameMenu.eatPlayer);
	                if (GameMenu.currentList == null) {
	                    GameMenu.cursorCol = 0;
	                } else {
	                    GameMenu.cursorCol = savedCol;
	                    if (GameMenu.cursorCol >= currentList.length) {
	                        GameMenu.cursorCol = currentList.length - 1;
	                    }
	                }
	            }
	        } catch (Exception exception) {
	            TextUtil.printLine("---------------DrawEat Error:------------");
	            TextUtil.printLine(new StringBuffer().append(" F.e:= ").append(TextUtil.errorCount).toString());
	            exception.printStackTrace();
	        }
	        return result;
	    }

	    /**
	     * Draws one player's skills and handles one key. When mode == 2 (menu use), skillPlayer
	     * follows left and right and heal skills act here. Any other mode fixes skillPlayer and only
	     * reports the choice. Returns the chosen index when energy suffices, -2 on back, and -999
	     * otherwise.
	     */
	    public static int drawSkill(Player2[] playerArray, ImageCache headSheet, ImageCache iconSheet, int key, int x, int y, boolean showDetail, int mode) {
	        int result = -999;
	        // A fixed mode sets skillPlayer before any drawing, so in that mode the left and right
	        // keys below last only until the next call.
	        if (mode != 2) {
	            skillPlayer = mode;
	        }
	        try {
	            TextUtil.drawSprite(headSheet, (GameScreen.screenWidth - 54) / 2, 16, 113, 37, 54, 21);
	            // In menu mode softkey code 93 is used once the cursor leaves the first skill, and
	            // 13 otherwise.
	            if (mode == 2 && skillCursors[skillPlayer] != 0) {
	                GameScreen.softkeyCode = 93;
	            } else {
	                GameScreen.softkeyCode = 13;
	            }
	            TextUtil.drawSprite(headSheet, x + 5, y + 1, 29 + skillPlayer * 42, 17, 42, 42);
	            TextUtil.drawTextTop(0, playerArray[skillPlayer].playerName, x + 6, y + 43);
	            for (int i = 0; i < 20; ++i) {
	                TextUtil.drawSprite(headSheet, x + 6 + i * 8, y + 67, 121, 95, 8, 4);
	            }
	            TextUtil.fillRect(x + 1 - 10, y + 157, 191, 78, 0x9E6C04);
	            TextUtil.fillRect(x + 2 - 10, y + 158, 189, 76, 0);
	            for (int i = 0; i < 2; ++i) {
	                TextUtil.drawSprite(headSheet, x + 52 + 7, y + 10 + 30 * i, 29, 0, 102, 17);
	                TextUtil.drawSprite(headSheet, x + 52 + 5 + 7, y + 10 + 2 + 30 * i, 0, 0 + 12 * i, 24, 12);
	            }
	            int bloodBar = playerArray[skillPlayer].blood * barParams[4] / playerArray[skillPlayer].maxBlood;
	            for (int i = 0; i < bloodBar / barParams[2]; ++i) {
	                TextUtil.drawSprite(headSheet, x + 52 + 35 + 7 + i * barParams[2], y + 17 + 0, barParams[0], barParams[1] + barParams[3] * 0, barParams[2], barParams[3]);
	            }
	            if (playerArray[skillPlayer].maxBlood == playerArray[skillPlayer].blood) {
	                TextUtil.drawSprite(headSheet, x + 52 + 93 + 7, y + 17 + 0, barParams[0], barParams[1] + barParams[3] * 0, barParams[2], barParams[3]);
	            }
	            TextUtil.drawSprite(headSheet, x + 52 + 35 + 7 + bloodBar / barParams[2] * barParams[2], y + 17 + 0, barParams[0], barParams[1], bloodBar % barParams[2], barParams[3]);
	            TextUtil.drawNumber(headSheet, playerArray[skillPlayer].blood, x + 55 + 55, y + 4 + 0, 73, 60, 6, 8);
	            TextUtil.drawSprite(headSheet, x + 52 + 75 + 2, y + 3 + 0, 133, 59, 5, 10);
	            TextUtil.drawNumber(headSheet, playerArray[skillPlayer].maxBlood, x + 55 + 82, y + 4 + 0, 73, 60, 6, 8);
	            int energyBar = playerArray[skillPlayer].energy * barParams[4] / playerArray[skillPlayer].maxEnergy;
	            for (int i = 0; i < energyBar / barParams[2]; ++i) {
	                TextUtil.drawSprite(headSheet, x + 52 + 35 + 7 + i * barParams[2], y + 16 + 30, barParams[0], barParams[1] + barParams[3] * 1, barParams[2], barParams[3]);
	            }
	            TextUtil.drawSprite(headSheet, x + 52 + 35 + 7 + energyBar / barParams[2] * barParams[2], y + 16 + 30, barParams[0], barParams[1] + barParams[3] * 1, energyBar % barParams[2], barParams[3]);
	            TextUtil.drawNumber(headSheet, playerArray[skillPlayer].energy, x + 55 + 55, y + 4 + 30, 73, 60, 6, 8);
	            TextUtil.drawSprite(headSheet, x + 52 + 75 + 2, y + 3 + 30, 133, 59, 5, 10);
	            TextUtil.drawNumber(headSheet, playerArray[skillPlayer].maxEnergy, x + 55 + 82, y + 4 + 30, 73, 60, 6, 8);
	            // The scroll bar appears only when the cursor is past the fourth skill. The thumb
	            // is 71 / skillCounts px high and moves that much per skill.
	            if (skillCursors[skillPlayer] > 3) {
	                TextUtil.fillRect(x + 151, y + 81, 1, 71, 0xF6EEA4);
	                TextUtil.fillRect(x + 152, y + 81, 1, 71, 0x996600);
	                TextUtil.fillRect(x + 153, y + 81, 4, 71, 0);
	                TextUtil.fillRect(x + 153, y + 81 + skillCursors[skillPlayer] * (71 / skillCounts[skillPlayer]), 4, 71 / skillCounts[skillPlayer], 0x996600);
	                TextUtil.fillRect(x + 154, y + 82 + skillCursors[skillPlayer] * (71 / skillCounts[skillPlayer]), 2, 71 / skillCounts[skillPlayer], 0xFF9900);
	            }
	            // Up to three rows are drawn, starting at skillCursors - skillRows. Rows at or
	            // past skillCounts are skipped.
	            for (int i = 0; i < Math.min(3, skillCounts[skillPlayer]); ++i) {
	                if (skillCounts[skillPlayer] <= skillCursors[skillPlayer] - skillRows[skillPlayer] + i) continue;
	                int textColor = 0xFFFFFF;
	                // The greying cost is read from skillData row i, and row 0's cost is a
	                // percentage of maxEnergy. For example, cost 20 with maxEnergy 150 gives 30,
	                // so energy 29 greys the text.
	                int n = skillData[skillPlayer][i][1];
	                if (i == 0) {
	                    n = n * playerArray[skillPlayer].maxEnergy / 100;
	                }
	                if (playerArray[skillPlayer].energy < n) {
	                    textColor = 0x666666;
	                }
	                // The highlighted row also fills the description box with the selected skill's
	                // lines, drawn in the row's colour.
	                if (showDetail && skillRows[skillPlayer] == i) {
	                    TextUtil.fillRect(x + 8, y + 76 + i * 28 - 4, 133, 28, 0x996600);
	                    TextUtil.fillRect(x + 9, y + 77 + i * 28 - 4, 131, 26, 0xFF9900);
	                    for (int j = 0; j < skillDescLines[skillPlayer][skillCursors[skillPlayer]].length; ++j) {
	                        TextUtil.drawTextAligned(textColor, skillDescLines[skillPlayer][skillCursors[skillPlayer]][j], x + 2 - 10, y + 160 + j * TextUtil.fontHeight, 20);
	                    }
	                }
	                // Player 1's icons follow all of player 0's in the sheet. With three player-0
	                // skills, player 1's skill 1 is drawn from x (3 + 1) * 24 = 96.
	                TextUtil.drawSprite(iconSheet, x + 20, y + 78 - 4 + i * 28, ((skillPlayer == 0 ? 0 : skillNames[0].length) + skillCursors[skillPlayer] - skillRows[skillPlayer] + i) * 24, 0, 24, 24);
	                TextUtil.drawTextAligned(textColor, skillNames[skillPlayer][skillCursors[skillPlayer] - skillRows[skillPlayer] + i], x + 53, y + 99 - 4 + i * 28, 36);
	            }
	            if (key != 999) {
	                switch (key) {
	                    case 1:
	                    case 50: {
	                        // Up and down move the skill index. The visible row follows until it
	                        // reaches 0 or 2, after which the window scrolls; for example, on row
	                        // 2 at index 5, down gives index 6 still on row 2.
	                        if (skillCursors[skillPlayer] <= 0) break;
	                        --skillCursors[skillPlayer];
	                        if (skillRows[skillPlayer] <= 0) break;
	                        --skillRows[skillPlayer];
	                        break;
	                    }
	                    case 2:
	                    case 56: {
	                        if (skillCursors[skillPlayer] >= skillCounts[skillPlayer] - 1) break;
	                        ++skillCursors[skillPlayer];
	                        if (skillRows[skillPlayer] >= 2) break;
	                        ++skillRows[skillPlayer];
	                        break;
	                    }
	                    case 3:
	                    case 52: {
	                        // Left always picks player 0, and right picks player 1 only when it is
	                        // initialized.
	                        skillPlayer = 0;
	                        break;
	                    }
	                    case 4:
	                    case 54: {
	                        if (!playerArray[1].initialized) break;
	                        skillPlayer = 1;
	                        break;
	                    }
	                    case 5:
	                    case 6:
	                    case 53: {
	                        // The cost is checked again for the selected skill. With too little
	                        // energy the confirm is ignored and the result stays -999.
	                        int n = skillData[skillPlayer][skillCursors[skillPlayer]][1];
	                        if (skillCursors[skillPlayer] == 0) {
	                            n = n * playerArray[skillPlayer].maxEnergy / 100;
	                        }
	                        if (playerArray[skillPlayer].energy < n) break;
	                        if (mode == 2) {
	                            // In menu mode type 0 heals the user and type 1 heals both
	                            // players, by column 2 percent of each maxBlood, charging column 1
	                            // percent of the user's maxEnergy. Each does nothing when its
	                            // targets are already full. For example, 25 percent of maxBlood
	                            // 200 restores 50. The index is returned even when no heal
	                            // happened.
	                            switch (skillData[skillPlayer][skillCursors[skillPlayer]][0]) {
	                                case 0: {
	                                    if (playerArray[skillPlayer].blood >= playerArray[skillPlayer].maxBlood) break;
	                                    playerArray[skillPlayer].addEnergy(-skillData[skillPlayer][skillCursors[skillPlayer]][1] * playerArray[skillPlayer].maxEnergy / 100);
	                                    playerArray[skillPlayer].addBlood(skillData[skillPlayer][skillCursors[skillPlayer]][2] * playerArray[skillPlayer].maxBlood / 100);
	                                    break;
	                                }
	                                case 1: {
	                                    if (playerArray[0].blood >= playerArray[0].maxBlood && playerArray[1].blood >= playerArray[1].maxBlood) break;
	                                    playerArray[skillPlayer].addEnergy(-skillData[skillPlayer][skillCursors[skillPlayer]][1] * playerArray[skillPlayer].maxEnergy / 100);
	                                    playerArray[0].addBlood(skillData[skillPlayer][skillCursors[skillPlayer]][2] * playerArray[0].maxBlood / 100);
	                                    playerArray[1].addBlood(skillData[skillPlayer][skillCursors[skillPlayer]][2] * playerArray[1].maxBlood / 100);
	                                }
	                            }
	                        }
	                        result = skillCursors[skillPlayer];
	                        break;
	                    }
	                    case 7: {
	                        // Back returns -2 and leaves the cursors unchanged.
	                        result = -2;
	                    }
	                }
	            }
	        } catch (Exception exception) {
	            TextUtil.printLine("DrawSkill Error:");
	            exception.printStackTrace();
	        }
	        return result;
	    }

	    /**
	     * Shows two of four save slots and handles one key. With saving true, confirm writes the
	     * selected slot; with false it prepares a load. enabled false greys both panels. Returns 0
	     * when a load slot is chosen, 1 on back, and -1 otherwise.
	     */
	    public static int drawSave(ImageCache headSheet, int key, boolean saving, int x, int y, boolean enabled) {
	        int result = -1;
	        GameScreen.softkeyCode = 13;
	        try {
	            TextUtil.fillRect(x + 153, y + 25, 1, 172, 0xF6EEA4);
	            TextUtil.fillRect(x + 154, y + 25, 1, 172, 0x996600);
	            TextUtil.fillRect(x + 155, y + 25, 4, 172, 0);
	            // The thumb is 43 px, a quarter of the 172-px track, and moves down by cursorRow *
	            // 43.
	            TextUtil.fillRect(x + 155, y + 25 + GameMenu.cursorRow * 43, 4, 43, 0x996600);
	            TextUtil.fillRect(x + 156, y + 26 + GameMenu.cursorRow * 43, 2, 41, 0xFF9900);
	            for (int i = 0; i < 2; ++i) {
	                TextUtil.drawSprite(headSheet, x + 17, y + 25 + i * 87, 29, 0, 31, 17);
	                TextUtil.drawSprite(headSheet, x + 48, y + 25 + i * 87, 47, 0, 16, 17);
	                TextUtil.drawSprite(headSheet, x + 19, y + 28 + i * 87, 0, 69, 24, 12);
	                // Panel i shows slot cursorRow - cursorCol + i. cursorCol is the panel that
	                // holds the selection.
	                TextUtil.drawSprite(headSheet, x + 43, y + 27 + i * 87, (GameMenu.cursorRow - GameMenu.cursorCol + i) * 12, 95, 12, 12);
	                // For example, cursorRow 3 with cursorCol 1 shows slots 2 and 3, with the
	                // lower panel highlighted.
	                TextUtil.fillRect(x + 14, y + 42 + i * 87, 131, 64, 0);
	                TextUtil.fillRect(x + 14, y + 42 + i * 87, 130, 63, 0xFFFFFF);
	                TextUtil.fillRect(x + 15, y + 43 + i * 87, 129, 62, 0x99713F);
	                TextUtil.fillRect(x + 15, y + 43 + i * 87, 128, 61, 0xD09A57);
	                TextUtil.fillRect(x + 16, y + 44 + i * 87, 128, 61, 0xFFFF33);
	                int fillColor = 0;
	                int textColor = 0xFFFFFF;
	                // Only the panel at cursorCol is highlighted. With enabled false, both panels
	                // are dark with grey text.
	                if (enabled) {
	                    if (GameMenu.cursorCol == i) {
	                        fillColor = 0xFF9900;
	                        textColor = 0;
	                    }
	                } else {
	                    fillColor = 0;
	                    textColor = 0xCCCCCC;
	                }
	                TextUtil.fillRect(x + 16, y + 44 + i * 87, 127, 60, fillColor);
	                // Each panel prints two summary lines for its slot, or one fixed placeholder
	                // line otherwise.
	                if (SaveSlots.slotSummaries[GameMenu.cursorRow - GameMenu.cursorCol + i][0] != "") {
	                    TextUtil.drawTextTop(textColor, new StringBuffer().append(SaveSlots.slotSummaries[GameMenu.cursorRow - GameMenu.cursorCol + i][0]).append(" ").append(SaveSlots.slotSummaries[GameMenu.cursorRow - GameMenu.cursorCol + i][1]).toString(), x + 20, y + 49 + i * 87);
	                    TextUtil.drawTextTop(textColor, SaveSlots.slotSummaries[GameMenu.cursorRow - GameMenu.cursorCol + i][2], x + 20, y + 49 + TextUtil.fontHeight + i * 87);
	                    continue;
	                }
	                TextUtil.drawTextTop(textColor, "\u6682\u65e0\u8fdb\u5ea6", x + 20, y + 49 + i * 87);
	            }
	            if (key != 999) {
	                switch (key) {
	                    case 1:
	                    case 50: {
	                        // Up and down move over slots 0 to 3, and the panel index follows
	                        // between 0 and 1. From slot 0, down highlights the lower panel (slots
	                        // 0 and 1), and the next down scrolls to slots 1 and 2.
	                        if (GameMenu.cursorRow <= 0) break;
	                        --GameMenu.cursorRow;
	                        if (GameMenu.cursorCol <= 0) break;
	                        --GameMenu.cursorCol;
	                        break;
	                    }
	                    case 2:
	                    case 56: {
	                        if (GameMenu.cursorRow >= 3) break;
	                        ++GameMenu.cursorRow;
	                        if (GameMenu.cursorCol >= 1) break;
	                        ++GameMenu.cursorCol;
	                        break;
	                    }
	                    case 5:
	                    case 6:
	                    case 53: {
	                        // Saving writes the selected slot with the game's players, scene data
	                        // and map id, and stays on the screen.
	                        if (saving) {
	                            SaveSlots.saveSlot(GameMenu.cursorRow, Game.players, Game.sceneData, Game.mapId);
	                            break;
	                        }
	                        // Loading clears Game.active before checking the slot, so it is
	                        // cleared even when the check fails and the result stays -1.
	                        Game.active = false;
	                        if (SaveSlots.slotSummaries[GameMenu.cursorRow][0] == "") break;
	                        result = 0;
	                        break;
	                    }
	                    case 7: {
	                        result = 1;
	                    }
	                }
	            }
	        } catch (Exception exception) {
	            TextUtil.printLine("DrawSave Error:");
	            exception.printStackTrace();
	        }
	        return result;
	    }

	    /**
	     * Stops the music player. State 7 calls it before showing the volume screen.
	     */
	    public static void releaseSound() {
	        MidiPlayer.stopPlayer();
	    }

	    /**
	     * Draws the volume bar and handles one key. The fill is 15 px per volume level and the
	     * knob sits at +52 plus the same offset, so level 3 gives 45 px. Left and right change the
	     * level and replay GameScreen.midiDida from the start. Confirm or back saves the setting,
	     * stops playback and returns 1.
	     */
	    public static int drawSound(ImageCache soundSheet, int key) {
	        int result = -1;
	        try {
	            GameScreen.softkeyCode = 13;
	            TextUtil.fillRect(0, 80, GameScreen.screenWidth, 160, 0);
	            TextUtil.drawSprite(soundSheet, (GameScreen.screenWidth - 45) / 2, 60, 200, 0, 45, 21);
	            TextUtil.drawSprite(soundSheet, (GameScreen.screenWidth - 185) / 2, (GameScreen.screenHeight - 21) / 4 * 3, 0, 0, 185, 21);
	            TextUtil.fillRect((GameScreen.screenWidth - 185) / 2 + 55, (GameScreen.screenHeight - 21) / 4 * 3 + 9, MidiPlayer.getVolumeLevel() * 15, 4, 0x0BC902);
	            TextUtil.drawSprite(soundSheet, (GameScreen.screenWidth - 185) / 2 + 52 + MidiPlayer.getVolumeLevel() * 15, (GameScreen.screenHeight - 21) / 4 * 3 + 4, 190, 0, 6, 12);
	            if (key != 999) {
	                switch (key) {
	                    case 3:
	                    case 52: {
	                        MidiPlayer.decreaseVolume();
	                        MidiPlayer.stopPlayer();
	                        MidiPlayer.play(GameScreen.midiDida);
	                        break;
	                    }
	                    case 4:
	                    case 54: {
	                        MidiPlayer.increaseVolume();
	                        MidiPlayer.stopPlayer();
	                        MidiPlayer.play(GameScreen.midiDida);
	                        break;
	                    }
	                    case 5:
	                    case 6:
	                    case 7:
	                    case 53: {
	                        result = 1;
	                        MidiPlayer.saveSettings();
	                        MidiPlayer.stopPlayer();
	                    }
	                }
	            }
	        } catch (Exception exception) {
	            TextUtil.printLine("DrawSound Error:");
	            exception.printStackTrace();
	        }
	        return result;
	    }

	    /**
	     * Reads one item per line of item.txt, and the line count sizes items and itemCounts.
	     * Levels 30, 31, 32 and 38 take the first free toolItems slot, and level 10 the first
	     * free eatItems slot, in file order. When a table is full the item is not registered. An
	     * exception is logged and leaves the tables partly filled.
	     */
	    private static void loadItems() {
	        // The reader's line count sizes both arrays before any line is parsed.
	        try {
	            TextReader reader = new TextReader();
	            reader.reset();
	            reader.open("item.txt");
	            int count = reader.lineCount();
	            TextUtil.printLine(new StringBuffer().append(" num=").append(count).toString());
	            items = new SkillDescription[count];
	            itemCounts = new int[count];
	            // Item i is built from line i, so item ids equal line numbers from 0.
	            for (int i = 0; i < count; ++i) {
	                items[i] = new SkillDescription(reader.readLine(), i);
	                itemCounts[i] = 0;
	                // Slots fill in file order. For example, the third level-10 line lands in
	                // eatItems slot 2, which is the order addItem relies on.
	                switch (items[i].level) {
	                    case 30:
	                    case 31:
	                    case 32:
	                    case 38: {
	                        for (int j = 0; j < toolItems.length; ++j) {
	                            if (toolItems[j][0] != -1) continue;
	                            toolItems[j][0] = i;
	                            break;
	                        }
	                        break;
	                    }
	                    case 10: {
	                        for (int j = 0; j < eatItems.length; ++j) {
	                            if (eatItems[j][0] != -1) continue;
	                            eatItems[j][0] = i;
	                            break;
	                        }
	                    }
	                }
	            }
	        } catch (Exception exception) {
	            TextUtil.printLine(new StringBuffer().append("F.e=").append(TextUtil.errorCount).toString());
	            exception.printStackTrace();
	        }
	    }

	    /**
	     * Sums effect 7 into equipBonus[0] and effect 8 into equipBonus[1] over the player's
	     * equipment. The highlighted candidate replaces the item in slot cursorRow. The sums stay
	     * at zero when the list is null.
	     */
	    private static void updateEquipBonus(Player2 player) {
	        equipBonus[0] = 0;
	        equipBonus[1] = 0;
	        // For each equipment slot, the highlighted candidate counts in place of slot cursorRow
	        // and the equipped item counts elsewhere. For example, equipped type-7 effects of 10,
	        // 5 and 0 with a candidate giving 12 in slot 1 sum to 10 + 12 + 0 = 22.
	        if (currentList != null) {
	            for (int slot = 0; slot < player.equipIds.length; ++slot) {
	                if (cursorRow == slot) {
	                    for (int i = 0; i < items[currentList[cursorCol][0]].effects.length; ++i) {
	                        if (items[currentList[cursorCol][0]].effects[i][0] == 7) {
	                            equipBonus[0] += items[currentList[cursorCol][0]].effects[i][1];
	                            continue;
	                        }
	                        if (items[currentList[cursorCol][0]].effects[i][0] != 8) continue;
	                        equipBonus[1] += items[currentList[cursorCol][0]].effects[i][1];
	                    }
	                    continue;
	                }
	                for (int i = 0; i < items[player.equipIds[slot]].effects.length; ++i) {
	                    if (items[player.equipIds[slot]].effects[i][0] == 7) {
	                        equipBonus[0] += items[player.equipIds[slot]].effects[i][1];
	                        continue;
	                    }
	                    if (items[player.equipIds[slot]].effects[i][0] != 8) continue;
	                    equipBonus[1] += items[player.equipIds[slot]].effects[i][1];
	                }
	            }
	        }
	    }

	    /**
	     * Reads skil.txt: a header line giving the two players' skill counts, then that many lines
	     * for player 0 followed by player 1's. Each line holds four integers, a name, and a
	     * description wrapped at width 180. skillCounts is reset to 1 for both players whatever
	     * the counts are. An exception is logged and leaves the tables partly filled.
	     */
	    private static void loadSkills() {
	        try {
	            TextReader reader = new TextReader();
	            TextReader header = new TextReader();
	            reader.reset();
	            header.reset();
	            reader.open("skil.txt");
	            header.setSource(reader.readLine());
	            // The first count is the header's first comma field. The second comes from
	            // header.entryCount() after that read.
	            int firstCount = header.readInt(",", true);
	            int secondCount = header.entryCount();
	            skillCounts[0] = 1;
	            skillCounts[1] = 1;
	            skillNames = new String[2][];
	            GameMenu.skillNames[0] = new String[firstCount];
	            GameMenu.skillNames[1] = new String[secondCount];
	            GameMenu.skillDescLines = new String[2][][];
	            GameMenu.skillDescLines[0] = new String[firstCount][];
	            GameMenu.skillDescLines[1] = new String[secondCount][];
	            GameMenu.skillData = new int[2][][];
	            // Each skill gets four data columns: type, energy cost, heal percent and a fourth
	            // field.
	            GameMenu.skillData[0] = new int[firstCount][4];
	            GameMenu.skillData[1] = new int[secondCount][4];
	            int i = 0;
	            while (i < firstCount) {
	                TextReader lineReader = new TextReader();
	                lineReader.reset();
	                lineReader.setSource(reader.readLine());
	                GameMenu.skillData[0][i][0] = lineReader.readInt(",", true);
	                GameMenu.skillData[0][i][1] = lineReader.readInt(",", true);
	                GameMenu.skillData[0][i][2] = lineReader.readInt(",", true);
	                GameMenu.skillData[0][i][3] = lineReader.readInt(",", true);
	                GameMenu.skillNames[0][i] = lineReader.readString(",", true);
	                GameMenu.skillDescLines[0][i] = TextUtil.wrapText(lineReader.readRest(), 180, false);
	                ++i;
	            }
	            int j = 0;
	            while (j < secondCount) {
	                TextReader lineReader = new TextReader();
	                lineReader.setSource(reader.readLine());
	                GameMenu.skillData[1][j][0] = lineReader.readInt(",", true);
	                GameMenu.skillData[1][j][1] = lineReader.readInt(",", true);
	                GameMenu.skillData[1][j][2] = lineReader.readInt(",", true);
	                GameMenu.skillData[1][j][3] = lineReader.readInt(",", true);
	                GameMenu.skillNames[1][j] = lineReader.readString(",", true);
	                GameMenu.skillDescLines[1][j] = TextUtil.wrapText(lineReader.readRest(), 180, false);
	                ++j;
	            }
	        } catch (Exception exception) {
	            TextUtil.printLine("ReadSkil:");
	            exception.printStackTrace();
	        }
	    }

	    /**
	     * Adds amount to the item with the 1-based id id. Ids 1 to 17 go to eatItems slot id - 1, and
	     * higher ids go to toolItems slot id - 18; for example, id 20 goes to toolItems[2]. This
	     * relies on the slot order from loadItems matching these ids. Counts are not clamped here.
	     */
	    public static void addItem(int id, int amount) {
	        // The pre-decrement inside the test makes id 0-based in both branches. An id of 0 or
	        // less gives a negative index and throws.
	        if (--id < eatIds.length) {
	            eatItems[id][1] += amount;
	        } else {
	            toolItems[id - eatIds.length][1] += amount;
	        }
	    }

}
