package xy.phoyo.window;
import static xy.phoyo.TheConfiguration.getFieldIdentifier;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.ScreensConfiguration;
import xy.phoyo.TheConfiguration.SystemConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.FrameFormat;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.util.UpdateProcess;
import xy.phoyo.window.component.ImagePanel;

@SuppressWarnings("serial")
public class ConfigurationWindow extends AbstractDialog {

  /**
   * Holds the field value as a String. setControlValue throws ClassCastException for any other
   * non-null type. Editors that change the value should update value and then notify
   * changeListener.
   */
  protected static abstract class AbstractCustomFieldDescriptor {
    protected String value;
    protected ChangeListener changeListener;

    protected abstract Component getComponent();

    public void setControlValue(Object value) {
      this.value = (String) value;
    }

    public void setChangeListener(ChangeListener changeListener) {
      this.changeListener = changeListener;
    }

    public Object getControlValue() {
      return value;
    }
  }
  
  protected class TextualMessagesPage extends AbstractPage {

    @Override
    public String getTitle() {
      return T.t("Text");
    }
    
    @Override
    public void fill(JPanel fieldsPanel) {
      fieldsPanel.add(createInformationLabel(T.t("Change the following font settings if some characters are not correctly displayed by the default fonts")));
      List<String> fontNames = new ArrayList<String>();
      List<String> fontCaptions = new ArrayList<String>();
      // The empty name comes first and means default fonts. fontNames and fontCaptions must stay
      // index-aligned.
      fontNames.add("");
      fontCaptions.add(T.t("<Use default fonts>"));
      for (String fontName: TextUtils.getFontNames()) {
        fontNames.add(fontName);
        fontCaptions.add(MessageFormat.format(T.t("Use this font family: {0}"), fontName));
      }
      final JComboBox<Object> fieldControl = createDropDownChoicesFieldControl(fieldsPanel, getFieldIdentifier(SystemConfiguration.class, "globalFontName"), T.t("Font settings"), fontNames, fontCaptions);
      fieldControl.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
          // The font choice takes effect right away. Cancelling the dialog keeps it applied but
          // does not reload the windows.
          Main.applyLookAndFeelConfiguration();
          int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this, T.t("Reload the windows with the selected font settings?"), ConfigurationWindow.this.getTitle(), JOptionPane.OK_CANCEL_OPTION);
          // In JOptionPane, OK_OPTION and YES_OPTION have the same value, so this test matches the
          // OK button.
          if (status != JOptionPane.YES_OPTION) {
            return;
          }
          // Reloading is deferred until this listener has returned, because the reload rebuilds
          // the windows that own this combo box.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              reloadWindows();
            }
          });
        }
      });
      fieldsPanel.add(createInformationLabel(T.t("Modify/translate the textual messages displayed during a session")));
      createCustomFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "overridenMessages"), new AbstractCustomFieldDescriptor() {
        protected JPanel panel = createPanel();
        
        @Override
        public Component getComponent() {
          return panel;
        }

        @Override
        public void setControlValue(Object onlineConfigurationFieldValue) {
          // The superclass stores the value first, because loading reads it from this.value.
          super.setControlValue(onlineConfigurationFieldValue);
          final Properties overriddenMessages = new Properties();
          try {
            // A null value makes the StringReader constructor throw NullPointerException, so the
            // field must hold at least an empty string before this is called.
            overriddenMessages.load(new StringReader(this.value));
          } catch (IOException e) {
            // Reading from an in-memory StringReader that is still open does not throw
            // IOException, so reaching this line is treated as impossible.
            throw new AssertionError(e);
          }
          // Calling this again rebuilds the rows instead of appending a second copy.
          panel.removeAll();
          panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
          JPanel header = createPanel();
          panel.add(header);
          header.setLayout(new GridLayout(1, 2));
          // Caps the header height so the vertical BoxLayout does not stretch it to fill the
          // panel.
          header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
          header.setBorder(BorderFactory.createRaisedBevelBorder());
          header.add(createLabel(T.t("Default messages")));
          header.add(createLabel(T.t("Alternative messages")));
          List<String> translatedMessages = new ArrayList<String>();
          for (String msg: getOverridableMessages()) {
            translatedMessages.add(T.t(msg));
          }
          // The sort ignores case by comparing lowercased copies in the default locale.
          Collections.sort(translatedMessages, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
              return s1.toLowerCase().compareTo(s2.toLowerCase());
            }
          });
          for (final String translatedMsg: translatedMessages) {
            JPanel row = createPanel();
            panel.add(row);
            row.setLayout(new GridLayout(1, 2));
            // Each message row asks for a height of 100 pixels. Its width is left to the layout.
            row.setPreferredSize(new Dimension(-1, 100));
            JTextArea defaultMsgControl = new JTextArea();
            defaultMsgControl.setText(translatedMsg);
            defaultMsgControl.setEnabled(false);
            defaultMsgControl.setLineWrap(false);
            row.add(new JScrollPane(defaultMsgControl));
            final JTextArea overrideControl = new JTextArea();
            // Overrides are keyed by the translated text, not the source message. If the active
            // translation changes, earlier keys no longer match and those rows show the default
            // text again.
            String override = overriddenMessages.getProperty(translatedMsg);
            if (override == null) {
              override = translatedMsg;
            }
            overrideControl.setText(override);
            overrideControl.getDocument().addDocumentListener(new DocumentListener() {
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
              protected void stateChanged() {
                // Text equal to the default is removed rather than stored, so the saved value only
                // lists messages that really differ.
                if (translatedMsg.equals(overrideControl.getText())) {
                  overriddenMessages.remove(translatedMsg);
                } else {
                  overriddenMessages.put(translatedMsg, overrideControl.getText());
                }
                StringWriter stringWriter = new StringWriter();
                try {
                  overriddenMessages.store(stringWriter, null);
                } catch (IOException e) {
                  throw new AssertionError(e);
                }
                value = stringWriter.toString();
                // The change listener must be set before the user edits any text, or this throws
                // NullPointerException. The event passed is always null.
                changeListener.stateChanged(null);
              }
              
            });
            overrideControl.setLineWrap(false);
            row.add(new JScrollPane(overrideControl));
          }
        }
      });
    }
    
    protected List<String> getOverridableMessages() {
      // Returns a copy, so callers may modify the list without touching
      // T.OVERRIDABLE_TRANSLATIONS.
      List<String> result = new ArrayList<String>(T.OVERRIDABLE_TRANSLATIONS);
      return result;
    }
    
  }
  
  protected class CameraPage extends AbstractPage {

    /**
     * A -1 by -1 format that is shown as "<auto>" in the format lists.
     */
    protected final FrameFormat FRAME_FORMAT_AUTO = new FrameFormat(-1, -1) {
      @Override
      public String toString() {
        return T.t("<auto>");
      }
    };
    
    protected JComboBox<Object> deviceListControl;
    protected boolean deviceListControlHandlerEnabled = true;
    protected ImagePanel photoPanel;
    protected BufferedImage uncorrectedPhoto;
    protected JComboBox<Object> photoFormatControl;
    protected JComboBox<Object> videoFormatControl;
    protected boolean restartCameraOnFormatControlStateChange = true;
    protected UpdateProcess photoImageUpdate = new UpdateProcess() {
      @Override
      protected void run() {
        MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
        try {
          BufferedImage toDraw;
          try {
            // With no picture taken yet, the not-found image is scaled to the photo format so the
            // preview has the same size a real photo would have.
            if (uncorrectedPhoto == null) {
              toDraw = ImageUtils.getBufferedImage(TheConstants.notFoundImage);
              FrameFormat photoFormat = Camera.get().getPhotoFormat();
              toDraw = ImageUtils.getBufferedImage(toDraw.getScaledInstance(photoFormat.getWidth(), photoFormat.getHeight(), Image.SCALE_FAST));
            } else {
              // The correction works on a copy so that uncorrectedPhoto stays raw for the next
              // update.
              toDraw = ImageUtils.copy(uncorrectedPhoto);
              toDraw = Camera.get().correctPhoto(toDraw);
              AbstractFilter videoFilter = Camera.get().getDisplayFilter();
              if (videoFilter != null) {
                toDraw = ImageUtils.filter(toDraw, videoFilter);
              }
            }
          } catch (NullPointerException e) {
            Log.error(e);
            return;
          }
          final BufferedImage finalImageToDraw = toDraw;
          // The finished image reaches the panel only through the Swing event thread.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              if (photoPanel == null) { // the page may have been emptied in the meantime
                return;
              }
              photoPanel.setImage(finalImageToDraw);              
            }
          });
        } finally {
          MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
        }
      }
    };
    protected boolean deviceDetectionConfirmDialogShown = false;
    
    @Override
    public String getTitle() {
      return T.t("Camera");
    }

    @Override
    public boolean usesCamera() {
      return true;
    }

    @Override
    public void fill(JPanel fieldsPanel) {
      createCameraDeviceControls(fieldsPanel);
      createFormatControls(fieldsPanel);
      createLightingControls(fieldsPanel);
      createVideoControls(fieldsPanel);
      createPhotoControls(fieldsPanel);
    }
    
    @Override
    public void empty(JPanel fieldsPanel) {
      // References are cleared so that an update still pending sees a null photoPanel and skips
      // drawing into a page that is gone.
      super.empty(fieldsPanel);
      deviceListControl = null;
      photoFormatControl = null;
      videoFormatControl = null;
      photoPanel = null;
      uncorrectedPhoto = null;
    }
    
    protected void createLightingControls(JPanel parentPanel) {
      JPanel lightingCorrectionGroupPanel = createGroupPanel("");
      parentPanel.add(lightingCorrectionGroupPanel);
      lightingCorrectionGroupPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      ChangeListener driverRefresher = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          Camera.get().driverSettingsUpdated();
        }
      };
      // The compensation range is -100 to 100. Every change tells the camera to reread its driver
      // settings.
      createSliderFieldControl(lightingCorrectionGroupPanel, getFieldIdentifier(CameraConfiguration.class, "brightnessCompensation"), T.t("Brightness"), -100, 100).addChangeListener(driverRefresher);
      createSliderFieldControl(lightingCorrectionGroupPanel, getFieldIdentifier(CameraConfiguration.class, "contrastCompensation"), T.t("Contrast"), -100, 100).addChangeListener(driverRefresher);
    }

    protected void createFormatControls(JPanel parentPanel) {
      JPanel formatGroupPanel = createPanel();
      parentPanel.add(formatGroupPanel);
      formatGroupPanel.setLayout(new BoxLayout(formatGroupPanel, BoxLayout.X_AXIS));
      
      JPanel videoFormatGroupPanel = createPanel();
      videoFormatGroupPanel.setBorder(BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(), getSpacing()));
      formatGroupPanel.add(videoFormatGroupPanel);
      createVideoFormatControl(videoFormatGroupPanel);
      
      JPanel photoFormatGroupPanel = createPanel();
      photoFormatGroupPanel.setBorder(BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(), getSpacing()));
      formatGroupPanel.add(photoFormatGroupPanel);
      createPhotoFormatControl(photoFormatGroupPanel);
    }

    protected void createPhotoControls(JPanel fieldsPanel) {
      JPanel photoGroupPanel = createGroupPanel(T.t("Photograph"));
      fieldsPanel.add(photoGroupPanel);
      final JCheckBox specificInputCorrectionEnabledControl = createCheckBoxFieldControl(photoGroupPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "specificInputCorrection"), T.t("Custom correction filters"));
      specificInputCorrectionEnabledControl.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          photoImageUpdate.schedule();
        }
      });
      JPanel specificInputCorrectionPanel = createOptionalPanel(photoGroupPanel, specificInputCorrectionEnabledControl);
      createImageFiltersFieldControl(specificInputCorrectionPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "inputCorrectionFilters"), T.t("Correction filters")).add(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          photoImageUpdate.schedule();
        }
      });
      createCheckBoxFieldControl(photoGroupPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "autoMatchVideoAspectRatio"), T.t("Auto-match with video format ratio")).addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          photoImageUpdate.schedule();
        }
      });
      // The smoothing level ranges from 0 to 10. Every change redraws the photo preview.
      createSliderFieldControl(photoGroupPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "smoothingLevel"), T.t("Smoothing level"), 0, 10).addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          photoImageUpdate.schedule();
        }
      });
      createCameraPhotoPanel(photoGroupPanel);
    }

    protected void createVideoControls(JPanel fieldsPanel) {
      JPanel videoGroupPanel = createGroupPanel(T.t("Video"));
      fieldsPanel.add(videoGroupPanel);
      createImageFiltersFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.VideoConfiguration.class, "inputCorrectionFilters"), T.t("Correction filters"));
      createCheckBoxFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.class, "horizontalFlip"), T.t("Flip horizontally"));
      createCheckBoxFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.class, "verticalFlip"), T.t("Flip vertically"));
      createCheckBoxFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.VideoConfiguration.class, "imageSmoothnessImproved"), T.t("Smooth the image (slower)"));
      createCameraVideoPanel(videoGroupPanel, AbstractFilter.NULL_FILTER);
    }
    
    protected void createCameraPhotoPanel(JPanel parentPanel) {
      photoPanel = createImagePanel();
      parentPanel.add(photoPanel);
      MiscUtils.fillBoxLayout(photoPanel);
      photoPanel.setPreservingRatio(true);
      JButton shootButton = createButton(T.t("Take picture"));
      shootButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          takePicture();
        }
      }
      );
      parentPanel.add(shootButton);
      // The display filter is cleared, so the photo preview shows only the corrections until a
      // filter is set again.
      Camera.get().setDisplayFilter(null);
      photoImageUpdate.schedule();
    }

    protected void takePicture() {
      // The raw frame is kept uncorrected so the preview update can apply the current correction
      // settings to it again each time a setting changes.
      Camera.get().withoutInputCorrection(new Runnable() {
        @Override
        public void run() {
          uncorrectedPhoto = ImageUtils.takePicture(ConfigurationWindow.this);
        }
      });
      photoImageUpdate.schedule();
    }

    protected JComboBox<Object> createFormatControl(JPanel previewPanel, final Accessor<List<FrameFormat>> allFormatsAccesor, final Accessor<FrameFormat> currentFormatAccessor, final Runnable updater, String caption) {
      final JComboBox<Object> formatControl = createComboBox();
      addFieldLabel(caption, previewPanel);
      // The list is filled before the listener is attached, so the initial selection does not call
      // the updater.
      updateFormatControl(formatControl, allFormatsAccesor, currentFormatAccessor, null, false);
      formatControl.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Changing the selection fires both DESELECTED and SELECTED events. Acting only on
          // SELECTED runs the updater once per change.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            FrameFormat selectedFormat =(FrameFormat) formatControl.getSelectedItem();
            currentFormatAccessor.set(selectedFormat);
            updater.run();
          }
        }
      });
      previewPanel.add(formatControl);
      return formatControl;
    }
    
  }

}
