import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game, played on through the maps in test order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static void assertTile(int x, int y) {
        Player2.computeTile();
        assertEquals(x + "," + y, Player2.tileX + "," + Player2.tileY);
    }

    @Test
    public void a_newGameLoadsMapZeroOnTheStartTile() throws Exception {
        Handset.toMainMenu(Handset.SOFT_RIGHT);
        Handset.newGame();
        assertEquals(0, Game.mapId);
        assertEquals(30, Game.mapWidth);
        // the intro runs on load as a dialog
        assertEquals(19, Game.gameState);
        Handset.finishScript();
        assertTile(21, 13);
    }

    @Test
    public void b_aKeyWalksOneCellAndARockStopsTheWalk() throws Exception {
        Handset.step(Handset.LEFT);
        assertTile(20, 13);
        Handset.step(Handset.LEFT);
        assertTile(20, 13);
        Handset.step(Handset.RIGHT);
        assertTile(21, 13);
    }

    @Test
    public void c_selectingAnObjectRunsItsDialogAndGivesItsItem() throws Exception {
        int before = GameMenu.eatItems[0][1];
        // the player faces the professor on (22, 14)
        Handset.press(Handset.FIRE);
        assertEquals(19, Game.gameState);
        Handset.finishScript();
        assertEquals(before + 3, GameMenu.eatItems[0][1]);
        assertEquals(1, Game.sceneData.eventStates[0][1]);
    }

    @Test
    public void d_steppingOnTheTimeMachineLoadsTheNextMap() throws Exception {
        Handset.walkTo(25, 13);
        Handset.dialogs.setLength(0);
        Handset.finishScript();
        // the dialog that follows the second player's joining is shown, not run over
        assertTrue(Handset.dialogs.toString(), Handset.dialogs.indexOf("程芷：我叫程芷") >= 0);
        assertEquals(1, Game.mapId);
        assertTile(4, 8);
        assertTrue(Game.players[1].initialized);
        assertEquals(0, Game.players[0].clothesId);
    }

    @Test
    public void e_touchingAMonsterStartsAFight() throws Exception {
        // the monsters roam behind the rocks of row 5, open at columns 14 and 15
        Handset.walkTo(14, 6);
        Handset.walkTo(15, 5);
        Handset.walkTo(12, 2);
        Handset.waitFor("a monster", new Handset.Condition() {
            public boolean holds() {
                return Game.gameState == 29;
            }
        });
        assertTrue(Fight.stageIndex == 0 || Fight.stageIndex == 1);
        Handset.fight();
        assertEquals(4, Game.gameState);
    }

    @Test
    public void f_theEndingShowsTheProgressCodeAndChecksIt() throws Exception {
        Handset.openGameMenu(0);
        Handset.typeCheat();
        Handset.closeGameMenu();
        Game.enterMap("daguai", 19, 11);
        Handset.finishScript();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            Handset.select(20, 12);
            Handset.finishScript();
            Handset.fight();
            Handset.finishScript();
            Handset.waitForState(22);
        } finally {
            System.setOut(out);
        }
        Player2 p0 = Game.players[0];
        Player2 p1 = Game.players[1];
        String expected = "0" + p0.level + p0.equipIds[0] + p0.equipIds[1] + p0.equipIds[2]
                + "0" + p1.level + p1.equipIds[0] + p1.equipIds[1] + p1.equipIds[2] + p0.money;
        assertTrue(GameScreen.inputText, GameScreen.inputText.startsWith(expected));
        // the food bought or given before: three buns from the professor and the starting three
        assertTrue(GameScreen.inputText, GameScreen.inputText.endsWith("0003020107010801"));
        String printed = log.toString("UTF-8");
        // parsePassdata prints the money it decoded
        assertTrue(printed, printed.contains("钱" + p0.money));
        // the ending's command has run and left the queue
        assertEquals(0, Game.sceneData.eventQueue.size());
        // money below 10000 is padded to five digits
        p0.money = 200;
        assertEquals("00200", Game.buildPassdata().substring(16, 21));
    }
}
