/*
 * A scene advances one step per update() call and reports its next state as a byte.
 */
package game.rpg;

public abstract interface Scene
{
  public abstract void update();
  
  public abstract byte nextState();
}
