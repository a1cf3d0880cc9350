package xy.phoyo.window;
import static xy.phoyo.TheConfiguration.getFieldIdentifier;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import xy.phoyo.Analytics;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration;
import xy.phoyo.TheConfiguration.ExecutionWindowConfiguration;
import xy.phoyo.TheConfiguration.InputConfiguration;
import xy.phoyo.TheConfiguration.ScreensConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SessionTheme;

/**
 * This dialog is made of pages, each filling a fields panel with controls bound to configuration
 * fields through their identifiers.
 */
@SuppressWarnings("serial")
public class ConfigurationWindow extends AbstractDialog {

	protected class ScenarioPage extends AbstractPage {
		protected ScenarioPage() {
			super();
		}

		public String getTitle() {
			return T.t("Scenario");
		}
		
		public void fill(JPanel fieldsPanel) {
			createIdleScreenFieldControls(fieldsPanel);
			createShootingFieldControls(fieldsPanel);
		}

		protected void createShootingFieldControls(JPanel fieldsPanel) {
			// The countdown spinner ranges from 0 to 10 seconds in steps of 1.
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(PhotoConfiguration.class, "shotCountDownSeconds"), T.t("Shot countdown (seconds)"), new SpinnerNumberModel(0, 0, 10, 1));
			// At least one attempt is always required, with at most 10.
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(PhotoConfiguration.class, "maximumAttempts"), T.t("Maximum number of attempts"), new SpinnerNumberModel(1, 1, 10, 1));
			createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "flashPicturePreviewEnabled"), T.t("Enable the print preview screen"));
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(PhotoConfiguration.class, "flashPreviewDurationSeconds"), T.t("Shot preview duration (seconds)"), new SpinnerNumberModel(1, 1, 20, 1));
		}

		protected void createIdleScreenFieldControls(JPanel fieldsPanel) {
			JCheckBox idleScreenControl = createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "idleStateEnabled"), T.t("Enable the idle screen"));
			// The idle screen options below are nested in the panel attached to the idle screen
			// checkbox, and the slideshow directory is nested one level deeper.
			JPanel idleScreenPanel = createOptionalPanel(fieldsPanel, idleScreenControl);
				createCheckBoxFieldControl(idleScreenPanel, getFieldIdentifier(ScreensConfiguration.class, "startWithIdleScreenIfEnabled"), T.t("Always start a session from the idle screen"));
				JCheckBox slideshowControl = createCheckBoxFieldControl(idleScreenPanel, getFieldIdentifier(ScreensConfiguration.class, "slideshowOnIdle"), T.t("Show a slideshow when idle"));
				JPanel slideshowPanel = createOptionalPanel(idleScreenPanel, slideshowControl);
					createDirectoryFieldControl(slideshowPanel, getFieldIdentifier(ScreensConfiguration.class, "slideshowSourceDirectory"), T.t("Slideshow source Directory"));
				createCheckBoxFieldControl(idleScreenPanel, getFieldIdentifier(CameraConfiguration.class, "keepAwakeOnIdle"), T.t("Keep the video stream of the camera active during idle time"));
			idleScreenPanel.add(createInformationLabel(T.t("(Prevents the camera from going to sleep. WARNING: may overheat the camera.)")));
			// The inactivity timeout cannot go below 10 seconds and is capped at 1000.
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "defaultInactivityTimeOutSeconds"), T.t("Inactivity delay before cancelling a session (seconds)"), new SpinnerNumberModel(10, 10, 1000, 1));
		}
	}

	protected class AppearancePage extends AbstractPage {
		protected ExecutionWindow testExecutionWindow;
		
		protected AppearancePage() {
			super();
		}

		public String getTitle() {
			return T.t("Appearance");
		}
		
		@Override
		public void fill(JPanel fieldsPanel) {
			addPreviewButton(fieldsPanel);
			addThemesButtons(fieldsPanel);
			addExecutionWindowPanel(fieldsPanel);
			addImagesPanel(fieldsPanel);
			addScreensPanel(fieldsPanel);
			addColorAndFontsPanel(fieldsPanel);
			// The Windows theme field is only offered when the system configuration allows it.
			if (TheConfiguration.SystemConfiguration.windowsThemeConfigurationAllowed) {
				addWindowsThemeField(fieldsPanel);
			}
		}
		
		@Override
		public void empty(JPanel fieldsPanel) {
			super.empty(fieldsPanel);
			// The test window is dropped together with the controls, so the next fill does not
			// reuse a stale reference.
			testExecutionWindow = null;
		}
		
		protected void addThemesButtons(JPanel fieldsPanel) {
			JPanel group = createGroupPanel("");
			fieldsPanel.add(group);
			group.setLayout(new BoxLayout(group, BoxLayout.X_AXIS));
			JButton loadButton = createButton(T.t("Load theme..."));
			group.add(loadButton);
			loadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					File themesDirectory = new File(TheConstants.themesDirectoryPath);
					// The theme names are the entries of the themes directory, sorted so that the
					// selection dialog lists them alphabetically.
					List<String> themeNames = new ArrayList<String>(Arrays.asList(themesDirectory.list()));
					Collections.sort(themeNames);
					String selectedThemeName = (String) JOptionPane.showInputDialog(ConfigurationWindow.this, T.t("Select the theme:"), ConfigurationWindow.this.getTitle(), JOptionPane.QUESTION_MESSAGE, null, themeNames.toArray(), null);
					// The dialog returns null when the user cancels, and then nothing is loaded.
					if (selectedThemeName == null) return;
					File selectedThemeDirectory = new File(themesDirectory, selectedThemeName);
	
					// This runs before the load, so the images directory is already included when
					// the theme's image files are written there.
					TheConstants.configurationFilesTransactionManager.includePath(TheConstants.imagesDirectoryPath);
					MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
					try {
						SessionTheme.load(selectedThemeDirectory);
						Analytics.track("Theme loaded", selectedThemeDirectory.getPath());
					} finally {
						MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
						for (Field field: SessionTheme.getConfigurationFields()) {
							refreshFieldControl(getFieldIdentifier(field));
						}
						for(String fileName: SessionTheme.getImagesFileNames()) {
							// Image controls are identified by their path under the images
							// directory, so this key must match the one used when the control was
							// created.
							refreshFieldControl(TheConstants.imagesDirectoryPath + '/' + fileName);
						}
					}
				}	
			});
			JButton saveButton = createButton(T.t("Save theme..."));
			group.add(saveButton);
			saveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					File themesDirectory = new File(TheConstants.themesDirectoryPath);
					String selectedThemeName = JOptionPane.showInputDialog(ConfigurationWindow.this, T.t("Save theme as:"), ConfigurationWindow.this.getTitle(), JOptionPane.QUESTION_MESSAGE);
					// A cancelled input dialog returns null.
					if (selectedThemeName == null) return;
					File selectedThemeDirectory = new File(themesDirectory, selectedThemeName);
	
					// An existing theme is only overwritten after confirmation; otherwise its
					// directory is created first, and a failure there surfaces as an
					// UnexpectedError.
					if (selectedThemeDirectory.exists()) {
						if (JOptionPane.showConfirmDialog(ConfigurationWindow.this, T.t("Theme already existing. Overwrite?"), ConfigurationWindow.this.getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
							return;
						}
					} else {
						try {
							FileUtils.createDirectory(selectedThemeDirectory);
						} catch (Exception ex) {
							throw new UnexpectedError(ex);
						}
					}
					MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
					try {
						SessionTheme.save(selectedThemeDirectory);
					} finally {
						MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
					}
					// This is reached only when the save returns without throwing.
					Analytics.track("Theme saved");
				}
			});
		}

		protected void addExecutionWindowPanel(JPanel fieldsPanel) {
			JPanel executionWindowPanel = createGroupPanel(T.t("Session window"));
			fieldsPanel.add(executionWindowPanel);
			// The parameter is reassigned so that the helpers below add their controls into the
			// group panel.
			fieldsPanel = executionWindowPanel;
	
			addFullScrennControls(fieldsPanel);
			addMouseCursorVisibilityControl(fieldsPanel);
		}
	
		protected void addMouseCursorVisibilityControl(JPanel fieldsPanel) {
			createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ExecutionWindowConfiguration.class, "mouseCursorHidden"), T.t("Hide the mouse cursor"));
		}
	
		protected void addFullScrennControls(JPanel fieldsPanel) {
			JCheckBox fullScreenControl = createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ExecutionWindowConfiguration.class, "fullScreen"), T.t("Full screen"));
			JPanel fullScreenPanel = createOptionalPanel(fieldsPanel, fullScreenControl);
				// The indentation mirrors the panel nesting: this option sits in the panel
				// attached to the full screen checkbox.
				createCheckBoxFieldControl(fullScreenPanel, getFieldIdentifier(ExecutionWindowConfiguration.class, "displayAdministrationWindowAccessMessage"), T.t("Display the message: ") + ExecutionWindow.getQuitMessage());
		}

		protected void addColorAndFontsPanel(JPanel fieldsPanel) {
			JPanel colorsAndFontSizesColumns = new JPanel();
			fieldsPanel.add(colorsAndFontSizesColumns);
			// Zero rows lets the row count grow while the column count stays at two: font sizes on
			// the left, colors on the right.
			colorsAndFontSizesColumns.setLayout(new GridLayout(0, 2));
			JPanel fontSizePanel = createGroupPanel(T.t("Font sizes"));
			colorsAndFontSizesColumns.add(fontSizePanel);
			// Every font size spinner ranges from 5 to 100.
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfTitle"), T.t("Title"), new SpinnerNumberModel(5, 5, 100, 1));
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfLabel"), T.t("Information"), new SpinnerNumberModel(5, 5, 100, 1));
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfSmallLabel"), T.t("Details"), new SpinnerNumberModel(5, 5, 100, 1));
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfButton"), T.t("Button"), new SpinnerNumberModel(5, 5, 100, 1));
			JPanel colorspanel = createGroupPanel(T.t("Font colors"));
			colorsAndFontSizesColumns.add(colorspanel);
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfTitleText"), T.t("Title foreground"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfTitleFrame"), T.t("Title background"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfText"), T.t("Standard text"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfAlert"), T.t("Alert text"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfButtonText"), T.t("Button foreground"));
		}
	}
	
	protected class InputPage extends AbstractPage {
		protected InputPage() {
			super();
		}

		public String getTitle() {
			return T.t("Input Device");
		}
		
		public void fill(JPanel fieldsPanel) {
			createInputControls(fieldsPanel);
		}

		protected void createInputControls(JPanel fieldsPanel) {
			// The first list holds the stored values and the second the displayed labels, so both
			// must keep the same order.
			final JComboBox<Object> channelChoiceControl = createDropDownChoicesFieldControl(fieldsPanel, getFieldIdentifier(InputConfiguration.class, "channelMouseOrKeyboardOrTouchScreen"), T.t("Input channel"), Arrays.asList("Mouse", "Keyboard", "TouchScreen"), Arrays.asList(T.t("Mouse buttons"), T.t("Keyboard"), T.t("Touch screen/Mouse cursor")));	
			// The panels are taken by position in the choice order: Mouse, then Keyboard. The
			// touch screen choice gets no extra controls here.
			java.util.List<JPanel> channelPanels = createExclusiveChoicesPanels(fieldsPanel, channelChoiceControl);
			JPanel mousePanel   =  channelPanels.get(0);
			JPanel keyboardPanel = channelPanels.get(1);
				// These are parallel arrays. Each number is appended to a field name, so
				// "mouseButtonCode1" and "keyCode2" must exist in
				// MouseAndKeybordChannelsConfiguration.
				String[] signalNames = new String[] {"B1", "B2"};
				int[] signalNumbers = new int[] {1, 2};
				// The static field is read on every get() call, so the code controls see the
				// channel current at that moment, not its value when the page was built.
				Accessor<String> inputCodeKindMouseOrKeyboard =  new Accessor<String>() { public String get() {return InputConfiguration.channelMouseOrKeyboardOrTouchScreen;}};
				for(int i = 0; i < signalNumbers.length; i++) {
					createInputCodeFieldControl(
							mousePanel, getFieldIdentifier(InputConfiguration.MouseAndKeybordChannelsConfiguration.class, "mouseButtonCode" + signalNumbers[i]),
							MessageFormat.format(T.t("Code of the {0} mouse button"), signalNames[i]),
							inputCodeKindMouseOrKeyboard); 
					createInputCodeFieldControl(
							keyboardPanel, getFieldIdentifier(InputConfiguration.MouseAndKeybordChannelsConfiguration.class, "keyCode" + signalNumbers[i]),
							MessageFormat.format(T.t("Code of the {0} key "), signalNames[i]),
							inputCodeKindMouseOrKeyboard); 
				}
		}
	}

	
}
