/*
 * Tiles one input image into a grid of evenly spaced, optionally rotated copies. An
 * IMosaicDescriptor supplies the image, grid size, rotation, spacing ratio and per-cell
 * visibility. getCellSize, getCellSpacing and getMosaicSize derive the layout from the image's
 * size, and generate allocates a canvas of getMosaicSize and draws the image into each visible
 * cell. Image sizes are read with a null observer, and AWT reports -1 for an image whose size is
 * not yet known, so the image must be loaded first.
 */
package xy.phoyo.util.draw;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;

public class Mosaic {
	public static interface IMosaicDescriptor {
		Image getInputImage();
		boolean isCellVisible(int column, int row);
		int getCellRotationDegrees();
		double getCellSpacingRatio();
		int getColumnCount();
		int getRowCount();
	}
	
	public static BufferedImage generate(IMosaicDescriptor descriptor) {
		// init values
		Image image = descriptor.getInputImage();
		
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        
		Dimension cellSize = getCellSize(descriptor);
		
		int cellSpacing = getCellSpacing(descriptor);

		Dimension mosaicSize = getMosaicSize(descriptor);

        double angleRadians = descriptor.getCellRotationDegrees() * Math.PI / 180.0;

        // create mosaic object
  		BufferedImage mosaic = new BufferedImage(
  				mosaicSize.width, mosaicSize.height, 
  				ImageUtils.getAdaptedBufferedImageType());
  		Graphics2D canvas = mosaic.createGraphics();
  		AffineTransform initialTransform = canvas.getTransform();
  		
  		// draw each visible cell
  		for (int col=0 ; col<descriptor.getColumnCount() ; ++col) {
  			for (int row=0 ; row<descriptor.getRowCount() ; ++row) {
  				if (descriptor.isCellVisible(col, row)) {
  					// There is a gap before the first cell and between cells. For example, spacing
  					// 10 and cell width 200 put column 2 at x = 430.
  					int x = cellSpacing + col * (cellSize.width + cellSpacing);
  					int y = cellSpacing + row * (cellSize.height + cellSpacing);
  					if (angleRadians != 0) {
  						// The transform is reset for every cell so rotations do not pile up. When
  						// the angle is 0 the transform is never changed.
  						canvas.setTransform(initialTransform);
  						canvas.translate(x, y);
  						// This centres the unrotated image inside the rotated image's larger
  						// bounding cell, using integer division.
  						canvas.translate((cellSize.width - imageWidth)/2, (cellSize.height - imageHeight)/2);
  						// A negative angle turns the image counter-clockwise on screen, because
  						// positive Java2D rotation turns clockwise when y points down.
  						canvas.rotate(-angleRadians, imageWidth / 2, imageHeight / 2);
  						// This cancels the earlier translate(x, y), since drawImage adds x and y
  						// back.
  						canvas.translate(-x, -y);
  					}
  					canvas.drawImage(image, x, y, null);
  				}
  			}
  		}

  		// result
  		return mosaic;
	}

	public static int getCellSpacing(IMosaicDescriptor descriptor) {
		// init values
		Image image = descriptor.getInputImage();
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

		// Spacing is the ratio times the mean image side. For example, 0.05 with a 400x600 image
		// gives round(0.05*500) = 25.
		return MathUtils.round(descriptor.getCellSpacingRatio() * (imageWidth + imageHeight) / 2.0);
	}

	public static Dimension getMosaicSize(IMosaicDescriptor descriptor) {
		// init values
		Dimension cellSize = getCellSize(descriptor);
		int cellSpacing = getCellSpacing(descriptor);
		
		// result
		int mosaicWidth = descriptor.getColumnCount() * cellSize.width + (descriptor.getColumnCount()+1) * cellSpacing;
		int mosaicHeight = descriptor.getRowCount() * cellSize.height + (descriptor.getRowCount()+1) * cellSpacing;
		return new Dimension(mosaicWidth, mosaicHeight);
	}

	public static Dimension getCellSize(IMosaicDescriptor descriptor) {
		// init values
		Image image = descriptor.getInputImage();
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        double angle = descriptor.getCellRotationDegrees() * Math.PI / 180.0;
		int cellWidth, cellHeight;
		if (angle != 0) {
			int w = imageWidth;
			int h = imageHeight;

			// size of the bounding box of the rotated image
			double sin = Math.abs(Math.sin(angle));
		    double cos = Math.abs(Math.cos(angle));
		    
		    // These are the sides of the rotated image's bounding box, with floor dropping
		    // fractions. For example, 400x600 at 45 degrees gives floor(1000*0.7071) = 707 on both
		    // sides.
		    cellWidth = (int) Math.floor(w * cos + h * sin);
		    cellHeight = (int) Math.floor(h * cos + w * sin);
		} else {
			cellWidth = imageWidth;
			cellHeight = imageHeight;
		}
		return new Dimension(cellWidth, cellHeight);
	}
}
