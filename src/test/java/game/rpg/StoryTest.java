/*
 * Drives the story scenes through the emulator with key presses and checks the resulting
 * PlayerData, StoryScreen and Game fields. It covers chapter one's typed rows and the wipe into
 * scene 11, and the chapter-three run through scene 9 and a battle into chapter four. It also
 * covers the story menu's sound, save and quit items. The static helpers newGame, continueChapter
 * and readToTheEnd carry a Game into or out of scene 3, and tearDown stops the emulator after
 * every test.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StoryTest {

    @After
    public void tearDown() throws InterruptedException {
        Emulator.stop();
    }

    /** Goes from the title through a new game's group screen into the story. */
    static Game newGame() throws InterruptedException {
        Game game = Emulator.title();
        // The first CONFIRM on the title leads to scene 10, and the second confirms there, which
        // ends in scene 3.
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 10);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 3);
        return game;
    }

    /** Continues a saved game that stands in the story at the first row of a chapter. */
    static Game continueChapter(int chapter) throws InterruptedException {
        Game game = Emulator.start();
        // Resetting first means only gameStarted and chapter differ from the defaults in the
        // record that is saved.
        game.playerData.resetToDefaults();
        game.playerData.gameStarted = true;
        game.playerData.chapter = chapter;
        game.playerData.save();
        Emulator.toTitle(game);
        // With a started game saved, the title preselects item 1 (see TitleMenuTest), so this
        // CONFIRM continues the record.
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 3);
        return game;
    }

    /** Presses FIRE until the story hands over to another scene. */
    static void readToTheEnd(final Game game) throws InterruptedException {
        // Stops as soon as the scene leaves 3 or a fade or load begins, so no FIRE lands in the
        // next scene; 60 presses at 150 ms cap the wait near nine seconds.
        for (int i = 0; i < 60 && game.sceneId == 3 && game.fadeState == 0 && game.loadProgress == 0; i++) {
            Emulator.press(Emulator.FIRE);
            Thread.sleep(150);
        }
    }

    @Test
    public void chapterOneTypesItsRowsAndWipesToTheTown() throws Exception {
        final Game game = newGame();
        StoryScreen story = game.storyScreen;
        // Rows are typed out over frames, so the checks wait for lineDone instead of reading the
        // text at once.
        Emulator.waitFor("first row typed", () -> game.storyScreen.lineDone);
        assertEquals(1, game.playerData.storyRow);
        assertTrue(story.currentText.startsWith(game.playerData.playerName));
        assertNotNull(story.faceImage);
        assertEquals("菜单", game.leftText);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("second row", () -> game.playerData.storyRow == 2);
        // stripHeights stays null while rows are read and is set once the story ends, ahead of
        // scene 11.
        assertNull(game.stripHeights);
        readToTheEnd(game);
        assertNotNull(game.stripHeights);
        Emulator.waitScene(game, 11);
        assertFalse(game.playerData.inStory);
    }

    @Test
    public void chapterThreeAfterTheHireScreenEndsOnABattleThatOpensChapterFour() throws Exception {
        final Game game = BattleTest.winFirstBattle();
        // The game returned by winFirstBattle is read to the end into scene 9, and BACK there
        // returns to scene 3 still in chapter 3.
        readToTheEnd(game);
        Emulator.waitScene(game, 9);
        Emulator.press(Emulator.BACK);
        Emulator.waitScene(game, 3);
        assertEquals(3, game.playerData.chapter);
        assertTrue(game.playerData.inStory);

        readToTheEnd(game);
        Emulator.waitScene(game, 11);
        // Leaving chapter 3 this way sets stripType 1, and the battle won after it brings scene 3
        // back at chapter 4.
        assertEquals(1, game.stripType);
        assertFalse(game.playerData.inStory);
        BattleTest.winAndConfirm(BattleTest.attack(game, 0, 1, 2));
        Emulator.waitScene(game, 3);
        assertEquals(4, game.playerData.chapter);
    }

    @Test
    public void storyMenuSavesChangesSoundAndQuitsToTheTitle() throws Exception {
        final Game game = newGame();
        // CONFIRM opens the story menu; DOWN then FIRE enters its second item, where LEFT turns
        // sound off and BACK leaves it.
        Emulator.press(Emulator.CONFIRM);
        assertTrue(game.storyScreen.menuOpen);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        assertFalse(game.playerData.soundOn);
        Emulator.press(Emulator.BACK);

        Emulator.press(Emulator.DOWN);
        // Money is changed just before saving, so reading the record back proves the save item
        // wrote it; here the record already holds 777 while the message shows, unlike the town's
        // save item.
        game.playerData.money = 777;
        Emulator.press(Emulator.FIRE);
        assertEquals("存档完毕", game.message);
        assertEquals(777, new SaveData(game).money);
        Emulator.press(Emulator.FIRE);
        assertFalse(game.hasMessage);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("退出前是否存档?", game.message);
        // BACK at the quit question still ends on the title, at screen 5.
        Emulator.press(Emulator.BACK);
        Emulator.waitScene(game, 2);
        assertEquals(5, game.titleScreen.screen);
    }
}
