// ============================================================
// Enemy unit in a fight.
//
// Each enemy keeps the frame tables for its current state, an
// optional special-effect image for the big attacks and a small
// sprite used for the overlay effect drawn on top of it.
// States: 0 = idle, 1 = hurt, 2 = dying, 3..11 = attacks.
// ============================================================
public final class FightEnemy extends MovableSprite {
    /**
     * Indexed as statTable[row][type], and this class reads only row 0 for starting hit points and
     * row 1 for attack. For example, type 1 starts with 82 hit points and attacks with 67, and
     * type 5 starts with 1500 and attacks with 170.
     */
    static int[][] statTable;   // Enemy stats per type: [0] = starting hit points, [1] = attack
    /**
     * Created only by storePosition in states 3, 8 and 9, and released at the start of every
     * storePosition call. It therefore holds an image only while one of those attacks runs, and
     * drawSpecial relies on it being set in exactly those states.
     */
    public ImageCache effect;    // Special-effect image for states 3, 8 and 9

    // Anchor offset subtracted from the frame x/y of type 0
    public static int anchorX = 13;
    /**
     * Both anchors are static initializers declared above the static block, and Java runs them in
     * textual order. They are therefore already 13 and 20 when the type 0 frames are built, so the
     * first idle row becomes {-13, -20, 0, 0, 22, 21, 2}.
     */
    public static int anchorY = 20;

    /**
     * Frame tables: [type][animation][frame][7].
     * Each frame row starts with an x/y offset that offsetFrames shifts to the
     * unit's screen position; the remaining values are copied unchanged.
     */
    public static int[][][][] frames;
    // Layered frames of type 5, used in place of frames
    public static int[][][][] skillFrames;
    /**
     * specialA holds nine rows and specialB eight, each seven values wide like the frames rows.
     * State 8 places specialA at the chosen target, while state 9 always places specialB at
     * selectPositions[0].
     */
    public static int[][] specialA, specialB;  // Effect frames of states 8 and 9

    /**
     * Both are fresh arrays built by offsetFrames, so the shared static tables are never shifted
     * in place. currentFrames carries the body frames of the non-layered states, and effectFrames
     * carries whatever drawSpecial paints on top of the body.
     */
    int[][] currentFrames, effectFrames;  // Cached current animation frame set
    /**
     * Filled for type 5 in states 0, 1 and 2, and for states 8 and 9 of any type, in place of
     * currentFrames. update then passes it to the DrawMulti overload that takes a 3D table.
     */
    int[][][] skillFrameSet;  // Layered animation frames (3D array)
    /**
     * Draws only the effect layer in drawSpecial, while the body is drawn through this object's
     * inherited DrawMulti. storePosition restarts it together with this object on every state
     * change.
     */
    FrameAnimation renderer;
    /**
     * Drawn only while its isRun flag is set. setPosition prepares it, and update stops it once
     * drawNumber returns more than 1.
     */
    DigitSprite effectSprite; // Overlay sprite drawn on top of the enemy
    /**
     * Changed only through storePosition, which refuses every change once the value is 2.
     */
    int state;       // 0 = idle, 1 = hurt, 2 = dying, 3..11 = attacks
    /**
     * Set to true only after the constructor's lookups succeed, and cleared by deactivate when the
     * dying animation ends. update and drawSpecial return at once while it is false.
     */
    boolean active;      // False once the dying animation has finished
    /**
     * Selects the column of statTable and the entry of frames and Fight.enemyImages. Type 5 is the
     * one type whose idle, hurt and dying frames come from skillFrames.
     */
    public int type;     // Enemy type, index into the stat and frame tables
    /**
     * This class sets it only at construction, from statTable[0][type]. The hurt branch of update
     * reads it to choose idle (above zero) or dying (zero or below).
     */
    public int power;    // Hit points
    /**
     * Used as the row of Fight.arrowPositions for the body frames in every state except 6, which
     * places the body at the target.
     */
    public int slot;    // Position slot (index into Fight.arrowPositions)
    /**
     * Set outside update; update flips its sign on each call and clears it on the sixth nonzero
     * call. For example, 3 turns into -3, 3, -3, 3, -3 over five calls and into 0 on the sixth,
     * with shakeTimer back at 0.
     */
    public int shake;    // Shake offset, negated every update
    /**
     * Counts consecutive update calls made while shake is nonzero.
     */
    public int shakeTimer; // Shake duration frame count
    /**
     * Overwritten each time an attack lands. In state 9 it ends up holding the damage dealt to the
     * last player hit by the loop.
     */
    public int damage;  // Damage dealt by the current attack
    /**
     * Guards each attack so its damage is applied once, even if update runs several times while
     * index sits on the hit frame. The idle branch of update clears it, so the next attack can
     * land.
     */
    public boolean hasHit; // Damage of the current attack has been applied
    /**
     * Must stay within 0..2, the row count of frameOffsets, because update indexes that table with
     * it while the overlay runs.
     */
    int facing; // Row of frameOffsets used for the overlay sprite

    /**
     * If a table lookup throws, the error is printed and active stays false, so update and
     * drawSpecial do nothing for this enemy. storePosition(0, 0) runs with state already 0 and
     * loads the idle frames at arrowPositions[slot].
     */
    public FightEnemy(int type, int index, int slot) {
        // The helpers and every field get defaults before the try block, so a failed lookup still
        // leaves a fully formed but inactive object.
        effectSprite = new DigitSprite();
        renderer = new FrameAnimation();
        state = 0; /* idle */
        active = false;
        this.type = 0;
        this.power = 0;
        this.slot = 0;
        this.shake = 0;
        this.shakeTimer = 0;
        this.damage = 0;
        this.hasHit = false;
        this.facing = 0;
        try {
            // The arguments are assigned only inside the try block, after the defaults; the index
            // parameter is not stored.
            this.type = type;
            this.slot = slot;
            // type must index both statTable[0] (11 entries) and frames (7 entries). Otherwise a
            // throw here or in storePosition below is caught and printed. For example, type 6
            // starts with 191 hit points.
            power = statTable[0][this.type];
            // state is still 0 here, so the dying guard in storePosition does not stop the call,
            // and the idle frames are loaded. targetIndex 0 is not read in state 0.
            storePosition(0, 0);
            // Reached only if both lookups above succeeded.
            active = true;
        } catch (Exception e) {
            // Only this line is printed, not the exception itself.
            System.out.println("FightEnemy  Init() ERROR:");
        }
    }

    // ----------------------------------------------------------
    // Releases the effect image and all frame data
    // ----------------------------------------------------------
    public final void release() {
        // The image is released through ImageCache before the reference is dropped.
        if (effect != null) {
            effect.release();
            effect = null;
        }
        // After this call renderer is null, so a later storePosition would throw on
        // renderer.run(). release therefore belongs after the enemy's last state change, while
        // update and drawSpecial catch and print such errors.
        currentFrames = null;
        effectFrames = null;
        skillFrameSet = null;
        renderer = null;
        effectSprite = null;
    }

    // ----------------------------------------------------------
    // Copies a frame table, shifting each frame's x/y by offset
    // ----------------------------------------------------------
    private static int[][] offsetFrames(int[][] frames, int[] offset) {
        // Every output row is exactly seven wide whatever the input width, so each input row needs
        // at least seven values. All rows in frames, specialA and specialB have seven.
        int[][] result = new int[frames.length][7];
        for (int row = 0; row < result.length; row++) {
            // Only x and y are shifted. For example, the type 0 idle row {-13, -20, 0, 0, 22, 21,
            // 2} with an offset of {100, 80} becomes {87, 60, 0, 0, 22, 21, 2}.
            result[row][0] = frames[row][0] + offset[0];
            result[row][1] = frames[row][1] + offset[1];
            // Columns 2..6 are copied unchanged, so the source table stays untouched and can be
            // shifted again for another slot.
            for (int col = 2; col < result[row].length; col++) {
                result[row][col] = frames[row][col];
            }
        }
        // An empty frame table gives an empty result without reading offset.
        return result;
    }

    // ----------------------------------------------------------
    // storePosition(state, targetIdx) — switches state and loads
    // the frames for it
    // ----------------------------------------------------------
    public final void storePosition(int newState, int targetIndex) {
        // Release previous effect
        if (effect != null) {
            // Runs before the dying check, so even a refused call drops the effect image.
            effect.release();
            effect = null;
        }
        // State 2 (dying) cannot be overridden
        if (state == 2) return;

        // The dying guard just above means that once state is 2, no later call can change it. This
        // includes the storePosition(0, ...) at the end of an attack; only deactivate ends the
        // dying state.
        state = newState;
        renderer.run(); // reset frame index
        // renderer drives the effect layer and this object the body, so both are restarted before
        // the new tables are read by update and drawSpecial.
        run();

        // Any newState outside 0..11 matches no case, so state changes but the previous frame
        // tables are kept.
        switch (state) {
            case 0: // idle; type 5 uses the layered frames
                // Type 5 has an empty entry in frames, so its idle, hurt and dying frames come
                // from skillFrames[0], [2] and [3]. States 8 and 9 read skillFrames[1] for every
                // type.
                if (type != 5) {
                    // Body frames sit at the enemy's own slot, arrowPositions[slot]. Attack
                    // effect frames sit at selectPositions[targetIndex], so targetIndex must be a
                    // valid slot in every attack state.
                    currentFrames = offsetFrames(frames[type][0], Fight.arrowPositions[slot]);
                } else {
                    // offsetFrames3D belongs to SkillController and receives the layered set plus
                    // the same slot position used for the 2D tables.
                    skillFrameSet = SkillController.offsetFrames3D(skillFrames[0], Fight.arrowPositions[slot]);
                }
                break;
            case 1: /* hurt */
                if (type != 5) {
                    currentFrames = offsetFrames(frames[type][1], Fight.arrowPositions[slot]);
                } else {
                    skillFrameSet = SkillController.offsetFrames3D(skillFrames[2], Fight.arrowPositions[slot]);
                }
                break;
            // Once state is 2 here, the guard at the top refuses every further call.
            case 2: /* dying */
                if (type != 5) {
                    currentFrames = offsetFrames(frames[type][2], Fight.arrowPositions[slot]);
                } else {
                    skillFrameSet = SkillController.offsetFrames3D(skillFrames[3], Fight.arrowPositions[slot]);
                }
                break;
            // The body uses animation 3 at the enemy's slot and the effect uses animation 4 at the
            // target. The Special0 image is what drawSpecial paints these effect frames with.
            case 3: /* attack with the Special0 effect image */
                currentFrames = offsetFrames(frames[type][3], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(frames[type][4], Fight.selectPositions[targetIndex]);
                if (effect != null) {
                    effect.release();
                    effect = null;
                }
                effect = new ImageCache("/Special0.png");
                break;
            // States 4, 5 and 7 load the same tables as state 3 but no image. They differ from
            // each other only in the frame on which update applies damage, and drawSpecial paints
            // their effect frames with the enemy image.
            case 4:
                currentFrames = offsetFrames(frames[type][3], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(frames[type][4], Fight.selectPositions[targetIndex]);
                break;
            case 5:
                currentFrames = offsetFrames(frames[type][3], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(frames[type][4], Fight.selectPositions[targetIndex]);
                break;
            // Both body and effect frames are shifted to selectPositions[targetIndex], so the body
            // is drawn at the target rather than at its slot.
            case 6: /* body frames placed at the target */
                currentFrames = offsetFrames(frames[type][3], Fight.selectPositions[targetIndex]);
                effectFrames = offsetFrames(frames[type][4], Fight.selectPositions[targetIndex]);
                break;
            case 7:
                currentFrames = offsetFrames(frames[type][3], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(frames[type][4], Fight.selectPositions[targetIndex]);
                break;
            // Ignores type: the body comes from skillFrames[1] and the effect from specialA at the
            // target, painted with /Special5d.png.
            case 8: /* layered attack on one target */
                skillFrameSet = SkillController.offsetFrames3D(skillFrames[1], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(specialA, Fight.selectPositions[targetIndex]);
                if (effect != null) {
                    effect.release();
                    effect = null;
                }
                effect = new ImageCache("/Special5d.png");
                break;
            // The effect position is fixed at selectPositions[0] whatever targetIndex is, matching
            // update, which hits every player in this state.
            case 9: /* layered attack on all players */
                skillFrameSet = SkillController.offsetFrames3D(skillFrames[1], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(specialB, Fight.selectPositions[0]);
                if (effect != null) {
                    effect.release();
                    effect = null;
                }
                effect = new ImageCache("/Special5q.png");
                break;
            // States 10 and 11 read animation 5, and among the frames entries only type 6 has one.
            // Every other type with 2D frames stops at animation 4.
            case 10:
                currentFrames = offsetFrames(frames[type][3], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(frames[type][5], Fight.selectPositions[targetIndex]);
                break;
            // Differs from state 10 only in using animation 4 for the body. The one-third raise is
            // applied in update, not here.
            case 11: /* stronger attack, damage raised by a third */
                currentFrames = offsetFrames(frames[type][4], Fight.arrowPositions[slot]);
                effectFrames = offsetFrames(frames[type][5], Fight.selectPositions[targetIndex]);
                break;
        }
    }

    // ----------------------------------------------------------
    // Called when the dying animation has finished
    // ----------------------------------------------------------
    private void deactivate() {
        // Called only from the dying branch of update. Because storePosition leaves state at 2,
        // the enemy stays inactive for good.
        active = false;
    }

    // ----------------------------------------------------------
    // Main update loop: draws the current animation and applies
    // the damage of an attack. Returns 2 after the hurt animation,
    // 3 after an attack, otherwise 0.
    // ----------------------------------------------------------
    public final int update(Player2[] players, int targetIndex, SkillController[] skills) {
        // Stays 0 unless an animation finishes on this call. It becomes 2 after a hurt animation,
        // whether the enemy returns to idle or starts dying, and 3 after any attack.
        int result = 0;

        // An inactive enemy does not even advance its shake.
        if (!active) return result;

        // Everything, including the damage calls on players and skills, runs inside the try block.
        // A bad index therefore prints state and a stack trace instead of escaping.
        try {
            // Shake calculation
            shake = -shake;
            // The sign flips before the test, so a nonzero shake alternates on every call.
            if (shake != 0) {
                shakeTimer++;
                // Above 5 consecutive nonzero calls the shake stops and the count starts over.
                if (shakeTimer > 5) {
                    shake = 0;
                    shakeTimer = 0;
                }
            } else {
                // A zero shake keeps the timer at 0, so a new shake always gets its full run.
                shakeTimer = 0;
            }

            switch (state) {
                // Clearing hasHit in idle is what re-arms the hit guard after storePosition(0,
                // ...) ends an attack.
                case 0: // idle loop
                    if (type != 5) {
                        DrawMulti(Fight.enemyImages[type], currentFrames);
                    } else {
                        // Type 5 passes its layered set to the 3D DrawMulti overload, and the
                        // other branch passes a 2D table.
                        DrawMulti(Fight.enemyImages[type], skillFrameSet);
                    }
                    hasHit = false;
                    break;

                case 1: // hurt → idle, or dying when no hit points are left
                    // The branches differ only in passing currentFrames or skillFrameSet. Any
                    // positive DrawMulti return counts as the end of the hurt animation.
                    if (type == 5) {
                        if (DrawMulti(Fight.enemyImages[type], skillFrameSet) > 0) {
                            // Power above zero returns to idle and zero or below starts dying.
                            // result is 2 either way, so the caller learns that the hurt animation
                            // ended.
                            if (power > 0) {
                                storePosition(0, targetIndex);
                                result = 2;
                            } else {
                                result = 2;
                                storePosition(2, targetIndex);
                            }
                        }
                    } else {
                        if (DrawMulti(Fight.enemyImages[type], currentFrames) > 0) {
                            if (power > 0) {
                                storePosition(0, targetIndex);
                                result = 2;
                            } else {
                                result = 2;
                                storePosition(2, targetIndex);
                            }
                        }
                    }
                    break;

                // result stays 0 here, so the caller sees the end of dying only through active
                // turning false.
                case 2: // dying → inactive
                    if (type == 5) {
                        if (DrawMulti(Fight.enemyImages[type], skillFrameSet) > 0) {
                            result = 0;
                            deactivate();
                        }
                    } else {
                        if (DrawMulti(Fight.enemyImages[type], currentFrames) > 0) {
                            result = 0;
                            deactivate();
                        }
                    }
                    break;

                // The attack ends when DrawMulti returns exactly 1, unlike the > 0 test used by
                // hurt and dying. result 3 tells the caller that this enemy's turn is over.
                case 3: // hits on the fourth frame from the end
                    if (DrawMulti(Fight.enemyImages[type], currentFrames) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    // For type 0 the attack table has seven frames, so damage lands when index is
                    // 3; for type 1, with five frames, it lands at index 1.
                    if (!hasHit && index == currentFrames.length - 4) {
                        hasHit = true;
                        // bonus is always 0 in these calls, and the target's totalDefence is
                        // subtracted inside computeDamage.
                        damage = computeDamage(statTable[1][type], 0, players[targetIndex].totalDefence);
                        // addBlood receives the negated damage. skills is read at the same index
                        // as players, so the two arrays must line up one to one.
                        players[targetIndex].addBlood(-damage);
                        skills[targetIndex].setState(1, 0);
                        // The damage number is placed at the x of the skill's own slot minus 7 and
                        // the y of the target's position minus 50.
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;

                // Same flow as state 3, but the hit frame is fixed at index 1, so the attack table
                // needs at least two frames.
                case 4: // hits on frame 1
                    if (DrawMulti(Fight.enemyImages[type], currentFrames) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == 1) {
                        hasHit = true;
                        damage = computeDamage(statTable[1][type], 0, players[targetIndex].totalDefence);
                        players[targetIndex].addBlood(-damage);
                        skills[targetIndex].setState(1, 0);
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;

                // Hits at index 2, so the body table needs at least three frames.
                case 5: // hits on frame 2
                    if (DrawMulti(Fight.enemyImages[type], currentFrames) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == 2) {
                        damage = computeDamage(statTable[1][type], 0, players[targetIndex].totalDefence);
                        players[targetIndex].addBlood(-damage);
                        hasHit = true;
                        skills[targetIndex].setState(1, 0);
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;

                // Same hit rule as state 3, counted on the body table that storePosition placed at
                // the target.
                case 6: // hits on the fourth frame from the end
                    if (DrawMulti(Fight.enemyImages[type], currentFrames) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == currentFrames.length - 4) {
                        damage = computeDamage(statTable[1][type], 0, players[targetIndex].totalDefence);
                        players[targetIndex].addBlood(-damage);
                        hasHit = true;
                        skills[targetIndex].setState(1, 0);
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;

                // Hits at index 2, like state 5; only the frame numbers in the tables set them
                // apart.
                case 7: // hits on frame 2
                    if (DrawMulti(Fight.enemyImages[type], currentFrames) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == 2) {
                        damage = computeDamage(statTable[1][type], 0, players[targetIndex].totalDefence);
                        players[targetIndex].addBlood(-damage);
                        hasHit = true;
                        skills[targetIndex].setState(1, 0);
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;

                // Counts frames on skillFrameSet. Its six layered frames from skillFrames[1] put
                // the hit at index 2.
                case 8: // layered attack on the target
                    if (DrawMulti(Fight.enemyImages[type], skillFrameSet) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == skillFrameSet.length - 4) {
                        hasHit = true;
                        damage = computeDamage(statTable[1][type], 0, players[targetIndex].totalDefence);
                        players[targetIndex].addBlood(-damage);
                        skills[targetIndex].setState(1, 0);
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;

                // Same hit frame as state 8. Each player that is initialized and not in state 2
                // gets its own damage roll against its own totalDefence.
                case 9: // layered attack on every initialized player that is not in state 2
                    if (DrawMulti(Fight.enemyImages[type], skillFrameSet) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == skillFrameSet.length - 4) {
                        hasHit = true;
                        // players and skills are walked with the same i, so skills needs at least
                        // players.length entries.
                        for (int i = 0; i < players.length; i++) {
                            if (players[i].initialized && players[i].state != 2) {
                                damage = computeDamage(statTable[1][type], 0, players[i].totalDefence);
                                players[i].addBlood(-damage);
                                skills[i].setState(1, 0);
                                skills[i].spawnEffect(damage, 0,
                                        Fight.selectPositions[skills[i].slot][0] - 7,
                                        Fight.selectPositions[i][1] - 50);
                            }
                        }
                    }
                    break;

                // Hits at index 1; the effect layer drawn by drawSpecial comes from animation 5 in
                // this state.
                case 10: // hits on frame 1
                    if (DrawMulti(Fight.enemyImages[type], currentFrames) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == 1) {
                        hasHit = true;
                        damage = computeDamage(statTable[1][type], 0, players[targetIndex].totalDefence);
                        players[targetIndex].addBlood(-damage);
                        skills[targetIndex].setState(1, 0);
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;

                case 11: // hits on frame 1 with attack raised by a third
                    if (DrawMulti(Fight.enemyImages[type], currentFrames) == 1) {
                        result = 3;
                        storePosition(0, targetIndex);
                    }
                    if (!hasHit && index == 1) {
                        hasHit = true;
                        // attack + attack / 3 uses integer division. For example, type 6 attack
                        // 114 becomes 114 + 38 = 152 before defence is taken off.
                        damage = computeDamage(statTable[1][type] + statTable[1][type] / 3,
                                0, players[targetIndex].totalDefence);
                        players[targetIndex].addBlood(-damage);
                        skills[targetIndex].setState(1, 0);
                        skills[targetIndex].spawnEffect(damage, 0,
                                Fight.selectPositions[skills[targetIndex].slot][0] - 7,
                                Fight.selectPositions[targetIndex][1] - 50);
                    }
                    break;
            }

            // Overlay sprite; stopped once it reports more than 1
            if (effectSprite.isRun) {
                // Drawn after the enemy body, with frameOffsets[facing] as its offsets table; the
                // other arguments are passed unchanged.
                int r = effectSprite.drawNumber(Fight.overlay, frameOffsets[facing], 7, 9, 0, -1);
                // Any return above 1 stops the sprite, so it is skipped from the next update on.
                if (r > 1) {
                    effectSprite.stop();
                }
            }

        } catch (Exception e) {
            // Only state and the trace are printed; fields changed before the throw keep their new
            // values.
            System.out.println("FightEnemy  drawSelf() ERROR:");
            System.out.println("myState=" + state);
            e.printStackTrace();
        }

        // Also returned after a caught exception, holding whatever value was set before the throw.
        return result;
    }

    // Offsets for the overlay sprite, indexed by facing
    public static int[][][] frameOffsets = {
            {{0, 60, 40}},
            {{0, 69, 40}},
            {{0, 78, 40}}
    };

    // ----------------------------------------------------------
    // Draws the effect layer of the attack states
    // ----------------------------------------------------------
    public final void drawSpecial() {
        // Called apart from update, which draws only the body. An inactive enemy draws no effect
        // layer.
        if (!active) return;
        try {
            // States 0, 1 and 2 match no case and draw nothing here.
            switch (state) {
                // These are exactly the states in which storePosition created effect, so the image
                // is set whenever these cases run.
                case 3:
                case 8:
                case 9:
                    // drawn with the special-effect image
                    renderer.DrawMulti(effect, effectFrames);
                    break;
                // The remaining attacks take their effect rectangles from the enemy's own sheet in
                // Fight.enemyImages.
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                    // drawn with the enemy image
                    renderer.DrawMulti(Fight.enemyImages[type], effectFrames);
                    break;
            }
        } catch (Exception e) {
            // Same handling as update: the error is printed and drawing simply skips this frame.
            System.out.println("FightEnemy  Special() ERROR:");
            System.out.println("myState=" + state);
            e.printStackTrace();
        }
    }

    /**
     * Sets up the overlay sprite.
     * @param type value passed on to the overlay sprite
     * @param facing row of frameOffsets used while drawing the overlay
     */
    public final void setPosition(int type, int facing, int x, int y) {
        // The type parameter shadows the field, so this.type is unchanged. Only facing is kept
        // here, and x, y and type go to effectSprite.setup.
        this.facing = facing;
        effectSprite.setup(x, y, type);
    }

    // ----------------------------------------------------------
    // Damage calculation with a small random spread
    // ----------------------------------------------------------
    private static int computeDamage(int attack, int bonus, int defence) {
        int amount;
        // Takes half the gap between attack plus bonus and defence. Java division truncates toward
        // zero, so attack 15 against defence 40 gives -25 / 2 = -12, and TextUtil.randomInt(3) + 1
        // is used instead.
        if ((amount = (attack + bonus - defence) / 2) < 1) {
            amount = TextUtil.randomInt(3) + 1;
        }
        int spare = 0;
        // Amounts under 10 give amount / 5 below 2 and get no spread. For example, amount 9
        // returns 9 + 0 + 1 = 10.
        if (amount / 5 < 2) {
            spare = 0;
        } else {
            // The spread is TextUtil.randomInt(amount / 5) minus amount / 10. For example, attack
            // 67 against defence 20 gives amount 23 and a spread of randomInt(4) - 2.
            spare = TextUtil.randomInt(amount / 5) - amount / 10;
        }
        // The trailing + 1 is added on every path.
        return amount + spare + 1;
    }

    static {
        // Stat table: [0] = starting hit points, [1] = attack
        statTable = new int[][]{
                {50, 82, 115, 151, 400, 1500, 191, 180, 1020, 400, 2400},
                {55, 67, 82, 98, 130, 170, 114, 205, 370, 290, 400},
                {15, 19, 23, 27, 50, 80, 31, 130, 140, 190, 200},
                {3, 7, 11, 15, 50, 80, 19, 40, 200, 220, 360},
                {30, 35, 40, 50, 300, 400, 60, 230, 500, 100, 1200},
                {0, 3, 6, 9, 99, 99, 12}
        };

        // === frames[type][animation]: [0] idle, [1] hurt, [2] dying,
        // [3..5] attack body and effect frames
        frames = new int[][][][]{
                // -------- type 0 --------
                {
                        // [0] idle
                        {
                                {0 - anchorX, 0 - anchorY, 0, 0, 22, 21, 2},
                                {0 - anchorX, 1 - anchorY, 0, 0, 22, 21, 2}
                        },
                        // [1] hurt
                        {
                                {0 - anchorX, 2 - anchorY, 22, 0, 22, 22, 1},
                                {2 - anchorX, 2 - anchorY, 22, 0, 22, 22, 1},
                                {0 - anchorX, 2 - anchorY, 22, 0, 22, 22, 1},
                                {2 - anchorX, 2 - anchorY, 22, 0, 22, 22, 1}
                        },
                        // [2] dying
                        {
                                {0, 0, 0, 0, 0, 0, 1},
                                {0 - anchorX, 0 - anchorY, 0, 0, 22, 22, 1},
                                {0 - anchorX, 0, 0, 0, 0, 0, 1},
                                {0 - anchorX, 0 - anchorY, 0, 0, 22, 22, 1},
                                {0, 0, 0, 0, 0, 0, 1},
                                {0 - anchorX, 0 - anchorY, 0, 0, 22, 22, 1}
                        },
                        // [3] attack
                        {
                                {0 - anchorX, 0 - anchorY, 0, 0, 22, 21, 1},
                                {2 - anchorX, 0 - anchorY, 45, 0, 21, 21, 1},
                                {0 - anchorX, 1 - anchorY, 45, 0, 21, 21, 1},
                                {0 - anchorX, 2 - anchorY, 0, 0, 22, 21, 2},
                                {0 - anchorX, 2 - anchorY, 22, 0, 22, 22, 1},
                                {0 - anchorX, 2 - anchorY, 0, 0, 22, 21, 2},
                                {0 - anchorX, 2 - anchorY, 22, 0, 22, 22, 1}
                        },
                        // [4] attack effect
                        {
                                {0, 0, 0, 0, 0, 0, 3},
                                {-11, -17, 0, 0, 20, 19, 1},
                                {-17, -20, 20, 0, 32, 25, 2},
                                {-16, -14, 52, 0, 30, 19, 2},
                                {-17, -15, 82, 0, 29, 21, 2},
                                {-6, -9, 111, 0, 16, 9, 2},
                                {-12, -3, 111, 10, 0, 0, 1}
                        }
                },
                // -------- type 1 --------
                {
                        {{-16, -24, 0, 0, 30, 32, 2},
                                {-16, -23, 30, 0, 30, 31, 2}},
                        {{-18, -24, 0, 0, 30, 32, 1},
                                {-16, -24, 0, 0, 30, 32, 1},
                                {-18, -24, 0, 0, 30, 32, 1},
                                {-16, -24, 0, 0, 30, 32, 1},
                                {-18, -24, 0, 0, 30, 32, 1},
                                {-16, -24, 0, 0, 30, 32, 1},
                                {-18, -24, 0, 0, 30, 32, 1}},
                        {{0, 0, 0, 0, 0, 0, 1},
                                {-16, -24, 0, 0, 30, 32, 2},
                                {0, 0, 0, 0, 0, 0, 1},
                                {-16, -24, 0, 0, 30, 32, 2},
                                {0, 0, 0, 0, 0, 0, 1},
                                {-16, -24, 0, 0, 30, 32, 2}},
                        {{-19, -26, 60, 0, 27, 32, 2},
                                {-3, -17, 87, 0, 27, 30, 2},
                                {-7, -21, 60, 0, 27, 32, 2},
                                {-3, -17, 87, 0, 27, 30, 2},
                                {-7, -21, 60, 0, 27, 32, 2}},
                        {{-18, -20, 114, 0, 29, 28, 2},
                                {-25, -24, 143, 0, 36, 37, 2},
                                {-26, -22, 179, 0, 36, 37, 2},
                                {-23, -13, 215, 0, 36, 27, 2},
                                {0, 0, 0, 0, 0, 0, 2}}
                },
                // -------- type 2 --------
                {
                        {{-23, -34, 28, 0, 42, 36, 1},
                                {-23, -44, 70, 0, 42, 38, 1},
                                {-17, -50, 112, 0, 34, 28, 1},
                                {-23, -40, 70, 0, 42, 38, 1},
                                {-23, -34, 28, 0, 42, 36, 1},
                                {-14, -36, 0, 0, 28, 44, 1}},
                        {{-15, -36, 0, 0, 28, 44, 1},
                                {-13, -36, 0, 0, 28, 44, 1},
                                {-15, -36, 0, 0, 28, 44, 1},
                                {-13, -36, 0, 0, 28, 44, 1}},
                        {{-14, -36, 0, 0, 28, 44, 1},
                                {-13, -36, 0, 0, 0, 0, 1},
                                {-14, -36, 0, 0, 0, 0, 1},
                                {-13, -36, 0, 0, 28, 44, 1},
                                {-14, -36, 0, 0, 0, 0, 1},
                                {-13, -36, 0, 0, 28, 44, 1}},
                        {{5, -40, 112, 0, 34, 28, 1},
                                {22, -39, 28, 0, 42, 36, 1},
                                {-23, -61, 0, 0, 0, 0, 3}},
                        {{0, 0, 0, 0, 0, 0, 1},
                                {0, 0, 0, 0, 0, 0, 1},
                                {-47, -56, 70, 0, 42, 38, 1},
                                {-31, -28, 112, 0, 34, 28, 2}}
                },
                // -------- type 3 --------
                {
                        {{-13, -27, 0, 0, 26, 32, 1},
                                {-13, -27, 26, 0, 26, 32, 1},
                                {-13, -27, 52, 0, 26, 32, 1},
                                {-13, -27, 26, 0, 26, 32, 1}},
                        {{-11, -27, 0, 0, 26, 32, 1},
                                {-13, -27, 0, 0, 26, 32, 1},
                                {-11, -27, 0, 0, 26, 32, 1},
                                {-13, -27, 0, 0, 26, 32, 1}},
                        {{-13, -27, 0, 0, 0, 0, 1},
                                {-13, -27, 0, 0, 26, 32, 1},
                                {-13, -27, 0, 0, 0, 0, 1},
                                {-13, -27, 0, 0, 26, 32, 1}},
                        {{-44, -36, 0, 0, 26, 32, 1},
                                {-51, -36, 78, 0, 33, 32, 1},
                                {-39, -29, 111, 1, 41, 31, 4},
                                {-32, -30, 152, 3, 32, 29, 1}},
                        {{0, 0, 0, 0, 0, 0, 3},
                                {-23, -21, 183, 0, 25, 23, 1},
                                {-22, -21, 208, 0, 25, 23, 1},
                                {-14, -18, 233, 0, 18, 22, 1},
                                {0, 0, 0, 0, 0, 0, 1}}
                },
                // -------- type 4 --------
                {
                        {{-12, -25, 0, 0, 20, 29, 1},
                                {-11, -26, 20, 0, 19, 30, 1},
                                {-11, -27, 39, 0, 19, 31, 1},
                                {-11, -26, 20, 0, 19, 30, 1}},
                        {{-11, -27, 39, 0, 19, 31, 1},
                                {-9, -27, 39, 0, 19, 31, 1},
                                {-11, -27, 39, 0, 19, 31, 1},
                                {-9, -27, 39, 0, 19, 31, 1}},
                        {{0, 0, 0, 0, 0, 0, 1},
                                {-11, -27, 39, 0, 19, 31, 1},
                                {0, 0, 0, 0, 0, 0, 1},
                                {-11, -27, 39, 0, 19, 31, 1}},
                        {{-12, -25, 0, 0, 20, 29, 1},
                                {-10, -32, 58, 0, 18, 33, 2},
                                {0, 0, 0, 0, 0, 0, 3},
                                {0, 0, 0, 0, 0, 0, 3}},
                        {{0, 0, 0, 0, 0, 0, 3},
                                {-29, -29, 76, 0, 26, 33, 2},
                                {-33, -25, 102, 0, 22, 29, 2},
                                {-34, -24, 125, 0, 26, 28, 2}}
                },
                // -------- type 5: uses skillFrames --------
                new int[0][][],
                // -------- type 6 --------
                {
                        {{-16, -26, 0, 0, 27, 32, 1},
                                {-15, -25, 27, 0, 28, 31, 1},
                                {-14, -24, 55, 0, 27, 30, 1},
                                {-15, -25, 27, 0, 28, 31, 1}},
                        {{-14, -26, 0, 0, 27, 32, 1},
                                {-16, -26, 0, 0, 27, 32, 1},
                                {-14, -26, 0, 0, 27, 32, 1},
                                {-16, -26, 0, 0, 27, 32, 1}},
                        {{-16, -26, 0, 0, 0, 0, 1},
                                {-16, -26, 0, 0, 27, 32, 1},
                                {-16, -26, 0, 0, 0, 0, 1},
                                {-16, -26, 0, 0, 27, 32, 1}},
                        {{0, 0, 0, 0, 0, 0, 5},
                                {0, 0, 0, 0, 0, 0, 2}
                        },
                        {{0, 0, 0, 0, 0, 0, 5},
                                {0, 0, 0, 0, 0, 0, 5}
                        },
                        {{0, 0, 0, 0, 0, 0, 2},
                                {-47, -36, 0, 0, 27, 32, 1},
                                {-40, -36, 0, 32, 29, 32, 1},
                                {-55, -42, 29, 31, 36, 38, 1},
                                {-38, -33, 65, 30, 39, 35, 1},
                                {-40, -36, 0, 32, 29, 32, 1},
                                {-55, -42, 29, 31, 36, 38, 1},
                                {-38, -33, 65, 30, 39, 35, 1},
                                {-40, -36, 0, 32, 29, 32, 1}}
                }
        };

        // === Layered frames of type 5: skillFrames[animation][frame][layer]
        skillFrames = new int[][][][]{
                // [0] idle
                {{{-64, -62, 0, 102, 74, 49, 1}, {-55, -38, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-64, -61, 0, 102, 74, 49, 1}, {-55, -37, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-64, -60, 0, 102, 74, 49, 1}, {-55, -36, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-64, -61, 0, 102, 74, 49, 1}, {-55, -37, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-64, -62, 0, 102, 74, 49, 1}, {-55, -38, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}}},
                // [1] attacks (states 8 and 9)
                {{{-64, -62, 0, 102, 74, 49, 1}, {-77, -38, 108, 0, 118, 62}},
                        {{-64, -61, 0, 102, 74, 49, 5}, {-76, -36, 95, 62, 145, 70}},
                        {{-64, -61, 0, 102, 74, 49, 1}, {-76, -36, 95, 62, 145, 70}},
                        {{-64, -61, 0, 102, 74, 49, 1}, {-76, -36, 95, 62, 145, 70}},
                        {{-64, -61, 0, 102, 74, 49, 1}, {-76, -36, 95, 62, 145, 70}},
                        {{-64, -61, 0, 102, 74, 49, 1}, {-76, -36, 95, 62, 145, 70}}},
                // [2] hurt
                {{{-62, -60, 0, 102, 74, 49, 1}, {-55, -36, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-64, -60, 0, 102, 74, 49, 1}, {-55, -36, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-62, -60, 0, 102, 74, 49, 1}, {-55, -36, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-64, -60, 0, 102, 74, 49, 1}, {-55, -36, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}}},
                // [3] dying
                {{{-64, -60, 0, 102, 0, 0, 1}, {-55, -36, 22, 0, 0, 0}, {-77, 2, 0, 40, 0, 0}},
                        {{-64, -60, 0, 102, 74, 49, 1}, {-55, -36, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}},
                        {{-64, -60, 0, 102, 0, 0, 1}, {-55, -36, 22, 0, 0, 0}, {-77, 2, 0, 40, 0, 0}},
                        {{-64, -60, 0, 102, 74, 49, 1}, {-55, -36, 22, 0, 86, 40}, {-77, 2, 0, 40, 95, 22}}}
        };

        // Effect frames of state 8, drawn with /Special5d.png
        specialA = new int[][]{
                {-76, -73, 0, 0, 0, 0, 1},
                {-76, -48, 98, 62, 16, 15, 1},
                {-71, -43, 114, 62, 31, 29, 1},
                {-64, -72, 0, 0, 53, 71, 1},
                {-64, -72, 0, 0, 53, 71, 1},
                {-31, -61, 53, 0, 45, 71, 1},
                {-34, -53, 98, 0, 52, 62, 1},
                {-31, -61, 53, 0, 45, 71, 1},
                {-34, -53, 98, 0, 52, 62, 1}
        };

        // Effect frames of state 9, drawn with /Special5q.png
        specialB = new int[][]{
                {-52, -56, 0, 0, 16, 12, 1},
                {-40, -50, 16, 0, 31, 29, 1},
                {-16, -42, 47, 0, 15, 31, 1},
                {-21, -42, 62, 0, 42, 41, 1},
                {-8, -50, 104, 0, 41, 41, 1},
                {-44, -50, 0, 41, 94, 60, 1},
                {-44, -78, 188, 3, 96, 87, 1},
                {-47, -64, 94, 41, 94, 68, 1}
        };
    }
}
