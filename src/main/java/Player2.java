/**
 * Holds one playable character's stats, equipment and costume, and moves it across a staggered
 * tile map where odd columns sit half a tile lower. setPlayerType or loadState pick the character:
 * growStats derives base stats from the level, and recalcStats adds equipment bonuses. setClothes
 * loads the sprite sheet and builds the frames table that updateAnimation and drawPlayer index, so
 * it must have run before either is used. updateAnimation is called once per tick as a state
 * machine, with states 0 to 3 standing and 4 to 7 walking; it reads the pending key from Game,
 * tests the collision layer with canMoveDir, moves the static position and scrolls the camera. At
 * the end of each step, interactTile fires tile events through Game.sceneData.
 */
public final class Player2
{
    public ImageCache sprite; //人物图片对象
    int frameNo = 0; //人物图片框号
    /**
     * Ticks left on the current walk frame; reloaded from the frame's third value when it reaches
     * 0.
     */
    int frameTimer = 0; //人物图片切换钟点
    /**
     * Sum of tick counts over the walk cycle; with the four 1-tick frames it is 4, the length of
     * one step.
     */
    int frameTotal = 0; //单一动作张数
    /**
     * Ticks spent in the current step, compared against frameTotal to detect the step's end.
     */
    int elapsedTicks = 0; //已经过时间
    /**
     * 0 to 3 stand facing a direction and 4 to 7 walk; subtracting 4 turns a walk state into the
     * matching standing state.
     */
    int state = 0; //人物状态
    boolean initialized = false; //是否已经角色选定
    public int playerType = 0; //人物角色类型
    /**
     * Pixels per walk tick along x; diagStep is the y change, so four ticks move 16 px across and
     * 8 px up or down, exactly one staggered column.
     */
    int moveStep = 4; //移动速度
    int diagStep = 2; //移动速度*斜方向
    /**
     * Static, so every instance shares one position, which the static helpers canMoveDir,
     * centerCamera and computeTile read directly.
     */
    public static int posY = 0; //人物Y
    public static int posX = 0; //人物X
    /**
     * Written only by computeTile, which rounds the pixel position to the nearest tile.
     */
    public static int tileX = 0; //人物所在方形地图X
    public static int tileY = 0; //人物所在方形地图Y
    public int frameWidth = 0; //动作框宽度
    public int frameHeight = 0; //动作框高度
    //装备
    public int[] equipIds = new int[3];
    //衣服
    public int clothesId = -1;
    //角色等级
    public int level = 0;
    //基本血量,基本力量
    static int[] baseBloodTable = {150, 130};
    /**
     * The base tables are indexed by playerType, so only types 0 and 1 have entries; growStats
     * treats them as level-0 values.
     */
    static int[] baseEnergyTable = {100, 150};
    //攻击，防御
    static int[] baseAttackTable = {50, 45};
    static int[] baseDefenceTable = {25, 30};
    //基本升级经验
    static int baseUpdateExp = 30;
    //自身
    int blood = 0;
    int maxBlood = 0;
    int energy = 0;
    int maxEnergy = 0;
    int attackBase = 0;
    int totalAttack = 0;
    int defenceBase = 0;
    int totalDefence = 0;
    int expPool = 0;
    /**
     * Experience needed for the next level, set by growStats; addExperience subtracts it from
     * expPool on each level-up.
     */
    int updateExp = 0;
    int money = 0;
    String playerName = new String();
    /**
     * Holds money while the infinite-money cheat is on, so switching the cheat off can restore the
     * real amount.
     */
    int savedMoney = 0;
    public boolean invincible = false;   //是否无敌
    public boolean infiniteMoney = false;   //是否无限金钱
    //图形框定义
    private int[][][] frames;

    /*作弊实现*/
    public final void toggleCheat(int what)
    {
        // Only code 0 is handled. It flips invincible and infiniteMoney each on its own test, so
        // the two stay in step only while nothing else sets them. Turning invincibility off calls
        // growStats, so attackBase returns to the level-table value before recalcStats reapplies
        // equipment.
        switch (what)
        {
                /*无敌*/
            case 0:
                if (!invincible)
                {
                    attackBase = 999;
                    recalcStats();
                    invincible = true;
                }
                else
                {
                    growStats();
                    recalcStats();
                    invincible = false;
                }
                if (!infiniteMoney)
                {
                    infiniteMoney = true;
                    savedMoney = money;
                    money = 10000;
                }
                else
                {
                    infiniteMoney = false;
                    money = savedMoney;
                }
                break;
        }
    }

    /*重新计算属性*/
    public final void recalcStats()
    {
        // Totals start from the base values and add every effect of each of the three equipped
        // items, where effect code 7 adds attack and 8 adds defence. For example, attackBase 50
        // with one {7, 10} effect gives totalAttack 60. Each equipIds entry must be a valid index
        // into GameMenu.items.
        totalDefence = defenceBase;
        totalAttack = attackBase;
        for (int i = 0;i < equipIds.length;i++)
            for (int j = 0;j < GameMenu.items[equipIds[i]].effects.length;j++)
            {
                //物品攻击加成
                if (GameMenu.items[equipIds[i]].effects[j][0] == 7)
                    totalAttack += GameMenu.items[equipIds[i]].effects[j][1];
                //物品防御加成
                else if (GameMenu.items[equipIds[i]].effects[j][0] == 8)
                    totalDefence += GameMenu.items[equipIds[i]].effects[j][1];
            }
        TextUtil.printLine("基本攻击=" + attackBase + "  总攻击=" + totalAttack);
        TextUtil.printLine("基本防御=" + defenceBase + "  总防御=" + totalDefence);
    }

    /*设置服装*/
    public final void setClothes(int id)
    {
        //施放的服装id
        this.clothesId = id;
        try
        {
            TextUtil.printLine("***********换衣服*=" + id);
            // The previous sheet is released before the new one is loaded; if loading throws,
            // sprite stays null and the frame table is still rebuilt below.
            if (sprite != null)
            {
                sprite.release();
                sprite = null;
            }
            sprite = new ImageCache("/act_" + this.clothesId + ".png");
        }
        catch (Exception ex)
        {
            TextUtil.printLine("setclothes error:    ");
        }
        //设置演员框size
        frameWidth = 16;
        frameHeight = 34;
        // Each frames entry is a state: a list of {source x, source y, ticks} cells on the sheet.
        // For ids 0, 2 and 999, the standing states 0 to 3 use the first column of sheet rows 3,
        // 0, 2 and 1, and each walk cycle shows the middle, left, right and middle columns of that
        // row, one tick each. Id 1 gets twenty single-cell states at the origin; any other id
        // keeps the previous frames.
        switch (this.clothesId)
        {
            case 0:
            case 2:
            case 999:
            {
                frames = new int[][][]
                {
                        // 0-3: 静止状态
                        {{0, frameHeight * 3, 1}},
                        {{0, 0, 1}},
                        {{0, frameHeight * 2, 1}},
                        {{0, frameHeight, 1}},
                        // 4-7: 移动动画
                        {{frameWidth, frameHeight * 3, 1}, {0, frameHeight * 3, 1}, {frameWidth * 2, frameHeight * 3, 1}, {frameWidth, frameHeight * 3, 1}},
                        {{frameWidth, 0, 1}, {0, 0, 1}, {frameWidth * 2, 0, 1}, {frameWidth, 0, 1}},
                        {{frameWidth, frameHeight * 2, 1}, {0, frameHeight * 2, 1}, {frameWidth * 2, frameHeight * 2, 1}, {frameWidth, frameHeight * 2, 1}},
                        {{frameWidth, frameHeight, 1}, {0, frameHeight, 1}, {frameWidth * 2, frameHeight, 1}, {frameWidth, frameHeight, 1}},
                };
                break;
            }
            case 1:
            {
                frames = new int[][][]
                {
                        {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}},
                        {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}},
                        {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}},
                        {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}},
                        {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}}, {{0, 0, 1}},
                };
                break;
            }
        }
    }

    public final void clearClothes()
    {
        // Drops the costume sheet; the frames table is kept.
        clothesId = -1;
        TextUtil.printLine("***********衣服null*=");
        if (sprite != null)
        {
            sprite.release();
            sprite = null;
        }
    }

    /*设定角色人物*/
    public final void setPlayerType(int typeId)
    {
        try
        {
            // Order matters: growStats needs playerType and level set, equipment must be assigned
            // before recalcStats, and blood and energy are filled from the maxima growStats just
            // produced. Type 1 does not call setClothes or set money here.
            TextUtil.printLine("playerType=" + typeId);
            //初始化人物id
            this.playerType = typeId;
            //initialize names
            playerName = GameText.characterNames[this.playerType];
            initialized = true;
            //经验池
            expPool = 0;
            //初始等级，0为底层
            level = 0;
            //成长属性，依当前等级重新设置
            growStats();
            //依人物类别来设定人物
            switch (this.playerType)
            {
                case 0:
                    //初始化光身
                    setClothes(999);
                    //初始金钱
                    money = 200;

                    // Item ids index GameMenu.items; recalcStats below adds their attack and
                    // defence effects.
                    equipIds[0] = 17;
                    equipIds[1] = 27;
                    equipIds[2] = 32;
                    break;
                case 1:
                    equipIds[0] = 22;
                    equipIds[1] = 27;
                    equipIds[2] = 32;
                    break;
            }
            growStats();
            //满血力
            blood = maxBlood;
            energy = maxEnergy;
            recalcStats();
            //统计已解锁技能
            updateUnlocks(false, level);
        }
        catch (Exception ex)
        {
            // Any exception, for example a typeId outside characterNames or the base tables, is
            // logged and leaves the player partly set up.
            TextUtil.printLine("Static error:    " + ex.getMessage());
        }

    }

    /**
     * Recomputes the stats from scratch by compounding per-level growth from the level-0 tables.
     * For type 0, level 1 gives blood 150 + 150/247 + 7 = 157, energy 105, attack 52, defence 27
     * and updateExp 30 + 30/40 + 24 = 54; level 2 gives updateExp 54 + 1 + 24 = 79. For type 1,
     * level 1 gives blood 135, energy 156, attack 47 and defence 32.
     */
    private void growStats()
    {
        //初始化参数储存用
        int maxBlood_Base = baseBloodTable[playerType];
        int maxEnergy_ = baseEnergyTable[playerType];
        int AttrackBase_Base = baseAttackTable[playerType];
        int DefenceBase_Base = baseDefenceTable[playerType];
        int UpdateExp_ = baseUpdateExp;
        switch (playerType)
        {
            case 0:
                for (int i = 0;i < level;i++)
                {
                    maxBlood_Base = maxBlood_Base + (maxBlood_Base / 247) + 7;
                    maxEnergy_ = maxEnergy_ + (maxEnergy_ / 225) + 5;
                    AttrackBase_Base = AttrackBase_Base + AttrackBase_Base / 54 + 2;
                    DefenceBase_Base = DefenceBase_Base + DefenceBase_Base / 60 + 2;
                    UpdateExp_ = UpdateExp_ + UpdateExp_ / 40 + 24;
                }
                break;

            case 1:
                for (int i = 0;i < level;i++)
                {
                    maxBlood_Base = maxBlood_Base + (maxBlood_Base / 295) + 5;
                    maxEnergy_ = maxEnergy_ + (maxEnergy_ / 168) + 6;
                    AttrackBase_Base = AttrackBase_Base + AttrackBase_Base / 60 + 2;
                    DefenceBase_Base = DefenceBase_Base + DefenceBase_Base / 55 + 2;
                    UpdateExp_ = UpdateExp_ + UpdateExp_ / 40 + 24;
                }
                break;
        }
        // These log lines run before the new values are assigned, so they print the previous
        // stats.
        TextUtil.printLine("maxblood=" + maxBlood);
        TextUtil.printLine("maxEnergy=" + maxEnergy);
        TextUtil.printLine("attrack_base=" + attackBase);
        TextUtil.printLine("defence_base=" + defenceBase);
        TextUtil.printLine("update_ex=" + updateExp);

        maxBlood = maxBlood_Base;

        maxEnergy = maxEnergy_;

        attackBase = AttrackBase_Base;


        defenceBase = DefenceBase_Base;


        updateExp = UpdateExp_;
    }

    /*移动人物*/
    public final void updateAnimation()
    {
        // Called once per tick. Standing states wait for Game.pendingKind; walking states advance
        // the walk frame, move the position, check for the end of a step and then scroll the
        // camera.
        switch (state)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                //静止状态，等待按键
                if (Game.pendingKind != 0)
                {
                    if (canMoveDir(Game.pendingKind))
                    {
                        //开始向新方向移动
                        state = Game.pendingKind;
                        //计算整个动作的总时长
                        frameTotal = 0;
                        // The step length in ticks is the sum of the new state's frame durations.
                        // frameNo is not reset, so the cycle resumes from the frame where the last
                        // walk stopped.
                        for (int i = 0;i < frames[state].length;i++)
                        {
                            frameTotal += frames[state][i][2];
                        }
                        frameTimer = frames[state][frameNo][2];
                        elapsedTicks = 0;
                        break;
                    }
                    else
                    {
                        //不能移动，只转向
                        state = Game.pendingKind - 4;
                        break;
                    }
                }
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                //4567是移动状态
                frameTimer--;
                // frameTimer counts down the current walk frame; at 0 the next frame loads its own
                // ticks, wrapping after the last frame.
                if (frameTimer == 0)
                {
                    //切换到下一帧
                    frameNo++;
                    if (frameNo == frames[state].length)
                    {
                        frameNo = 0;
                    }
                    frameTimer = frames[state][frameNo][2];
                }

                //人物移动像素
                switch (state)
                {
                    // State 4 goes right and up, 5 left and down, 6 left and up, and 7 right and
                    // down, each 4 px across and 2 px vertically per tick.
                    case 4:
                        posX += moveStep;
                        posY -= diagStep;
                        break;
                    case 5:
                        posX -= moveStep;
                        posY += diagStep;
                        break;
                    case 6:
                        posX -= moveStep;
                        posY -= diagStep;
                        break;
                    case 7:
                        posX += moveStep;
                        posY += diagStep;
                        break;
                }
                elapsedTicks++;

                //一步走完
                if (elapsedTicks >= frameTotal)
                {
                    //触发了所在格子的事件则停止
                    if (interactTile(1))
                    {
                        // An event on the tile stops the walk, leaving the player standing in the
                        // same direction.
                        if (state >= 4)
                            state -= 4;
                    }
                    else
                    {
                        // Otherwise the held key decides. No key stops the walk. A free direction
                        // continues into another step with elapsedTicks reset, recomputing
                        // frameTotal only when it differs from the current walk. A blocked
                        // direction stops the player facing the old direction, not the new one.
                        switch (Game.pendingKind)
                        {
                            case 0: // no keypress
                                if (state >= 4)
                                    state -= 4;
                                break;

                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                if (canMoveDir(Game.pendingKind))
                                {
                                    elapsedTicks = 0;
                                    if (state != Game.pendingKind)
                                    {
                                        state = Game.pendingKind;
                                        frameTotal = 0;
                                        for (int i = 0;i < frames[state].length;i++)
                                        {
                                            frameTotal += frames[state][i][2];
                                        }
                                        frameTimer = frames[state][frameNo][2];
                                    }
                                }
                                else if (state >= 4)
                                    state -= 4;
                                break;
                        }
                    }
                }

                // camera follows the player
                if (Game.cameraX > 0 && posX - Game.cameraX < GameScreen.screenWidth / 3)
                {
                    // The camera keeps the player at least a third of the screen from each side
                    // while it can still scroll. With screenWidth 240, posX 100 and cameraX 40,
                    // posX - cameraX is 60, below 80, so cameraX becomes 20. The right edge pulls
                    // the other way until the view reaches mapWidth * 16.
                    Game.cameraX = posX - GameScreen.screenWidth / 3;
                }
                else if (Game.cameraX + GameScreen.screenWidth < Game.mapWidth * 16 && Game.cameraX < posX + GameScreen.screenWidth / 3 - GameScreen.screenWidth)
                {
                    Game.cameraX = posX + GameScreen.screenWidth / 3 - GameScreen.screenWidth;
                }

                // Vertical scrolling follows the same third-of-screen rule, with the top limit at
                // 8 instead of 0.
                if (Game.cameraY > 8 && posY - Game.cameraY < GameScreen.screenHeight / 3)
                {
                    Game.cameraY = posY - GameScreen.screenHeight / 3;
                }
                else if (Game.cameraY + GameScreen.screenHeight < Game.mapHeight * 16 && Game.cameraY < posY + GameScreen.screenHeight / 3 - GameScreen.screenHeight)
                {
                    Game.cameraY = posY + GameScreen.screenHeight / 3 - GameScreen.screenHeight;
                }
                break;
        }
    }

    public final void drawPlayer()
    {
        // The sheet cell is drawn so its bottom lands at posY + 8, half a tile below the position.
        // With frameHeight 34, posY 64 and cameraY 0, the top is at 38 and the bottom at 72.
        TextUtil.drawSprite(sprite, posX - Game.cameraX, posY + 16 - frameHeight - Game.cameraY - 8,
                frames[state][frameNo][0], frames[state][frameNo][1], frameWidth, frameHeight);
    }

    public final void drawPlayerHalf()
    {
        // Same placement, but only the top frameHeight - 16 rows (18 with the 34-pixel frame) are
        // drawn, cutting off the bottom 16 pixels.
        TextUtil.drawSprite(sprite, posX - Game.cameraX, posY + 16 - frameHeight - Game.cameraY - 8,
                frames[state][frameNo][0], frames[state][frameNo][1], frameWidth, frameHeight - 16);
    }

    //判断能否向该方向移动(碰撞检测)
    private static boolean canMoveDir(int key)
    {
        // Uses truncated tile coordinates, unlike computeTile, which rounds.
        int tempX = posX / 16; // current tile posX
        int tempY = posY / 16; // current tile posY
        boolean flag = false;
        switch (key)
        {
            // Even columns sit half a tile higher, so the neighbour up and right of an even column
            // is (x + 1, y - 1) and of an odd column (x + 1, y). Layer 3 holds 0 for passable
            // tiles and is indexed [x][y]. Upward moves require tempY above 1 on even columns and
            // at least 1 on odd ones.
            case 4:
                // even columns are higher than odd ones
                if (tempX % 2 == 0)
                {
                    if (tempX < Game.tileLayers[3].length - 1 && (tempY > 1 && Game.tileLayers[3][tempX + 1][tempY - 1] == 0))
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }
                else
                {
                    if (tempX < Game.tileLayers[3].length - 1 && (tempY >= 1 && Game.tileLayers[3][tempX + 1][tempY] == 0))
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }


                break;

            // Down and left: (x - 1, y) from an even column, (x - 1, y + 1) from an odd one.
            case 5:
                if (tempX % 2 == 0)
                {
                    if (tempX > 0 && tempY <= Game.tileLayers[3][tempX].length - 1 && Game.tileLayers[3][tempX - 1][tempY] == 0)
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }
                else
                {

                    if (tempX > 0 && tempY < Game.tileLayers[3][tempX].length - 1 && Game.tileLayers[3][tempX - 1][tempY + 1] == 0)
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }
                break;

            // Up and left: (x - 1, y - 1) from an even column, (x - 1, y) from an odd one.
            case 6:
                if (tempX % 2 == 0)
                {
                    if (tempX > 0 && tempY > 1 && Game.tileLayers[3][tempX - 1][tempY - 1] == 0)
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }
                else
                {

                    if (tempX > 0 && tempY >= 1 && Game.tileLayers[3][tempX - 1][tempY] == 0)
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }
                break;

            // Down and right: (x + 1, y) from an even column, (x + 1, y + 1) from an odd one.
            case 7:
                if (tempX % 2 == 0)
                {
                    if (tempX < Game.tileLayers[3].length - 1 && tempY <= Game.tileLayers[3][tempX].length - 1 && Game.tileLayers[3][tempX + 1][tempY] == 0)
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }
                else
                {

                    if (tempX < Game.tileLayers[3].length - 1 && tempY < Game.tileLayers[3][tempX].length - 1 && Game.tileLayers[3][tempX + 1][tempY + 1] == 0)
                    {
                        flag = true;
                    }
                    else
                        flag = false;
                }
                break;
        }
        // Keys outside 4 to 7 reach here with flag still false.
        return flag;
    }

    /*--------------------------------------------------------------------
    统计已达到等级要求的技能数
    flag为false时只统计并返回-1；
    flag为true时，若技能数比之前多，返回最新技能序号，否则返回-1
    ---------------------------------------------------------------------*/
    private int updateUnlocks(boolean flag, int level)
    {
        // A skill counts once its required level, the fourth value of its skillData row, is at
        // most level; the count is stored in GameMenu.skillCounts for this type.
        if (!flag)
        {
            GameMenu.skillCounts[playerType] = 0;
            for (int i = 0;i < GameMenu.skillData[playerType].length;i++)
                if (GameMenu.skillData[playerType][i][3] <= level)
                {
                    GameMenu.skillCounts[playerType]++;
                }
            return -1;
        }
        else
        {
            //先备份
            int temp_flag = GameMenu.skillCounts[playerType];
            GameMenu.skillCounts[playerType] = 0;
            for (int i = 0;i < GameMenu.skillData[playerType].length;i++)
                if (GameMenu.skillData[playerType][i][3] <= level)
                {
                    GameMenu.skillCounts[playerType]++;
                }

            // Returns the new count minus one, the index of the last counted skill; for example, a
            // count rising from 2 to 3 returns 2. That is the newest skill when skillData is
            // ordered by required level.
            if (GameMenu.skillCounts[playerType] > temp_flag) return GameMenu.skillCounts[playerType] - 1;
            else return -1;

        }
    }

    /*增加经验*/
    public final int[] addExperience(int expUp)
    {
        // Several levels can be gained at once, because each pass subtracts the current threshold
        // and growStats raises it. Type 0 at level 0 gaining 100 drops to 70 at level 1 (threshold
        // 54), then to 16 at level 2 (threshold 79).
        expPool += expUp;
        // Element 0 is 1 if any level was gained; element 1 is the newest unlocked skill index or
        // -1.
        int[] returnData = new int[2];
        returnData[0] = 0;
        returnData[1] = -1;
        int levelUps = 0;
        while (expPool >= updateExp)
        {
            expPool -= updateExp;
            // level up!
            level++;
            growStats();
            levelUps++;
        }

        if (levelUps > 0)
        {
            returnData[0] = 1;
            //升级后回满血力
            blood = maxBlood;
            energy = maxEnergy;
            recalcStats();
            //新技能评估
            returnData[1] = updateUnlocks(true, level);
        }
        return returnData;
    }

    public final void loadState(int type, int loadLevel, int loadBlood, int loadClothes, int loadEnergy, int loadExp, int loadItem1, int loadItem2, int loadItem3)
    {
        try
        {
            // initialize
            playerType = type;
            initialized = true;
            playerName = GameText.characterNames[playerType];

            // set level before maxblood max energy
            // grow stats up to equivalent level
            level = loadLevel;
            // growStats must run after level is set so the maxima and thresholds match the saved
            // level; the saved blood and energy are then used as stored, without capping.
            growStats();
            updateUnlocks(false, loadLevel);
            // restore attributes
            blood = loadBlood;
            clothesId = loadClothes;
            energy = loadEnergy;
            expPool = Math.max(loadExp, 0);
            equipIds[0] = loadItem1;
            equipIds[1] = loadItem2;
            equipIds[2] = loadItem3;

            // Only type 0 reloads a costume sheet and frame table; for type 1, the id is only
            // recorded.
            if (playerType == 0)
                setClothes(loadClothes);
            recalcStats();

        }
        catch (Exception ex)
        {
            // Any exception is logged, and the player may be left partly restored.
            TextUtil.printLine("setclothes error:    ");
        }
    }

    public final void setPosition(int row, int col)
    {
        // The first argument is scaled into posX and the second into posY, with odd first
        // arguments shifted down half a tile: (3, 5) gives posX 48 and posY 88. State 3 leaves the
        // player standing in the facing of walk state 7.
        posX = row * 16;
        // odd columns are offset by half a tile
        posY = col * 16 + (row % 2 * 8);
        state = 3;
    }

    // center on player then limit camera to the map bounds
    public static void centerCamera()
    {
        // Clamps to [0, mapWidth * 16 - screenWidth] horizontally and [8, mapHeight * 16 -
        // screenHeight] vertically. A 20-column map is 320 px, so with screenWidth 240 and posX
        // 300, the centred 180 is clamped to 80.
        Game.cameraX = posX - GameScreen.screenWidth / 2;
        Game.cameraY = posY - GameScreen.screenHeight / 2;
        // horizontal
        if (Game.cameraX > (Game.mapWidth * 16) - GameScreen.screenWidth)
        {
            Game.cameraX = (Game.mapWidth * 16) - GameScreen.screenWidth;
        }
        else if (Game.cameraX < 0)
        {
            Game.cameraX = 0;
        }
        // vertical
        if (Game.cameraY > (Game.mapHeight * 16) - GameScreen.screenHeight)
        {
            Game.cameraY = (Game.mapHeight * 16) - GameScreen.screenHeight;
        }
        else if (Game.cameraY < 8)
        {
            Game.cameraY = 8;
        }
    }

    /**
     * Computes the tile the player stands on into tileX and tileY
     */
    public static void computeTile()
    {
        // Compute for position tile x
        int TempX = posX / 16;

        // Rounds to the nearest tile: posX 60 is 3 remainder 12, so column 4; for that even
        // column, posY 90 is 5 remainder 10, so row 6. The column parity is applied before the row
        // division, undoing the offset that setPosition adds.
        if (posX % 16 > 7)   // Map len per is 16 pixel
        {
            TempX++;
        }
        // tile y, odd columns are offset by half a tile
        int TempY = (posY - ((TempX % 2) * 8)) / 16;

        if ((posY - ((TempX % 2) * 8)) % 16 > 7)
        {
            TempY++;
        }
        tileX = TempX;
        tileY = TempY;
    }

    public final boolean interactTile(int kind)
    {
        // no move/interaction if map is busy executing script events
        if (Game.sceneData.busy)
        {
            // While a scene script is running, no event can start and the walk is not interrupted.
            return false;
        }
        // tile in front of player that can be interacted with
        int[] maybeTiles = new int[2];
        computeTile();

        // The front tile depends on facing and column parity, as in canMoveDir, and is clamped to
        // the map; states 4 to 7 match no case and leave it at (0, 0).
        switch (state)
        {
            case 0:
                // tile position parity determines which is tile in front
                if (tileX % 2 == 0)
                {
                    maybeTiles[0] = Math.min(tileX + 1, Game.mapWidth - 1);
                    maybeTiles[1] = Math.max(tileY - 1, 0);
                }
                else
                {
                    maybeTiles[0] = Math.min(tileX + 1, Game.mapWidth - 1);
                    maybeTiles[1] = Math.max(tileY, 0);
                }
                break;
            case 1:
                if (tileX % 2 == 0)
                {
                    maybeTiles[0] = Math.max(tileX - 1, 0);
                    maybeTiles[1] = Math.min(tileY, Game.mapHeight - 1);
                }
                else
                {
                    maybeTiles[0] = Math.max(tileX - 1, 0);
                    maybeTiles[1] = Math.min(tileY + 1, Game.mapHeight - 1);
                }
                break;
            case 2:
                if (tileX % 2 == 0)
                {
                    maybeTiles[0] = Math.max(tileX - 1, 0);
                    maybeTiles[1] = Math.max(tileY - 1, 0);
                }
                else
                {
                    maybeTiles[0] = Math.max(tileX - 1, 0);
                    maybeTiles[1] = Math.max(tileY, 0);
                }
                break;
            case 3:
                if (tileX % 2 == 0)
                {
                    maybeTiles[0] = Math.min(Game.mapWidth - 1, tileX + 1);
                    maybeTiles[1] = Math.min(Game.mapHeight - 1, tileY);
                }
                else
                {
                    maybeTiles[0] = Math.min(Game.mapWidth - 1, tileX + 1);
                    maybeTiles[1] = Math.min(Game.mapHeight - 1, tileY + 1);
                }
                break;
        }

        // check events in current player tile and the tile in front
        if (tileX > -1 && tileY > -1 && tileX < Game.mapWidth && tileY < Game.mapHeight)
        {
            // Layer 4 holds event numbers, 0 meaning none and n meaning event n - 1. When both
            // tiles have one, the larger number is used.
            if (Game.tileLayers[4][tileX][tileY] > 0 || Game.tileLayers[4][maybeTiles[0]][maybeTiles[1]] > 0)
            {
                int e_n = Math.max(Game.tileLayers[4][tileX][tileY], Game.tileLayers[4][maybeTiles[0]][maybeTiles[1]]);
                // eventStates holds -1 for an event that is off on this map, otherwise the index
                // of its current step in eventTable.
                if (Game.sceneData.eventStates[Game.sceneData.currentMap][e_n - 1] > -1)
                {
                    // the event's current step must match the interaction kind
                    if (Game.sceneData.eventTable[e_n - 1][Game.sceneData.eventStates[Game.sceneData.currentMap][e_n - 1]][0] == kind)
                    {
                        // Kinds 0 and 2 queue the chosen event. Kind 1 queues only an event on the
                        // player's own tile, yet the method returns true once the kind matches,
                        // even if nothing was queued.
                        switch (kind)
                        {
                            case 0:
                            case 2:
                            {
                                Game.sceneData.queueEvent(e_n - 1);
                                break;
                            }
                            case 1:
                            {
                                // only the tile the player stands on
                                if (Game.tileLayers[4][tileX][tileY] > 0)
                                {
                                    Game.sceneData.queueEvent(Game.tileLayers[4][tileX][tileY] - 1);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /*现有血量*/
    public final boolean addBlood(int bloodUp)
    {
        // fully healed ... no heal
        if (bloodUp > 0 && blood == maxBlood) return false;
        else
        {
            // make sure blood cannot exceed maxblood value;
            blood = Math.min(blood + bloodUp, maxBlood);
            // cannot go negative too
            blood = Math.max(blood, 0);
            // Returns false only for healing at full health. Damage always applies, clamped
            // between 0 and maxBlood: blood 140 of 150 plus 20 gives 150.
            return true;
        }
    }

    /*现有energy*/
    public final boolean addEnergy(int energyUp)
    {
        // full ...  no change
        if (energyUp > 0 && energy == maxEnergy) return false;
        else
        {
            // make sure energy cannot exceed maxEnergy value;
            energy = Math.min(energy + energyUp, maxEnergy);
            // As addBlood, but the result has no lower bound at 0.
            return true;
        }
    }

    /*增加money*/
    public final void addMoney(int moneyUp)
    {
        // Capped at 99999; negative amounts are added unchecked.
        money = Math.min(money + moneyUp, 99999);
    }
}
