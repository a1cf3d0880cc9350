/*
 * Overlays an image loaded from filePath onto the filter's input image or, with
 * flipSourceAndDestination, puts the input onto the loaded image. doExecute and getPreview both go
 * through process. process loads the file via the shared ImageCache, rotates it by
 * rotationDegrees, then hands both images to blend. blend sizes the output with
 * getResultImageBounds, paints the two layers in the order layUnder selects, and relies on draw to
 * place the overlay. All placement comes from getDestinationBoxBounds, which shapes a box from the
 * offset, size and face-frame fields, and from getAddedImageDestinationBounds, which fits the
 * overlay to that box.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.error.StandardError;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class OverlayFile extends AbstractFilter {
    /**
     * Compared by identity: if the cache returns this very instance, getAddedImage yields null and
     * the input passes through unchanged.
     */
    public static final BufferedImage DISABLING_IMAGE = new BufferedImage(1, 1, ImageUtils.getAdaptedBufferedImageType());
    
    /**
     * Defaults to a translated placeholder, not an empty string, so only an explicitly empty path
     * skips the overlay; a path the cache throws on yields the failure image instead.
     */
    public String filePath = T.t("<select the image file>");
    
    public double centerOffsetX = 0;
    
    public double centerOffsetY = 0;
    
    public double width = 1;
    
    public double height = 1;
    
    public boolean boundsBasedOnFaceFrame = false;
    
    public int rotationDegrees = 0;
    
    public boolean preserveRatio = true;
    
    public boolean fillBoundingBox = false;
    
    public boolean cutBoundindBoxOverflow = false;
    
    public boolean cutOverflow = true;
    
    public boolean layUnder = false;
    
    public boolean flipSourceAndDestination = false;
    
    public boolean fillBoundigBoxBackground = false;
    
    public Color boundigBoxBackgroundColor = Color.BLACK;
    
    
    @Override
    public String getCaption() {
	return T.t("Image");
    }
    
    @Override
    protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
        createFilePathFieldControl(panel, "filePath", ImageUtils.IMAGE_EXTENSIONS, null, T.t("file path"));
        createSlinnerFieldControl(panel, "centerOffsetX", new SpinnerNumberModel(0.0, -1.0, 1.0, 0.005), T.t("x"));
        createSlinnerFieldControl(panel, "centerOffsetY", new SpinnerNumberModel(0.0, -1.0, 1.0, 0.005), T.t("y"));
        createSlinnerFieldControl(panel, "width", new SpinnerNumberModel(0.0, 0.0, 2.0, 0.005), T.t("width"));
        createSlinnerFieldControl(panel, "height", new SpinnerNumberModel(0.0, 0.0, 2.0, 0.005), T.t("height"));
        createSlinnerFieldControl(panel, "rotationDegrees", -180, 180, T.t("rotation (degrees)"));
        createCheckBoxFieldControl(panel, "flipSourceAndDestination", T.t("flip source and destination"));
        createCheckBoxFieldControl(panel, "layUnder", T.t("lay under"));
        createCheckBoxFieldControl(panel, "boundsBasedOnFaceFrame", T.t("bounds based on face frame"));
        createCheckBoxFieldControl(panel, "preserveRatio", T.t("preserve ratio"));
        createCheckBoxFieldControl(panel, "fillBoundingBox", T.t("fill bounding box"));
        createCheckBoxFieldControl(panel, "cutBoundindBoxOverflow", T.t("cut bounding box overflow"));
        createCheckBoxFieldControl(panel, "fillBoundigBoxBackground", T.t("fill bounding box background"));
        createColorPickerFieldControl(panel, "boundigBoxBackgroundColor", T.t("bounding box background color"));
        createCheckBoxFieldControl(panel, "cutOverflow", T.t("cut global overflow"));
    }
    
    @Override
    protected FilteringContext doExecute(FilteringContext context) {
	Image baseImage = context.getImage();
        BufferedImage newImage = process(baseImage, false);
        if (newImage == null)
            return context;
        return context.withImage(newImage);
    }
    
    /**
     * Any failure, including one in blend, is rethrown as a StandardError naming the file path;
     * previewMode only adds a red outline of the destination box.
     */
    protected BufferedImage process(Image baseImage, boolean previewMode) {
        try {
            Image addedImage = getAddedImage(baseImage);
            if (addedImage == null)
                return null;
            return blend(ImageUtils.getBufferedImage(baseImage), ImageUtils.getBufferedImage(addedImage), previewMode);
        }
        catch(Exception e) {
            throw new StandardError(getClass().getSimpleName() + " execution using file '" + filePath + "': " + e.toString(), e);
        }
    }

    protected BufferedImage blend(BufferedImage baseImage, BufferedImage addedImage, boolean previewMode) {
        // After the swap the input image is fitted into the box, while the loaded, already rotated
        // image becomes the background that fixes the output size and box placement.
        if (flipSourceAndDestination) {
            BufferedImage tmp = baseImage;
            baseImage = addedImage;
            addedImage = tmp;
        }
        // With cutOverflow off the canvas grows to hold the overlay, e.g. base 100x100 and overlay
        // bounds (-20, 10, 50, 50) union to (-20, 0, 120, 100), a 120x100 result.
        Rectangle resultBounds = getResultImageBounds(baseImage.getWidth(), baseImage.getHeight(), addedImage);
        BufferedImage result = new BufferedImage(resultBounds.width, resultBounds.height, ImageUtils.getAdaptedBufferedImageType());
        Graphics2D g2d = result.createGraphics();
        // Keeps base-image coordinates valid; in the example above x shifts by +20, so the base
        // lands at x=20 and the overlay at x=0.
        g2d.translate(-resultBounds.x, -resultBounds.y);
        // Paint order decides which layer covers the other; with layUnder the base is painted last
        // and hides the overlay except where the base is transparent.
        if (layUnder) {
            draw(g2d, addedImage, baseImage.getWidth(), baseImage.getHeight());
            g2d.drawImage(baseImage, 0, 0, null);
        }
        else {
            g2d.drawImage(baseImage, 0, 0, null);
            draw(g2d, addedImage, baseImage.getWidth(), baseImage.getHeight());
        }
        if (previewMode) {
            int baseW = baseImage.getWidth();
            int baseH = baseImage.getHeight();
            Rectangle bounds = getDestinationBoxBounds(baseW, baseH);
            g2d.setColor(Color.RED);
            g2d.setStroke(getPreviewStroke(baseImage));
            g2d.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
        g2d.dispose();
        return result;
    }

    protected BufferedImage getAddedImage(Image baseImage) {
        if ("".equals(filePath))
            return null;
        BufferedImage image = loadImage(filePath, baseImage);
        if (image == DISABLING_IMAGE)
            return null;
        // Rotating first means the fitting in getAddedImageDestinationBounds works on the rotated
        // image's dimensions.
        if (rotationDegrees != 0) {
            Rotation rotationFilter = new Rotation();
            rotationFilter.angleDegrees = rotationDegrees;
            image = rotationFilter.execute(new FilteringContext().withImage(image)).getImage();
        }
        return image;
    }

    protected BufferedImage loadImage(String filePath, Image baseImage) {
        try {
            return ImageCache.PHOYO_INSTANCE.get(filePath);
        }
        catch(Exception e) {
            return buildLoadingFailureImage(filePath, baseImage);
        }
    }
    
    /**
     * Renders the file's name (or "<no image>" for an empty path) as black text, scales it to the
     * destination box and flattens transparency onto light gray, so the failure shows where the
     * overlay would sit.
     */
    protected BufferedImage buildLoadingFailureImage(String filePath, Image baseImage) {
        if (filePath.length() == 0)
            filePath = "<no image>";
        else
            filePath = new File(filePath).getName();
        BufferedImage result = ImageUtils.getTextImage(filePath, 200, Color.BLACK);
        Rectangle destBoxBounds = getDestinationBoxBounds(baseImage.getWidth(null), baseImage.getHeight(null));
        result = ImageUtils.scalePreservingRatio(result, destBoxBounds.width, destBoxBounds.height, false, true);
        result = ImageUtils.removeTransparency(result, Color.LIGHT_GRAY);
        return result;
    }

    protected Rectangle getResultImageBounds(int baseW, int baseH, BufferedImage addedImage) {
        Rectangle baseBounds = new Rectangle(0, 0, baseW, baseH);
        if (cutOverflow)
            return baseBounds;
        Rectangle addedBounds = getAddedImageDestinationBounds(baseW, baseH, addedImage);
        Rectangle result = baseBounds.union(addedBounds);
        return result;
    }

    protected void draw(Graphics2D g, BufferedImage addedImage, int baseW, int baseH) {
	Rectangle scaledBounds = getAddedImageDestinationBounds(baseW, baseH, addedImage);
	// A negative width moves x to the right edge and passes a negative width to
	// drawSmoothlyScaled, laying the overlay out right to left; height is handled the same way
	// vertically.
	if (width < 0) {
	    scaledBounds.x += scaledBounds.width;
	    scaledBounds.width = -scaledBounds.width;
	}
        if (height < 0) {
            scaledBounds.y += scaledBounds.height;
            scaledBounds.height = -scaledBounds.height;
        }
	// Clip and background fill use the box, not the scaled overlay bounds, so with preserveRatio
	// the fill also covers the margin around the fitted image.
	Rectangle boxBounds = getDestinationBoxBounds(baseW, baseH);
	if (cutBoundindBoxOverflow)
	    g.clipRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);
	if (fillBoundigBoxBackground) {
	    g.setColor(boundigBoxBackgroundColor);
	    g.fillRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);
	}
	ImageUtils.drawSmoothlyScaled(g, addedImage, scaledBounds.x, scaledBounds.y, scaledBounds.width, scaledBounds.height);
    }
    
    /**
     * With preserveRatio off the overlay is stretched to the box exactly. Otherwise
     * fillBoundingBox picks MathUtils.scaleToBound or scaleToFitInside to size the image against
     * the box size, giving a rectangle relative to the box origin that is converted to integer
     * bounds and shifted by the box's x and y.
     */
    protected Rectangle getAddedImageDestinationBounds(int baseW, int baseH, BufferedImage addedImage) {
	Rectangle destinationBoxBounds = getDestinationBoxBounds(baseW, baseH);
	Rectangle result;
	if (!preserveRatio)
	    result = destinationBoxBounds;
	else {
	    Point2D.Double addedImageSize = MathUtils.toDoublePoint(new Dimension(addedImage.getWidth(), addedImage.getHeight()));
	    Point2D.Double destinationSize = new Point2D.Double(destinationBoxBounds.width, destinationBoxBounds.height);
	    Rectangle2D.Double scaledBoundsFromDestinationOrigin;
	    if (fillBoundingBox)
		scaledBoundsFromDestinationOrigin  = MathUtils.scaleToBound(addedImageSize, destinationSize);
	    else
		scaledBoundsFromDestinationOrigin  = MathUtils.scaleToFitInside(addedImageSize, destinationSize);
	    Rectangle scaledBounds = scaledBoundsFromDestinationOrigin.getBounds();
	    scaledBounds.translate(MathUtils.round(destinationBoxBounds.x), MathUtils.round(destinationBoxBounds.y));
	    result = scaledBounds;
	}
	return result;
    }
    
    protected Rectangle getDestinationBoxBounds(int baseW, int baseH) {
	Rectangle result;
	// The face frame becomes the reference: offsets and sizes are taken against its width and
	// height, then shifted by its origin.
	if (boundsBasedOnFaceFrame) {
	    Rectangle faceFrameBounds = FaceFrame.getInstance().getBounds(baseW, baseH);
	    result = Window.getBounds(centerOffsetX, centerOffsetY, Math.abs(width), Math.abs(height), faceFrameBounds.width, faceFrameBounds.height);
            result.x += faceFrameBounds.x;
            result.y += faceFrameBounds.y;
	}
	else
	    result = Window.getBounds(centerOffsetX, centerOffsetY, Math.abs(width), Math.abs(height), baseW, baseH);
	// The box is adjusted by Rotation.getBoxBounds for rotationDegrees; this adjusted box is also
	// what the preview outlines and what the failure image is scaled to, and its sizes come from
	// absolute width and height.
	result = Rotation.getBoxBounds(result.x, result.y, result.width, result.height, rotationDegrees);
        return result;
    }

    @Override
    public BufferedImage getPreview(FilteringContext context) {
	BufferedImage baseImage = context.getImage();
	BufferedImage newImage = process(baseImage, true);
        if (newImage == null)
            return baseImage;
        return newImage;
    }

}
