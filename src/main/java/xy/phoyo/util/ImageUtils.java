/*
 * Gathers static helpers that load, convert, combine, scale, filter, save and compare images, plus
 * a few colour and camera-format utilities. Nearly every created image uses the ARGB type from
 * getAdaptedBufferedImageType, and loaded images are redrawn into that type through copy, so later
 * per-pixel code reads consistent ARGB ints. Filtering goes through the filter overloads, which
 * wrap the image in a FilteringContext and run a MultiFilter, or through single filters such as
 * Rotation and ContrastAndBrightness. Camera work uses the shared Camera.get() instance, both to
 * shoot pictures (optionally behind a white full-screen dialog) and to list sorted photo and video
 * formats. The static block fills IMAGE_EXTENSIONS and NULL_IMAGE once, when the class loads.
 */
package xy.phoyo.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.FrameFormat;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.ContrastAndBrightness;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.filter.Lighting;
import xy.phoyo.filter.MultiFilter;
import xy.phoyo.filter.Rotation;
import xy.phoyo.filter.Saturation;
import xy.phoyo.util.draw.DropShadow;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.ImageFiltersEditor;
import xy.phoyo.window.component.TranslucentGlassPane;

public class ImageUtils {
	/**
	 * Lower-cased suffixes that ImageIO can both read and write, filled in the static block;
	 * saveInExtensionFormat lists them in its error message.
	 */
	public static final String[] IMAGE_EXTENSIONS;

	/**
	 * Turning a portrait page to landscape rotates by this angle, and
	 * changeOrientationBackToPortrait rotates by its negation (+90), so the two methods undo each
	 * other.
	 */
	public static final int LANDSCAPE_ORIENTATION_ROTATION_DEGREES = -90;
	/**
	 * A 1x1 ARGB image; isNullImage accepts any image whose width times height is 1, not only this
	 * instance.
	 */
	public static final BufferedImage NULL_IMAGE;
	
	static {
		// asList gives a fixed-size view, so it is copied into an ArrayList before retainAll
		// removes suffixes that no writer supports.
		List<String> result = Arrays.asList(ImageIO.getReaderFileSuffixes());
		result = new ArrayList<String>(result);
		// The intersection is taken before lower-casing, so a suffix counts only when reader and
		// writer lists spell it with the same case.
		result.retainAll(Arrays.asList(ImageIO.getWriterFileSuffixes()));
		for (int i = 0; i < result.size(); i++) {
			result.set(i, result.get(i).toLowerCase());
		}
		IMAGE_EXTENSIONS = result.toArray(new String[result.size()]);
		NULL_IMAGE = 
				new BufferedImage(1, 1, getAdaptedBufferedImageType());
	}
	
	/**
	 * Comparisons are case-sensitive and null-safe: a null or unknown orientation string falls
	 * through to the StandardError. "Portrait" returns the same instance without copying, while
	 * "Landscape" yields a new image from the Rotation filter.
	 */
	public static BufferedImage changeOrientationFromPortraitTo(
			BufferedImage image, String orientationPortraitOrLandscape) { 
		if ("Portrait".equals(orientationPortraitOrLandscape)) {
			return image;
		} else if ("Landscape".equals(orientationPortraitOrLandscape)) {
			return rotate(getBufferedImage(image), 
					LANDSCAPE_ORIENTATION_ROTATION_DEGREES);
		}
		throw new StandardError("Illegal printing page orientation: '"
				+ orientationPortraitOrLandscape + "'");
	}

	public static BufferedImage changeOrientationBackToPortrait(
			BufferedImage image, String orientationPortraitOrLandscape) { 
		if ("Portrait".equals(orientationPortraitOrLandscape)) {
			return image;
		} else if ("Landscape".equals(orientationPortraitOrLandscape)) {
			return rotate(getBufferedImage(image), 
					-LANDSCAPE_ORIENTATION_ROTATION_DEGREES);
		}
		throw new StandardError("Illegal printing page orientation: '"
				+ orientationPortraitOrLandscape + "'");
	}
	
	/**
	 * An existing BufferedImage is returned as is, whatever its type, so changes made through the
	 * result also change the argument; other Image kinds are redrawn into a new ARGB image by
	 * copy.
	 */
	public static BufferedImage getBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		return copy(image);
	}

	public static ImageIcon getIconScaledForButton(ImageIcon icon) {
		// The icon is resized so its height follows the configured button font size, the width
		// being derived from it by MathUtils.scaleToHeight.
		Point2D.Double scaledIconSize = MathUtils.scaleToHeight(
					new Point2D.Double(icon.getIconWidth(), icon.getIconHeight()),
					TheConfiguration.ScreensConfiguration.fontSizeOfButton);
		Image scaledIconImage = icon.getImage().getScaledInstance(
					MathUtils.round(scaledIconSize.x), MathUtils.round(scaledIconSize.y), 
					Image.SCALE_SMOOTH);
		return new ImageIcon(scaledIconImage);
	}
	
	/**
	 * The source is first drawn into a fresh ARGB image so getRGB returns ARGB ints that can be
	 * compared with mask.getRGB(). The match includes alpha: an opaque mask colour only replaces
	 * fully opaque pixels with exactly the same RGB.
	 */
	public static BufferedImage changeColor(BufferedImage image, Color mask, Color replacement) {
		BufferedImage destImage = new BufferedImage(image.getWidth(), image.getHeight(), 
				getAdaptedBufferedImageType());
		Graphics2D g = destImage.createGraphics();
		g.drawImage(image, null, 0, 0);
		g.dispose();
		for (int i=0; i<destImage.getWidth(); i++) {
			for (int j=0; j<destImage.getHeight(); j++) {
				int destRGB = destImage.getRGB(i, j);

				if (mask.getRGB() == destRGB ) { 
					destImage.setRGB(i, j, replacement.getRGB());
				}
			} 
		} 
		return destImage; 
	}
	
	public static void historizeImage(Image image, String filePath, int historySize) {
		File file = new File(filePath);
		// Existing files are passed to FileUtils.historizeFile before the new image is written, so
		// the write always targets filePath itself.
		FileUtils.historizeFile(file.getPath(), historySize);
		String fileExtension = FileUtils.getFileNameExtension(file.getName());
		try {
			// ImageIO.write returns false when no writer exists for the extension; that case and
			// any IOException both become UnexpectedError.
			if (false == ImageIO.write(getBufferedImage(image), fileExtension, file)) {
				throw new UnexpectedError(
						"Failed to write the image file: '"
							+ file + "'");
			}
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
	}
	
	/**
	 * All three image overloads end in the List version; varargs are wrapped by Arrays.asList, and
	 * a spec string is parsed by ImageFiltersEditor.parseFiltersString.
	 */
	public static BufferedImage filter(Image im, AbstractFilter... filters) {
		return filter(im, Arrays.asList(filters));
	}

	public static BufferedImage filter(Image im, String filtersSpec) {
		return filter(im, ImageFiltersEditor.parseFiltersString(
				filtersSpec));
	}

	public static BufferedImage filter(Image im, List<AbstractFilter> filters) {
		FilteringContext filteringContext = 
				new FilteringContext().
					withImage(getBufferedImage(im));
		return filter(filteringContext, filters).getImage();
	}

	public static FilteringContext filter(FilteringContext context, List<AbstractFilter> filters) {
		context = new MultiFilter(filters).execute(context);
		context.setParent(null); // detach the result from its parent contexts
		return context;
	}

	/**
	 * Each RGB channel is the weighted mean (c1*w1 + c2*w2)/(w1+w2), rounded and clamped to
	 * 0..255, while alpha comes from im1 only. Example with weights 3 and 1 and reds 200 and 100:
	 * (600+100)/4 = 175. im2 must be at least as large as im1, since pixels are read at im1's
	 * coordinates.
	 */
	public static BufferedImage blendImages(BufferedImage im1, double im1Weight, BufferedImage im2, double im2Weight) {
		BufferedImage result = new BufferedImage(
				im1.getWidth(), im1.getHeight(), getAdaptedBufferedImageType());
		for (int i = 0; i < im1.getWidth(); i++) {
			for (int j = 0; j < im1.getHeight(); j++) {
				Color c1 = new Color(im1.getRGB(i, j), true);
				Color c2 = new Color(im2.getRGB(i, j), true);
				int r = Math.max(0, Math.min(255, 
						MathUtils.round(Double.valueOf((c1.getRed() * im1Weight + c2.getRed() * im2Weight) / (im1Weight + im2Weight)))));
				int g = Math.max(0, Math.min(255, 
						MathUtils.round(Double.valueOf((c1.getGreen() * im1Weight + c2.getGreen() * im2Weight) / (im1Weight + im2Weight)))));
				int b = Math.max(0, Math.min(255, 
						MathUtils.round(Double.valueOf((c1.getBlue() * im1Weight + c2.getBlue() * im2Weight) / (im1Weight + im2Weight)))));
				int a = c1.getAlpha();
				result.setRGB(i, j, new Color(r, g, b, a).getRGB());
			}
		}
		return result;
	}
	
	/**
	 * Reverses an equal-weight blend: if c1 = (x + c2) / 2 then x = 2*c1 - c2. Example: reds 100
	 * and 60 give 140; results outside 0..255 are clamped, so data lost to clamping during
	 * blending cannot be recovered.
	 */
	public static BufferedImage unblendImages(BufferedImage im1, BufferedImage im2) {
		BufferedImage result = new BufferedImage(
				im1.getWidth(), im1.getHeight(), getAdaptedBufferedImageType());
		for (int i = 0; i < im1.getWidth(); i++) {
			for (int j = 0; j < im1.getHeight(); j++) {
				Color c1 = new Color(im1.getRGB(i, j), true);
				Color c2 = new Color(im2.getRGB(i, j), true);
				int r = Math.max(0, Math.min(255,
						2 * c1.getRed() - c2.getRed()));
				int g = Math.max(0, Math.min(255,
						2 *  c1.getGreen() - c2.getGreen()));
				int b = Math.max(0, Math.min(255,
						2 * c1.getBlue() - c2.getBlue()));
				int a = c1.getAlpha();
				result.setRGB(i, j, new Color(r, g, b, a).getRGB());
			}
		}
		return result;
	}

	public static int getAdaptedBufferedImageType() {
		// TYPE_INT_ARGB keeps an alpha channel, which changeColor, getOverflowingSubImage and the
		// blend methods depend on.
		return BufferedImage.TYPE_INT_ARGB;
	}
	
	/**
	 * Picks black or white by the rounded average of the three channels. Example: (200, 100, 90)
	 * averages 130, which is at least 128, so black is returned.
	 */
	public static Color getDistantColor(Color c) {
		int brightness = MathUtils.round((c.getRed() + c.getGreen() + c.getBlue()) / 3.0);
		if (brightness >= 128) {
			return Color.BLACK;
		}
		return Color.WHITE;
	}
	
	public static Dimension scale(Dimension d, double wScale, double hScale) {
		int w = MathUtils.round(d.getWidth() * wScale);
		int h = MathUtils.round(d.getHeight() * hScale);
		return new Dimension(w, h);
	}
	
	/**
	 * A BasicStroke is centred on the path, so shifting by thickness/2 and shrinking by thickness
	 * keeps the whole stroke inside width x height. Example: thickness 4 on 100x50 draws a 96x46
	 * rectangle at (2,2), whose stroke covers 0..100 and 0..50.
	 */
	public static void drawLineBorder(Graphics2D g2d, Color color, int thickness, int width, int height) {
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(thickness));
		g2d.drawRect(
				thickness / 2, thickness / 2, 
				width - thickness, height - thickness);
	}
	
	/**
	 * Same inset rule as drawLineBorder, applied to the box at (x, y) instead of the origin.
	 */
	public static void drawRectangle(Graphics2D g2d, Color color, int thickness, int x, int y, int width, int height) {
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(thickness));
		g2d.drawRect(
				x + thickness / 2, y + thickness / 2, 
				width - thickness, height - thickness);
	}
	
	/**
	 * Checked and runtime failures alike become UnexpectedError carrying the path and the cause.
	 */
	public static BufferedImage requireAdaptedImage(String filePath) {
		try {
			return loadAdaptedImage(filePath);
		} catch (Exception e) {
			throw new UnexpectedError("Could not load the image file: '" 
					+ filePath + "': "+e.toString(), e);
		}
	}
	
	public static BufferedImage requireAdaptedImage(File file) {
		try {
			return loadAdaptedImage(file);
		} catch (Exception e) {
			throw new UnexpectedError("Could not load the image file: '" 
					+ file + "': "+e.toString(), e);
		}
	}

	/**
	 * The image is wrapped in a new FilteringContext; getBufferedImage changes nothing here since
	 * the argument is already a BufferedImage.
	 */
	public static BufferedImage rotate(BufferedImage image, int angleDegrees) {
		Rotation filter = new Rotation();
		filter.angleDegrees = angleDegrees;
		FilteringContext context = new FilteringContext().
				withImage(ImageUtils.getBufferedImage(image));
		context = filter.execute(context);
		return context.getImage();
	}
	
	public static BufferedImage takePicture(Window parentWndow) {
		MiscUtils.showBusyCursor(parentWndow, true);
		try {
			// With screen flash on, the shot is taken while a full-screen white dialog is showing,
			// to light the subject.
			if (TheConfiguration.CameraConfiguration.PhotoConfiguration.screenFlashEnabled) {
				TranslucentGlassPane brighteningGlassPane =  
						new TranslucentGlassPane();
				brighteningGlassPane.setOpacity(1f); // force it to be fully opaque
				brighteningGlassPane.setBackground(Color.WHITE);
				JDialog brightWindow = 
						new JDialog(parentWndow);
				brightWindow.setGlassPane(brighteningGlassPane);
				brighteningGlassPane.setVisible(true);
				brightWindow.setSize(Toolkit.getDefaultToolkit().getScreenSize());
				brightWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				// Because the dialog is modal, setVisible(true) below blocks until the dialog is
				// hidden again.
				brightWindow.setModal(true);
				// center it on the screen:
				brightWindow.setLocationRelativeTo(null);
				// A one-element array lets the anonymous listener hand the picture back, since a
				// captured local cannot be reassigned.
				final BufferedImage[] resultTab = new BufferedImage[1];
				brightWindow.addWindowListener(new WindowAdapter() {
					@Override
					public void windowOpened(WindowEvent ev) {
						// windowOpened fires once the white dialog is on screen, so the shot
						// happens while it is displayed; hiding it in finally ends the modal wait
						// even if shoot throws.
						try {
							resultTab[0] = Camera.get().shoot();
						} finally {
							brightWindow.setVisible(false);
						}
					}
				});
				brightWindow.setVisible(true);
				// Reached after the listener hid the dialog; dispose then frees its native
				// resources.
				brightWindow.dispose();
				return resultTab[0]; 
			} else {
				return Camera.get().shoot();
			}
		} finally {
			// The busy cursor set on entry is cleared on every path, including exceptions from the
			// camera.
			MiscUtils.showBusyCursor(parentWndow, false);
		}
	}
	
	/**
	 * @return a full picture image, not a cropped one
	 */
	public static 
	BufferedImage getSampleFaceFullPhotoPicture(FaceFrame faceFrame) {
		// The canvas takes the camera's corrected photo format, so the sample face is placed as it
		// would appear in a real shot.
		Dimension canvasSize = 
				Camera.get().getCorrectedPhotoFormat().toDimension();
		BufferedImage result = 
				new BufferedImage(canvasSize.width, canvasSize.height, 
						ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		// fill the background:
		g.setColor(TheConfiguration.CameraConfiguration.backgroundColor);
		g.fillRect(0, 0, result.getWidth(), result.getHeight());
		// draw the sample face image:
		Rectangle sampleFaceBounds = 
				faceFrame.getPositioningOverlayBounds(
						canvasSize.width, 
						canvasSize.height);
		g.drawImage(TheConstants.sampleFaceImage, 
				sampleFaceBounds.x, 
				sampleFaceBounds.y, 
				sampleFaceBounds.width, 
				sampleFaceBounds.height, 
				null);
		g.dispose();
		return result;
	}

	/**
	 * By opposition to getSampleFaceFullPhotoPicture, this 
	 * method returns only the cropped picture, not the full.
	 */
	public static BufferedImage getSampleFaceCroppedPhotoPicture(FaceFrame faceFrame) {
		BufferedImage fullPicture = getSampleFaceFullPhotoPicture(faceFrame);
		return faceFrame.crop(fullPicture);
	}

	/**
	 * The Mapper callback creates the result image only once the other overload has computed its
	 * size; the arrays carry the image and its Graphics2D back out of the anonymous class.
	 * Rendering hints are set inside the callback because the draw follows immediately after it
	 * returns.
	 */
	public static BufferedImage scalePreservingRatio(Image image, int newWidth, int newHeight,
			boolean cutEmptySides, boolean boundArea, boolean cutBoundingOverflow, boolean smoothScale) {
		final BufferedImage[] imageArray = new BufferedImage[1];
		final Graphics2D[] graphicsArray = new Graphics2D[1];
		scalePreservingRatio(image, newWidth, newHeight, cutEmptySides, boundArea, 
				cutBoundingOverflow, new Mapper<Dimension, Graphics2D>() {
					public Graphics2D get(Dimension size) {
						BufferedImage image = new BufferedImage(
								size.width, size.height, ImageUtils.getAdaptedBufferedImageType());
						imageArray[0] = image;
						Graphics2D graphics = image.createGraphics();
						graphicsArray[0] = graphics;
						if (smoothScale) {
							setSmoothScalingRenderingHints(graphics);
						}
						return graphics;
					}
		});
		// The callback's Graphics2D is disposed here, as the other overload never disposes what
		// the accessor returns.
		graphicsArray[0].dispose();
		return imageArray[0];
	}
	
	/**
	 * if cutEmptySides is false, empty places may remain on the sides, in case of different width/height ratios
	 * if boundArea is true, the image will be scaled so that its borders are exactly that of the given box; 
	 * if cutBoundingOverflow is true, the image will be cut in its scaled version so its size will be that of the given box
	 */
	public static void scalePreservingRatio(Image image, int newWidth, int newHeight,
			boolean cutEmptySides, boolean boundArea, boolean cutBoundingOverflow, 
			Mapper<Dimension, Graphics2D> graphicsAccessor) {
		// getWidth(null) and getHeight(null) need a fully loaded image; a negative value would
		// give a negative or wrong box.
		Dimension imageSize = new Dimension(image.getWidth(null), image.getHeight(null));
		Dimension boxSize = new Dimension(newWidth, newHeight);
		// dstBounds is where the picture lands on the result, srcBounds is which part of the
		// source is taken, and resultSize is the canvas size passed to graphicsAccessor.
		Rectangle dstBounds;
		Dimension resultSize;
		Rectangle srcBounds;
		if (boundArea) {
			if (cutBoundingOverflow) {
				// The whole box is filled; the source region is the box's shape fitted inside the
				// image, so the image overflow outside that region is dropped.
				dstBounds = new Rectangle(boxSize);
				resultSize = boxSize;
				srcBounds = MathUtils.scaleToFitInside(boxSize, imageSize);
			} else {
				// The canvas becomes the scaled image's own size, so nothing is cut and no empty
				// sides remain.
				dstBounds = MathUtils.scaleToBound(imageSize, boxSize);
				resultSize = dstBounds.getSize();
				srcBounds = new Rectangle(imageSize);
			}
		} else {
			if (cutEmptySides) {
				// getSize() drops the fitted rectangle's offset, so the image is drawn at the
				// origin of a canvas that is exactly its scaled size.
				dstBounds = new Rectangle(MathUtils.scaleToFitInside(imageSize, boxSize).getSize());
				resultSize = dstBounds.getSize();
				srcBounds = new Rectangle(imageSize);
			} else {
				// The canvas stays the full box and the image sits at the fitted rectangle's
				// position, leaving the rest of the box transparent.
				dstBounds = MathUtils.scaleToFitInside(imageSize, boxSize);
				resultSize = boxSize;
				srcBounds = new Rectangle(imageSize);
			}
		}
		// drawImage with source and destination rectangles takes corner pairs, so widths and
		// heights are turned into far corners here.
		int dx1 = dstBounds.x;
		int dy1 = dstBounds.y;
		int dx2 = dstBounds.x + dstBounds.width;
		int dy2 = dstBounds.y + dstBounds.height;
		int sx1 = srcBounds.x;
		int sy1 = srcBounds.y;
		int sx2 = srcBounds.x + srcBounds.width;
		int sy2 = srcBounds.y + srcBounds.height;
		// The accessor is called once, only after the canvas size is known, and the caller owns
		// disposing the returned Graphics2D.
		Graphics2D g = graphicsAccessor.get(resultSize);
		g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
	}
	
	 /**
	  * Fixes boundArea and cutBoundingOverflow to false, so only the cutEmptySides choice applies.
	  */
	 public static BufferedImage scalePreservingRatio(Image image, 
			 int newWidth, int newHeight,
			 boolean cutEmptySides, boolean smoothScale) {
		 return scalePreservingRatio(image, newWidth, newHeight, 
				 cutEmptySides, false, false, smoothScale);
	 }
    
    public static Dimension getSize(Image image) {
    	return new Dimension(image.getWidth(null), image.getHeight(null));
    }
	
    public static BufferedImage getScreenShot(Component c) {
    	// A component with no parent has no native peer and no layout; addNotify, sizing to the
    	// preferred size and validate make it paintable off screen.
    	if (c.getParent() == null) {
    		c.addNotify();
    		c.setSize(c.getPreferredSize());
    		c.validate();
    	}
        // A component whose width or height is 0 makes the BufferedImage constructor throw
        // IllegalArgumentException.
        BufferedImage image = 
            new BufferedImage(
            	c.getWidth(), c.getHeight(), 
            	ImageUtils.getAdaptedBufferedImageType());
        // use that image as a canvas
        Graphics2D g = image.createGraphics();
        // draw the widget on the canvas
        c.paint(g);
        g.dispose();
        return image;
    }
    
	public static BufferedImage getTextImage(String text, int fontSize, Color color) {
		Font font = new Font("Arial", Font.PLAIN, fontSize);
		return getTextImage(text, font, color);
	}
    
	/**
	 * Each line becomes its own ARGB image, padded by the width of a space left and right, above
	 * the first line and below the last, and the lines are then stacked vertically with no spacing
	 * and left-aligned.
	 */
	public static BufferedImage getTextImage(String text, Font font, Color color) {
		if (text.length() == 0) {
			text = " ";
		}
		List<BufferedImage> lineImages = new ArrayList<BufferedImage>();
		String[] lines = TextUtils.splitLines(text);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
					// A throwaway 1x1 graphics only serves to obtain FontMetrics before the line
					// image's size is known.
					Graphics2D g2d = 
						new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
					g2d.setFont(font);
					FontMetrics fontMetrics = g2d.getFontMetrics();
					int spacing = fontMetrics.stringWidth(" ");
					int spacingAboveLine = i == 0 ? spacing : 0;
					int spacingUnderLine = i == lines.length - 1 ? spacing : 0;
					int width = fontMetrics.stringWidth(line) + spacing * 2;
					int height = fontMetrics.getHeight() + spacingAboveLine + spacingUnderLine;
					g2d.dispose();
					BufferedImage singleLineImage =
						new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					g2d = singleLineImage.createGraphics();
					g2d.setFont(font);
					fontMetrics = g2d.getFontMetrics();
					g2d.setColor(color);
					// drawString places the baseline at y, so adding the ascent keeps the glyph
					// tops below the top padding.
					g2d.drawString(line, spacing, spacingAboveLine + (fontMetrics.getAscent()));
					g2d.dispose();
					lineImages.add(singleLineImage);
				}
		
				// A single line is returned directly, without the copy that joinImages would make.
				if (lineImages.size() == 1) {
					return lineImages.get(0);
				}
				int spacing = 0;
				return joinImages(lineImages, false, spacing, false);
	}

	public static BufferedImage scaleToWidth(BufferedImage image, int width) {
		// Example: a 400x300 image scaled to width 200 has ratio 1.333, so its height becomes
		// round(200 / 1.333) = 150.
		double imageWidthOverHeightRatio = ((double) image.getWidth()) / image.getHeight();
		// getScaledInstance returns an Image that is not a BufferedImage, so getBufferedImage
		// copies it into a new ARGB image.
		image = getBufferedImage(image.getScaledInstance(
				width, MathUtils.round(width / imageWidthOverHeightRatio), Image.SCALE_SMOOTH));
		return image;
	}

	public static BufferedImage scaleToHeight(BufferedImage image, int height) {
		double imageWidthOverHeightRatio = ((double) image.getWidth()) / image.getHeight();
		image = getBufferedImage(image.getScaledInstance(
				MathUtils.round(height * imageWidthOverHeightRatio), height, Image.SCALE_SMOOTH));
		return image;
	}

	public static void drawSmoothlyScaled(Graphics2D g, Image image, int x, int y, int w, int h) {
		// The caller's hints are saved and restored, so the smoothing only affects this one draw.
		RenderingHints renderingHintsBackup = g.getRenderingHints();
		setSmoothScalingRenderingHints(g);
		g.drawImage(image, x, y, w, h, null);
		g.setRenderingHints(renderingHintsBackup);
	}

	public static void setSmoothScalingRenderingHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	public static int getBrightness(Color color) {
		return MathUtils.round((color.getRed() + color.getGreen() + color.getBlue()) / 3.0);
	}

	/**
	 * Unlike getBufferedImage, this always copies, even an image that is already ARGB, so the
	 * result never shares pixels with the input.
	 */
	public static BufferedImage adapt(Image image) {
		return copy(image);
	}
	
	public static BufferedImage copy(Image image) {
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}

	public static BufferedImage loadAdaptedImage(InputStream in) throws IOException {
		try {
			// ImageIO.read returns null when no registered reader recognises the data; that case
			// is turned into an IOException. The stream is left open for the caller to close.
			BufferedImage result = ImageIO.read(in);
			if (result == null) {
				throw new IOException("Failed to read the image format");
			}
			// convert the image to the adapted image type:
			return adapt(result);
		} catch (IOException e) {
			throw new IOException("Error while loading image: "+e.getMessage(), e);
		}
	}
	
	public static BufferedImage loadAdaptedImage(File file) throws IOException {
		// A FileNotFoundException here comes before the try, so it propagates without the 'File
		// ...' prefix the other read errors get.
		FileInputStream in = new FileInputStream(file);
		try {
			return loadAdaptedImage(in);
		} catch (IOException e) {
			throw new IOException("File '"+file+"': "+e.getMessage(), e);
		} finally {
			try {
				// Failures while closing are ignored so they do not hide the result or the
				// original read error.
				in.close();
			} catch (Exception e) {}
		}
	}

	public static BufferedImage loadAdaptedImage(String filePath) throws IOException {
		return loadAdaptedImage(new File(filePath));
	}

	/**
	 * Accepts "r,g,b" in decimal first; any failure, such as fewer than three parts, a non-number
	 * or a channel outside 0..255, falls back to a hex value. Example: "FF0000" splits into one
	 * part, rgb[1] throws, and Color.decode("0xFF0000") gives red. A string invalid in both forms
	 * makes decode throw NumberFormatException.
	 */
	public static Object stringToColor(String s) {
		try {
			String[] rgb = s.split(",");
			return new Color(Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
		} catch (Exception e) {
			return Color.decode("0x"+s);
		}
	}
	
	/**
	 * Produces the decimal "r,g,b" form that stringToColor reads back; alpha is not kept.
	 */
	public static String toString(Color c) {
		return c.getRed()+","+c.getGreen()+","+c.getBlue();
	}

	/**
	 * The canvas grows by twice the thickness in each direction, so the image keeps its full size
	 * and the border is painted in the added margin.
	 */
	public static BufferedImage addLineBorder(Image image, Color color,
			int thickness) {
		BufferedImage result = new BufferedImage(
				image.getWidth(null) + 2 * thickness, 
				image.getHeight(null) + 2 * thickness, 
				getAdaptedBufferedImageType());
		Graphics2D g2d = result.createGraphics();
		g2d.drawImage(image, thickness, thickness, null);
		drawLineBorder(g2d, color, thickness, result.getWidth(), result.getHeight());
		g2d.dispose();
		return result;
	}
	
	public static BufferedImage removeTransparency(Image image, 
			Color replacingColor) {
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), 
				getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		// The bgcolor argument fills the background behind transparent or partly transparent
		// pixels, so the result is opaque wherever the image covers it.
		g.drawImage(image, 0, 0, replacingColor, null);
		g.dispose();
		return result;
	}

	public static void annotateImage(BufferedImage image, String text, 
			int fontSize, Color fontColor) {
		// The text is drawn directly onto the given image, so the caller's image is changed in
		// place.
		Graphics2D g2d = image.createGraphics();
		BufferedImage annotationImage = ImageUtils.getTextImage(text,
				fontSize, fontColor);
		// The text is scaled to fit the image without cutting empty sides, so it keeps its ratio
		// and is placed on a canvas the size of the image.
		annotationImage = 
				ImageUtils.getBufferedImage(scalePreservingRatio(
						annotationImage, 
						image.getWidth(), image.getHeight(), 
						false, true));
		g2d.drawImage(annotationImage, 0, 0, null);
		g2d.dispose();
	}

	/**
	 * @return the image, desaturated (converted to grayScale) 
	 */
	public static Image addDisabledEffect(Image image) {
		image = getBufferedImage(image);
		Saturation filter = new Saturation();
		// The filter goes through the varargs filter overload, so a new image comes back and the
		// argument is not changed.
		filter.amount = 0;
		return filter(image, filter);
	}
	
	public static Color getGrayScale(Color color) {
		int grayScaleComponent = Math.round((color.getRed() + color.getGreen() + color.getBlue()) /3);
		return new Color(grayScaleComponent, grayScaleComponent, grayScaleComponent);
	}

	/**
	 * Compares sizes first, then every pixel's ARGB int, so pixels equal in RGB but different in
	 * alpha count as different.
	 */
	public static boolean equals(BufferedImage img1, BufferedImage img2) {
		if (img1.getWidth(null) != img2.getWidth(null) 
				|| img1.getHeight(null) != img2.getHeight(null)) {
			return false;
		}
		for (int x=0; x<img1.getWidth(null); x++) {
			for (int y=0; y<img1.getHeight(null); y++) {
				if (img1.getRGB(x, y) != img2.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static void assertImagesEquals(BufferedImage image1,
			BufferedImage image2) {
		if (!ImageUtils.equals(image1, image2)) {
			throw new RuntimeException("Images differ::\n"
					+ "image1("+image1.getWidth()+"x"+image1.getHeight()
					+"):\n"+imageToText(image1)+"\n"
					+ "image2("+image2.getWidth()+"x"+image2.getHeight()
					+"):\n"+imageToText(image2));
		}
	}
	
	/**
	 * Writes one row of tab-separated signed ARGB ints per line, used in assertImagesEquals'
	 * message.
	 */
	public static String imageToText(BufferedImage image) {
		StringBuilder result = new StringBuilder();
		for (int y=0; y<image.getHeight(null); y++) {
			for (int x=0; x<image.getWidth(null); x++) {
				result.append("\t"+image.getRGB(x, y));
			}
			result.append("\n");
		}
		return result.toString();
	}
	
	public static List<FrameFormat> getSortedPhotoFormats() {
		List<FrameFormat> result;
		try {
			// The camera's list is copied before sorting, so the list Camera returns is never
			// reordered here.
			result = new ArrayList<FrameFormat>(Camera.get().getPhotoFormats());
			Collections.sort(result);
		} catch (Exception e) {
			// the capture device may not be available:
			result = 
					Collections.emptyList();
		}
		return result;
	}

	public static List<FrameFormat> getSortedVideoFormats() {
		List<FrameFormat> result;
		try {
			result = new ArrayList<FrameFormat>(Camera.get().getVideoFormats());
			Collections.sort(result);
		} catch (Exception e) {
			// the capture device may not be available:
			result = 
					Collections.emptyList();
		}
		return result;
	}
	
	/**
	 * Returns the first format in compareTo order whose width is over 600 pixels, else the last
	 * one, and null when the camera offers none or is unavailable.
	 */
	public static FrameFormat getBestAvailableVideoFormat() {
		List<FrameFormat> formats = getSortedVideoFormats();
		if (formats.size() > 0) {
			for (FrameFormat format : formats) {
				if (format.getWidth() > 600) {
					return format;
				}
			}
			return formats.get(formats.size() - 1);
		}
		return null;
	}
	
	/**
	 * Returns the last format in compareTo order, or null when the list is empty.
	 */
	public static FrameFormat getBiggestAvailablePhotoFormat() {
		List<FrameFormat> formats = ImageUtils.getSortedPhotoFormats();
		if (formats.size() > 0) {
			return formats.get(formats.size() - 1);
		}
		return null;
	}
	
	public static BufferedImage joinImages(List<? extends Image> images, boolean horizontallyElseVertically) {
		return joinImages(images, horizontallyElseVertically, 0, false);
	}

	/**
	 * The first pass sums sizes along the join axis (with spacing between images only, not after
	 * the last) and takes the maximum across it. Example: vertical join of 10x20, 30x5 and 20x10
	 * with spacing 2 gives 30x39.
	 */
	public static BufferedImage joinImages(
			List<? extends Image> images, boolean horizontallyElseVertically, int spacing, 
			boolean centerAlignment) {
		int resultWidth = 0;
		int resultHeight = 0;
		for (int i = 0; i < images.size(); i++) {
			Image image = images.get(i);
			if (horizontallyElseVertically) {
				if (i > 0) {
					resultWidth += spacing;
				}
				resultWidth += image.getWidth(null);
				resultHeight = 
						Math.max(
								resultHeight,
								image.getHeight(null));	
			} else {
				if (i > 0) {
					resultHeight += spacing;
				}
				resultHeight += image.getHeight(null);
				resultWidth = 
						Math.max(
								resultWidth,
								image.getWidth(null));	
			}
		}
		BufferedImage result = 
				new BufferedImage(resultWidth, resultHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		int x = 0;
		int y = 0;
		for (Image image : images) {
			if (horizontallyElseVertically) {
				// With centring, each image's cross-axis offset is recomputed; without it the
				// offset stays 0. In the example above the x offsets become 10, 0 and 5.
				if (centerAlignment) {
					y = Math.round((resultHeight - image.getHeight(null)) / 2f);  
				}
				g.drawImage(image, x, y, null);
				x += image.getWidth(null) + spacing;
			} else {
				if (centerAlignment) {
					x = Math.round((resultWidth - image.getWidth(null)) / 2f);  
				}
				g.drawImage(image, x, y, null);
				y += image.getHeight(null) + spacing;
			}
		}
		g.dispose();
		return result;
	}

	/**
	 * Slice size is an integer division, so remainder pixels belong to no slice: a width of 10 in
	 * 3 slices gives slices at 0, 3 and 6, and column 9 is dropped. With 0 slices the loop does
	 * not run and an empty list is returned.
	 */
	public static List<BufferedImage> splitImage(BufferedImage image, int slices, 
			boolean horizontallyElseVertically) {
		List<BufferedImage> result = new ArrayList<BufferedImage>();
		for (int i = 0; i < slices; i++) {
			int w;
			int h;
			int x;
			int y;
			if (horizontallyElseVertically) {
				w = image.getWidth() / slices;
				h = image.getHeight();
				x = i * w;
				y = 0;
			} else {
				w = image.getWidth();
				h = image.getHeight() / slices;
				x = 0;
				y = i * h;
			}
			BufferedImage subImage = image.getSubimage(x, y, w, h);
			// copy the sub-image so that it does not share the original image data
			// (see java doc of BufferedImage.getSubimage).
			subImage = ImageUtils.copy(subImage);
			result.add(subImage);
		}
		return result;
	}

	public static List<AbstractFilter> loadFilters(File filtersFile) {
		String filtersString;
		try {
			// Read failures become UnexpectedError; parsing is left to
			// ImageFiltersEditor.parseFiltersString.
			filtersString = FileUtils.read(filtersFile);
		} catch (Exception e) {
			throw new UnexpectedError(e);
		}
		return ImageFiltersEditor.parseFiltersString(filtersString);
	}

	public static List<AbstractFilter> loadFilters(InputStream filtersStream) {
		String filtersString;
		try {
			filtersString = FileUtils.read(filtersStream);
		} catch (Exception e) {
			throw new UnexpectedError(e);
		}
		return ImageFiltersEditor.parseFiltersString(filtersString);
	}

	/**
	 * The input is drawn shifted by (-x, -y), so the requested region lands at the origin and any
	 * part lying outside the input stays transparent. Example: x = -10 leaves the first 10 columns
	 * empty.
	 */
	public static BufferedImage getOverflowingSubImage(
			BufferedImage inputImage, 
			int x, int y, int width, int height) {
		BufferedImage result = 
			new BufferedImage(width, height, getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		g.drawImage(inputImage, -x, -y, null);
		g.dispose();
		return result;
	}

	public static BufferedImage changeBrightnessAndContrast(
			BufferedImage bufferedImage,
			int brightnessCompensation,
			int contrastCompensation, Color contrastPivot) {
		// With both compensations at 0 the same instance comes back uncopied; otherwise the filter
		// produces the image.
		if (brightnessCompensation == 0 && contrastCompensation == 0) {
			return bufferedImage;
		}
		ContrastAndBrightness filter = new ContrastAndBrightness();
		filter.brightnessCompensation = brightnessCompensation;
		filter.contrastCompensation = contrastCompensation;
		return filter.execute(
				new FilteringContext().
					withImage(bufferedImage)).getImage();
	}

	public static BufferedImage addRealisticPaperEffect(BufferedImage image) {
		return DropShadow.add(
				image);
	}
	
	/**
	 * The darkening filter runs before the lighting one, as the varargs order sets the MultiFilter
	 * order.
	 */
	public static BufferedImage addRealisticPaperEffect2(BufferedImage image) {
		int amount = 100;
		ContrastAndBrightness shadowFilter = 
				new ContrastAndBrightness();
		shadowFilter.brightnessCompensation = -amount;
		shadowFilter.contrastCompensation = 0;
		Lighting lightFilter = 
				new Lighting();
		lightFilter.x = 0.2;
		lightFilter.y = 0.2;
		lightFilter.radius = 2;
		lightFilter.amount = amount;
		lightFilter.concentration = 50;
		return filter(image, shadowFilter, lightFilter);
	}

	public static void saveInExtensionFormat(BufferedImage image, File file) {
		String extension = FileUtils.getFileNameExtension(file.getName());
		// A missing or blank extension is rejected before any file is touched.
		if (extension == null || extension.trim().length() == 0) {
			throw new StandardError("The image file extension was not specified. Expected: "+Arrays.toString(IMAGE_EXTENSIONS));
		}
		try {
			// ImageIO.write reports a missing writer by returning false rather than throwing.
			if (false == ImageIO.write(
					image, extension, 
					file)) {
				// means that there is no appropriate writer for this extension
				throw new StandardError("Failed to write the image in the specified format: '"+extension+"'");
			}
		} catch (IOException e) {
			throw new StandardError(e.toString(), e);
		} 
	}

	/**
	 * Integer division truncates: channels 255 and 0 give 127.
	 */
	public static Color getMiddleColor(Color c1, Color c2) {
		return new Color(
				(c1.getRed() + c2.getRed()) / 2,
				(c1.getGreen() + c2.getGreen()) / 2,
				(c1.getBlue() + c2.getBlue()) / 2);
	}

	/**
	 * @return true if this is the "null image", ie a 1x1 image, used to represent a null image
	 */
	public static boolean isNullImage(BufferedImage image) {
		// Any image of one pixel counts, so a real 1x1 picture is treated as the null image too.
		if (image.getWidth() * image.getHeight() == 1) {
			// then it's the "null image":
			return true;
		} 
		return false;
	}
	
	/**
	 * @return a value ranging between 0 and 1, that represents the color distance
	 * between color1 and color2.
	 */
	public static float getColorDistanceRatio(Color color1, Color color2) {
		// 765 is 3 x 255, the largest possible sum of channel differences: black against white
		// gives 765 / 765 = 1.
		return ((Math.abs(color1.getRed() - color2.getRed()) 
				+ Math.abs(color1.getGreen() - color2.getGreen()) 
				+ Math.abs(color1.getBlue() - color2.getBlue()))
			/ 765f);
	}
	
	/**
	 * Averages the absolute differences of the three HSB components, each taken as given in the
	 * arrays.
	 */
	public static float getColorDistanceRatio(float[] hsb1, float[] hsb2) {
		return ((Math.abs(hsb1[0] - hsb2[0]) 
				+ Math.abs(hsb1[1] - hsb2[1]) 
				+ Math.abs(hsb1[2] - hsb2[2]))
			/ 3f);
	}
	
	/**
	 * @return the blending of colors.
	 */
	public static Color blendColors(Color color1, Color color2, double color1Ratio) {
		// Example: ratio 0.25 with reds 200 and 100 gives 0.25*200 + 0.75*100 = 125. Alpha is not
		// blended; the result is opaque.
		double color2Ratio = 1.0 - color1Ratio;
		int red = (int) Math.round(
				color1.getRed() * color1Ratio + color2.getRed() * color2Ratio);
		int green = (int) Math.round(
				color1.getGreen() * color1Ratio + color2.getGreen() * color2Ratio);
		int blue = (int) Math.round(
				color1.getBlue() * color1Ratio + color2.getBlue() * color2Ratio);
		return new Color(red, green, blue);
	}

	public static BufferedImage 
	crop(
			FaceFrame faceFrame,
			BufferedImage picture, 
			String inputCroppingMethodFaceOrOutputOrNone, 
			String pageOrientation) {
		// "Face" and "Output" return copies that do not share the picture's raster, while "None"
		// returns the same instance; getSubimage throws if the bounds leave the picture.
		if ("Face".equals(inputCroppingMethodFaceOrOutputOrNone)) {
			Rectangle croppingBounds = 
					faceFrame.getBounds(
							picture.getWidth(), 
							picture.getHeight());
			return ImageUtils.copy(
					picture.getSubimage(
						croppingBounds.x, 
						croppingBounds.y,
						croppingBounds.width,
						croppingBounds.height));
		} else if ("Output".equals(inputCroppingMethodFaceOrOutputOrNone)) {
			return getSubImageFittingOutputSize(picture, 
					pageOrientation);
		} else if ("None".equals(inputCroppingMethodFaceOrOutputOrNone)) {
			return picture;
		}
		throw new UnexpectedError("Invalid input cropping method: "+
				inputCroppingMethodFaceOrOutputOrNone);
	}

	public static 
	BufferedImage getSubImageFittingOutputSize(BufferedImage picture, 
			String pageOrientation) {
		Dimension pictureSize = 
				new Dimension(picture.getWidth(), picture.getHeight());
		// MathUtils.getSubAreaFittingOutputSize chooses the area from the picture size and page
		// orientation; the sub-image is copied so it is independent of the picture.
		Rectangle subArea = 
				MathUtils.getSubAreaFittingOutputSize(pictureSize, 
						pageOrientation);
		return ImageUtils.copy(picture.getSubimage(subArea.x, subArea.y, subArea.width, subArea.height));
	}

	
    public static List<BufferedImage> loadAnimatedGifFrames(File gifFile) throws IOException {
    	List<BufferedImage> frames = new ArrayList<BufferedImage>();

		// next() throws NoSuchElementException when no GIF reader is registered.
		ImageReader ir = ImageIO.getImageReadersByFormatName("gif").next();
	    ImageInputStream iis = ImageIO.createImageInputStream(gifFile);
	    try {
	    ir.setInput(iis);

	    // allowSearch = true lets the reader scan the stream to count frames; each frame is
	    // converted to ARGB through adapt.
	    for (int i=0; i<ir.getNumImages(true); i++) {
	        frames.add(adapt(ir.read(i)));
	    }
	    } finally {
	        // The reader is disposed and the stream closed even when reading a frame fails.
	        ir.dispose();
	        if (iis != null) {
	            iis.close();
	        }
	    }

	    return frames;
    }

}
