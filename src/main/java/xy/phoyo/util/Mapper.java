package xy.phoyo.util;

/**
 * Converts one input item into one output value.
 */
public interface Mapper<I,O> {
  public O get(I item);
}
