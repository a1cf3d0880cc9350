/*
 * Base class of every image filter: an editable item with a Swing form that transforms a
 * FilteringContext. execute returns the context untouched when the filter is disabled and
 * otherwise calls the subclass's doExecute, under a per-instance lock unless createExecutionMutex
 * returns null. createComponent must run before the editing callbacks, because it stores the
 * editor and creates the enable checkbox they use. The class also provides a preview on a shrunken
 * image, a filter that changes nothing, a composite filter with no form, and the list of filter
 * types.
 */
package xy.phoyo.filter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.crud.AbstractCrudItem;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public abstract class AbstractFilter extends AbstractCrudItem {

    public static final String DISABLED_PREFIX = "DISABLED: ";
    
    public static enum Category {
        IMAGE_MODIFIER, FILTER_COMPOSER, DECORATION
    }

    public static final AbstractFilter NULL_FILTER = new AbstractFilter() {
        
        @Override
        protected void createFieldControls(JPanel controlsPanel, ICrudItemControlListener eventListener) {
        }
        
        @Override
        public String getCaption() {
            return "";
        }
        
        @Override
        protected FilteringContext doExecute(FilteringContext context) {
            return context;
        }
        
    };

    /**
     * Assigned while this base class is being constructed, before subclass fields are set, so an
     * override of createExecutionMutex must not read them.
     */
    private Object executionMutex = createExecutionMutex();
    private JCheckBox enabledStatusField;
    /**
     * Set by createComponent from the listener it receives and null until then.
     */
    protected IFilterEditor editor;
    private boolean enabled = true;

    protected abstract FilteringContext doExecute(FilteringContext context);
    
    protected Object createExecutionMutex() {
        return new Object();
    }
    
    public BufferedImage getPreview(FilteringContext context) {
        // Only image modifiers are run for previews; filters of any other category get the input
        // image back unchanged.
        if (getCategory() == Category.IMAGE_MODIFIER) {
            BufferedImage image = context.getImage();
            image = optimizeForPreview(image);
            try {
                // Any exception is logged and replaced by a placeholder image, so a failing filter
                // does not break the preview display.
                return doExecute(context.withImage(image)).getImage();
            } catch (Exception e) {
                Log.error(MiscUtils.getPrintedStackTrace(e));
                return ImageUtils.getBufferedImage(TheConstants.notFoundImage);
            }
        } else
            return context.getImage();
    }
    
    protected BufferedImage optimizeForPreview(BufferedImage image) {
        int maxPreviewSize = getMaximumPreviewSize();
        // Images within the limit on both sides are returned as they are.
        if (image.getWidth() > maxPreviewSize || image.getHeight() > maxPreviewSize)
            image = ImageUtils.getBufferedImage(ImageUtils.scalePreservingRatio(image, maxPreviewSize, maxPreviewSize, true, true));
        return image;
    }
    
    protected int getMaximumPreviewSize() {
        return 100;
    }
    
    public abstract String getCaption();

    public Category getCategory() {
        return Category.IMAGE_MODIFIER;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    protected void onFieldControlStateChange(String fieldName, Object fieldValue) {
        super.onFieldControlStateChange(fieldName, fieldValue);
        // fieldListenerEnabled comes from the base class; when it is set, the editor stored by
        // createComponent is notified, so this must not fire before createComponent has run.
        if (fieldListenerEnabled)
            editor.onFieldControlStateChange();
    }

    public final FilteringContext execute(FilteringContext context) {
        if (!isEnabled())
            return context;
        // A null mutex, possible only through an override of createExecutionMutex, runs doExecute
        // without locking; otherwise calls on the same instance run one at a time.
        if (executionMutex != null) {
            synchronized (executionMutex) {
                return doExecute(context);
            }
        } else
            return doExecute(context);
    }
    
    @Override
    protected void onApplyRequested(ICrudItemControlListener eventListener) {
        // Reads the checkbox made by createComponent, and passes the stored editor rather than the
        // given listener to the base class.
        setEnabled(enabledStatusField.isSelected());
        super.onApplyRequested(editor);
    }

    @Override
    public Component createComponent(ICrudItemControlListener eventListener) {
        // The listener must be an IFilterEditor, or this cast throws ClassCastException.
        editor = (IFilterEditor) eventListener;
        Component component = super.createComponent(editor);
        enabledStatusField = new JCheckBox(T.t("Enable"));
        enabledStatusField.setSelected(enabled);
        enabledStatusField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                onFieldControlStateChange("enabled", enabledStatusField.isSelected());
            }

        });
        // Places the enable checkbox directly after the apply button; if the button is not in the
        // panel, indexOf gives -1 and the checkbox goes to index 0.
        int applyButtonPosition = Arrays.asList(fieldsPanel.getComponents()).indexOf(applyButton);
        fieldsPanel.add(enabledStatusField, applyButtonPosition + 1);
        // Reports which filter type is being edited together with the result of writeFields.
        Analytics.track("EditingFilter(" + getClass().getSimpleName() + ")", writeFields());
        return component;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Wraps a list of filters as one filter with no form; its doExecute passes the context image
     * through ImageUtils.filter with the list and keeps the rest of the context.
     */
    public static AbstractFilter getMultiHeadlessFilter(final List<AbstractFilter> filters) {
        return new AbstractHeadlessFilter() {

            @Override
            protected FilteringContext doExecute(FilteringContext context) {
                BufferedImage image = context.getImage();
                image = ImageUtils.filter(image, filters);
                return context.withImage(image);
            }

        };
    }
    
    public boolean isEnabledStatusFieldSelected() {
        return enabledStatusField.isSelected();
    }

    /**
     * Maps 'r', 'g', 'b' and 'a' to the matching channel of color; any other character throws
     * UnexpectedError.
     */
    protected static int getColorComponentValue(Color color, char component) {
        if (component == 'r')
            return color.getRed();
        else if (component == 'g')
            return color.getGreen();
        else if (component == 'b')
            return color.getBlue();
        else if (component == 'a')
            return color.getAlpha();
        else
            throw new UnexpectedError();
    }

    protected Stroke getPreviewStroke(BufferedImage previewOrImage) {
        // Stroke width grows with image size as (width + height) / 200, never below 1: a 400x300
        // image gives 3.5, and a 100x75 preview gives 0.875, raised to 1.
        return new BasicStroke(Math.max(1, (previewOrImage.getWidth() + previewOrImage.getHeight()) / 200f)); 
    }
    
    @SuppressWarnings("unchecked")
    public static Class<? extends AbstractFilter>[] getTypes() {
        List<Class<? extends AbstractFilter>> result = new ArrayList<Class<? extends AbstractFilter>>();
        result.addAll(Arrays.<Class<? extends AbstractFilter>>asList(new Class[] {
                HorizontalFlip.class,
                VerticalFlip.class,
                ContrastAndBrightness.class,
                Saturation.class,
                OverlayFile.class,
                TextOverlay.class,
                Rescaling.class,
                Rotation.class,
                BoxBlur.class,
                Blur.class,
                Sharpening.class,
                Quantization.class,
                EdgeDetection.class,
                Temperature.class,
                CurveFunction.class,
                Lighting.class,
                Perspective.class,
                ColorFunction.class,
                Marble.class, 
                Kaleidoscope.class,
                Smoothing.class,
                Window.class,
                Retinex.class,
                ColorCalibration.class,
                AverageColorCorrection.class,
                BoundingBox.class,
                SelfCopy.class,
                DeltaMask.class,
                FaceCropping.class,
                
                ChromaKey.class,
                PriviledgeColor.class,
                DiscriminateColor.class,
                SelectChannel.class,
                DiscriminateRegion.class,
                PriviledgeOvalRegion.class,
                DiscriminateOvalRegion.class,
                
                AddCompositionFunction.class,
                ResetComposition.class,
                
                Comment.class,
                        
        }));
        return result.toArray(new Class[result.size()]);
    }
    
}
