package xy.phoyo.error;

import xy.phoyo.TheConfiguration;
import xy.phoyo.util.MiscUtils;

/**
 * Set of instruments for assertion error throwing. This can be useful to anticipate a later
 * context in which a thrown exception should really be interpreted as a serious error.
 * 
 */
public class Assertion {

	/**
	 * Subclasses override isTrue, doesNotFail or both. The defaults always pass.
	 */
	public static abstract class Predicate {

		protected boolean isTrue() {
			return true;
		}

		protected void doesNotFail() throws Throwable {}

	}

	/**
	 * When debug is off, the predicate is never evaluated. Otherwise it fails on false, or on any
	 * throwable from doesNotFail.
	 */
	public static void check(Predicate p) {
		if (! TheConfiguration.GlobalConfiguration.debug)
			return;
		if (! p.isTrue())
			throw new UnexpectedError(new StringBuilder()
			.append("Assertion failure at:\n")
			.append(MiscUtils.getPrintedStackTrace(new Exception()))
			.toString());
		try {
			p.doesNotFail();
		}
		catch (Throwable t) {
			throw new UnexpectedError(new StringBuilder()
			.append("Assertion failure at:\n")
			.append(MiscUtils.getPrintedStackTrace(t))
			.toString());
		}
	}

}
