/*
 * Tests the hire screen reached after the story. The first win leads through chapter two to scene
 * 9, where the list scrolls, a hire is paid once, a repeat hire and a hire with too little money
 * are refused, and leaving goes on to chapter three. A second test leaves the chapter four screen
 * at once for chapter five.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HireTest {

    @After
    public void tearDown() throws InterruptedException {
        Emulator.stop();
    }

    /**
     * Steps one row per press until the selection matches, and scrollOffset follows it.
     */
    private static void select(RecruitScreen shop, int row) throws InterruptedException {
        while (shop.selected != row) {
            Emulator.press(shop.selected < row ? Emulator.DOWN : Emulator.UP);
        }
    }

    @Test
    public void chapterTwoAfterTheFirstWinLeadsToTheHireScreenAndOnToChapterThree() throws Exception {
        final Game game = BattleTest.winFirstBattle();
        // 100 of this is the battle reward, so the first 500 hire leaves 100.
        assertEquals(600, game.playerData.money);
        StoryTest.readToTheEnd(game);
        Emulator.waitScene(game, 9);
        RecruitScreen shop = (RecruitScreen) game.currentScene;
        assertEquals(5, shop.soldierIndices.length);

        // CONFIRM enters step 1, the list. Row 3 scrolls the view by one, and returning to row 0
        // scrolls back.
        Emulator.press(Emulator.CONFIRM);
        assertEquals(1, shop.step);
        select(shop, 3);
        assertEquals(1, shop.scrollOffset);
        select(shop, 0);
        assertEquals(0, shop.scrollOffset);

        // The first confirm asks, the second pays, and the message is read while it is still open.
        Emulator.press(Emulator.CONFIRM);
        assertEquals("您确认花500金雇佣洛宾汉吗？", game.message);
        Emulator.press(Emulator.CONFIRM);
        assertEquals(100, game.playerData.money);
        assertTrue(game.playerData.recruited[0]);

        // Row 0 is already hired, so a second try charges nothing.
        Emulator.press(Emulator.CONFIRM);
        assertEquals("他已经受您雇佣了，不用再付佣金了。", game.message);
        Emulator.press(Emulator.CONFIRM);
        assertEquals(100, game.playerData.money);

        // Row 3 costs more than the 100 left, so the hire is refused and recruited[3] stays false.
        select(shop, 3);
        Emulator.press(Emulator.CONFIRM);
        assertEquals("您的钱不够,他不接受雇佣。", game.message);
        Emulator.press(Emulator.CONFIRM);
        assertEquals(100, game.playerData.money);
        assertFalse(game.playerData.recruited[3]);

        // One BACK returns from the list to step 0, and a second leaves for the story at chapter
        // 3, row 1.
        Emulator.press(Emulator.BACK);
        assertEquals(0, shop.step);
        Emulator.press(Emulator.BACK);
        Emulator.waitScene(game, 3);
        assertEquals(3, game.playerData.chapter);
        assertEquals(1, game.playerData.storyRow);
    }

    @Test
    public void leavingAfterChapterFourGoesToChapterFive() throws Exception {
        final Game game = StoryTest.continueChapter(4);
        StoryTest.readToTheEnd(game);
        Emulator.waitScene(game, 9);
        // DOWN then CONFIRM picks the second entry of step 0, leaving with no hire.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitScene(game, 3);
        assertEquals(5, game.playerData.chapter);
    }
}
