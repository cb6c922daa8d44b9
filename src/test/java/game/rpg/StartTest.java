package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void logoThenStartScreenThenTitleMenuOfSixEntries() throws Exception {
        final Game game = Emulator.start();
        Emulator.waitFor("logo", () -> game.titleScreen != null && game.titleScreen.screen == 4);
        Emulator.waitFor("start screen prompt", () -> game.titleScreen.screen == 7 && game.titleScreen.timer <= 0);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor("title menu", () -> game.sceneId == 2 && game.titleScreen.screen == 5
                && game.titleScreen.introTimer == 0 && game.fadeState == 0);
        assertEquals(6, game.titleScreen.menuItems.length);
        assertEquals("开始游戏", game.titleScreen.menuItems[0]);
    }
}
