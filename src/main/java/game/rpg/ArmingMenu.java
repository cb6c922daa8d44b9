/*
 * Runs a four-row setup form where the player edits a name, cycles an emblem image and a type, and
 * sees a region, all stored on game.playerData. The owner calls render once per frame. render
 * draws the rows and then calls handleInput, whose byte result tells the caller to stay (1), go
 * back (2) or move on (3). Confirming saves the player data and switches state to 1, so the next
 * render returns 3. release drops the background and the name box once the screen is left.
 */
package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class ArmingMenu
{
  int selectedIndex;
  /**
   * Each row is {x, y, width, height}, and the row index equals selectedIndex; render centres each
   * row's value inside its rectangle.
   */
  int[][] buttonRects = {
    { 74, 24, 90, 20 }, 
    { 102, 72, 38, 35 }, 
    { 95, 122, 50, 35 }, 
    { 95, 170, 50, 24 } };
  
  
  String[] typeNames = {"\u8fd1\u6218\u578b", "\u8fdc\u7a0b\u578b", "\u9b54\u6cd5\u578b" };
  String[] regionNames = {"\u62c9\u591a\u9547" };
  Image[] armingImages;
  Image background;
  byte state;
  Game game;
  NameInputBox nameInput;
  
  /**
   * Image load errors are only printed, so a missing resource leaves its field null.
   */
  public ArmingMenu(Game g)
  {
    this.game = g;
    try
    {
      this.armingImages = new Image[3];
      this.background = Image.createImage("/res/creatBG.png");
      for (int i = 0; i < 3; i++) {
        this.armingImages[i] = Image.createImage("/res/arming_" + i + ".png");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public final void release()
  {
    releaseBackground();
    this.nameInput = null;
    System.gc();
  }
  
  private byte handleInput()
  {
    switch (this.state)
    {
    // State 0 is the editing form. In each `||` pair the second key code is consumed only when the
    // first was not pressed.
    case 0: 
      if (this.game.consumeKey(262144, true))
      {
        return 2;
      }
      if (this.game.consumeKey(131072, true))
      {
        this.game.setTexts("", "");
        this.game.playerData.gameStarted = true;
        this.game.playerData.save();
        // State 1 makes the next call return 3 without reading keys, so the save runs once before
        // the caller leaves.
        this.state = 1;
        return 1;
      }
      if ((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true))) {
        // The row selection wraps: stepping back from 0 gives 3, and stepping forward from 3 gives
        // 0.
        this.selectedIndex = (this.selectedIndex > 0 ? this.selectedIndex - 1 : 3);
      }
      if ((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true))) {
        this.selectedIndex = (this.selectedIndex < 3 ? this.selectedIndex + 1 : 0);
      }
      if ((this.game.consumeKey(2048, true)) || (this.game.consumeKey(16, true))) {
        // Only rows 1 and 2 have cycling values; row 0 is edited through the name box and row 3
        // reacts to no key.
        switch (this.selectedIndex)
        {
        case 1: 
          // emblem and groupType both cycle through 0..2 (for example, 0 steps back to 2), so they
          // stay valid indexes into armingImages and typeNames.
          this.game.playerData.emblem = (this.game.playerData.emblem > 0 ? this.game.playerData.emblem - 1 : 2);
          break;
        case 2: 
          this.game.playerData.groupType = (this.game.playerData.groupType > 0 ? this.game.playerData.groupType - 1 : 2);
        }
      }
      if ((this.game.consumeKey(8192, true)) || (this.game.consumeKey(64, true))) {
        switch (this.selectedIndex)
        {
        case 1: 
          this.game.playerData.emblem = (this.game.playerData.emblem < 2 ? this.game.playerData.emblem + 1 : 0);
          break;
        case 2: 
          this.game.playerData.groupType = (this.game.playerData.groupType < 2 ? this.game.playerData.groupType + 1 : 0);
        }
      }
      if (((this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true))) && (this.selectedIndex == 0))
      {
        // The box is created lazily and reused on later visits until release clears it.
        if (this.nameInput == null) {
          this.nameInput = new NameInputBox(this.game, "\u4f63\u5175\u56e2\u540d\u5b57");
        }
        Display.getDisplay(this.game.midlet).setCurrent(this.nameInput);
      }
      break;
    case 1: 
      return 3;
    }
    return 1;
  }
  
  private void drawButton(int x, int y, int w, int h, int fillColor)
  {
    // Fills the rectangle, then draws the top and left edges in one color and the bottom and right
    // edges in another, giving a bevelled highlight.
    this.game.graphics.setColor(fillColor);
    this.game.graphics.fillRect(x, y, w, h);
    this.game.graphics.setColor(8422022);
    this.game.graphics.drawLine(x, y, x + w, y);
    this.game.graphics.drawLine(x, y, x, y + h);
    this.game.graphics.setColor(13421772);
    this.game.graphics.drawLine(x + w, y + 1, x + w, y + h);
    this.game.graphics.drawLine(x + 1, y + h, x + w, y + h);
  }
  
  public final byte render()
  {
    this.game.tileBackground(this.game.graphics, 0, 0, 0, 0);
    switch (this.state)
    {
    case 0: 
      this.game.setTexts("\u786e\u5b9a", "\u8fd4\u56de");
      this.game.graphics.drawImage(this.background, 0, 0, 0);
      // Only the selected row gets the button, and it is drawn before the value so the text stays
      // on top.
      drawButton(this.buttonRects[this.selectedIndex][0], this.buttonRects[this.selectedIndex][1], this.buttonRects[this.selectedIndex][2], this.buttonRects[this.selectedIndex][3], 16776960);
      
      this.game.graphics.setColor(0);
      // Anchor 17 is HCENTER|TOP, and the -8 lifts the text toward the middle; row 0 gives x
      // 74+45=119 and y 24+10-8=26.
      this.game.graphics.drawString(this.game.playerData.playerName, this.buttonRects[0][0] + (this.buttonRects[0][2] >> 1), this.buttonRects[0][1] + (this.buttonRects[0][3] >> 1) - 8, 17);
      
      this.game.graphics.drawImage(this.armingImages[this.game.playerData.emblem], this.buttonRects[1][0] + (this.buttonRects[1][2] >> 1), this.buttonRects[1][1] + (this.buttonRects[1][3] >> 1), 3);
      
      this.game.graphics.drawString(this.typeNames[this.game.playerData.groupType], this.buttonRects[2][0] + (this.buttonRects[2][2] >> 1), this.buttonRects[2][1] + (this.buttonRects[2][3] >> 1) - 8, 17);
      
      // regionNames has a single entry, so playerData.region must be 0 here.
      this.game.graphics.drawString(this.regionNames[this.game.playerData.region], this.buttonRects[3][0] + (this.buttonRects[3][2] >> 1), this.buttonRects[3][1] + (this.buttonRects[3][3] >> 1) - 8, 17);
      
      break;
    }
    // Keys are read after drawing, so each frame shows the state from before that frame's input.
    return handleInput();
  }
  
  private void releaseBackground()
  {
    this.background = null;
    
    System.gc();
  }
}
