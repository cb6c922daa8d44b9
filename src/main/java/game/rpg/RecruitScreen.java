/*
 * Runs the soldier-hiring shop as a scene: each nextState call draws one frame, then handles keys
 * and returns 1 to stay or 3 to leave. step 0 shows a two-entry menu (hire, exit). step 1 shows a
 * scrolling list of the available soldiers, which buildSoldierList fills once into soldierIndices.
 * Choosing a soldier opens a game message. While hasMessage is set, keys only settle or close that
 * message, and a confirmed hire takes the fee from playerData.money and marks the unit recruited.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecruitScreen implements Scene {

   Image arrowImage;
   Game game;
   Image shopImage;
   String welcomeText = "欢迎，您可以雇佣";
   /**
    * 0 for the hire/exit menu, 1 for the soldier list.
    */
   int step = 0;
   /**
    * In step 0 the menu entry (0 hire, 1 exit); in step 1 the list slot in soldierIndices.
    */
   int selected = 0;
   /**
    * First list slot drawn; the list shows at most three soldier rows starting here.
    */
   int scrollOffset = 0;
   boolean[] hiredFlags;
   /**
    * Maps a list slot to a unit index used with GameData.unitStats, GameData.characterNames and
    * playerData.recruited.
    */
   int[] soldierIndices;

   public RecruitScreen(Game game) {
      this.game = game;

      try {
         this.shopImage = Image.createImage("/res/shop.png");
         Image.createImage("/res/lansquenet.png");
         this.arrowImage = Image.createImage("/res/arrow.png");
      } catch (Exception e) {
         ;
      }

      this.buildSoldierList();
   }

   /**
    * Releases the shop background reference and asks the VM to collect garbage.
    */
   public final void update() {
      this.shopImage = null;
      System.gc();
   }

   /**
    * Returns 1 to stay on this screen and 3 to leave it. Before leaving, storyStart and
    * transitionType are set for the caller to read.
    */
   private byte handleInput() {
      if(this.game.hasMessage) {
         // confirm keys settle the pending hire, the back key only closes the message
         if(this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
            // The money and recruited checks are repeated at confirm time, so confirming the
            // "already hired" or "not enough money" notice just closes it. Example: money 300 and
            // fee 200 leave money 100 and the unit recruited.
            if(this.game.playerData.money >= GameData.unitStats[this.soldierIndices[this.selected]][4] && !this.game.playerData.recruited[this.soldierIndices[this.selected]]) {
               this.game.playerData.money -= GameData.unitStats[this.soldierIndices[this.selected]][4];
               this.game.playerData.recruited[this.soldierIndices[this.selected]] = true;
            }

            this.game.hasMessage = false;
            this.game.setTexts("雇佣", "返回");
         } else if(this.game.consumeKey(262144, true)) {
            this.game.hasMessage = false;
            this.game.setTexts("雇佣", "返回");
         }

         // Message mode returns 1 even when no key fired, keeping the scene open.
         return 1;
      } else {
         if(this.game.consumeKey(262144, true)) {
            // Back from the menu leaves the shop; back from the list returns to the menu.
            if(this.step == 0) {
               // storyStart is 3 unless the chapter is 4, which makes it 5.
               this.game.storyStart = 3;
               if(this.game.playerData.chapter == 2) {
                  this.game.storyStart = 3;
               } else if(this.game.playerData.chapter == 4) {
                  this.game.storyStart = 5;
               }

               this.game.transitionType = 5;
               this.game.setTexts("", "");
               return 3;
            }

            this.step = 0;
            this.selected = 0;
            this.game.setTexts("确认", "退出");
         } else if(!this.game.consumeKey(1024, true) && !this.game.consumeKey(4, true)) {
            if(!this.game.consumeKey(16384, true) && !this.game.consumeKey(256, true)) {
               // Any of 2048, 16, 8192 or 64 is taken with no effect; only when none of them fired
               // are the confirm codes 131072, 4096 and 32 tried.
               if(!this.game.consumeKey(2048, true) && !this.game.consumeKey(16, true) && !this.game.consumeKey(8192, true) && !this.game.consumeKey(64, true) && (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true))) {
                  if(this.step == 0) {
                     // Entry 0 opens the list with the cursor on the first soldier; any other
                     // entry leaves the shop.
                     if(this.selected == 0) {
                        this.step = 1;
                        this.selected = 0;
                        this.game.setTexts("雇佣", "返回");
                        return 1;
                     }

                     if(this.game.playerData.chapter == 2) {
                        this.game.storyStart = 3;
                     } else if(this.game.playerData.chapter == 4) {
                        this.game.storyStart = 5;
                     }

                     this.game.transitionType = 5;
                     this.game.setTexts("", "");
                     return 3;
                  }

                  // Three outcomes: already hired, fee (unitStats column 4) above money, or a
                  // confirmation naming fee and soldier. Only the confirmation gets a cancel
                  // label.
                  if(this.game.playerData.recruited[this.soldierIndices[this.selected]]) {
                     this.game.message = "他已经受您雇佣了，不用再付佣金了。";
                     this.game.hasMessage = true;
                     this.game.setTexts("确认", "");
                  } else if(this.game.playerData.money < GameData.unitStats[this.soldierIndices[this.selected]][4]) {
                     this.game.message = "您的钱不够,他不接受雇佣。";
                     this.game.hasMessage = true;
                     this.game.setTexts("确认", "");
                  } else {
                     this.game.message = new StringBuffer().append("您确认花").append(GameData.unitStats[this.soldierIndices[this.selected]][4]).append("金雇佣").append(GameData.characterNames[this.soldierIndices[this.selected]]).append("吗？").toString();
                     this.game.hasMessage = true;
                     this.game.setTexts("确认", "取消");
                  }
               }
            } else if(this.step == 0) {
               // The menu has two entries, so 1 - selected toggles between 0 and 1.
               this.selected = 1 - this.selected;
            } else if(this.selected < this.soldierIndices.length - 1) {
               this.selected = (this.selected + 1) % this.soldierIndices.length;
               if(this.selected - this.scrollOffset > 2) {
                  ++this.scrollOffset;
               }
            }
         } else if(this.step == 0) {
            this.selected = 1 - this.selected;
         } else if(this.scrollOffset > 0 || this.scrollOffset == 0 && this.selected > 0) {
            this.selected = (this.selected - 1 + this.soldierIndices.length) % this.soldierIndices.length;
            if(this.selected - this.scrollOffset < 0) {
               --this.scrollOffset;
            }
         }

         return 1;
      }
   }

   /**
    * Draws the shop background and the dialog frame bottom-anchored at screenHeight (anchor 36 is
    * BOTTOM|LEFT), then either the menu panel or the list panel.
    */
   private void render() {
      this.game.graphics.drawImage(this.shopImage, 0, 0, 20);
      this.game.graphics.drawImage(this.game.dialogFrame, 0, GameData.screenHeight, 36);
      if(this.step == 0) {
         // paddings[0..3] are the top, bottom, left and right padding.
         int panelWidth = GameData.font.stringWidth("雇佣士兵") + GameData.paddings[2] + GameData.paddings[3];
         int panelHeight = 2 * GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
         int panelX = 2 + this.game.handImage.getWidth();
         byte panelY = 8;
         this.game.fillInnerPanel(this.game.graphics, panelX, panelY, panelWidth, panelHeight);
         this.game.graphics.setColor(16777215);
         this.game.graphics.drawString("雇佣士兵", panelX + panelWidth / 2, panelY + GameData.paddings[0], 17);
         this.game.graphics.drawString("退出", panelX + panelWidth / 2, panelY + GameData.paddings[0] + GameData.fontHeight, 17);
         // Hand x alternates between 2 and 0 every three frames (frameCount 0-2 gives 2, 3-5 gives
         // 0); its y is centred on the selected entry's row.
         this.game.graphics.drawImage(this.game.handImage, 2 - (int)(this.game.frameCount / 3L) % 2 * 2, panelY + GameData.paddings[0] + this.selected * GameData.fontHeight + GameData.fontHeight / 2 - this.game.handImage.getHeight() / 2, 20);
         this.game.graphics.drawString(this.welcomeText, 16, GameData.screenHeight - (56 + GameData.fontHeight) / 2, 20);
      } else {
         short listWidth = 168;
         // title, header, three rows and the money line
         int listHeight = 6 * GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
         // Subtraction binds before the shift, so the 168-wide panel is centred on screenWidth; e.g.
         // screenWidth 176 gives (176-168)>>1 = 4.
         int listX = GameData.screenWidth - listWidth >> 1;
         // Centres the panel vertically on y = 73.
         int listY = 73 - listHeight / 2;
         this.game.fillInnerPanel(this.game.graphics, listX, listY, listWidth, listHeight);
         GraphicsUtil.drawOutlinedString(this.game.graphics, 16777215, 0, "选择雇佣", GameData.screenWidth / 2, listY + GameData.paddings[0], 17);
         // x offsets inside the panel for the name, fee and state columns.
         byte nameColumn = 28;
         byte costColumn = 100;
         short stateColumn = 130;
         this.game.graphics.drawString("士兵名", listX + nameColumn, listY + GameData.paddings[0] + GameData.fontHeight, 20);
         this.game.graphics.drawString("佣金", listX + costColumn, listY + GameData.paddings[0] + GameData.fontHeight, 20);
         this.game.graphics.drawString("状态", listX + stateColumn, listY + GameData.paddings[0] + GameData.fontHeight, 20);
         // Draws slots from scrollOffset up to min(length, scrollOffset + 3) in rows 2-4, then the
         // footer; e.g. 5 soldiers at offset 1 draw slots 1 to 3.
         int row = this.scrollOffset;

         while(true) {
            int rowEnd = Math.min(this.soldierIndices.length, this.scrollOffset + 3);
            if(row >= rowEnd) {
               // The money line sits on row 5, below the three soldier rows.
               this.game.graphics.drawString(new StringBuffer().append("持有钱:").append(this.game.playerData.money).append("金").toString(), listX + GameData.paddings[2] + 1, listY + GameData.paddings[0] + GameData.fontHeight * 5, 20);
               // Top marker when rows are scrolled off above; bottom marker when more than three
               // slots remain from scrollOffset.
               if(this.scrollOffset > 0) {
                  GraphicsUtil.drawClippedImage(this.game.graphics, this.arrowImage, 0, 0, listX + listWidth - GameData.paddings[3] - 9, listY + GameData.paddings[0] + 5, 10, 5);
               }

               if(this.soldierIndices.length > this.scrollOffset + 3) {
                  GraphicsUtil.drawClippedImage(this.game.graphics, this.arrowImage, 0, 5, listX + listWidth - GameData.paddings[3] - 9, listY + listHeight - GameData.paddings[1] - 5, 10, 5);
               }

               byte handOffset = 4;
               // The hand points at the selected soldier's visible row, 2 + selected -
               // scrollOffset.
               this.game.graphics.drawImage(this.game.handImage, -handOffset - (int)(this.game.frameCount / 3L) % 2 * 2, listY + GameData.paddings[0] + (2 + this.selected - this.scrollOffset) * GameData.fontHeight + GameData.fontHeight / 2 - this.game.handImage.getHeight() / 2, 20);
               // Stats of the selected soldier in the dialog area: unitStats column 0 is life, 3
               // move, 1 attack and 2 defence.
               this.game.graphics.drawString(new StringBuffer().append("生命:").append(GameData.unitStats[this.soldierIndices[this.selected]][0]).toString(), 32, GameData.screenHeight - 56 + GameData.paddings[0] + 2, 20);
               this.game.graphics.drawString(new StringBuffer().append("移动力:").append(GameData.unitStats[this.soldierIndices[this.selected]][3]).toString(), GameData.screenWidth / 2, GameData.screenHeight - 56 + GameData.paddings[0] + 2, 20);
               this.game.graphics.drawString(new StringBuffer().append("攻击:").append(GameData.unitStats[this.soldierIndices[this.selected]][1]).toString(), 32, GameData.screenHeight - 56 + GameData.paddings[0] + 2 + GameData.fontHeight, 20);
               this.game.graphics.drawString(new StringBuffer().append("防御:").append(GameData.unitStats[this.soldierIndices[this.selected]][2]).toString(), GameData.screenWidth / 2, GameData.screenHeight - 56 + GameData.paddings[0] + 2 + GameData.fontHeight, 20);
               break;
            }

            this.game.graphics.drawString(GameData.characterNames[this.soldierIndices[row]], listX + nameColumn, listY + GameData.paddings[0] + GameData.fontHeight * (2 + row - this.scrollOffset), 20);
            // The fee is unitStats column 4, appended to an empty string to turn it into text.
            this.game.graphics.drawString(new StringBuffer().append(GameData.unitStats[this.soldierIndices[row]][4]).append("").toString(), listX + costColumn, listY + GameData.paddings[0] + GameData.fontHeight * (2 + row - this.scrollOffset), 20);
            this.game.graphics.drawString(this.game.playerData.recruited[this.soldierIndices[row]]?"已雇":"可雇", listX + stateColumn, listY + GameData.paddings[0] + GameData.fontHeight * (2 + row - this.scrollOffset), 20);
            ++row;
         }
      }

   }

   /**
    * From chapter 5 on, unit 5 is marked available in playerData itself, not only in this list.
    * Two passes over units 0-5: count the available ones, then fill soldierIndices in unit order.
    * Example: available units 0, 2 and 5 give soldierIndices {0, 2, 5}.
    */
   private void buildSoldierList() {
      if(this.game.playerData.chapter > 4) {
         this.game.playerData.available[5] = true;
      }

      this.selected = 0;
      int count = 0;

      int unit;
      for(unit = 0; unit < 6; ++unit) {
         if(this.game.playerData.available[unit]) {
            ++count;
         }
      }

      this.soldierIndices = new int[count];
      this.hiredFlags = new boolean[count];
      int slot = 0;

      for(unit = 0; unit < 6; ++unit) {
         if(this.game.playerData.available[unit]) {
            this.soldierIndices[slot] = unit;
            this.hiredFlags[slot] = this.game.playerData.recruited[unit];
            ++slot;
         }
      }

   }

   /**
    * Starts music track 1 when sound is on and it is not already playing. Draws this frame from
    * the state before input, then returns handleInput's result (1 stay, 3 leave).
    */
   public final byte nextState() {
      if(this.game.playerData.soundOn && !this.game.midiPlayer.isPlaying((byte)1)) {
         this.game.midiPlayer.play((byte)1);
      }

      this.render();
      return this.handleInput();
   }
}
