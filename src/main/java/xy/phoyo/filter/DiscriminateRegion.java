/*
 * Mixes each pixel's old and new colour across a straight boundary. Pixels on one side keep the
 * old colour, pixels past a band of width transitionLength take the new one, and the band between
 * is graded. doExecute hands the context a composition function that is called for each pixel and
 * colour component and reads the public fields at each call. getComponentValue does the mixing,
 * and getPreview draws the boundary and the transition direction. Positions and lengths are
 * fractions of the image width and height.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class DiscriminateRegion extends AbstractFilter {
	
	public double startX = 0.5;
	public double startY = 0.5;
	/**
	 * Boundary angle in degrees. With 0 the boundary is vertical and the kept side is on the left.
	 */
	public int inclination = 0;
	public double transitionLength = 0.3;
	public int transitionSpeed = 50;
	
	@Override
	public String getCaption() {
		return T.t("Discriminate region (the following filters will not affect the specified region)");
	}
	
	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		this.createSlinnerFieldControl(panel, "startX", 
				new SpinnerNumberModel(0.0, -10.0, 10.0, 0.01), T.t("horizontal position of the fronteer"));
		this.createSlinnerFieldControl(panel, "startY", 
				new SpinnerNumberModel(0.0, -10.0, 10.0, 0.01), T.t("vertical position of the fronteer"));
		this.createSlinnerFieldControl(panel, "inclination", 
				0, 360, T.t("inclination of the fronteer"));
		this.createSlinnerFieldControl(panel, "transitionLength", 
				new SpinnerNumberModel(0.0, 0.0, 10.0, 0.01), T.t("transition length"));
		this.createSlinnerFieldControl(panel, "transitionSpeed", 0, 100, T.t("transition speed"));
	}
	
	@Override
	protected FilteringContext doExecute(final FilteringContext context) {
		return context.withNewImageCompositionFunction(new AbstractCompositionFunction() {
			@Override
			protected int getNewPixelColorComponentValue(
					BufferedImage oldImage, BufferedImage newImage, 
					char componentName, Point pixelPosition, 
					Color oldColor, Color newColor) {
				// x dans [0, 1], le point d'origine est en haut à gauche
				Dimension canvasSize = ImageUtils.getSize(newImage);
				double x = (double) pixelPosition.x / canvasSize.width;
				double y = (double) pixelPosition.y / canvasSize.height;
				
				// Because atan2 takes dx first, the angle is measured from the downward y axis.
				// sin(angle − inclination) · distance then works out to dx·cos(i) − dy·sin(i), the
				// signed distance from the line through the start point. For i = 90 degrees it
				// equals startY − y, so pixels above the start fall on the positive side.
				double angleFromStart = Math.atan2(x - startX, y - startY);
				double inclinationRadians = inclination * Math.PI / 180;
				double inclinationPlaneAngleFromStart = angleFromStart - inclinationRadians;
				double distanceToStart = 
						Math.sqrt(Math.pow(x - startX, 2) + Math.pow(y - startY, 2));
				double distanceToRegion = Math.sin(inclinationPlaneAngleFromStart) * distanceToStart;
				
				int c1 = getColorComponentValue(oldColor, componentName);
				int c2 = getColorComponentValue(newColor, componentName);
				
				double distanceToRegionFactor;
				// The negative side gets factor 0 and keeps the old component; beyond
				// transitionLength the factor is 1. With transitionLength 0.3, a distance of 0.15
				// passes ratio 0.5 to convexRatio, together with 100 − transitionSpeed.
				if (distanceToRegion < 0) {
					distanceToRegionFactor = 0;
				} else if (distanceToRegion > transitionLength) {
					distanceToRegionFactor = 1;
				} else {
					distanceToRegionFactor = MathUtils.convexRatio(
							distanceToRegion/transitionLength, 100-transitionSpeed);
				}
				
				return getComponentValue(distanceToRegionFactor, c1, c2);
			}
		});
	}
	
	/**
	 * @param distanceToRegionFactor le facteur, dans [0, 1] où
	 *         0 = composante originale,
	 *         1 = composante cible
	 * @param c1 composante de la couleur originale
	 * @param c2 composante de la couleur cible
	 */
	protected int getComponentValue(double distanceToRegionFactor, int c1, int c2) {
		// Linear mix: factor 0.25 with c1 = 100 and c2 = 200 gives round(100·0.25 + 100) = 125.
		return MathUtils.round((c2 - c1)*distanceToRegionFactor + c1);
	}
	
	@Override
	public Category getCategory() {
		return Category.FILTER_COMPOSER;
	}
	
	@Override
	public BufferedImage getPreview(FilteringContext context) {
		BufferedImage image = super.getPreview(context);
		Graphics2D g2d = image.createGraphics();
		int w = image.getWidth();
		int h = image.getHeight();
		
		double lineX1, lineX2, lineY1, lineY2;
		
		double inclinationRadians = inclination * Math.PI / 180;
		// For multiples of 180 degrees tan is zero, so the vertical x = startX is drawn instead of
		// dividing by it.
		if (inclination % 180 == 0) {
			// Une verticale.
			lineX1 = lineX2 = startX;
			lineY1 = 0;
			lineY2 = 1;
		} else {
			// Une ligne oblique. L'ordonnée de la ligne oblique peut être négative.
			lineX1 = 0;
			lineX2 = 1;
			// Solving dx·cos(i) = dy·sin(i) at x = 0 and at x = 1 gives these ordinates. At 45
			// degrees with a centred start, the line runs from (0, 0) to (1, 1).
			lineY1 = startY - startX / Math.tan(inclinationRadians);
			lineY2 = startY - (startX - 1) / Math.tan(inclinationRadians);
		}
		g2d.setStroke(getPreviewStroke(image));
		g2d.setColor(Color.RED);
		g2d.drawLine(MathUtils.round(w*lineX1), MathUtils.round(h*lineY1),
				MathUtils.round(w*lineX2), MathUtils.round(h*lineY2));
		
		// This segment runs transitionLength from the start along (cos i, −sin i), the direction
		// in which the distance grows. It shows which side turns to the new colour and how wide
		// the band is.
		lineX1 = startX;
		lineY1 = startY;
		lineX2 = lineX1 + transitionLength * Math.cos(-inclinationRadians);
		lineY2 = lineY1 + transitionLength * Math.sin(-inclinationRadians);
		g2d.drawLine(MathUtils.round(w*lineX1), MathUtils.round(h*lineY1),
				MathUtils.round(w*lineX2), MathUtils.round(h*lineY2));
		
		g2d.dispose();
		return image;
	}
	
}
