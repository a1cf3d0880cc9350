/*
 * Overlays a copy of part of the current image onto that same image. It reuses the overlay
 * placement of OverlayFile but takes the overlay from a rectangle of the input instead of from a
 * file. doExecute stores the input image first, and loadImage and getSourceBounds read it, so they
 * depend on that order. The file-path and flip fields are hidden from both the field list and the
 * panel, and getPreview adds a green frame around the source rectangle.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.TheConstants;
import xy.phoyo.error.Assertion;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class SelfCopy extends OverlayFile
{

	public double sourceCenterOffsetX = 0.;

	public double sourceCenterOffsetY = 0.;

	public double sourceWidth = 1.;

	public double sourceHeight = 1.;

	/**
	 * Null until doExecute has run once, so getSourceBounds must not be called before that.
	 */
	private BufferedImage inputImage;

	/**
	 * Default constructor.
	 */
	public SelfCopy()
	{
		super();
		// Overwrite some parent specific settings:
		filePath = "<not used>";
		// The destination starts one unit off center on x with full relative size, while the
		// source fields start centered at full size.
		centerOffsetX = 1.;
		centerOffsetY = 0.;
		width = 1.;
		height = 1.;
	}// SelfCopy()

	@Override
	public String getCaption()
	{
		return xy.phoyo.translation.T.t("Self-copy");
	}// getCaption()

	@Override
	protected String[] getFieldNames()
	{
		List<String> result = new ArrayList<>();
		result.addAll(Arrays.asList(super.getFieldNames()));
		// No more unnecessary selection of file nor flipSourceAndDestination:
		result.remove("filePath");
		result.remove("flipSourceAndDestination");

		return result.toArray(new String[result.size()]);
	}// getFieldNames()

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener)
	{
		super.createFieldControls(panel, listener);

		createSlinnerFieldControl(panel, "sourceCenterOffsetX",
				new SpinnerNumberModel(0., -1., 1., 0.005), xy.phoyo.translation.T.t("source x"));
		createSlinnerFieldControl(panel, "sourceCenterOffsetY",
				new SpinnerNumberModel(0., -1., 1., 0.005), xy.phoyo.translation.T.t("source y"));
		createSlinnerFieldControl(panel, "sourceWidth", new SpinnerNumberModel(0., 0., 1., 0.005),
				xy.phoyo.translation.T.t("source width"));
		createSlinnerFieldControl(panel, "sourceHeight", new SpinnerNumberModel(0., 0., 1., 0.005),
				xy.phoyo.translation.T.t("source height"));

		// No more unnecessary selection of file nor flipSourceAndDestination:
		List<String> toRemove = new ArrayList<>();
		toRemove.add("filePath");
		toRemove.add("flipSourceAndDestination");
		for (String fieldName : toRemove)
		{
			// The parent creates these components first; removing them from the panel afterwards
			// hides the two controls without changing the parent's code.
			for (Component c : fieldControlsByName.get(fieldName))
			{
				panel.remove(c);
			}// for
		}// for
	}// createFieldControls(JPanel,ICrudItemControlListener)

	@Override
	protected BufferedImage loadImage(final String filePath, Image baseImage)
	{
		// PRE-CONDITION:
		Assertion.check(new Assertion.Predicate()
		{
			@Override
			protected boolean isTrue()
			{
				return filePath.equals(SelfCopy.this.filePath);
			}
		});
		Rectangle sourceBounds = getSourceBounds();
		// A source rectangle with zero width or height gives the not-found image instead of a
		// sub-image.
		if (sourceBounds.width * sourceBounds.height == 0)
		{
			return ImageUtils.getBufferedImage(TheConstants.notFoundImage);
		}// if
		return ImageUtils.getOverflowingSubImage(ImageUtils.getBufferedImage(inputImage),
				sourceBounds.x, sourceBounds.y, sourceBounds.width, sourceBounds.height);
	}// loadImage(String,Image)

	private Rectangle getSourceBounds()
	{
		return Window.getBounds(sourceCenterOffsetX, sourceCenterOffsetY, sourceWidth, sourceHeight,
				inputImage.getWidth(), inputImage.getHeight());
	}// getSourceBounds()

	@Override
	protected FilteringContext doExecute(FilteringContext context)
	{
		inputImage = context.getImage();
		return super.doExecute(context);
	}// doExecute(FilteringContext)

	@Override
	public BufferedImage getPreview(FilteringContext context)
	{
		BufferedImage image = super.getPreview(context);

		// Draw source bounds:
		Graphics2D g2d = image.createGraphics();
		// The bounds are recomputed from the stored input image, so the frame shows the source
		// area for the most recently executed image.
		Rectangle rect = getSourceBounds();
		g2d.setStroke(getPreviewStroke(image));
		g2d.setColor(Color.GREEN);
		g2d.drawRect(rect.x, rect.y, rect.width, rect.height);
		g2d.dispose();

		return image;
	}// getPreview(FilteringContext)

}// class
