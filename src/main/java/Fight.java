/**
 * Runs one turn-based fight as a state machine that update drives once per frame, taking the
 * Player2 sides and a key code. State 0 builds the opponents from stageEnemies[stageIndex],
 * creates one SkillController per side and fills attackOrder. State 1 draws the field, updates
 * opponents and sides, handles the menu of the side whose turn it is, advances turns and checks
 * for win or loss. States 4 and 5 are skill and eat menus that lead back to 1, and 98 and 99 play
 * the defeat and victory sequences, returning true when done. Image caches are static and freed by
 * setState on each change, while head and the opponents stay until uninstall.
 */
public final class Fight
{
    /* ================= 常量与静态资源 ================= */
    public static final int[][] stageEnemies = new int[][]{
            new int[]{0, 0},
            new int[]{0, 1, 0},
            new int[]{0, 2, 1},
            new int[]{0, 3},
            new int[]{1, 4},
            new int[]{1, 5},
            new int[]{0, 6, 3},
            new int[0],
            new int[]{3, 5, 2},
            new int[]{1, 6},
            new int[]{0, 7, 8},
            new int[0],
            new int[]{3, 9, 7, 8},
            new int[]{0, 7, 8, 10},
            new int[]{1, 11},
    };

    /**
     * Screen anchor (x, y) for each opponent slot. drawPlayerBars draws the power bar 38 pixels
     * above it, and the target arrow in subState 1 is drawn at x - 6, y - 56. It is indexed both
     * by FightEnemy.slot and by selectedEnemy.
     */
    public static final int[][] arrowPositions = new int[][]{
            new int[]{87, 167},
            new int[]{36, 167},
            new int[]{112, 141}
    };
    /**
     * Anchors for the arrow shown in subState 3, indexed by selectedOption (0 or 1) and drawn at x
     * - 6, y - 43.
     */
    public static final int[][] selectPositions = new int[][]{
            new int[]{158, 213},
            new int[]{186, 183}
    };
    /**
     * Highlight rectangles {dx, dy, width, height}, one per main-menu option. The same offsets
     * apply on screen from (23, 253) and inside the icons sheet from (0, 69), and only the
     * selected option's rectangle is drawn.
     */
    public static final int[][] cursorRects = new int[][]{
            new int[]{0, 6, 6, 5},
            new int[]{4, 0, 9, 6},
            new int[]{11, 6, 6, 5}
    };
    /**
     * Screen (x, y) of the three main-menu icons for side 0. Side 1's icons are shifted right by
     * screenWidth - 64, which is 176 on a 240-wide screen.
     */
    public static final int[][] iconPositions = new int[][]
            {
                    new int[]
                    {0, 241},
                    new int[]
                    {20, 228},
                    new int[]
                    {40, 241}
            };

    /**
     * Frame table passed to DrawMulti together with a 12 by 16 frame size whenever the selection
     * arrow is drawn, by spriteDrawer and by popup alike.
     */
    public static final int[][] selectRect = new int[][]{
            new int[]{69, 60, 2},
            new int[]{69, 58, 2}
    };

    /**
     * There is one image slot per opponent type, counted by statTable[0]. enemyTypes values index
     * it.
     */
    public static ImageCache[] enemyImages = new ImageCache[FightEnemy.statTable[0].length];
    /**
     * Marks the opponent types present in the current fight. State 0 rebuilds it, the first frame
     * of state 1 loads images only for marked types, and uninstall clears it.
     */
    public static boolean[] enemyTypeLoaded = new boolean[enemyImages.length];
    public static ImageCache background;
    public static ImageCache frame;
    public static ImageCache head;
    public static ImageCache icons;
    public static ImageCache overlay;
    public static ImageCache skillIcon;
    public static ImageCache eatIcon;
    /**
     * One fight image per side, loaded on entry to state 1 from /playfightImage0.png and
     * /playfightImage1.png for as many sides as sideCount.
     */
    public static ImageCache[] fighterImages = new ImageCache[2];

    /**
     * enemies holds up to three FightEnemy opponents. fighters holds one SkillController per
     * Player2 side, up to two.
     */
    FightEnemy[] enemies;
    SkillController[] fighters;
    public FrameAnimation spriteDrawer;
    /**
     * Victory lines shown in result phase 2: one experience line per side followed by one money
     * line, so its length is sideCount + 1.
     */
    public static String[] actionTexts;
    /**
     * Lines shown in result phase 3: one per side that gained a level, each followed by a skill
     * line when that side also learned a skill.
     */
    public static String[] levelUpTexts;
    /**
     * Selects the stageEnemies row read when state 0 builds the fight, so it must be set before
     * the first update.
     */
    public static int stageIndex;
    /**
     * Chooses the battle background, loaded as /f<imageIndex>.png; for example 3 loads /f3.png.
     */
    public static int imageIndex = 0;

    /* ================= 战斗状态机 ================= */
    int fightState = 0;
    /**
     * fightState takes 0 (build), 1 (battle), 4 (skills), 5 (eat), 98 (defeat) and 99 (victory).
     * entering is true on the first frame after setState so that state loads its images once;
     * changeState to 98 or 99 does not touch it, so the state 1 images stay loaded.
     */
    boolean entering = true;
    /**
     * Position in attackOrder of the current turn. During a side's turn attackOrder[attackIndex]
     * equals attackIndex, which is why the menus also use attackIndex directly as the side index.
     */
    int attackIndex = 0;
    int[] attackOrder;
    /**
     * Highlighted main-menu option per side, kept in 0..2 and reset to 1 when a fight is built: 0
     * opens the skill menu, 1 chooses a target for a plain attack, 2 opens the eat menu.
     */
    int[] selectedAction = new int[]{0, 0};
    /**
     * Two more values are used: 2 after an action is confirmed, which matches no menu case so
     * nothing is drawn or read until advanceAttacker reaches a side again and resets it to 0; and
     * 3, which asks for selectedOption.
     */
    int subState = 0;
    // 说明：subState=0主菜单；1选择攻击目标；

    int resultPhase = 0;
    /**
     * Set each time state 1 advances the turn. While it is set, processAttack runs at the end of
     * every state 1 frame, and it is cleared only when an opponent with power left starts its
     * attack.
     */
    boolean needsAttackCheck = false;
    int enemyCount = 0;
    int[] enemyTypes = new int[3];
    /**
     * Experience earned per side index in this victory, computed in result phase 1 and applied
     * through addExperience in phase 2.
     */
    int[] expGained = new int[]{0, 0};
    int moneyGained = 0;
    /**
     * Index 0 sums what the opponents' update calls return and index 1 what the sides' update
     * calls return. A turn can advance only after both exceed 1, and then both are reset to 0.
     */
    int[] damageDealt = new int[2];
    /**
     * 2 when sides[1] is initialized, otherwise 1. It sizes attackOrder and bounds every loop over
     * fighters.
     */
    int sideCount = 0;
    /**
     * Side index that the attack and skill code applies to, set by advanceAttacker from the
     * attackOrder entry.
     */
    int activeSide = 0;
    /**
     * Skill index chosen in the skill menu, stored per side so subStates 1 and 3 can apply it
     * later through applyAction type 1.
     */
    int[] chosenSkill = new int[2];
    /**
     * Opponent slot the sides target. It is moved off slots with no power after each turn and
     * cycled over active slots in subState 1.
     */
    int selectedEnemy = 0;
    /**
     * Side an opponent attacks, drawn at random in processAttack and also handed to every
     * opponent's update.
     */
    int targetIndex = 0;

    /**
     * Option chosen in subState 3. Keys move it between 0 and 1, and it is forced to 0 when there
     * is no living partner side.
     */
    public static int selectedOption;
    /**
     * One addExperience result per side: a first entry above 0 means a level was gained, and a
     * second entry above -1 is the index of a skill learned, read from GameMenu.skillNames.
     */
    int[][] levelUpGains;
    /**
     * Index of the line currently shown in result phase 2 or 3, reset to 0 at the start and end of
     * each phase.
     */
    int textIndex = 0;
    /**
     * Banner moved by moveOnMap during the defeat and victory sequences; changeState sets its
     * starting position.
     */
    MovableSprite popup;

    /* ================= 构造/卸载 ================= */
    public Fight()
    {
        TextUtil.printLine("e3");
        // The three opponent slots and two side slots match the largest enemyCount and sideCount.
        // setState(0) makes the first update build the fight.
        this.spriteDrawer = new FrameAnimation();
        this.spriteDrawer.run();
        this.popup = new MovableSprite();
        this.enemies = new FightEnemy[3];
        this.fighters = new SkillController[2];
        setState(0);
    }

    /**
     * Frees everything the fight holds. setState(0) drops the per-state images and puts the
     * machine back to its build state, and the rest releases head and each opponent. The static
     * flags and text arrays cleared here are shared by every Fight instance.
     */
    public final void uninstall()
    {
        setState(0);
        /* 逐项释放资源 */
        if (head != null)
        {
            head.release();
            head = null;
        }
        if (enemies != null)
        {
            for (int index = 0; index < enemies.length; ++index)
            {
                if (enemies[index] != null)
                {
                    enemies[index].release();
                    enemies[index] = null;
                }
            }
            enemies = null;
        }
        for (int index = 0; index < enemyTypeLoaded.length; ++index)
        {
            enemyTypeLoaded[index] = false;
        }
        levelUpTexts = null;
        actionTexts = null;
        spriteDrawer = null;
        TextUtil.printLine("Fight.uninstall() over");
    }

    /* ================= 状态切换与清理 ================= */
    private void setState(int newState)
    {
        // entering makes the new state's first frame load its own images. This method then frees
        // every per-state image. head, enemies and the enemyTypeLoaded flags are left alone. The
        // caches are static, so freeing them affects every Fight instance.
        entering = true;
        fightState = newState;

        /* 逐项释放资源 */
        if (frame != null)
        {
            frame.release();
            frame = null;
        }
        if (background != null)
        {
            background.release();
            background = null;
        }
        if (icons != null)
        {
            icons.release();
            icons = null;
        }
        if (overlay != null)
        {
            overlay.release();
            overlay = null;
        }
        if (skillIcon != null)
        {
            skillIcon.release();
            skillIcon = null;
        }
        if (eatIcon != null)
        {
            eatIcon.release();
            eatIcon = null;
        }
        for (int index = 0; index < fighterImages.length; ++index)
        {
            if (fighterImages[index] != null)
            {
                fighterImages[index].release();
                fighterImages[index] = null;
            }
        }
        for (int index = 0; index < enemyImages.length; ++index)
        {
            if (enemyImages[index] != null)
            {
                enemyImages[index].release();
                enemyImages[index] = null;
            }
        }
        // Asks for a collection straight after the caches are dropped, before the next state loads
        // its own images.
        System.gc();
    }

    /* ================= 战斗流程辅助 ================= */
    private void processAttack()
    {
        // Entries of attackOrder below sideCount are the sides, stored as attackOrder[i] == i.
        // Every other entry is an opponent slot plus 2, so enemies[value - 2] is the opponent
        // whose turn it is. With one side and three opponents the order is {0, 2, 3, 4}.
        if (attackOrder[attackIndex] > sideCount - 1)
        {
            /* 轮到敌方行动 */
            if (enemies[attackOrder[attackIndex] - 2].power > 0)
            {
                /* 随机选择目标 */
                needsAttackCheck = false;
                // Draws random sides until it finds one whose SkillController.state is not 2, the
                // value that the loss check in state 1 counts as finished.
                for (targetIndex = TextUtil.randomInt(sideCount); fighters[targetIndex].state == 2; targetIndex = TextUtil.randomInt(sideCount))
                {
                }
                // The opponent's type picks the attack state passed to storePosition together with
                // the target side: types 0 to 4 map to states 3 to 7, and type 6 maps to 11.
                switch (enemies[attackOrder[attackIndex] - 2].type)
                {
                    case 0:
                        enemies[attackOrder[attackIndex] - 2].storePosition(3, targetIndex);
                        break;
                    case 1:
                        enemies[attackOrder[attackIndex] - 2].storePosition(4, targetIndex);
                        break;
                    case 2:
                        enemies[attackOrder[attackIndex] - 2].storePosition(5, targetIndex);
                        break;
                    case 3:
                        enemies[attackOrder[attackIndex] - 2].storePosition(6, targetIndex);
                        break;
                    case 4:
                        enemies[attackOrder[attackIndex] - 2].storePosition(7, targetIndex);
                        break;
                    case 5:
                    {
                        // Type 5 chooses between two attacks: a roll below 60 gives state 8, any
                        // other roll gives state 9.
                        if (TextUtil.randomInt(100) < 60)
                        {
                            enemies[attackOrder[attackIndex] - 2].storePosition(8, targetIndex);
                            break;
                        }
                        enemies[attackOrder[attackIndex] - 2].storePosition(9, targetIndex);
                        break;
                    }
                    case 6:
                        enemies[attackOrder[attackIndex] - 2].storePosition(11, targetIndex);
                        break;
                }
            }
            else
                advanceAttacker();
        }
    }

    /**
     * Moves the turn to the next attackOrder entry, wrapping to 0 after the last one. Landing on a
     * side resets subState so that side's menu shows, and a side whose SkillController.state is 2
     * is passed over by calling again. Example with two sides and two opponents, order {0, 1, 2,
     * 3}: from index 3 it wraps to 0, and activeSide becomes 0.
     */
    private void advanceAttacker()
    {
        ++attackIndex;
        System.out.println(new StringBuffer().append("攻击顺序 =").append(attackIndex).toString());
        if (attackIndex > attackOrder.length - 1) attackIndex = 0;
        // Sides fill the start of attackOrder, so any index below sideCount is a side's turn.
        if (attackIndex < sideCount) subState = 0;
        if (attackOrder[attackIndex] < sideCount)
        {
            if (fighters[attackOrder[attackIndex]].state == 2)
            {
                advanceAttacker();
            }
            activeSide = attackOrder[attackIndex];
        }
    }

    /* ================= 绘制辅助 ================= */
    private void drawPlayerBars()
    {
        for (int index = 0; index < enemyCount; ++index)
        {
            if (enemies[index].active)
            {
                TextUtil.drawSprite(overlay, arrowPositions[enemies[index].slot][0] - 16, arrowPositions[enemies[index].slot][1] - 38, 16, 87, 16, 3);
                TextUtil.drawSprite(overlay, arrowPositions[enemies[index].slot][0], arrowPositions[enemies[index].slot][1] - 38, 16, 87, 16, 3);
                // Power is scaled against the type's maximum in statTable[0]. Example: power 30
                // out of 40 gives 30 * 32 / 40 = 24, so one full piece and an 8-pixel piece are
                // drawn.
                int barWidth = enemies[index].power * 32 / FightEnemy.statTable[0][enemies[index].type];
                for (int seg = 0; seg < barWidth / 16; ++seg)
                {
                    TextUtil.drawSprite(overlay, arrowPositions[enemies[index].slot][0] - 16 + seg * 16, arrowPositions[enemies[index].slot][1] - 38, 0, 87, 16, 3);
                }
                TextUtil.drawSprite(overlay, arrowPositions[enemies[index].slot][0] - 16 + barWidth / 16 * 16, arrowPositions[enemies[index].slot][1] - 38, 0, 87, barWidth % 16, 3);
            }
        }
    }

    /* ================= 主逻辑 ================= */
    public final boolean update(Player2[] sides, int key)
    {
        try
        {
            switch (fightState)
            {
                case 0:
                {
                    /* ===== 初始化战斗数据 ===== */
                    selectedAction[0] = 1;
                    selectedAction[1] = 1;
                    attackIndex = 0;
                    selectedEnemy = 0;
                    damageDealt[0] = 0;
                    damageDealt[1] = 0;
                    subState = 0;
                    activeSide = 0;
                    needsAttackCheck = false;
                    FrameTimer.reset();
                    // Each stageEnemies row belongs to one stageIndex. A first entry of 0 means a
                    // random group of 2 or 3 opponents, each type drawn from the rest of the row.
                    // Any other first entry is the fixed count, the next entry is the first
                    // opponent's type, and later entries supply the others. Rows must hold at
                    // least two entries to be used here.
                    if (stageEnemies[stageIndex][0] == 0)
                    {
                        // The count is 2 plus 0 or 1, giving 2 or 3 opponents.
                        enemyCount = 2 + TextUtil.randomInt(2);
                        for (int idx = 0; idx < enemyCount; ++idx)
                        {
                            // A row holding only its count entry leaves enemyTypes as the previous
                            // fight set it.
                            if (stageEnemies[stageIndex].length > 1)
                            {
                                // Scales the draw so that each remaining entry gets an equal
                                // share. Example: for the row {0, 7, 8}, randomInt(200) / 100 is 0
                                // or 1, which picks type 7 or type 8.
                                enemyTypes[idx] = stageEnemies[stageIndex][1 + TextUtil.randomInt((stageEnemies[stageIndex].length - 1) * 100) / 100];
                            }
                        }
                    }
                    else
                    {
                        // A fixed count of 1 uses only entry 1, and a count of 2 adds entry 2. A
                        // count of 3 draws the second and third types independently from entries 2
                        // onward when the row is longer than three, as {3, 9, 7, 8} gives 9 plus
                        // two picks of 7 or 8; a three-entry row such as {3, 5, 2} gives 5, 2, 2.
                        enemyCount = stageEnemies[stageIndex][0];
                        enemyTypes[0] = stageEnemies[stageIndex][1];
                        if (enemyCount == 2)
                        {
                            enemyTypes[1] = stageEnemies[stageIndex][2];
                        }
                        if (enemyCount == 3)
                        {
                            if (stageEnemies[stageIndex].length > 3)
                            {
                                enemyTypes[1] = stageEnemies[stageIndex][2 + TextUtil.randomInt(stageEnemies[stageIndex].length - 2)];
                                enemyTypes[2] = stageEnemies[stageIndex][2 + TextUtil.randomInt(stageEnemies[stageIndex].length - 2)];
                            }
                            else
                            {
                                enemyTypes[1] = stageEnemies[stageIndex][2];
                                enemyTypes[2] = stageEnemies[stageIndex][2];
                            }
                        }
                    }
                    if (sides[1].initialized)
                    {
                        sideCount = 2;
                    }
                    else sideCount = 1;
                    attackOrder = null;
                    attackOrder = new int[sideCount + enemyCount];
                    // Each side gets a fresh SkillController for this fight. Sides come first in
                    // attackOrder, so the first turn always belongs to side 0.
                    for (int idx = 0; idx < sideCount; ++idx)
                    {
                        attackOrder[idx] = idx;
                        fighters[idx] = new SkillController();
                        fighters[idx].storePosition(idx, idx);
                    }
                    for (int idx = 0; idx < enemyCount; ++idx)
                    {
                        attackOrder[sideCount + idx] = idx + 2;
                        enemies[idx] = new FightEnemy(enemyTypes[idx], enemyTypes[idx], idx);
                    }
                    // The flags are rebuilt from enemyTypes, so state 1 loads images only for
                    // types in this fight, and a type that appears twice is loaded once.
                    for (int idx = 0; idx < enemyTypeLoaded.length; ++idx)
                        enemyTypeLoaded[idx] = false;
                    for (int idx = 0; idx < enemyCount; ++idx)
                        enemyTypeLoaded[enemyTypes[idx]] = true;
                    if (head != null)
                    {
                        head.release();
                        head = null;
                    }
                    // head is reloaded for each fight and survives the setState calls that follow,
                    // because setState never releases it. drawBattle and both menus draw from it.
                    head = new ImageCache("/playerhead.png");
                    // Switches to the battle state with entering set, so the next frame loads the
                    // battle images.
                    setState(1);
                }
                return false;
                case 1:
                {
                    /* ===== 战斗主界面 ===== */
                    if (entering)
                    {
                        entering = false;
                        TextUtil.errorCount = 0;
                        if (frame != null)
                        {
                            frame.release();
                            frame = null;
                        }
                        if (background != null)
                        {
                            background.release();
                            background = null;
                        }
                        if (icons != null)
                        {
                            icons.release();
                            icons = null;
                        }
                        if (overlay != null)
                        {
                            overlay.release();
                            overlay = null;
                        }
                        TextUtil.errorCount = 1;
                        frame = new ImageCache("/kuang1.png");
                        TextUtil.errorCount = 2;
                        background = new ImageCache(new StringBuffer().append("/f").append(imageIndex).append(".png").toString());
                        TextUtil.errorCount = 3;
                        icons = new ImageCache("/fight.png");
                        TextUtil.errorCount = 4;
                        overlay = new ImageCache("/fightlingjian.png");
                        TextUtil.errorCount = 5;
                        for (int idx = 0; idx < sideCount; ++idx)
                        {
                            if (fighterImages[idx] != null)
                            {
                                fighterImages[idx].release();
                                fighterImages[idx] = null;
                            }
                            fighterImages[idx] = new ImageCache(new StringBuffer().append("/playfightImage").append(idx).append(".png").toString());
                        }

                        TextUtil.errorCount = 6;
                        // All opponent images are dropped and only flagged types are reloaded, so
                        // enemyImages[type] is non-null just for the types present.
                        for (int idx = 0; idx < enemyImages.length; ++idx)
                        {
                            if (enemyImages[idx] != null)
                            {
                                enemyImages[idx].release();
                                enemyImages[idx] = null;
                            }
                        }

                        TextUtil.errorCount = 7;
                        for (int idx = 0; idx < enemyTypeLoaded.length; ++idx)
                        {
                            if (enemyTypeLoaded[idx])
                            {
                                TextUtil.printLine(new StringBuffer().append("emfightImage=").append(idx).toString());
                                enemyImages[idx] = new ImageCache(new StringBuffer().append("/emfightImage").append(idx).append(".png").toString());
                            }
                        }
                        TextUtil.errorCount = 8;
                    }
                    GameScreen.softkeyCode = 99;
                    MidiPlayer.playLooped(GameScreen.midiFight);
                    // Key 6 sets Game.subState to 9 and stops the music. The key is then replaced
                    // with 999, so no menu below reacts to it in this frame.
                    if (key == 6)
                    {
                        key = 999;
                        Game.subState = 9;
                        MidiPlayer.stopPlayer();
                    }
                    TextUtil.errorCount = 9;
                    drawBattle(sides, background, head);
                    // inactive counts opponents whose active flag is false, and dead counts those
                    // whose power is at or below 0. The win check uses inactive, while the turn
                    // step needs dead to fall short of enemyCount.
                    int inactive = 0;
                    int dead = 0;
                    for (int idx = 0; idx < enemyCount; ++idx)
                    {
                        // Every opponent updates each frame with the current target side and the
                        // fighters, and its return value builds up the opponents' damage counter.
                        damageDealt[0] += enemies[idx].update(sides, targetIndex, fighters);
                        if (!enemies[idx].active) ++inactive;
                        if (enemies[idx].power <= 0) ++dead;
                    }
                    // Counts sides whose SkillController.state is 2; when the count reaches
                    // sideCount the fight is lost.
                    int enemyDone = 0;
                    int unusedCount = 0;
                    for (int idx = 0; idx < sideCount; ++idx)
                    {
                        damageDealt[1] += fighters[idx].update(sides, enemies, selectedEnemy, enemyCount, this);
                        if (fighters[idx].state == 2) ++enemyDone;
                    }
                    TextUtil.errorCount = 10;
                    // A second pass over opponents and sides, run after every update call of this
                    // frame.
                    for (int idx = 0; idx < enemyCount; ++idx)
                    {
                        enemies[idx].drawSpecial();
                    }
                    for (int idx = 0; idx < sideCount; ++idx)
                    {
                        fighters[idx].updateSpecial();
                    }
                    TextUtil.errorCount = 11;
                    // Win is checked before loss, so if both groups finish on the same frame the
                    // fight counts as won. FrameTimer.checkInterval(8) delays the switch.
                    if (inactive == enemyCount && FrameTimer.checkInterval(8))
                    {
                        changeState(99);
                        MidiPlayer.stopPlayer();
                        MidiPlayer.play(GameScreen.midiWin);
                        return false;
                    }
                    TextUtil.errorCount = 12;
                    if (enemyDone == sideCount && FrameTimer.checkInterval(8))
                    {
                        changeState(98);
                        MidiPlayer.stopPlayer();
                        MidiPlayer.play(GameScreen.midiFail);
                        return false;
                    }
                    // The turn advances only once both damage counters exceed 1, neither group has
                    // wholly finished, and the timer interval has passed.
                    if (damageDealt[0] > 1 && damageDealt[1] > 1 && dead != enemyCount && enemyDone != sideCount)
                    {
                        int interval = 8;
                        // Side turns pass FrameTimer.checkInterval(8) before advancing. Opponent
                        // turns use an interval of 0.
                        if (attackIndex >= sideCount)
                        {
                            interval = 0;
                        }
                        if (FrameTimer.checkInterval(interval))
                        {
                            damageDealt[0] = 0;
                            damageDealt[1] = 0;
                            advanceAttacker();
                            needsAttackCheck = true;
                            // Moves the target cursor off a slot whose power reached 0, stepping
                            // down and wrapping to the last slot. The loop ends because dead !=
                            // enemyCount was checked above.
                            while (enemies[selectedEnemy].power <= 0)
                            {
                                selectedEnemy--;
                                if (selectedEnemy < 0)
                                {
                                    selectedEnemy = enemyCount - 1;
                                }
                            }
                        }
                    }
                    // attackOrder values 0 and 1 are the sides, so menu input is read only during
                    // a side's turn. With one side, value 2 is an opponent and no menu appears.
                    if (attackOrder[attackIndex] < 2)
                    {
                        switch (subState)
                        {
                            case 0:
                            {
                                GameScreen.softkeyCode = 29;
                                // The menu frame sits at x = 23 for side 0 and at 23 +
                                // (screenWidth - 64) for side 1, which is x = 199 on a 240-wide
                                // screen.
                                TextUtil.drawSprite(icons, 23 + (GameScreen.screenWidth - 64) * attackOrder[attackIndex], 253, 17, 69, 17, 11);
                                for (int opt = 0; opt < 3; ++opt)
                                {
                                    if (opt == selectedAction[attackIndex])
                                    {
                                        TextUtil.drawSprite(icons, 23 + (GameScreen.screenWidth - 64) * attackOrder[attackIndex] + cursorRects[opt][0], 253 + cursorRects[opt][1], 0 + cursorRects[opt][0], 69 + cursorRects[opt][1], cursorRects[opt][2], cursorRects[opt][3]);
                                    }
                                    // The selected icon is taken from source column 0 and the
                                    // others from column 23, with row opt * 23 for each option.
                                    TextUtil.drawSprite(icons, iconPositions[opt][0] + (GameScreen.screenWidth - 64) * attackOrder[attackIndex], iconPositions[opt][1], opt == selectedAction[attackIndex] ? 0 : 23, opt * 23, 23, 23);
                                }

                                drawPlayerBars();
                                // Key 50 or 1 jumps to option 1. Keys 52 or 3 and 54 or 4 move
                                // down or up within 0..2 without wrapping. Key 53 or 5 confirms:
                                // option 0 opens the skill menu, 1 moves on to target choice, and
                                // 2 opens the eat menu.
                                if (key != 999)
                                {
                                    switch (key)
                                    {
                                        case 50:
                                        case 1:
                                            selectedAction[attackIndex] = 1;
                                            break;
                                        case 52:
                                        case 3:
                                            if (selectedAction[attackIndex] > 0) --selectedAction[attackIndex];
                                            break;
                                        case 54:
                                        case 4:
                                            if (selectedAction[attackIndex] < 2) ++selectedAction[attackIndex];
                                            break;
                                        case 53:
                                        case 5:
                                            switch (selectedAction[attackIndex])
                                            {
                                                case 0:
                                                    setState(4);
                                                    break;
                                                case 1:
                                                    subState = 1;
                                                    break;
                                                case 2:
                                                    setState(5);
                                                    break;
                                            }
                                            break;
                                        case 6:
                                            Game.subState = 9;
                                            break;
                                    }
                                }
                            }
                            break;
                            case 1:
                            {
                                // Counts active opponents over all three slots. With only one left
                                // the key is forced to 5, so the choice is confirmed in the same
                                // frame and the arrow is never drawn.
                                int alive = 0;
                                int unusedAlive = 0;
                                for (int pi = 0; pi < enemies.length; ++pi)
                                {
                                    if (enemies[pi] != null && enemies[pi].active)
                                    {
                                        ++alive;
                                    }
                                }
                                if (alive == 1)
                                {
                                    key = 5;
                                }
                                else
                                {
                                    drawPlayerBars();
                                    spriteDrawer.DrawMulti(overlay, arrowPositions[selectedEnemy][0] - 6, arrowPositions[selectedEnemy][1] - 56, selectRect, 12, 16);
                                }
                                if (key != 999)
                                {
                                    switch (key)
                                    {
                                        // Keys 50, 1, 52 and 3 step selectedEnemy up and keys 54,
                                        // 4, 56 and 2 step it down, wrapping at both ends and
                                        // skipping inactive slots. Example with three opponents
                                        // and slot 1 inactive: one step up from slot 0 lands on
                                        // slot 2.
                                        case 50:
                                        case 1:
                                        case 52:
                                        case 3:
                                            ++selectedEnemy;
                                            if (selectedEnemy > enemyCount - 1)
                                            {
                                                selectedEnemy = 0;
                                            }
                                            while (!enemies[selectedEnemy].active)
                                            {
                                                ++selectedEnemy;
                                                if (selectedEnemy > enemyCount - 1)
                                                {
                                                    selectedEnemy = 0;
                                                }
                                            }
                                            break;
                                        case 54:
                                        case 4:
                                        case 56:
                                        case 2:
                                            selectedEnemy--;
                                            if (selectedEnemy < 0)
                                            {
                                                selectedEnemy = enemyCount - 1;
                                            }
                                            while (!enemies[selectedEnemy].active)
                                            {
                                                --selectedEnemy;
                                                if (selectedEnemy < 0)
                                                {
                                                    selectedEnemy = enemyCount - 1;
                                                }
                                            }
                                            break;
                                        // Confirming with selectedAction 0 comes after a targeted
                                        // skill from the skill menu set subState 1, so the stored
                                        // chosenSkill is applied to the target. Confirming with 1
                                        // rolls a plain attack for the active side.
                                        case 53:
                                        case 5:
                                            switch (selectedAction[attackIndex])
                                            {
                                                case 0:
                                                    applyAction(sides, 1, attackIndex, chosenSkill[attackOrder[attackIndex]]);
                                                    break;
                                                case 1:
                                                    {
                                                        // playerType 0 uses states 3, 5 and 4, and other
                                                        // types use 6, 27 and 7. A roll above 90 picks the
                                                        // first state. A roll above 70 picks the second and
                                                        // resets SkillController.hitCount. Any other roll
                                                        // picks the third.
                                                        if (sides[activeSide].playerType == 0)
                                                        {
                                                            int roll;
                                                            if ((roll = TextUtil.randomInt(100)) > 90)
                                                            {
                                                                fighters[activeSide].setState(3, selectedEnemy);
                                                            }
                                                            else if (roll > 70)
                                                            {
                                                                fighters[activeSide].setState(5, selectedEnemy);
                                                                SkillController.hitCount = 0;
                                                            }
                                                            else
                                                            {
                                                                fighters[activeSide].setState(4, selectedEnemy);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            int roll;
                                                            if ((roll = TextUtil.randomInt(100)) > 90)
                                                            {
                                                                fighters[activeSide].setState(6, selectedEnemy);
                                                            }
                                                            else if (roll > 70)
                                                            {
                                                                fighters[activeSide].setState(27, selectedEnemy);
                                                                SkillController.hitCount = 0;
                                                            }
                                                            else
                                                            {
                                                                fighters[activeSide].setState(7, selectedEnemy);
                                                            }
                                                        }
                                                    }
                                                    break;
                                            }
                                            // After a confirm, the menu stays hidden until
                                            // advanceAttacker hands the turn back to a side.
                                            subState = 2;
                                            break;
                                        // Key 7 goes back to the main menu without acting.
                                        case 7:
                                            subState = 0;
                                            break;
                                    }
                                }
                            }
                            break;
                            // Reached when side 0 picks a skill of kind 0 at option 0. The choice
                            // of option 0 or 1 is skipped, and the skill applied at once, when
                            // there is only one side or the other side is initialized with blood
                            // 0.
                            case 3:
                            {
                                spriteDrawer.DrawMulti(overlay, selectPositions[selectedOption][0] - 6, selectPositions[selectedOption][1] - 43, selectRect, 12, 16);
                                if (sideCount == 1 || (sides[1 - attackIndex].initialized && sides[1 - attackIndex].blood == 0))
                                {
                                    selectedOption = 0;
                                    applyAction(sides, 1, attackIndex, chosenSkill[attackOrder[attackIndex]]);
                                    break;
                                }
                                if (key != 999)
                                {
                                    switch (key)
                                    {
                                        case 52:
                                        case 3:
                                            selectedOption = 0;
                                            break;
                                        case 54:
                                        case 4:
                                            selectedOption = 1;
                                            break;
                                        case 53:
                                        case 5:
                                            applyAction(sides, 1, attackIndex, chosenSkill[attackOrder[attackIndex]]);
                                            break;
                                        case 7:
                                            subState = 0;
                                            break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    TextUtil.errorCount = 13;
                    if (needsAttackCheck)
                    {
                        processAttack();
                    }
                }
                return false;
                // Skill menu with its own background and icon sheet. A drawSkill result of -2 goes
                // back to the battle main menu. An index within skillData[attackIndex] picks that
                // skill, and any other result keeps the menu open.
                case 4:
                    /* ===== 技能菜单 ===== */
                {
                    if (entering)
                    {
                        entering = false;
                        background = new ImageCache("/gmenuback.png");
                        icons = new ImageCache("/skilicon.png");
                    }
                    TextUtil.drawSprite(background, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    int skillResult;
                    if ((skillResult = GameMenu.drawSkill(sides, head, icons, key, 34, 56, true, attackOrder[attackIndex])) == -2)
                    {
                        setState(1);
                        subState = 0;
                    }
                    else if (skillResult > -1 && skillResult < GameMenu.skillData[attackIndex].length)
                    {
                        // changeState(1) runs before applyAction, so the subState that applyAction
                        // sets is kept: setState does not touch subState.
                        chosenSkill[attackOrder[attackIndex]] = skillResult;
                        changeState(1);
                        // Type 0 decides by the skill's kind whether to ask for a target (subState
                        // 1), ask for an option (subState 3), or act at once.
                        applyAction(sides, 0, attackIndex, skillResult);
                    }
                }
                return false;
                // Eat menu; initEatList runs once on entry with the side index. A result of 0 or 1
                // starts fighters[0] in state 10 with that value, and 2 starts state 18. A result
                // of 9 returns with no action. Results 10 and 11 set fighters[result - 10] to
                // state 0 and start fighters[0] in state 10 with result - 10. Other results keep
                // the menu open.
                case 5:
                    /* ===== 道具菜单 ===== */
                {
                    if (entering)
                    {
                        entering = false;
                        background = new ImageCache("/gmenuback.png");
                        icons = new ImageCache("/eat.png");
                        overlay = new ImageCache("/shuzi1.png");
                        GameMenu.initEatList(attackIndex);
                    }
                    TextUtil.drawSprite(background, 0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    TextUtil.drawSprite(head, (GameScreen.screenWidth - 53) / 2, 23, 113, 17, 53, 21);
                    int eatResult = GameMenu.drawEat(sides, head, icons, overlay, key, 34, 56);
                    TextUtil.printLine(new StringBuffer().append("returnEat=").append(eatResult).toString());
                    switch (eatResult)
                    {
                        case 0:
                        case 1:
                            setState(1);
                            fighters[0].setState(10, eatResult);
                            subState = 2;
                            break;
                        case 2:
                            setState(1);
                            fighters[0].setState(18, 0);
                            subState = 2;
                            break;
                        case 9:
                            setState(1);
                            break;
                        case 10:
                        case 11:
                            setState(1);
                            fighters[eatResult - 10].setState(0, eatResult - 10);
                            fighters[0].setState(10, eatResult - 10);
                            subState = 2;
                            break;
                    }
                }
                return false;
                // Defeat: the field keeps being drawn and the sides keep updating. Phase 0 moves
                // the banner toward the screen centre until moveOnMap returns more than 2, and
                // phase 1 sets Game.result to 2 and returns true.
                case 98:
                    /* ===== 失败 ===== */
                {
                    drawBattle(sides, background, head);
                    for (int idx = 0; idx < sideCount; ++idx)
                    {
                        fighters[idx].update(sides, enemies, selectedEnemy, enemyCount, this);
                    }
                    switch (resultPhase)
                    {
                        case 0:
                            if (popup.moveOnMap(overlay, new int[][]{new int[]{0, 31, 2}}, 73, 29, (GameScreen.screenWidth - 73) / 2, GameScreen.screenHeight / 2, 0, 10) > 2)
                            {
                                ++resultPhase;
                                popup.run();
                                popup.setPosition((GameScreen.screenWidth - 73) / 2, 0);
                                TextUtil.setShadow(16711680, 0, 15);
                            }
                            break;
                        case 1:
                            TextUtil.isShadowActive();
                            Game.result = 2;
                            System.gc();
                            MidiPlayer.stopPlayer();
                            return true;
                    }
                }
                return false;
                // Victory: the field keeps being drawn and the sides keep updating while
                // resultPhase steps through the banner, the rewards and the level-up lines.
                case 99:
                    /* ===== 胜利 ===== */
                {
                    drawBattle(sides, background, head);
                    for (int idx = 0; idx < sideCount; ++idx)
                    {
                        fighters[idx].update(sides, enemies, selectedEnemy, enemyCount, this);
                    }
                    switch (resultPhase)
                    {
                        case 0:
                            // Phase 0 slides the banner in until moveOnMap returns more than 2. It
                            // is then repositioned to mid-screen for phase 1, which moves it up
                            // toward y 50 with a step of -10.
                            if (popup.moveOnMap(overlay, new int[][]{new int[]{0, 0, 2}}, 82, 31, (GameScreen.screenWidth - 82) / 2, GameScreen.screenHeight / 2 - 31, 0, 10) > 2)
                            {
                                ++resultPhase;
                                popup.setPosition((GameScreen.screenWidth - 82) / 2, GameScreen.screenHeight / 2);
                            }
                            return false;
                        case 1:
                            if (popup.moveOnMap(overlay, new int[][]{new int[]{0, 0, 2}}, 82, 31, (GameScreen.screenWidth - 82) / 2, 50, 0, -10) > 2)
                            {
                                ++resultPhase;
                                moneyGained = 0;
                                int textCount;
                                actionTexts = new String[textCount = sideCount + 1];
                                // Rewards are worked out for every entry of the sides array. Money
                                // is counted only on the pass for side 0 and is added to side 0
                                // alone.
                                for (int sideIdx = 0; sideIdx < sides.length; ++sideIdx)
                                {
                                    expGained[sideIdx] = 0;
                                    for (int pi = 0; pi < enemyCount; ++pi)
                                    {
                                        // The level gap to the opponent's level in statTable[5]
                                        // sets the share. A gap above 3 gives nothing. A gap of
                                        // exactly 3 gives half the experience plus 1 and a third
                                        // of the money. Smaller or negative gaps give the full
                                        // values. Example: statTable[3] of 15 at a gap of 3 gives
                                        // 15 / 2 + 1 = 8.
                                        int levelDiff = sides[sideIdx].level - FightEnemy.statTable[5][enemies[pi].type];
                                        int factor = 1;
                                        if (levelDiff > 3)
                                        {
                                            factor = 0;
                                        }
                                        else if (levelDiff == 3)
                                        {
                                            factor = -1;
                                        }

                                        expGained[sideIdx] += (factor == -1) ? ((FightEnemy.statTable[3][enemies[pi].type] / 2) + 1) : (factor * FightEnemy.statTable[3][enemies[pi].type]);
                                        if (sideIdx == 0)
                                        {
                                            moneyGained += (factor == -1) ? (FightEnemy.statTable[4][enemies[pi].type] / 3) : (factor * FightEnemy.statTable[4][enemies[pi].type]);
                                        }
                                    }
                                    // A side with no blood left gets no experience and addBlood is
                                    // called with a tenth of maxBlood. A standing side recovers
                                    // half of its missing blood and energy; for example blood 40
                                    // of 100 calls addBlood(30).
                                    if (sides[sideIdx].blood <= 0)
                                    {
                                        expGained[sideIdx] = 0;
                                        sides[sideIdx].addBlood(sides[sideIdx].maxBlood / 10);
                                    }
                                    else
                                    {
                                        sides[sideIdx].addBlood((sides[sideIdx].maxBlood - sides[sideIdx].blood) / 2);
                                        sides[sideIdx].addEnergy((sides[sideIdx].maxEnergy - sides[sideIdx].energy) / 2);
                                    }
                                    actionTexts[sideIdx] = new StringBuffer().append(sides[sideIdx].playerName).append("获得").append(expGained[sideIdx]).append("点经验").toString();
                                }
                                actionTexts[sideCount] = new StringBuffer().append("获得").append(moneyGained).append("金钱").toString();
                                sides[0].addMoney(moneyGained);
                                textIndex = 0;
                            }
                            return false;
                        // Phase 2 shows the banner and one reward line at a time, advancing on key
                        // 5, 6 or 53. After the last line, each side's experience is passed to
                        // addExperience.
                        case 2:
                        {
                            popup.DrawMulti(overlay, (GameScreen.screenWidth - 82) / 2, 50, new int[][]{new int[]
                                    {0, 0, 2}}, 82, 31);
                            EventDialog.drawPanel(frame, 20, 90, 200, 50, 10981199);
                            GameScreen.graphics.setColor(0);
                            EventDialog.drawText(actionTexts[textIndex], 42, 106, GameScreen.graphics.getFont().stringWidth(actionTexts[textIndex]), GameScreen.graphics.getFont().getHeight());
                            if (key != 999)
                            {
                                switch (key)
                                {
                                    case 5:
                                    case 6:
                                    case 53:
                                        ++textIndex;
                                        if (textIndex > actionTexts.length - 1)
                                        {
                                            textIndex = 0;
                                            popup.run();
                                            int levelled = 0;
                                            int learned = 0;
                                            levelUpGains = new int[sideCount][2];
                                            for (int side = 0; side < sideCount; ++side)
                                            {
                                                levelUpGains[side] = sides[side].addExperience(expGained[side]);
                                                if (levelUpGains[side][0] > 0)
                                                {
                                                    ++levelled;
                                                }
                                                if (levelUpGains[side][1] > -1)
                                                {
                                                    ++learned;
                                                }
                                            }
                                            // If any side levelled up, the text array is sized as
                                            // levelled plus learned. A levelled side whose
                                            // SkillController.state is 2 is set back to 0, and
                                            // phase 3 then plays the level-up music. With no level
                                            // gained the sequence goes straight to phase 7.
                                            if (levelled > 0)
                                            {
                                                levelUpTexts = null;
                                                levelUpTexts = new String[levelled + learned];
                                                int textPos = 0;
                                                for (int side = 0; side < sideCount; ++side)
                                                {
                                                    if (levelUpGains[side][0] > 0)
                                                    {
                                                        levelUpTexts[textPos] = new StringBuffer().append(sides[side].playerName).append("等级提升了").toString();
                                                        if (fighters[side].state == 2)
                                                        {
                                                            fighters[side].state = 0;
                                                        }
                                                        ++textPos;
                                                        if (levelUpGains[side][1] > -1)
                                                        {
                                                            levelUpTexts[textPos] = new StringBuffer().append(sides[side].playerName).append("学会").append(GameMenu.skillNames[side][levelUpGains[side][1]]).toString();
                                                            ++textPos;
                                                        }
                                                    }
                                                }
                                                resultPhase = 3;
                                                MidiPlayer.stopPlayer();
                                                MidiPlayer.play(GameScreen.midiLevelup);
                                                break;
                                            }
                                            resultPhase = 7;
                                            break;
                                        }
                                        break;
                                }
                            }
                            return false;
                        }
                        // Phase 3 shows the level-up lines the same way, one per key 5, 6 or 53,
                        // and moves on to phase 7 after the last.
                        case 3:
                            EventDialog.drawPanel(frame, 20, 90, 200, 50, 10981199);
                            GameScreen.graphics.setColor(0);
                            EventDialog.drawText(levelUpTexts[textIndex], 42, 106, GameScreen.graphics.getFont().stringWidth(levelUpTexts[textIndex]), GameScreen.graphics.getFont().getHeight());
                            if (key != 999)
                            {
                                switch (key)
                                {
                                    case 5:
                                    case 6:
                                    case 53:
                                        ++textIndex;
                                        if (textIndex > levelUpTexts.length - 1)
                                        {
                                            textIndex = 0;
                                            resultPhase = 7;
                                        }
                                        break;
                                }
                            }
                            return false;
                        // Gives every side in the array with blood at or below 0 a tenth of its
                        // maxBlood, stops the music and returns true.
                        case 7:
                            for (int side = 0; side < sides.length; ++side)
                            {
                                if (sides[side].blood <= 0)
                                {
                                    sides[side].addBlood(sides[side].maxBlood / 10);
                                }
                            }
                            System.gc();
                            MidiPlayer.stopPlayer();
                            return true;
                    }
                }
                return false;
                default:
                    return false;
            }
        }
        catch (Exception ex)
        {
            // errorCount holds the last step marked in state 1, and fightState and resultPhase are
            // printed alongside it. The method then returns true, as a finished result sequence
            // does.
            System.out.println(new StringBuffer().append("Fight Draw() ERROR: F.e=").append(TextUtil.errorCount).toString());
            System.out.println(new StringBuffer().append("fightState=").append(fightState).toString());
            System.out.println(new StringBuffer().append("showArrow").append(resultPhase).toString());
            System.out.println(new StringBuffer().append("e=").append(ex).toString());
            return true;
        }
    }

    /* ================= 状态切换与动作处理 ================= */
    private void changeState(int newState)
    {
        switch (newState)
        {
            case 98:
                popup.setPosition((GameScreen.screenWidth - 73) / 2, 0);
                fightState = newState;
                break;
            case 99:
                popup.setPosition((GameScreen.screenWidth - 82) / 2, 0);
                fightState = newState;
                break;
            default:
                setState(newState);
                break;
        }
    }

    /**
     * Carries out skill option of the given side. actionType 0 runs right after the skill menu and
     * actionType 1 once the target or option is settled. skillData[side][option][0] gives the
     * kind, [1] the energy taken through addEnergy, and [2] the bonus given to the fighter.
     */
    private void applyAction(Player2[] sides, int actionType, int side, int option)
    {
        switch (actionType)
        {
            case 0:
                // Kind 0 asks for an option only for side 0 at option 0. Kind 1 acts only for side
                // 1 at option 0. Kind 2 asks for a target. Kind 3 spends a flat amount of energy
                // and acts only for option 2, starting state 11 for side 0 or 14 for side 1.
                switch (GameMenu.skillData[side][option][0])
                {
                    case 0:
                        if (side == 0 && option == 0)
                        {
                            subState = 3;
                            return;
                        }
                        return;
                    case 1:
                        if (side == 1 && option == 0)
                        {
                            // The cost is a percentage of maxEnergy: a cost of 20 with maxEnergy
                            // 150 gives addEnergy(-20 * 150 / 100) = addEnergy(-30).
                            sides[side].addEnergy(-GameMenu.skillData[side][option][1] * sides[side].maxEnergy / 100);
                            fighters[side].setState(12, selectedEnemy);
                            break;
                        }
                        return;
                    case 2:
                        subState = 1;
                        return;
                    case 3:
                        sides[activeSide].addEnergy(-GameMenu.skillData[side][option][1]);
                        if (option == 2)
                        {
                            fighters[activeSide].bonus = GameMenu.skillData[side][option][2];
                            switch (side)
                            {
                                case 0:
                                    fighters[activeSide].setState(11, selectedEnemy);
                                    subState = 2;
                                    return;
                                case 1:
                                    fighters[activeSide].setState(14, selectedEnemy);
                                    subState = 2;
                                    return;
                                default:
                                    subState = 2;
                                    return;
                            }
                        }
                        return;
                    default:
                        return;
                }
                // Reached only from kind 1's break; every other kind returns earlier with subState
                // already set or left as it was.
                subState = 2;
                return;
            case 1:
                System.out.println(" 初始化数据后直接执行 ");
                // Kind 0 spends a percentage of maxEnergy and starts state 8 for side 0 at option
                // 0. Kind 2 spends a flat amount, sets the bonus, and starts state 9 for side 0 or
                // 13 for side 1 at option 1. Whatever the kind, subState then becomes 2.
                switch (GameMenu.skillData[side][option][0])
                {
                    case 0:
                        sides[side].addEnergy(-GameMenu.skillData[side][option][1] * sides[side].maxEnergy / 100);
                        if (side == 0 && option == 0)
                        {
                            fighters[activeSide].setState(8, selectedEnemy);
                            break;
                        }
                        break;
                    case 2:
                        sides[side].addEnergy(-GameMenu.skillData[side][option][1]);
                        fighters[activeSide].bonus = GameMenu.skillData[side][option][2];
                        if (side == 0 && option == 1)
                        {
                            fighters[activeSide].setState(9, selectedEnemy);
                        }
                        if (side == 1 && option == 1)
                        {
                            fighters[activeSide].setState(13, selectedEnemy);
                            break;
                        }
                        break;
                }
                subState = 2;
                break;
        }
    }

    /* ================= 绘制逻辑 ================= */
    private void drawBattle(Player2[] sides, ImageCache back, ImageCache sheet)
    {

        TextUtil.drawSprite(back, 0, 0, 0, 0, 240, 264);
        EventDialog.drawPanel(frame, -3, 260, 246, GameScreen.screenHeight - 260 + 2, 10981199);

        for (int side = 0; side < sideCount; ++side)
        {
            for (int row = 0; row < 2; ++row)
            {
                TextUtil.drawSprite(sheet, 18 + side * 112, 275 + 23 * row, 29, 0, 102, 17);
                TextUtil.drawSprite(sheet, 52 + side * 112, 268 + 23 * row, 0, 0 + 12 * row, 24, 12);
                TextUtil.drawSprite(sheet, 10 + side * 112, 272, 29 + side * 42, 17, 42, 42);
                TextUtil.drawSprite(sheet, 95 + side * 112, 271 + 23 * row, 133, 81, 5, 9);
            }

            // Bar length is blood scaled to barParams[4] pixels, drawn as barParams[2]-wide pieces
            // plus a remainder. For example, with barParams[4] of 60 and barParams[2] of 10, blood
            // 50 of 100 gives 30 pixels: three full pieces and a zero-width remainder.
            int hpWidth = sides[side].blood * GameMenu.barParams[4] / sides[side].maxBlood;
            for (int seg = 0; seg < hpWidth / GameMenu.barParams[2]; ++seg)
            {
                TextUtil.drawSprite(sheet, 52 + side * 112 + seg * GameMenu.barParams[2], 282, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 0, GameMenu.barParams[2], GameMenu.barParams[3]);
            }
            TextUtil.drawSprite(sheet, 52 + side * 112 + hpWidth / GameMenu.barParams[2] * GameMenu.barParams[2], 282, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 0, hpWidth % GameMenu.barParams[2], GameMenu.barParams[3]);
            TextUtil.drawNumber(sheet, sides[side].blood, 77 + side * 112, 272, 73, 82, 6, 7);
            TextUtil.drawNumber(sheet, sides[side].maxBlood, 101 + side * 112, 272, 73, 82, 6, 7);

            // The energy bar is scaled the same way and taken from the next source row, one
            // barParams[3] lower in the sheet.
            int mpWidth = sides[side].energy * GameMenu.barParams[4] / sides[side].maxEnergy;
            for (int seg = 0; seg < mpWidth / GameMenu.barParams[2]; ++seg)
            {
                TextUtil.drawSprite(sheet, 52 + side * 112 + seg * GameMenu.barParams[2], 305, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 1, GameMenu.barParams[2], GameMenu.barParams[3]);
            }
            TextUtil.drawSprite(sheet, 52 + side * 112 + mpWidth / GameMenu.barParams[2] * GameMenu.barParams[2], 305, GameMenu.barParams[0], GameMenu.barParams[1] + GameMenu.barParams[3] * 1, mpWidth % GameMenu.barParams[2], GameMenu.barParams[3]);
            TextUtil.drawNumber(sheet, sides[side].energy, 77 + side * 112, 295, 73, 82, 6, 7);
            TextUtil.drawNumber(sheet, sides[side].maxEnergy, 101 + side * 112, 295, 73, 82, 6, 7);
        }
    }
}
