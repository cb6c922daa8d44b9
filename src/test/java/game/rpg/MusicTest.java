/*
 * Checks background music through game.midiPlayer by track number. Each screen asks for its own
 * track, turning sound off or pausing the MIDlet stops it, and resuming starts it again.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest {

    @After
    public void tearDown() throws InterruptedException {
        Emulator.stop();
    }

    @Test
    public void eachScreenPlaysItsTrackAndSoundOffStopsIt() throws Exception {
        final Game game = Emulator.title();
        Emulator.waitFor("title music", () -> game.midiPlayer.isPlaying((byte) 0));
        // After 2.5 s track 0 must still be playing.
        Thread.sleep(2500);
        assertTrue("track 0 loops past its one bar", game.midiPlayer.isPlaying((byte) 0));

        // Title entry 4 opens settings, screen 9. The first RIGHT turns sound off, leaving
        // currentTrack at -1, and the second turns it back on.
        Emulator.choose(game, 4);
        Emulator.waitFor("settings", () -> game.titleScreen.screen == 9 && game.fadeState == 0);
        Emulator.press(Emulator.RIGHT);
        assertEquals(-1, game.midiPlayer.currentTrack);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("title music again", () -> game.midiPlayer.isPlaying((byte) 0));
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitTitleMenu(game);
        // Entry 0 starts a game: scene 10, then after a confirm story scene 3 with track 1.
        Emulator.choose(game, 0);
        Emulator.waitScene(game, 10);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 3);
        Emulator.waitFor("story music", () -> game.midiPlayer.isPlaying((byte) 1));

        // Pausing stops the track and opens the story menu, and resuming plays track 1 again with
        // no key pressed.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(-1, game.midiPlayer.currentTrack);
        assertTrue(game.storyScreen.menuOpen);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitFor("story music after the pause", () -> game.midiPlayer.isPlaying((byte) 1));
    }

    @Test
    public void theTownMapAsksForItsTrackButNothingPlaysWithSoundOff() throws Exception {
        // Sound is off in the save, so half a second on the town map still leaves currentTrack at
        // -1.
        final Game game = Emulator.town(data -> data.soundOn = false);
        Thread.sleep(500);
        assertEquals(-1, game.midiPlayer.currentTrack);
    }
}
