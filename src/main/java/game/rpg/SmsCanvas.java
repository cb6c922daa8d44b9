/*
 * Shows a paid SMS offer and sends the SMS once the user confirms. setPhase drives a small state
 * machine (offer, sending, success, failure) and rebuilds the soft commands each time.
 * commandAction reacts to those commands and starts a send thread. run serves two threads, told
 * apart by identity: sendThread opens a WMA MessageConnection, sends smsPayload to smsNumber and
 * moves to phase 2 or 1, while animThread advances the dots painted during sending. choice records
 * how the dialog ended for the game to read.
 */
package game.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Displays a SMS send progress dialog with dot animation,
 * and handles the actual SMS transmission in a background thread.
 */
public final class SmsCanvas extends Canvas implements CommandListener, Runnable {

   Command cancelCommand;

   Game game;

   Command okCommand;

   /**
    * Counts 0-59 and is advanced every 80 ms by the animation thread; paint shows dotTick / 10
    * dots.
    */
   private int dotTick;

   /**
    * Loop flag for the animation thread; stopAnimation clears it.
    */
   private boolean running = true;

   private String smsNumber = "123456";

   private String smsPayload = "YX";

   /**
    * Y of the first text line; keyPressed moves it in steps of 10 and setPhase resets it to 1.
    */
   private int textY = 1;

   Font font = Font.getFont(0, 0, 8);

   private String messageText = "";

   Thread animThread;

   byte phase = 0;

   /**
    * 0 while open, 1 after OK on success, 2 after exit from the offer.
    */
   public byte choice = 0;

   Thread sendThread;

   public SmsCanvas(Game game, String payload, String number) {
      this.font.getHeight();
      this.game = game;
      this.smsPayload = payload;
      this.smsNumber = number;
      this.setCommandListener(this);
      // Starting in phase 0 shows the offer with its OK and exit commands.
      this.setPhase((byte)0);
   }

   /**
    * Phases: 0 offer, 1 failure, 2 success, 3 sending. Each phase resets the text scroll. For
    * phases 0 and 2, a shopOffer other than 0 or 1 keeps the previous text. serviceRepaints
    * makes the new text paint before this returns.
    */
   public final void setPhase(byte newPhase) {
      this.phase = newPhase;
      this.textY = 1;
      String okLabel;
      String cancelLabel;
      switch(this.phase) {
      case 0:
         if(this.game.shopOffer == 0) {
            this.messageText = "发送短信可购买500金币和每佣兵2战绩(资费2元/次，不会产生包月)，按确认后发送换取";
         } else if(this.game.shopOffer == 1) {
            this.messageText = "发送短信可换取游戏中原地复活1次(资费2元/次，不会产生包月)，按确认后发送；如选择退出，则返回主菜单当前进度不会保存。";
         }

         okLabel = "确认";
         cancelLabel = "退出";
         this.setCommands(okLabel, cancelLabel);
         break;
      case 1:
         this.messageText = "短信没有发送成功，扣除失败";
         okLabel = "重试";
         cancelLabel = "返回";
         this.setCommands(okLabel, cancelLabel);
         break;
      case 2:
         if(this.game.shopOffer == 0) {
            this.messageText = "换取成功，500金币和每佣兵2战绩已加入账上，请核实，按确定后您可以继续玩游戏.";
         } else if(this.game.shopOffer == 1) {
            this.messageText = "换取成功，原地复活1次已加入账上，请核实，按确定后您可以继续玩游戏";
         }

         okLabel = "确定";
         cancelLabel = "";
         this.setCommands(okLabel, cancelLabel);
         break;
      case 3:
         // Restarting the tick makes the dots grow again from none.
         this.dotTick = 0;
         this.messageText = "正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
         okLabel = "";
         cancelLabel = "";
         this.setCommands(okLabel, cancelLabel);
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * OK in offer or failure sends on a new thread, so the blocking open and send, and any
    * permission prompt, stay out of the command callback. Phase 3 has no commands, so nothing
    * fires while sending.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         switch(this.phase) {
         case 0:
         case 1:
            this.setPhase((byte)3);
            this.sendThread = new Thread(this);
            this.sendThread.start();
            break;
         case 2:
            this.choice = 1;
            this.game.restoreDisplay();
         }

      } else if(command == this.cancelCommand) {
         // Cancel from failure returns to the offer for another try instead of closing.
         switch(this.phase) {
         case 0:
            this.choice = 2;
            this.game.restoreDisplay();
            break;
         case 1:
            this.setPhase((byte)0);
         }
      }
   }

   /**
    * Line i is drawn at y + i * font height; the graphics' current font sets both the wrapping and
    * the spacing.
    */
   private static void drawWrappedText(Graphics g, String text, int x, int y, int width, int anchor, int color) {
      g.setColor(color);
      int line = 0;

      String lineText;
      for(Vector lines = wrapText(text, g.getFont(), width, " ,?!"); line < lines.size(); ++line) {
         lineText = (String)lines.elementAt(line);
         g.drawString(lineText, x, y + g.getFont().getHeight() * line, anchor);
      }

   }

   /**
    * Splits text into lines no wider than width. A newline ends a line when the text before it
    * fits. Otherwise the longest fitting prefix is searched from the previous line's length, then
    * pulled back to just after the last separator. On an exception the lines built so far are
    * returned.
    */
   private static Vector wrapText(String text, Font font, int width, String separators) {
      Vector lines = new Vector();
      String rest = text;
      // the previous line's length is the first guess for the next one
      int lastLength = 1;

      try {
         while(!rest.equals("")) {
            int end;
            // A newline at index 0 keeps end at 0 and yields an empty line; that newline is
            // stripped below.
            if((end = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, end - 1)) >= width) {
               end = -1;
            }

            search: {
               if(end == -1) {
                  // A rest shorter than the last line's length is taken whole without measuring.
                  if(lastLength > rest.length()) {
                     end = rest.length();
                  } else {
                     end = lastLength;
                     // Example: if 10 characters fit and lastLength is 1, end steps up by 1 until
                     // 10, where 10 characters fit but 11 do not.
                     int direction = font.stringWidth(rest.substring(0, end)) > width?-1:1;
                     if(end < rest.length()) {
                        // move until the longest prefix that still fits is found
                        while((font.stringWidth(rest.substring(0, end)) > width || font.stringWidth(rest.substring(0, end + 1)) <= width) && (end += direction) != rest.length()) {
                        }
                     }
                  }

                  if(!separators.equals("")) {
                     int fitEnd = end;
                     if(end < rest.length()) {
                        // prefer to break right after a separator
                        do {
                           if(separators.indexOf(rest.substring(end - 1, end)) != -1) {
                              break search;
                           }
                        } while(--end != 0);

                        end = fitEnd;
                     }
                  }
               }
            }

            lastLength = end;
            lines.addElement(rest.substring(0, end));
            if(end == rest.length()) {
               rest = "";
            } else {
               rest = rest.substring(end);
               // A newline right at the split is dropped so the next line does not start with it.
               if(rest.substring(0, 1).equals("\n")) {
                  rest = rest.substring(1);
               }
            }
         }

         return lines;
      } catch (Exception e) {
         System.out.println("getSubsection:" + e);
         return lines;
      }
   }

   public final void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      // Key codes 50 and 56 are the 2 and 8 number keys; game actions 1 and 6 are UP and DOWN. A
      // larger textY moves the text down, and the change shows at the next repaint.
      if(keyCode == 50 || action == 1) {
         this.textY += 10;
      } else if(keyCode == 56 || action == 6) {
         this.textY -= 10;
      }

   }

   protected final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setFont(this.font);
      String dots = "";
      // dotTick 0-59 gives 0-5 dots; e.g. dotTick 35 appends three.
      if(this.phase == 3) {
         for(int i = 0; i < this.dotTick / 10; ++i) {
            dots = dots + '.';
         }
      }

      drawWrappedText(g, this.messageText + dots, 2, this.textY, this.getWidth() - 4, 20, 15654399);
   }

   private void clearCommands() {
      if(this.okCommand != null) {
         this.removeCommand(this.okCommand);
      }

      // Nulling both makes commandAction's identity checks miss any removed command.
      this.okCommand = null;
      if(this.cancelCommand != null) {
         this.removeCommand(this.cancelCommand);
      }

      this.cancelCommand = null;
   }

   public final void run() {
      Thread current;
      // One run body serves both threads, picked by which thread is executing.
      if((current = Thread.currentThread()) != this.animThread) {
         if(current == this.sendThread) {
            String result = "";
            MessageConnection connection = null;

            try {
               // Open and send errors are kept as text in result instead of propagating; an empty
               // result afterwards counts as success.
               connection = (MessageConnection)Connector.open("sms://" + this.smsNumber);
            } catch (IOException e) {
               result = "发送短信出错1" + e.getMessage();
            } catch (SecurityException e) {
               result = "发送短信出错2";
            } catch (NullPointerException e) {
               result = "发送短信出错3";
            }

            try {
               TextMessage textMessage = (TextMessage)connection.newMessage("text");
               Message message = textMessage;
               textMessage.setPayloadText(this.smsPayload);
               message.setAddress("sms://" + this.smsNumber);
               connection.send(message);
               connection.close();
            } catch (IOException e) {
               result = "发送短信出错4";
            } catch (SecurityException e) {
               result = "发送短信出错5";
            } catch (NullPointerException e) {
               result = "发送短信出错6";
            } finally {
               try {
                  if(connection != null) {
                     connection.close();
                  }
               } catch (IOException e) {
                  ;
               }

            }

            if(result == "") {
               result = "success";
            }

            if(result.equals("success") || result.equals("ordered")) {
               this.setPhase((byte)2);
               return;
            }

            this.setPhase((byte)1);
            // The error detail is appended after setPhase because setPhase replaces messageText.
            this.messageText = this.messageText + " " + result;
            return;
         }
      } else {
         // Runs until stopAnimation clears running. At about 12 ticks a second, one more dot
         // appears every 10 ticks, roughly every 0.8 s.
         while(this.running) {
            this.dotTick = (this.dotTick + 1) % 60;

            try {
               Thread.sleep(80L);
            } catch (InterruptedException e) {
               ;
            }

            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   /**
    * A null or empty label leaves that command out; OK is Command type 4 (OK) with priority 1, and
    * cancel is type 2 (BACK) with priority 2.
    */
   private void setCommands(String okLabel, String cancelLabel) {
      this.clearCommands();
      if(okLabel != null && okLabel != "") {
         this.okCommand = new Command(okLabel, 4, 1);
         this.addCommand(this.okCommand);
      }

      if(cancelLabel != null && cancelLabel != "") {
         this.cancelCommand = new Command(cancelLabel, 2, 2);
         this.addCommand(this.cancelCommand);
      }

   }

   /**
    * Each call starts a new animation thread that runs until stopAnimation.
    */
   public final void startAnimation() {
      this.running = true;
      this.animThread = new Thread(this);
      this.animThread.start();
   }

   public final void stopAnimation() {
      this.running = false;
   }
}
