package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import xy.phoyo.Analytics;
import xy.phoyo.License;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.ISoundEndListener;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.input.AWTInputMethod;
import xy.phoyo.device.input.IAWTInputMethodListener;
import xy.phoyo.device.input.Input;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.component.BetterJCheckBox;
import xy.phoyo.window.component.ResizingCardLayout;

/**
 * Dialog base that builds configuration controls. Each field control registers a refresh Runnable
 * under its field id or file path, runs it once so the control starts with the current value, and
 * sends user edits through onFieldValueChangeRequest.
 */
public class ConfigurationWindow extends AbstractDialog {

    /**
     * Paths of resource files replaced through an image or sound chooser. A path is added before
     * the copy, so it stays listed even if the copy fails. A second change to the same file adds
     * nothing.
     */
    protected Set<String> modified = new HashSet<String>();

    protected JLabel createColorPickerFieldControl(JPanel fieldsPanel, String fieldId,
            String caption) {
        JPanel composite = createPanel();
        fieldsPanel.add(composite);
        composite.setOpaque(true);
        composite.setBorder(BorderFactory.createEtchedBorder());
        composite.setLayout(new BorderLayout());
        JLabel label = createLabel(caption + "...");
        composite.add(label, BorderLayout.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // The field value is expected to be a Color. The background takes that color, and
                // the text uses a color from getDistantColor so it stays readable.
                final Color newColor = (Color) getOnlineConfigurationFieldValue(fieldId);
                MiscUtils.setCrossLookAndFeelBackground(composite, newColor);
                label.setForeground(ImageUtils.getDistantColor(newColor));
            }
        };
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Color newColor = JColorChooser.showDialog(fieldsPanel, T.t("Choose a color"),
                        composite.getBackground());
                // A cancelled chooser returns null and leaves the field unchanged.
                if (newColor != null) {
                    onFieldValueChangeRequest(fieldId, newColor);
                    // The change request is followed by a refresh so the swatch and text color
                    // match the new value.
                    refresh.run();
                }
            }
        });
        onFieldControlRefreshRequest(fieldId, refresh);
        refresh.run();
        return label;
    }

    protected JTextField createFileFieldControl(JPanel fieldsPanel, String fieldId, String caption) {
        return createPathFieldControl(fieldsPanel, fieldId, caption, false);
    }

    protected JTextField createDirectoryFieldControl(final JPanel fieldsPanel, String fieldId,
            final String caption) {
        return createPathFieldControl(fieldsPanel, fieldId, caption, true);
    }

    protected JTextField createPathFieldControl(final JPanel fieldsPanel, final String fieldId,
            String caption, final boolean directory) {
        JPanel group = createGroupPanel(null);
        fieldsPanel.add(group);
        final JTextField field = createTextFieldControl(group, fieldId, caption);
        final JButton testButton = createButton(T.t("Browse"));
        group.add(testButton);
        testButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog starts from the path currently in the text field.
                String dirPath = FileUtils.askPath(fieldsPanel, directory ? T
                        .t("Select a directory") : T.t("Select a file"), new File(field.getText()),
                        directory, null);
                if (dirPath != null) {
                    field.setText(dirPath);
                    onFieldValueChangeRequest(fieldId, dirPath);
                }
            }
        });
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                field.setText((String) getOnlineConfigurationFieldValue(fieldId));
            }
        };
        onFieldControlRefreshRequest(fieldId, refresh);
        refresh.run();
        return field;
    }

    protected JButton createImageChooser(JPanel fieldsPanel, final String filePath, final String caption) {
        JPanel composite = new JPanel();
        fieldsPanel.add(composite);
        composite.setLayout(new BoxLayout(composite, BoxLayout.Y_AXIS));
        if (caption != null) {
            composite.add(createLabel(caption + ":"));
        }
        final JButton button = createButton("");
        composite.add(button);
        button.setPreferredSize(new Dimension(100, 100));
        lockSize(button, true, true);
        final Runnable relaodImage = new Runnable() {
            @Override
            public void run() {
                BufferedImage image;
                try {
                    // The cache entry is dropped before reading so that a file just overwritten on
                    // disk is loaded again, not served from the cache.
                    ImageCache.PHOYO_INSTANCE.remove(filePath);
                    image = ImageCache.PHOYO_INSTANCE.get(filePath);
                } catch (Exception e) {
                    throw new StandardError(e.toString(), e);
                }
                // With the 100x100 preferred size, the image is scaled to fit 80x80 keeping its
                // ratio, then given a 5-pixel transparent border. Sizes of 10 or less skip both
                // steps.
                Dimension size = button.getPreferredSize();
                if (size.width <= 10 || size.height <= 10) {
                } else {
                    image = ImageUtils.getBufferedImage(ImageUtils.scalePreservingRatio(image,
                            size.width - 20, size.height - 20, false, true));
                    image = ImageUtils.addLineBorder(image, new Color(0, 0, 0, 0), 5);
                }
                // This runs after the border is added, so the transparent border and any
                // transparent pixels show as light gray.
                image = ImageUtils.removeTransparency(image, Color.LIGHT_GRAY);
                button.setIcon(new ImageIcon(image));
            }
        };
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // This runs before the file dialog opens, so the change is tracked and checked
                // even if the user then cancels.
                checkFileChangeAllowed(filePath);
                final File file = new File(filePath);
                String newFilePath = FileUtils.askFilePath(button, T.t("Load"),
                        ImageUtils.IMAGE_EXTENSIONS, null);
                if (newFilePath == null)
                    return;
                final File newFile = new File(newFilePath);
                // Choosing the file that is already in place changes nothing and does not mark it
                // modified.
                if (FileUtils.canonicallyEquals(file, newFile))
                    return;
                modified.add(file.getPath());
                // Only targets under the images or templates directory are accepted. That
                // directory joins the configuration transaction, and any other target fails before
                // a file is touched.
                if (FileUtils.isAncestor(new File(TheConstants.imagesDirectoryPath), new File(
                        filePath))) {
                    TheConstants.configurationFilesTransactionManager
                            .includePath(TheConstants.imagesDirectoryPath);
                } else if (FileUtils.isAncestor(new File(TheConstants.templatesDirectoryPath),
                        new File(filePath))) {
                    TheConstants.configurationFilesTransactionManager
                            .includePath(TheConstants.templatesDirectoryPath);
                } else {
                    throw new UnexpectedError();
                }
                // The copy and the reload run together inside the guard, so a failure to reload
                // the new image counts as a failure of the whole change.
                FileUtils.withFileRestoredInCaseOfError(file, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.copy(newFile, file);
                        } catch (Exception e) {
                            throw new UnexpectedError(e);
                        }
                        relaodImage.run();
                    }
                });
                Log.info("Configuration change: Image updated: " + file);
            }
        });
        // The file path doubles as the refresh key for this control.
        onFieldControlRefreshRequest(filePath, relaodImage);
        relaodImage.run();
        return button;
    }

    protected void checkFileChangeAllowed(String filePath) {
        Analytics.track("Resource file changed", filePath);
        License.checkConfigurationFileChangeAllowed(filePath);
    }

    protected JButton createSoundChooser(JPanel fieldsPanel, final String filePath, String caption) {
        JPanel composite = createGroupPanel(null);
        fieldsPanel.add(composite);
        composite.setAlignmentX(0.5f);
        composite.setBorder(BorderFactory.createTitledBorder(""));
        composite.setLayout(new BoxLayout(composite, BoxLayout.Y_AXIS));
        JLabel label = createLabel("<HTML>" + TextUtils.escapeHTML(caption, true) + ":</HTML>");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        composite.add(label);
        final JButton playButton = createButton(T.t("Listen"));
        composite.add(playButton);
        playButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button toggles on its own label. While it shows the listening text, a click
                // stops playback, and the end listener then restores the label.
                final String initialText = playButton.getText();
                String listeningText = T.t("Listening...");
                if (listeningText.equals(playButton.getText())) {
                    Audio.stop(SoundTrack.DEFAULT);
                } else {
                    playButton.setText(listeningText);
                    Audio
                            .play(SoundTrack.DEFAULT, SoundCache.PHOYO_INSTANCE.get(filePath),
                                    new ISoundEndListener() {
                                        // An interrupted playback is handled as a completion so
                                        // the label is always restored.
                                        @Override
                                        public void handleInterruption() {
                                            handleCompletion(0);
                                        }
                                        @Override
                                        public void handleCompletion(int remainingPlays) {
                                            playButton.setText(initialText);
                                        }
                                    });
                }
            }
        });
        // The sound is loaded and checked before its cache entry is replaced. An invalid file
        // throws before the remove, so the old cache entry stays.
        final Runnable relaodSound = new Runnable() {
            @Override
            public void run() {
                Sound sound = Sound.load(new File(filePath));
                try {
                    SoundCache.check(sound);
                } catch (Exception e) {
                    throw new StandardError("Failed to load audio file '" + filePath + "': "
                            + e.toString(), e);
                }
                SoundCache.PHOYO_INSTANCE.remove(filePath);
                SoundCache.PHOYO_INSTANCE.get(filePath);
            }
        };
        final JButton changebutton = createButton(T.t("Change the audio..."));
        composite.add(changebutton);
        changebutton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                checkFileChangeAllowed(filePath);
                final File file = new File(filePath);
                String newFilePath = FileUtils.askFilePath(changebutton, T.t("Load"),
                        new String[] { "wav" }, null);
                if (newFilePath == null)
                    return;
                final File newFile = new File(newFilePath);
                if (FileUtils.canonicallyEquals(file, newFile))
                    return;
                modified.add(file.getPath());
                // The audio directory joins the transaction for every sound target.
                TheConstants.configurationFilesTransactionManager
                        .includePath(TheConstants.audioDirectoryPath);
                FileUtils.withFileRestoredInCaseOfError(file, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.copy(newFile, file);
                        } catch (Exception e) {
                            throw new UnexpectedError(e);
                        }
                        relaodSound.run();
                    }
                });
                Log.info("Configuration change: Audio clip updated: " + file);
            }
        });
        onFieldControlRefreshRequest(filePath, relaodSound);
        relaodSound.run();
        return changebutton;
    }

    protected JSpinner createInputCodeFieldControl(JPanel fieldsPanel, String fieldName,
            String caption, final Accessor<String> inputCodeKindMouseOrKeyboard) {
        // Codes are limited to 0..255 in steps of 1.
        final JSpinner codeControl = createSpinnerFieldControl(fieldsPanel, fieldName, caption,
                new SpinnerNumberModel(0, 0, 255, 1));
        final JButton findCodeButton = createButton(T.t("Find the code..."));
        fieldsPanel.add(findCodeButton);
        findCodeButton.addActionListener(new ActionListener() {
            String initialText;
            Color initialBackground;
            Color initialForeground;
            Thread waitThread;
            String initialChannelMouseOrKeyboard;
            Input input;
            AWTInputMethod inputMethod;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicks are ignored while a capture is still waiting for input.
                if (waitThread != null && waitThread.isAlive()) {
                    return;
                }
                initialText = findCodeButton.getText();
                initialBackground = findCodeButton.getBackground();
                initialForeground = findCodeButton.getForeground();
                // The current channel is saved and then switched to the requested kind, so the new
                // Input listens on that channel. stopCodeFinding puts it back.
                initialChannelMouseOrKeyboard = TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen;
                findCodeButton.setBackground(Color.RED);
                findCodeButton.setForeground(Color.WHITE);
                if ("Mouse".equals(inputCodeKindMouseOrKeyboard.get())) {
                    findCodeButton.setText(T.t("Press the corresponding mouse button"));
                    TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen = "Mouse";
                } else if ("Keyboard".equals(inputCodeKindMouseOrKeyboard.get())) {
                    findCodeButton.setText(T.t("Press the corresponding key"));
                    TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen = "Keyboard";
                } else {
                    throw new UnexpectedError();
                }
                // The current method must be an AWTInputMethod for the selected channel, or this
                // cast fails.
                input = new Input(null);
                input.setEnabled(true);
                inputMethod = (AWTInputMethod) input.getCurrentMethod();
                inputMethod.setMethodListener(new IAWTInputMethodListener() {
                    @Override
                    public void handlePossibleActionActivationAWTEvent(AWTInputMethod method,
                            int code) {
                        // The first matching input sets the code and ends the capture.
                        codeControl.setValue(code);
                        stopCodeFinding();
                    }
                    @Override
                    public void handlePossibleDeactionActivationAWTEvent(AWTInputMethod method,
                            int awtEventCode) {
                    }
                });
                // Gives up waiting for an input after a few seconds
                waitThread = new Thread(MiscUtils.formatThreadName(InputPage.class,
                        "Button Code Finding Timer")) {
                    @Override
                    public void run() {
                        MiscUtils.sleepSafely(5000);
                        stopCodeFinding();
                    }
                };
                waitThread.start();
            }
            // Called both on input and on timeout. It detaches the listener, disables input,
            // restores the saved channel and the button look, then ends the timer.
            protected void stopCodeFinding() {
                inputMethod.setMethodListener(null);
                input.setEnabled(false);
                TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen = initialChannelMouseOrKeyboard;
                findCodeButton.setText(initialText);
                findCodeButton.setBackground(initialBackground);
                findCodeButton.setForeground(initialForeground);
                waitThread.interrupt();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        findCodeButton.setEnabled(false);
                        MiscUtils.sleepSafely(1000);
                        findCodeButton.setEnabled(true);
                    }
                });
            }
        });
        return codeControl;
    }

    /**
     * The returned panel is shown only while optionControl is selected.
     */
    protected JPanel createOptionalPanel(JPanel fieldsPanel, final JCheckBox optionControl) {
        final JPanel result = createGroupPanel("");
        fieldsPanel.add(result);
        result.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(),
                        getSpacing())));
        result.setOpaque(true);
        MiscUtils.setCrossLookAndFeelBackground(result, new Color(178, 207, 230));
        result.setAlignmentX(0.5f);
        ItemListener enabledListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                result.setVisible(optionControl.isSelected());
            }
        };
        optionControl.addItemListener(enabledListener);
        // The listener ignores its event, so null is enough to apply the initial visibility.
        enabledListener.itemStateChanged(null);
        return result;
    }

    protected List<JPanel> createExclusiveChoicesPanels(JPanel parentPanel,
            final JComboBox<Object> choicesComboBox) {
        final JPanel cardPanel = createPanel();
        parentPanel.add(cardPanel);
        final CardLayout cardLayout = new ResizingCardLayout();
        cardPanel.setLayout(cardLayout);
        cardPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(new Color(242, 249,
                255), new Color(192, 228, 255)), new EmptyBorder(10, 10, 10, 10)));
        List<JPanel> result = new ArrayList<JPanel>();
        // One card is created per combo item, named by the item's toString. Those strings must be
        // distinct or cards replace each other. The returned list follows the combo's item order.
        for (int i = 0; i < choicesComboBox.getItemCount(); i++) {
            Object comboItem = choicesComboBox.getItemAt(i);
            JPanel subPanel = createGroupPanel("");
            subPanel.setBorder(null);
            cardPanel.add(subPanel, comboItem.toString());
            result.add(subPanel);
        }
        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object item = choicesComboBox.getSelectedItem();
                    cardLayout.show(cardPanel, item.toString());
                }
            }
        };
        choicesComboBox.addItemListener(itemListener);
        // A synthetic SELECTED event shows the card for the current selection, so a selected item
        // is expected here.
        itemListener.itemStateChanged(new ItemEvent(choicesComboBox, ItemEvent.ITEM_STATE_CHANGED,
                choicesComboBox.getSelectedItem(), ItemEvent.SELECTED));
        return result;
    }

    protected List<JPanel> createExclusiveChoicesPanels(JPanel parentPanel,
            final ButtonGroup choicesButtonGroup) {
        final JPanel cardPanel = createPanel();
        parentPanel.add(cardPanel);
        final CardLayout cardLayout = new ResizingCardLayout();
        cardPanel.setLayout(cardLayout);
        cardPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(new Color(242, 249,
                255), new Color(192, 228, 255)), new EmptyBorder(10, 10, 10, 10)));
        List<JPanel> result = new ArrayList<JPanel>();
        // Cards are named by button text, so texts in the group must be distinct. The returned
        // list follows the group's order.
        for (AbstractButton radioButton : Collections.list(choicesButtonGroup.getElements())) {
            JPanel subPanel = createGroupPanel("");
            subPanel.setBorder(null);
            cardPanel.add(subPanel, radioButton.getText());
            result.add(subPanel);
        }
        for (final AbstractButton radioButton : Collections.list(choicesButtonGroup.getElements())) {
            ActionListener radioButtonListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The card switch is deferred to a later event-queue turn rather than done
                    // inside the action event.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            cardLayout.show(cardPanel, radioButton.getText());
                        }
                    });
                }
            };
            radioButton.addActionListener(radioButtonListener);
            // Only the initially selected button's card is shown at creation. The listener ignores
            // its event, so null is enough.
            if (radioButton.isSelected()) {
                radioButtonListener.actionPerformed(null);
            }
        }
        return result;
    }

    protected JCheckBox createCheckBoxFieldControl(JPanel fieldsPanel, final String fieldId,
            String caption) {
        final JCheckBox checkBox = createCheckBox();
        checkBox.setText(caption);
        lockSize(checkBox, false, true);
        checkBox.setAlignmentX(0.5f);
        // Every state change, including one made by refresh through setSelected, is sent as a
        // change request.
        final ItemListener actionListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onFieldValueChangeRequest(fieldId, checkBox.isSelected());
            }
        };
        checkBox.addItemListener(actionListener);
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // The field value must be a non-null Boolean for this unboxing.
                boolean value = (Boolean) getOnlineConfigurationFieldValue(fieldId);
                // If the value differs from the box, this fires the item listener, which sends the
                // same value back as a change request.
                checkBox.setSelected(value);
            }
        };
        fieldsPanel.add(checkBox);
        onFieldControlRefreshRequest(fieldId, refresh);
        refresh.run();
        return checkBox;
    }

    /**
     * Left transparent so the background of the panel underneath, such as the optional panel's
     * color, shows through.
     */
    protected JCheckBox createCheckBox() {
        JCheckBox result = new BetterJCheckBox();
        result.setOpaque(false);
        return result;
    }

}
