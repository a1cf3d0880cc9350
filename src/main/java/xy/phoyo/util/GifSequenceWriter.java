/*
 * Builds one set of GIF frame metadata in the constructor, with the frame delay, no transparency
 * and an optional infinite loop, and passes it with every image given to writeToSequence. The
 * constructor also binds the writer to the stream and opens the sequence, so writeToSequence calls
 * must come after it and before close, which ends the sequence.
 */
package xy.phoyo.util;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes images one after another as the frames of an animated GIF. Every frame is shown for the
 * same delay. close() ends the sequence but leaves the output stream open.
 */
public class GifSequenceWriter {

	private ImageWriter writer;
	private ImageWriteParam params;
	private IIOMetadata frameMetadata;

	/**
	 * @param delayMillis GIF stores the delay in hundredths of a second, so 333 ms becomes 33.
	 * @param loop true to repeat the animation forever (NETSCAPE2.0 extension), false to play it once.
	 */
	public GifSequenceWriter(ImageOutputStream out, int imageType, int delayMillis, boolean loop) throws IOException {
		writer = ImageIO.getImageWritersByFormatName("gif").next();
		params = writer.getDefaultWriteParam();
		// This single metadata object goes with every frame, so the delay and the loop extension
		// set below hold for all of them.
		frameMetadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(imageType), params);
		String formatName = frameMetadata.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) frameMetadata.getAsTree(formatName);
		IIOMetadataNode control = getChild(root, "GraphicControlExtension");
		control.setAttribute("disposalMethod", "none");
		control.setAttribute("userInputFlag", "FALSE");
		control.setAttribute("transparentColorFlag", "FALSE");
		// Example: 333 ms gives 33.3, rounded to 33, and 4 ms gives 0.4, rounded to 0.
		control.setAttribute("delayTime", Integer.toString(Math.round(delayMillis / 10f)));
		control.setAttribute("transparentColorIndex", "0");
		if (loop) {
			IIOMetadataNode extension = new IIOMetadataNode("ApplicationExtension");
			extension.setAttribute("applicationID", "NETSCAPE");
			extension.setAttribute("authenticationCode", "2.0");
			// Sub-block 1, then the repetition count as a little-endian short: 0 means forever.
			extension.setUserObject(new byte[] { 1, 0, 0 });
			getChild(root, "ApplicationExtensions").appendChild(extension);
		}
		// The tree was edited as a separate node structure, so it has to be written back into the
		// metadata before the changes count.
		frameMetadata.setFromTree(formatName, root);
		writer.setOutput(out);
		// No stream metadata is given, so the writer uses its default; from here on frames can be
		// appended.
		writer.prepareWriteSequence(null);
	}

	public void writeToSequence(RenderedImage image) throws IOException {
		writer.writeToSequence(new IIOImage(image, null, frameMetadata), params);
	}

	public void close() throws IOException {
		writer.endWriteSequence();
	}

	/**
	 * Returns the child node of the given name, adding it when missing.
	 */
	private static IIOMetadataNode getChild(IIOMetadataNode parent, String name) {
		for (int i = 0; i < parent.getLength(); i++) {
			// Names are matched ignoring case, and the first match is returned.
			if (parent.item(i).getNodeName().equalsIgnoreCase(name)) {
				return (IIOMetadataNode) parent.item(i);
			}
		}
		IIOMetadataNode result = new IIOMetadataNode(name);
		parent.appendChild(result);
		return result;
	}

}
