/*
 * Drives the title sequence and main menu as a state machine of screen ids: timed logo screens 3
 * and 4, a continue screen 7, the menu 5, scrolling text pages 6 and 8, and a sound page 9. The
 * owner calls update once per frame. update applies a pending screen id, lazily loads that screen
 * with loadScreen, and calls drawScreen, which paints the frame and then runs updateMenuInput. An
 * input result of 100 means the screen is finished. update then picks the next id, frees images
 * through leaveScreen, and may return a code other than 1 for the caller to act on.
 */
package game.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MainMenu
{
  /**
   * Screen currently shown; only changeScreen writes it.
   */
  public byte screen;
  /**
   * Holds the next screen id to switch to on the next update, or 1 to stay. drawScreen's result is
   * also stored here, and 100 means the current screen is done.
   */
  public byte state;
  /**
   * The menu checks this to keep its cursor when coming back from pages 6, 8 and 9.
   */
  public byte prevScreen;
  byte animPhase;
  int timer;
  int selectedItem;
  int bgColor;
  /**
   * Index of the first visible entry of lines; moving down keeps scroll + linesPerPage within
   * lines.size().
   */
  int scroll;
  int linesPerPage;
  /**
   * Frames left before all menu items are shown and input is accepted; loadScreen sets it to 20.
   */
  int introTimer;
  
  Image logoImage;
  Image startImage;
  Image arrowImage;
  Vector lines;
  Game game;
  /**
   * Set by changeScreen so that the next update runs loadScreen for the new screen exactly once.
   */
  private boolean needsLoad;
  final String[] menuItems = {
    "\u5f00\u59cb\u6e38\u620f", 
    "\u7ee7\u7eed\u6e38\u620f", 
    "\u5173\u4e8e", 
    "\u5e2e\u52a9", 
    "\u8bbe\u7f6e", 
    "\u9000\u51fa" };
  
  public MainMenu(Game g)
  {
    this.game = g;
    // Because state starts at 4, the first update calls changeScreen(4), so the sequence opens on
    // screen 4.
    this.state = 4;
  }
  
  public final void changeScreen(byte id)
  {
    this.needsLoad = true;
    this.prevScreen = this.screen;
    this.screen = id;
    this.state = 1;
    // Clearing keys stops a press that ended the previous screen from also acting on the new one.
    this.game.resetKeys();
  }
  
  private void releaseImages()
  {
    // arrowImage is not cleared here, so it stays loaded between text pages.
    this.logoImage = null;
    this.startImage = null;
    System.gc();
  }
  
  private byte updateMenuInput()
  {
    // While the menu shows a message, only two key codes are handled and every other key is
    // ignored. The first code resets and saves the player data and returns 100, which update then
    // handles as a confirm of the current selectedItem.
    if ((this.screen == 5) && (this.game.hasMessage))
    {
      if (this.game.consumeKey(131072, true))
      {
        this.game.playerData.resetToDefaults();
        this.game.playerData.save();
        this.game.hasMessage = false;
        this.game.setTexts("", "");
        return 100;
      }
      if (this.game.consumeKey(262144, true))
      {
        this.game.hasMessage = false;
        this.game.setTexts("", "");
        return 1;
      }
      return 1;
    }
    switch (this.screen)
    {
    case 4: 
    case 3: 
      // Either listed key ends the screen early; otherwise it ends by itself when timer reaches 0
      // (for example, after 35 frames on screen 4).
      if (this.timer > 0)
      {
        this.timer -= 1;
        if ((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true))) {
          return 100;
        }
      }
      else
      {
        return 100;
      }
      break;
    case 5: 
      // Keys are ignored until the countdown ends, which is while drawScreen is still revealing
      // menu items.
      if (this.introTimer > 0) {
        this.introTimer -= 1;
        if (this.introTimer < 0) {
          this.introTimer = 0;
        }
        break;
      }
      if ((this.game.consumeKey(131072, true)) || (this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)))
      {
        return 100;
      }
      if ((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true)) || (this.game.consumeKey(8192, true)) || (this.game.consumeKey(64, true)))
      {
        // The cursor wraps over six items; adding 5 modulo 6 steps back by one, so 0 becomes 5.
        this.selectedItem = ((this.selectedItem + 1) % 6);
      }
      else if ((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true)) || (this.game.consumeKey(2048, true)) || (this.game.consumeKey(16, true)))
      {
        this.selectedItem = ((this.selectedItem + 5) % 6);
      }
      break;
    
    case 7: 
      // Unlike the logo screens, this one ends as soon as a listed key is pressed; timer only
      // delays the prompt drawn in drawScreen.
      if (this.timer > 0) {
        this.timer -= 1;
      }
      if ((this.game.consumeKey(131072, true)) || (this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)))
      {
        return 100;
      }
      break;
    case 6: 
    case 8: 
      if ((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true)))
      {
        if (this.scroll > 0) {
          this.scroll -= 1;
        }
      }
      else if ((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true)))
      {
        // Moving down stops once the last line is on the page; 8 lines with 6 per page allow
        // scroll values 0..2.
        if (this.scroll + this.linesPerPage < this.lines.size()) {
          this.scroll += 1;
        }
      }
      else if ((this.game.consumeKey(131072, true)) || (this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)))
      {
        return 100;
      }
      break;
    case 9: 
      // up/down keys are swallowed; left/right toggles the sound setting
      if ((!this.game.consumeKey(1024, true)) && (!this.game.consumeKey(4, true)) && (!this.game.consumeKey(16384, true)) && (!this.game.consumeKey(256, true)))
      {
        if ((this.game.consumeKey(2048, true)) || (this.game.consumeKey(8192, true)) || (this.game.consumeKey(16, true)) || (this.game.consumeKey(64, true)))
        {
          // The music follows the toggle at once, but the setting is only saved when the page is
          // left below.
          this.game.playerData.soundOn = (!this.game.playerData.soundOn);
          if (this.game.playerData.soundOn) {
            this.game.midiPlayer.play((byte)0);
          } else {
            this.game.midiPlayer.stopAll();
          }
        }
        else if ((this.game.consumeKey(131072, true)) || (this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true)))
        {
          this.game.playerData.save();
          return 100;
        }
      }
      break;
    
    }
    return 1;
  }
  
  private void loadScreen(byte screenId)
  {
    // Each case loads only what its screen draws. IOExceptions are swallowed, which leaves the
    // image null.
    switch (screenId)
    {
    case 4: 
      this.bgColor = 16777215;
      // Timers here count frames and are decremented in updateMenuInput.
      this.timer = 35;
      try
      {
        this.logoImage = Image.createImage("/res/logoMET.png");
      } catch (IOException localIOException1) {}
      break;
    case 3: 
      this.bgColor = 16777215;
      this.timer = 40;
      try
      {
        this.logoImage = Image.createImage("/res/splogo.png");
      } catch (IOException localIOException2) {}
      break;
    case 5: 
      // Twenty frames let drawScreen reveal the six menu items one every 3 frames.
      this.introTimer = 20;
      try
      {
        this.startImage = Image.createImage("/res/start.png");
      } catch (IOException localIOException3) {}
      break;
    
    case 7: 
      this.bgColor = 0;
      this.timer = 35;
      try
      {
        // Screen 7 draws the start image as its centred logo over a background of color 0.
        this.logoImage = Image.createImage("/res/start.png");
      } catch (IOException localIOException4) {}
      break;
    case 6: 
      this.lines = new Vector();
      this.lines.addElement("\u6e38\u620f\u5f00\u53d1\u5546:");
      this.lines.addElement("Example Studio");
      this.lines.addElement("www.game.example");
      this.lines.addElement("\u5ba2\u670d\u7535\u8bdd:");
      this.lines.addElement("000-00000000");
      this.lines.addElement("\u5ba2\u670d\u90ae\u7bb1");
      this.lines.addElement("support@mail");
      this.lines.addElement(".example");
      // Page size is the screen height minus 36 pixels, divided by the line height; a height of
      // 208 with 16-pixel lines gives 172/16 = 10 lines.
      this.linesPerPage = ((GameData.screenHeight - 36) / GameData.fontHeight);
      this.scroll = 0;
      try
      {
        this.arrowImage = Image.createImage("/res/arrow.png");
      } catch (IOException localIOException5) {}
      break;
    case 8: 
      // The text is wrapped to screenWidth - 10 pixels, matching the 5-pixel left margin used when
      // the lines are drawn.
      this.lines = GraphicsUtil.wrapText("\u6e38\u620f\u7b80\u4ecb\uff1a \u5927\u9646\u53863286\u5e74\uff0c\u795e\u4e4b\u4f7f\u8005\u964d\u4e34\u5965\u6d1b\u514b\u5927\u9646150\u5e74\u4e4b\u540e\u3002\u53d7\u60e0\u4e8e\u795e\u4f7f\u5e26\u6765\u7684\u795e\u7684\u6069\u60e0\uff0c\u751f\u6d3b\u5bcc\u8db3\u4f46\u662f\u5b89\u9038\u7684\u5965\u6d1b\u514b\u5e1d\u56fd\uff0c\u88ab\u90bb\u8fd1\u7684\u56fd\u5bb6\u4fb5\u7565\u3002\u4e60\u60ef\u4e8e\u9526\u8863\u7389\u98df\u751f\u6d3b\u7684\u5965\u6d1b\u514b\u5c45\u6c11\uff0c\u7eb7\u7eb7\u96c7\u7528\u4f63\u5175\u4fdd\u62a4\u81ea\u5df1\u7684\u8d22\u4ea7\u3002\u5f53\u6218\u4e89\u7ed3\u675f\uff0c\u4f63\u5175\u4e5f\u5e76\u6ca1\u6709\u79bb\u5f00\u3002\u5965\u6d1b\u514b\u5927\u9646\u62e5\u6709\u4e16\u754c\u4e0a\u6700\u591a\u6700\u4f18\u79c0\u7684\u4f63\u5175\uff0c\u56e0\u6b64\u4e5f\u88ab\u79f0\u4e3a\u4f63\u5175\u5927\u9646\uff0c\u800c\u90a3\u573a\u6218\u4e89\u4e5f\u56e0\u4e3a\u4f63\u5175\u7684\u5927\u91cf\u53c2\u4e0e\uff0c\u88ab\u79f0\u4e3a\u4f63\u5175\u6218\u4e89\u3002\u6e38\u620f\u7684\u6545\u4e8b\uff0c\u5c31\u53d1\u751f\u5728\u6218\u4e89\u5df2\u7ecf\u7ed3\u675f\u5f88\u4e45\uff0c\u5f88\u591a\u91ce\u5fc3\u5bb6\u901a\u8fc7\u4f63\u5175\u56e2\u5360\u636e\u5e02\u9547\u4e4b\u65f6\u3002 \u6e38\u620f\u89c4\u5219\uff1a \u5df1\u65b9\u57ce\u5e02 \u8bad\u7ec3\uff1a\u63d0\u5347\u4f63\u5175\u6218\u6597\u80fd\u529b \u6cbb\u5b89\uff1a\u63d0\u5347\u57ce\u5e02\u6cbb\u5b89\u6c34\u5e73 \u67e5\u770b\uff1a\u6d4f\u89c8\u57ce\u9547\u3001\u4f63\u5175\u3001\u8d22\u653f\u4fe1\u606f. \u654c\u65b9\u57ce\u5e02 \u653b\u51fb\uff1a\u5411\u654c\u65b9\u52bf\u529b\u53d1\u52a8\u8fdb\u653b \u67e5\u770b\uff1a\u6d4f\u89c8\u654c\u65b9\u57ce\u9547\u4fe1\u606f\u9632\u5fa1\u5ea6\u964d\u4e3a0\u540e\u53ef\u5360\u9886\u57ce\u9547\u5360\u9886\u57ce\u9547\u540e\u53ef\u4ee5\u589e\u52a0\u8d22\u653f\u6536\u5165 \u64cd\u4f5c\u65b9\u6cd5\uff1a \u5411\u4e0a\u79fb\u52a8\u5149\u6807\uff1a\u65b9\u5411\u952e\u4e0a \u5411\u4e0b\u79fb\u52a8\u5149\u6807\uff1a\u65b9\u5411\u952e\u4e0b \u5411\u5de6\u79fb\u52a8\u5149\u6807\uff1a\u65b9\u5411\u952e\u5de6 \u5411\u53f3\u79fb\u52a8\u5149\u6807\uff1a\u65b9\u5411\u952e\u53f3 \u786e\u5b9a\u9009\u62e9\uff1a    \u5de6\u8f6f\u952e   \u53d6\u6d88\u9009\u62e9\uff1a    \u53f3\u8f6f\u952e", GameData.font, GameData.screenWidth - 10, " ");
      this.linesPerPage = ((GameData.screenHeight - 36) / GameData.fontHeight);
      this.scroll = 0;
      try {
        this.arrowImage = Image.createImage("/res/arrow.png");
      } catch (IOException localIOException6) {}
    }
    // Cleared after every case, including unknown ids, so the same screen never loads twice.
    this.needsLoad = false;
  }
  
  public final void leaveScreen(boolean freeResources, int newSelection)
  {
    // The caller has already put the next screen id in state. Music keeps playing when moving to
    // the menu or its pages and stops otherwise, for example when screen 4 hands over to 7.
    if ((this.state != 6) && (this.state != 8) && (this.state != 9) && (this.state != 5)) {
      this.game.midiPlayer.stopAll();
    }
    if (freeResources) {
      releaseImages();
    }
    // A negative value keeps the current cursor; pages pass their own menu index so the cursor
    // returns to the item that opened them.
    if (newSelection >= 0) {
      this.selectedItem = newSelection;
    }
    this.bgColor = 0;
  }
  
  private byte drawScreen()
  {
    // Every frame starts with a full-screen fill in bgColor, then the logo centred with anchor 3
    // if one is loaded.
    this.game.graphics.setColor(this.bgColor);
    this.game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
    if (this.logoImage != null) {
      this.game.graphics.drawImage(this.logoImage, GameData.screenWidth >> 1, GameData.screenHeight >> 1, 3);
    }
    switch (this.screen)
    {
    case 5: 
      this.game.graphics.drawImage(this.startImage, 0, 0, 20);
      if (this.game.fadeState == 0)
      {
        // One more item appears every 3 frames: introTimer 20 gives 0 items, 17 gives 1, and 2 or
        // less gives 6, matching the six menuItems.
        int displayCount = (20 - this.introTimer) / 3;
        if (displayCount > 0)
        {
          // The box width comes from the first item's width plus 6 pixels and the side paddings,
          // so all items are assumed to fit in it.
          int maxItemWidth = GameData.font.stringWidth("\u5f00\u59cb\u6e38\u620f") + 6 + GameData.paddings[2] + GameData.paddings[3];
          
          int boxHeight = GameData.fontHeight * displayCount + GameData.paddings[0] + GameData.paddings[1];
          
          this.game.fillPanel(this.game.graphics, (GameData.screenWidth - maxItemWidth) / 2, 54, maxItemWidth, boxHeight, 0);
          
          int menuY = 54 + GameData.paddings[0];
          for (int i = 0; i < displayCount; i++)
          {
            // The highlight color is used only after the intro has finished.
            this.game.graphics.setColor(((this.introTimer != 0) || (this.selectedItem != i)) ? 16777215 : 15198557);
            this.game.graphics.drawString(this.menuItems[i], GameData.screenWidth >> 1, menuY + i * GameData.fontHeight, 17);
          }
          if ((this.game.fadeState == 0) && (this.introTimer <= 0))
          {
            // The hand sits left of the box and shifts by 2 pixels every 3 frames, because
            // (frameCount/3)%2*2 alternates between 0 and 2.
            int cursorX = (GameData.screenWidth - maxItemWidth) / 2 - this.game.handImage.getWidth() - (int)(this.game.frameCount / 3L) % 2 * 2;
            int cursorY = menuY + this.selectedItem * GameData.fontHeight + (GameData.fontHeight - this.game.handImage.getHeight()) / 2 - 12;
            this.game.graphics.drawImage(this.game.handImage, cursorX, cursorY, 20);
          }
        }
      }
      break;
    case 7: 
      if (this.timer <= 0) {
        GraphicsUtil.drawOutlinedString(this.game.graphics, 12504061, 408057, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed...", GameData.screenWidth >> 1, GameData.screenHeight - 26, 33);
      }
      break;
    case 6: 
      // animPhase runs 0..71 and so fits in a byte. The tiled background shifts by phase%36
      // horizontally and by (72-phase)/2 vertically, and the drawn area grows by the same amounts;
      // phase 10 gives offsets -10 and -31.
      this.animPhase = ((byte)(int)(this.game.frameCount % 72L));
      this.game.tileBackground(this.game.graphics, -(this.animPhase % 36), -((72 - this.animPhase) / 2), GameData.screenWidth + this.animPhase % 36, GameData.screenHeight + (72 - this.animPhase) / 2);
      
      GraphicsUtil.drawOutlinedString(this.game.graphics, 12504061, 408057, "\u5173 \u4e8e", GameData.screenWidth >> 1, 5, 17);
      this.game.graphics.setColor(0);
      // At most one page is drawn, starting at scroll, so elementAt(i + scroll) stays inside lines
      // under the scroll limit in updateMenuInput.
      for (int i = 0; i < ((this.linesPerPage > this.lines.size()) ? this.lines.size() : this.linesPerPage); i++) {
        this.game.graphics.drawString((String)this.lines.elementAt(i + this.scroll), 5, 24 + i * GameData.fontHeight, 20);
      }
      if (this.scroll > 0) {
        // The two arrows are the top and bottom 5-pixel strips of arrowImage. The first shows when
        // lines are hidden above, the second when lines remain below.
        GraphicsUtil.drawClippedImage(this.game.graphics, this.arrowImage, 0, 0, GameData.screenWidth / 2 - 5, GameData.screenHeight - 12, 10, 5);
      }
      if (this.linesPerPage + this.scroll < this.lines.size()) {
        GraphicsUtil.drawClippedImage(this.game.graphics, this.arrowImage, 0, 5, GameData.screenWidth / 2 - 5, GameData.screenHeight - 6, 10, 5);
      }
      break;
    case 8: 
      this.animPhase = ((byte)(int)(this.game.frameCount % 72L));
      this.game.tileBackground(this.game.graphics, -(this.animPhase % 36), -((72 - this.animPhase) / 2), GameData.screenWidth + this.animPhase % 36, GameData.screenHeight + (72 - this.animPhase) / 2);
      
      GraphicsUtil.drawOutlinedString(this.game.graphics, 12504061, 408057, "\u5e2e \u52a9", GameData.screenWidth >> 1, 5, 17);
      this.game.graphics.setColor(0);
      for (int i = 0; i < ((this.linesPerPage > this.lines.size()) ? this.lines.size() : this.linesPerPage); i++) {
        this.game.graphics.drawString((String)this.lines.elementAt(i + this.scroll), 5, 24 + i * GameData.fontHeight, 20);
      }
      if (this.scroll > 0) {
        GraphicsUtil.drawClippedImage(this.game.graphics, this.arrowImage, 0, 0, GameData.screenWidth / 2 - 5, GameData.screenHeight - 12, 10, 5);
      }
      if (this.linesPerPage + this.scroll < this.lines.size()) {
        GraphicsUtil.drawClippedImage(this.game.graphics, this.arrowImage, 0, 5, GameData.screenWidth / 2 - 5, GameData.screenHeight - 6, 10, 5);
      }
      break;
    case 9: 
      this.animPhase = ((byte)(int)(this.game.frameCount % 72L));
      this.game.tileBackground(this.game.graphics, -(this.animPhase % 36), -((72 - this.animPhase) / 2), GameData.screenWidth + this.animPhase % 36, GameData.screenHeight + (72 - this.animPhase) / 2);
      
      GraphicsUtil.drawOutlinedString(this.game.graphics, 12504061, 408057, "\u8bbe \u7f6e", GameData.screenWidth >> 1, 5, 17);
      this.game.graphics.setColor(0);
      this.game.graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e: < " + (this.game.playerData.soundOn ? "\u5f00" : "\u5173") + " > ", GameData.screenWidth >> 1, 80, 33);
    }
    // During a fade the frame is drawn, but no key is read and the screen does not change.
    if (this.game.fadeState > 0) {
      return 1;
    }
    return updateMenuInput();
  }
  
  public final byte update()
  {
    // While sound is on, the music is restarted on any frame it is found stopped, except on
    // screens 0, 3 and 4.
    if ((this.game.playerData.soundOn) && (this.screen != 0) && (this.screen != 4) && (this.screen != 3) && 
      (!this.game.midiPlayer.isPlaying((byte)0))) {
      this.game.midiPlayer.play((byte)0);
    }
    if (this.state != 1) {
      changeScreen(this.state);
    }
    switch (this.screen)
    {
    case 4: 
      if (this.needsLoad)
      {
        loadScreen(this.screen);
        this.game.setTexts("", "");
      }
      this.state = drawScreen();
      if (this.state == 100)
      {
        // The next id waits in state and is applied by changeScreen on the next update, after
        // leaveScreen has freed the images.
        this.state = 7;
        leaveScreen(true, -1);
      }
      return 1;
    case 3: 
      if (this.needsLoad)
      {
        loadScreen(this.screen);
        this.game.setTexts("", "");
      }
      this.state = drawScreen();
      if (this.state == 100)
      {
        this.state = 4;
        leaveScreen(true, -1);
      }
      return 1;
    case 5: 
      if (this.needsLoad)
      {
        loadScreen(this.screen);
        this.game.setTexts("", "");
        // Coming back from a page keeps the cursor that leaveScreen restored. Otherwise the cursor
        // starts on item 1 when a saved game exists, else on item 0.
        if ((this.prevScreen != 6) && (this.prevScreen != 9) && (this.prevScreen != 8)) {
          this.selectedItem = (this.game.playerData.gameStarted ? 1 : 0);
        }
      }
      this.state = drawScreen();
      
      if (this.state == 100)
      {
        // By default the menu stays; the cases below either return a code for the caller or put a
        // page id in state.
        this.state = 1;
        switch (this.selectedItem)
        {
        case 0: 
          this.state = 1;
          // When a record already exists, a new game first asks through the message that
          // updateMenuInput handles.
          if (this.game.playerData.gameStarted)
          {
            this.game.hasMessage = true;
            this.game.message = "\u5df2\u7ecf\u6709\u6e38\u620f\u8bb0\u5f55\u4e86\uff0c\u5982\u679c\u5f00\u59cb\u65b0\u6e38\u539f\u6765\u6570\u636e\u5c06\u88ab\u6e05\u9664\uff0c\u60a8\u786e\u8ba4\u8981\u91cd\u65b0\u5f00\u59cb\u5417\uff1f";
            
            this.game.setTexts("\u662f", "\u5426");
            return 1;
          }
          this.game.playerData.resetToDefaults();
          return 10;
        case 1: 
          this.state = 1;
          if (this.game.playerData.gameStarted)
          {
            // The record is loaded first, so that inStory can choose between the story (3) and the
            // town map (11).
            this.game.playerData.load();
            if (this.game.playerData.inStory) {
              return 3;
            }
            // The town map takes the strip set that the record's chapter ended on:
            // chapter 1 gives 0, 3 gives 1, 5 gives 2 and 6 gives 6.
            this.game.stripType = this.game.playerData.chapter == 6 ? 6 : this.game.playerData.chapter / 2;
            return 11;
          }
          this.game.hasMessage = true;
          this.game.message = "\u6ca1\u6709\u8bb0\u5f55";
          this.game.setTexts("", "\u9000\u51fa");
          return 1;
        case 2: 
          this.state = 6;
          break;
        case 3: 
          this.state = 8;
          break;
        case 4: 
          this.state = 9;
          break;
        case 5: 
          this.state = 1;
          return 5;
        }
      }
      return 1;
    case 7: 
      if (this.needsLoad)
      {
        loadScreen(this.screen);
        this.game.setTexts("", "");
      }
      this.state = drawScreen();
      if (this.state == 100)
      {
        this.state = 5;
        leaveScreen(true, -1);
        // Returns 2 once, when this screen hands over to the menu; the menu itself loads on the
        // next update.
        return 2;
      }
      return 1;
    case 6: 
      if (this.needsLoad)
      {
        loadScreen(this.screen);
        this.game.setTexts("\u786e\u8ba4", "");
      }
      this.state = drawScreen();
      if (this.state == 100)
      {
        this.state = 5;
        // Passing 2, 3 and 4 puts the cursor back on the item that opened each page.
        leaveScreen(true, 2);
        return 1;
      }
      return 1;
    case 8: 
      if (this.needsLoad)
      {
        loadScreen(this.screen);
        this.game.setTexts("\u786e\u8ba4", "");
      }
      this.state = drawScreen();
      if (this.state == 100)
      {
        this.state = 5;
        leaveScreen(true, 3);
        return 1;
      }
      return 1;
    case 9: 
      if (this.needsLoad)
      {
        loadScreen(this.screen);
        this.game.setTexts("\u786e\u8ba4", "");
        // The cursor is reset while the settings page is open; leaveScreen sets it back to 4 when
        // the page is left.
        this.selectedItem = 0;
      }
      this.state = drawScreen();
      if (this.state == 100)
      {
        this.state = 5;
        leaveScreen(true, 4);
        return 1;
      }
      return 1;
    }
    return 1;
  }
}
