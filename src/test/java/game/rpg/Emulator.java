package game.rpg;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README does, and presses its keys.
 */
final class Emulator {

    static final int CONFIRM = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static calvobexMID midlet;

    static Game start() {
        Headless.main(new String[] {"--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "game.rpg.calvobexMID"});
        midlet = (calvobexMID) MIDletBridge.getCurrentMIDlet();
        return midlet.game;
    }

    static void stop() {
        if (midlet != null) {
            midlet.game.running = false;
            midlet = null;
        }
    }

    /** Holds the key for a few frames, as a thumb does. */
    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(80);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
