/*
 * Marks chosen color channels to be kept from the image as it was before later filters, by
 * installing a composition function in the filtering context instead of changing the image. For
 * each pixel component, the function gets the component's single-letter name and both colors. It
 * returns the old color's value if that channel's flag is set, and the new color's value
 * otherwise.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class SelectChannel extends AbstractFilter
{

	/**
	 * A flag set to true keeps that channel at its earlier value; the checkbox captions call this
	 * excluding the channel.
	 */
	public boolean redChannelFiltered = true;

	public boolean greenChannelFiltered = false;

	public boolean blueChannelFiltered = false;

	public boolean alphaChannelFiltered = false;

	@Override
	public String getCaption()
	{
		return xy.phoyo.translation.T.t("Select channel (the following filters will only affect the specified color components)");
	}// getCaption()

	@Override
	protected FilteringContext doExecute(FilteringContext context)
	{
		// The image itself is left as is; only the context's composition function is replaced, and
		// the returned context carries it onward.
		context = context.withNewImageCompositionFunction(new AbstractCompositionFunction()
		{
			@Override
			protected int getNewPixelColorComponentValue(BufferedImage oldImage,
					BufferedImage newImage, char componentName, Point pixelPosition, Color oldColor,
					Color newColor)
			{
				if (isChannelFiltered(componentName))
				{
					return SelectChannel.getColorComponentValue(oldColor, componentName);
				} else
				{
					return SelectChannel.getColorComponentValue(newColor,
							componentName);
				} // if
			}// getNewPixelColorComponentValue(BufferedImage,BufferedImage,char,Point,Color,Color)
		});
		return context;
	}// doExecute(FilteringContext)

	/**
	 * Maps 'r', 'g', 'b' and 'a' to their flags; any other component name throws UnexpectedError.
	 */
	private boolean isChannelFiltered(char componentName)
	{
		if (componentName == 'r')
		{
			return redChannelFiltered;
		} else if (componentName == 'g')
		{
			return greenChannelFiltered;
		} else if (componentName == 'b')
		{
			return blueChannelFiltered;
		} else if (componentName == 'a')
		{
			return alphaChannelFiltered;
		} else
		{
			throw new UnexpectedError();
		}// if
	}// isChannelFiltered

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener)
	{
		createCheckBoxFieldControl(panel, "redChannelFiltered", xy.phoyo.translation.T.t("exclude red channel"));
		createCheckBoxFieldControl(panel, "greenChannelFiltered", xy.phoyo.translation.T.t("exclude green channel"));
		createCheckBoxFieldControl(panel, "blueChannelFiltered", xy.phoyo.translation.T.t("exclude blue channel"));
		createCheckBoxFieldControl(panel, "alphaChannelFiltered", xy.phoyo.translation.T.t("exclude alpha channel"));
	}// createFieldControls(JPanel,ICrudItemControlListener)

	@Override
	public Category getCategory()
	{
		return Category.FILTER_COMPOSER;
	}

}// class
