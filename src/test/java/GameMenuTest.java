/*
 * Plays one game through the in-game menu: status screen, cheat code, a heal skill, food, two
 * shops, equipping, saving and loading, pausing and leaving. The tests run in name order on shared
 * state. The 70 coins left after shopping are what test g saves and restores over a money of 5,
 * and what test i loads again from the main menu. Test j ends the MIDlet, so no test can follow
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, shops, save and load, pause and exit, in test order through one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    private static Player2 p0() {
        return Game.players[0];
    }

    private static int skillItemCount(int item) {
        // A linear search for the bag row whose column 0 is the item id. It returns that row's
        // count, or -1 when the item is not held.
        for (int i = 0; i < GameMenu.toolItems.length; i++) {
            if (GameMenu.toolItems[i][0] == item) {
                return GameMenu.toolItems[i][1];
            }
        }
        return -1;
    }

    /** Opens a shop's buy (0) or sell (1) list from its first panel. */
    private static void openShopList(int list) throws Exception {
        // Reads the shopkeeper's dialog (game state 19) on with select, up to 100 presses. It then
        // waits for the shop's first panel, where LEFT picks the buy list and RIGHT the sell list.
        for (int i = 0; i < 100 && Game.gameState == 19; i++) {
            Handset.press(Handset.FIRE);
        }
        Handset.waitFor("shop", new Handset.Condition() {
            public boolean holds() {
                return Game.gameState == 8 && (GameMenu.shopState == 14 || GameMenu.shopState == 15);
            }
        });
        Handset.press(list == 0 ? Handset.LEFT : Handset.RIGHT);
        Handset.press(Handset.FIRE);
    }

    /** Moves the list cursor to row, sets its quantity with right presses, and confirms. */
    private static void trade(int row, int presses) throws Exception {
        // UP and DOWN move the row one step at a time. After the quantity presses, two selects
        // confirm the trade, and finishScript reads any dialog that follows.
        while (GameMenu.cursorRow != row) {
            Handset.press(GameMenu.cursorRow < row ? Handset.DOWN : Handset.UP);
        }
        for (int i = 0; i < presses; i++) {
            Handset.press(Handset.RIGHT);
        }
        Handset.press(Handset.FIRE);
        Handset.press(Handset.FIRE);
        Handset.finishScript();
    }

    @Test
    public void a_statusScreenShowsEachPlayer() throws Exception {
        Handset.newGameOnMapOne();
        Handset.openGameMenu(0);
        assertEquals(0, GameMenu.menuState);
        Handset.press(Handset.RIGHT);
        // On the status screen RIGHT and LEFT switch the player shown.
        assertEquals(1, GameMenu.selectedPlayer);
        Handset.press(Handset.LEFT);
        assertEquals(0, GameMenu.selectedPlayer);
    }

    @Test
    public void b_theCheatCodeTogglesBoostAndMoney() throws Exception {
        int attack = p0().totalAttack;
        Handset.typeCheat();
        // The first code sets money to 10000 and attack to at least 999. Typing it again brings
        // back 200 coins and the attack held before, so the code toggles.
        assertEquals(10000, p0().money);
        assertTrue(p0().totalAttack >= 999);
        Handset.typeCheat();
        assertEquals(200, p0().money);
        assertEquals(attack, p0().totalAttack);
        Handset.closeGameMenu();
        assertEquals(4, Game.gameState);
    }

    @Test
    public void c_aHealSkillFromTheMenuRaisesBloodAndSpendsEnergy() throws Exception {
        p0().blood = p0().maxBlood / 2;
        Handset.openGameMenu(1);
        Handset.press(Handset.FIRE);
        // The first player's skill heals 30 percent of maximum blood for 20 percent of maximum
        // energy: with 100 maximum blood, 50 becomes 80.
        assertEquals(p0().maxBlood / 2 + p0().maxBlood * 30 / 100, p0().blood);
        assertEquals(p0().maxEnergy - p0().maxEnergy * 20 / 100, p0().energy);
        // the second player's skill heals both, each by a share of its own maximum blood
        Player2 p1 = Game.players[1];
        p1.blood = p1.maxBlood / 2;
        int blood = p0().blood;
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.FIRE);
        assertEquals(Math.min(p0().maxBlood, blood + p0().maxBlood * 20 / 100), p0().blood);
        assertEquals(p1.maxBlood / 2 + p1.maxBlood * 20 / 100, p1.blood);
        Handset.press(Handset.SOFT_RIGHT);
        // The right softkey goes back to the ring of entries (menu state 9).
        assertEquals(9, GameMenu.menuState);
    }

    @Test
    public void d_foodFromTheMenuHealsThePlayer() throws Exception {
        int blood = p0().blood;
        int count = GameMenu.eatItems[2][1];
        Handset.openGameMenu(2);
        assertEquals(2, GameMenu.menuState);
        // the first food held is a roast chicken, eaten by player 0
        Handset.press(Handset.FIRE);
        Handset.press(Handset.FIRE);
        // Food heals 150 blood, capped at the maximum.
        assertEquals(Math.min(p0().maxBlood, blood + 150), p0().blood);
        assertEquals(count - 1, GameMenu.eatItems[2][1]);
        Handset.press(Handset.SOFT_RIGHT);
        Handset.closeGameMenu();
    }

    @Test
    public void e_theShopsSellAndBuyBackForMoney() throws Exception {
        // Tile (28,12) of map 1 leads to map 2, where the shops stand.
        Handset.go(28, 12);
        assertEquals(2, Game.mapId);
        Handset.select(10, 8);
        openShopList(0);
        // a big elixir costs more than the money held, so none can be picked
        while (GameMenu.cursorRow != 8) {
            Handset.press(Handset.DOWN);
        }
        Handset.press(Handset.RIGHT);
        // The item's quantity stays 0 after RIGHT.
        assertEquals(0, GameMenu.currentList[8][1]);
        trade(0, 2);
        // Two of row 0 cost 40, so 200 becomes 160, which is 20 each.
        assertEquals(160, p0().money);
        assertEquals(2, GameMenu.eatItems[0][1]);

        Handset.select(10, 8);
        openShopList(1);
        trade(0, 1);
        // Selling one back gives 10, half the price paid.
        assertEquals(170, p0().money);
        assertEquals(1, GameMenu.eatItems[0][1]);

        Handset.select(18, 8);
        openShopList(0);
        trade(1, 1);
        // Row 1 of the second shop costs 100: 170 becomes 70.
        assertEquals(70, p0().money);
        assertEquals(1, skillItemCount(18));
    }

    @Test
    public void f_equippingASwordRaisesAttack() throws Exception {
        int attack = p0().totalAttack;
        Handset.openGameMenu(3);
        Handset.press(Handset.FIRE);
        Handset.press(Handset.FIRE);
        // Equipping moves item 18 from the bag into slot 0 and raises attack by 10. Afterwards
        // item 17 is held once.
        assertEquals(18, p0().equipIds[0]);
        assertEquals(attack + 10, p0().totalAttack);
        assertEquals(0, skillItemCount(18));
        assertEquals(1, skillItemCount(17));
        Handset.press(Handset.SOFT_RIGHT);
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(9, GameMenu.menuState);
    }

    @Test
    public void g_saveAndLoadFromTheGameMenuRestoreTheGame() throws Exception {
        Handset.press(Handset.SOFT_RIGHT);
        // The tile is recorded before saving, so the load can be checked against it.
        Player2.computeTile();
        int x = Player2.tileX;
        int y = Player2.tileY;
        Handset.openGameMenu(4);
        Handset.press(Handset.FIRE);
        // Slot 0's summary holds the place name in column 2 and a day count, ending in the day
        // sign, in column 0.
        assertEquals("栖霞村", SaveSlots.slotSummaries[0][2]);
        assertTrue(SaveSlots.slotSummaries[0][0].endsWith("日"));
        Handset.press(Handset.SOFT_RIGHT);
        Handset.closeGameMenu();
        Handset.go(1, 12);
        assertEquals(1, Game.mapId);
        // Changed after saving so the load has something to undo.
        p0().money = 5;

        Handset.openGameMenu(5);
        Handset.press(Handset.FIRE);
        // Loading is complete once the game is back on map 2 with the saved 70 coins.
        Handset.waitFor("the saved game", new Handset.Condition() {
            public boolean holds() {
                return Game.gameState == 4 && Game.mapId == 2 && Game.players[0] != null && Game.players[0].money == 70;
            }
        });
        Player2.computeTile();
        assertEquals(x + "," + y, Player2.tileX + "," + Player2.tileY);
        assertEquals(18, p0().equipIds[0]);
        assertEquals(1, GameMenu.eatItems[0][1]);
        assertTrue(Game.players[1].initialized);
    }

    @Test
    public void h_hidingTheGamePausesIt() throws Exception {
        Handset.waitFrames(2);
        // Hiding the MIDlet brings up the pause screen (state 17), and select after restart
        // resumes play.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Handset.waitForState(17);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Handset.press(Handset.FIRE);
        Handset.waitFor("play", new Handset.Condition() {
            public boolean holds() {
                return GameScreen.state == 11 && Game.gameState == 4;
            }
        });
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Handset.waitForState(17);
        // On the second pause, RIGHT then select picks the other choice, which leads to the main
        // menu.
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.FIRE);
        Handset.waitForState(5);
    }

    @Test
    public void i_theProgressEntryLoadsASavedGame() throws Exception {
        // Main menu entry 5 opens the saved games (state 10). Select loads one, passing through
        // game state 2 before play resumes.
        Handset.openMenuEntry(5);
        Handset.waitForState(10);
        Handset.press(Handset.FIRE);
        Handset.waitFor("loading", new Handset.Condition() {
            public boolean holds() {
                return GameScreen.state == 11 && Game.gameState == 2;
            }
        });
        Handset.waitFor("the saved game", new Handset.Condition() {
            public boolean holds() {
                return Game.gameState == 4 && !TextUtil.isActive;
            }
        });
        assertEquals(2, Game.mapId);
        assertEquals(70, p0().money);
    }

    @Test
    public void j_theMenuEntryLeavesForTheMainMenuAndExitEndsTheMidlet() throws Exception {
        Handset.openGameMenu(7);
        Handset.waitForState(5);
        // Taken before leaving, because the display's current screen may change once the MIDlet
        // ends.
        final GameScreen screen = Handset.screen();
        Handset.openMenuEntry(3);
        Handset.waitFor("the MIDlet's end", new Handset.Condition() {
            public boolean holds() {
                // The MIDlet has ended when the screen's thread is gone and its running flag is
                // cleared.
                return screen.gameThread == null && !screen.running;
            }
        });
    }
}
