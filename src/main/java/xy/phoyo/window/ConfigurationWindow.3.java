package xy.phoyo.window;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import xy.phoyo.TheConfiguration;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.feature.format.IdentityFormat;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.draw.Mosaic;

/**
 * Options / System parameters dialog
 */
public class ConfigurationWindow extends AbstractDialog {

  /**
   * Configuration page for the identity photo format: standard sizes, face proportions, mosaic
   * layout and a conformity summary.
   */
  protected class IdentityFormatPage extends AbstractFormatPage {
    protected IdentityFormatPage() {
    }

    @Override
    public String getTitle() {
      return IdentityFormat.getKind();
    }

    @Override
    protected Class<?> getConfigurationClass() {
      return TheConfiguration.IdentityFormatConfiguration.class;
    }

    @Override
    protected IdentityFormat getCurrentFormatInstance() {
      // A new instance on each call, so callers always read the current configuration values.
      return new IdentityFormat(ProductExecutionFeature.NULL);
    }

    @Override
    protected void createPreviewControls(final JPanel configurationParent) {
      createStandardsPanel(configurationParent);
      createMosaicPanel(configurationParent);
      // Standards and mosaic panels are added before the inherited preview controls.
      super.createPreviewControls(configurationParent);
    }

    protected void createMosaicPanel(final JPanel configurationParent) {
      JPanel mosaicPanel = createPanel();
      configurationParent.add(mosaicPanel, BorderLayout.CENTER);
      // One row, with as many columns as there are children.
      mosaicPanel.setLayout(new GridLayout(1, 0));
      {
        // mosaic creation parameters:
        final JPanel mosaicShapePanel = createGroupPanel(T.t("Mosaic"));
        mosaicPanel.add(mosaicShapePanel);
        final JSpinner photoMosaicColumnCountSpinner = createSpinnerFieldControl(mosaicShapePanel,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "photoMosaicColumnCount"), // internal
            T.t("Number of columns"), new SpinnerNumberModel(1, // value
                1, // min
                10, // max
                1 // step
            ));
        photoMosaicColumnCountSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner photoMosaicRowCountSpinner = createSpinnerFieldControl(mosaicShapePanel,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "photoMosaicRowCount"), // internal
            T.t("Number of rows"), new SpinnerNumberModel(1, // value
                1, // min
                10, // max
                1 // step
            ));
        photoMosaicRowCountSpinner.addChangeListener(getPreviewUpdater());
        // The spacing is a ratio from 0 to 1, in steps of 0.01.
        final JSpinner photoMosaicCellSpacingRatioSpinner = createSpinnerFieldControl(mosaicShapePanel,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "photoMosaicCellSpacingRatio"), // internal
            T.t("Cells spacing (ratio)"), new SpinnerNumberModel(0d, // value
                0d, // min
                1d, // max
                0.01d // step
            ));
        photoMosaicCellSpacingRatioSpinner.addChangeListener(getPreviewUpdater());
      }
      {
        // ID photo standards informations:
        final JPanel conformityPanel = createGroupPanel(T.t("Conformity"));
        mosaicPanel.add(conformityPanel);
        conformityPanel.add(createInformationLabel(T.t("Modify the settings to conform as \nmuch as possible to the standards")));

        conformityPanel.add(createHyperlinkLabel(T.t("ID photo standards by country"), "http://www.idphoto-vendor.example/id-photo-standards/"));
        conformityPanel.add(Box.createVerticalStrut(20)); // gap

        // The label must be assigned before updatePrintedPhotoSizeLabel runs. The overridden
        // updatePrintPreview also calls it, so a preview update before this point would find no
        // label.
        conformityPanel.add(photoSizeLabel = createLabel(""));
        updatePrintedPhotoSizeLabel();
      }
    }

    private JLabel photoSizeLabel;

    protected void createStandardsPanel(final JPanel configurationParent) {
      final JPanel standardProportionsGroup = createGroupPanel(T.t("Standards"));
      standardProportionsGroup.setLayout(new GridLayout(1, 0));
      configurationParent.add(standardProportionsGroup);
      {
        // standard ID photo format:
        final JPanel photoSizeGroup = createGroupPanel(T.t("Photograph size"));
        standardProportionsGroup.add(photoSizeGroup);
        final JSpinner standardCellWidthMillimetersSpinner = createSpinnerFieldControl(photoSizeGroup,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "standardCellWidthMillimeters"), // internal
            T.t("Width (millimeters)"), new SpinnerNumberModel(35, // value
                10, // min
                100, // max
                1 // step
            ));
        standardCellWidthMillimetersSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner standardCellHeightMillimetersSpinner = createSpinnerFieldControl(photoSizeGroup,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "standardCellHeightMillimeters"), // internal
            T.t("Height (millimeters)"), new SpinnerNumberModel(45, // value
                10, // min
                100, // max
                1 // step
            ));
        standardCellHeightMillimetersSpinner.addChangeListener(getPreviewUpdater());
      }
      {
        // expected proportions of the face frame on photograph:
        final JPanel faceProportionsGroup = createGroupPanel(T.t("Face proportions"));
        standardProportionsGroup.add(faceProportionsGroup);
        // The face proportions are stored in the camera face frame configuration, not in this
        // page's configuration class. Changing them here affects that section too.
        final JSpinner positioningOverlayWidthRatioSpinner = createSpinnerFieldControl(faceProportionsGroup,
            TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayWidthRatio"), // internal
            T.t("Width (ratio)"), new SpinnerNumberModel(0.1d, // value
                0.1d, // min
                1d, // max
                0.05d // step
            ));
        positioningOverlayWidthRatioSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner positioningOverlayHeightRatioSpinner = createSpinnerFieldControl(faceProportionsGroup,
            TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayHeightRatio"), // internal
            T.t("Height (ratio)"), new SpinnerNumberModel(0.1d, // value
                0.1d, // min
                1d, // max
                0.05d // step
            ));
        positioningOverlayHeightRatioSpinner.addChangeListener(getPreviewUpdater());
        // The offset may be negative, from -0.5 to 0.5, unlike the width and height ratios which
        // start at 0.1.
        final JSpinner positioningOverlayVerticalOffsetRatioSpinner = createSpinnerFieldControl(faceProportionsGroup,
            TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayVerticalOffsetRatio"), // internal
            T.t("Vertical offset (ratio)"), new SpinnerNumberModel(0d, // value
                -0.5d, // min
                0.5d, // max
                0.05d // step
            ));
        positioningOverlayVerticalOffsetRatioSpinner.addChangeListener(getPreviewUpdater());
      }
    }

    /**
     * Returns a new listener on each call. Every spinner gets its own instance, all doing the same
     * refresh.
     */
    protected ChangeListener getPreviewUpdater() {
      return new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent paramChangeEvent) {
          // Rebuild the filter first so the preview is drawn with the values just changed.
          actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
          updatePrintPreview();
        }
      };
    }

    @Override
    protected void createVideoPreviewPanelControls(final JPanel configurationParent) {
      // The stored values and the translated display labels are matched by index, so both lists
      // must keep the same order and length.
      createDropDownChoicesFieldControl(configurationParent, TheConfiguration.getFieldIdentifier(
          getConfigurationClass(), "videoModeDrawnRectangleOrCroppedRectangleOrPrintPreview"), T.t("Live view mode"),
          Arrays.asList(new String[] { "DrawnRectangle", "CroppedRectangle", "PrintPreview" }), Arrays.asList(new String[] { T.t("Entire image"),
              T.t("Face only"), T.t("Print preview") }));
      super.createVideoPreviewPanelControls(configurationParent);
    }

    @Override
    protected void updatePrintPreview() {
      super.updatePrintPreview();
      updatePrintedPhotoSizeLabel();
    }

    /**
     * Shows the size one photo cell would have on paper, next to the configured standard size.
     * Values more than 1 mm off are marked red.
     */
    protected void updatePrintedPhotoSizeLabel() {
      // The face frame size in pixels is the size of one mosaic cell, so a blank image of that
      // size stands in for the photo.
      final Dimension photoFaceFrameSize = getCurrentFormatInstance().getFaceFrame().getSizeOnPhoto();
      final IdentityFormat.MosaicDescriptor mosaicDescriptor = getCurrentFormatInstance().new MosaicDescriptor(new BufferedImage(photoFaceFrameSize.width,
          photoFaceFrameSize.height, ImageUtils.getAdaptedBufferedImageType()));
      final Dimension mosaicSize = Mosaic.getMosaicSize(mosaicDescriptor);
      final int dpi = 72; // nominal: we want the dots printed on output vector, not pixels on source hence any DPI will do
      final double pixelsToDotsScaleChange = predictPixelsToDotsScaleChange(mosaicSize, dpi);
      // With a scale of 0.5, a 300 px wide cell prints as 150 dots.
      final int photoWidthDots = MathUtils.round(photoFaceFrameSize.width * pixelsToDotsScaleChange);
      final int photoHeightDots = MathUtils.round(photoFaceFrameSize.height * pixelsToDotsScaleChange);
      final double photoWidthMillimeters = MathUtils.dotsToMillimeters(photoWidthDots, dpi);
      final double photoHeightMillimeters = MathUtils.dotsToMillimeters(photoHeightDots, dpi);
      // Prints at most two decimals and drops trailing zeros.
      DecimalFormat decimalFormat = new DecimalFormat("###.##");
      // format for display and highlight NON-conform informations:
      boolean conform = true;
      String widthString = decimalFormat.format(photoWidthMillimeters);
      // The tolerance is strict: a difference of exactly 1 mm still counts as conform.
      if (Math.abs(photoWidthMillimeters - (Integer)MiscUtils.getFieldValue(getConfigurationClass(), "standardCellWidthMillimeters", null)) > 1) {
        widthString = "<FONT color=\"red\">" + widthString + "</FONT>";
        conform = false;
      }
      String heightString = decimalFormat.format(photoHeightMillimeters);
      if (Math.abs(photoHeightMillimeters - (Integer)MiscUtils.getFieldValue(getConfigurationClass(), "standardCellHeightMillimeters", null)) > 1) {
        heightString = "<FONT color=\"red\">" + heightString + "</FONT>";
        conform = false;
      }
      // display with standards side by side:
      String labelString = "";
      // The HTML wrapper makes the label render the font colors and line breaks.
      labelString += "<HTML>";
      labelString += T.t("Current photograph size (mm):");
      labelString += "<BR>";
      labelString += MessageFormat.format(T.t("- width={0}"), widthString);
      labelString += "<FONT color=\"green\">";
      labelString += MessageFormat.format(T.t(" (standard={0})"), (Integer)MiscUtils.getFieldValue(getConfigurationClass(),
          "standardCellWidthMillimeters", null));
      labelString += "</FONT>";
      labelString += "<BR>";
      labelString += MessageFormat.format(T.t("- height={0}"), heightString);
      labelString += "<FONT color=\"green\">";
      labelString += MessageFormat.format(T.t("(standard={0})"), MiscUtils.getFieldValue(getConfigurationClass(),
          "standardCellHeightMillimeters", null));
      labelString += "</FONT>";
      if (!conform) {
        labelString += "<BR>";
        labelString += "<FONT color=\"red\">";
        labelString += T.t("WARNING: not standard size");
        labelString += "</FONT>";
      }
      labelString += "</HTML>";
      photoSizeLabel.setText(labelString);
    }

    /**
     * Predicts how many printed dots one source pixel becomes once the mosaic is fitted onto the
     * page. A blank image of the mosaic size is enough because only its dimensions are used. For
     * example, a 1000 px wide mosaic fitted to 500 dots gives 0.5.
     */
    protected double predictPixelsToDotsScaleChange(final Dimension paramImageSize, final int paramDpi) {
      final BufferedImage sampleImage = new BufferedImage(paramImageSize.width, paramImageSize.height, ImageUtils.getAdaptedBufferedImageType());
      // Rotate before measuring, so the printable-area fit sees the image in the page orientation.
      // Otherwise the width ratio below would pair the wrong sides.
      final BufferedImage rotatedSampleImage = ImageUtils.changeOrientationFromPortraitTo(sampleImage, (String)MiscUtils.getFieldValue(
          getConfigurationClass(), "pageOrientationPortraitOrLandscape", null));
      final Dimension rotatedSampleImageSize = new Dimension(rotatedSampleImage.getWidth(), rotatedSampleImage.getHeight());
      final Rectangle2D.Double scaledBoundsDots = FormattedPicturePrintingManager.get().getImageScaledBoundsInsidePrintableArea(
          rotatedSampleImageSize.width, rotatedSampleImageSize.height, paramDpi);
      // Divides by the rotated width, so the result is in the same orientation as the fitted
      // bounds.
      return scaledBoundsDots.width / rotatedSampleImageSize.width;
    }
  }
}
