/*
 * Splits a width x height area into columnCount x rowCount cells and draws their boundaries.
 * getCell puts edges at rounded multiples of width/columnCount and height/rowCount, and drawLines
 * takes its inner lines from getCell, so the lines always fall on cell edges.
 */
package xy.phoyo.util.draw;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import xy.phoyo.util.MathUtils;

public class Grid {
    private int columnCount;
    private int rowCount;
	private int width;
	private int height;

    public Grid(int columnCount, int rowCount, int width, int height) {
    	this.columnCount = columnCount;
    	this.rowCount = rowCount;
    	this.width = width;
    	this.height = height;
    }

    public void drawBorder(Graphics2D g2d) {
    	// Subtracting 1 keeps the right and bottom edges on the last pixel inside the area.
    	g2d.drawRect(0, 0, width-1, height-1);
    }

    public void drawLines(Graphics2D g2d) {
        // Only the inner lines are drawn here: columnCount - 1 vertical and rowCount - 1
        // horizontal. The outer edge is left to drawBorder.
        for (int i=0 ; i<columnCount-1 ; ++i) {
        	int x1 = getCell(i+1, 0).x;
        	int y1 = 0;
        	int x2 = x1;
        	int y2 = height;
        	g2d.drawLine(x1, y1, x2, y2);
        }
        for (int i=0 ; i<rowCount-1 ; ++i) {
        	int x1 = 0;
        	int y1 = getCell(0, i+1).y;
        	int x2 = width;
        	int y2 = y1;
        	g2d.drawLine(x1, y1, x2, y2);
        }
    }
    
    public Rectangle getCell(int column, int row) {
		// Each edge is rounded on its own, so neighbouring cells share edges without gaps. For
		// example, width 100 with 3 columns gives edges 0, 33, 67 and 100, so widths of 33, 34 and
		// 33.
		int x1 = MathUtils.round(((double) column) * width / columnCount);
		int x2 = MathUtils.round(((double) (column + 1)) * width / columnCount);
		int y1 = MathUtils.round(((double) row) * height / rowCount);
		int y2 = MathUtils.round(((double) (row + 1)) * height / rowCount);
		Rectangle result = new Rectangle();
		result.x = x1;
		result.y = y1;
		result.width = x2 - x1;
		result.height = y2 - y1;
		return result;
    }
}
