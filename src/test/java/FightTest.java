/*
 * Drives one running game through its fights by pressing keys and polling the game's static
 * fields, then checks energy costs, healing, food, damage, rewards and a lost fight. The tests run
 * in name order and each one starts from the state the previous one left. Test a starts a new game
 * on map 1 and meets a monster. Test b finishes that fight, c enters the boss map and fights the
 * boss, and d loses that fight. The helpers wait for a side's turn on the fight's main menu before
 * pressing, so the cursor fields they read belong to that turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fights of one game, in test order: two monsters on map 1, then the boss at level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Read afresh on every call rather than kept, so each check sees the current Game.fight, which
     * is null until a fight has begun.
     */
    private static Fight fight() {
        return Game.fight;
    }

    /** Waits until side 0 or 1 may pick its action on the fight's main menu. */
    private static void awaitTurn(final int side) throws Exception {
        Handset.waitFor("turn of side " + side, new Handset.Condition() {
            public boolean holds() {
                Fight f = fight();
                // A side's turn is ready only when the fight is running (fightState 1), the attack
                // order names that side at attackIndex, neither the fight nor the game has a
                // sub-menu open, and no text is on screen.
                return f != null && f.fightState == 1 && f.attackOrder[f.attackIndex] == side && f.subState == 0
                        && Game.subState == 0 && !TextUtil.isActive;
            }
        });
    }

    /** Moves the menu to action 0 (skill), 1 (attack) or 2 (item) and picks it. */
    private static void chooseAction(int action) throws Exception {
        Fight f = fight();
        // Steps one action per press: RIGHT while the selected action is below the target, LEFT
        // while above, so going from attack (1) to item (2) takes one RIGHT.
        while (f.selectedAction[f.attackIndex] != action) {
            Handset.press(f.selectedAction[f.attackIndex] < action ? Handset.RIGHT : Handset.LEFT);
        }
        Handset.press(Handset.FIRE);
    }

    private static void useSkill(int side, int skill) throws Exception {
        awaitTurn(side);
        chooseAction(0);
        // Each side keeps its own skill cursor, so the index is taken by side; DOWN raises it and
        // UP lowers it.
        while (GameMenu.skillCursors[side] != skill) {
            Handset.press(GameMenu.skillCursors[side] < skill ? Handset.DOWN : Handset.UP);
        }
        Handset.press(Handset.FIRE);
        // a heal asks for its target and an attack for its opponent; select confirms either
        if (fight().subState == 1 || fight().subState == 3) {
            Handset.press(Handset.FIRE);
        }
        // Sub-state 2 means the action is taken and the menu is gone until the next turn.
        assertEquals(2, fight().subState);
    }

    private static int opponentsPower() {
        int sum = 0;
        for (int i = 0; i < fight().enemyCount; i++) {
            // Negative powers count as zero, so a lower sum after attacks shows that damage
            // landed.
            sum += Math.max(0, fight().enemies[i].power);
        }
        return sum;
    }

    private static void meetMonster() throws Exception {
        Handset.walkTo(14, 6);
        Handset.walkTo(15, 5);
        // Paces along row 2 up to four times while the map is still in play, because a monster is
        // met only when one crosses the path.
        for (int i = 0; i < 4 && Game.gameState == 4; i++) {
            Handset.walkTo(12, 2);
            Handset.walkTo(20, 2);
        }
        Handset.waitFor("a monster", new Handset.Condition() {
            public boolean holds() {
                return Game.gameState == 29 && fight() != null && fight().fightState == 1;
            }
        });
    }

    @Test
    public void a_skillsAndFoodSpendEnergyAndHeal() throws Exception {
        Handset.newGameOnMapOne();
        Player2 p0 = Game.players[0];
        Player2 p1 = Game.players[1];
        // one point short of the next level, so that this fight's experience brings it
        p0.expPool = p0.updateExp - 1;
        p1.expPool = p1.updateExp - 1;
        meetMonster();
        // Taken before any skill so the last check can compare against it.
        int power = opponentsPower();

        // the left softkey offers to go on or quit; going on returns to the fight
        awaitTurn(0);
        Handset.press(Handset.SOFT_LEFT);
        assertEquals(9, Game.subState);
        Handset.press(Handset.FIRE);
        assertEquals(0, Game.subState);

        // Half blood makes the first skill's heal visible when side 0's next turn comes.
        p0.blood = p0.maxBlood / 2;
        useSkill(0, 0);
        // The first skill costs a fifth of maximum energy in integer steps: with a maximum of 55,
        // 55*20/100 = 11, leaving 44.
        assertEquals(p0.maxEnergy - p0.maxEnergy * 20 / 100, p0.energy);
        useSkill(1, 0);
        assertEquals(p1.maxEnergy - p1.maxEnergy * 20 / 100, p1.energy);

        awaitTurn(0);
        assertTrue(p0.blood > p0.maxBlood / 2);
        // The two select presses pick the food and then who eats it.
        int food = GameMenu.eatItems[2][1];
        chooseAction(2);
        Handset.press(Handset.FIRE);
        Handset.press(Handset.FIRE);
        assertEquals(food - 1, GameMenu.eatItems[2][1]);
        // eating takes the turn: the menu is gone until the next side's turn
        assertEquals(2, fight().subState);

        int energy = p1.energy;
        useSkill(1, 1);
        // The second skill costs a flat 15 energy.
        assertEquals(energy - 15, p1.energy);
        energy = p0.energy;
        useSkill(0, 1);
        assertEquals(energy - 15, p0.energy);
        awaitTurn(1);
        assertTrue(opponentsPower() < power);
    }

    @Test
    public void b_aWinGivesExperienceMoneyALevelAndASkill() throws Exception {
        int money = Game.players[0].money;
        // Kept before the results are read, so the later check looks at the monster that was
        // fought.
        final int monster = Game.selectedIndex;
        // Select is pressed only while no text is playing. The loop ends at result phase 3 or
        // after 300 rounds.
        for (int i = 0; i < 300 && Game.gameState == 29 && fight().resultPhase != 3; i++) {
            if (TextUtil.isActive) {
                Handset.waitFrames(1);
            } else {
                Handset.press(Handset.FIRE);
            }
        }
        assertEquals(3, fight().resultPhase);
        // Level 1 follows from the experience set one point short in test a.
        assertEquals(1, Game.players[0].level);
        assertEquals(Game.players[0].playerName + "学会" + GameMenu.skillNames[0][2], Fight.levelUpTexts[1]);
        assertTrue(Game.players[0].money > money);
        Handset.fight();
        assertEquals(4, Game.gameState);
        // -1 marks that monster's event on map 1 as done.
        assertEquals(-1, Game.sceneData.eventStates[1][monster]);
        assertEquals(3, GameMenu.skillCounts[0]);
    }

    @Test
    public void c_theThirdSkillsHitTheBoss() throws Exception {
        // A state below 4 means the player has finished a step and stands still.
        Handset.waitFor("standing", new Handset.Condition() {
            public boolean holds() {
                return Game.players[0].state < 4;
            }
        });
        // Jumps straight to the boss map instead of walking there, then selects the boss on the
        // tile next to the entry.
        Game.enterMap("daguai", 19, 11);
        Handset.finishScript();
        Handset.select(20, 12);
        Handset.finishScript();
        Handset.waitFor("the boss", new Handset.Condition() {
            public boolean holds() {
                return Game.gameState == 29 && fight() != null && fight().fightState == 1;
            }
        });
        int power = opponentsPower();
        int energy = Game.players[0].energy;
        useSkill(0, 2);
        // The third skill costs a flat 30 energy.
        assertEquals(energy - 30, Game.players[0].energy);
        energy = Game.players[1].energy;
        useSkill(1, 2);
        assertEquals(energy - 30, Game.players[1].energy);
        awaitTurn(0);
        assertTrue(opponentsPower() < power);
    }

    @Test
    public void d_aLostFightReturnsToTheMainMenu() throws Exception {
        // With one point of blood each, the boss fight is lost and the game returns to the main
        // menu (state 5).
        Game.players[0].blood = 1;
        Game.players[1].blood = 1;
        Handset.fight();
        Handset.waitForState(5);
    }
}
