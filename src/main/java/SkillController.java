/**
 * Runs one fighter's battle actions as a numbered state machine. setState picks a state, builds
 * copies of the static frame tables shifted onto the fighter's, a target's or an ally's screen
 * position, and swaps in the skill images shared through Fight. On each tick, update draws the
 * fighter and applies that state's damage or healing once, at a fixed frame. When the sequence
 * ends it returns to idle and reports a result code, and it also plays numbers queued by
 * spawnEffect in two DigitSprite slots. updateSpecial draws the matching skill overlays on four
 * FrameAnimation cursors. storePosition must be called first, since both drawing methods do
 * nothing while the controller is inactive.
 */
public final class SkillController extends MovableSprite {
    /**
     * Holds the value from the most recent randomDamage call; in states 11 and 14 it ends up
     * holding the damage rolled for the last active enemy in the loop.
     */
    public int damage;
    /**
     * Passed as randomDamage's second argument in states 9, 11, 13 and 14, so it is added straight
     * onto totalAttack before halving; states 3 to 7 and 27 pass 0 instead.
     */
    public int bonus;
    /**
     * Latches once a state's hit has been applied, so the hit lands on a single tick even while
     * the frame index stays on the hit frame for several ticks; state 0 clears it every tick, and
     * the chained states 4 and 7 are entered with it cleared explicitly.
     */
    public boolean struck;
    /**
     * Row of slotOffsets used to draw both number slots; spawnEffect overwrites it, so a number
     * already playing in the other slot switches rows too.
     */
    int effectParam;
    int pendingValue;

    /**
     * Selects the frames built by setState and the branch taken by update and updateSpecial; a
     * state with no case in those switches draws nothing.
     */
    public int state;
    /**
     * False until storePosition runs; while false, update returns 0 and updateSpecial returns at
     * once.
     */
    boolean active;
    /**
     * Also picks Fight.fighterImages, Fight.selectPositions, myPlayers and the GameMenu.skillData
     * row used for heals.
     */
    public int side;
    public int slot;
    /**
     * Fighter frames for the current state, already shifted to screen space by setState; left null
     * for states 8, 15 and any state without a case.
     */
    public int[][] currentFrames;
    /**
     * Aura frames for the first overlay phase of state 11.
     */
    public int[][] rangeFrames;
    /**
     * Main overlay frames. Like animFramesB and animFramesC, it is not cleared by setState, so it
     * keeps the previous skill's frames until a state that uses it rebuilds it.
     */
    public int[][] animFrames;
    public int[][] animFramesB;
    public int[][] animFramesC;
    /**
     * Two number slots, so at most two numbers can play at once.
     */
    DigitSprite[] effects;
    /**
     * Four independent playback cursors over the overlay frames. State 11 uses all four at once,
     * while the other skills use one or two.
     */
    FrameAnimation animPrimary;
    FrameAnimation animSecondary;
    FrameAnimation animTertiary;
    FrameAnimation animQuaternary;
    /**
     * Phase within the two-part overlays of states 9 and 11: 0 plays the first animation and 1 the
     * follow-up; setState resets it to 0.
     */
    public int frameIndex2;
    /**
     * Multi-set overlay frames built with offsetFrames3D, whose rows may hold six or seven ints.
     */
    public int[][][] effectSets;
    /**
     * Second multi-set overlay, drawn on animTertiary in states 10, 12 and 18.
     */
    public int[][][] effectSetsB;

    /**
     * Shared by every instance and only incremented in this class. States 5 and 27 chain a second
     * hit only when it becomes exactly 1, so it must be 0 before the first of those attacks ends.
     */
    public static int hitCount = 0;
    /**
     * offsetX and offsetY are folded into effectFrames when the class initialises; with -21 and
     * -45, the row {0 + offsetX, 37 + offsetY, ...} starts at (-21, -8).
     */
    public static int offsetX = -21;
    public static int offsetY = -45;
    /**
     * Position data handed to DigitSprite.drawNumber; the row is picked by effectParam, so the
     * valid rows are 0 to 2.
     */
    public static int[][][] slotOffsets = {
            {{0, 60, 40}},
            {{0, 69, 40}},
            {{0, 78, 40}}
    };

    /**
     * Indexed as [side][state set][frame]. Side 0 has sets 0 to 2, and side 1 adds set 3. Each
     * row holds seven ints, of which only the first two are shifted by a position.
     */
    public static int[][][][] frameTable = {
            {
                    {{-11, -21, 0, 0, 19, 31, 2}, {-11, -20, 19, 0, 20, 30, 2}, {-12, -19, 39, 0, 22, 29, 2}, {-11, -20, 19, 0, 20, 30, 2}},
                    {{-10, -17, 1, 31, 25, 27, 2}, {-10, -17, 26, 31, 25, 27, 2}, {-10, -17, 1, 31, 25, 27, 2}, {-10, -17, 26, 31, 25, 27, 2}},
                    {{-13, -11, 102, 41, 34, 21, 1}}
            },
            {
                    {{-7, -23, 0, 0, 14, 28, 2}, {-7, -24, 14, 0, 14, 29, 2}, {-7, -25, 28, 0, 14, 30, 2}, {-7, -24, 14, 0, 14, 29, 2}},
                    {{-6, -20, 58, 0, 23, 25, 2}, {-6, -20, 81, 0, 23, 25, 2}, {-6, -20, 58, 0, 23, 25, 2}, {-6, -20, 81, 0, 23, 25, 2}},
                    {{-10, -16, 118, 0, 29, 20, 1}},
                    {{-10, -25, 42, 0, 16, 30, 2}, {-10, -25, 42, 0, 16, 30, 2}, {-10, -25, 42, 0, 16, 30, 2}, {-10, -25, 42, 0, 16, 30, 2}, {-10, -25, 42, 0, 16, 30, 6}}
            }
    };

    /**
     * Played at the target's arrow position for the plain attacks of states 4 and 5; update
     * applies their hit when the frame index reaches 3.
     */
    public static int[][] idleFrames = {{25, -11, 0, 0, 19, 31, 1}, {12, -16, 61, 0, 22, 29, 2}, {-9, -23, 83, 0, 39, 31, 2}, {-3, -20, 71, 31, 31, 28, 2}, {25, -3, 0, 0, 19, 31, 1}};
    /**
     * Attack frames of state 3, placed at the target's arrow position; the hit lands at frame
     * index 2 with doubled attack.
     */
    public static int[][] castFrames = {{6, -21, 198, 29, 25, 32, 3}, {-18, -20, 138, 0, 53, 44, 2}, {2, -20, 191, 0, 45, 29, 3}};
    /**
     * Built once from Fight.selectPositions[0] when the class initialises, so later changes to
     * that position do not move it, and update draws it unshifted in state 8 for either side. If
     * that position were (60, 100), the rows would start at (50, 67) and (60 + 10 - 21, 100 + 24 -
     * 45) = (49, 79).
     */
    public static int[][] spawnFrames = {{Fight.selectPositions[0][0] - 10, Fight.selectPositions[0][1] - 33, 122, 0, 16, 41, 3}, {10 + Fight.selectPositions[0][0] + -21, 24 + Fight.selectPositions[0][1] - 45, 0, 0, 22, 31, 12}};

    /**
     * Twelve one-row sets, except set 9, which holds two. Its second row has only six ints, which
     * offsetFrames3D copies at its own length. Used by states 8 and 10.
     */
    public static int[][][] effectFrames = {
            {{0, 0, 0, 0, 0, 0, 3}},
            {{0 + offsetX, 37 + offsetY, 20, 1, 40, 23, 1}},
            {{3 + offsetX, 38 + offsetY, 22, 24, 32, 16, 1}},
            {{3 + offsetX, 35 + offsetY, 22, 40, 32, 17, 1}},
            {{3 + offsetX, 34 + offsetY, 22, 24, 32, 16, 1}},
            {{3 + offsetX, 32 + offsetY, 22, 40, 32, 17, 1}},
            {{3 + offsetX, 29 + offsetY, 22, 24, 32, 16, 1}},
            {{3 + offsetX, 26 + offsetY, 22, 40, 32, 17, 1}},
            {{3 + offsetX, 12 + offsetY, 0, 74, 32, 26, 1}},
            {{6 + offsetX, 0 + offsetY, 32, 71, 28, 27, 1}, {13 + offsetX, 54 + offsetY, 23, 58, 12, 8}},
            {{8 + offsetX, 20 + offsetY, 0, 30, 22, 44, 3}},
            {{13 + offsetX, 54 + offsetY, 23, 58, 12, 8, 1}}
    };

    /**
     * Fighter frames for states 9 and 11, shifted by the fighter's own select position.
     */
    public static int[][] subFrames = {{-12, -25, 61, 0, 22, 29, 10}, {-29, -27, 83, 0, 39, 31, 4}, {-29, -27, 83, 0, 39, 31, 10}};
    /**
     * Aura overlay played first in states 9 and 11 at the fighter's position; its end moves
     * updateSpecial on to the follow-up phase.
     */
    public static int[][] auraFrames = {{0, 0, 0, 0, 0, 0, 2}, {-22, -40, 0, 0, 40, 40, 2}, {-21, -42, 1, 40, 40, 40, 2}, {-16, -40, 1, 80, 33, 37, 2}, {-13, -35, 1, 117, 24, 21, 2}};
    /**
     * Follow-up overlay of state 9, placed on the target's arrow position and drawn with
     * Fight.eatIcon.
     */
    public static int[][] hitFrames = {{15, -1, 4, 0, 15, 12, 2}, {-12, -28, 0, 12, 27, 31, 3}, {-13, -35, 0, 43, 27, 39, 3}, {-13, -44, 1, 82, 26, 48, 3}, {-10, -45, 3, 133, 22, 48, 3}};
    /**
     * Follow-up overlay of state 11, copied three times for arrow positions 0, 1 and 2, so
     * Fight.arrowPositions needs at least three entries.
     */
    public static int[][] strikeFrames = {{-16, -17, 0, 0, 32, 27, 2}, {-16, -34, 32, 0, 32, 44, 2}, {-16, -45, 64, 0, 32, 55, 2}, {-16, -38, 0, 27, 32, 49, 2}, {-15, -34, 32, 44, 31, 44, 2}, {-13, -19, 64, 55, 27, 30, 2}, {-13, -19, 64, 55, 0, 0, 2}};

    /**
     * Overlay for states 7 and 27 at the target's arrow position.
     */
    public static int[][] burstFrames = {{-5, -142, 113, 0, 14, 15, 2}, {-5, -66, 113, 0, 14, 15, 2}, {-6, -14, 113, 0, 14, 15, 2}, {-10, -9, 127, 0, 22, 18, 2}, {-10, -12, 113, 18, 22, 21, 2}, {-8, -10, 135, 18, 16, 18, 2}, {-6, -4, 135, 36, 12, 6, 2}};
    /**
     * Overlay for state 6 at the target's arrow position.
     */
    public static int[][] chargeFrames = {{-33, -53, 0, 0, 72, 76, 2}, {-28, -35, 72, 0, 47, 42, 2}, {-19, -27, 119, 0, 32, 34, 2}, {-13, -30, 151, 0, 17, 28, 2}, {-32, -49, 168, 0, 57, 64, 2}, {-37, -27, 72, 42, 68, 34, 2}, {-37, -53, 0, 0, 0, 0, 2}};
    /**
     * Fighter frames for state 12, used in place of frameTable.
     */
    public static int[][] shieldFrames = {{-10, -25, 42, 0, 16, 30, 4}, {-7, -23, 0, 0, 14, 28, 18}};
    /**
     * Used by states 12 and 18 at selectPositions[0]. Sets 5 to 10 carry a second six-int row, so
     * only offsetFrames3D may copy them.
     */
    public static int[][][] projectileFrames = {
            {{0, 0, 0, 0, 0, 0, 4}},
            {{-11, -20, 91, 40, 20, 30, 1}},
            {{0, 0, 0, 0, 0, 0, 1}},
            {{-11, -20, 91, 40, 20, 30, 1}},
            {{0, 0, 0, 0, 0, 0, 1}},
            {{-11, -20, 91, 40, 20, 30, 2}, {-20, -6, 0, 0, 32, 23}},
            {{-11, -20, 91, 40, 20, 30, 2}, {-19, -7, 32, 0, 28, 24}},
            {{-11, -20, 91, 40, 20, 30, 2}, {-19, -25, 60, 0, 31, 40}},
            {{-11, -20, 91, 40, 20, 30, 2}, {-20, -41, 0, 40, 32, 56}},
            {{-11, -20, 91, 40, 20, 30, 2}, {-18, -67, 32, 40, 30, 74}},
            {{-11, -20, 91, 40, 20, 30, 2}, {-19, -70, 62, 40, 29, 81}},
            {{-11, -20, 91, 40, 20, 30, 4}}
    };
    /**
     * Same set layout as projectileFrames, but placed at selectPositions[1] and drawn on
     * animTertiary.
     */
    public static int[][][] echoFrames = {
            {{0, 0, 0, 0, 0, 0, 4}},
            {{-7, -23, 91, 12, 14, 28, 1}},
            {{0, 0, 0, 0, 0, 0, 1}},
            {{-7, -23, 91, 12, 14, 28, 1}},
            {{0, 0, 0, 0, 0, 0, 1}},
            {{-7, -23, 91, 12, 14, 28, 2}, {-16, -12, 0, 0, 32, 23}},
            {{-7, -23, 91, 12, 14, 28, 2}, {-15, -13, 32, 0, 28, 24}},
            {{-7, -23, 91, 12, 14, 28, 2}, {-15, -31, 60, 0, 31, 40}},
            {{-7, -23, 91, 12, 14, 28, 2}, {-16, -47, 0, 40, 32, 56}},
            {{-7, -23, 91, 12, 14, 28, 2}, {-14, -73, 32, 40, 30, 74}},
            {{-7, -23, 91, 12, 14, 28, 2}, {-15, -76, 62, 40, 29, 81}},
            {{-7, -23, 91, 12, 14, 28, 4}}
    };

    /**
     * Overlay for state 13 at the target's arrow position.
     */
    public static int[][] dashFrames = {{-10, -17, 0, 0, 21, 22, 3}, {-19, -34, 21, 0, 36, 39, 3}, {-18, -32, 57, 4, 44, 35, 3}, {-6, -24, 0, 22, 12, 15, 3}, {0, 0, 0, 0, 0, 0, 2}};
    /**
     * Overlay for state 14, anchored at arrowPositions[0] whichever enemy is targeted, since that
     * skill hits all active enemies.
     */
    public static int[][] finisherFrames = {{0, 0, 0, 0, 0, 0, 2}, {20, 4, 0, 0, 24, 16, 2}, {4, -15, 0, 16, 34, 32, 2}, {-54, -69, 0, 48, 84, 100, 3}, {-62, -64, 0, 148, 104, 91, 3}, {-62, -62, 0, 239, 110, 87, 2}};

    public int lastSkill;

    /**
     * Builds an inactive controller in state 0 with no frames. currentFrames stays null until
     * storePosition or setState runs, and update and updateSpecial check active before using it.
     */
    public SkillController() {
        this.state = 0;
        this.active = false;
        this.side = 0;
        this.slot = 0;
        this.damage = 0;
        this.bonus = 0;
        this.struck = false;
        this.effectParam = 0;
        this.pendingValue = 0;
        this.frameIndex2 = 0;
        this.lastSkill = -1;
        this.effects = new DigitSprite[2];
        this.effects[0] = new DigitSprite();
        this.effects[1] = new DigitSprite();
        this.animPrimary = new FrameAnimation();
        this.animSecondary = new FrameAnimation();
        this.animTertiary = new FrameAnimation();
        this.animQuaternary = new FrameAnimation();
    }

    /**
     * Binds this controller to side, which must be 0 or 1, then activates it in idle.
     * Until this is called, update and updateSpecial draw nothing.
     */
    public final void storePosition(int side, int slot) {
        this.side = side;
        this.slot = slot;
        this.active = true;
        setState(0, 0);
    }

    /**
     * target is the index used with arrowPositions or selectPositions. struck is not touched
     * here; the state being entered, or state 0, handles it.
     */
    public final void setState(int newState, int target) {
        this.state = newState;
        run();

        // Start all 4 animation timers
        this.animPrimary.run();
        this.animSecondary.run();
        this.animTertiary.run();
        this.animQuaternary.run();

        // Cleared so that states which build no fighter frames (8, 15 and any state without a
        // case) do not keep the previous state's frames.
        this.currentFrames = (int[][]) null;
        // Every state starts its overlay in its first phase.
        this.frameIndex2 = 0;

        // Cases 0 to 2 use the fighter's own position. Cases 3 to 5 place frames on a target, and
        // cases 6 to 14 and 18 add overlays and swap the shared Fight.skillIcon (for 9 and 11,
        // Fight.eatIcon too).
        switch (this.state) {
            case 0:
                // side indexes frameTable, which has only two entries, so it must be 0 or 1.
                this.currentFrames = offsetFrames(frameTable[this.side][0], Fight.selectPositions[this.side]);
                break;
            case 1:
                // The end of this sequence is what update uses to return to idle or, at zero
                // blood, to state 2.
                this.currentFrames = offsetFrames(frameTable[this.side][1], Fight.selectPositions[this.side]);
                break;
            case 2:
                // update has no exit from state 2, so the fighter stays on this set until setState
                // is called from outside.
                this.currentFrames = offsetFrames(frameTable[this.side][2], Fight.selectPositions[this.side]);
                break;
            case 3:
                this.currentFrames = (int[][]) null;
                // Placed at the target's arrow position rather than at the fighter's own.
                this.currentFrames = offsetFrames(castFrames, Fight.arrowPositions[target]);
                break;
            case 4:
            case 5:
                this.currentFrames = (int[][]) null;
                this.currentFrames = offsetFrames(idleFrames, Fight.arrowPositions[target]);
                break;
            case 6:
                // frameTable[side][3] exists only for side 1. On side 0, states 6, 7, 13, 14
                // and 27 throw here, and setState does not catch it.
                this.currentFrames = offsetFrames(frameTable[this.side][3], Fight.selectPositions[this.side]);
                this.animFrames = offsetFrames(chargeFrames, Fight.arrowPositions[target]);

                // Fight.skillIcon is static and shared, so the old image is released and dropped
                // before the new one is loaded; this block repeats in every skill case.
                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/jineng06.png");
                break;
            case 7:
            case 27:
                this.currentFrames = offsetFrames(frameTable[this.side][3], Fight.selectPositions[this.side]);
                // States 7 and 27 share these frames; 27 is the first hit and chains into 7 in
                // update.
                this.animFrames = offsetFrames(burstFrames, Fight.arrowPositions[target]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/czskill23.png");
                break;
            case 8:
                // The effect is placed at the selected ally, not at target. currentFrames stays
                // null because update plays spawnFrames in this state.
                this.effectSets = offsetFrames3D(effectFrames, Fight.selectPositions[Fight.selectedOption]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/jineng01.png");
                break;
            case 9:
                // Fighter frames and aura go on the fighter's own spot and the hit overlay on the
                // target; updateSpecial plays the aura first and then the hit.
                this.currentFrames = offsetFrames(subFrames, Fight.selectPositions[this.side]);
                this.animFrames = offsetFrames(auraFrames, Fight.selectPositions[this.side]);
                this.animFramesB = offsetFrames(hitFrames, Fight.arrowPositions[target]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                // State 9 needs a second shared image for its follow-up overlay, so eatIcon is
                // replaced in the same way.
                if (Fight.eatIcon != null) {
                    Fight.eatIcon.release();
                    Fight.eatIcon = null;
                }

                Fight.skillIcon = new ImageCache("/wtshow.png");
                Fight.eatIcon = new ImageCache("/wtskill2.png");
                break;
            case 10:
                this.currentFrames = offsetFrames(frameTable[this.side][0], Fight.selectPositions[this.side]);
                // Two copies of the same effect at the target: update plays the first to decide
                // when the state ends, and updateSpecial plays the second.
                this.effectSets = offsetFrames3D(effectFrames, Fight.selectPositions[target]);
                this.effectSetsB = offsetFrames3D(effectFrames, Fight.selectPositions[target]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/jineng01.png");
                break;
            case 11:
                this.currentFrames = offsetFrames(subFrames, Fight.selectPositions[this.side]);
                // The aura goes to rangeFrames here, which leaves animFrames to animFramesC free
                // for the three strike overlays.
                this.rangeFrames = offsetFrames(auraFrames, Fight.selectPositions[this.side]);
                this.animFrames = offsetFrames(strikeFrames, Fight.arrowPositions[0]);
                this.animFramesB = offsetFrames(strikeFrames, Fight.arrowPositions[1]);
                this.animFramesC = offsetFrames(strikeFrames, Fight.arrowPositions[2]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                if (Fight.eatIcon != null) {
                    Fight.eatIcon.release();
                    Fight.eatIcon = null;
                }

                Fight.skillIcon = new ImageCache("/wtshow.png");
                Fight.eatIcon = new ImageCache("/wtskill3.png");
                break;
            case 12:
                this.currentFrames = offsetFrames(shieldFrames, Fight.selectPositions[this.side]);
                // Overlays for both party members, whichever ally or target was picked;
                // updateSpecial skips the one whose player is down.
                this.effectSets = offsetFrames3D(projectileFrames, Fight.selectPositions[0]);
                this.effectSetsB = offsetFrames3D(echoFrames, Fight.selectPositions[1]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/jineng04.png");
                break;
            case 13:
                this.currentFrames = offsetFrames(frameTable[this.side][3], Fight.selectPositions[this.side]);
                this.animFrames = offsetFrames(dashFrames, Fight.arrowPositions[target]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/czskill23.png");
                break;
            case 14:
                this.currentFrames = offsetFrames(frameTable[this.side][3], Fight.selectPositions[this.side]);
                this.animFrames = offsetFrames(finisherFrames, Fight.arrowPositions[0]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/czskill3.png");
                break;
            case 15:
                // No frames are built; with currentFrames null and no case in update or
                // updateSpecial, nothing is drawn in this state.
                break;
            case 18:
                // Same overlays as state 12 but with idle fighter frames; update waits on the
                // first overlay, not on the fighter.
                this.currentFrames = offsetFrames(frameTable[this.side][0], Fight.selectPositions[this.side]);
                this.effectSets = offsetFrames3D(projectileFrames, Fight.selectPositions[0]);
                this.effectSetsB = offsetFrames3D(echoFrames, Fight.selectPositions[1]);

                if (Fight.skillIcon != null) {
                    Fight.skillIcon.release();
                    Fight.skillIcon = null;
                }

                Fight.skillIcon = new ImageCache("/jineng04.png");
                break;
        }
    }

    /**
     * Runs one tick. It returns 0 while a sequence plays, 2 when the state-1 sequence ends and 3
     * when a plain attack (3, 4, 5, 27) ends. It returns 8 when a support skill (8, 10, 12, 18)
     * ends and 9 when an attacking skill (6, 7, 9, 11, 13, 14) ends. A DrawMulti return of 1 marks
     * the end of the fighter's sequence. myPlayers, myEnemies and Fight.arrowPositions need
     * entries for side, target and every index below totalEnemies.
     */
    public final int update(Player2[] myPlayers, FightEnemy[] myEnemies, int target, int totalEnemies, Fight fight) {
        int result = 0;

        try {
            if (this.active) {
                switch (this.state) {
                    case 0:
                        // Clearing struck on each idle tick arms the hit of whichever attack state
                        // is entered next.
                        DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames);
                        this.struck = false;
                        break;
                    case 1:
                        // The only state that accepts any positive return rather than exactly 1;
                        // the fighter's blood then picks idle or state 2, and both cases report 2.
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) > 0) {
                            if (myPlayers[this.side].blood > 0) {
                                setState(0, target);
                                result = 2;
                            } else {
                                setState(2, target);
                                result = 2;
                            }
                        }
                        break;
                    case 2:
                        DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames);
                        break;
                    case 3:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            setState(0, target);
                            result = 3;
                        }

                        // The hit lands on frame index 2, and the struck latch keeps it to one
                        // application even if that index lasts several ticks.
                        if (!this.struck && this.index == 2) {
                            this.struck = true;
                            // Attack is doubled here: totalAttack 20 against a stat of 10 gives
                            // randomDamage(40, 0, 10), whose base is 30.
                            this.damage = randomDamage(2 * myPlayers[this.side].totalAttack, 0, FightEnemy.statTable[2][myEnemies[target].type]);
                            // storePosition(1, 0) is called on the enemy before its power drops;
                            // setPosition then receives the damage and a point 7 left of and 60
                            // above the enemy's arrow position.
                            myEnemies[target].storePosition(1, 0);
                            applyDamage(myEnemies, target, this.damage);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                        }
                        break;
                    case 4:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            setState(0, target);
                            result = 3;
                        }

                        // Same hit as state 3, but at frame index 3 and with single attack.
                        if (!this.struck && this.index == 3) {
                            this.struck = true;
                            this.damage = randomDamage(myPlayers[this.side].totalAttack, 0, FightEnemy.statTable[2][myEnemies[target].type]);
                            myEnemies[target].storePosition(1, 0);
                            applyDamage(myEnemies, target, this.damage);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                        }
                        break;
                    case 5:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            hitCount++;

                            // Worked case: hitCount goes from 0 to 1 and the enemy still has power
                            // above 0, so the controller re-enters state 4, whose own hit lands
                            // and whose end returns 3. In any other case this tick returns 3
                            // directly.
                            if (hitCount == 1 && myEnemies[target].power > 0) {
                                TextUtil.printLine("重击");
                                // setState does not touch struck, so it is cleared here; otherwise
                                // state 4's hit would be skipped.
                                this.struck = false;
                                setState(4, target);
                            } else {
                                TextUtil.printLine("击完");
                                setState(0, target);
                                result = 3;
                            }
                        }

                        if (!this.struck && this.index == 3) {
                            this.struck = true;
                            this.damage = randomDamage(myPlayers[this.side].totalAttack, 0, FightEnemy.statTable[2][myEnemies[target].type]);
                            myEnemies[target].storePosition(1, 0);
                            applyDamage(myEnemies, target, this.damage);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                        }
                        break;
                    case 6:
                        // Attacking skills report 9 on completion.
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            setState(0, target);
                            result = 9;
                        }

                        if (!this.struck && this.index == 3) {
                            this.struck = true;
                            myEnemies[target].storePosition(1, 0);
                            this.damage = randomDamage(2 * myPlayers[this.side].totalAttack, 0, FightEnemy.statTable[2][myEnemies[target].type]);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                            applyDamage(myEnemies, target, this.damage);
                        }
                        break;
                    case 7:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            setState(0, target);
                            result = 9;
                        }

                        if (!this.struck && this.index == 3) {
                            this.struck = true;
                            myEnemies[target].storePosition(1, 0);
                            this.damage = randomDamage(myPlayers[this.side].totalAttack, 0, FightEnemy.statTable[2][myEnemies[target].type]);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                            applyDamage(myEnemies, target, this.damage);
                        }
                        break;
                    case 8:
                        // Plays the static spawnFrames rather than currentFrames, which setState
                        // left null for this state.
                        if (DrawMulti(Fight.fighterImages[this.side].image, spawnFrames) == 1) {
                            setState(0, target);
                            // fight.damageDealt[0] is set to 5 when a support skill ends and also
                            // when the area skill of state 11 ends.
                            fight.damageDealt[0] = 5;
                            // Heals the selected ally by a percentage of its maxBlood taken from
                            // GameMenu.skillData[side][0][2]. Multiplying before dividing keeps
                            // the integer result from truncating: 30 * 250 / 100 = 75, whereas 30
                            // / 100 * 250 would give 0.
                            myPlayers[Fight.selectedOption].addBlood(GameMenu.skillData[this.side][0][2] * myPlayers[Fight.selectedOption].maxBlood / 100);
                            result = 8;
                        }
                        break;
                    case 9:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            setState(0, target);
                            result = 9;
                        }

                        if (!this.struck && this.index == 2) {
                            this.struck = true;
                            myEnemies[target].storePosition(1, 0);
                            // bonus is added to the attack here, unlike in states 3 to 7.
                            this.damage = randomDamage(myPlayers[this.side].totalAttack, this.bonus, FightEnemy.statTable[2][myEnemies[target].type]);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                            applyDamage(myEnemies, target, this.damage);
                        }
                        break;
                    case 10:
                        // The fighter is drawn with the image-cache object itself and its return
                        // is ignored; the state ends only when animSecondary finishes effectSets.
                        DrawMulti(Fight.fighterImages[this.side], this.currentFrames);

                        if (this.animSecondary.DrawMulti(Fight.skillIcon, this.effectSets) == 1) {
                            setState(0, target);
                            fight.damageDealt[0] = 5;
                            result = 8;
                        }
                        break;
                    case 11:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            setState(0, target);
                            fight.damageDealt[0] = 5;
                            result = 9;
                        }

                        if (!this.struck && this.index == 2) {
                            this.struck = true;

                            // Hits every active enemy among the first totalEnemies entries at
                            // once, each at its own arrow position, with damage rolled separately
                            // for each enemy.
                            for (int idx = 0; idx < totalEnemies; ++idx) {
                                if (myEnemies[idx].active) {
                                    myEnemies[idx].storePosition(1, 0);
                                    this.damage = randomDamage(myPlayers[this.side].totalAttack, this.bonus, FightEnemy.statTable[2][myEnemies[idx].type]);
                                    myEnemies[idx].setPosition(this.damage, 0, -7 + Fight.arrowPositions[idx][0], -60 + Fight.arrowPositions[idx][1]);
                                    applyDamage(myEnemies, idx, this.damage);
                                }
                            }
                        }
                        break;
                    case 12:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            setState(0, target);
                            fight.damageDealt[0] = 5;

                            // Heals every initialized player with blood left, using the same
                            // skillData percentage as state 8; downed players are skipped.
                            for (int idx = 0; idx < myPlayers.length; ++idx) {
                                if (myPlayers[idx].initialized && myPlayers[idx].blood > 0) {
                                    myPlayers[idx].addBlood(GameMenu.skillData[this.side][0][2] * myPlayers[idx].maxBlood / 100);
                                }
                            }

                            result = 8;
                        }
                        break;
                    case 13:
                        if (DrawMulti(Fight.fighterImages[this.side], this.currentFrames) == 1) {
                            setState(0, target);
                            result = 9;
                        }

                        if (!this.struck && this.index == 3) {
                            this.struck = true;
                            myEnemies[target].storePosition(1, 0);
                            this.damage = randomDamage(myPlayers[this.side].totalAttack, this.bonus, FightEnemy.statTable[2][myEnemies[target].type]);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                            applyDamage(myEnemies, target, this.damage);
                        }
                        break;
                    case 14:
                        if (DrawMulti(Fight.fighterImages[this.side], this.currentFrames) == 1) {
                            setState(0, target);
                            result = 9;
                        }

                        // Area version of state 13's hit: at frame index 3 it strikes every active
                        // enemy.
                        if (!this.struck && this.index == 3) {
                            this.struck = true;

                            for (int idx = 0; idx < totalEnemies; ++idx) {
                                if (myEnemies[idx].active) {
                                    myEnemies[idx].storePosition(1, 0);
                                    this.damage = randomDamage(myPlayers[this.side].totalAttack, this.bonus, FightEnemy.statTable[2][myEnemies[idx].type]);
                                    myEnemies[idx].setPosition(this.damage, 0, -7 + Fight.arrowPositions[idx][0], -60 + Fight.arrowPositions[idx][1]);
                                    applyDamage(myEnemies, idx, this.damage);
                                }
                            }
                        }
                        break;
                    case 18:
                        // As in state 10, completion follows the overlay on animSecondary rather
                        // than the fighter frames.
                        DrawMulti(Fight.fighterImages[this.side], this.currentFrames);

                        if (this.animSecondary.DrawMulti(Fight.skillIcon, this.effectSets) == 1) {
                            setState(0, target);
                            fight.damageDealt[0] = 5;
                            result = 8;
                        }
                        break;
                    case 27:
                        if (DrawMulti(Fight.fighterImages[this.side].image, this.currentFrames) == 1) {
                            hitCount++;

                            // Mirrors state 5 but chains into state 7, so the follow-up's end
                            // reports 9 rather than 3.
                            if (hitCount == 1 && myEnemies[target].power > 0) {
                                TextUtil.printLine("重击");
                                this.struck = false;
                                setState(7, target);
                            } else {
                                TextUtil.printLine("击完");
                                setState(0, target);
                                result = 3;
                            }
                        }

                        if (!this.struck && this.index == 3) {
                            this.struck = true;
                            myEnemies[target].storePosition(1, 0);
                            this.damage = randomDamage(myPlayers[this.side].totalAttack, 0, FightEnemy.statTable[2][myEnemies[target].type]);
                            myEnemies[target].setPosition(this.damage, 0, -7 + Fight.arrowPositions[target][0], -60 + Fight.arrowPositions[target][1]);
                            applyDamage(myEnemies, target, this.damage);
                        }
                        break;
                }

                // Runs after the state branch for every state, including idle, so numbers keep
                // playing after an attack returns to state 0. A slot is stopped once drawNumber
                // returns more than 1, which frees it for spawnEffect.
                for (int idx = 0; idx < this.effects.length; ++idx) {
                    if (this.effects[idx].isRun && this.effects[idx].drawNumber(Fight.overlay, slotOffsets[this.effectParam], 7, 9, 0, -1) > 1) {
                        this.effects[idx].stop();
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("myState=" + this.state);
            System.out.println("F.e=" + TextUtil.errorCount);
            System.out.println("e=" + exception);
        }

        return result;
    }

    /**
     * Draws the skill overlays for the current state using the frames and shared images that
     * setState prepared. States 0 to 5, 15 and any others without a case draw nothing here.
     */
    public final void updateSpecial() {
        try {
            if (!this.active) {
                return;
            }

            switch (this.state) {
                case 2:
                    break;
                case 6:
                case 7:
                case 27:
                    this.animSecondary.DrawMulti(Fight.skillIcon, this.animFrames);
                    break;
                case 8:
                    this.animSecondary.DrawMulti(Fight.skillIcon, this.effectSets);
                    break;
                case 9:
                    // Two phases: first the aura at the fighter; once it reports 1, animSecondary
                    // is restarted and reused for the hit overlay on the target with eatIcon.
                    switch (this.frameIndex2) {
                        case 0:
                            if (this.animSecondary.DrawMulti(Fight.skillIcon, this.animFrames) == 1) {
                                this.frameIndex2 = 1;
                                this.animSecondary.run();
                                return;
                            }
                            break;
                        case 1:
                            this.animSecondary.DrawMulti(Fight.eatIcon, this.animFramesB);
                            break;
                    }
                    break;
                case 10:
                    // Draws the second copy on animTertiary; update plays the first on
                    // animSecondary and ends the state.
                    this.animTertiary.DrawMulti(Fight.skillIcon, this.effectSetsB);
                    break;
                case 11:
                    // The aura plays on animPrimary; when it ends, the other three cursors restart
                    // together so the three strikes on arrow positions 0 to 2 play in step.
                    switch (this.frameIndex2) {
                        case 0:
                            if (this.animPrimary.DrawMulti(Fight.skillIcon, this.rangeFrames) == 1) {
                                this.frameIndex2 = 1;
                                this.animSecondary.run();
                                this.animTertiary.run();
                                this.animQuaternary.run();
                                return;
                            }
                            break;
                        case 1:
                            this.animSecondary.DrawMulti(Fight.eatIcon, this.animFrames);
                            this.animTertiary.DrawMulti(Fight.eatIcon, this.animFramesB);
                            this.animQuaternary.DrawMulti(Fight.eatIcon, this.animFramesC);
                            break;
                    }
                    break;
                case 12:
                    // Uses Game.players rather than the array passed to update, and draws each
                    // party member's overlay only while that player is initialized and alive.
                    if (Game.players[0].initialized && Game.players[0].blood > 0) {
                        this.animSecondary.DrawMulti(Fight.skillIcon, this.effectSets);
                    }

                    if (Game.players[1].initialized && Game.players[1].blood > 0) {
                        this.animTertiary.DrawMulti(Fight.skillIcon, this.effectSetsB);
                        break;
                    } else {
                        return;
                    }

                case 13:
                    this.animSecondary.DrawMulti(Fight.skillIcon, this.animFrames);
                    break;
                case 14:
                    this.animSecondary.DrawMulti(Fight.skillIcon, this.animFrames);
                    break;
                case 18:
                    // Only the second overlay is drawn here; update draws the first on
                    // animSecondary.
                    this.animTertiary.DrawMulti(Fight.skillIcon, this.effectSetsB);
                    return;
                default:
                    return;
            }
        } catch (Exception exception) {
            System.out.println("Special() myState=" + this.state);
        }
    }

    // Copies the frames, shifting their x/y columns by the given position.
    private static int[][] offsetFrames(int[][] frames, int[] offsets) {
        // Every source row needs at least seven ints and offsets at least two, and any extra
        // columns are dropped. Example: {-11, -21, 0, 0, 19, 31, 2} with position (60, 100)
        // becomes {49, 79, 0, 0, 19, 31, 2}. On an exception, the rows not yet filled stay zero
        // and the array is still returned.
        int[][] result = new int[frames.length][7];

        try {
            for (int frame = 0; frame < frames.length; ++frame) {
                for (int index = 0; index < 7; ++index) {
                    if (index < 2) {
                        result[frame][index] = frames[frame][index] + offsets[index];
                    } else {
                        result[frame][index] = frames[frame][index];
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("absolutSpace() ERROR:");
        }

        return result;
    }

    /**
     * Makes a deep copy like offsetFrames, but each set and row keeps its own length, so the
     * six-int rows of effectFrames, projectileFrames and echoFrames are preserved and only the
     * first two entries of each row are shifted. The source arrays are never written. On an
     * exception, the message is printed and the partly built result, possibly with null sets, is
     * returned.
     */
    public static int[][][] offsetFrames3D(int[][][] frames, int[] offset) {
        int[][][] result = new int[frames.length][][];

        try {
            for (int frameSet = 0; frameSet < frames.length; ++frameSet) {
                result[frameSet] = new int[frames[frameSet].length][];

                for (int frame = 0; frame < result[frameSet].length; ++frame) {
                    result[frameSet][frame] = new int[frames[frameSet][frame].length];

                    for (int param = 0; param < result[frameSet][frame].length; ++param) {
                        if (param < 2) {
                            result[frameSet][frame][param] = frames[frameSet][frame][param] + offset[param];
                        } else {
                            result[frameSet][frame][param] = frames[frameSet][frame][param];
                        }
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("absolutBSpace() ERROR:");
        }

        return result;
    }

    /**
     * Uses the first of the two slots that is not playing. When both are busy, the request is
     * dropped and effectParam is left unchanged. offsetRow must be 0 to 2, the rows of slotOffsets.
     */
    public final void spawnEffect(int value, int offsetRow, int x, int y) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isRun) {
                this.effectParam = offsetRow;
                this.effects[i].setup(x, y, value);
                return;
            }
        }
    }

    /**
     * Subtracts damage from the enemy's power only when power is above -1, and returns true when
     * that leaves it at 0 or below; the callers here ignore the result. Example: power 10 hit for
     * 12 becomes -2 and the call returns true, after which later hits leave it at -2 because the
     * guard fails.
     */
    private static boolean applyDamage(FightEnemy[] enemies, int index, int damage) {
        System.out.println("实际敌人减血=" + damage);

        if (enemies[index].power > -1) {
            enemies[index].power -= damage;

            if (enemies[index].power <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Integer formula: base = attack + defense - stats, halved with truncation toward zero, plus
     * randomInt(2) + 1, plus a second randomInt(2) when that sum is positive; otherwise the result
     * is randomInt(2) + 1 alone. Example, with the calls returning r1 and r2: attack 40, defense 0
     * and stats 10 give 30 / 2 + r1 + 1 + r2 = 16 + r1 + r2.
     */
    private static int randomDamage(int attack, int defense, int stats) {
        // The defense argument is added, not subtracted; callers pass 0 or bonus.
        int baseMultiplier = attack + defense - stats;
        int randomBonus = baseMultiplier / 2 + TextUtil.randomInt(2) + 1;
        int finalDamage;

        if (randomBonus > 0) {
            finalDamage = randomBonus + TextUtil.randomInt(2);
        } else {
            finalDamage = TextUtil.randomInt(2) + 1;
        }

        return finalDamage;
    }
}
