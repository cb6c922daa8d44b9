package game.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteDrawer {

	public SpriteDrawer(Graphics g) {
		graphics = null;
		graphics = g;
	}

	/**
	 * setTransform keeps the reference pixel fixed on screen, so each case places it where the
	 * image's first pixel lands after the transform.
	 */
	public final void drawSprite(Image image, int x, int y, int transform) {
		Sprite sprite = null;
		sprite = new Sprite(image);
		sprite.defineReferencePixel(0, 0);

		switch (transform) {
		case 3: // Sprite.TRANS_ROT180
			sprite.setRefPixelPosition(x + image.getWidth() - 1,
					y + image.getHeight() - 1);
			break;
		case 5: // Sprite.TRANS_ROT90
			sprite.setRefPixelPosition(x + image.getHeight() - 1, y);
			break;
		case 6: // Sprite.TRANS_ROT270
			sprite.setRefPixelPosition(x, y + image.getWidth() - 1);
			break;
		case 2: // Sprite.TRANS_MIRROR
			sprite.setRefPixelPosition(x + image.getWidth() - 1, y);
			break;
		case 1: // Sprite.TRANS_MIRROR_ROT180
			sprite.setRefPixelPosition(x, y + image.getHeight() - 1);
			break;
		case 7: // Sprite.TRANS_MIRROR_ROT90
			sprite.setRefPixelPosition(x + image.getHeight() - 1, y + image.getWidth() - 1);
			break;
		default:
			sprite.setRefPixelPosition(x, y);
		}

		sprite.setTransform(transform);
		// (x, y) becomes the bottom centre; (-w) >> 1 rounds down, so width 31 shifts 16 left. The
		// quarter turns (transforms 4 to 7) swap the drawn width and height.
		sprite.move(-(transform < 4 ? image.getWidth() : image.getHeight()) >> 1,
				-(transform < 4 ? image.getHeight() : image.getWidth()));
		sprite.paint(graphics);
	}

	private Graphics graphics;
}
