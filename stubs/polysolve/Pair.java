// Stand-in for the PolySolve polynomial-fit applet (not served by any registry): a data point.
package polysolve;

/**
 * One (x, y) data point.
 */
public class Pair {
	public double x;
	public double y;

	public Pair(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
