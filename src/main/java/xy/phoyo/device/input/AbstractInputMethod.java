/*
 * Base for input methods owned by an Input. It prepares screen buttons with the background image
 * and icon for action number 1 or 2, and builds InputActionScreenBinding objects. Subclasses
 * supply enabling, triggering and the handling of selection controls.
 */
package xy.phoyo.device.input;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.BoundingBox;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;

public abstract class AbstractInputMethod {

	private Input input;

	protected AbstractInputMethod(Input output) {
		super();
		this.input = output;
	}

	public abstract void enable();

	public abstract void disable();

	public abstract boolean isEnabled();

	public abstract void trigger(int inputActionNumber);

	public abstract void unconfigureActionControl(JButton control);

	public abstract void configureSelectableControl(Component control, ActionListener actionListener);

	public abstract void configureOrientedSelectionChangeControl(JButton control, ActionListener actionListener, boolean repetionEnabled);

	public Input getInput() {
		return this.input;
	}

	/**
	 * Only numbers 1 and 2 are valid; any other value throws UnexpectedError. The cached image is
	 * resized before it is wrapped.
	 */
	public static Icon getActionIcon(int inputActionNumber) {
		Image image;
		if (inputActionNumber == 1)
			image = (ImageCache.PHOYO_INSTANCE.get(TheConstants.physicalButton1IconFilePath));
		else if (inputActionNumber == 2)
			image = (ImageCache.PHOYO_INSTANCE.get(TheConstants.physicalButton2IconFilePath));
		else
			throw new UnexpectedError();
		return new ImageIcon(resizeActionImage(image));
	}

	protected static Image getActionBackgroudImage(int inputActionNumber) {
		if (inputActionNumber == 1)
			return ImageCache.PHOYO_INSTANCE.get(TheConstants.screenButton1ImageFilePath);
		else if (inputActionNumber == 2)
			return ImageCache.PHOYO_INSTANCE.get(TheConstants.screenButton2ImageFilePath);
		else
			throw new AssertionError();
	}

	public void configureActionControl(JButton control, int inputActionNumber, ActionListener actionListener) {
		// Stores the background image as a client property under a plain string key, separate from
		// the icon.
		control.putClientProperty("BACKGROUND_IMAGE", getActionBackgroudImage(inputActionNumber));
		control.setIcon(getActionIcon(inputActionNumber));
	}

	/**
	 * This overload enables repetition.
	 */
	public void configureOrientedSelectionChangeControl(JButton control, ActionListener actionListener) {
		configureOrientedSelectionChangeControl(control, actionListener, true);
	}

	@Override
	public String toString() {
		// Example: a KeyboardInputMethod instance prints as Input.KeyboardInputMethod.
		return new StringBuilder(Input.class.getSimpleName()).append(".").append(this.getClass().getSimpleName()).toString();
	}

	public InputActionScreenBinding getScreenBinding(int inputActionNumber) {
		return new InputActionScreenBinding(this, inputActionNumber);
	}

	/**
	 * Fits the image into a square box whose side is the button font size, with scaling to height
	 * or width and cutting of empty sides turned off.
	 */
	protected static Image resizeActionImage(Image image) {
		BoundingBox filter = new BoundingBox();
		filter.width = filter.height = TheConfiguration.ScreensConfiguration.fontSizeOfButton;
		filter.scaleToHeight = false;
		filter.scaleToWidth = false;
		filter.cutEmptySides = false;
		return ImageUtils.filter(image, filter);
	}
}
