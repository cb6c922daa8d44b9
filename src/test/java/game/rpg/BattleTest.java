/*
 * Drives whole battles through the emulator by key presses alone. battle and attack lead from the
 * town map into a town's battle with three picked heroes. win clears two enemies and walks the
 * first hero through moving, a stray confirm, the strike and victory. The tests then check
 * rewards, chapter flow, the enemy turn and pausing. The helpers share only the game object and
 * the running emulator, so tearDown must stop it before the next test starts. Phases are compared
 * as raw numbers: 10 awaits orders, 11 shows reach, 13 picks a target, 9 follows the last kill,
 * and 8 follows losing every hero.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BattleTest {

    /**
     * Runs after every test so the next test's Emulator.start finds no game loop still running.
     */
    @After
    public void tearDown() throws InterruptedException {
        Emulator.stop();
    }

    /** Heroes that fell an enemy with one blow. */
    static final Emulator.Setup STRONG = data -> {
        // Covers rows 0 to 4, every hero, so any three heroes picked for a battle carry these
        // values.
        for (int i = 0; i < 5; i++) {
            data.units[i][4] = 90;
            data.units[i][8] = 10;
        }
    };

    /** From a saved town map, attacks town 1 with the given three heroes. */
    static Game battle(Emulator.Setup setup, int... heroes) throws InterruptedException {
        // Emulator.town writes the setup into the save and loads it, so the values reach the
        // battle through the saved record.
        return attack(Emulator.town(setup), heroes);
    }

    /** From the town map the game stands on, attacks town 1 with the given three heroes. */
    static Game attack(Game game, int... heroes) throws InterruptedException {
        // Two confirms and a fire lead from the town under the hand into hero picking, which the
        // loop below drives.
        Emulator.moveTo(game, 1);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.FIRE);
        TownScreen map = game.townScreen;
        // For each hero, RIGHT moves colorIndex until it matches, then FIRE toggles that hero's
        // mark. A hero given twice is unmarked again, which is how 0, 1, 0, 3, 4 still ends with
        // three heroes.
        for (int hero : heroes) {
            while (map.colorIndex != hero) {
                Emulator.press(Emulator.RIGHT);
            }
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(3, map.selectedCount);
        Emulator.press(Emulator.CONFIRM);
        // Scene 8 is the battle, and waitForOrders then holds until the opening enemy moves,
        // messages and cursor motion have settled.
        Emulator.waitScene(game, 8);
        waitForOrders(game);
        return game;
    }

    /**
     * With the other two enemies down, the first hero walks up to the first enemy and strikes it,
     * after a confirm on the empty tile beside it, before any unit was targeted.
     */
    static void win(final Game game) throws InterruptedException {
        final BattleScene b = game.battleScene;
        // With enemies 1 and 2 at zero hp, killing enemy 0 is the last blow, so the strike below
        // ends the battle.
        b.enemies[1].hp = 0;
        b.enemies[2].hp = 0;
        final Actor hero = b.playerUnits[0];
        final Actor enemy = b.enemies[0];

        // FIRE on the hero opens its menu, and action 0 moves, entering phase 11 and filling
        // reachableGrid.
        cursorTo(game, hero.gridX, hero.gridY);
        Emulator.press(Emulator.FIRE);
        assertTrue(b.menuOpen);
        choose(game, 0);
        assertEquals(11, b.phase);
        // reachableGrid holds remaining move points: 10 on the hero's own tile, 9 one row up, and
        // 0 at corner (0, 0).
        assertEquals(10, b.reachableGrid[hero.gridY][hero.gridX]);
        assertEquals(9, b.reachableGrid[hero.gridY - 1][hero.gridX]);
        assertEquals(0, b.reachableGrid[0][0]);

        // The target tile is just below the enemy, so the hero arrives next to it and can strike
        // without moving again.
        cursorTo(game, enemy.gridX, enemy.gridY + 1);
        Emulator.press(Emulator.FIRE);
        // Each path entry is a short array of row then column, and the last one must be the tile
        // below the enemy.
        Vector path = b.movePath;
        short[] first = (short[]) path.firstElement();
        short[] last = (short[]) path.lastElement();
        assertEquals(9, first[0]);
        assertEquals(enemy.gridY + 1, last[0]);
        assertEquals(enemy.gridX, last[1]);
        // The reopened menu is taken as the end of the walk, after which the hero's column must
        // equal the enemy's.
        Emulator.waitFor("arrival", () -> b.menuOpen);
        assertEquals(enemy.gridX, hero.gridX);

        // Action 1 is the attack, entering target phase 13.
        choose(game, 1);
        assertEquals(13, b.phase);
        // The cursor sits on the tile right of the enemy, where no unit stands, and a FIRE there
        // must not throw or leave phase 13.
        cursorTo(game, enemy.gridX + 1, enemy.gridY);
        // The game runs on its own thread, so the test looks for a printed exception in a buffered
        // System.err rather than a thrown one. The finally restores the stream even if the press
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            Emulator.press(Emulator.FIRE);
        } finally {
            System.setErr(err);
        }
        assertFalse("a confirm beside the enemy before any target: " + printed, printed.toString().contains("Exception"));
        assertEquals(13, b.phase);
        cursorTo(game, enemy.gridX, enemy.gridY);
        // Several presses may be needed to confirm the target, and the cap of ten keeps a stuck
        // phase from looping forever before waitFor reports it.
        for (int i = 0; i < 10 && b.phase == 13; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("victory", () -> b.phase == 9);
        assertEquals(0, enemy.hp);
        // hpChange holds the last damage as a negative number of at least 1. Attack 12 against
        // defense 5 gives -7, and attack 5 against defense 9 gives -1.
        assertEquals(-Math.max(hero.attack - enemy.defense, 1), b.hpChange);
    }

    /** Wins the battle and confirms the result panel twice, which hands the rewards out. */
    static void winAndConfirm(Game game) throws InterruptedException {
        win(game);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
    }

    /** From a saved town map, wins the first battle with heroes 0, 1 and 2 and enters the story. */
    static Game winFirstBattle() throws InterruptedException {
        // STRONG heroes 0, 1 and 2 win at once, and scene 3 is where the story resumes after the
        // rewards.
        Game game = battle(STRONG, 0, 1, 2);
        winAndConfirm(game);
        Emulator.waitScene(game, 3);
        return game;
    }

    /** Waits until the player may give orders: no enemy turn, no message, the cursor at rest. */
    static void waitForOrders(final Game game) throws InterruptedException {
        // All the checks must hold in the same poll. A nextX of -1 means the cursor has no pending
        // move, and scriptIndex equal to the script length means every scripted move has run.
        Emulator.waitFor("player turn", () -> {
            BattleScene b = game.battleScene;
            return !b.enemyTurn && b.pauseTimer == 0 && !game.hasMessage && b.popupTimer == 0
                    && b.scriptIndex == b.scriptedMoves.length && b.cursor.nextX == -1 && b.phase == 10;
        });
    }

    /**
     * Moves one tile per press, columns first and then rows. It gives up after 40 presses, so an
     * unreachable tile fails a later assertion instead of hanging.
     */
    static void cursorTo(Game game, int col, int row) throws InterruptedException {
        MapUnit cursor = game.battleScene.cursor;
        for (int i = 0; i < 40 && (cursor.gridX != col || cursor.gridY != row); i++) {
            if (cursor.gridX != col) {
                Emulator.press(cursor.gridX < col ? Emulator.RIGHT : Emulator.LEFT);
            } else {
                Emulator.press(cursor.gridY < row ? Emulator.DOWN : Emulator.UP);
            }
        }
    }

    /** Picks the menu entry with the given action. */
    static void choose(Game game, int action) throws InterruptedException {
        BattleScene b = game.battleScene;
        // Element 1 of each menu entry's byte array is its action. DOWN is pressed up to eight
        // times until the highlighted entry has it, and FIRE then takes whatever is highlighted.
        for (int i = 0; i < 8 && ((byte[]) b.menuItems.elementAt(b.menuIndex))[1] != action; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void theChosenHeroesWinAndTheStoryGoesOnToChapterTwo() throws Exception {
        // Hero 0 is marked, then unmarked, so heroes 1, 3 and 4 fight.
        final Game game = battle(data -> {
            STRONG.on(data);
            // Column 3 of town 1 is set before the battle, so the end can check that winning
            // clears it.
            data.towns[1][3] = 1;
        }, 0, 1, 0, 3, 4);
        final BattleScene b = game.battleScene;
        // Battle slots follow pick order, so heroes 1, 3 and 4 fill slots 0, 1 and 2. The unit's
        // defense comes from column 5 of its hero's save row.
        assertEquals(GameData.heroNames[1], b.playerUnits[0].name);
        assertEquals(GameData.heroNames[3], b.playerUnits[1].name);
        assertEquals(GameData.heroNames[4], b.playerUnits[2].name);
        assertEquals(2, b.playerUnits[2].faceIndex);
        assertEquals(game.playerData.units[4][5], b.playerUnits[2].defense);

        win(game);
        // Track 4 plays on victory and must stop by itself before the result panel is confirmed.
        Emulator.waitFor("victory track", () -> game.midiPlayer.isPlaying((byte) 4));
        Emulator.waitFor("end of the victory track, which does not loop", () -> !game.midiPlayer.isPlaying((byte) 4));
        // Money is read just before the two confirms hand out the rewards, so the +100 is measured
        // against it.
        int money = game.playerData.money;
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 3);
        assertEquals(2, game.playerData.chapter);
        assertEquals(1, game.playerData.storyRow);
        assertEquals(money + 100, game.playerData.money);
        // Column 7 rises to 4 for heroes 1 and 4, who fought, while hero 0, unmarked, stays at 2.
        assertEquals(4, game.playerData.units[1][7]);
        assertEquals(4, game.playerData.units[4][7]);
        assertEquals(2, game.playerData.units[0][7]);
        assertEquals(0, game.playerData.towns[1][3]);
        assertEquals(0, game.playerData.towns[1][4]);
        assertEquals(3, game.playerData.townsShown);
    }

    @Test
    public void chapterFiveEndsOnABattleThatOpensChapterSixWhoseBattleReturnsToTheTown() throws Exception {
        // Chapter 5's story ends on the town map (scene 11) with a battle to fight.
        final Game game = StoryTest.continueChapter(5);
        // Written into the live playerData because the game is already running, so the next
        // battles read the strong heroes.
        STRONG.on(game.playerData);
        StoryTest.readToTheEnd(game);
        Emulator.waitScene(game, 11);
        winAndConfirm(attack(game, 0, 1, 2));
        Emulator.waitScene(game, 3);
        assertEquals(6, game.playerData.chapter);

        StoryTest.readToTheEnd(game);
        Emulator.waitScene(game, 11);
        assertEquals(6, game.stripType);
        // The chapter 6 battle returns straight to the town map rather than to a story scene.
        winAndConfirm(attack(game, 0, 1, 2));
        Emulator.waitScene(game, 11);
    }

    @Test
    public void endingTheTurnLetsTheEnemyComeAndWinGoesToTheTitle() throws Exception {
        // The empty setup leaves the default stats, so the enemies are not killed in one blow.
        final Game game = battle(data -> { }, 0, 1, 2);
        final BattleScene b = game.battleScene;
        // Two heroes are dead and the third has 1 hp, so any enemy hit ends the battle in phase 8.
        b.playerUnits[1].hp = 0;
        b.playerUnits[2].hp = 0;
        b.playerUnits[0].hp = 1;
        int startRow = b.enemies[0].gridY;
        // Runs up to six turns. Each one opens the menu at column 0, row 9, whose first entry has
        // kind 6, and action 4 ends the turn.
        for (int turn = 0; turn < 6 && b.phase != 8; turn++) {
            cursorTo(game, 0, 9);
            Emulator.press(Emulator.FIRE);
            assertEquals(6, ((byte[]) b.menuItems.firstElement())[0]);
            choose(game, 4);
            assertTrue(b.enemyTurn);
            // The enemy turn ends either by handing control back, checked by the message and the
            // hero's canAct, or by reaching phase 8.
            Emulator.waitFor("enemy turn over", () -> !b.enemyTurn || b.phase == 8);
            if (b.phase != 8) {
                assertEquals("转入己方行动回合", game.message);
                assertTrue(b.playerUnits[0].canAct);
                waitForOrders(game);
            }
        }
        // At least one of the first two enemies must have come down past enemy 0's starting row.
        assertTrue(b.enemies[0].gridY > startRow || b.enemies[1].gridY > startRow);
        assertEquals(8, b.phase);
        Emulator.press(Emulator.CONFIRM);
        // Confirming the lost battle leads to scene 2, the title.
        Emulator.waitScene(game, 2);
    }

    @Test
    public void hidingTheMidletPausesTheBattleUntilConfirmed() throws Exception {
        final Game game = battle(data -> { }, 0, 1, 2);
        // pauseApp sets paused, startApp and an arrow key leave it set, and only CONFIRM clears
        // it.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(game.battleScene.paused);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.press(Emulator.DOWN);
        assertTrue(game.battleScene.paused);
        Emulator.press(Emulator.CONFIRM);
        assertFalse(game.battleScene.paused);
    }
}
