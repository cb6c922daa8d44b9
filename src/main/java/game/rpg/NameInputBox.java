/*
 * Edits the player's name in a text box of at most 12 characters, pre-filled from
 * playerData.playerName. OK copies the text into playerData. Cancel puts the stored name back into
 * the box, so a reopened box shows it. Both return the display to the game canvas; any other
 * command is ignored.
 */
package game.rpg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Name input text box for the player. Pre-fills with the current
 * player name and saves it back to PlayerData on confirm.
 */
public final class NameInputBox extends TextBox implements CommandListener {

   Command okCommand;
   Game game;
   Command cancelCommand;

   public NameInputBox(Game game, String title) {
      // Maximum size 12 with constraint 0 (TextField.ANY), so any characters are accepted.
      super(title, "", 12, 0);
      this.game = game;
      this.setString(this.game.playerData.playerName);
      this.okCommand = new Command("确认", 4, 1);
      this.addCommand(this.okCommand);
      this.cancelCommand = new Command("取消", 2, 2);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         this.game.playerData.playerName = this.getString();
      } else if(command == this.cancelCommand) {
         this.setString(this.game.playerData.playerName);
      } else {
         return;
      }

      Display.getDisplay(this.game.midlet).setCurrent(this.game);
   }
}
