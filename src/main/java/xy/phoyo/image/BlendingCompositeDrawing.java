/*
 * Blends several drawables into one image. Each one is rendered on its own transparent canvas of a
 * fixed size, and each pixel's red, green, blue and alpha are then averaged across all canvases.
 * Both drawing methods call getImage, so the whole blend is recomputed every time. main shows the
 * blend of two images read from web addresses in a dialog.
 */
package xy.phoyo.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.ImagePanel;

public class BlendingCompositeDrawing implements IDrawable {
	public static void main(String[] args) throws HeadlessException, MalformedURLException, IOException {
		JOptionPane.showMessageDialog(null, new ImagePanel(new BlendingCompositeDrawing(
				256, 256,
				new DrawableImage(ImageIO.read(new URL(
						"https://www.stylist.co.uk/images/app/uploads/2019/05/10150942/indya-moore-from-pose-crop-1557497409-1092x1092.jpg?w=256&h=256&fit=max&auto=format%2Ccompress"))),
				new DrawableImage(ImageIO.read(new URL(
						"https://stores-folies.fr/img/cms/outil-pose.png"))))
				.getImage()));
	}
	
	private int imageWidth, imageHeight;
	private IDrawable[] drawables;
	
	public BlendingCompositeDrawing(int imageWidth, int imageHeight, IDrawable... drawables) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.drawables = drawables;
	}
	
	@Override
	public BufferedImage getImage() {
		BufferedImage[] images = new BufferedImage[drawables.length];
		
		for (int i = 0; i < drawables.length; i++) {
			IDrawable drawable = drawables[i];
			images[i] = new BufferedImage(imageWidth, imageHeight, ImageUtils.getAdaptedBufferedImageType());
			
			Graphics2D g2d = images[i].createGraphics();
			// Src writes each drawable's pixels, alpha included, straight into the canvas instead
			// of compositing over it.
			g2d.setComposite(AlphaComposite.Src);
			drawable.drawImage(g2d, 0, 0);
			g2d.dispose();
		}
		
		BufferedImage result = new BufferedImage(imageWidth, imageHeight,
				ImageUtils.getAdaptedBufferedImageType());
		
		FastestPixels.compose(images, result, new FastestPixels.ComposeNFilter() {
			@Override
			public int get(int x, int y, int[] currentSrcPixels, int[][] allSrcPixels) {
				// Accumulate colors
				
				int redSum = 0, greenSum = 0, blueSum = 0, alphaSum = 0;
				// Channels are averaged unpremultiplied, so a transparent pixel's color still
				// counts: opaque red 255 with transparent black gives 127.5, rounded to 128, and
				// alpha 128.
				for (int i = 0; i < currentSrcPixels.length; i++) {
					Color color = new Color(currentSrcPixels[i], true);
					redSum += color.getRed();
					greenSum += color.getGreen();
					blueSum += color.getBlue();
					alphaSum += color.getAlpha();
				}
				
				// Average
				
				int red = Math.round((float)redSum / currentSrcPixels.length);
				int green = Math.round((float)greenSum / currentSrcPixels.length);
				int blue = Math.round((float)blueSum / currentSrcPixels.length);
				int alpha = Math.round((float)alphaSum / currentSrcPixels.length);
				
				return new Color(red, green, blue, alpha).getRGB();
			}
		});
		
		return result;
	}
	
	@Override
	public void drawSubImage(Graphics2D g2d, int subImageX, int subImageY, int subImageWidth, int subImageHeight,
			int drawX, int drawY) {
		Shape clipToRestore = g2d.getClip();
		
		// The clip is set before the translate, so it stays in the caller's coordinates at drawX,
		// drawY. The translate then moves the sub-image origin onto that spot, and both are undone
		// afterwards.
		g2d.clipRect(drawX, drawY, subImageWidth, subImageHeight);
		g2d.translate(-subImageX, -subImageY);
		drawImage(g2d, drawX, drawY);
		g2d.translate(subImageX, subImageY);
		g2d.setClip(clipToRestore);
	}
	
	@Override
	public void drawImage(Graphics2D g2d, int drawX, int drawY) {
		// Rebuilds the whole blend on each call.
		g2d.drawImage(getImage(), drawX, drawY, null);
	}
}
