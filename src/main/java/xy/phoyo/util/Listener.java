/*
 * Callback that receives one item of type E.
 */
package xy.phoyo.util;

public interface Listener<E> {
  public void handle(E item);
}
