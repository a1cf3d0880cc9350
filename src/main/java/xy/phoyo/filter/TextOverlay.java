/*
 * Builds the overlay picture from text instead of reading a file. loadImage draws the text with
 * the chosen font and color and scales it into the destination box, unless a precalculated
 * identifier is set, in which case the inherited loading is used. Overlay options that do not
 * apply to text are dropped both from the field list and from the edit pane. The font size follows
 * the destination box, so the same text grows with a larger box.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

/**
 * Insert text over the image. The font size is deduced from the destination box.
 */
public class TextOverlay extends OverlayFile
{
    public String text = T.t("<write the text>");
    /**
     * getFont compares fontName against this same name to decide whether to build the calligraphic
     * font.
     */
    public String fontName = TextUtils.getCalligraphicFont(-1).getFontName();
    public Color color = Color.BLACK;
    /**
     * A non-empty value switches to precalculated mode: the caption shows the identifier in angle
     * brackets, the text control is not offered, and loadImage delegates to the superclass.
     */
    public String precalculatedTextImageIdentifier = "";

    public TextOverlay()
    {
        // not used for real loading
        filePath = "<not used>";
    }

    @Override
    public String getCaption()
    {
        if(isTextImagePrecalculated())
            return "<"+precalculatedTextImageIdentifier+">";
        else
            return T.t("Text");
    }

    protected boolean isTextImagePrecalculated()
    {
        if(precalculatedTextImageIdentifier.length()>0)
            return true;
        else
            return false;
    }

    @Override
    protected String [] getFieldNames()
    {
        // Starts from the superclass field names and removes the overlay options that do not apply
        // to text; List.remove leaves the list as is for a name that is absent.
        List<String> result = new ArrayList<String>();
        result.addAll(Arrays.asList(super.getFieldNames()));
        result.remove("layUnder");
        result.remove("flipSourceAndDestination");
        result.remove("preserveRatio");
        result.remove("fillBoundingBox");
        result.remove("cutBoundindBoxOverflow");
        result.remove("cutOverflow");
        return result.toArray(new String[result.size()]);
    }

    protected void createFieldControls(JPanel editPane, ICrudItemControlListener modificationListener)
    {
        // fill controls
        if(isTextImagePrecalculated()==false)
            createMultilineTextFieldControl(editPane, "text", T.t("Text"));
        createChoiceFieldControl(editPane, "fontName", TextUtils.getFontNames(), TextUtils.getFontNames(),
            T.t("Font"));
        createColorPickerFieldControl(editPane, "color", T.t("Font color"));
        // call the superclass method, so that the other controls are also created
        super.createFieldControls(editPane, modificationListener);
        // remove the controls not used for text
        List<String> toRemove = new ArrayList<String>();
        toRemove.add("filePath");
        toRemove.add("filePath");
        toRemove.add("layUnder");
        toRemove.add("flipSourceAndDestination");
        toRemove.add("preserveRatio");
        toRemove.add("fillBoundingBox");
        toRemove.add("cutBoundindBoxOverflow");
        toRemove.add("cutOverflow");
        // Each name must have controls registered by the superclass; a null from
        // fieldControlsByName.get would make this loop throw.
        for(String fieldName : toRemove)
        {
            for(Component c : fieldControlsByName.get(fieldName))
                editPane.remove(c);
        }
    }

    protected BufferedImage loadImage(String filePath, Image baseImage)
    {
        // load the image or retrieve it from the cache
        if(isTextImagePrecalculated())
            return super.loadImage(filePath, baseImage);
        // create the text same size as the output image
        BufferedImage result = ImageUtils.getTextImage(text, getFont(baseImage), color);
        Rectangle destBoxBounds = getDestinationBoxBounds(baseImage.getWidth(null), baseImage.getHeight(null));
        result = ImageUtils.scalePreservingRatio(result, destBoxBounds.width, destBoxBounds.height,
            false, true);
        return result;
    }

    /**
     * Instead of an error graphic, renders the file name as text, sized and fitted like a normal
     * text overlay.
     */
    protected BufferedImage buildLoadingFailureImage(String filePath, Image baseImage)
    {
        // An empty path shows a placeholder; otherwise only the last path element is kept, so a
        // path ending in photos/a.jpg shows a.jpg.
        if(filePath.length()==0)
            filePath = "<no image>";
        else
            filePath = new File(filePath).getName();
        BufferedImage result = ImageUtils.getTextImage(filePath, getFont(baseImage), color);
        Rectangle destBoxBounds = getDestinationBoxBounds(baseImage.getWidth(null), baseImage.getHeight(null));
        result = ImageUtils.scalePreservingRatio(result, destBoxBounds.width, destBoxBounds.height,
            false, true);
        return result;
    }

    public Font getFont(Image baseImage)
    {
        Rectangle destBoxBounds = getDestinationBoxBounds(baseImage.getWidth(null), baseImage.getHeight(null));
        // A tenth of the box width plus height, rounded: a 300 by 100 box gives round(400 / 10) =
        // 40.
        int fontSize = Math.round((destBoxBounds.width+destBoxBounds.height)/10f);
        // The calligraphic font is rebuilt through TextUtils at the computed size; any other name
        // gets a plain Font constructed from that name.
        if(fontName.equals(TextUtils.getCalligraphicFont(-1).getFontName())==true)
            return TextUtils.getCalligraphicFont(fontSize);
        else
            return new Font(fontName, Font.PLAIN, fontSize);
    }
}
