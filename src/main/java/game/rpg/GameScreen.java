package game.rpg;

public abstract interface GameScreen
{
  public abstract void update();
  
  public abstract byte nextState();
}
