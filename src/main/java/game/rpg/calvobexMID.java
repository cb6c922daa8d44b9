/*
 * Creates one Game and forwards MIDlet lifecycle calls to it. The first startApp starts its
 * thread, later ones call showNotify, and pauseApp calls hideNotify. exit stops the music and the
 * thread before notifyDestroyed.
 */
package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class calvobexMID
  extends MIDlet
{
  Game game;
  boolean firstRun = true;
  volatile boolean paused = false;
  
  public calvobexMID()
  {
    this.game = new Game(this);
  }
  
  protected void destroyApp(boolean unconditional) {
	this.game.stopThread();
  }
  
  public final void exit()
  {
    if ((this.game != null) && (this.game.midiPlayer != null)) {
      this.game.midiPlayer.stopAll();
    }
    destroyApp(false);
    notifyDestroyed();
  }
  
  protected void pauseApp()
  {
    this.game.hideNotify();
  }
  
  protected void startApp()
  {
    // MicroEmulator hides a displayable that is set current again, so the canvas is set only
    // when it is not current already.
    if (Display.getDisplay(this).getCurrent() != this.game) {
      Display.getDisplay(this).setCurrent(this.game);
    }
    this.paused = false;
    // The game thread is started only once; later resumes reuse it.
    if (this.firstRun)
    {
      this.game.startThread();
      this.firstRun = false;
    }
    else
    {
      this.game.showNotify();
    }
  }
}
