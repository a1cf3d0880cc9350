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

/**
 * Composition filter that shields an oval from the filters after it. Inside the oval the old color
 * is kept, past the transition band the new color is used, and in between the two are blended.
 * Positions and sizes are fractions of the canvas.
 */
public class DiscriminateOvalRegion extends AbstractFilter {
	
	public double centerX = 0.5;
	public double centerY = 0.5;
	public double width = 0.5;
	public double height = 0.5;
	public double transitionLength = 0.3;
	public int transitionSpeed = 50;
	
	@Override
	public String getCaption() {
		return T.t("Discriminate oval region (the following filters will not affect the specified oval region)");
	}
	
	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		this.createSlinnerFieldControl(panel, "centerX", 
				new SpinnerNumberModel(0.0, -10.0, 10.0, 0.01), T.t("horizontal position of the region center"));
		this.createSlinnerFieldControl(panel, "centerY", 
				new SpinnerNumberModel(0.0, -10.0, 10.0, 0.01), T.t("vertical position of the region center"));
		this.createSlinnerFieldControl(panel, "width", 
				new SpinnerNumberModel(0.0, 0.0, 10.0, 0.01), T.t("width of the region"));
		this.createSlinnerFieldControl(panel, "height", 
				new SpinnerNumberModel(0.0, 0.0, 10.0, 0.01), T.t("height of the region"));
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
				// x is divided by the width and y by the height, so equal width and height give a
				// circle only on a square canvas.
				double x = (double) pixelPosition.x / canvasSize.width;
				double y = (double) pixelPosition.y / canvasSize.height;
				
				// Angle entre l'axe horizontal et le centre de la forme.
				double distanceToCenterX = x - centerX;
				double distanceToCenterY = y - centerY;
				// On additionne les deux côtés au carré, on en tire la racine.
				double distanceToCenter =
					Math.sqrt(Math.pow(distanceToCenterX, 2) + Math.pow(distanceToCenterY, 2));
				// acos gives an angle in [0, π] whatever the sign of the vertical offset, so
				// points mirrored across the horizontal line through the center share one angle.
				// The exact center is set to 0 to avoid dividing by zero.
				double angleRadians = 
					(distanceToCenter == 0) ? 0
						: Math.acos(distanceToCenterX / distanceToCenter);
				
				double wRadius = width / 2;
				double hRadius = height / 2;
				double radiusAccordingAngle = 
						MathUtils.getEllipseRadius(wRadius, hRadius, angleRadians);
				// La taille de la zone considérée change au fur et à mesure.
				// Elle est équivalente à la distance entre le centre de la forme
				// et le point considéré, moins le rayon de la forme.
				double distanceToRegion = distanceToCenter - radiusAccordingAngle;
				
				int c1 = getColorComponentValue(oldColor, componentName);
				int c2 = getColorComponentValue(newColor, componentName);
				
				double distanceToRegionFactor;
				// A negative distance means the pixel is inside the oval, and factor 0 keeps the
				// old component. Past transitionLength the factor is 1. In between, the fraction
				// of the band crossed is shaped by convexRatio with 100 - transitionSpeed.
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
		// This is a linear blend: c1 = 100, c2 = 200 and factor 0.25 give 125.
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
		int canvasW = image.getWidth();
		int canvasH = image.getHeight();
		
		// Position du centre de la forme.
		int regionCenterX = MathUtils.round(this.centerX * canvasW);
		int regionCenterY = MathUtils.round(this.centerY * canvasH);
		g2d.setStroke(getPreviewStroke(image));
		
		// La forme.
		int w = MathUtils.round(this.width * canvasW);
		int h = MathUtils.round(this.height * canvasH);
		// drawOval takes the top-left corner, so half the size is subtracted from the center.
		int x = MathUtils.round(regionCenterX - w/2.);
		int y = MathUtils.round(regionCenterY - h/2.);
		
		g2d.setColor(Color.RED);
		g2d.drawOval(x, y, w, h);
		
		// La transition.
		int w1 = MathUtils.round((this.width + 2 * this.transitionLength) * canvasW);
		int h1 = MathUtils.round((this.height + 2 * this.transitionLength) * canvasH);
		int x1 = MathUtils.round(regionCenterX - w1/2.);
		int y1 = MathUtils.round(regionCenterY - h1/2.);
		
		g2d.setColor(Color.GREEN);
		g2d.drawOval(x1, y1, w1, h1);
		
		g2d.dispose();
		return image;
	}
	
}
