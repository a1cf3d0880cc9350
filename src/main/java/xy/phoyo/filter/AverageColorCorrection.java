/*
 * Shifts an image's colors so that the average color of a reference rectangle moves toward a
 * target color, with optional contrast restoration. Once per image, onImageProcessingStart
 * measures the current average color and contrast in that area. It then derives per-channel
 * offsets plus a contrast scale and offset, and stores them in fields.
 * getNewPixelColorComponentValue applies those stored values to every pixel, so it relies on the
 * start step having run. The settings panel can fill in the target values from the input image,
 * and getPreview outlines the reference area in red.
 */
package xy.phoyo.filter;

import static xy.phoyo.translation.T.t;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.JSlinner;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class AverageColorCorrection extends AbstractPixelFilter {

    /**
     * Manual test entry point: it feeds the last listed camera device's video through this filter
     * and shows the live video in a modal dialog. The camera stops once the dialog is closed.
     */
    public static void main(String[] args) {
        Camera camera = Camera.get();
        camera.setFpsUpdateEnabled(true);
        final AverageColorCorrection filter = new AverageColorCorrection();
        camera.setVideoInputCorrectionFilters(Collections.singletonList(filter));
        List<String> deviceNames = camera.listAvailableDevices(null);
        camera.setDeviceFullName(deviceNames.get(deviceNames.size() - 1));
        camera.start();
        camera.getVideoComponent().setPreferredSize(new Dimension(400, 300));
        JOptionPane.showMessageDialog(null, camera.getVideoComponent());
        camera.stop();
    }

    /**
     * The reference area is given as fractions of the image size, so the same settings fit any
     * resolution. The default covers the top-left tenth of the width and height.
     */
    public double referenceAreaStartX = 0, referenceAreaStartY = 0;

    public double referenceAreaWidth = 0.1, referenceAreaHeight = 0.1;

    public boolean preserveHue = false;

    public boolean preserveSaturation = false;

    public boolean preserveBrightness = false;

    public boolean restoreContrast = false;

    /**
     * Percentage, from 0 to 100, of the computed color offsets that is applied; 100 applies them
     * in full.
     */
    public int amount = 100;

    public Color targetAverageColor = Color.GRAY;

    /**
     * Measured the same way getAverageColor measures contrast: twice the mean absolute brightness
     * deviation.
     */
    public double targetContrast = 0;

    private JPanel targetAverageColorControl;

    /**
     * rOffset, gOffset, bOffset, contrastRestorationScale and contrastRestorationOffset are set
     * per image in onImageProcessingStart and read for every pixel.
     */
    private int rOffset;

    private int gOffset;

    private int bOffset;

    private JButton detectAverageColorButton;

    private JSlinner targetContrastControl;

    private int contrastRestorationOffset;

    private double contrastRestorationScale;

    public String getCaption() {
        return t("Average color correction");
    }

    public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
        JPanel targetAverageColorGroup = new JPanel();
        panel.add(targetAverageColorGroup);
        targetAverageColorGroup.setBorder(BorderFactory.createTitledBorder(t("Target characteristics")));
        targetAverageColorGroup.setLayout(new BoxLayout(targetAverageColorGroup, BoxLayout.Y_AXIS));
        targetAverageColorControl = createColorPickerFieldControl(targetAverageColorGroup, "targetAverageColor", t("average color"));
        targetContrastControl = createSlinnerFieldControl(targetAverageColorGroup, "targetContrast", new SpinnerNumberModel(0.0,0.0,255.0,0.1), t("contrast"));
        detectAverageColorButton = new JButton(t("Detect the current values"));
        targetAverageColorGroup.add(detectAverageColorButton);
        detectAverageColorButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                detectCurrentAverageColor();
            }

        });
        createCheckBoxFieldControl(panel, "preserveBrightness", t("preserve the brightness"));
        createCheckBoxFieldControl(panel, "preserveHue", t("preserve the hue"));
        createCheckBoxFieldControl(panel, "preserveSaturation", t("preserve the saturation"));
        createCheckBoxFieldControl(panel, "restoreContrast", t("restore the contrast"));
        createSlinnerFieldControl(panel, "referenceAreaStartX", new SpinnerNumberModel(0.0,0.0,1.0,0.01), t("horizontal position of the reference area"));
        createSlinnerFieldControl(panel, "referenceAreaStartY", new SpinnerNumberModel(0.0,0.0,1.0,0.01), t("vertical position of the reference area"));
        createSlinnerFieldControl(panel, "referenceAreaWidth", new SpinnerNumberModel(0.0,0.0,1.0,0.01), t("width of the reference area"));
        createSlinnerFieldControl(panel, "referenceAreaHeight", new SpinnerNumberModel(0.0,0.0,1.0,0.01), t("height of the reference area"));
        createSlinnerFieldControl(panel, "amount", 0, 100, t("amount"));
    }

    /**
     * Needs the output of the preceding filters. Without it, the user is told to run them and no
     * values change.
     */
    private void detectCurrentAverageColor() {
        FilteringContext inputContext = editor.getInputContext(this);
        if (inputContext == null) {
            JOptionPane.showMessageDialog(detectAverageColorButton, T.t("Source image unavailable! Execute the previous filters."),
                    T.t("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        BufferedImage inputImage = inputContext.getImage();
        // The relative bounds leave the Runnable through a one-element array, because an anonymous
        // class cannot assign a local variable.
        final Rectangle2D[] relativeBounds = new Rectangle2D[1];
        withRealTimeValues(new Runnable() {
            @Override
            public void run() {
                relativeBounds[0] = getReferenceAreaRelativeBounds();
            }
        });
        Rectangle absoluteBounds = getReferenceAreaAbsoluteBounds(new Dimension(inputImage.getWidth(), inputImage.getHeight()), relativeBounds[0]);
        double[] contrast = new double[1];
        // The measured color is shown on the color control and then reported through
        // onFieldControlStateChange, and the contrast is handled the same way. This keeps the
        // filter's fields in step with the detected values.
        targetAverageColorControl.setBackground(getAverageColor(inputImage, absoluteBounds, contrast));
        onFieldControlStateChange("targetAverageColor", targetAverageColorControl.getBackground());
        targetContrastControl.setValue(contrast[0]);
        onFieldControlStateChange("targetContrast", targetContrastControl.getValue());
    }

    /**
     * Averages red, green and blue over the pixels in bounds. Contrast is returned through the
     * one-element array as twice the mean absolute difference between each pixel's brightness and
     * the average color's brightness. For example, if the average color's brightness is 150 and
     * two pixels have 100 and 200, the deviations total 100 and the contrast is 2 * 100 / 2 = 100.
     */
    private static Color getAverageColor(BufferedImage image, Rectangle bounds, double[] contrast) {
        long rSum = 0, gSum = 0, bSum = 0;
        List<Color> pixelColors = getPixelColors(image, bounds);
        for (Color color : pixelColors) {
            rSum += color.getRed();
            gSum += color.getGreen();
            bSum += color.getBlue();
        }
        int averageR = MathUtils.round(rSum / (double)pixelColors.size());
        int averageG = MathUtils.round(gSum / (double)pixelColors.size());
        int averageB = MathUtils.round(bSum / (double)pixelColors.size());
        Color result = new Color(averageR, averageG, averageB);
        int averageBrightness = ImageUtils.getBrightness(result);
        double brightnessDeviations = 0;
        for (Color color : pixelColors) {
            int brightness = ImageUtils.getBrightness(color);
            brightnessDeviations += Math.abs(brightness - averageBrightness);
        }
        contrast[0] = 2 * brightnessDeviations / (double)pixelColors.size();
        return result;
    }

    private static List<Color> getPixelColors(BufferedImage image, Rectangle bounds) {
        List<Color> result = new ArrayList<Color>();
        // The bounds are clipped to the image, so only pixels inside the image are read.
        bounds = bounds.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        for (int i = bounds.x; i < bounds.x + bounds.width; i++) {
            for (int j = bounds.y; j < bounds.y + bounds.height; j++) {
                // Each Color is built without the alpha flag, so it is opaque and only RGB enters
                // the averages.
                result.add(new Color(FastestRGBAccess.get(image, i, j)));
            }
        }
        return result;
    }

    /**
     * Scales the fractions by the image size and rounds them; for a 640 x 480 image, the default
     * area (0, 0, 0.1, 0.1) becomes the rectangle (0, 0, 64, 48). The result is not clipped here,
     * but getPixelColors clips it when reading pixels.
     */
    private static Rectangle getReferenceAreaAbsoluteBounds(Dimension imageSize, Rectangle2D relativeBounds) {
        int actualX = MathUtils.round(relativeBounds.getX() * imageSize.width);
        int actualY = MathUtils.round(relativeBounds.getY() * imageSize.height);
        int actualW = MathUtils.round(relativeBounds.getWidth() * imageSize.width);
        int actualH = MathUtils.round(relativeBounds.getHeight() * imageSize.height);
        return new Rectangle(actualX, actualY, actualW, actualH);
    }

    @Override
    protected void onImageProcessingStart(FilteringContext inputContext) {
        BufferedImage image = inputContext.getImage();
        Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());
        Rectangle2D relativeBounds = getReferenceAreaRelativeBounds();
        double[] currentContrast = new double[1];
        Color currentAverageColor = getAverageColor(inputContext.getImage(),
                getReferenceAreaAbsoluteBounds(imageSize, relativeBounds), currentContrast);
        Color targetAverageColor = this.targetAverageColor;
        // Each preserve flag copies that HSB component of the current average into the target, so
        // only the other components are corrected. For example, with preserveBrightness the target
        // keeps its hue and saturation but takes the current brightness.
        if (preserveHue || preserveBrightness || preserveSaturation) {
            float[] currentAverageHSV = Color.RGBtoHSB(currentAverageColor.getRed(), currentAverageColor.getGreen(),
                    currentAverageColor.getBlue(), null);
            float[] targetAverageHSV = Color.RGBtoHSB(targetAverageColor.getRed(), targetAverageColor.getGreen(),
                    targetAverageColor.getBlue(), null);
            if (preserveHue) {
                targetAverageHSV[0] = currentAverageHSV[0];
            }
            if (preserveSaturation) {
                targetAverageHSV[1] = currentAverageHSV[1];
            }
            if (preserveBrightness) {
                targetAverageHSV[2] = currentAverageHSV[2];
            }
            targetAverageColor = new Color(Color.HSBtoRGB(targetAverageHSV[0], targetAverageHSV[1], targetAverageHSV[2]));
        }
        // Each offset is target minus current for that channel, then scaled by amount: amount 50
        // turns an offset of 30 into 15.
        rOffset = targetAverageColor.getRed() - currentAverageColor.getRed();
        gOffset = targetAverageColor.getGreen() - currentAverageColor.getGreen();
        bOffset = targetAverageColor.getBlue() - currentAverageColor.getBlue();
        double amountFactor = this.amount / 100.0;
        if (amountFactor != 1) {
            rOffset = MathUtils.round(amountFactor * rOffset);
            gOffset = MathUtils.round(amountFactor * gOffset);
            bOffset = MathUtils.round(amountFactor * bOffset);
        }
        // The scale is target contrast over current contrast. Example: a current average of (100,
        // 100, 100), current contrast 20 and target 40 give scale 2 and offset (300 - 384) * (20 -
        // 40) / 60 = 28. A pixel at 100 then maps to (100 - 128) * 2 + 128 + 28 = 100, so the
        // average stays where it was.
        if (restoreContrast) {
            int r2 = currentAverageColor.getRed();
            int g2 = currentAverageColor.getGreen();
            int b2 = currentAverageColor.getBlue();
            double ct1 = targetContrast, ct2 = currentContrast[0];
            contrastRestorationScale = ct1 / ct2;
            // keeps the average component value unchanged by the contrast scaling
            contrastRestorationOffset = MathUtils.round(((ct2 - ct1) * r2 + (ct2 - ct1) * g2 + (b2 - 384) * ct2
                    + (384 - b2) * ct1) / (3.0 * ct2));
        } else {
            contrastRestorationScale = 1.0;
            contrastRestorationOffset = 0;
        }
    }

    private Rectangle2D getReferenceAreaRelativeBounds() {
        return new Rectangle2D.Double(referenceAreaStartX, referenceAreaStartY, referenceAreaWidth, referenceAreaHeight);
    }

    /**
     * Alpha passes through unchanged. Each color channel is first stretched around 128 by the
     * contrast scale, shifted by the contrast offset and rounded, then moved by its channel
     * offset. This method does not limit the value to 0..255.
     */
    @Override
    protected int getNewPixelColorComponentValue(char componentName, BufferedImage image, Point pixelPosition, Color pixelColor) {
        switch (componentName) {
        case 'a':
            return pixelColor.getAlpha();
        case 'r':
            return  MathUtils.round((pixelColor.getRed() - 128) * contrastRestorationScale + 128 + contrastRestorationOffset) + rOffset;
        case 'g':
            return  MathUtils.round((pixelColor.getGreen() - 128) * contrastRestorationScale + 128 + contrastRestorationOffset) + gOffset;
        case 'b':
            return  MathUtils.round((pixelColor.getBlue() - 128) * contrastRestorationScale + 128 + contrastRestorationOffset) + bOffset;
        default:
            throw new UnexpectedError();
        }
    }

    /**
     * Draws the reference area in red over the base preview. Width and height are reduced by 1
     * because Graphics.drawRect covers one pixel more than its width and height, which keeps the
     * outline inside the area.
     */
    @Override
    public BufferedImage getPreview(FilteringContext context) {
        BufferedImage image = super.getPreview(context);
        Graphics2D g2d = image.createGraphics();
        Rectangle2D relativeBounds = getReferenceAreaRelativeBounds();
        Rectangle absoluteBounds = getReferenceAreaAbsoluteBounds(new Dimension(image.getWidth(), image.getHeight()), relativeBounds);
        g2d.setColor(Color.RED);
        g2d.setStroke(getPreviewStroke(image));
        g2d.drawRect(absoluteBounds.x, absoluteBounds.y, absoluteBounds.width - 1, absoluteBounds.height - 1);
        g2d.dispose();
        return image;
    }

}
