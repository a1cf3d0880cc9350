/*
 * Supplies the per-channel hooks of the box filter base class for packed ARGB pixels. There are
 * four channels, each read and written as a single byte, and each output channel is the rounded
 * mean of its summed values.
 */
package xy.phoyo.filter;

import static xy.phoyo.translation.T.t;

import xy.phoyo.error.UnexpectedError;

/**
 * A blur filter that blurs the pixel colors with the "box" algorithm.
 */
public class BoxBlur extends AbstractBoxFilter {

    public String getCaption() {
        return t("Blur");
    }
    
    protected int getComponentCount() {
        return 4;
    }
    
    /**
     * Rounded mean of the window: a sum of 10 over a count of 4 gives 2.5, which Math.round takes
     * to 3.
     */
    protected int getPrecomputedOutputValue(int sum, int count) {
        return Math.round(sum / (float)count);
    }
    
    /**
     * Channel index 0 is red (bits 16 to 23), 1 is green, 2 is blue and 3 is alpha (bits 24 to
     * 31).
     */
    protected int getComponentValueFromPixel(int pixel, int c) {
        switch (c) {
        case 0:
            return (pixel >> 16) & 0xff;
        case 1:
            return (pixel >> 8) & 0xff;
        case 2:
            return pixel & 0xff;
        case 3:
            return (pixel >> 24) & 0xff;
        default:
            throw new UnexpectedError();
        }
    }
    
    /**
     * Clears the target byte with a mask and ORs in the new value. The value must lie in 0..255,
     * because any higher bit would spill into neighbouring channels.
     */
    protected int getPixelWithNewComponentValue(int pixel, int c, int value) {
        int result;
        switch (c) {
        case 0:
            result = (pixel & 0xff00ffff) | (value << 16);
            break;
        case 1:
            result = (pixel & 0xffff00ff) | (value << 8);
            break;
        case 2:
            result = (pixel & 0xffffff00) | value;
            break;
        case 3:
            result = (pixel & 0x00ffffff) | (value << 24);
            break;
        default:
            throw new UnexpectedError();
        }
        return result;
    }
    
}
