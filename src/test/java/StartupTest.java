import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsThroughSplashesAndLoadingToTheSoundPrompt() throws Exception {
        Handset.start();
        Handset.waitForState(3);
        assertEquals(3, GameScreen.state);
    }
}
