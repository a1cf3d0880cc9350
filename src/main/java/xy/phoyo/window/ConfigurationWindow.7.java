package xy.phoyo.window;
import static xy.phoyo.translation.T.t;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import xy.phoyo.License;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.Mapper;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.BetterJComboBox;
import xy.phoyo.window.component.BetterJSpinner;
import xy.phoyo.window.component.HyperlinkLabel;
import xy.phoyo.window.component.WrapLayout;

public class ConfigurationWindow extends AbstractDialog {

	/**
	 * The stored value is a String. setControlValue casts its argument, so a non-String fails.
	 */
	protected abstract static class AbstractCustomFieldDescriptor {
		protected String value;
		protected ChangeListener changeListener;
		protected abstract Component getComponent();
		public void setControlValue(Object onlineConfigurationFieldValue) { value =(String) onlineConfigurationFieldValue; }
		public void setChangeListener(ChangeListener changeListener) { this.changeListener = changeListener; }
		public Object getControlValue() { return value; }
		
	}
	
	/**
	 * Each field id has refresh actions that reload its controls from the configuration.
	 */
	protected Map<String, List<Runnable>> refreshActionsByFieldId = new HashMap<String, List<Runnable>>();
	protected List<ChangeListener> createCustomFieldControl(JPanel fieldsPanel, final String fieldId, final AbstractCustomFieldDescriptor fieldDescriptor) {
		// getComponent must run before the first refresh. The image-filters descriptor's
		// setControlValue updates a button that getComponent creates.
		Component component = fieldDescriptor.getComponent();
		fieldsPanel.add(component); 
		final List<ChangeListener> additionalListeners = new ArrayList<ChangeListener>();
		// Additional listeners run after the value is submitted and always receive a null event.
		// The list is returned so callers can add to it later.
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onFieldValueChangeRequest(fieldId, fieldDescriptor.getControlValue());
				for (ChangeListener l : additionalListeners) l.stateChanged(null);
			}
		};
		fieldDescriptor.setChangeListener(actionListener);
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				fieldDescriptor.setControlValue(getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		// Refresh only sets the descriptor's value. It does not call the change listener, so
		// loading a stored value does not submit it back.
		refresh.run();
		return additionalListeners;
	}

	/**
	 * The button text shows the filter count, e.g. "Caption (3)...".
	 */
	protected List<ChangeListener> createImageFiltersFieldControl(JPanel fieldsPanel, final String fieldName, final String caption) {
		return createCustomFieldControl(fieldsPanel, fieldName, new AbstractCustomFieldDescriptor() {
			protected List<AbstractFilter> filters = Collections.emptyList();
			protected JButton editButton;
			@Override
			public void setControlValue(Object value) {
				super.setControlValue(value);
				filters = ImageFiltersEditor.parseFiltersString((String) value);
				updateEditButtonText();
			}
			@Override
			public Component getComponent() {
				editButton = createButton("");
				editButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						BufferedImage inputImage = getFiltersEditorSamplePicture();
						// The editor starts from the stored string. Nothing changes unless OK is
						// pressed.
						ImageFiltersEditor filtersEditor = createImageFiltersEditor(inputImage, (String) value, caption);
						filtersEditor.setVisible(true);
						if (filtersEditor.hasOkBeenPressed()) {
							// setControlValue comes first so the change listener reads the new
							// string through getControlValue.
							setControlValue(ImageFiltersEditor.formatFiltersString(filtersEditor.getFilters()));
							changeListener.stateChanged(null);
							filters = filtersEditor.getFilters();
							updateEditButtonText();
						}
					}
				});
				return editButton;
			}
			protected void updateEditButtonText() {
				editButton.setText(caption + " (" + filters.size() + ")...");
			}
		});
	}
	protected BufferedImage getFiltersEditorSamplePicture() {
		return ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance());
	}
	
	protected ImageFiltersEditor createImageFiltersEditor(Image inputImage, String filtersString, String caption) {
		ImageFiltersEditor result = new ImageFiltersEditor(this, ImageUtils.getBufferedImage(inputImage), filtersString, caption);
		return result;
	}
	
	protected JSlider createSliderFieldControl(JPanel fieldsPanel, final String fieldId, final String caption, int minimum, int maximum) {
		final JLabel label = createLabel(caption);
		label.setAlignmentX(0.5f);
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		MiscUtils.fillBoxLayout(label);
		fieldsPanel.add(label);
		final JSlider slider = new JSlider();
		fieldsPanel.add(slider);
		slider.setBorder(BorderFactory.createTitledBorder(""));
		slider.setAlignmentX(0.5f);
		// Maximum is set before minimum.
		slider.setMaximum(maximum);
		slider.setMinimum(minimum);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		// Examples: 0..100 gives minor ticks every 10 and major every 50. An extent above 10000
		// sets no minor spacing. An extent of 1 gives a major spacing of 0 by integer division.
		int extent = maximum - minimum;
		if (extent <= 10) slider.setMinorTickSpacing(1);
		else if (extent <= 100) slider.setMinorTickSpacing(10);
		else if (extent <= 1000) slider.setMinorTickSpacing(100);
		else if (extent <= 10000) slider.setMinorTickSpacing(1000);
		slider.setMajorTickSpacing((maximum - minimum) / 2);
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				label.setText(caption + ": " + slider.getValue());
				onFieldValueChangeRequest(fieldId, slider.getValue());
			}
		};
		slider.addChangeListener(actionListener);
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				// The field must hold an Integer. A null value fails on unboxing.
				slider.setValue((Integer) getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		// Run once by hand because setValue fires no event when the value is unchanged, which
		// would leave the label without a number. JSlider clamps to its range, so a stored value
		// outside min..max is written back clamped, e.g. 150 with max 100 stores 100.
		actionListener.stateChanged(null);
		return slider;
	}

	protected JComboBox<Object> createDropDownChoicesFieldControl(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues) {
		return createDropDownChoicesFieldControl(fieldsPanel, fieldId, caption, choiceValues, null);
	}

	protected JComboBox<Object> createDropDownChoicesFieldControl(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues, List<String> choiceCaptions) {
		return createDropDownChoicesFieldControl(fieldsPanel, fieldId, caption, choiceValues, choiceCaptions, null);
	}

	@SuppressWarnings("unchecked")
	protected JComboBox<Object> createDropDownChoicesFieldControl(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues, List<String> choiceCaptions, final Mapper<String, Image> iconImageAccessor) {
		final JComboBox<Object> combo  = createComboBox();
		final Map<String, String> choiceCaptionByValue;
		if (choiceCaptions != null) {
			choiceCaptionByValue = Collections.synchronizedMap(new HashMap<String, String>());
			// choiceCaptions is read by the index of choiceValues, so it must be at least as long.
			for (int i = 0; i < choiceValues.size(); i++) choiceCaptionByValue.put(choiceValues.get(i), choiceCaptions.get(i));
		} else choiceCaptionByValue = null;		
		
		if (caption.length() > 0) {
			JLabel label = new JLabel(caption + ":");
			fieldsPanel.add(label);
			lockSize(label, false, true);
			label.setAlignmentX(0.5f);
		}
		
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		for (String choiceValue : choiceValues) model.addElement(choiceValue);
		String currentValue = (String) getOnlineConfigurationFieldValue(fieldId);
		// A stored value outside the choices is still added, so it can be shown and selected.
		if (!choiceValues.contains(currentValue)) model.addElement(currentValue);
		combo.setModel(model);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (choiceCaptionByValue != null) {
					String caption = choiceCaptionByValue.get(value);
					if (caption != null) {
						// An empty caption is replaced by a space so the cell keeps a text height.
						if (caption.length() == 0) caption = " ";
						result.setText(caption);
					}
				}
				if (iconImageAccessor != null) {
					Image iconImage = iconImageAccessor.get((String) value);
					result.setIcon(new ImageIcon(iconImage));
				} else {
					result.setIcon(null);
				}
				if (isSelected) {
					// Copying into a plain Color drops any UIResource marker, so the look and feel
					// treats it as an explicitly set colour.
					result.setBackground(new Color(UIManager.getColor("Tree.selectionBackground").getRGB()));
					result.setForeground(new Color(UIManager.getColor("Tree.selectionForeground").getRGB()));
				} else {
					result.setBackground(new Color(UIManager.getColor("control").getRGB()));
					result.setForeground(new Color(UIManager.getColor("controlText").getRGB()));
				}
				return result;
			}
		});
		fieldsPanel.add(combo);
		lockSize(combo, false, true);
		combo.setAlignmentX(0.5f);
		
		ItemListener actionListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED is handled. Each selection change also fires a DESELECTED event
				// for the previous item.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					onFieldValueChangeRequest(fieldId, combo.getSelectedItem());
				}
			}
		};
		combo.addItemListener(actionListener);
		
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				String value = (String) getOnlineConfigurationFieldValue(fieldId);
				combo.setSelectedItem(value);
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		return combo;
	}

    /**
     * The radio buttons are rebuilt on every refresh, not only when created.
     */
    protected ButtonGroup createAdjacentChoicesField(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues, final List<String> choiceCaptions) {					
		final JPanel groupPanel;
		// Create a panel to receive the radio buttons.
		if (caption == null) {
			groupPanel = createPanel();
		} else {
			groupPanel = createGroupPanel(caption);
		}
		fieldsPanel.add(groupPanel);
		groupPanel.setLayout(new WrapLayout(FlowLayout.LEFT));

		// Create radio buttons according to the choice strings and call the change listeners on selection.
		final ButtonGroup group = new ButtonGroup();
		
		final ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton radioButton = (JRadioButton) e.getSource();
				// The index in the group stands for the choice index. This holds only while
				// buttons are added in choice order and the old ones are removed first.
				int index = Collections.list(group.getElements()).indexOf(radioButton);
				onFieldValueChangeRequest(fieldId, choiceValues.get(index));
			}
		};
		// Refresh the field control on demand.
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				groupPanel.removeAll();
				// Drop the previous buttons so that group indices match the choice indices.
				for (AbstractButton oldButton : Collections.list(group.getElements())) group.remove(oldButton);
				for (int i = 0; i < choiceValues.size(); i++) {
		            JRadioButton radioButton = new JRadioButton(choiceCaptions != null ? choiceCaptions.get(i) : choiceValues.get(i));
		            groupPanel.add(radioButton);
		            group.add(radioButton);
		            radioButton.addActionListener(actionListener);
				}				
				// Select the matching choice value for the given onlineConfigurationFieldValue.
				String value = (String) getOnlineConfigurationFieldValue(fieldId);
				int valueIndex = choiceValues.indexOf(value);
				// It's possible that the choices do not include the current value.
				// Thus, do not attempt to select a corresponding radio button.
				if (valueIndex == -1) {
					group.clearSelection();
				} else {
					JRadioButton radioButton = (JRadioButton) Collections.list(group.getElements()).get(valueIndex);
					// setSelected fires no action event, so refresh never submits the value again.
					radioButton.setSelected(true);
				}				
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		return group;
   }
     
	@SuppressWarnings("serial")
	protected JSpinner createSpinnerFieldControl(JPanel fieldsPanel, final String fieldId, String caption, SpinnerModel spinNumberModel) {
    	final JSpinner spinner = createSpinner();
		addFieldLabel(caption, fieldsPanel);
    	fieldsPanel.add(spinner);
    	lockSize(spinner, false, true);

    	ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The spinner model must produce Number values.
				onFieldValueChangeRequest(fieldId, (Number) spinner.getValue());
			}
    	};
		spinner.addChangeListener(changeListener);
		spinner.setAlignmentX(0.5f);
		spinner.setModel(spinNumberModel); 
		// Refresh the field control on demand.
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				spinner.setValue(getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		return spinner;
    }
	
	protected void addFieldLabel(String caption, JPanel fieldsPanel) {
		JLabel label = createLabel(caption + ":");
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		fieldsPanel.add(label);
		lockSize(label, false, true);
	}
    
	protected JSpinner createSpinner() {
		JSpinner result = new BetterJSpinner();
		return result;
	}
	
	/**
	 * These track field ids that had a change request outside initialization, and those the
	 * License check rejected.
	 */
	protected boolean initializing;
	protected Set<String> modified = new HashSet<String>();
	protected Set<String> denied = new HashSet<String>();
	
	/**
	 * Outside initialization, the License check may rewrite the value. Any difference counts as a
	 * denial: the value is not stored and pages are not told. During initialization the value is
	 * stored directly, nothing is marked modified or denied, and pages are not notified.
	 */
	protected void onFieldValueChangeRequest(final String fieldId, final Object value) {
		if (!initializing) {
			modified.add(fieldId);
			Object controlledFieldValue = License.controlConfigurationValue(fieldId, value);
			// The configuration field new value may still be null.
			boolean ok = MiscUtils.equalsOrBothNull(value, controlledFieldValue);
			if (!ok) {
				denied.add(fieldId);
				// The control is reverted from the stored value after a 500 ms pause on the event
				// thread. The edition restriction is then thrown from that queued task, not to the
				// caller.
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						MiscUtils.sleepSafely(500L);
						refreshFieldControl(fieldId);
						throw License.editionRestriction();
					}
				});
				return;
			}
		}
		setOnlineConfigurationFieldValue(fieldId, value);
		if (initializing) return;
		for (AbstractPage page : activePages) page.onFieldValueChange(fieldId, value);
	}

	/**
	 * One field id can have several controls. Each control's refresh action is kept and all of
	 * them run on refresh.
	 */
	protected void onFieldControlRefreshRequest(String fieldId, Runnable refreshAction) {
		List<Runnable> actions = refreshActionsByFieldId.get(fieldId);
		if (actions == null) {
			actions = new ArrayList<Runnable>();
			refreshActionsByFieldId.put(fieldId, actions);
		}
		actions.add(refreshAction);
	}
	
	protected void refreshFieldControl(String fieldId) {
		List<Runnable> actions = refreshActionsByFieldId.get(fieldId);
		if (actions == null) return;
		for (Runnable action : actions) {
			action.run();
		}
	}
	
	/**
	 * Configuration fields are static, hence the null target. An unknown id or an inaccessible
	 * field surfaces as UnexpectedError.
	 */
	protected Object getOnlineConfigurationFieldValue(String fieldId) {
		try {
			return TheConfiguration.getFieldFromIdentifier(fieldId).get(null);
		} catch (Exception e) {
			throw new UnexpectedError(e); // ...should never occur.
		}
	}

	protected void setOnlineConfigurationFieldValue(String fieldId, Object value) {
		try {
			TheConfiguration.getFieldFromIdentifier(fieldId).set(null, value);
		} catch (Exception e) {
			throw new UnexpectedError(e); // ...should never occur.
		}
	}

	/**
	 * The task runs on a new thread, not the event thread. The monitor pops up at once with range
	 * 0..maxProgress. It is closed and the cursor restored even if the task throws.
	 */
	protected void showBusyWhile(final int maxProgress, final Listener<ProgressMonitor> task) {
		new Thread(MiscUtils.formatThreadName(ConfigurationWindow.class, "BusyWorker")) {
			@Override public void run() {
				MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
				ProgressMonitor progress = new ProgressMonitor(ConfigurationWindow.this, t("Please wait..."), null, 0, maxProgress);
				progress.setMillisToDecideToPopup(0);
				progress.setMillisToPopup(0);
				try {
					task.handle(progress);
				} finally {
					progress.close();
					MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
				}
			}
		}.start();
	}
	
	protected JButton createButton(String text) {
		JButton result = new JButton(text);
		result.setAlignmentX(0.5f);
		return result;
	}
	protected JLabel createLabel(String text) {
		JLabel result = new JLabel(text);
		result.setAlignmentX(0.5f);
		return result;
	}
	protected JLabel createAlertLabel(String text) {
		return createInformationLabel(text, true, Color.RED);
	}
	protected JLabel createInformationLabel(String text) {
		return createInformationLabel(text, true);
	}
	protected JLabel createInformationLabel(String text, boolean convertToHTML) {
		return createInformationLabel(text, convertToHTML, getInformationForegroundfColor());
	}
	protected JLabel createInformationLabel(String text, boolean convertToHTML, Color textColor) {
		// The text is escaped before wrapping, so markup characters in it display literally.
		if (convertToHTML) text = "<HTML>" + TextUtils.escapeHTML(text, true) + "</HTML>";
		JLabel label = createLabel(text);
		// An opaque label is needed for the background colour to be painted.
		label.setOpaque(true);
		label.setForeground(textColor);
		label.setBackground(getInformationBackgroundColor());
		label.setBorder(BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(), getSpacing()));
		return label;
	}
	protected Color getInformationForegroundfColor() { return new Color(0, 0, 0); }
	protected Color getInformationBackgroundColor() {
		return new Color(0xbe, 0xe2, 0xfd);
	}
	protected JSeparator getSeparator(int size) {
		JSeparator separator = new JSeparator();
		separator.setPreferredSize(new Dimension(size, size));
		return separator;
	}
	protected JPanel createGroupPanel(String caption) {
		JPanel result = createPanel();
		int borderThickness = getSpacing();
		// A null caption gives an untitled border.
		result.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(caption == null ? "" : caption),
			BorderFactory.createEmptyBorder(borderThickness, borderThickness, borderThickness, borderThickness)
		));
		return result;
	}
	protected JPanel createPanel() {
		JPanel result = new JPanel();
		result.setOpaque(false);
		result.setAlignmentX(0.5f);
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		return result;
	}
	protected HyperlinkLabel createHyperlinkLabel(String text, String address) {
		HyperlinkLabel result = new HyperlinkLabel(text, address);
		result.setAlignmentX(0.5f);
		result.setOpaque(true);
		result.setBackground(getInformationBackgroundColor());
		return result;
	}
	protected JComboBox<Object> createComboBox() {
		@SuppressWarnings("unchecked")
		JComboBox<Object> result = new BetterJComboBox<Object>();
		result.setBackground(UIManager.getColor("TextField.background"));
		return result;
	}
	
	protected List<AbstractPage> activePages = new ArrayList<AbstractPage>();
}
