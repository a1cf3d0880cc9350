/*
 * Defines a value holder read through get() and optionally written through set(), with a factory
 * for a fixed value.
 */
package xy.phoyo.util;

/**
 * Gives a value when asked, so that it can be computed as late as possible.
 */
public abstract class Accessor<T> {

	public abstract T get();

	/**
	 * Only the accessors that can change their value override this.
	 */
	public void set(T value) {
		throw new UnsupportedOperationException("Read-only accessor");
	}

	/**
	 * An accessor that always gives the given value.
	 */
	public static <T> Accessor<T> returning(final T value) {
		// The value is captured when returning() is called; set() still throws.
		return new Accessor<T>() {
			@Override
			public T get() {
				return value;
			}
		};
	}

}
