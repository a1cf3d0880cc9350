package xy.phoyo.filter;

import com.jhlabs.image.UnsharpFilter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Sharpening extends AbstractFilter
{

	/**
	 * Percentage (1..30 in the control) of the largest radius the image allows, not pixels.
	 */
	public int radius  = 10;

	public int threshold  = 10;

	public int amount  = 10;

	@Override
	public String getCaption()
	{
		return xy.phoyo.translation.T.t("Sharpening");
	}

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener)
	{
		createSlinnerFieldControl(panel, "amount", 0, 100, xy.phoyo.translation.T.t("amount"));
		createSlinnerFieldControl(panel, "radius", 1, 30, xy.phoyo.translation.T.t("radius"));
		createSlinnerFieldControl(panel, "threshold", 0, 255, xy.phoyo.translation.T.t("threshold"));
	}// createFieldControls(JPanel,ICrudItemControlListener)

	@Override
	protected FilteringContext doExecute(FilteringContext context)
	{
		BufferedImage src = context.getImage();

		UnsharpFilter filter = new UnsharpFilter();
		// amount 0..100 becomes 0..1.
		filter.setAmount((float)(amount/100.));
		filter.setRadius(getRadiusAccordingImageSize(src));
		filter.setThreshold(threshold);
		
		// A null destination lets UnsharpFilter create a compatible one.
		BufferedImage result = filter.filter(src, null);
		return context.withImage(result);
	}// doExecute()

// ---------------------------------------------------------------[*/UtilityMethods/*]
	/** This method calculates radius based on image size */
	protected int getRadiusAccordingImageSize(BufferedImage image)
	{
		// Radius can't be bigger than half of the smallest side of the image
		int result = Math.min(image.getWidth(), image.getHeight());
		
		// E.g. 800x600: 600/2 - 1 = 299, and radius 10 gives round(29.9) = 30 pixels.
		result = result / 2 - 1;
		
		// calculate fraction based on our radius (percentage)
		result = Math.round(result * radius / 100.f);
		
		return result;
	}// getRadiusAccordingImageSize()

}// class
