/**
 * Runs the game's per-frame state machine. updateState is called once per frame and branches on
 * gameState: new-game setup, staged map loading, walking the map, shop, cutscene films, dialog,
 * menu and fight; loading and films advance one subState step per call. switchState sets
 * firstFrame so a state's one-time setup runs on its next call, and clears GameScreen.keyCode so
 * no key carries over. loadMap and loadMapImages fill tileLayers, objectLayers, backgroundImage
 * and tilesPerRow, which drawMap then draws relative to cameraX and cameraY. All state is static
 * and is read and written by the other classes, and buildPassdata and parsePassdata convert party
 * data to and from a string of fixed-width digits.
 */
public final class Game {

    /**
     * Track name that state 4 plays on loop each frame; set from mapId when loading finishes.
     */
    public static String stageName = "";
    /**
     * Camera is a pixel offset into the map; mapWidth and mapHeight count tiles of 16 pixels.
     */
    public static int cameraX, cameraY, mapWidth, mapHeight;
    /**
     * Overlay tiles drawn over the player, one row of {cell, tile id, kind} per entry; row set 0
     * is drawn after the player's full sprite and row set 1 after drawPlayerHalf.
     */
    public static int[][][] objectLayers = new int[2][][];
    /**
     * Indexed [layer][x][y]: layers 0-2 are drawn tiles, layer 3 is read as single values after
     * them, and layer 4 holds event index plus one, so 0 means no event.
     */
    public static int[][][] tileLayers;
    /**
     * Columns in the background tile sheet, used to turn a 1-based tile id into a source
     * rectangle.
     */
    public static int tilesPerRow;
    /**
     * pendingKind is set from the held key in state 4 (4 to 7 by direction, 0 when nothing is
     * held); displayMode picks the screen overlay drawn in state 19.
     */
    public static int pendingKind, displayMode = 0;
    public static int gameState, subState;
    /**
     * Set by enterMap when the target is another map; the loading step that places the player
     * consumes it after the new map exists.
     */
    public static boolean movePending = false;
    public static int pendingX, pendingY;
    /**
     * Shared counter: animation ticks in films, letterbox bar size, and the 0/1 cursor of the
     * fight prompt.
     */
    private static int frameTick;
    /**
     * Slots filled per map by loadMapImages; which slots are used depends on mapId.
     */
    public static ImageCache[] npcImages = new ImageCache[10];
    public static ImageCache backgroundImage, frameImage, headImage;
    public static String[] dialogLines;
    public static ImageCache dialogImage;
    public static EventDialog sceneData;
    public static Fight fight;
    public static Player2[] players = new Player2[2];
    public static MapData objectSet;
    /**
     * mapId indexes GameText.mapFolders; selectedIndex is the event that started a fight, with -1
     * meaning none; result is what updateState returns.
     */
    public static int mapId, selectedIndex, filmState, result;
    public static boolean filmDone;
    /**
     * Cleared by each state's one-time setup and set again only by switchState.
     */
    private static boolean firstFrame = true;
    /**
     * -1 starts a new game; any other value is passed to SaveSlots.loadSlot.
     */
    static int pendingStart;
    public static boolean active = true;

    // Encodes levels, equipment, money and inventory as a string of zero-padded numbers.
    public static String buildPassdata() {
        String data = "";
        try {
            for (int pidx = 0; pidx < 2; pidx++) {
                TextUtil.printLine("player[" + pidx + "]   :  ");
                // Levels above 99 are capped so the field always fits two digits.
                String level = "" + Math.min(players[pidx].level, 99);
                // The bound is re-read as the string grows: "7" becomes "07" after one pass, and a
                // two-digit value gets no padding.
                for (int pad = 0; pad < 2 - level.length(); pad++) level = "0" + level;
                TextUtil.printLine("level ：" + level);
                data += level;
                // One two-digit field per equipment slot; parsePassdata reads 8 characters per
                // player, which matches when equipIds has three entries.
                for (int eidx = 0; eidx < players[pidx].equipIds.length; eidx++) {
                    String eq = "" + Math.min(players[pidx].equipIds[eidx], 99);
                    for (int pad = 0; pad < 2 - eq.length(); pad++) eq = "0" + eq;
                    TextUtil.printLine(GameMenu.items[players[pidx].equipIds[eidx]].text + "物品 " + eidx + "：" + eq);
                    data += eq;
                }
            }
            // Money is capped at 99999 and padded from its current length up to five digits, so
            // 350 becomes "00350".
            String money = "" + Math.min(players[0].money, 99999);
            for (int pad = money.length(); pad < 5; pad++) money = "0" + money;
            TextUtil.printLine("钱 5位=" + money);
            data += money;
            TextUtil.printLine("药品 =");
            // Only stacks with a count above zero are written, each as a two-digit item index
            // followed by a two-digit count.
            for (int eidx = 0; eidx < GameMenu.eatItems.length; eidx++) {
                if (GameMenu.eatItems[eidx][1] > 0) {
                    String cnt = "" + Math.min(eidx, 99);
                    for (int pad = 0; pad < 2 - cnt.length(); pad++) cnt = "0" + cnt;
                    TextUtil.printLine(GameMenu.items[eidx].text + ":" + cnt);
                    data += cnt;
                    String amt = "" + Math.min(GameMenu.eatItems[eidx][1], 99);
                    for (int pad = 0; pad < 2 - amt.length(); pad++) amt = "0" + amt;
                    TextUtil.printLine("件数:" + amt);
                    data += amt;
                }
            }
            TextUtil.printLine("装备 =");
            for (int sidx = 0; sidx < GameMenu.toolItems.length; sidx++) {
                if (GameMenu.toolItems[sidx][1] > 0) {
                    // Tool indices are offset by eatIds.length so both lists share the index space
                    // of GameMenu.items.
                    String cnt = "" + Math.min(GameMenu.eatIds.length + sidx, 99);
                    for (int pad = 0; pad < 2 - cnt.length(); pad++) cnt = "0" + cnt;
                    TextUtil.printLine(GameMenu.items[GameMenu.eatIds.length + sidx].text + ":" + cnt);
                    data += cnt;
                    String amt = "" + Math.min(GameMenu.toolItems[sidx][1], 99);
                    for (int pad = 0; pad < 2 - amt.length(); pad++) amt = "0" + amt;
                    TextUtil.printLine("件数=" + amt);
                    data += amt;
                }
            }
            TextUtil.printLine("passdata=" + data);
        } catch (Exception e) { TextUtil.printLine("getPassdate"); }
        return data;
    }

    /**
     * Decodes the layout buildPassdata writes and only prints the values; nothing here is assigned
     * back to players, money or menus.
     */
    public static void parsePassdata(String data) {
        try {
            for (int pidx = 0; pidx < 2; pidx++) {
                TextUtil.printLine("player[" + pidx + "]   :  ");
                // Each player takes 8 characters, so player 1's level is characters 8-9.
                int level = Integer.parseInt(data.substring(pidx * 8 + 0, pidx * 8 + 2));
                TextUtil.printLine("等级：" + level);
                for (int eidx = 0; eidx < players[pidx].equipIds.length; eidx++) {
                    // Equipment slot eidx of player pidx starts at pidx*8+2+eidx*2.
                    int eq = Integer.parseInt(data.substring(pidx * 8 + 2 + eidx * 2, pidx * 8 + 4 + eidx * 2));
                    TextUtil.printLine(GameMenu.items[eq].text + "物品 " + eidx + "：" + eq);
                }
            }
            // Money sits at a fixed offset after both players' 16 characters.
            int money = Integer.parseInt(data.substring(16, 21));
            TextUtil.printLine("钱" + money);
            // The rest is read as 4-character item/count pairs; a 29-character string gives
            // (29-16-5)/4 = 2 pairs, and a trailing partial pair is ignored.
            for (int idx = 0; idx < (data.length() - 16 - 5) / 4; idx++) {
                int item = Integer.parseInt(data.substring(21 + idx * 4, 21 + idx * 4 + 2));
                int cnt = Integer.parseInt(data.substring(21 + idx * 4 + 2, 21 + idx * 4 + 4));
                TextUtil.printLine(cnt + "件" + GameMenu.items[item].text);
            }
        } catch (Exception e) { TextUtil.printLine("getPassdate"); }
    }

    /**
     * State 0's save loading and the loading, event and fight states all dereference sceneData, so
     * this must run before updateState reaches them.
     */
    public static void createScene() {
        sceneData = new EventDialog();
    }

    /**
     * sceneData and objectSet are released without null checks, so this expects a scene to have
     * been created and a map loaded.
     */
    public static void releaseAll() {
        for (int i = 0; i < npcImages.length; i++) {
            if (npcImages[i] != null) { npcImages[i].release(); npcImages[i] = null; }
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) { players[i].clearClothes(); players[i] = null; }
        }
        objectLayers = (int[][][]) null;
        tileLayers = (int[][][]) null;
        sceneData.release();
        sceneData = null;
        if (fight != null) { fight.uninstall(); fight = null; }
        objectSet.release();
        objectSet = null;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) { players[i].clearClothes(); players[i] = null; }
        }
        if (headImage != null) { headImage.release(); headImage = null; }
        if (backgroundImage != null) { backgroundImage.release(); backgroundImage = null; }
        TextUtil.printLine("Fight.uninstall() over");
    }

    /**
     * Returns -1 on most frames; only the menu state hands back its 2 or 3 through result.
     */
    public static int updateState() {
        result = -1;
        try {
            switch (gameState) {
            case 0: {
                MidiPlayer.stopPlayer();
                GameScreen.softkeyCode = 99;
                // Each start builds a fresh party; a new game places player 0 on map 0, otherwise
                // the save slot fills players and sceneData.
                players = new Player2[2];
                players[0] = new Player2();
                players[1] = new Player2();
                GameMenu.resetEatFlags();
                if (pendingStart == -1) {
                    mapId = 0;
                    players[0].setPlayerType(0);
                    players[0].setPosition(21, 13);
                } else {
                    SaveSlots.loadSlot(pendingStart, players, sceneData);
                }
                switchState(2);
                break;
            }
            case 2: {
                // Runs once per entry into loading; subState starts at -1 so the increment below
                // makes the first step 0.
                if (firstFrame) {
                    firstFrame = false;
                    MidiPlayer.stopPlayer();
                    GameScreen.softkeyCode = 99;
                    // The first call steps this to 0.
                    subState = -1;
                    if (GameScreen.loadImage != null) { GameScreen.loadImage.release(); GameScreen.loadImage = null; }
                    GameScreen.loadImage = new ImageCache("/load.png");
                }
                // One loading step per frame, shown as progress; steps without a case only advance
                // the bar, so loading spans steps 0 to 26, i.e. 27 frames.
                subState++;
                GameScreen.drawLoadProgress(subState);
                switch (subState) {
                case 0:
                    GameMenu.resetSelection();
                    break;
                case 1:
                    for (int i = 0; i < npcImages.length; i++) {
                        if (npcImages[i] != null) { npcImages[i].release(); npcImages[i] = null; }
                    }
                    break;
                case 2:
                    // Events are loaded before loadMap, which writes each event's cell into
                    // sceneData.tileIndex.
                    sceneData.loadEvents(mapId);
                    break;
                case 4:
                    loadMap(mapId);
                    break;
                case 6:
                    sceneData.resetEvents();
                    break;
                case 7:
                    // Sets backgroundImage and tilesPerRow, both of which drawMap needs.
                    loadMapImages(mapId);
                    break;
                case 8:
                    objectSet = null;
                    objectSet = new MapData(mapId, sceneData);
                    break;
                case 9:
                    // A pending move from enterMap is applied only now that the new map's layers
                    // exist, then the camera is centred on the player.
                    if (movePending) {
                        movePending = false;
                        players[0].setPosition(pendingX, pendingY);
                    }
                    Player2.centerCamera();
                    break;
                case 26:
                    if (GameScreen.loadImage != null) { GameScreen.loadImage.release(); GameScreen.loadImage = null; }
                    // subState is reset and gameState set directly; state 4 does not consult
                    // firstFrame.
                    subState = 0;
                    gameState = 4;
                    // Music follows mapId; map 4 has no case, so it keeps the previous stageName.
                    switch (mapId) {
                    case 0: stageName = GameScreen.midiFuture; break;
                    case 1: case 3: stageName = GameScreen.midiField; break;
                    case 2: stageName = GameScreen.midiVillage; break;
                    }
                    TextUtil.setShadow(0, 0xFF, -15);
                    // Events queued before or during loading resume as soon as the map is ready.
                    if (sceneData.eventQueue.size() > 0) {
                        sceneData.processQueue();
                    }
                    break;
                }
                try { Thread.sleep(1L); } catch (Exception e) {}
                break;
            }
            case 4: {
                MidiPlayer.playLooped(stageName);
                GameScreen.softkeyCode = 29;
                // 999 means no key held; each direction accepts an arrow code or two keypad codes,
                // and an unlisted key leaves pendingKind unchanged.
                if (GameScreen.lastKey != 999) {
                    switch (GameScreen.lastKey) {
                    case 2: case 55: case 56: pendingKind = 5; break;
                    case 4: case 54: case 57: pendingKind = 7; break;
                    case 1: case 50: case 51: pendingKind = 4; break;
                    case 3: case 49: case 52: pendingKind = 6; break;
                    }
                } else {
                    pendingKind = 0;
                }
                players[0].updateAnimation();
                drawMap();
                // keyCode is the one-shot press: 5 or 53 interacts with the facing tile, 6 opens
                // the menu and frees map images first.
                switch (GameScreen.keyCode) {
                case 5: case 53:
                    players[0].interactTile(0);
                    break;
                case 6:
                    switchState(20);
                    releaseMapImages();
                    break;
                }
                GameScreen.keyCode = 999;
                break;
            }
            case 8: {
                if (firstFrame) {
                    firstFrame = false;
                    MidiPlayer.stopPlayer();
                }
                // drawShop returns -1 while the shop stays open; result 1 closes it, and map
                // images are reloaded because the shop images were released.
                int shopResult = GameMenu.drawShop(players[0], GameScreen.keyCode);
                GameScreen.keyCode = 999;
                if (shopResult != -1) {
                    switch (shopResult) {
                    case 1:
                        GameMenu.releaseShopImages();
                        if (sceneData.eventQueue.size() > 0) {
                            sceneData.processQueue();
                        } else {
                            switchState(4);
                        }
                        loadMapImages(mapId);
                        break;
                    }
                }
                break;
            }
            case 9: {
                // When the film reports done, its image and text are freed and control returns to
                // the event queue or, if empty, to the map.
                if (updateFilm()) {
                    if (dialogImage != null) { dialogImage.release(); dialogImage = null; }
                    dialogLines = null;
                    if (sceneData.eventQueue.size() > 0) {
                        sceneData.processQueue();
                    } else {
                        switchState(4);
                    }
                }
                break;
            }
            case 19: {
                // Setup picks the portrait sheet by map (map 0 versus the others) and loads the
                // dialog frame.
                if (firstFrame) {
                    firstFrame = false;
                    if (headImage != null) { headImage.release(); headImage = null; }
                    if (mapId == 0) headImage = new ImageCache("/head.png");
                    else headImage = new ImageCache("/head1.png");
                    if (frameImage != null) { frameImage.release(); frameImage = null; }
                    frameImage = new ImageCache("/kuang1.png");
                    MidiPlayer.stopPlayer();
                    MidiPlayer.play(GameScreen.midiTyped);
                }
                GameScreen.softkeyCode = 99;
                drawMap();
                // Mode 1 blacks out the map, mode 2 leaves a 120-pixel letterbox (frameTick 30
                // gives bars ending at half height minus 60), mode 3 centres a panel at least 71
                // pixels tall, e.g. fontHeight 16 gives 3*16+15 = 63, so 71 is used.
                switch (displayMode) {
                case 1:
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    break;
                case 2:
                    frameTick = 30;
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight / 2 - frameTick * 2, 0);
                    TextUtil.fillRect(0, GameScreen.screenHeight / 2 + frameTick * 2, GameScreen.screenWidth, GameScreen.screenHeight / 2, 0);
                    break;
                case 3:
                    EventDialog.drawPanel(frameImage, 0, (GameScreen.screenHeight - Math.max(71, TextUtil.fontHeight * 3 + 15)) / 2,
                            GameScreen.screenWidth, Math.max(71, TextUtil.fontHeight * 3 + 15), 0xA78F4F);
                    break;
                }
                sceneData.drawDialog(frameImage, GameScreen.keyCode);
                if (GameScreen.keyCode != 999) GameScreen.keyCode = 999;
                break;
            }
            case 20: {
                if (firstFrame) {
                    firstFrame = false;
                    releaseMapImages();
                    MidiPlayer.stopPlayer();
                    GameMenu.enterMenu(9);
                }
                // drawMenu returns -1 while open; 1 returns to the map and reloads its images, 2
                // and 3 are handed to the caller, and any other value only uninstalls the menu.
                int menuResult = GameMenu.drawMenu(players, GameScreen.keyCode);
                GameScreen.keyCode = 999;
                if (menuResult != -1) {
                    GameMenu.uninstall();
                    switch (menuResult) {
                    case 1:
                        switchState(4);
                        loadMapImages(mapId);
                        break;
                    case 2:
                        result = menuResult;
                        break;
                    case 3:
                        result = menuResult;
                        break;
                    }
                }
                break;
            }
            case 29:
                if (firstFrame) {
                    firstFrame = false;
                    // The fight reuses backgroundImage for its own sheet, so the map tiles are
                    // gone until loadMapImages runs on leaving the fight.
                    if (backgroundImage != null) { backgroundImage.release(); backgroundImage = null; }
                    backgroundImage = new ImageCache("/kuang2.png");
                    frameTick = 0;
                    for (int i = 0; i < npcImages.length; i++) {
                        if (npcImages[i] != null) { npcImages[i].release(); npcImages[i] = null; }
                    }
                    MidiPlayer.stopPlayer();
                    fight = new Fight();
                    subState = 0;
                }
                switch (subState) {
                case 0:
                    // update returns true when the fight ends; if an event started it, that
                    // event's object stops and its state is set to -1 for this map.
                    if (fight.update(players, GameScreen.keyCode)) {
                        if (selectedIndex > -1) {
                            objectSet.objects[objectSet.tileIds[selectedIndex] - 1000].stop();
                            sceneData.eventStates[mapId][selectedIndex] = -1;
                        }
                        subState = 1;
                    }
                    GameScreen.keyCode = 999;
                    break;
                case 1:
                    // Frees the fight, restores map images and music state, then resumes any
                    // queued events.
                    if (fight != null) { fight.uninstall(); fight = null; }
                    loadMapImages(mapId);
                    switchState(4);
                    if (sceneData.eventQueue.size() > 0) {
                        sceneData.processQueue();
                    }
                    break;
                case 9:
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    GameScreen.softkeyCode = 99;
                    // Two-choice prompt drawn from the same sheet; the cursor sits at x offset 16
                    // for choice 0 or 78 for choice 1.
                    TextUtil.drawSprite(backgroundImage, (GameScreen.screenWidth - backgroundImage.getWidth()) / 2,
                            (GameScreen.screenHeight - 82) / 2, 0, 0, backgroundImage.getWidth(), 82);
                    TextUtil.drawSprite(backgroundImage, (GameScreen.screenWidth - backgroundImage.getWidth()) / 2 + (frameTick == 0 ? 16 : 78),
                            (GameScreen.screenHeight - 82) / 2 + 33, 1, 82, 15, 15);
                    TextUtil.drawSprite(backgroundImage, (GameScreen.screenWidth - backgroundImage.getWidth()) / 2 + 34,
                            (GameScreen.screenHeight - 82) / 2 + 35, 67, 82, 26, 13);
                    TextUtil.drawSprite(backgroundImage, (GameScreen.screenWidth - backgroundImage.getWidth()) / 2 + 97,
                            (GameScreen.screenHeight - 82) / 2 + 35, 93, 82, 26, 13);
                    if (GameScreen.keyCode != 999) {
                        switch (GameScreen.keyCode) {
                        case 3: case 52: frameTick = 0; break;
                        case 4: case 54: frameTick = 1; break;
                        // Confirming choice 0 runs the existing fight again from subState 0;
                        // choice 1 frees the fight and hands control to GameScreen state 5.
                        case 5: case 53:
                            if (frameTick == 0) { subState = 0; }
                            else {
                                if (fight != null) { fight.uninstall(); fight = null; }
                                if (backgroundImage != null) { backgroundImage.release(); backgroundImage = null; }
                                GameScreen.setState(5);
                            }
                            break;
                        }
                        GameScreen.keyCode = 999;
                    }
                    break;
                }
                break;
            }
        } catch (Exception e) {
            TextUtil.printLine("Games" + e);
            System.out.println("Error: Games pain gameState =" + gameState + "  subState=" + subState);
        }
        return result;
    }

    /**
     * Uses the same subState as loading, so it must be called just before switching to state 9.
     */
    public static void initFilm(int state) {
        filmDone = false;
        subState = 0;
        filmState = state;
        TextUtil.printLine("initFilm ()   filmState=" + filmState + "      subState=" + subState);
    }

    /**
     * Returns true from a film's final step; otherwise returns filmDone, which initFilm clears.
     */
    private static boolean updateFilm() {
        try {
            switch (filmState) {
            case 0:
                switch (subState) {
                case 0:
                    // Film 0 first pans the camera toward the player's centre one pixel per frame,
                    // then starts a text scroll at the player's screen position.
                    if (scrollCamera(Player2.posX + players[0].frameWidth / 2 - GameScreen.screenWidth / 2,
                            Player2.posY + players[0].frameWidth / 2 - GameScreen.screenHeight / 2)) {
                        subState = 1;
                        TextUtil.initScroll(10, 16, 0, 12, Player2.posX - cameraX + 8, Player2.posY - cameraY - 16, 0);
                    }
                    drawMap();
                    break;
                case 1:
                    drawMap();
                    // Steps run 0, 1, 12, 2, 3, 4: step 12 only starts the shadow fade before the
                    // text scene loads.
                    if (TextUtil.stepScroll()) subState = 12;
                    break;
                case 2: {
                    TextUtil.isShadowActive();
                    if (dialogImage != null) { dialogImage.release(); dialogImage = null; }
                    dialogImage = new ImageCache("/a.png");
                    // Text is wrapped to 170 pixels, the same width used to centre it when drawn.
                    dialogLines = TextUtil.wrapText("老教授：居然是这种感觉，我虽然发明了这个机器，却没有办法体验一下，真是不甘心。", 170, false);
                    GameScreen.softkeyCode = 99;
                    MidiPlayer.play(GameScreen.midiTransit);
                    subState = 3;
                    frameTick = 0;
                    break;
                }
                case 3:
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x00FFFFFF);
                    TextUtil.drawSprite(dialogImage, (GameScreen.screenWidth - dialogImage.getWidth()) / 2, 0, 0, 0,
                            dialogImage.getWidth(), dialogImage.getHeight());
                    TextUtil.drawTextAligned(0, GameText.characterNames[0] + ":好爽啊！",
                            (GameScreen.screenWidth - 170) / 2, dialogImage.getHeight() + 30, 0x24);
                    // Lines appear from tick 20, the screen flashes white on even ticks from 70,
                    // and at tick 80 it goes white and moves to the final step.
                    frameTick++;
                    if (frameTick >= 20) {
                        for (int i = 0; i < dialogLines.length; i++) {
                            TextUtil.drawTextAligned(0, dialogLines[i], (GameScreen.screenWidth - 170) / 2,
                                    30 + dialogImage.getHeight() + (i + 1) * TextUtil.fontHeight, 0x24);
                        }
                    }
                    if (frameTick >= 70 && frameTick % 2 == 0) {
                        TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x00FFFFFF);
                    }
                    if (frameTick >= 80) {
                        TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x00FFFFFF);
                        subState = 4;
                        TextUtil.setShadow(0x00FFFFFF, 0, 10);
                    }
                    break;
                case 4: {
                    TextUtil.isShadowActive();
                    return true;
                }
                case 12:
                    TextUtil.setShadow(0x00FFFFFF, 0, 15);
                    subState = 2;
                    break;
                }
                break;
            case 1:
                switch (subState) {
                case 0:
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    subState = 1;
                    if (dialogImage != null) { dialogImage.release(); dialogImage = null; }
                    dialogImage = new ImageCache("/fiml1_.png");
                    dialogLines = TextUtil.wrapText("武天：为什么在半空中？啊\u2026\u2026\u2026\u2026", 170, false);
                    frameTick = 0;
                    break;
                case 1:
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    // The image holds still for 40 ticks, then drops 35 pixels per tick, e.g. tick
                    // 45 draws it 175 pixels lower.
                    TextUtil.drawSprite(dialogImage, (GameScreen.screenWidth - dialogImage.getWidth()) / 2,
                            (GameScreen.screenHeight - dialogImage.getHeight()) / 2 + (frameTick > 40 ? frameTick - 40 : 0) * 35,
                            0, 0, dialogImage.getWidth(), dialogImage.getHeight());
                    for (int i = 0; i < dialogLines.length; i++) {
                        TextUtil.drawTextAligned(0x00FFFFFF, dialogLines[i], (GameScreen.screenWidth - 170) / 2,
                                (GameScreen.screenHeight - dialogImage.getHeight()) / 2 + dialogImage.getHeight() + (i + 1) * TextUtil.fontHeight, 0x24);
                    }
                    frameTick++;
                    // At tick 56 the second text replaces the first and FrameTimer is reset so the
                    // next step can wait on it.
                    if (frameTick > 55) {
                        subState = 2;
                        dialogLines = TextUtil.wrapText("扑通一声巨响，[手机访问games.example]，池塘里只剩下半池水，一小姐上半身被露在了外面……", 164, false);
                        FrameTimer.reset();
                    }
                    break;
                case 2:
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                    for (int i = 0; i < dialogLines.length; i++) {
                        TextUtil.drawTextAligned(0x00FFFFFF, dialogLines[i], (GameScreen.screenWidth - 164) / 2, 100 + i * TextUtil.fontHeight, 0x24);
                    }
                    // After the wait the letterbox step begins, and displayMode 2 makes the later
                    // dialog state keep the same window.
                    if (FrameTimer.checkInterval(52)) {
                        subState = 4;
                        displayMode = 2;
                        frameTick = 0;
                    }
                    break;
                case 4:
                    drawMap();
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight / 2 - frameTick * 2, 0);
                    TextUtil.fillRect(0, GameScreen.screenHeight / 2 + frameTick * 2, GameScreen.screenWidth, GameScreen.screenHeight / 2, 0);
                    // Bars start covering the whole screen and open by 4 pixels per frame until
                    // frameTick reaches 30, a 120-pixel window.
                    if (frameTick < 30) { frameTick += 2; }
                    else { return true; }
                    break;
                }
                break;
            case 2:
                switch (subState) {
                case 0:
                    // Film 2 reverses that: it starts at the open window and closes the bars 2 per
                    // frame until frameTick is 0.
                    frameTick = 30;
                    subState = 1;
                    drawMap();
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight / 2 - frameTick * 2, 0);
                    TextUtil.fillRect(0, GameScreen.screenHeight / 2 + frameTick * 2, GameScreen.screenWidth, GameScreen.screenHeight / 2, 0);
                    break;
                case 1:
                    drawMap();
                    TextUtil.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight / 2 - frameTick * 2, 0);
                    TextUtil.fillRect(0, GameScreen.screenHeight / 2 + frameTick * 2, GameScreen.screenWidth, GameScreen.screenHeight / 2, 0);
                    if (frameTick > 0) frameTick -= 2;
                    else { return true; }
                    break;
                }
                break;
            }
        } catch (Throwable e) {
            return filmDone;
        }
        return filmDone;
    }

    public static void initPlayer1(int type) {
        players[1].setPlayerType(type);
        // The second party member starts with an empty experience pool.
        players[1].expPool = 0;
    }

    public static void startGame(int start) {
        // The next updateState call runs state 0 with this start value.
        pendingStart = start;
        gameState = 0;
    }

    public static void switchState(int state) {
        // firstFrame makes the new state run its setup once; clearing keyCode stops the press that
        // caused the switch from acting in the new state.
        firstFrame = true;
        gameState = state;
        GameScreen.keyCode = 999;
    }

    /**
     * Starts a fight state: eventIdx is kept so the fight's end can stop that event, and dialogId
     * is passed on as Fight.stageIndex.
     */
    public static void openDialog(int eventIdx, int dialogId) {
        TextUtil.setShadow(0, 0, 15);
        selectedIndex = eventIdx;
        Fight.stageIndex = dialogId;
        switchState(29);
    }

    public static void enterMap(String mapName, int x, int y) {
        // Staying on the same map only moves the player and recentres; another map stores the
        // position and goes through full loading.
        if (mapName.equals(GameText.mapFolders[mapId])) {
            players[0].setPosition(x, y);
            Player2.centerCamera();
        } else {
            movePending = true;
            pendingX = x;
            pendingY = y;
            // If no folder matches, mapId stays as it is and the current map is reloaded with the
            // pending position.
            for (int i = 0; i < GameText.mapFolders.length; i++) {
                if (mapName.equals(GameText.mapFolders[i])) {
                    mapId = i;
                    break;
                }
            }
            switchState(2);
        }
    }

    private static void loadMapImages(int mapId) {
        try {
            // The player sprite is created only when missing, since releaseMapImages frees it.
            if (players[0].sprite == null) {
                players[0].sprite = new ImageCache("/act_" + players[0].clothesId + ".png");
            }
            if (backgroundImage != null) { backgroundImage.release(); backgroundImage = null; }
            for (int i = 0; i < npcImages.length; i++) {
                if (npcImages[i] != null) { npcImages[i].release(); npcImages[i] = null; }
            }
            // Old images are released before loading new ones so both sets are not held at once.
            System.gc();
            switch (mapId) {
            // Map 0 uses a 7-column sheet; maps 1-4 share a 9-column sheet; an mapId outside 0-4
            // leaves backgroundImage null.
            case 0:
                backgroundImage = new ImageCache("/bg0.png");
                Fight.imageIndex = 1;
                tilesPerRow = 7;
                break;
            case 1:
                backgroundImage = new ImageCache("/bg1.png");
                npcImages[0] = new ImageCache("/npc0.png");
                npcImages[1] = new ImageCache("/npc1.png");
                Fight.imageIndex = 1;
                tilesPerRow = 9;
                break;
            case 2:
                backgroundImage = new ImageCache("/bg1.png");
                Fight.imageIndex = 1;
                tilesPerRow = 9;
                break;
            case 3:
                backgroundImage = new ImageCache("/bg1.png");
                npcImages[2] = new ImageCache("/npc2.png");
                npcImages[3] = new ImageCache("/npc3.png");
                Fight.imageIndex = 1;
                tilesPerRow = 9;
                break;
            case 4:
                backgroundImage = new ImageCache("/bg1.png");
                tilesPerRow = 9;
                npcImages[3] = new ImageCache("/npc3.png");
                npcImages[5] = new ImageCache("/npc5.png");
                npcImages[6] = new ImageCache("/npc6.png");
                Fight.imageIndex = 1;
                break;
            }
        } catch (Exception e) {
            TextUtil.printLine("ERROR:*************Game.initMapPic(mapID=" + mapId + ")");
            TextUtil.printLine("Games" + e);
        }
    }

    public static void releaseMapImages() {
        // Frees everything loadMapImages creates, including the player sprite, which is rebuilt on
        // the next load.
        if (players[0].sprite != null) { players[0].sprite.release(); players[0].sprite = null; }
        if (backgroundImage != null) { backgroundImage.release(); backgroundImage = null; }
        for (int i = 0; i < npcImages.length; i++) {
            if (npcImages[i] != null) { npcImages[i].release(); npcImages[i] = null; }
        }
    }

    /**
     * Frees the portrait and frame loaded by the dialog state's setup.
     */
    public static void releaseHeadImages() {
        if (headImage != null) { headImage.release(); headImage = null; }
        if (frameImage != null) { frameImage.release(); frameImage = null; }
    }

    // Reads map.txt: size, three tile layers, event positions, collision layer and overlay tiles.
    private static void loadMap(int mapId) {
        try {
            TextReader reader = new TextReader();
            reader.reset();
            String folder = GameText.mapFolders[mapId];
            reader.open(folder + "/map.txt");
            // The header is width then height, ended by "," and ";".
            mapWidth = reader.readInt(",", true);
            mapHeight = reader.readInt(";", true);
            tileLayers = (int[][][]) null;
            System.gc();
            Thread.sleep(1L);
            System.gc();
            // Layers 0-2 draw tiles, 3 is read after the event layer, and 4 marks event cells.
            tileLayers = new int[5][mapWidth][mapHeight];
            String layer;
            int layerIdx = 0;
            reader.count("|");
            // Each draw layer is stored column by column: mapHeight values separated by "," with
            // ";" ending each column; a blank layer keeps all zeros, meaning no tile.
            for (int i = 0; i < 3; i++) {
                layer = reader.readString("|", true);
                if (layer.length() > 1) {
                    TextReader lr = new TextReader();
                    lr.setSource(layer);
                    for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight - 1; y++) {
                            tileLayers[i][x][y] = lr.readInt(",", true);
                        }
                        tileLayers[i][x][mapHeight - 1] = lr.readInt(";", true);
                    }
                }
            }
            // Event layer entries are "cell,index;" with cell = y*mapWidth+x, so with mapWidth 40
            // cell 85 is x 5, y 2.
            layer = reader.readString("|", true);
            if (layer.length() > 1) {
                TextReader lr = new TextReader();
                lr.setSource(layer);
                int val = 0;
                int x = 0;
                int y = 0;
                do {
                    val = lr.readInt(",", true);
                    x = val % mapWidth;
                    y = val / mapWidth;
                    // Index plus one is stored so that 0 keeps meaning no event, and tileIndex
                    // maps the index back to its cell.
                    tileLayers[4][x][y] = lr.readInt(";", true) + 1;
                    sceneData.tileIndex[tileLayers[4][x][y] - 1] = val;
                } while (!lr.atEnd);
            }
            // Layer 3 is read one value at a time with no separator, in the same column-major
            // order.
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    tileLayers[3][x][y] = reader.readInt("", true);
                }
            }
            objectLayers = new int[2][][];
            // The counts of "1;" and "2;" size the two overlay arrays before the entries are read.
            int count1 = reader.count("1;");
            objectLayers[0] = new int[count1][3];
            int count2 = reader.count("2;");
            objectLayers[1] = new int[count2][3];
            int countSemi = reader.count(";");
            reader.position++;
            layer = reader.readString("|", true);
            int idx1 = 0;
            int idx2 = 0;
            // Each entry is "cell,tile,kind;"; a cell of -9999 skips the entry without reading its
            // other fields, kind 1 goes to row set 0 and any other kind to row set 1.
            for (int i = 0; i < countSemi; i++) {
                int pos = reader.readInt(",", true);
                if (pos != -9999) {
                    int val = reader.readInt(",", true);
                    int kind = reader.readInt(";", true);
                    if (kind == 1) {
                        objectLayers[0][idx1][0] = pos;
                        objectLayers[0][idx1][1] = val;
                        objectLayers[0][idx1][2] = kind;
                        idx1++;
                    } else {
                        objectLayers[1][idx2][0] = pos;
                        objectLayers[1][idx2][1] = val;
                        objectLayers[1][idx2][2] = kind;
                        idx2++;
                    }
                }
            }
        } catch (Exception e) {
            TextUtil.printLine("Error  read map:");
            e.printStackTrace();
        }
    }

    private static void drawMap() {
        int startX = 0, startY = 0, endX = 0, endY = 0;
        // Visible range with a one-tile margin: cameraX 100 on a 176-pixel screen gives columns 5
        // up to 18, clipped to the map.
        startX = (cameraX / 16) - 1;
        if (startX < 0) startX = 0;
        endX = startX + GameScreen.screenWidth / 16 + 2;
        if (endX > mapWidth) endX = mapWidth;
        startY = (cameraY / 16) - 1;
        if (startY < 0) startY = 0;
        endY = startY + GameScreen.screenHeight / 16 + 2;
        if (endY > mapHeight) endY = mapHeight;
        for (int layer = 0; layer < 3; layer++) {
            for (int y = startY; y < endY; y++) {
                for (int x = startX; x < endX; x++) {
                    int tileId = tileLayers[layer][x][y];
                    if (tileId != 0) {
                        // Odd columns are drawn 8 pixels lower; tile id n comes from column
                        // (n-1)%tilesPerRow and row (n-1)/tilesPerRow, so id 12 with 9 per row is
                        // (32,16).
                        TextUtil.drawSprite(backgroundImage, x * 16 - cameraX, y * 16 + x % 2 * 8 - cameraY,
                                (tileId - 1) % tilesPerRow * 16, (tileId - 1) / tilesPerRow * 16, 16, 16);
                    }
                }
            }
        }
        // Wider visible range for event objects.
        int left = cameraX / 16 - 5;
        int right = (cameraX + GameScreen.screenWidth) / 16 + 5;
        int top = cameraY / 16 - 5;
        int bottom = (cameraY + GameScreen.screenHeight) / 16 + 5;
        if (left < 0) left = 0;
        if (right >= mapWidth) right = mapWidth - 1;
        if (top < 0) top = 0;
        if (bottom >= mapHeight) bottom = mapHeight - 1;
        // Ids above 999 are moving objects at objects[id-1000], updated every frame whatever their
        // position; touching the player starts a fight through openDialog.
        if (sceneData.tileIndex != null) {
            for (int i = 0; i < sceneData.tileIndex.length; i++) {
                if (objectSet.tileIds[i] > 999) {
                    objectSet.objects[objectSet.tileIds[i] - 1000].update(players[0], true);
                    if (objectSet.objects[objectSet.tileIds[i] - 1000].isAdjacentTo(players[0])) {
                        openDialog(i, objectSet.objects[objectSet.tileIds[i] - 1000].kind);
                    }
                } else if (sceneData.tileIndex[i] % mapWidth >= left && sceneData.tileIndex[i] % mapWidth <= right
                        && sceneData.tileIndex[i] / mapWidth >= top && sceneData.tileIndex[i] / mapWidth <= bottom) {
                    // Other nonzero ids select layers[id-1] and are drawn only inside the wider
                    // range, in three passes around the player.
                    if (objectSet.tileIds[i] > 0) {
                        objectSet.layers[objectSet.tileIds[i] - 1].render(sceneData.tileIndex[i], 0);
                    }
                }
            }
        }
        // Draw order is fixed: tiles, pass 0, player, overlay set 0, pass 1, player half, overlay
        // set 1, pass 2.
        players[0].drawPlayer();
        if (objectLayers[0] != null) {
            for (int i = 0; i < objectLayers[0].length; i++) {
                int x = objectLayers[0][i][0] % mapWidth;
                int y = objectLayers[0][i][0] / mapWidth;
                // An overlay is drawn when its column lies from startX to endX inclusive and its
                // row likewise.
                if (x < endX + 1 && x > startX - 1 && y < endY + 1 && y > startY - 1) {
                    TextUtil.drawSprite(backgroundImage, x * 16 - cameraX, y * 16 - cameraY + x % 2 * 8,
                            (objectLayers[0][i][1] - 1) % tilesPerRow * 16, (objectLayers[0][i][1] - 1) / tilesPerRow * 16, 16, 16);
                }
            }
        }
        if (sceneData.tileIndex != null) {
            for (int i = 0; i < sceneData.tileIndex.length; i++) {
                if (objectSet.tileIds[i] > 999) {
                    objectSet.objects[objectSet.tileIds[i] - 1000].drawFrame();
                } else if (sceneData.tileIndex[i] % mapWidth >= left && sceneData.tileIndex[i] % mapWidth <= right
                        && sceneData.tileIndex[i] / mapWidth >= top && sceneData.tileIndex[i] / mapWidth <= bottom) {
                    if (objectSet.tileIds[i] > 0) {
                        objectSet.layers[objectSet.tileIds[i] - 1].render(sceneData.tileIndex[i], 1);
                    }
                }
            }
        }
        players[0].drawPlayerHalf();
        if (objectLayers[1] != null) {
            for (int i = 0; i < objectLayers[1].length; i++) {
                int x = objectLayers[1][i][0] % mapWidth;
                int y = objectLayers[1][i][0] / mapWidth;
                if (x < endX + 1 && x > startX - 1 && y < endY + 1 && y > startY - 1) {
                    TextUtil.drawSprite(backgroundImage, x * 16 - cameraX, y * 16 - cameraY + x % 2 * 8,
                            (objectLayers[1][i][1] - 1) % tilesPerRow * 16, (objectLayers[1][i][1] - 1) / tilesPerRow * 16, 16, 16);
                }
            }
        }
        if (sceneData.tileIndex != null) {
            for (int i = 0; i < sceneData.tileIndex.length; i++) {
                if (objectSet.tileIds[i] <= 999) {
                    if (sceneData.tileIndex[i] % mapWidth >= left && sceneData.tileIndex[i] % mapWidth <= right
                            && sceneData.tileIndex[i] / mapWidth >= top && sceneData.tileIndex[i] / mapWidth <= bottom) {
                        if (objectSet.tileIds[i] > 0) {
                            objectSet.layers[objectSet.tileIds[i] - 1].render(sceneData.tileIndex[i], 2);
                        }
                    }
                }
            }
        }
    }

    // Moves the camera one pixel toward the target; returns true once it can move no further.
    private static boolean scrollCamera(int targetX, int targetY) {
        // Each axis is settled once it is at its target or at either edge, 0 or map pixel size
        // minus screen size; both settled means done.
        if ((cameraX == targetX || cameraX == 0 || cameraX == tileLayers[3].length * 16 - GameScreen.screenWidth)
                && (cameraY == targetY || cameraY == 0 || cameraY == tileLayers[3][0].length * 16 - GameScreen.screenHeight)) {
            return true;
        }
        if (cameraX != targetX && cameraX != 0 && cameraX != tileLayers[3].length * 16 - GameScreen.screenWidth) {
            // Moves one pixel per call on any axis not yet settled.
            cameraX -= (cameraX > targetX) ? 1 : -1;
        }
        if (cameraY != targetY && cameraY != 0 && cameraY != tileLayers[3][0].length * 16 - GameScreen.screenHeight) {
            cameraY -= (cameraY > targetY) ? 1 : -1;
        }
        if (cameraX > targetX - 1 && cameraX < targetX + 1) cameraX = targetX;
        if (cameraY > targetY - 1 && cameraY < targetY + 1) cameraY = targetY;
        // Clamps into the map, e.g. a 40-tile map on a 176-pixel screen allows cameraX from 0 to
        // 464.
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        if (cameraX > tileLayers[3].length * 16 - GameScreen.screenWidth) cameraX = tileLayers[3].length * 16 - GameScreen.screenWidth;
        if (cameraY > tileLayers[3][0].length * 16 - GameScreen.screenHeight) cameraY = tileLayers[3][0].length * 16 - GameScreen.screenHeight;
        return false;
    }
}
