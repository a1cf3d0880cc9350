/*
 * Mirrors the input image left to right into a new image of the same size, then passes it on
 * through the context's withImage.
 */
package xy.phoyo.filter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class HorizontalFlip extends AbstractFilter {
	
	public String getCaption() {
		return T.t("Flip horizontally");
	}

	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {	
	}

	protected FilteringContext doExecute(FilteringContext context) {
		BufferedImage inputImage = context.getImage();
		int width = inputImage.getWidth(null);
		int height = inputImage.getHeight(null);

		BufferedImage dstImage = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = dstImage.createGraphics();
		// The translate then scale maps x to width - x; with width 100, a pixel at x 10 lands at
		// 90.
		g2d.translate(width, 0);
		g2d.scale(-1, 1);
		g2d.drawImage(inputImage, 0, 0, null);
		g2d.dispose();
		
		return context.withImage(dstImage);
	}

}
