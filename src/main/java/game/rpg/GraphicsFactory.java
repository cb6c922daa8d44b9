/*
 * Wraps a Graphics context in a new SpriteDrawer per call.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;

public final class GraphicsFactory
{
    public static SpriteDrawer createView(Graphics graphics)
    {
        return new SpriteDrawer(graphics);
    }
}
