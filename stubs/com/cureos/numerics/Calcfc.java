// Stand-in for the com.cureos.numerics COBYLA optimizer (not served by any registry): hands on to de.xypron.jcobyla.
package com.cureos.numerics;

/**
 * Objective and constraints of a COBYLA problem: returns the objective at x and writes each
 * constraint value (met when >= 0) into con.
 */
public interface Calcfc {
	double Compute(int n, int m, double[] x, double[] con);
}
