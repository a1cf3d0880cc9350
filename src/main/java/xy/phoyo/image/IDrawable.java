/*
 * Contract for something that yields a BufferedImage and paints all or part of it onto a
 * Graphics2D.
 */
package xy.phoyo.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface IDrawable {
	BufferedImage getImage();
	void drawImage(Graphics2D g2d, int drawX, int drawY);
	void drawSubImage(Graphics2D g2d, int subImageX, int subImageY, int subImageWidth, int subImageHeight, int drawX, int drawY);
}
