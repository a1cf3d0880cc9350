// Stand-in for the com.cureos.numerics COBYLA optimizer (not served by any registry): hands on to de.xypron.jcobyla.
package com.cureos.numerics;

import de.xypron.jcobyla.CobylaExitStatus;

/**
 * Constrained minimization by linear approximations (COBYLA), run by the served jcobyla port.
 */
public class Cobyla {

	/**
	 * Minimizes calcfc over n variables with m constraints, starting from x, which is overwritten
	 * with the best point found.
	 */
	public static CobylaExitStatus FindMinimum(final Calcfc calcfc, int n, int m, double[] x, double rhobeg, double rhoend,
			int iprint, int maxfun) {
		return de.xypron.jcobyla.Cobyla.findMinimum(new de.xypron.jcobyla.Calcfc() {
			@Override
			public double compute(int n, int m, double[] x, double[] con) {
				return calcfc.Compute(n, m, x, con);
			}
		}, n, m, x, rhobeg, rhoend, iprint, maxfun);
	}
}
