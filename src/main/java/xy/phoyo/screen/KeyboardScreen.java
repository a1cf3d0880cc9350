/*
 * A virtual on-screen keyboard built on SelectionScreen: each key is a KeyPossibility shown as a
 * box in a ten-column grid, and the typed text is kept as the text of the valueControl label. A
 * touch on a box or the OK action sends the chosen Key to keyPressed. Depending on the key,
 * keyPressed edits the label text through replaceValueEnd, rebuilds the grid for another character
 * set through switchKeyboardState, or ends the screen and records whether it was validated.
 * prepareToDisplay puts the keyboard back in lowercase mode with the initial value before each
 * display. Background threads can clear the rotating key and move the selection back to the first
 * box after a period with no key presses.
 */
package xy.phoyo.screen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.input.InputActionScreenBinding;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.media.EmailMedia;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ExecutionWindow;

public class KeyboardScreen extends SelectionScreen
{

	protected static final long serialVersionUID = 1L;

	/**
	 * Equality and hashing use both value and displayValue, so Key(" ", "<SPACE>") is not equal to
	 * Key(" "), while two separate Key("?") objects are equal.
	 */
	public static class Key
	{
		protected String value;
		protected String displayValue;

		public Key (final String value, final String displayValue)
		{
			this.value = value;
			this.displayValue = displayValue;
		}
		public Key (final String value)
		{
			this (value, value);
		}
		public String getValue ()
		{
			return value;
		}
		public String getDisplayValue ()
		{
			return displayValue;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode ()
		{
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + ((displayValue == null) ? 0 : displayValue.hashCode ());
			result = PRIME * result + ((value == null) ? 0 : value.hashCode ());
			return result;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals (final Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass () != obj.getClass ())
				return false;
			final Key other = (Key) obj;
			if (displayValue == null)
			{
				if (other.displayValue != null)
					return false;
			}
			else if (!displayValue.equals (other.displayValue))
				return false;
			if (value == null)
			{
				if (other.value != null)
					return false;
			}
			else if (!value.equals (other.value))
				return false;
			return true;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString ()
		{
			return "Key [value=" + value + ", displayValue=" + displayValue + "]";
		}
	}
	/**
	 * getResult returns the Key itself, which is what okButtonPressed and choiceBoxTouched cast
	 * back to Key.
	 */
	protected class KeyPossibility implements SelectionScreen.IPossibility
	{
		protected Key key;
		public KeyPossibility (final Key k)
		{
			key = k;
		}
		@Override
		public String getTitle ()
		{
			return key.getDisplayValue ();
		}
		public Key getKey ()
		{
			return key;
		}
		@Override
		public Image getImage ()
		{
			return null;
		}
		@Override
		public String getSubTitle ()
		{
			return null;
		}
		@Override
		public String getDescription ()
		{
			return null;
		}
		@Override
		public Object getResult ()
		{
			return key;
		}
		@Override
		public int hashCode ()
		{
			return key.hashCode ();
		}
		@Override
		public boolean equals (final Object obj)
		{
			if (!(obj instanceof KeyPossibility))
				return false;
			final KeyPossibility other = (KeyPossibility) obj;
			return key.equals (other.key);
		}
	}

	/**
	 * These are instance fields, and keyPressed and switchKeyboardState compare against them with
	 * ==. Callers of setScreenHeaderKeys must therefore pass this screen's own instances for the
	 * special actions to fire.
	 */
	public final Key NO_KEY = new Key ("");
	public final Key BACK_SPACE_KEY = new Key ("<=");
	/**
	 * The translated label is padded to width 7, so isSmallFontKeyDisplayValue sees a length above
	 * 6 and its box uses the smaller font.
	 */
	public final Key CANCEL_KEY = new Key (ensureIsSmallFontKeyDisplayValue (T.to ("CANCEL")));
	public final Key RESET_KEY = new Key (ensureIsSmallFontKeyDisplayValue (T.to ("RESET")));
	public final Key TERMINATE_KEY = new Key (ensureIsSmallFontKeyDisplayValue (T.to ("FINISH")));
	public final Key DEFAULT_SWITCH_KEY = new Key ("abc...");
	public final Key UPPERCASE_SWITCH_KEY = new Key ("ABC...");
	public final Key SCIENTIFIC_SWITCH_KEY = new Key ("123...");
	public final Key SYMBOLIC_SWITCH_KEY = new Key ("?$%...");
	/**
	 * keyPressed detects a mode change with contains, which relies on Key.equals rather than on
	 * identity.
	 */
	public final List <Key> SWITCH_KEYS = Arrays.asList (DEFAULT_SWITCH_KEY, UPPERCASE_SWITCH_KEY,
	 SCIENTIFIC_SWITCH_KEY, SYMBOLIC_SWITCH_KEY);
	/**
	 * The layout is picked once per instance, when the object is built: AZERTY when the configured
	 * language is "fr", QWERTY otherwise. Each list holds three groups of ten, one group per row
	 * of the ten-column grid.
	 */
	protected final List <Key> DEFAULT_KEYS = TheConfiguration.GlobalConfiguration.language.equals (Locale.FRENCH
	 .getLanguage ()) ?
	 Arrays.asList (new Key ("a"), new Key ("z"), new Key ("e"), new Key ("r"), new Key ("t"),
		new Key ("y"), new Key ("u"), new Key ("i"), new Key ("o"), new Key ("p"), // 10
		new Key ("q"), new Key ("s"), new Key ("d"), new Key ("f"), new Key ("g"), new Key ("h"),
		 new Key ("j"), new Key ("k"), new Key ("l"), new Key ("m"), // 10
		new Key ("w"), new Key ("x"), new Key ("c"), new Key ("v"), new Key ("b"), new Key ("n"),
		 new Key (","), new Key (";"), new Key (":"), new Key ("!")) // 10
	 :
	 Arrays.asList (new Key ("q"), new Key ("w"), new Key ("e"), new Key ("r"), new Key ("t"),
		new Key ("y"), new Key ("u"), new Key ("i"), new Key ("o"), new Key ("p"), // 10
		new Key ("a"), new Key ("s"), new Key ("d"), new Key ("f"), new Key ("g"), new Key ("h"),
		 new Key ("j"), new Key ("k"), new Key ("l"), new Key (";"), // 10
		new Key ("z"), new Key ("x"), new Key ("c"), new Key ("v"), new Key ("b"), new Key ("n"),
		 new Key ("m"), new Key (","), new Key ("."), new Key ("/")); // 10
	protected final List <Key> UPPERCASE_KEYS = TheConfiguration.GlobalConfiguration.language.equals (Locale.FRENCH
	 .getLanguage ()) ?
	 Arrays.asList (new Key ("A"), new Key ("Z"), new Key ("E"), new Key ("R"), new Key ("T"),
		new Key ("Y"), new Key ("U"), new Key ("I"), new Key ("O"), new Key ("P"), // 10
		new Key ("Q"), new Key ("S"), new Key ("D"), new Key ("F"), new Key ("G"), new Key ("H"),
		 new Key ("J"), new Key ("K"), new Key ("L"), new Key ("M"), // 10
		new Key ("W"), new Key ("X"), new Key ("C"), new Key ("V"), new Key ("B"), new Key ("N"),
		 new Key ("?"), new Key ("."), new Key ("/"), new Key ("\u00A7")) // 10
	 :
	 Arrays.asList (new Key ("Q"), new Key ("W"), new Key ("E"), new Key ("R"), new Key ("T"),
		new Key ("Y"), new Key ("U"), new Key ("I"), new Key ("O"), new Key ("P"), // 10
		new Key ("A"), new Key ("S"), new Key ("D"), new Key ("F"), new Key ("G"), new Key ("H"),
		 new Key ("J"), new Key ("K"), new Key ("L"), new Key (":"), // 10
		new Key ("Z"), new Key ("X"), new Key ("C"), new Key ("V"), new Key ("B"), new Key ("N"),
		 new Key ("M"), new Key ("<"), new Key (">"), new Key ("?")); // 10
	protected final List <Key> SCIENTIFIC_KEYS = Arrays.asList (new Key ("0"), new Key ("1"),
	 new Key ("2"), new Key ("3"), new Key ("4"), new Key ("5"), new Key ("6"), new Key ("7"),
	 new Key ("8"), new Key ("9"), // 10
		new Key ("+"), new Key ("-"), new Key ("*"), new Key ("/"), new Key ("="), new Key ("%"),
		 new Key ("("), new Key (")"), new Key ("<"), new Key (">"), // 10
		new Key ("."), new Key (","), new Key (";"), new Key ("&"), new Key ("|"), new Key ("^"),
		 new Key ("["), new Key ("]"), new Key ("{"), new Key ("}")); // 10
	/**
	 * The space key types " " but displays the translated "<SPACE>" label.
	 */
	protected final List <Key> SYMBOLIC_KEYS =
	 Arrays.asList (new Key (" ", T.to ("<SPACE>")), new Key ("@"),
		new Key ("#"), new Key ("'"), new Key ("\""), new Key ("`"), new Key ("\\"), new Key ("?"),
		 new Key ("!"), new Key (":"), // 10
		new Key ("$"), new Key ("\u00A3"), new Key ("_"), new Key ("~"), new Key ("="),
		 new Key ("%"), new Key ("("), new Key (")"), new Key ("<"), new Key (">"), // 10
		new Key ("."), new Key (","), new Key (";"), new Key ("&"), new Key ("|"), new Key ("^"),
		 new Key ("["), new Key ("]"), new Key ("{"), new Key ("}")); // 10
	/**
	 * isActiveSwitchKeyBox compares against this field by identity to mark the current mode.
	 */
	protected Key activeSwitchKey = DEFAULT_SWITCH_KEY;

	protected JLabel valueControl;
	protected Key valueRotatingKey;
	protected int valueRotatingIndex;
	protected Thread valueRotatingValidator;
	protected Thread positionResetter;

	protected boolean screenValidated = false;

	protected GridLayout layout;

	/**
	 * This initializer runs after SWITCH_KEYS, so it picks up the already built list rather than
	 * null. With these 4 keys plus 30 character keys, the grid holds 34 boxes. With ten header
	 * keys it holds 40, which fills four full rows.
	 */
	private List <Key> headerKeys = SWITCH_KEYS;
	private String initialValue = "";

	public KeyboardScreen (final ExecutionWindow executionWindow)
	{
		super (executionWindow);

		valueControl = new JLabel ();
		valueControl.setFont (TextUtils.getReadableFont (TheConfiguration.ScreensConfiguration.fontSizeOfLabel));
		valueControl.setPreferredSize (new Dimension (TheConfiguration.ScreensConfiguration.fontSizeOfLabel * 30,
		 TheConfiguration.ScreensConfiguration.fontSizeOfLabel * 2));
		addScreenComponent (valueControl);
		// Moves the text label to the component index held by selectionPane, so it takes that slot
		// in the screen's component order.
		moveScreenComponent (indexOf (valueControl), indexOf (selectionPane));
		// The label uses the text colour as its background and a distant colour for the glyphs, so
		// typed text stands out from the screen.
		valueControl.setOpaque (true);
		valueControl.setBackground (TheConfiguration.ScreensConfiguration.colorOfText);
		valueControl.setForeground (ImageUtils.getDistantColor (TheConfiguration.ScreensConfiguration.colorOfText));
		valueControl.setHorizontalAlignment (SwingConstants.CENTER);

		// Keys are picked straight from the grid, so the arrows, the validate button and the
		// description are hidden.
		leftSelectionArrow.setVisible (false);
		rightSelectionArrow.setVisible (false);
		validateButton.setVisible (false);
		descriptionLabel.setVisible (false);
	}
	public void setScreenHeaderKeys (final Key headerKey1, final Key headerKey2,
	 final Key headerKey3, final Key headerKey4, final Key headerKey5, final Key headerKey6,
	 final Key headerKey7, final Key headerKey8, final Key headerKey9, final Key headerKey10)
	{
		// Exactly ten keys fill the first grid row. NO_KEY can be used for blank slots, since
		// pressing it appends "" and leaves the value unchanged.
		headerKeys = Arrays.asList (headerKey1, headerKey2, headerKey3, headerKey4, headerKey5,
		 headerKey6, headerKey7, headerKey8, headerKey9, headerKey10);
	}
	protected void setScreenKeyValues (final List <Key> keyValues)
	{
		// Header keys come first, so they occupy the first grid slots, followed by the keys of the
		// current mode.
		possibilities = new ArrayList <> ();
		for (final Key headerKey: headerKeys)
			possibilities.add (new KeyPossibility (headerKey));
		for (final Key k: keyValues)
			possibilities.add (new KeyPossibility (k));
	}
	@Override
	protected AbstractScreen createBox (final boolean horizontalElseVertical)
	{
		// The anonymous class below declares its own isScreenActive, so the keyboard is captured
		// here to delegate to it rather than recurse.
		final KeyboardScreen parentScreen = this;
		return new AbstractScreen (getExecutionWindow (), horizontalElseVertical)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public JLabel addScreenTitle (final String title)
			{
				final JLabel result = new JLabel ()
				{
					@Override
					public void setFont (final Font font)
					{
						super.setFont (font);
						// When changing the font, we want to enlarge the
						// frame to increase the spaces on the left and on the
						// right
						final int horizontalGrowth = font.getSize () / 2;
						setBorder (BorderFactory.createMatteBorder (0, horizontalGrowth, 0,
						 horizontalGrowth, TheConfiguration.ScreensConfiguration.colorOfTitleFrame));
						TextUtils.adjustNiceLabelSize (this);
					}
				};
				result.setText (title);
				result.setHorizontalAlignment (SwingConstants.CENTER);
				result.setOpaque (true);
				result.setForeground (TheConfiguration.ScreensConfiguration.colorOfTitleText);
				result.setBackground (TheConfiguration.ScreensConfiguration.colorOfTitleFrame);
				result.setFont (TextUtils.getNiceFont (TheConfiguration.ScreensConfiguration.fontSizeOfTitle));
				addScreenComponent (result);
				return result;
			}
			@Override
			public void prepareToDisplay ()
			{
				// Key boxes are embedded components and not screens of their own, so any call that
				// treats them as screens fails loudly.
				throw new UnexpectedError ();
			}
			@Override
			public boolean isScreenInterruptible ()
			{
				throw new UnexpectedError ();
			}
			@Override
			public boolean isScreenActive ()
			{
				return parentScreen.isScreenActive ();
			}
		};
	}
	@Override
	protected Dimension getChoiceBoxSize ()
	{
		// Each key is a square whose side is twice the small label font size, for example 32x32
		// for a 16-point font.
		return new Dimension (TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel * 2,
		 TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel * 2);
	}
	@Override
	protected void decorateNotSelectedBox (final AbstractScreen box)
	{
		super.decorateNotSelectedBox (box);
		box.setOpacity (1);
		box.setBackground (getKeyBackground ());
		final JLabel label = titleComponentByChoiceBox.get (box);
		// Only the active mode's label is opaque, which shows its alert-coloured background (set
		// in addChoiceTitle) and marks the current mode.
		if (isActiveSwitchKeyBox (box))
			label.setOpaque (true);
		else
			label.setOpaque (false);
	}
	protected boolean isActiveSwitchKeyBox (final AbstractScreen box)
	{
		final IPossibility possibility = possibilityByChoiceBox.get (box);
		if (possibility instanceof KeyPossibility)
		{
			final Key key = ((KeyPossibility) possibility).getKey ();
			if (key == activeSwitchKey)
				return true;
		}
		return false;
	}
	protected void switchKeyboardState (final Key switchKey)
	{
		// updateSelectionComponent rebuilds the boxes from possibilities. Writing the saved index
		// back afterwards keeps the highlight on the same grid slot across the mode change.
		final int selectionIndexToRestore = selectionIndex;
		if (switchKey == DEFAULT_SWITCH_KEY)
			setScreenKeyValues (DEFAULT_KEYS);
		else if (switchKey == UPPERCASE_SWITCH_KEY)
			setScreenKeyValues (UPPERCASE_KEYS);
		else if (switchKey == SCIENTIFIC_SWITCH_KEY)
			setScreenKeyValues (SCIENTIFIC_KEYS);
		else if (switchKey == SYMBOLIC_SWITCH_KEY)
			setScreenKeyValues (SYMBOLIC_KEYS);
		else
			throw new UnexpectedError ();
		activeSwitchKey = switchKey;
		updateSelectionComponent ();
		selectionIndex = selectionIndexToRestore;
	}
	@Override
	protected String getScreenSelectionChangeTitle ()
	{
		return T.to ("Change the key");
	}
	@Override
	protected String getScreenSelectionValidationTitle ()
	{
		return T.to ("Insert");
	}
	@Override
	protected InputActionScreenBinding getScreenSelectionValidationMethod ()
	{
		// Sound on validation is turned off. terminateScreen and cancelScreen play their own
		// button sound instead.
		return super.getScreenSelectionValidationMethod ().soundEnabled (false);
	}
	public String getScreenValue ()
	{
		// The label text is the only place the typed value is kept.
		return valueControl.getText ();
	}
	protected void updateValueControl (final String value)
	{
		valueControl.setText (value);
	}
	public void setScreenInitialValue (final String value)
	{
		// The value is only copied into the label by prepareToDisplay, so it must be set before
		// the screen is displayed.
		initialValue = value;
	}
	@Override
	protected int getTitleFontSize ()
	{
		return TheConfiguration.ScreensConfiguration.fontSizeOfLabel;
	}
	protected Color getKeyBackground ()
	{
		return TheConfiguration.ScreensConfiguration.colorOfText;
	}
	protected Color getKeyForeground ()
	{
		return ImageUtils.getDistantColor (TheConfiguration.ScreensConfiguration.colorOfText);
	}
	protected Color getKeyHiglightedBackground ()
	{
		return TheConfiguration.ScreensConfiguration.colorOfAlert;
	}
	@Override
	protected AbstractScreen createChoiceBox (final IPossibility possibility, final int index)
	{
		final AbstractScreen result = super.createChoiceBox (possibility, index);
		result.setOpaque (true);
		result.setBorder (BorderFactory.createBevelBorder (BevelBorder.RAISED, getKeyForeground (),
		 getKeyBackground ()));
		return result;
	}
	@Override
	protected JLabel addChoiceTitle (final AbstractScreen choiceBox,
	 final IPossibility possibility)
	{
		final JLabel result = super.addChoiceTitle (choiceBox, possibility);
		TextUtils.changeFont (result, TextUtils.getReadableFont (-1));
		// Titles longer than six characters shrink to 4/7 of the size, for example 28 to 16
		// points. "abc..." has six characters and keeps the full size.
		if (isSmallFontKeyDisplayValue (possibility.getTitle ()))
			TextUtils.changeFontSize (result, result.getFont ().getSize () * 4 / 7);
		result.setForeground (getKeyForeground ());
		result.setBackground (getKeyHiglightedBackground ());
		result.setBorder (null);
		return result;
	}
	private boolean isSmallFontKeyDisplayValue (final String displayValue)
	{
		// Matches the padding length used by ensureIsSmallFontKeyDisplayValue
		if (displayValue.length () > 6)
			return true;
		return false;

	}
	protected String ensureIsSmallFontKeyDisplayValue (final String displayValue)
	{
		return TextUtils.padRight (displayValue, 7, ' ');
	}
	@Override
	protected void decorateSelectedBox (final AbstractScreen box)
	{
		super.decorateSelectedBox (box);
		box.setBackground (getKeyHiglightedBackground ());
	}
	@Override
	protected JPanel createSelectionComponent ()
	{
		final JPanel result = super.createSelectionComponent ();
		// A row count of 0 lets GridLayout add rows as needed while keeping ten columns.
		result.setLayout (layout = new GridLayout (0, 10));
		return result;
	}
	@Override
	protected void okButtonPressed ()
	{
		// Both the OK action and a touch go through keyPressed, so every key behaves the same
		// whichever way it is chosen.
		keyPressed ((Key) getScreenChoice ().getResult ());
	}
	@Override
	protected void choiceBoxTouched (final IPossibility possibility)
	{
		super.choiceBoxTouched (possibility);
		keyPressed ((Key) getScreenChoice ().getResult ());
	}
	@Override
	protected void changeButtonPressed ()
	{
		super.changeButtonPressed ();
		// Moving the selection cancels a pending rotating-key validation and clears the rotating
		// key at once.
		if ((valueRotatingValidator != null) && valueRotatingValidator.isAlive ())
		{
			valueRotatingValidator.interrupt ();
			valueRotatingKey = null;
		}
		restartPositionResetter ();
	}
	protected void keyPressed (final Key k)
	{
		// Mode keys are matched with equals. The action keys below are matched by identity, and
		// any other key, including NO_KEY, falls through to append its value.
		if (SWITCH_KEYS.contains (k))
		{
			switchKeyboardState (k);
			// updateDecorations and validate are needed to repaint the highlight and lay out the
			// freshly rebuilt boxes.
			updateDecorations ();
			validate ();
			restartPositionResetter ();
		}
		else if (k == RESET_KEY)
		{
			// Removing as many characters as the value holds empties it.
			replaceValueEnd (getScreenValue ().length (), "");
			restartPositionResetter ();
		}
		else if (k == BACK_SPACE_KEY)
		{
			replaceValueEnd (1, "");
			restartPositionResetter ();
		}
		else if (k == CANCEL_KEY)
			cancelScreen ();
		else if (k == TERMINATE_KEY)
			terminateScreen ();
		else
		{
			// A length of 0 removes nothing, so the key's value is appended. For example, "ab"
			// plus key "c" gives "abc".
			replaceValueEnd (0, k.getValue ());
			restartPositionResetter ();
		}
	}
	/**
	 * Removes length characters from the end of the value and appends newValueEnd. For example,
	 * "abc" with length 1 and "" gives "ab". The length is clamped to the value's size, so "ab"
	 * with length 5 gives "" without throwing.
	 */
	protected void replaceValueEnd (final int length, final String newValueEnd)
	{
		String value = getScreenValue ();
		int adaptedLength = length;
		if (value.length () < adaptedLength) // never remove more than the current value
			adaptedLength = value.length ();
		value = value.substring (0, value.length () - adaptedLength);
		value += newValueEnd;
		updateValueControl (value);
	}
	protected void restartValueRotatingValidator ()
	{
		// Both timers are interrupted so only the new validator's delay applies. The position
		// resetter is restarted only after the validation delay ends.
		if (positionResetter != null)
			positionResetter.interrupt ();
		if (valueRotatingValidator != null)
			valueRotatingValidator.interrupt ();
		valueRotatingValidator = new Thread (
		 MiscUtils.formatThreadName (getClass (), "Value Rotating Key Validator"))
		{
			@Override
			public void run ()
			{
				MiscUtils.sleepSafely (TheConfiguration.VirtualKeyboardConfiguration.valueRotatingKeyValidationPeriodMilliseconds);
				// A newer restart or a selection change interrupts this thread, and the old run
				// then exits without touching state.
				if (isInterrupted ())
					return;
				valueRotatingKey = null;
				restartPositionResetter ();
			}
		};
		valueRotatingValidator.start ();
	}
	protected void restartPositionResetter ()
	{
		// When resetting is turned off in the configuration, no thread is started and the
		// selection stays where it is.
		if (!TheConfiguration.VirtualKeyboardConfiguration.selectedKeyPositionResettingEnabled)
			return;
		// Each key press restarts this timer, so the highlight jumps back to the first box only
		// after a full period without presses.
		if (positionResetter != null)
			positionResetter.interrupt ();
		positionResetter = new Thread (
		 MiscUtils.formatThreadName (getClass (), "Position Resetter"))
		{
			@Override
			public void run ()
			{
				MiscUtils.sleepSafely (TheConfiguration.VirtualKeyboardConfiguration.selectedKeyPositionResettingPeriodMilliseconds);
				if (isInterrupted ())
					return;
				// The index is written from this background thread, while the repaint is handed to
				// invokeLaterFromUIThreadIfStillAtSameStep.
				selectionIndex = 0;
				invokeLaterFromUIThreadIfStillAtSameStep (new Runnable ()
				{
					@Override
					public void run ()
					{
						updateSelection ();
					}
				});
			}
		};
		positionResetter.start ();
	}
	protected void terminateScreen ()
	{
		// The flag is set before endScreen so that wasScreenValidated already reflects the outcome
		// when the screen ends.
		screenValidated = true;
		ensureScreenInactivityTimeOutIsCancelled ();
		Audio.play (SoundTrack.DEFAULT, TheConstants.pushedButtonSoundData, true);
		endScreen ();
	}
	protected void cancelScreen ()
	{
		// A cancelled screen reports false even if a value was typed, so callers should check
		// wasScreenValidated before using getScreenValue.
		screenValidated = false;
		ensureScreenInactivityTimeOutIsCancelled ();
		Audio.play (SoundTrack.DEFAULT, TheConstants.pushedButtonSoundData, true);
		endScreen ();
	}
	public boolean wasScreenValidated ()
	{
		return screenValidated;
	}
	@Override
	public void prepareToDisplay ()
	{
		// Keys and the value must be in place before super.prepareToDisplay runs. Each display
		// also starts back in lowercase mode, whatever mode was active last time.
		switchKeyboardState (DEFAULT_SWITCH_KEY);
		updateValueControl (initialValue);
		super.prepareToDisplay ();
	}

	/**
	 * Standalone launcher that opens a window with a keyboard screen titled "Test", whose header
	 * is set by EmailMedia.setVirtualKeyboardHeader.
	 */
	public static void main (final String[] args)
	{
		Main.initializeApplication ();
		final ExecutionWindow window = new ExecutionWindow ()
		{
			protected static final long serialVersionUID = 1L;
			@Override
			public AbstractFeature getMainFeature ()
			{
				final KeyboardScreen screen = getScreen (KeyboardScreen.class);
				screen.setScreenTitle ("Test");
				screen.setScreenInterruptible (true);
				screen.setScreenAssistanceSpeech (SoundCache.PHOYO_INSTANCE
				 .get (TheConstants.emailAddressSpeechFilePath));
				EmailMedia.setVirtualKeyboardHeader (screen);
				screen.setScreenInitialValue ("");
				return getFeatureEngine ().generateFeature (screen);
			}
		};
		window.setVisible (true);
	}
}
