/*
 * Checks the main menu's entries on one running game, each test starting and ending on the menu
 * (state 5). Test a starts the game through the sound prompt, so it must run first. Record 1 of
 * the sound store holds two ints: sound on or off, then the volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test starts and ends on the main menu of one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @Test
    public void a_soundPromptTurnsSoundOn() throws Exception {
        Handset.toMainMenu(Handset.SOFT_LEFT);
        // Turning sound on with the left softkey stores sound on (1) and volume 60.
        assertArrayEquals(new int[]{1, 60}, Handset.readSettings("soundfile"));
    }

    @Test
    public void b_helpPagesShowTheHelpTextAndTurn() throws Exception {
        Handset.openMenuEntry(4);
        Handset.waitForState(14);
        assertEquals("【游戏目标】", GameScreen.helpView.lines[0]);
        Handset.waitFor("pages", new Handset.Condition() {
            public boolean holds() {
                return HelpPage.pageCount > 1;
            }
        });
        Handset.press(Handset.DOWN);
        assertEquals(1, HelpPage.pageIndex);
        Handset.press(Handset.UP);
        assertEquals(0, HelpPage.pageIndex);
        Handset.press(Handset.SOFT_RIGHT);
        Handset.waitForState(5);
    }

    @Test
    public void c_aboutShowsTheAboutText() throws Exception {
        Handset.openMenuEntry(0);
        Handset.waitForState(15);
        // The about page has four lines.
        assertEquals(4, GameScreen.helpView.lines.length);
        assertEquals("角色扮演游戏", GameScreen.helpView.lines[0]);
        Handset.press(Handset.SOFT_RIGHT);
        Handset.waitForState(5);
    }

    @Test
    public void d_soundSettingsChangeAndStoreTheVolume() throws Exception {
        Handset.openMenuEntry(1);
        Handset.waitForState(12);
        // From level 3, one LEFT gives 2 and two RIGHTs give 4. Level 4 is stored as 80, so each
        // level is 20.
        Handset.press(Handset.LEFT);
        assertEquals(2, MidiPlayer.getVolumeLevel());
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.RIGHT);
        assertEquals(4, MidiPlayer.getVolumeLevel());
        Handset.press(Handset.FIRE);
        Handset.waitForState(5);
        assertArrayEquals(new int[]{1, 80}, Handset.readSettings("soundfile"));
        // Reloading after a decrease reads the stored 80 back, so the level returns to 4.
        MidiPlayer.decreaseVolume();
        MidiPlayer.loadSettings();
        assertEquals(4, MidiPlayer.getVolumeLevel());
        assertTrue(GameScreen.state == 5);
    }
}
