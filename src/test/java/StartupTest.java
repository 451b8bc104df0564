/*
 * Drives the game from launch through the Handset helper and checks the state it leaves behind in
 * static fields. The first test answers the opening sound prompt with the right soft key and then
 * reads the saved "soundfile" record and the main menu's index. The second test starts the game
 * and waits until GameScreen.state reaches 3. It then checks the GameMenu item, slot and skill
 * tables built during loading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsThroughTheSoundPromptToTheMainMenu() throws Exception {
        // Pressing the right soft key at the sound prompt leads on to the main menu, and the saved
        // record then holds {0, 60}.
        Handset.toMainMenu(Handset.SOFT_RIGHT);
        assertArrayEquals(new int[]{0, 60}, Handset.readSettings("soundfile"));
        assertEquals(2, Handset.screen().menuIndex);
    }

    @Test
    public void loadsTheItemAndSkillTables() throws Exception {
        Handset.start();
        // Blocks until the condition holds, so the table assertions below only run after loading
        // has moved the state to 3 or beyond.
        Handset.waitFor("loading", new Handset.Condition() {
            public boolean holds() {
                return GameScreen.state >= 3;
            }
        });
        assertEquals(37, GameMenu.items.length);
        assertEquals("馒头", GameMenu.items[0].text);
        assertEquals(20, GameMenu.items[0].price);
        assertArrayEquals(new int[]{1, 40}, GameMenu.items[0].effects[0]);
        assertEquals(38, GameMenu.items[22].level);
        assertEquals(7, GameMenu.items[17].effects[0][0]);
        assertEquals(8, GameMenu.items[27].effects[0][0]);
        // food fills the food slots in file order, equipment the equipment slots
        assertEquals(16, GameMenu.eatItems[16][0]);
        // The 37 items split into 17 food items (0 to 16) and 20 equipment items (17 to 36), so
        // food slot 17 stays -1 and equipment slot 19 holds item 36.
        assertEquals(-1, GameMenu.eatItems[17][0]);
        assertEquals(17, GameMenu.toolItems[0][0]);
        assertEquals(36, GameMenu.toolItems[19][0]);
        assertEquals(3, GameMenu.skillData[0].length);
        assertEquals(3, GameMenu.skillData[1].length);
        assertArrayEquals(new int[]{0, 20, 30, 0}, GameMenu.skillData[0][0]);
        assertEquals(1, GameMenu.skillData[1][0][0]);
        assertTrue(GameMenu.skillData[0][2][3] > 0);
        assertEquals("飞剑", GameMenu.skillNames[0][1]);
    }
}
