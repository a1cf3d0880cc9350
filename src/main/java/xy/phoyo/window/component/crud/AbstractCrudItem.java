package xy.phoyo.window.component.crud;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.JSlinner;

/**
 * CRUD item administration widget.
 */
public abstract class AbstractCrudItem implements Cloneable {

	/**
	 * Outer panel built by createComponent: the Apply button on top and a scroll pane holding the
	 * item's own controls.
	 */
	protected JPanel fieldsPanel; // Widget containing the field controls
	/** If fields listeners are enabled. Use to disable temporarily them. */
	protected boolean fieldListenerEnabled = true;
	/** Real time value of fields. Use {@link #withRealTimeValues(Runnable)} to run code with real time values. */
	protected Map<String, Object> fieldRealTimeValueByName = new HashMap<>();
	/** Field controls to show for each field. */
	protected Map<String, List<Component>> fieldControlsByName = new HashMap<>();
	/**
	 * Null until createComponent runs. Field control listeners use it without a null check, so
	 * controls may only be built through createComponent.
	 */
	protected JButton applyButton;
	/** Interface for the delete, move, ... operation requires to go through parent. */
	protected ICrudItemControlListener listener;

	/**
	 * Add to provided panel the controls necessary for the display of the fields.
	 * @param panel Panel where to add the component.
	 */
	protected abstract void createFieldControls(JPanel panel, ICrudItemControlListener listener);

	/**
	 * Only public instance fields, including inherited public ones, count as item fields. Static
	 * ones are skipped. The same list drives applying, saving, loading and the real time swap.
	 */
	protected String[] getFieldNames() {
		final List<String> result = new ArrayList<>();
		for (Field field : getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				// non static field
				result.add(field.getName());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * The copy is shallow, so the clone shares the maps, panel, button and listener with this
	 * item.
	 */
	@Override
	public AbstractCrudItem clone() {
		try {
			// Cannot fail, since this class implements Cloneable.
			return (AbstractCrudItem) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * Tells if unapplied changes are stored.
	 * @return True if unapplied changes are stored.
	 */
	public boolean isModifying() {
		// Before createComponent there are no controls, so nothing can be pending.
		if (applyButton == null) {
			return false;
		}
		return applyButton.isEnabled();
	}

	protected void applyChanges() {
		// Controls may record names that are not public instance fields. Those stay in the map but
		// are never written to the item.
		for (String fieldName : fieldRealTimeValueByName.keySet()) {
			if (!Arrays.asList(getFieldNames()).contains(fieldName)) {
				continue;
			}
			Object filedValue = fieldRealTimeValueByName.get(fieldName);
			setFieldValue(fieldName, filedValue);
		}
	}

	protected void setFieldValue(String fieldName, Object filedValue) {
		MiscUtils.setFieldValue(this, fieldName, filedValue);
	}

	/**
	 * Run runnable with given real time values.
	 * @param runnable Runnable.
	 */
	public void withRealTimeValues(Runnable runnable) {
		// Save real values
		final Map<String, Object> fieldValueByNameToRestore = new HashMap<>();
		// The item's own values are saved before being overwritten, so they can be put back once
		// the runnable returns.
		for (String fieldName : fieldRealTimeValueByName.keySet()) {
			if (!Arrays.asList(getFieldNames()).contains(fieldName)) {
				continue;
			}
			fieldValueByNameToRestore.put(fieldName, getFieldValue(fieldName));
			// Put real time values
			Object filedValue = fieldRealTimeValueByName.get(fieldName);
			setFieldValue(fieldName, filedValue);
		}
		// Run runnable
		runnable.run();
		// Restore real values
		for (String fieldName : fieldRealTimeValueByName.keySet()) {
			if (!Arrays.asList(getFieldNames()).contains(fieldName)) {
				continue;
			}
			Object filedValue = fieldValueByNameToRestore.get(fieldName);
			setFieldValue(fieldName, filedValue);
		}
	}

	public String writeFields() {
		// readFields parses this line with the same name list, so both must see the same public
		// fields.
		return MiscUtils.saveFieldValuesLine(getFieldNames(), this);
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + writeFields() + "]";
	}

	public void readFields(String line) {
		MiscUtils.loadFieldValuesLine(line, getFieldNames(), this);
	}

	protected Object getFieldValue(String name) {
		return MiscUtils.getFieldValue(this, name);
	}

	/**
	 * Creates a spinner component to include in field controls panel.
	 * @param fieldsPanel Panel where to insert the spinner.
	 * @param name Name of the field.
	 * @param spinnerNumberModel Model of the spinner.
	 * @param caption Caption to give to spinner.
	 * @return The spinner.
	 */
	protected JSpinner createSpinnerFieldControl(final JPanel fieldsPanel, final String name, final SpinnerNumberModel spinnerNumberModel, final String caption) {
		// Create spinner
		final JSpinner spinner = new JSpinner(spinnerNumberModel);
		// Label it with a titled border
		labelFieldControl(spinner, caption);
		// In every builder below, the change listener is added before the initial value is set,
		// and then it is also called by hand. Setting a value equal to the current one fires no
		// event, so the manual call makes sure the real time map always holds the initial value.
		fieldsPanel.add(spinner);
		// Notify widget
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onFieldControlStateChange(name, spinner.getValue());
			}
		};
		spinner.addChangeListener(actionListener);
		// Must match the model's number type, or the spinner rejects it.
		spinner.setValue(getFieldValue(name));
		actionListener.stateChanged(null);
		fieldControlsByName.put(name, Arrays.asList((Component) spinner));
		return spinner;
	}

	/**
	 * Creates a slider component to include in field controls panel.
	 * @param fieldsPanel Panel where to insert the slider.
	 * @param name Name of the field.
	 * @param minimum Slider minimum.
	 * @param maximum Slider maximum.
	 * @param caption Caption to give to slider.
	 * @return The slider.
	 */
	protected JSlider createSliderFieldControl(final JPanel fieldsPanel, final String name, final int minimum, final int maximum, final String caption) {
		// Create slider
		final JSlider slider = new JSlider();
		// JSlider starts at 0..100. The maximum is set first, then the minimum, and the model
		// keeps minimum <= value <= maximum after each call.
		slider.setMaximum(maximum);
		slider.setMinimum(minimum);
		// Label it with a titled border
		labelFieldControl(slider, caption);
		// Ruling of slider
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		// Labels every 10 units, with a tick at each unit.
		slider.setMajorTickSpacing(10);
		slider.setMinorTickSpacing(1);
		fieldsPanel.add(slider);
		// Notify widget
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Show real time caption of slider
				labelFieldControl(slider, caption + ": " + slider.getValue());
				// Notify
				onFieldControlStateChange(name, slider.getValue());
			}
		};
		slider.addChangeListener(actionListener);
		// The field must hold a non-null Integer.
		slider.setValue((Integer) getFieldValue(name));
		actionListener.stateChanged(null);
		fieldControlsByName.put(name, Arrays.asList((Component) slider));
		return slider;
	}

	/**
	 * Creates a special spinner component with slider, used for integer field values.
	 * @param fieldsPanel Panel where to insert the spinner-slider.
	 * @param name Name of the field.
	 * @param minimum Slider minimum.
	 * @param maximum Slider maximum.
	 * @param caption Caption to give to slider.
	 * @return The spinner-slider.
	 */
	protected JSlinner createSlinnerFieldControl(final JPanel fieldsPanel, final String name, int minimum, final int maximum, final String caption) {
		// Starts at the minimum with step 1, e.g. (0, 100) gives value 0, range 0..100. The field
		// value replaces it right after.
		return createSlinnerFieldControl(fieldsPanel, name, new SpinnerNumberModel(minimum, minimum, maximum, 1), caption);
	}

	/**
	 * Creates a special spinner component with slider.
	 * @param fieldsPanel Panel where to insert the spinner-slider.
	 * @param name Name of the field.
	 * @param spinnerNumberModel Model of the spinner.
	 * @param caption Caption to give to slider.
	 * @return The spinner-slider.
	 */
	protected JSlinner createSlinnerFieldControl(final JPanel fieldsPanel, final String name, final SpinnerNumberModel spinnerNumberModel, final String caption) {
		// Create spinner-slider
		final JSlinner slinner = new JSlinner(spinnerNumberModel) {
			@Override
			protected JSpinner createSpinner() {
				JSpinner result = super.createSpinner();
				// Wide enough for about 9 characters, whatever the font.
				result.setPreferredSize(new Dimension(MiscUtils.getStandardCharacterWidth(result) * 9, result.getPreferredSize().height));
				return result;
			}
		};
		// Label it with a titled border
		labelFieldControl(slinner, caption);
		// Ruling of slider
		slinner.setPaintTicks(true);
		fieldsPanel.add(slinner);
		// Notify widget
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onFieldControlStateChange(name, slinner.getValue());
			}
		};
		slinner.addChangeListener(actionListener);
		slinner.setValue(getFieldValue(name));
		actionListener.stateChanged(null);
		fieldControlsByName.put(name, Arrays.asList((Component) slinner));
		return slinner;
	}

	/**
	 * Creates a color picker component to include in field controls panel.
	 * @param fieldsPanel Panel where to insert the picker.
	 * @param name Name of the field.
	 * @param caption Caption to give to the picker.
	 * @return The picker.
	 */
	protected JPanel createColorPickerFieldControl(final JPanel fieldsPanel, final String name, final String caption) {
		// A field can own several components: here two spacer labels and the colour panel.
		fieldControlsByName.put(name, new ArrayList<Component>());
		// Create necessary widgets
		final JPanel composite = new JPanel(); // The panel showing the color to pick
		composite.setOpaque(true);
		composite.setBorder(BorderFactory.createEtchedBorder());
		composite.setLayout(new BorderLayout());
		final JLabel label = new JLabel("\n" + caption + "...\n"); // The caption to the picker, also appears on color background
		composite.add(label, BorderLayout.CENTER);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		JLabel separator1 = new JLabel(" ");
		fieldsPanel.add(separator1);
		fieldControlsByName.get(name).add(separator1);
		fieldsPanel.add(composite);
		fieldControlsByName.get(name).add(composite);
		JLabel separator2 = new JLabel(" ");
		fieldsPanel.add(separator2);
		fieldControlsByName.get(name).add(separator2);
		// Notify of change
		final ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The colour panel's background is the field value.
				onFieldControlStateChange(name, composite.getBackground());
			}
		};
		// Add color switching on click listener
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Swich colors on click
				Color newColor = JColorChooser.showDialog(fieldsPanel, T.t("Choose a color"), composite.getBackground());
				// Null means the dialog was cancelled, and the field keeps its colour.
				if (newColor != null) {
					// Update display
					MiscUtils.setCrossLookAndFeelBackground(composite, newColor);
					// The caption colour is derived from the background so it stays readable on
					// it.
					label.setForeground(ImageUtils.getDistantColor(newColor));
					actionListener.stateChanged(null);
				}
			}
		});
		// Initialize the picker
		Color newColor = (Color) getFieldValue(name);
		MiscUtils.setCrossLookAndFeelBackground(composite, newColor);
		label.setForeground(ImageUtils.getDistantColor(newColor));
		actionListener.stateChanged(null);
		return composite;
	}

	/**
	 * Creates a picker component to include in field controls panel.<br />
	 * Picker has a button, on press opens a consultation window to choose the file.
	 * @param fieldsPanel Panel where to insert the picker and its associated label.
	 * @param name Name of the field.
	 * @param extensions The extensions of file.
	 * @param caption Caption to give to the picker.
	 * @return The picker.
	 */
	protected JButton createFilePathFieldControl(final JPanel fieldsPanel, final String name, final String[] extensions, final File directory, final String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption, fieldsPanel));
		// Placeholder shown while the path is empty. It is mapped back to "" before it reaches the
		// field or the dialog, so a path equal to this text reads as empty.
		String EMPTY = "     ...     ";
		final JButton button = new JButton(EMPTY);
		button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getMaximumSize().height)); // Avoid fixing all window width on display
		fieldsPanel.add(button);
		fieldControlsByName.get(name).add(button);
		// Notify of change
		final ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				String value = button.getText();
				if (value.equals(EMPTY)) {
					value = "";
				}
				onFieldControlStateChange(name, value);
			}
		};
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String value = button.getText();
				if (EMPTY.equals(value)) {
					value = "";
				}
				// Stored paths use the data directory in its abstract form. It is expanded only to
				// seed the dialog, and the chosen path is abstracted again before storing.
				value = FileUtils.expandDataDirectory(value);
				// A bare file name is resolved against the given directory, so the dialog opens
				// there.
				if (new File(value).getParent() == null) {
					// Only file name, add up directory if specified
					if (directory != null) {
						value = new File(directory, value).getPath();
					}
				}
				// An empty path opens the dialog with no initial file.
				File initialFile = (value.length() == 0) ? null : new File(value);
				String result = FileUtils.askFilePath(fieldsPanel, T.t("Indicate"), extensions, initialFile);
				// Null means the dialog was cancelled, and the path is unchanged.
				if (result != null) {
					result = FileUtils.abstractDataDirectory(result);
					button.setText(result);
					// Update display
					actionListener.stateChanged(null);
				}
			}
		});
		// Initialize the picker
		button.setText((String) getFieldValue(name));
		// The field must hold a non-null String. An empty one shows the placeholder.
		if (button.getText().length() == 0) {
			button.setText(EMPTY);
		}
		actionListener.stateChanged(null);
		return button;
	}

	/**
	 * Change the way a control appears to make it appear as a titled border.<br />
	 * Preferrable way to label controls.
	 * @param c The component to label.
	 * @param name The name to show.
	 */
	protected void labelFieldControl(JComponent c, String name) {
		c.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), name));
	}

	protected JCheckBox createCheckBoxFieldControl(final JPanel fieldsPanel, final String name, String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		final JCheckBox checkBox = new JCheckBox(caption);
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onFieldControlStateChange(name, checkBox.isSelected());
			}
		};
		// setSelected fires no action event, so the listener is also called by hand below.
		checkBox.addActionListener(actionListener);
		fieldsPanel.add(checkBox);
		fieldControlsByName.get(name).add(checkBox);
		// The field must hold a non-null Boolean.
		checkBox.setSelected((Boolean) getFieldValue(name));
		actionListener.actionPerformed(null);
		return checkBox;
	}

	/**
	 * Add a label annuncing a field.<br />
	 * Directly adds the label to fields panel. Locks height of label.
	 * @param caption Caption of label, ":" is appended.
	 * @param fieldsPanel Where to place the field. Will add label immediately.
	 * @return The label to keep track of.
	 */
	protected JLabel addFieldLabel(String caption, JPanel fieldsPanel) {
		JLabel label = new JLabel(caption + ":");
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		fieldsPanel.add(label);
		// Height is locked and width is free, so a vertical BoxLayout stretches the label across
		// but not down.
		lockSize(label, false, true);
		return label;
	}

	/**
	 * Freeze maximum size of component for current size, to avoid resizing it.
	 * @param c The component concerned.
	 * @param lockWidth If the component's width must be locked. If false, will be allowed to infinite.
	 * @param lockHeight If the component's height must be locked. If false, will be allowed to infinite.
	 */
	protected void lockSize(Component c, boolean lockWidth, boolean lockHeight) {
		// Unlocked sides get no limit. For example, preferred 120x20 with only height locked gives
		// a maximum of MAX_VALUE x 20.
		Dimension size = c.getPreferredSize();
		// If must be unlocked, set dimension to infinite
		if (!lockWidth) {
			size.width = Integer.MAX_VALUE;
		}
		if (!lockHeight) {
			size.height = Integer.MAX_VALUE;
		}
		c.setMaximumSize(size);
	}

	/**
	 * Creates a text field component to include in field controls panel.
	 * @param fieldsPanel Panel where to insert the text field, preceded by a label.
	 * @param name Name of the field.
	 * @param caption Caption to give to the text field.
	 * @return The text field.
	 */
	protected JTextField createTextFieldControl(final JPanel fieldsPanel, final String name, String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption, fieldsPanel));
		final JTextField field = new JTextField();
		fieldsPanel.add(field);
		fieldControlsByName.get(name).add(field);
		// Height is locked so the single-line field does not grow vertically in the BoxLayout. The
		// text area below is left unlocked.
		lockSize(field, false, true);
		// Notify widget of changes
		DocumentListener listener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				stateChanged();
			}

			private void stateChanged() {
				onFieldControlStateChange(name, field.getText());
			}
		};
		field.getDocument().addDocumentListener(listener);
		// Initialize field
		field.setText((String) getFieldValue(name));
		listener.changedUpdate(null); // Fire "change" after init
		return field;
	}

	/**
	 * Creates a text area component to include in field controls panel.
	 * @param fieldsPanel Panel where to insert the text area, preceded by a label.
	 * @param name Name of the field.
	 * @param caption Caption to give to the text area.
	 * @return The text area.
	 */
	protected JTextArea createMultilineTextFieldControl(final JPanel fieldsPanel, final String name, String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption, fieldsPanel));
		final JTextArea field = new JTextArea();
		fieldsPanel.add(field);
		fieldControlsByName.get(name).add(field);
		// Notify widget of changes
		DocumentListener listener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				stateChanged();
			}

			private void stateChanged() {
				onFieldControlStateChange(name, field.getText());
			}
		};
		field.getDocument().addDocumentListener(listener);
		// Initialize field
		field.setText((String) getFieldValue(name));
		listener.changedUpdate(null); // Fire "change" after init
		return field;
	}

	/**
	 * Creates a choice component, ie combo box.
	 * @param fieldsPanel Panel where to place choice component.
	 * @param name Field name.
	 * @param choices Choice values.
	 * @param choiceCaptions Choice user-friendly captions, same size as choices.
	 * @param caption Caption of field.
	 * @return The combo box.
	 */
	protected JComboBox<Object> createChoiceFieldControl(final JPanel fieldsPanel, final String name, final Object[] choices, final String[] choiceCaptions, String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption, fieldsPanel));
		// Show up control
		final JComboBox<Object> comboBox = new JComboBox<>(choiceCaptions);
		fieldsPanel.add(comboBox);
		fieldControlsByName.get(name).add(comboBox);
		// Notify widget of changes
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object value = choices[comboBox.getSelectedIndex()];
				onFieldControlStateChange(name, value);
			}
		};
		comboBox.addActionListener(actionListener);
		// Set current value
		Object currentvalue = getFieldValue(name);
		// The field value must equal one of the choices. Otherwise the index is -1 and the
		// listener has no choice to read.
		int currentvalueIndex = Arrays.asList(choices).indexOf(currentvalue);
		comboBox.setSelectedIndex(currentvalueIndex);
		// The combo box selects its first item on creation, so selecting index 0 again fires
		// nothing. The manual call records the value anyway.
		actionListener.actionPerformed(null);
		return comboBox;
	}

	protected void onApplyRequested(final ICrudItemControlListener listener) {
		// The parent is told before the fields change and again after, so it can compare or
		// refresh around the update.
		listener.beforeItemUpdate(this);
		applyChanges(); // Apply changes to internal item
		applyButton.setEnabled(false); // Disable button until a field is modified again
		// A new button's border is the look and feel default, which removes the red marker.
		applyButton.setBorder(new JButton().getBorder()); // Reset default border
		listener.itemUpdated(this);
	}

	/**
	 * Listens to field controls.
	 * @param fieldName Name of modified field.
	 * @param value New field value.
	 */
	protected void onFieldControlStateChange(String fieldName, Object value) {
		/* Update real time value of field */
		fieldRealTimeValueByName.put(fieldName, value);
		/* Show state that apply has to be made */
		if (fieldListenerEnabled) {
			// During createComponent this is skipped, so recording initial values does not mark
			// the item as modified.
			applyButton.setEnabled(true);
			applyButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED, 3), new JButton().getBorder()));
		}
	}

	/**
	 * Creates the control items on to the panel. To be called once only !
	 * @param listener Interface for the delete, move, ... operation requires to go through parent.
	 * @return The component to include in user interface.
	 */
	public Component createComponent(ICrudItemControlListener listener) {
		this.listener = listener;
		// Every builder reports its initial value through onFieldControlStateChange. With this
		// off, those reports fill the real time map without enabling Apply.
		fieldListenerEnabled = false;
		try {
			fieldsPanel = new JPanel();
			// Add button to apply changes
			fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS));
			this.applyButton = new JButton(T.t("Apply"));
			fieldsPanel.add(applyButton);
			applyButton.setEnabled(false); // No button unless a field is modified
			applyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onApplyRequested(listener);
				}
			});
			// Create scrolled panel where to add item fields
			final JPanel customFieldsPanel = new JPanel();
			fieldsPanel.add(new JScrollPane(customFieldsPanel));
			customFieldsPanel.setLayout(new BoxLayout(customFieldsPanel, BoxLayout.Y_AXIS));
			customFieldsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			// Add controls
			createFieldControls(customFieldsPanel, listener);
			// Horizontally align all items, makes the fields' widget show nicely
			for (Component c : customFieldsPanel.getComponents()) {
				((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
			}
		} finally {
			// Re-enabled in finally, so a failing builder cannot leave edits ignored. It is queued
			// with invokeLater so that events already queued during construction still run with
			// listeners off.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					fieldListenerEnabled = true;
				}
			});
		}
		return fieldsPanel;
	}
}
