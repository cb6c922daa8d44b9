/*
 * Checks startup order: the logo, screen 4, then the start screen, then a title menu of six
 * entries.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() throws InterruptedException {
        Emulator.stop();
    }

    @Test
    public void logoThenStartScreenThenTitleMenuOfSixEntries() throws Exception {
        final Game game = Emulator.start();
        // titleScreen stays null until it is created, hence the check.
        Emulator.waitFor("logo", () -> game.titleScreen != null && game.titleScreen.screen == 4);
        Emulator.toTitle(game);
        assertEquals(6, game.titleScreen.menuItems.length);
        assertEquals("开始游戏", game.titleScreen.menuItems[0]);
    }
}
