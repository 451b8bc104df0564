/*
 * Ties the MIDlet lifecycle to one GameScreen. The game starts only on the first startApp, while
 * the static display is still null. Every later resume just shows the canvas and pauses the game;
 * pauseApp forwards to hideNotify and destroyApp stops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet { 
	private GameScreen canvas;
    static Display display;
	
    public GameMIDlet() { 
    	canvas = new GameScreen(this);
    }
	
    public void startApp() {
    	if (display == null) {
            display = Display.getDisplay(this);  
            canvas.startGame();
        }
    	display.setCurrent(canvas);
    	GameScreen.pauseGame();
    }

    public void pauseApp() {
    	canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    	canvas.stopGame();
    }    
}
