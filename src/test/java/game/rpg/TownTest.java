/*
 * Drives the town map, scene 11, through the emulator; Emulator.town enters it with player data
 * that each test's lambda adjusts first. Tests move the hand cursor with Emulator.moveTo and open
 * a town's menu with CONFIRM. They then check TownScreen's state, menuItems and cursors, and
 * follow training into scene 12 and the public order into scene 13 and back. Along the way they
 * check money, merit in units[0][7] and months. Other tests occupy the last free towns, which
 * plays the ending and returns to the title, and use the save menu opened by BACK; occupy and
 * train hold the key sequences these tests share.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

public class TownTest {

    @After
    public void tearDown() throws InterruptedException {
        Emulator.stop();
    }

    @Test
    public void theHandFindsTownsAndStaysOnTheMap() throws Exception {
        // An empty lambda keeps the default data.
        final Game game = Emulator.town(data -> { });
        TownScreen map = game.townScreen;
        Emulator.moveTo(game, 1);
        assertTrue(map.onCity);
        // Ten UP presses push past the top edge: cursorY stops at 20, where no town lies.
        for (int i = 0; i < 10; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(20, map.cursorY);
        assertFalse(map.onCity);
        Emulator.moveTo(game, 0);
        assertEquals(0, map.selectedCityIdx);
        // CONFIRM on town 0 opens state 1 with trainMenu, and BACK returns to state 0.
        Emulator.press(Emulator.CONFIRM);
        assertEquals(1, map.state);
        assertTrue(map.menuItems == TownScreen.trainMenu);
        Emulator.press(Emulator.BACK);
        assertEquals(0, map.state);
    }

    @Test
    public void occupyingTheLastFreeTownInEitherOrderPlaysTheEndingAndReturnsToTheTitle() throws Exception {
        final Game game = Emulator.town(data -> {
            // Seven towns are shown and towns 0 to 5 get 1 in column 4 before 1 is cleared, so
            // towns 1 and 6 are the only ones at 0.
            data.townsShown = 7;
            for (int i = 0; i < 6; i++) {
                data.towns[i][4] = 1;
            }
            data.towns[1][4] = 0;
            data.towns[6][4] = 0;
        });
        occupy(game, 1, 6);
        Emulator.waitTitleMenu(game);
        // Continuing from the title loads the record again; occupy's occupyMenu check then shows
        // town 6 is at 0 once more, so the ending is reached in the other order.
        Emulator.choose(game, 1);
        Emulator.waitScene(game, 11);
        occupy(game, 6, 1);
    }

    /** Occupies the first free town, then the last one, whose ending goes on to the title. */
    private static void occupy(final Game game, int first, int last) throws InterruptedException {
        final TownScreen map = game.townScreen;
        Emulator.moveTo(game, first);
        Emulator.press(Emulator.CONFIRM);
        // A town at 0 offers occupyMenu; the second CONFIRM sets its column 4 to 1 and closes the
        // menu.
        assertTrue(map.menuItems == TownScreen.occupyMenu);
        Emulator.press(Emulator.CONFIRM);
        assertEquals(1, game.playerData.towns[first][4]);
        assertEquals(0, map.state);

        Emulator.moveTo(game, last);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
        // Occupying the last free town enters state 7 instead of closing the menu; the wait ends
        // when endingShown is set or the scene has already left 11.
        assertEquals(7, map.state);
        Emulator.waitFor("ending scrolled", () -> map.endingShown || game.sceneId != 11);
        Emulator.waitScene(game, 2);
    }

    /** Picks hero 0 and the given stat in an own town's training panel, then confirms. */
    private static void train(Game game, int stat) throws InterruptedException {
        Emulator.moveTo(game, 0);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
        // stat 0 presses no DOWN and stat 2 presses two, so the stat index is the number of rows
        // moved.
        for (int i = 0; i < stat; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
    }

    @Test
    public void trainingTakesMoneyAndMeritAndRaisesTheStatOnSuccess() throws Exception {
        final Game game = Emulator.town(data -> {
            data.money = 2500;
            data.units[0][7] = 10;
        });
        // The stat is read before training so the gain can be measured.
        int hits = game.playerData.units[0][6];
        train(game, 2);
        Emulator.waitScene(game, 12);
        assertEquals(2, game.trainType);
        // Stat 2 takes 800 money (2500 to 1700) and 3 merit (10 to 7), and months moves one past
        // 0x9a08, all while scene 12 is still running.
        assertEquals(1700, game.playerData.money);
        assertEquals(7, game.playerData.units[0][7]);
        assertEquals(0x9a08 + 1, game.playerData.months);

        final TrainScene scene = (TrainScene) game.currentScene;
        Emulator.waitFor("training finished", () -> scene.finished);
        Emulator.press(Emulator.FIRE);
        assertTrue(scene.showingResult);
        // Success is read from transitionType: 1 means the stat rose by 2, any other value means
        // it stayed.
        int gain = game.transitionType == 1 ? 2 : 0;
        assertEquals(hits + gain, game.playerData.units[0][6]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScene(game, 11);
    }

    @Test
    public void trainingShortOfMoneyOrMeritSpendsNothing() throws Exception {
        final Game game = Emulator.town(data -> {
            data.money = 900;
            data.units[0][7] = 2;
        });
        TownScreen map = game.townScreen;
        train(game, 0);
        // 900 is not enough for stat 0, so only a message appears.
        assertTrue(map.messageShown);
        assertEquals("金钱不够", map.messageLines[0]);
        Emulator.press(Emulator.FIRE);
        // After FIRE closes it, two DOWNs select stat 2, which the test above shows costs 800
        // money and 3 merit: 900 covers the money but merit 2 does not, so the other message
        // appears.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.CONFIRM);
        assertEquals("莉莉斯战绩不够", map.messageLines[0]);
        // Neither refusal spends anything or leaves scene 11.
        assertEquals(900, game.playerData.money);
        assertEquals(2, game.playerData.units[0][7]);
        assertEquals(11, game.sceneId);
    }

    @Test
    public void publicOrderMarchesAndPaysAMonthLater() throws Exception {
        final Game game = Emulator.town(data -> { });
        Emulator.moveTo(game, 0);
        Emulator.press(Emulator.CONFIRM);
        // DOWN from the first item of town 0's menu reaches state 3, and CONFIRM there starts
        // scene 13.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.CONFIRM);
        assertEquals(3, game.townScreen.state);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 13);
        final PeaceScene march = (PeaceScene) game.currentScene;
        // The march ends when timer reaches 64 and leftText changes to the label checked here;
        // only then does CONFIRM return to the map.
        Emulator.waitFor("march over", () -> march.timer == 64 && "确定".equals(game.leftText));
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 11);
        // Money goes from the default 500 to 600, and months moves by one.
        assertEquals(600, game.playerData.money);
        assertEquals(0x9a08 + 1, game.playerData.months);
    }

    @Test
    public void viewShowsTownHeroesAndGroupAndOtherTownsOnePage() throws Exception {
        final Game game = Emulator.town(data -> { });
        TownScreen map = game.townScreen;
        Emulator.moveTo(game, 0);
        Emulator.press(Emulator.CONFIRM);
        // UP from the first item of town 0's menu reaches state 4, where FIRE opens selectedUnit
        // 1.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.CONFIRM);
        assertEquals(4, map.state);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, map.selectedUnit);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, map.selectedUnit);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, map.selectedUnit);
        // subCursor[2] wraps over five positions: LEFT gives 4, and two RIGHTs go 4, 0, 1.
        Emulator.press(Emulator.LEFT);
        assertEquals(4, map.subCursor[2]);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, map.subCursor[2]);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.BACK);
        // One more DOWN then FIRE opens selectedUnit 4, and two BACKs close everything to state 0.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, map.selectedUnit);
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.BACK);
        assertEquals(0, map.state);

        // Town 1's menu reaches state 4 with DOWN instead of UP, and FIRE there opens selectedUnit
        // 0.
        Emulator.moveTo(game, 1);
        Emulator.press(Emulator.CONFIRM);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.CONFIRM);
        assertEquals(4, map.state);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, map.selectedUnit);
    }

    @Test
    public void saveMenuReturnsSavesQuitsAndOpensTheShop() throws Exception {
        final Game game = Emulator.town(data -> { });
        TownScreen map = game.townScreen;
        // BACK on the map opens the save menu as state 100, and FIRE on its first item returns to
        // state 0.
        Emulator.press(Emulator.BACK);
        assertEquals(100, map.state);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, map.state);

        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.DOWN);
        game.playerData.money = 1234;
        // The save item shows its message first and writes the record only when FIRE closes it:
        // 500 is stored until then, 1234 after.
        Emulator.press(Emulator.FIRE);
        assertEquals("记录已经存储", game.message);
        assertEquals(500, new SaveData(game).money);
        Emulator.press(Emulator.FIRE);
        assertEquals(1234, new SaveData(game).money);

        // Two more DOWNs from the save item reach the shop, which replaces the game on the
        // display; its cancel command brings the map back.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("shop", () -> Display.getDisplay(game.midlet).getCurrent() == game.shop);
        game.shop.commandAction(game.shop.cancelCommand, game.shop);
        Emulator.waitFor("map again", () -> Display.getDisplay(game.midlet).getCurrent() == game);

        // UP from the shop reaches the quit item, and CONFIRM at its question ends on the title,
        // scene 2.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("退出前是否存档", game.message);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 2);
    }
}
