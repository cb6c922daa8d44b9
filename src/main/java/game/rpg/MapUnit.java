/*
 * Moves a cursor over an isometric grid. It keeps its cell, that cell's pixel position, and an
 * optional pending target cell. step proposes a neighbouring cell, then commitMove applies it,
 * recomputes the pixels and recentres the map camera. draw paints the map's cursor image at the
 * camera-relative position.
 */
package game.rpg;

public final class MapUnit
{
  int gridX;
  int gridY;
  int pixelX = 0;
  int pixelY = 0;
  /**
   * -1 means no move is pending.
   */
  int nextX = -1;
  int nextY = -1;
  
  BattleScene map;
  
  public MapUnit(BattleScene map, int gridX, int gridY)
  {
    this.map = map;
    this.gridX = gridX;
    this.gridY = gridY;
    
    // isometric projection of the grid cell
    this.pixelX = (this.gridX * 30 / 2 - this.gridY * 30 / 2);
    // For gridX 3 and gridY 1, pixelX is 45-15=30 and pixelY is 8+24=32.
    this.pixelY = (this.gridY * 16 / 2 + this.gridX * 16 / 2);
    
    map.centerCamera(this.pixelX, this.pixelY);
  }
  
  public final void setTarget(int row, int col)
  {
    // The arguments arrive as (row, col), so col becomes the x target.
    this.nextX = col;
    this.nextY = row;
    this.pixelX = (this.gridX * 30 / 2 - this.gridY * 30 / 2);
    this.pixelY = (this.gridY * 16 / 2 + this.gridX * 16 / 2);
  }
  
  public final void step(byte direction)
  {
    // A pending target blocks new steps until commitMove runs, and a step past an edge keeps that
    // axis on the current cell.
    if (this.nextX == -1)
    {
      this.nextX = (this.gridX + GameData.dx[direction]);
      if ((this.nextX < 0) || (this.nextX == this.map.mapCols)) {
        this.nextX = this.gridX;
      }
      this.nextY = (this.gridY + GameData.dy[direction]);
      if ((this.nextY < 0) || (this.nextY == this.map.mapRows)) {
        this.nextY = this.gridY;
      }
    }
  }
  
  public final void commitMove()
  {
    if ((this.nextX != -1) && (this.nextY != -1))
    {
      this.gridX = this.nextX;
      this.gridY = this.nextY;
      
      this.pixelX = (this.gridX * 30 / 2 - this.gridY * 30 / 2);
      this.pixelY = (this.gridY * 16 / 2 + this.gridX * 16 / 2);
      
      this.nextX = -1;
      this.nextY = -1;
      
      this.map.centerCamera(this.pixelX, this.pixelY);
    }
  }
  
  public final void draw()
  {
	  this.map.game.graphics.drawImage(this.map.cursorImage, this.pixelX - this.map.cameraX, this.pixelY - this.map.cameraY, 20);
  }
}
