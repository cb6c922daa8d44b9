/*
 * Wraps MicroEmulator's headless host for the tests. start launches the MIDlet and returns its
 * Game, and the other helpers press keys through the display and poll the game's fields until a
 * wanted state appears. The static midlet field is the only state shared between calls, so a test
 * must call stop before starting another game. Every wait gives up with an AssertionError after 15
 * seconds.
 */
package game.rpg;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README does, and presses its keys.
 */
final class Emulator {

    /**
     * Key codes passed unchanged to keyPressed and keyReleased.
     */
    static final int CONFIRM = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Set by start and cleared by stop, which uses it to find the game loop thread.
     */
    static calvobexMID midlet;

    static Game start() {
        // The system class loader runs the MIDlet from the test classpath, so the tests can read
        // the game's fields directly.
        Headless.main(new String[] {"--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "game.rpg.calvobexMID"});
        midlet = (calvobexMID) MIDletBridge.getCurrentMIDlet();
        return midlet.game;
    }

    /** Starts the game and goes past the logo and the start screen to the title menu. */
    static Game title() throws InterruptedException {
        return toTitle(start());
    }

    static Game toTitle(final Game game) throws InterruptedException {
        // The null check covers the frames before titleScreen exists. Screen 7 with its timer
        // spent is the start screen ready for a key.
        waitFor("start screen prompt", () -> game.titleScreen != null && game.titleScreen.screen == 7
                && game.titleScreen.timer <= 0);
        press(CONFIRM);
        waitTitleMenu(game);
        return game;
    }

    /** Waits until the title menu is shown and takes keys. */
    static void waitTitleMenu(final Game game) throws InterruptedException {
        // Scene 2, screen 5, no intro timer and no fade must all hold in one poll before keys are
        // pressed.
        waitFor("title menu", () -> game.sceneId == 2 && game.titleScreen.screen == 5
                && game.titleScreen.introTimer == 0 && game.fadeState == 0);
    }

    /** Moves the title menu's hand to an entry and confirms it. */
    static void choose(Game game, int item) throws InterruptedException {
        // Presses only DOWN until selectedItem matches, then confirms.
        while (game.titleScreen.selectedItem != item) {
            press(DOWN);
        }
        press(CONFIRM);
    }

    /** Waits until a scene is entered and its fade has finished. */
    static void waitScene(final Game game, final int sceneId) throws InterruptedException {
        // loadProgress must also be 0, and the extra 100 ms gives the new scene frames before the
        // first key.
        waitFor("scene " + sceneId, () -> game.sceneId == sceneId && game.fadeState == 0 && game.loadProgress == 0);
        Thread.sleep(100);
    }

    /**
     * Edits save data before it is written. town and the battle helpers take it as a lambda.
     */
    interface Setup {
        void on(SaveData data);
    }

    /** Continues a saved game that stands on the town map, set up as the test needs. */
    static Game town(Setup setup) throws InterruptedException {
        Game game = start();
        // Defaults first, then started and outside the story, so the title's highlighted entry
        // continues onto the town map. The setup runs last so it can override any of these, and
        // save writes everything before the title loads it.
        game.playerData.resetToDefaults();
        game.playerData.gameStarted = true;
        game.playerData.inStory = false;
        setup.on(game.playerData);
        game.playerData.save();
        toTitle(game);
        press(CONFIRM);
        waitScene(game, 11);
        return game;
    }

    /** Moves the hand onto a town, the way a thumb on the arrows does. */
    static void moveTo(Game game, int town) throws InterruptedException {
        TownScreen map = game.townScreen;
        // Each press follows the larger gap, so dx 5 and dy -2 give RIGHT. The loop stops on the
        // city or after 80 presses.
        for (int i = 0; i < 80 && !(map.onCity && map.selectedCityIdx == town); i++) {
            int dx = GameData.spots[town][0] - map.cursorX;
            int dy = GameData.spots[town][1] - map.cursorY;
            if (Math.abs(dx) >= Math.abs(dy)) {
                press(dx > 0 ? RIGHT : LEFT);
            } else {
                press(dy > 0 ? DOWN : UP);
            }
        }
    }

    /** Ends the game loop and waits for it to close its MIDlet, before another one starts. */
    static void stop() throws InterruptedException {
        // join waits at most five seconds, and clearing midlet makes a second stop do nothing.
        if (midlet != null) {
            Thread loop = midlet.game.thread;
            midlet.game.running = false;
            if (loop != null) {
                loop.join(5000);
            }
            midlet = null;
        }
    }

    /** Holds the key for a few frames, as a thumb does. */
    static void press(int keyCode) throws InterruptedException {
        // The sleeps after press and release leave the game loop frames to see each edge.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(80);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Polls every 20 ms on the test thread while the game loop writes the fields being read.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
