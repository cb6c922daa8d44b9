/*
 * Exercises every title menu item through the emulator. It covers new game with its name box,
 * emblem and group rows, the reset prompt over an existing record, and continuing into scene 3 or
 * scene 11. It also covers the scrolling help and about pages, the sound setting and exit. Many
 * checks read both the in-memory playerData and a new SaveData built from the game, which
 * separates values only changed in memory from values actually stored. Emulator.title and
 * Emulator.choose open the menu and pick items by index, and tearDown stops the emulator after
 * each test.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {

    @After
    public void tearDown() throws InterruptedException {
        Emulator.stop();
    }

    @Test
    public void newGameNamesTheGroupAndSavesIntoTheStory() throws Exception {
        final Game game = Emulator.title();
        Emulator.choose(game, 0);
        Emulator.waitScene(game, 10);

        // FIRE on the first row of scene 10 puts a NameInputBox on the display; its OK command
        // goes through MicroEmulator's display access, and playerName must be set by that call
        // alone.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("name box", () -> Display.getDisplay(game.midlet).getCurrent() instanceof NameInputBox);
        NameInputBox box = (NameInputBox) Display.getDisplay(game.midlet).getCurrent();
        box.setString("狼牙");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(box.okCommand, box);
        assertEquals("狼牙", game.playerData.playerName);

        Emulator.waitFor("game shown again", () -> Display.getDisplay(game.midlet).getCurrent() == game);
        Emulator.press(Emulator.FIRE);
        // The same box instance comes back; cancelling keeps the old name and writes it back into
        // the box, so the typed X is dropped.
        Emulator.waitFor("name box again", () -> Display.getDisplay(game.midlet).getCurrent() == box);
        box.setString("X");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(box.cancelCommand, box);
        assertEquals("狼牙", game.playerData.playerName);
        assertEquals("狼牙", box.getString());

        Emulator.waitFor("game shown again", () -> Display.getDisplay(game.midlet).getCurrent() == game);
        // Each DOWN moves one row and the side key changes it: RIGHT on the second row gives
        // emblem 1, LEFT on the third gives groupType 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, game.playerData.emblem);
        assertEquals(2, game.playerData.groupType);

        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 3);
        // All four values are in the stored record by the time scene 3 is reached, so confirming
        // scene 10 is what saves them.
        SaveData record = new SaveData(game);
        assertTrue(record.gameStarted);
        assertEquals("狼牙", record.playerName);
        assertEquals(1, record.emblem);
        assertEquals(2, record.groupType);
    }

    @Test
    public void newGameOverARecordAsksBeforeResetting() throws Exception {
        final Game game = Emulator.start();
        game.playerData.gameStarted = true;
        game.playerData.money = 4321;
        game.playerData.save();
        Emulator.toTitle(game);
        // With a started game stored, the title preselects item 1, so UP moves to new game.
        assertEquals(1, game.titleScreen.selectedItem);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.CONFIRM);
        assertTrue(game.hasMessage);
        // BACK declines the reset prompt: money keeps 4321 and the game stays on the title, scene
        // 2.
        Emulator.press(Emulator.BACK);
        assertFalse(game.hasMessage);
        assertEquals(4321, game.playerData.money);
        assertEquals(2, game.sceneId);

        Emulator.press(Emulator.CONFIRM);
        // The second CONFIRM accepts the prompt; money falls to its default 500 and the stored
        // record already has gameStarted false while scene 10 is open.
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 10);
        assertEquals(500, game.playerData.money);
        assertFalse(new SaveData(game).gameStarted);
    }

    @Test
    public void continueGoesBackToTheStoryOrTheTownOrSaysThereIsNoRecord() throws Exception {
        final Game game = Emulator.title();
        Emulator.choose(game, 1);
        // Without a started record, continue only shows a message and stays on the title.
        assertTrue(game.hasMessage);
        assertEquals("没有记录", game.message);
        Emulator.press(Emulator.BACK);

        game.playerData.gameStarted = true;
        // inStory is stored false and then set true only in memory, so reaching scene 11 below
        // proves continue loads the stored record rather than the fields in memory.
        game.playerData.inStory = false;
        game.playerData.chapter = 3;
        game.playerData.save();
        game.playerData.inStory = true;
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 11);
        assertFalse(game.playerData.inStory);
        assertEquals(1, game.stripType);

        // BACK opens the map's save menu, two DOWNs reach the quit item, and BACK at its question
        // returns to the title.
        Emulator.press(Emulator.BACK);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.BACK);
        Emulator.waitTitleMenu(game);
        game.playerData.inStory = true;
        game.playerData.chapter = 4;
        game.playerData.storyRow = 3;
        game.playerData.save();
        Emulator.choose(game, 1);
        Emulator.waitScene(game, 3);
        assertEquals(4, game.playerData.chapter);
        // The row is set after scene 3 starts, so the test polls until it reaches chapterTable[3]
        // instead of asserting at once.
        Emulator.waitFor("saved row", () -> game.storyScreen.row == game.storyScreen.chapterTable[3]);
    }

    @Test
    public void aboutAndHelpScrollAndReturn() throws Exception {
        final Game game = Emulator.title();
        Emulator.choose(game, 3);
        // Help is screen 8; waiting for fadeState 0 as well puts the presses below after the fade.
        Emulator.waitFor("help", () -> game.titleScreen.screen == 8 && game.fadeState == 0);
        // UP at the top leaves scroll at 0.
        Emulator.press(Emulator.UP);
        assertEquals(0, game.titleScreen.scroll);
        // One DOWN per line is more than enough; scroll stops at lines.size() - linesPerPage, for
        // example 12 with 20 lines and 8 per page, so the last page stays full.
        for (int i = 0; i < game.titleScreen.lines.size(); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(game.titleScreen.lines.size() - game.titleScreen.linesPerPage, game.titleScreen.scroll);
        // Leaving help brings back screen 5 with item 3 still selected.
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor("title again", () -> game.titleScreen.screen == 5);
        assertEquals(3, game.titleScreen.selectedItem);

        Emulator.choose(game, 2);
        Emulator.waitFor("about", () -> game.titleScreen.screen == 6);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor("title again", () -> game.titleScreen.screen == 5);
    }

    @Test
    public void settingsToggleSoundAndSaveIt() throws Exception {
        final Game game = Emulator.title();
        Emulator.choose(game, 4);
        // Settings is screen 9; RIGHT turns sound off and CONFIRM stores it before the title
        // returns.
        Emulator.waitFor("settings", () -> game.titleScreen.screen == 9 && game.fadeState == 0);
        Emulator.press(Emulator.RIGHT);
        assertFalse(game.playerData.soundOn);
        Emulator.press(Emulator.CONFIRM);
        assertFalse(new SaveData(game).soundOn);
        Emulator.waitFor("title again", () -> game.titleScreen.screen == 5);
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        final Game game = Emulator.title();
        Emulator.choose(game, 5);
        // Exit stops the game loop, so the test polls until running is false and thread is null.
        Emulator.waitFor("MIDlet destroyed", () -> !game.running && game.thread == null);
    }
}
