/*
 * Tests the SMS shop reached from the town's save menu, with the emulator's SMS connection set to
 * unpaid or paid. The shop is an SmsCanvas made current on the display and driven by its commands
 * instead of keys. Its text is read through reflection on the messageText field. tearDown resets
 * the paid flag so a paid test does not carry over.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ShopTest {

    @After
    public void tearDown() throws InterruptedException {
        org.microemu.cldc.sms.Connection.setPaid(false);
        Emulator.stop();
    }

    /** Opens the shop from the town's save menu. */
    private static SmsCanvas openShop(final Game game) throws InterruptedException {
        // BACK opens the save menu, and three DOWNs and FIRE pick its fourth entry, the shop.
        Emulator.press(Emulator.BACK);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("shop", () -> Display.getDisplay(game.midlet).getCurrent() == game.shop);
        assertTrue(game.shop.okCommand.getLabel().equals("确认"));
        return game.shop;
    }

    private static void command(SmsCanvas shop, Command command) {
        // Sends the command the way the display does, so the canvas's command handling runs.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, shop);
    }

    private static String text(SmsCanvas shop) {
        try {
            java.lang.reflect.Field field = SmsCanvas.class.getDeclaredField("messageText");
            field.setAccessible(true);
            return (String) field.get(shop);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theUnpaidSmsFailsCanBeRetriedAndLeavesWithNoReward() throws Exception {
        final Game game = Emulator.town(data -> { });
        final SmsCanvas shop = openShop(game);
        command(shop, shop.okCommand);
        // The send thread sets the failure phase, then appends the reason to its text.
        Emulator.waitFor("failure and its reason", () -> shop.phase == 1 && text(shop).contains("发送短信出错"));
        // The failure text starts with its own line and ends with the reason.
        assertTrue(text(shop).startsWith("短信没有发送成功"));
        assertTrue(text(shop).endsWith("发送短信出错4"));

        // OK again retries and must fail the same way.
        command(shop, shop.okCommand);
        Emulator.waitFor("failure again", () -> shop.phase == 1 && text(shop).contains("发送短信出错"));
        // The first cancel returns to phase 0, and the second leaves for the game canvas with
        // money at 500 and column 7 at 2.
        command(shop, shop.cancelCommand);
        assertEquals(0, shop.phase);
        command(shop, shop.cancelCommand);
        Emulator.waitFor("game again", () -> Display.getDisplay(game.midlet).getCurrent() == game);
        assertEquals(500, game.playerData.money);
        assertEquals(2, game.playerData.units[0][7]);

        // FIRE on the still-highlighted entry reopens the shop, whose dots thread must run again.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("shop again", () -> Display.getDisplay(game.midlet).getCurrent() == shop);
        Thread.sleep(200);
        assertTrue("the sending dots run on a second visit", shop.animThread.isAlive());
    }

    @Test
    public void aPaidSmsAddsMoneyAndMeritForEveryHero() throws Exception {
        final Game game = Emulator.town(data -> { });
        final SmsCanvas shop = openShop(game);
        org.microemu.cldc.sms.Connection.setPaid(true);
        command(shop, shop.okCommand);
        // Waiting for phase 2 and a set okCommand together avoids sending a command before it
        // exists.
        Emulator.waitFor("success and its command", () -> shop.phase == 2 && shop.okCommand != null);
        assertTrue(text(shop).startsWith("换取成功"));
        command(shop, shop.okCommand);
        Emulator.waitFor("game again", () -> Display.getDisplay(game.midlet).getCurrent() == game);
        // A paid SMS adds 500 to the 500 money and raises column 7 from 2 to 4 for all five
        // heroes.
        assertEquals(1000, game.playerData.money);
        for (int i = 0; i < 5; i++) {
            assertEquals(4, game.playerData.units[i][7]);
        }
    }
}
