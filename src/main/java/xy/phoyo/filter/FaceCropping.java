/*
 * Replaces the context image with the crop that the shared FaceFrame instance returns for it. The
 * filter has no settings, so its field panel stays empty.
 */
package xy.phoyo.filter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class FaceCropping extends AbstractFilter {
	
	@Override
	public String getCaption() {
		return T.t("Face cropping");
	}
	
	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		// Nothing.
	}
	
	@Override
	protected FilteringContext doExecute(final FilteringContext context) {
		BufferedImage image = context.getImage();
		BufferedImage newImage = FaceFrame.getInstance().crop(image);
		return context.withImage(newImage);
	}

}
