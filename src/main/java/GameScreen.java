/*
 * Runs the game's screen flow as one state machine. A thread started by startGame calls paint
 * about once per frameInterval. paint branches on the static state and the per-instance subState.
 * Each state loads its images on the first frame after setState marks stateChanged, then draws. It
 * then reads the pending keyCode or tap that the key and pointer callbacks left, and resets them
 * to 999 and -1 so each input is used once. The splash, loading, sound, cover, menu, intro, save,
 * play, help, about, pause and ending states are chained by setState calls. Reaching state 16 ends
 * the loop and destroys the MIDlet.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCn implements Runnable {
    /**
     * Owner of this screen; run calls its destroyApp and notifyDestroyed once the frame loop ends.
     */
    private GameMIDlet midlet;
    /**
     * Set to the frame thread by startGame and to null by stopGame; the loop in run is governed by
     * running, not by this field.
     */
    public volatile Thread gameThread = null;
    /**
     * Cleared by run itself after a frame in which state has reached 16, which ends the loop.
     */
    boolean running = true;
    /**
     * The Graphics of the paint call in progress; the help and about states hand it to helpView.
     */
    public static Graphics graphics;
    /**
     * When true, the constructor builds Commands and drawSoftkeys attaches them; otherwise the
     * canvas goes full screen and drawSoftkeys paints icons from keyImage.
     */
    static boolean debugMode = false;
    static Command okCommand;
    static Command menuCommand;
    static Command backCommand;
    static Command skipCommand;
    static Command blankCommand;
    /**
     * Two-digit code read by drawSoftkeys: the tens digit picks the left softkey icon and the ones
     * digit the right one, so 19 gives icon columns 0 and 8.
     */
    static int softkeyCode;
    /**
     * Pending key for paint to act on; 999 means none. KEYPRESSED and the softkey hotspots in
     * pointerPressed set it, and each state puts it back to 999 after reading so a press is acted
     * on once.
     */
    static int keyCode = 999;
    /**
     * Key currently held: set on press, back to 999 on release.
     */
    static int lastKey = 999;
    /**
     * Set by the first pointer press and never cleared.
     */
    static boolean pointerUsed = false;
    /**
     * Position of a pending tap outside the softkey hotspots, -1 when none; pointerPressed sets
     * it, and pointerReleased or the state that reads it clears it.
     */
    int pointerLastX = -1;
    int pointerLastY = -1;
    /**
     * Integer math gives 33 by 16; pointerPressed widens each by half, so each softkey hotspot
     * covers 49 by 24 pixels in a bottom corner.
     */
    public static byte hotspotWidth = 44 * 3 / 4;
    public static byte hotspotHeight = 22 * 3 / 4;
    /**
     * When true, paint marks each frame with a 5-by-5 yellow square at the top left.
     */
    public static boolean showDebug = false;
    public static String errorText = "";
    /**
     * Target milliseconds per frame for run's pacing; 80 gives about 12 frames a second.
     */
    public static long frameInterval = 80;
    /**
     * Counts paint calls, wrapping to 0 at 10000 so it stays in a small range.
     */
    public static int frameCounter = 0;

    /**
     * In debug mode builds five screen Commands (OK, back, menu, skip and a blank one) for
     * drawSoftkeys to attach; otherwise switches to full screen so paint draws the softkey row
     * itself.
     */
    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        if (debugMode) {
            okCommand = new Command("确定", Command.SCREEN, 1);
            backCommand = new Command("返回", Command.SCREEN, 1);
            menuCommand = new Command("菜单", Command.SCREEN, 1);
            skipCommand = new Command("跳过", Command.SCREEN, 1);
            blankCommand = new Command(" ", Command.SCREEN, 1);
        } else {
            setFullScreenMode(true);
        }
    }

    /**
     * Records the start time before starting the thread so the first frame's wait in run is
     * measured from now rather than from 0; synchronized with stopGame.
     */
    final synchronized void startGame() {
        gameThread = new Thread(this);
        lastFrameTime = System.currentTimeMillis();
        gameThread.start();
    }

    /**
     * End of the previous frame's wait, the base for the next frame's sleep.
     */
    private long lastFrameTime = 0;
    private long now = 0;

    /**
     * Each pass paints one frame synchronously, sleeps out the rest of frameInterval, and the app
     * is ended once state 16 is reached.
     */
    public final void run() {
        try {
            while (running) {
                // serviceRepaints blocks until paint has run, so the time taken below includes the
                // whole frame's drawing and logic.
                repaint();
                serviceRepaints();
                now = System.currentTimeMillis();
                // No sleep when the frame already took frameInterval or more, or when the clock
                // went backwards; otherwise sleep the remainder. Example: lastFrameTime 1000,
                // interval 80, now 1030 sleeps 50 ms.
                if (now >= lastFrameTime + frameInterval || now < lastFrameTime) {
                    System.currentTimeMillis();
                } else {
                    //make the thread sleep until the next frame
                    Thread.sleep(lastFrameTime + frameInterval - now);
                }
                // Taken after the sleep, so each frame's 80 ms budget starts when the previous
                // wait ended.
                lastFrameTime = System.currentTimeMillis();
                // State 16 is what the main menu's exit item maps to through stateTable; the frame
                // for it has already been painted when the loop stops.
                if (state == 16) {
                    running = false;
                }
            }
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
            TextUtil.printLine(errorText);
        }
    }

    /**
     * While TextUtil.isActive is set, only drawShadow() runs and no state logic advances.
     * Transitions started with TextUtil.setShadow() therefore take effect after the shadow ends.
     */
    protected final void paint(Graphics g) {
        // Kept for the rest of this call so helpView can draw with the same Graphics.
        graphics = g;
        frameCounter++;
        if (frameCounter >= 10000) {
            frameCounter = 0;
        }
        try {
            if (!TextUtil.isActive) {
                switch (state) {
                    // First frame after launch: clears the clip and screen to black and moves
                    // straight to state 0; softkeyCode 99 selects the same icon on both sides.
                    case STATE_ENTRY:
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        setState(0);
                        softkeyCode = 99;
                        break;
                    // First splash: on entry resets FrameTimer and draws the image centred on
                    // white once; the state then waits until FrameTimer.checkInterval(12) reports
                    // true and moves to state 1. Keys pressed during the splashes are discarded
                    // when state 3 starts.
                    case 0:
                        if (stateChanged) {
                            FrameTimer.reset();
                            stateChanged = false;
                            keyCode = 999;
                            image = new ImageCache("/monternet.png");
                            TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                            // Centring example: a 200-pixel-wide image on the 240-pixel screen
                            // gets x = (240 - 200) / 2 = 20.
                            TextUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, 0, 0, image.getWidth(), image.getHeight());
                        }
                        if (FrameTimer.checkInterval(12)) {
                            setState(1);
                        }
                        break;
                    // Second splash with the same timing as state 0, except FrameTimer is reset
                    // after the image is drawn; a failed load stores the exception text in
                    // errorText.
                    case 1:
                        if (stateChanged) {
                            stateChanged = false;
                            keyCode = 999;
                            try {
                                image = new ImageCache("/copyright.png");
                            } catch (Exception e) {
                                errorText = e.toString();
                                System.out.println("MENU Create error:    ");
                            }
                            TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                            TextUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, 0, 0, image.getWidth(), image.getHeight());
                            FrameTimer.reset();
                        }
                        if (FrameTimer.checkInterval(12)) {
                            setState(2);
                        }
                        break;
                    // Loading screen: subState counts frames from 0 to loadSteps. Frames 1, 2, 4,
                    // 5 and 6 each do one piece of setup and the rest only grow the progress bar,
                    // so the work is spread over frames with a repaint between each.
                    case 2:
                        if (stateChanged) {
                            stateChanged = false;
                            // Frees any earlier load image before loading it again.
                            if (loadImage != null) {
                                loadImage.release();
                                loadImage = null;
                            }
                            loadImage = new ImageCache("/load.png");
                            subState = 0;
                            // 26 steps: drawLoadProgress receives 0 to 25, and 25 bars of 5 pixels
                            // make the 125-pixel bar it centres.
                            loadSteps = 26;
                        }
                        drawLoadProgress(subState);
                        switch (subState) {
                            case 1:
                                // Needed by drawSoftkeys in every later state for the softkey
                                // icons.
                                keyImage = new ImageCache("/key.png");
                                break;
                            case 2:
                                SaveSlots.loadAll();
                                break;
                            case 4:
                                GameMenu.initAll();
                                break;
                            case 5:
                                // The three sprite animations must exist before state 4, which
                                // positions and draws them.
                                blinkSprite = new SpriteAnimation();
                                slideLeftSprite = new SpriteAnimation();
                                slideRightSprite = new SpriteAnimation();
                                break;
                            case 6:
                                // Shared by the help and about states; 20 pixels of height are
                                // left for the softkey row.
                                helpView = new HelpPage(screenWidth, screenHeight - 20);
                                break;
                        }
                        subState++;
                        // After the frame with subState 25 the loader moves on to the sound
                        // question and frees the load image.
                        if (subState >= loadSteps) {
                            setState(3);
                            if (loadImage != null) {
                                loadImage.release();
                                loadImage = null;
                            }
                        }
                        try {
                            // A 1 ms pause per loading step, on top of run's frame pacing.
                            Thread.sleep(1);
                        } catch (Exception e) {
                            System.out.println("LOADING ERROR ");
                        }
                        break;
                    // Sound question: draws the prompt and both softkey icons each frame and waits
                    // for a softkey. Left (6) turns music on and right (7) turns it off; both go
                    // through MidiPlayer's load, change and save, then lead to the cover. Any
                    // other key or tap is discarded.
                    case 3:
                        if (stateChanged) {
                            stateChanged = false;
                            keyCode = 999;
                            image = new ImageCache("/sound.png");
                            subState = 0;
                        }
                        TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                        // Sizes are written as halves: 146 / 2 = 73 pixels wide, centred at (240 -
                        // 73) / 2 = 83.
                        TextUtil.drawSprite(image, (screenWidth - 146 / 2) / 2, 114, 0, 18, 146 / 2, 96 / 2);
                        TextUtil.drawSprite(image, (screenWidth - 254 / 2) / 2, 190, 0, 0, 254 / 2, 36 / 2);
                        TextUtil.drawSprite(image, 3, screenHeight - 16, 146 / 2, 18, 15, 22 / 2);
                        TextUtil.drawSprite(image, screenWidth - 15 - 5, screenHeight - 16, 146 / 2, 29, 28 / 2, 22 / 2);
                        // With no pending key and no pending tap, the frame ends here without
                        // touching input.
                        if (keyCode == 999 && (pointerLastX == -1 || pointerLastY == -1)) {
                            break;
                        }
                        // Taps on the drawn icons count as softkeys too. On a 320-high screen the
                        // left box is x 17 to 37, y 281 to 298; the right box mirrors it at x 203
                        // to 223.
                        if (pointerLastX > 16 && pointerLastX < 16 + 22 && pointerLastY > screenHeight - 40 && pointerLastY < screenHeight - 40 + 19) {
                            keyCode = 6;
                        } else if (pointerLastX > screenWidth - 16 - 22 && pointerLastX < screenWidth - 16 && pointerLastY > screenHeight - 40 && pointerLastY < screenHeight - 40 + 19) {
                            keyCode = 7;
                        }
                        switch (keyCode) {
                            case 6:
                                MidiPlayer.loadSettings();
                                MidiPlayer.enable();//sound enable
                                MidiPlayer.saveSettings();
                                setState(4);
                                break;
                            case 7:
                                MidiPlayer.loadSettings();
                                MidiPlayer.disable();//sound disable
                                MidiPlayer.saveSettings();
                                setState(4);
                                break;
                        }
                        // Clears key and tap whether or not they matched, so an unmatched input is
                        // not seen again next frame.
                        keyCode = 999;
                        pointerLastX = -1;
                        pointerLastY = -1;
                        break;
                    // Cover screen. subState 3 animates until slideRightSprite.moveAndDraw returns at least
                    // 2, then subState 7 shows the still cover. Any input in 7 sets 9, and 9 opens
                    // the main menu on the next frame. Input during the animation is discarded.
                    case 4:
                        // On entry starts the cover music, clears input left over from the sound
                        // screen and loads the cover art; a load failure is printed and the state
                        // still enters subState 3.
                        if (stateChanged) {
                            stateChanged = false;
                            MidiPlayer.play(midiCover);
                            keyCode = 999;
                            pointerLastX = -1;
                            pointerLastY = -1;
                            try {
                                image = new ImageCache("/cover.png");
                                // Sprite positions are set before blinkSprite starts.
                                slideLeftSprite.setPosition(215, 177);
                                slideRightSprite.setPosition(-143, 164);
                                blinkSprite.start();
                            } catch (Exception e) {
                                TextUtil.printLine("COVER Create error:    ");
                            }
                            setSubState(3);
                        }
                        switch (subState) {
                            case 3:
                                TextUtil.drawSprite(image, 0, 0, 0, 0, screenWidth, screenHeight);
                                blinkSprite.drawFrame(image, 26, 79, new int[][]{
                                            {screenWidth, 144, 5},
                                            {0 - screenWidth, 0, 5},
                                        }, 174, 176);
                                // The destination points 25,177 and 72,164 given to the two slides
                                // are where subState 7 later draws the same pieces still.
                                slideLeftSprite.moveAndDraw(image, new int[][]{{479, 0, 1}}, 148, 143, 25, 177, -20, 0);
                                if (slideRightSprite.moveAndDraw(image, new int[][]{{414, 164, 1}}, 113, 156, 72, 164, 20, 0) >= 2) {
                                    subState = 7;
                                }
                                // Drawn after the sprites so this strip, taken from source x 240
                                // of the cover, stays on top of them.
                                TextUtil.drawSprite(image, 0, 13, screenWidth, 0, screenWidth - 1, 98);
                                break;
                            case 7:
                                TextUtil.drawSprite(image, 0, 0, 0, 0, screenWidth, screenHeight);
                                blinkSprite.drawFrame(image, 26, 79, new int[][]{
                                            {screenWidth, 144, 5},
                                            {0 - screenWidth, 0, 5},
                                        }, 174, 176);
                                TextUtil.drawSprite(image, 25, 177, 479, 0, 148, 143);
                                TextUtil.drawSprite(image, 72, 164, 414, 164, 133, 156);
                                TextUtil.drawSprite(image, 0, 13, screenWidth, 0, screenWidth - 1, 98);
                                TextUtil.drawSprite(image, 0, 13, screenWidth, 0, screenWidth - 1, 98);
                                TextUtil.drawSprite(image, 43, 289, 283, 98, 151, 21);
                                break;
                            case 9:
                                // setState frees the cover image, and the cover music is stopped
                                // as the menu opens.
                                setState(5);
                                MidiPlayer.stopPlayer();
                                break;
                        }
                        if (keyCode == 999 && (pointerLastX == -1 || pointerLastY == -1)) {
                            break;
                        }
                        if (subState == 7) {
                            setSubState(9);
                        }
                        keyCode = 999;
                        pointerLastX = -1;
                        pointerLastY = -1;
                        break;
                    // Main menu: six items in two rows of three, indexed 0 to 5 row by row. The
                    // background is redrawn each frame, then the selected item's highlight from
                    // menuRects. Confirm sets subState 9, and the next frame enters that item's
                    // state from stateTable.
                    case 5:
                        if (stateChanged) {
                            stateChanged = false;
                            softkeyCode = 19;
                            keyCode = 999;
                            pointerLastX = -1;
                            pointerLastY = -1;
                            try {
                                image = new ImageCache("/menu.png");
                            } catch (Exception e) {
                                TextUtil.printLine("MENU Create error:    ");
                            }
                            // subState 7 is the idle phase in which arrows and confirm act.
                            setSubState(7);
                        }
                        TextUtil.drawSprite(image, 0, 0, 0, 0, screenWidth, screenHeight);
                        TextUtil.drawSprite(image, menuRects[menuIndex][0], menuRects[menuIndex][1], menuRects[menuIndex][2], menuRects[menuIndex][3], menuRects[menuIndex][4], menuRects[menuIndex][5]);
                        switch (subState) {
                            case 9:
                                // Example: item 2 maps to state 9, which forwards to the intro;
                                // item 3 maps to 16, which ends run's loop.
                                setState(stateTable[menuIndex]);
                                break;
                        }
                        if (keyCode == 999 && (pointerLastX == -1 || pointerLastY == -1)) {
                            break;
                        }
                        // Codes 50, 52, 53, 54 and 56 are MIDP's keypad 2, 4, 5, 6 and 8, handled
                        // like codes 1 to 5 beside them. A tap outside the hotspots reaches here,
                        // matches no case and is just cleared.
                        switch (keyCode) {
                            case 1:
                            case 50://上
                                if (subState == 7) {
                                    // Up moves only from the bottom row: index 4 becomes 1, while
                                    // the top row stays put.
                                    if (menuIndex > 2) {
                                        menuIndex -= 3;
                                    }
                                }
                                break;
                            case 2:
                            case 56://下
                                if (subState == 7) {
                                    if (menuIndex < 3) {
                                        menuIndex += 3;
                                    }
                                }
                                break;
                            case 3://左
                            case 52:
                                if (subState == 7) {
                                    // Left stops at the first column (0 and 3) and right at the
                                    // last (2 and 5), so the cursor never wraps between rows.
                                    if (menuIndex != 0 && menuIndex != 3) {
                                        menuIndex--;
                                    }
                                }
                                break;
                            case 4://右
                            case 54:
                                if (subState == 7) {
                                    if (menuIndex != 2 && menuIndex != 5) {
                                        menuIndex++;
                                    }
                                }
                                break;
                            case 6:
                            // Left softkey (6), 5 and keypad 5 confirm; the right softkey has no
                            // action in this menu.
                            case 5: //开始
                            case 53://开始
                                if (subState == 7) {
                                    setSubState(9);
                                }
                                break;
                        }
                        keyCode = 999;
                        pointerLastX = -1;
                        pointerLastY = -1;
                        break;
                    // Intro: scrolls the story text under the title image with music. The right
                    // softkey skips while scrolling; once scrolling ends (subState 1), confirm or
                    // the left softkey continues. Both paths set subState 2 and start a shadow,
                    // and subState 2 then stops the music and starts a new game.
                    case 6:
                        if (stateChanged) {
                            stateChanged = false;
                            softkeyCode = 94;
                            image = new ImageCache("/start.png");
                            loadLines(GameText.introText);
                            subState = 0;
                            MidiPlayer.play(midiNarrate);
                        }
                        switch (subState) {
                            case 0://开场字串滚动
                                TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                                // Text starts 25 pixels below the title image; the image is drawn
                                // after the text so lines scrolling up pass behind it.
                                if (scrollLines(image.getHeight() + 25)) {
                                    subState = 1;
                                    softkeyCode = 19;
                                }
                                TextUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2, 0, 0, 0, image.getWidth(), image.getHeight());
                                break;
                            case 2:
                                MidiPlayer.stopPlayer();
                                wrappedLines = null;
                                // Entering gameplay with subState 0 makes state 11 build the scene
                                // and start a new game.
                                setState(STATE_GAME_PLAY);
                                setSubState(0);
                                break;
                        }
                        // Only keys are read here; a pending tap stays set until a state that
                        // reads taps clears it.
                        if (keyCode == 999) {
                            break;
                        }
                        switch (keyCode) {
                            case 6:
                            case 5: //开始
                                if (subState == 1) {
                                    subState = 2;
                                    TextUtil.setShadow(0, 0, 15);
                                }
                                break;
                            case 7:
                                if (subState == 0) {
                                    subState = 2;
                                    TextUtil.setShadow(0, 0, 15);
                                }
                                break;
                        }
                        keyCode = 999;
                        break;
                    case 9:
                        //界面跳过点
                        setState(6);
                        break;
                    // Save/load menu. The pending key is handed to GameMenu.drawSave once and then
                    // cleared. Result 0 loads GameMenu.cursorRow through state 11 / subState 4;
                    // result 1 returns to the main menu.
                    case 10://游戏内菜单
                        // On entry loads the backdrop, title and portrait images and opens
                        // GameMenu with -999.
                        if (stateChanged) {
                            stateChanged = false;
                            image = new ImageCache("/gmenuback.png");
                            image2 = new ImageCache("/gmenu2.png");
                            image3 = new ImageCache("/playerhead.png");
                            GameMenu.enterMenu(-999);
                        }
                        TextUtil.drawSprite(image, 0, 0, 0, 0, screenWidth, screenHeight);
                        TextUtil.drawSprite(image2, (screenWidth - 106 / 2) / 2, 23, 0, 21, 106 / 2, 42 / 2);
                        // The key is taken and cleared before drawSave so it is handed over
                        // exactly once; otherwise drawSave gets 999.
                        int code = 999;
                        if (keyCode != 999) {
                            code = keyCode;
                            keyCode = 999;
                        }
                        switch (GameMenu.drawSave(image3, code, false, 36, 55, true)) {
                            case 0://返回
                                setState(STATE_GAME_PLAY);
                                // subState 4 makes gameplay start from the save slot at
                                // GameMenu.cursorRow.
                                setSubState(4);
                                // setState above has already released image and image3 and nulled
                                // them, so only the image2 block does work on this path.
                                if (image != null) {
                                    image.release();
                                    image = null;
                                }
                                if (image2 != null) {
                                    image2.release();
                                    image2 = null;
                                }
                                if (image3 != null) {
                                    image3.release();
                                    image3 = null;
                                }
                                break;
                            case 1://退出游戏
                                if (image != null) {
                                    image.release();
                                    image = null;
                                }
                                if (image2 != null) {
                                    image2.release();
                                    image2 = null;
                                }
                                if (image3 != null) {
                                    image3.release();
                                    image3 = null;
                                }
                                setState(5);
                                break;
                        }
                        break;
                    // Gameplay: subState 0 builds the scene and starts a new game (-1), subState 4
                    // builds it and starts from GameMenu.cursorRow, and subState 7 runs one
                    // Game.updateState per frame.
                    case STATE_GAME_PLAY:
                        switch (subState) {
                            case 0:
                                Game.createScene();
                                Game.startGame(-1);
                                subState = 7;
                                break;
                            case 4:
                                Game.createScene();
                                Game.startGame(GameMenu.cursorRow);
                                subState = 7;
                                break;
                            // Resuming from pause goes through setState, which leaves subState at
                            // 7, so play continues without rebuilding the scene.
                            case 7:
                                // Result 2 frees the game and returns to the main menu; result 3
                                // frees it and rebuilds from the selected slot on the next frame;
                                // other results keep playing.
                                switch (Game.updateState()) {
                                    case 2:
                                        Game.releaseAll();
                                        setState(5);
                                        break;
                                    case 3:
                                        Game.releaseAll();
                                        subState = 4;
                                        break;
                                }
                                break;
                        }
                        break;
                    // Sound settings: stops music, loads the menu and sound images and lets
                    // GameMenu.drawSound take the key once per frame; result 1 frees both images
                    // and returns to the main menu.
                    case 12:
                        if (stateChanged) {
                            stateChanged = false;
                            keyCode = 999;
                            MidiPlayer.stopPlayer();
                            image = new ImageCache("/menu.png");
                            image2 = new ImageCache("/sound1.png");
                            GameMenu.releaseSound();
                            softkeyCode = 93;
                            subState = 7;
                        }
                        TextUtil.drawSprite(image, 0, 0, 0, 0, screenWidth, screenHeight);
                        TextUtil.drawSprite(image2, (screenWidth - 102 / 2) / 2, 24, 0, 0, 102 / 2, 42 / 2);
                        int code1 = 999;
                        if (keyCode != 999) {
                            code1 = keyCode;
                            keyCode = 999;
                        }
                        switch (GameMenu.drawSound(image2, code1)) {
                            case 1://返回
                                if (image != null) {
                                    image.release();
                                    image = null;
                                }
                                if (image2 != null) {
                                    image2.release();
                                    image2 = null;
                                }
                                setState(5);
                                break;
                        }
                        break;
                    // Help: on entry loads the text under the help tag into helpView. subState 0
                    // shows softkeyCode 99 for one frame and moves to 7; in 7 up and down turn
                    // pages and the right softkey sets 9, which returns to the main menu next
                    // frame.
                    case 14:
                        //帮助
                        if (stateChanged) {
                            stateChanged = false;
                            MidiPlayer.stopPlayer();
                            image = new ImageCache("/kuang1.png");
                            helpView.setLines(readTaggedStrings(textFile, "help"));
                            setSubState(0);
                            softkeyCode = 93;
                        }
                        TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                        EventDialog.drawPanel(image, 0, 0, screenWidth, screenHeight, 0xA78F4F);
                        helpView.paint(graphics, 0, 0);
                        switch (subState) {
                            case 0:
                                // needsInit was set by setSubState(0), so this branch runs on the
                                // entry frame; setSubState(7) sets it again, and the 9 branch
                                // consumes it on the way out.
                                if (needsInit) {
                                    softkeyCode = 99;
                                    needsInit = false;
                                }
                                setSubState(7);
                                break;
                            case 7:
                                softkeyCode = 93;
                                break;
                            case 9:
                                if (needsInit) {
                                    needsInit = false;
                                    softkeyCode = 99;
                                }
                                setState(5);
                                break;
                        }
                        if (keyCode != 999) {
                            // Keys pressed in other subStates are still cleared below.
                            if (subState == 7) {
                                switch (keyCode) {
                                    case 1:
                                    case 50://上
                                        HelpPage.prevPage();
                                        break;
                                    case 2:
                                    case 56://下
                                        HelpPage.nextPage();
                                        break;
                                    case 7:
                                        setSubState(9);
                                        break;
                                }
                            }
                            keyCode = 999;
                        }
                        break;
                    // About: the same flow as help, with the text under the about tag.
                    case 15:
                        //关于
                        if (stateChanged) {
                            stateChanged = false;
                            image = new ImageCache("/kuang1.png");
                            helpView.setLines(readTaggedStrings(textFile, "about"));
                            setSubState(0);
                            softkeyCode = 93;
                        }
                        TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                        EventDialog.drawPanel(image, 0, 0, screenWidth, screenHeight, 0xA78F4F);
                        helpView.paint(graphics, 0, 0);
                        switch (subState) {
                            case 0:
                                if (needsInit) {
                                    softkeyCode = 99;
                                    needsInit = false;
                                }
                                setSubState(7);
                                break;
                            case 7:
                                softkeyCode = 93;
                                break;
                            case 9:
                                if (needsInit) {
                                    needsInit = false;
                                    softkeyCode = 99;
                                }
                                setState(5);
                                break;
                        }
                        if (keyCode != 999) {
                            if (subState == 7) {
                                switch (keyCode) {
                                    case 1:
                                    case 50://上
                                        HelpPage.prevPage();
                                        break;
                                    case 2:
                                    case 56://下
                                        HelpPage.nextPage();
                                        break;
                                    case 7:
                                        setSubState(9);
                                        break;
                                }
                            }
                            keyCode = 999;
                        }
                        break;
                    // Pause, entered from gameplay by hideNotify or pauseGame. Left picks continue
                    // (0) and right picks menu (1); 5 or keypad 5 confirms, and continue re-enters
                    // state 11 with its subState unchanged. Other keys are cleared without effect.
                    case STATE_PAUSE:
                        if (stateChanged) {
                            stateChanged = false;
                            selection = 0;
                            image = new ImageCache("/kuang2.png");
                        }
                        TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                        softkeyCode = 99;
                        TextUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2, (screenHeight - 82) / 2, 0, 0, image.getWidth(), 82);
                        // The marker sits 16 pixels into the box for continue and 78 for menu.
                        TextUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2 + (selection == 0 ? 16 : 78), (screenHeight - 82) / 2 + 33, 1, 82, 15, 15);
                        TextUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2 + 34, (screenHeight - 82) / 2 + 35, 67, 82, 26, 13);
                        TextUtil.drawSprite(image, (screenWidth - image.getWidth()) / 2 + 97, (screenHeight - 82) / 2 + 35, 91 + 2, 82, 26, 13);
                        if (keyCode != 999) {
                            switch (keyCode) {
                                case 3://左
                                case 52:
                                    selection = 0;
                                    break;
                                case 4://右
                                case 54:
                                    selection = 1;
                                    break;
                                case 5: //开始
                                case 53://开始
                                    if (selection == 0) {//继续
                                        setState(STATE_GAME_PLAY);
                                    } else {
                                        setState(5);//返回菜单
                                    }
                                    if (image != null) {
                                        image.release();
                                        image = null;
                                    }
                                    break;
                            }
                            keyCode = 999;
                        }
                        break;
                    // Ending: on entry builds a progress code from inputText, then scrolls the
                    // ending text. Afterwards each confirm or left softkey advances subState: 1 to
                    // 2 reloads the text and shows the code in 3, and 3 to 4 starts a shadow and
                    // returns to the main menu.
                    case 22:
                        if (stateChanged) {
                            stateChanged = false;
                            softkeyCode = 99;
                            MidiPlayer.stopPlayer();
                            loadLines(GameText.endingText);
                            subState = 0;
                            try {
                                String data = inputText;
                                String miStr = data;
                                // Total length including the 7-character prefix, padded to three
                                // digits: 20 input digits give "027".
                                String number = miStr.length() + 7 + "";
                                for (int i = number.length(); i < 3; i++) {
                                    number = "0" + number;
                                }
                                TextUtil.printLine("总串长度" + number);
                                // For a string of decimal digits, charAt minus 48 is each digit's
                                // value, so this is the digit sum mod 10000 padded to four digits:
                                // "123" gives "0006".
                                int sum = 0;
                                for (int i = 0; i < data.length(); i++) {
                                    sum += data.charAt(i) - 48;
                                }
                                sum = sum % 10000;
                                String orgCheck = sum + "";
                                int ll = orgCheck.length();
                                for (int i = 0; i < 4 - ll; i++) {
                                    orgCheck = "0" + orgCheck;
                                }

                                TextUtil.printLine("原数据校验码" + orgCheck);
                                // Now 4 check digits, 3 length digits and the input, e.g. 27
                                // characters for 20 input digits.
                                data = orgCheck + number + data;
                                TextUtil.printLine("加校验码后总串" + data);
                                // Enough 8-character chunks to hold the string, rounding up: 27
                                // characters need 4.
                                String miStr1[] = new String[data.length() / 8 + (data.length() % 8 != 0 ? 1 : 0)];
                                for (int i = 0; i < miStr1.length; i++) {
                                    miStr1[0] = "";//防止空指针
                                }
                                // Every chunk but the last is 8 characters and the last takes the
                                // rest, 3 in the 27-character example; each chunk is then passed
                                // through TextUtil.convertCode with 35.
                                for (int i = 0; i < miStr1.length; i++) {
                                    if (i == miStr1.length - 1) {
                                        miStr1[i] = data.substring(i * 8);
                                    } else {
                                        miStr1[i] = data.substring(i * 8, (i + 1) * 8);
                                    }
                                    TextUtil.printLine("分割后-----miStr[" + i + "]" + miStr1[i]);
                                    miStr1[i] = TextUtil.convertCode(miStr1[i], 35);
                                    TextUtil.printLine("改制" + miStr1[i]);
                                }

                                // Three chunks per displayed line, joined with "-". With 4 chunks,
                                // segments[0] is chunks 0 to 2 joined and segments[1] is "-"
                                // followed by chunk 3, since index 3 starts a new line with the
                                // dash.
                                segments = new String[miStr1.length / 3 + (miStr1.length % 3 == 0 ? 0 : 1)];
                                segments[0] = miStr1[0];
                                for (int i = 1; i < miStr1.length; i++) {
                                    if (i % 3 == 0) {
                                        segments[i / 3] = "-" + miStr1[i];
                                    } else {
                                        segments[i / 3] += "-" + miStr1[i];
                                    }
                                }
                                // Reads the header back: chunk 0 goes through convertCode with 10
                                // and is padded to 8 digits; its first 4 and next 3 digits are
                                // taken as the check and the total length.
                                String other = TextUtil.convertCode(miStr1[0], 10);
                                int leng = other.length();
                                for (int i = 0; i < 8 - leng; i++) {
                                    other = "0" + other;
                                }
                                int check = Integer.parseInt(other.substring(0, 4));
                                int length = Integer.parseInt(other.substring(4, 7));
                                TextUtil.printLine("校验码" + check);
                                TextUtil.printLine("长度" + length);
                                int div = length % 8;
                                // One entry per 8 characters of the stated length, each padded to
                                // 8 digits; the last keeps only its final div digits, 3 when the
                                // length is 27.
                                String[] open = new String[length / 8 + (div == 0 ? 0 : 1)];
                                for (int i = 0; i < open.length; i++) {
                                    open[i] = TextUtil.convertCode(miStr1[i], 10);
                                    int maxlength = open[i].length();
                                    for (int j = 0; j < 8 - maxlength; j++) {
                                        open[i] = "0" + open[i];
                                    }
                                }
                                if (div != 0) {
                                    open[open.length - 1] = open[open.length - 1].substring(8 - div, 8);
                                }
                                String miStr2 = "";
                                for (int i = 0; i < open.length; i++) {
                                    miStr2 += open[i];
                                    TextUtil.printLine("open[" + i + "]" + open[i]);
                                }
                                // Drops the 7 header digits so only the input part remains.
                                miStr2 = miStr2.substring(7, miStr2.length());
                                TextUtil.printLine("Data" + miStr2);


                                int sum1 = 0;
                                for (int i = 0; i < miStr2.length(); i++) {
                                    sum1 += miStr2.charAt(i) - 48;
                                }
                                sum1 = sum1 % 10000;


                                // The data reaches Game.parsePassdata only when its digit sum
                                // equals the stored check. Any exception in this block is printed
                                // and the state carries on.
                                if (sum1 == check) {
                                    Game.parsePassdata(miStr2);
                                }
                            } catch (Exception e) {
                                TextUtil.printLine("ERROE 22");
                            }
                        }
                        switch (subState) {
                            case 0:
                                TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
                                // Ending text starts 100 pixels down.
                                if (scrollLines(100)) {
                                    subState = 1;
                                    softkeyCode = 19;
                                }
                                break;
                            case 2:
                                // Reloading resets scrollOffset to 0, so the code screen below is
                                // laid out from y 80.
                                loadLines(GameText.endingText);
                                subState = 3;
                                break;
                            case 4:
                                // The shadow starts before leaving, so the main menu takes over
                                // once it ends.
                                TextUtil.setShadow(0, 0, 15);
                                wrappedLines = null;
                                setState(5);
                                break;
                            case 3:
                                TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);

                                // Two heading lines, a blank line, then one segment per line from
                                // the fourth line down.
                                TextUtil.drawTextAligned(0xffa82d, "请记录游戏进度代码", screenWidth / 2, 80 + scrollOffset + 0 * TextUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
                                TextUtil.drawTextAligned(0xffa82d, "以便下部游戏读取进度", screenWidth / 2, 80 + scrollOffset + 1 * TextUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
                                for (int i = 0; i < segments.length; i++) {
                                    TextUtil.drawTextAligned(0xffffff, segments[i], screenWidth / 2, 80 + scrollOffset + (3 + i) * TextUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
                                }
                                break;
                        }
                        if (keyCode != 999) {
                            switch (keyCode) {
                                case 6:
                                case 5: //开始
                                    // Confirm is ignored while the text scrolls (subState 0); from
                                    // 1 on, each press moves one step.
                                    if (subState > 0) {
                                        subState++;
                                    }
                                    break;
                            }
                            keyCode = 999;
                        }
                        break;
                }
                
                // Drawn last so the softkey icons sit above each state's picture; skipped during a
                // shadow.
                drawSoftkeys(softkeyCode);
            } else {
                TextUtil.drawShadow();
            }
        } catch (Exception e) {
            String biu = ("S:" + state + ":" + subState);
        }
        if (showDebug) {
            TextUtil.fillRect(2, 2, 5, 5, 0xffff00);
        }
        // Blacks out a 12-pixel band starting at y = screenHeight, just below the 240-by-320
        // layout area.
        TextUtil.fillRect(0, screenHeight, screenWidth, 12, 0);
    }

    /**
     * In debug mode replaces the attached Commands with one per digit of the code; otherwise draws
     * two 15-by-11 icons from keyImage, the column chosen by each digit.
     */
    private void drawSoftkeys(int softkeyCode) {
        if (debugMode) {
            removeCommand(okCommand);
            removeCommand(menuCommand);
            removeCommand(backCommand);
            removeCommand(skipCommand);
            removeCommand(blankCommand);

            // each digit of the code selects one command
            String keyStr = "" + softkeyCode;
            int num;
            for (int i = 0, len = keyStr.length(); i < len; i++) {
                // Digits 1 to 4 and 9 add OK, menu, back, skip and the blank command; other digits
                // add nothing, so 93 attaches blank then back.
                switch (num = Integer.parseInt(keyStr.substring(i, i + 1))) {
                    case 1:
                        addCommand(okCommand);
                        break;
                    case 2:
                        addCommand(menuCommand);
                        break;
                    case 3:
                        addCommand(backCommand);
                        break;
                    case 4:
                        addCommand(skipCommand);
                        break;
                    case 9:
                        addCommand(blankCommand);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Icon columns are 15 pixels apart, starting at 0 for digit 1: 93 takes source x 120
            // on the left and 30 on the right.
            int aa = (softkeyCode / 10) - 1;
            TextUtil.drawSprite(keyImage, 6, screenHeight - 12 - 4, aa * 15, 0, 15, 11);
            int bb = (softkeyCode % 10) - 1;
            TextUtil.drawSprite(keyImage, screenWidth - 15 - 6, screenHeight - 12 - 4, bb * 15, 0, 15, 11);
        }
    }
    /**
     * Lines of the text being scrolled, filled by loadLines.
     */
    public String wrappedLines[];

    private void loadLines(String str) {
        wrappedLines = TextUtil.wrapText(str, 180, false);
        scrollOffset = 0;
        scrollIndex = -4 - 4;
    }

    /**
     * Draws nine rows starting at wrappedLines[scrollIndex], moving them up one pixel per call;
     * returns true on the call where the scroll reaches its end position.
     */
    private boolean scrollLines(int marginTop) {
        int vv = 0xffffff;
        for (int i = 0; i < 9; i++) {
            if ((scrollIndex + i) > -1 && (scrollIndex + i) < wrappedLines.length) {
                // Rows 6 to 8 are drawn in successively darker greys so the text fades toward the
                // bottom.
                if (i == 6) {
                    vv = 0xcccccc;
                } else if (i == 7) {
                    vv = 0x999999;
                } else if (i == 8) {
                    vv = 0x333333;
                }
                TextUtil.drawTextAligned(vv, wrappedLines[scrollIndex + i], screenWidth / 2, marginTop + i * TextUtil.fontHeight + scrollOffset, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // After 19 calls the offset passes -18; it snaps back to 0 and the window moves down one
        // line, so the text advances one line every 19 frames.
        scrollOffset--;
        if (scrollOffset < -18) {
            scrollOffset = 0;
            scrollIndex++;
            Math.min(wrappedLines.length - 1, 5);
            // Stops when row 5 would pass the last line: with 10 lines the index is held at 4,
            // which puts the last line in row 5, and the offset stays at -20.
            if (scrollIndex > (wrappedLines.length - 1 - 5)) {
                scrollIndex = wrappedLines.length - 1 - 5;
                scrollOffset = -20;
                return true;
            }
        }
        return false;
    }
    /**
     * Selected main menu item, 0 to 5 row by row; starts at 2, the item mapped to state 9.
     */
    int menuIndex = 2;
    /**
     * State entered for each menu item, indexed like menuIndex.
     */
    private byte stateTable[] = new byte[]{
        15, //关于
        12, //音效
        9, //开始
        16, //结束
        14, //帮助
        10, //游戏进度
    };
    /**
     * Highlight for each item in drawSprite's argument order: destination x and y, source x and y
     * in the menu image, width and height.
     */
    private int menuRects[][] = new int[][]{
        {74, 109, 69, 320, 12, 38},
        {109, 110, 36, 320, 17, 38},
        {150, 110, 0, 320, 16, 38},
        {70, 158, 81, 320, 17, 39},
        {109, 158, 53, 320, 16, 39},
        {149, 157, 16, 320, 20, 40},};

    /**
     * Maps the key to the codes paint checks and stores it as both pending and held. Full-keyboard
     * letters become keypad digits, and Enter (13) and '.' become 5.
     */
    protected final void KEYPRESSED(int key) {
        // full-keyboard letters are mapped onto the numeric keypad
        switch (key) {
            case 13:
            case '.':
                key = 5;
                break;
            case 'b':
            case 'v':
                key = KEY_NUM8;
                break;
            case 'c':
            case 'x':
                key = KEY_NUM7;
                break;
            case 'd':
            case 'f':
                key = KEY_NUM4;
                break;
            case 'e':
            case 'r':
                key = KEY_NUM1;
                break;
            case 'g':
            case 'h':
                key = KEY_NUM5;
                break;
            case 'i':
            case 'u':
                key = KEY_NUM3;
                break;
            case 'j':
            case 'k':
                key = KEY_NUM6;
                break;
            case 'm':
            case 'n':
                key = KEY_NUM9;
                break;
            case 't':
            case 'y':
                key = KEY_NUM2;
                break;
        }
        // Negative codes are made positive, so -21 becomes 21 and then 6 below.
        if (key < 0) {
            key = 0 - key;
        }
        // These become the same codes 6 and 7 that the softkey hotspots produce.
        if (key == 21 || key == 22) {
            key -= 15;//21、22改为6、7
        }
        // Overwrites any key paint has not yet consumed, so only the latest press before a frame
        // is acted on.
        keyCode = key;
        lastKey = key;
    }

    /**
     * Release only clears lastKey; keyCode stays pending until paint consumes it.
     */
    protected final void KEYRELEASED(int keyCode) {
        lastKey = 999;
    }

    /**
     * Taps in the two bottom-corner hotspots become softkey codes 6 and 7; other taps are stored
     * for the states that test positions.
     */
    protected final void pointerPressed(int x, int y) {
        if (x != -1 || y != -1) {
            if (!pointerUsed) {
                pointerUsed = true;
            }
        }
        // Left hotspot: 0 < x < 49 and 296 < y < 320 on a 320-high screen. Clearing the stored
        // position keeps the state from also seeing this as a tap.
        if (x > 0 && x < hotspotWidth + hotspotWidth / 2 && y < screenHeight && y > screenHeight - (hotspotHeight + hotspotHeight / 2)) {
            keyCode = 6;
            pointerLastX = -1;
            pointerLastY = -1;
            return;
        }
        // Right hotspot, edges included: x 191 to 240 and y 296 to 320.
        if (x >= screenWidth - (hotspotWidth + hotspotWidth / 2) && x <= screenWidth && y >= screenHeight - (hotspotHeight + hotspotHeight / 2) && y <= screenHeight) {
            keyCode = 7;
            pointerLastX = -1;
            pointerLastY = -1;
            return;
        }
        pointerLastX = x;
        pointerLastY = y;
    }

    /**
     * A tap that no paint has read before release is lost.
     */
    protected final void pointerReleased(int x, int y) {
        pointerLastX = -1;
        pointerLastY = -1;
    }
    /**
     * Logical screen size; the layout offsets throughout paint assume 240 by 320.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static String midiDida = "/sound/dida.mid";
    public static String midiCover = "/sound/cover.mid";
    public static String midiNarrate = "/sound/narrate.mid";
    public static String midiTyped = "/sound/typed.mid";
    public static String midiFuture = "/sound/future.mid";
    public static String midiField = "/sound/field.mid";
    public static String midiVillage = "/sound/village.mid";
    public static String midiFight = "/sound/fight.mid";
    public static String midiWin = "/sound/win.mid";
    public static String midiLevelup = "/sound/levelup.mid";
    public static String midiFail = "/sound/fail.mid";
    public static String midiTransit = "/sound/transit.mid";
    /**
     * Resource read by readTaggedStrings for the help and about text.
     */
    public static String textFile = "text.txt";
    /**
     * Digit string that state 22 encodes into the progress code.
     */
    public static String inputText = "";
    /**
     * Display lines of the progress code, built on entry to state 22 and shown in its subState 3.
     */
    public static String[] segments;
    public static HelpPage helpView;
    public static ImageCache keyImage;
    public static ImageCache loadImage;
    /**
     * Image slots shared across states; setState releases image and image3, while image2 is
     * released by the states that load it.
     */
    private static ImageCache image;
    private static ImageCache image2;
    private static ImageCache image3;
    private SpriteAnimation slideLeftSprite;
    private SpriteAnimation slideRightSprite;
    public SpriteAnimation blinkSprite;
    /**
     * STATE_ENTRY is the starting state, 11 is gameplay and 17 the pause screen; other states are
     * plain numbers.
     */
    private static final int STATE_ENTRY = -1;
    private static final int STATE_GAME_PLAY = 11;
    private static final int STATE_PAUSE = 17;
    /**
     * Public and static, so it can be read and set without an instance, as pauseGame does.
     */
    public static int state = STATE_ENTRY;
    /**
     * Phase within the current state. setState does not reset it, so each state sets it on entry
     * or keeps the previous one, as gameplay does on resume.
     */
    private int subState;
    /**
     * Set by setState; each state with setup clears it on its first frame so the setup runs once
     * per entry. States 9 and 11 never clear it.
     */
    public static boolean stateChanged = true;
    /**
     * Set by setSubState; help and about use it for one-time softkey changes.
     */
    private boolean needsInit = true;
    /**
     * Overwritten with 26 when loading starts.
     */
    int loadSteps = 10;

    /**
     * Switching state also frees image and image3, so each state loads its own images on entry.
     */
    public static void setState(int state1) {
        stateChanged = true;
        state = state1;
        if (image != null) {
            image.release();
            image = null;
        }
        if (image3 != null) {
            image3.release();
            image3 = null;
        }
    }

    /**
     * Also sets needsInit for the new phase.
     */
    private void setSubState(int subState) {
        needsInit = true;
        this.subState = subState;
    }
    public int scrollIndex = 0;
    public int scrollOffset = 0;
    public int selection;

    final synchronized void stopGame() {
        gameThread = null;
    }

    /**
     * Called when the canvas is hidden: music stops, and a game in progress switches to pause so
     * it waits for the player on return.
     */
    public final void hideNotify() {
        MidiPlayer.stopPlayer();
        if (state == STATE_GAME_PLAY) {
            setState(STATE_PAUSE);
        }
    }

    /**
     * Same as hideNotify, for callers without the instance.
     */
    public static void pauseGame() {
        MidiPlayer.stopPlayer();
        if (state == STATE_GAME_PLAY) {
            setState(STATE_PAUSE);
        }
    }

    /**
     * Clears the screen, draws step bars 5 pixels apart starting at x 57 on a 240-wide screen,
     * then draws the 227-wide frame over them at x 6.
     */
    public static void drawLoadProgress(int step) {
        TextUtil.fillRect(0, 0, screenWidth, screenHeight, 0);
        for (int i = 0; i < step; i++) {
            TextUtil.drawSprite(loadImage, (screenWidth - 125) / 2 + i * 5, screenHeight - loadImage.getHeight() / 4 - 50 + 6, 227, 0, 5, 9);
        }
        TextUtil.drawSprite(loadImage, (screenWidth - 227) / 2, screenHeight - loadImage.getHeight() / 4 - 50, 0, 0, 227, loadImage.getHeight());
    }

    /**
     * Returns the bracketed entries of one tagged section of a UTF-8 resource, or null on any
     * exception.
     */
    private String[] readTaggedStrings(String fileName, String tag) {
        InputStream in = null;
        int length = 0;
        try {
            length = 0;
            // Only what one read of up to 20000 bytes returns is parsed.
            byte[] buf = new byte[20000];
            in = this.getClass().getResourceAsStream(fileName);
            int readed = in.read(buf);
            in.close();
            String str = new String(buf, 0, readed, "UTF-8").trim();
            String title = "<" + tag + ">";
            // The section runs from just after "<tag>" to the next "<".
            int titleStart = str.indexOf(title, 0);
            int textStart = titleStart + title.length();
            String textEnd = "<";
            int positionBracket1;
            int textEndIndex = str.indexOf(textEnd, textStart);
            int positionBracket = str.indexOf("[", textStart);
            // The first pass counts "[" in the section to size the array; the second takes the
            // text between each "[" and the following "]". Example: "<help> [a] [b] <about>" gives
            // {"a", "b"}.
            while (positionBracket > textStart && positionBracket < textEndIndex) {
                length++;
                positionBracket = str.indexOf("[", positionBracket + 1);
            }
            String[] texts = new String[length];
            int index = 0;
            positionBracket = str.indexOf("[", textStart);
            while (positionBracket > textStart && positionBracket < textEndIndex) {
                positionBracket1 = str.indexOf("]", positionBracket + 1);
                if (positionBracket1 > positionBracket && positionBracket1 < textEndIndex) {
                    texts[index] = str.substring(positionBracket + 1, positionBracket1);
                    index++;
                    positionBracket = str.indexOf("[", positionBracket1 + 1);
                }
            }
            return texts;
        } catch (Exception e) {
            System.out.println("ReadString error:  " + e);
        }
        return null;
    }
}
