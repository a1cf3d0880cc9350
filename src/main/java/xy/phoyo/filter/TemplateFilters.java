/*
 * Runs a filter chain on an image, either given directly or loaded once from a template file and
 * memoized by absolute path in a static map. Template values are named images put into the shared
 * ImageCache under their keys before filtering and removed right after. The synchronized execute
 * makes these runs take turns on the shared cache.
 */
package xy.phoyo.filter;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;

public class TemplateFilters
{
    /**
     * Keyed by absolute path, so relative and absolute spellings of one file share an entry. A
     * file is parsed only the first time its path is seen; later calls reuse the same filter list.
     */
    private static Map<String, List<AbstractFilter>> filtersByFilePath = new HashMap<String, List<AbstractFilter>>();

    public static BufferedImage execute(Image inputImage, String templateFilePath,
        Map<String, BufferedImage> templateValues)
    {
        List<AbstractFilter> filters = loadFilters(templateFilePath);
        return execute(inputImage, filters, templateValues);
    }

    public static synchronized BufferedImage execute(Image inputImage, List<AbstractFilter> filters,
        Map<String, BufferedImage> templateValues)
    {
        // prepare image values
        for (String valueKey : templateValues.keySet())
            ImageCache.PHOYO_INSTANCE.put(valueKey, templateValues.get(valueKey), Long.MAX_VALUE);
        // do the filtering
        BufferedImage result = ImageUtils.filter(inputImage, filters);
        // clean the image cache
        for (String valueKey : templateValues.keySet())
            ImageCache.PHOYO_INSTANCE.remove(valueKey);
        return result;
    }

    private static List<AbstractFilter> loadFilters(String filePath)
    {
        File filtersFile = new File(filePath);
        List<AbstractFilter> result = filtersByFilePath.get(filtersFile.getAbsolutePath());
        if (result == null) {
            result = ImageUtils.loadFilters(filtersFile);
            filtersByFilePath.put(filtersFile.getAbsolutePath(), result);
        }
        return result;
    }
}
