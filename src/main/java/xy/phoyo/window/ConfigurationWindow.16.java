package xy.phoyo.window;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import xy.phoyo.Log;
import xy.phoyo.window.component.HyperlinkLabel;
import xy.phoyo.window.component.WrapLayout;

/**
 * Configuration dialog. cameraDeviceNames holds the full device names offered by the device
 * drop-down, and it is reread whenever that list is rebuilt.
 */
public class ConfigurationWindow extends xy.phoyo.window.AbstractDialog {

    protected List<String> cameraDeviceNames;

    /**
     * Camera settings page
     */
    protected class CameraPage extends AbstractPage {

        /**
         * Marks "no specific photo resolution". Its -1 width and height are what get stored when
         * it is chosen, and toString supplies its caption in the combo box.
         */
        protected final xy.phoyo.device.camera.FrameFormat FRAME_FORMAT_AUTO = new xy.phoyo.device.camera.FrameFormat(-1, -1) {

            @Override
            public String toString() {
                return xy.phoyo.translation.T.t("<auto>");
            }

        };

        protected JComboBox<Object> photoFormatControl;
        /**
         * Restart the camera when the user video format choice changes
         */
        protected boolean restartCameraOnFormatControlStateChange = true;

        /**
         * Update control content using given accessors
         */
        protected void updateFormatControl(JComboBox<Object> formatControl,
                xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>> allFormatsAccessor,
                xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> currentFormatAccessor, xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> defaultFormatAccessor, boolean forceDefault) {
            // Update supported formats list
            final List<xy.phoyo.device.camera.FrameFormat> allFormats = allFormatsAccessor.get();
            // Create resolution selector
            formatControl.setModel(new DefaultComboBoxModel<>(allFormats.toArray()));
            // Set current resolution into control
            int currentIndex = allFormats.indexOf(currentFormatAccessor.get());
            // forceDefault replaces even a format that is found in the list. If
            // defaultFormatAccessor is null, an unknown current format leaves the index at -1.
            if ((currentIndex == -1) || forceDefault) {
                // Current format not found or default forced: use the default format
                if (defaultFormatAccessor != null) {
                    currentIndex = allFormats.indexOf(defaultFormatAccessor.get());
                    // With an empty list the index stays -1.
                    if ((currentIndex == -1) && (allFormats.size() > 0)) {
                        // Default format not available, use the first one
                        currentIndex = 0;
                    }
                }
            }
            // An index of -1 clears the selection.
            formatControl.setSelectedIndex(currentIndex);
            // Writing the chosen entry back keeps the stored format in line with the control. For
            // example, a stored 800x600 that is absent from [1280x720, 640x480], with a default
            // that is also absent, is replaced by 1280x720. Nothing is written when the index is
            // -1.
            if (currentIndex != -1) {
                currentFormatAccessor.set(allFormats.get(currentIndex));
            }
        }

        /**
         * Schedule a camera restart after a video format change, if enabled
         */
        protected void afterVideoFormatControlUpdate() {
            if (!restartCameraOnFormatControlStateChange) {
                return;
            }
            // Restart needed to apply new resolution
            scheduleCameraRestart();
        }

        protected void createPhotoFormatControl(JPanel previewPanel) {
            // A photo format change only notifies the driver; the camera is not restarted.
            final Runnable updater = new Runnable() {

                @Override
                public void run() {
                    xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                }

            };
            photoFormatControl = createFormatControl(previewPanel, getAllPhotoFormatsAccessor(),
                    getCurrentPhotoFormatAccessor(), updater,
                    xy.phoyo.translation.T.t("Photo resolution"));
        }

        protected JComboBox<Object> videoFormatControl;

        protected void createVideoFormatControl(JPanel previewPanel) {
            // Unlike the photo updater, this one also restarts the camera unless
            // restartCameraOnFormatControlStateChange is false.
            final Runnable updater = new Runnable() {

                @Override
                public void run() {
                    xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                    afterVideoFormatControlUpdate();
                }

            };
            videoFormatControl = createFormatControl(previewPanel, getAllVideoFormatsAccessor(),
                    getCurrentVideoFormatAccessor(), updater,
                    xy.phoyo.translation.T.t("Video resolution"));
        }

        protected xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>> getAllVideoFormatsAccessor() {
            return new xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>>() {

                @Override
                public List<xy.phoyo.device.camera.FrameFormat> get() {
                    return xy.phoyo.util.ImageUtils.getSortedVideoFormats();
                }

            };
        }

        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getCurrentVideoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {
                // Identifiers are resolved once per accessor instance and shared by get and set.
                String widthFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.VideoConfiguration.class, "resolutionWidth");
                String heightFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.VideoConfiguration.class, "resolutionHeight");

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    return new xy.phoyo.device.camera.FrameFormat((Integer) getOnlineConfigurationFieldValue(widthFieldId),
                            (Integer) getOnlineConfigurationFieldValue(heightFieldId));
                }

                @Override
                public void set(xy.phoyo.device.camera.FrameFormat f) {
                    onFieldValueChangeRequest(widthFieldId, f.getWidth());
                    onFieldValueChangeRequest(heightFieldId, f.getHeight());
                }

            };
        }

        /**
         * Video choices come sorted from ImageUtils with no auto entry; the best available format
         * serves as the default.
         */
        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getDefaultVideoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    return xy.phoyo.util.ImageUtils.getBestAvailableVideoFormat();
                }
            };
        }

        protected xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>> getAllPhotoFormatsAccessor() {
            return new xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>>() {

                @Override
                public List<xy.phoyo.device.camera.FrameFormat> get() {
                    // The list is copied before appending, so the list returned by ImageUtils is
                    // never altered. The auto entry is always the last choice.
                    final List<xy.phoyo.device.camera.FrameFormat> result = new java.util.ArrayList<xy.phoyo.device.camera.FrameFormat>(xy.phoyo.util.ImageUtils.getSortedPhotoFormats());
                    result.add(FRAME_FORMAT_AUTO);
                    return result;
                }

            };
        }

        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getDefaultPhotoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    return FRAME_FORMAT_AUTO;
                }

            };
        }

        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getCurrentPhotoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {
                String specificResolutionFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration.class, "specificResolution");
                String widthFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration.class, "resolutionWidth");
                String heightFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration.class, "resolutionHeight");

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    if ((Boolean) getOnlineConfigurationFieldValue(specificResolutionFieldId)) {
                        return new xy.phoyo.device.camera.FrameFormat((Integer) getOnlineConfigurationFieldValue(widthFieldId),
                                (Integer) getOnlineConfigurationFieldValue(heightFieldId));
                    } else {
                        // This instance is the same one listed in the choices, so
                        // updateFormatControl finds it with indexOf.
                        return FRAME_FORMAT_AUTO;
                    }
                }

                @Override
                public void set(xy.phoyo.device.camera.FrameFormat f) {
                    // specificResolution is false only for the auto entry. Width and height are
                    // written in every case, so choosing auto stores -1 for both.
                    onFieldValueChangeRequest(specificResolutionFieldId, !FRAME_FORMAT_AUTO.equals(f));
                    onFieldValueChangeRequest(widthFieldId, f.getWidth());
                    onFieldValueChangeRequest(heightFieldId, f.getHeight());
                }

            };
        }

        protected JComboBox<Object> deviceListControl;
        protected boolean deviceListControlHandlerEnabled = true;

        /**
         * Two equal columns: device selection and detection on the left, digital camera driver
         * support on the right. Returns the group panel after adding it to parentPanel.
         */
        protected JPanel createCameraDeviceControls(JPanel parentPanel) {
            JPanel deviceGroupPanel = createGroupPanel(xy.phoyo.translation.T.t("Device"));
            parentPanel.add(deviceGroupPanel);
            deviceGroupPanel.setLayout(new GridLayout(1, 2));
            final JPanel leftPanel = createPanel();
            deviceGroupPanel.add(leftPanel);
            leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
            final JPanel deviceSelectionPanel = createPanel();
            leftPanel.add(deviceSelectionPanel);
            deviceSelectionPanel.setLayout(new BoxLayout(deviceSelectionPanel, BoxLayout.X_AXIS));
            createDeviceListControl(deviceSelectionPanel);
            createDeviceDetectionControl(deviceSelectionPanel);
            final JPanel rightPanel = createPanel();
            deviceGroupPanel.add(rightPanel);
            createDigitalCameraDriverSupportControl(rightPanel);
            return deviceGroupPanel;
        }

        protected void createDeviceDetectionControl(JPanel deviceGroupPanel) {
            final JButton detectButton = new JButton(xy.phoyo.translation.T.t("Detect"));
            deviceGroupPanel.add(detectButton);
            detectButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            detectButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    onDevicesDetectionRequest();
                }

            });
        }

        protected void onDevicesDetectionRequest() {
            // Progress runs from 10 to 100 against the maximum of 100 passed here.
            showBusyWhile(100, new xy.phoyo.util.Listener<ProgressMonitor>() {

                @Override
                public void handle(ProgressMonitor progress) {
                    progress.setProgress(10);

                    // The camera is stopped before device infos are reloaded. It is started again
                    // only after the new selection has been applied.
                    xy.phoyo.device.camera.Camera.get().stop();
                    progress.setProgress(20);

                    try {
                        // SwingUtilities.invokeAndWait throws if it is called on the event
                        // dispatch thread, so this listener must run on another thread. Each UI
                        // step runs on the event thread and is waited for, so the next step sees
                        // its result.
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                loadDeviceInfos(new xy.phoyo.util.Listener<Throwable>() {

                                    @Override
                                    public void handle(Throwable t) {
                                        xy.phoyo.error.ErrorManager.handleUncaughtException(t);
                                    }

                                });
                            }

                        });
                    } catch (Exception e) {
                        // InterruptedException and InvocationTargetException from invokeAndWait
                        // end the whole detection here. Errors reported by loadDeviceInfos go to
                        // its listener instead.
                        throw new xy.phoyo.error.UnexpectedError(e);
                    }
                    progress.setProgress(60);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                updateDeviceListControl();
                            }

                        });
                    } catch (Exception e) {
                        throw new xy.phoyo.error.UnexpectedError(e);
                    }

                    progress.setProgress(80);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                // Called explicitly because updateDeviceListControl rebuilds the
                                // model with the device handler disabled. The selection change
                                // caused by the rebuild therefore never reaches onDeviceChange.
                                onDeviceChange();
                            }

                        });
                    } catch (Exception e) {
                        throw new xy.phoyo.error.UnexpectedError(e);
                    }

                    progress.setProgress(90);
                    xy.phoyo.device.camera.Camera.get().start();
                    progress.setProgress(100);
                }

            });
        }

        protected void createDeviceListControl(JPanel deviceGroupPanel) {
            // Captions run parallel to cameraDeviceNames. The NOCam entry gets an empty caption
            // and every other entry gets null.
            final List<String> deviceCaptions = new java.util.ArrayList<String>();
            for (String name : cameraDeviceNames) {
                if (name.equals(xy.phoyo.device.camera.Camera.formatDeviceFullName(new xy.phoyo.device.camera.NOCamDriver(xy.phoyo.device.camera.Camera.get()), "No Device"))) {
                    // Empty for NOCam
                    deviceCaptions.add("");
                } else {
                    deviceCaptions.add(null);
                }
            }
            deviceListControl = createDropDownChoicesFieldControl(deviceGroupPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.class, "deviceFullName"),
                    "",
                    cameraDeviceNames,
                    deviceCaptions);
            deviceListControl.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // A combo box fires DESELECTED for the old item and SELECTED for the new one.
                    // Acting only on SELECTED handles each change once.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        try {
                            // Errors are logged rather than propagated, so onDeviceChange still
                            // runs after a failing settings update.
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                        } catch (Throwable t) {
                            Log.error(t);
                        }
                        // The flag gates only onDeviceChange. driverSettingsUpdated above runs for
                        // every selection, including those caused by a model rebuild.
                        if (!deviceListControlHandlerEnabled) {
                            return;
                        }
                        onDeviceChange();
                    }
                }

            });
        }

        protected void updateDeviceListControl() {
            // There is nothing to refresh until createDeviceListControl has built the control.
            if (deviceListControl == null) {
                return;
            }
            // Emptying and refilling the model fires selection events. While this flag is false
            // the listener still calls driverSettingsUpdated but skips onDeviceChange. The finally
            // block restores the flag even if the rebuild throws.
            deviceListControlHandlerEnabled = false;
            try {
                DefaultComboBoxModel<Object> model = (DefaultComboBoxModel<Object>) deviceListControl.getModel();
                model.removeAllElements();
                for (int i = 0; i < cameraDeviceNames.size(); i++) {
                    model.addElement(cameraDeviceNames.get(i));
                }
            } finally {
                deviceListControlHandlerEnabled = true;
            }
        }

        protected void createDigitalCameraDriverSupportControl(JPanel parentPanel) {
            JPanel group = createGroupPanel(xy.phoyo.translation.T.t("Digital cameras support (DSLR from Canon, Nikon, Sony, ...)"));
            parentPanel.add(group);
            final List<String> driverNames = new java.util.ArrayList<>();
            final List<String> driverCaptions = new java.util.ArrayList<>();
            driverNames.add("None");
            driverCaptions.add(xy.phoyo.translation.T.t("Disabled"));
            driverNames.add("WindowsExclusive");
            driverCaptions.add(xy.phoyo.translation.T.t("Enable exclusive mode (better performance)"));
            driverNames.add("WindowsUniversal");
            driverCaptions.add(xy.phoyo.translation.T.t("Enable universal mode (better compatibility)"));
            driverNames.add("Linux");
            driverCaptions.add(xy.phoyo.translation.T.t("Enabled"));
            driverNames.add("Macosx");
            driverCaptions.add(xy.phoyo.translation.T.t("Enabled"));
            // Handle ItemEvents on digitalCameraDriverControl only if this is set to true. The goal is to be able to disable
            // the handler while updating the digitalCameraDriverControl model.
            final boolean[] digitalCameraDriverControlEventsEnabled = new boolean[]{true};
            // driverNames and driverCaptions are parallel lists: the same index describes the same
            // choice.
            final JComboBox<Object> digitalCameraDriverControl = createDropDownChoicesFieldControl(group,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.class, "dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone"),
                    "",
                    driverNames,
                    driverCaptions
            );
            digitalCameraDriverControl.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // The flag is checked before the event state, so the item removals at the end
                    // of this method trigger nothing, even when they change the selection.
                    if (!digitalCameraDriverControlEventsEnabled[0]) {
                        return;
                    }
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                        onDeviceSupportChange();
                    }
                }

            });
            // The sub-panels follow the full driverNames order: 0 None, 1 WindowsExclusive, 2
            // WindowsUniversal, 3 Linux, 4 Macosx. The indices below rely on that order.
            List<JPanel> subPanels = createExclusiveChoicesPanels(group, digitalCameraDriverControl);

            JPanel disabledDriverPanel = subPanels.get(0);
            final JLabel dslrInfoLabel;
            disabledDriverPanel.add(dslrInfoLabel = createInformationLabel(xy.phoyo.translation.T.t("Select a mode")));
            dslrInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);

            JPanel winExclusiveDriverPanel = subPanels.get(1);
            winExclusiveDriverPanel.setLayout(new WrapLayout());
            final JButton libUsbInstallButton;
            libUsbInstallButton = createButton(xy.phoyo.translation.T.t("Install a bridge..."));
            winExclusiveDriverPanel.add(libUsbInstallButton);
            libUsbInstallButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    final xy.phoyo.device.camera.WindowsExclusiveDSLRDriver libUsbBasedDriver = new xy.phoyo.device.camera.WindowsExclusiveDSLRDriver(xy.phoyo.device.camera.Camera.get());
                    // The camera is restarted only if the installer reports success and the
                    // configured device uses this driver.
                    if (libUsbBasedDriver.openLibUSBInstaller() && libUsbBasedDriver.getName().equals(xy.phoyo.device.camera.Camera.extractDriverName(xy.phoyo.TheConfiguration.CameraConfiguration.deviceFullName))) {
                        xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                        scheduleCameraRestart();
                    }
                }

            });
            final HyperlinkLabel libUsbUninstallInfoLabel;
            winExclusiveDriverPanel.add(libUsbUninstallInfoLabel = createHyperlinkLabel(xy.phoyo.translation.T.t("How to uninstall a bridge?"),
                    "http://www.camera-app.example/how-to-uninstall-lib-usb-driver"));
            libUsbUninstallInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            createCheckBoxFieldControl(winExclusiveDriverPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.WindowsExclusiveDSLRDriverConfiguration.class, "simulatedCaptureForced"),
                    xy.phoyo.translation.T.t("Optimize photo capture")).
                    addItemListener(new ItemListener() {

                        // There is no state check: checking and unchecking both change the setting
                        // and restart the camera.
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                            scheduleCameraRestart();
                        }

                    });

            JPanel winUniversalDriverPanel = subPanels.get(2);
            winUniversalDriverPanel.setLayout(new WrapLayout());
            final HyperlinkLabel dotnetRequirementlabel;
            winUniversalDriverPanel.add(dotnetRequirementlabel = createHyperlinkLabel(xy.phoyo.translation.T.t("Install The .NET Framework 4"),
                    "http://www.camera-app.example/dotnet-download"));
            dotnetRequirementlabel.setHorizontalAlignment(SwingConstants.CENTER);

            JPanel linuxDriverPanel = subPanels.get(3);
            final JLabel dslrInfoLabel1 = createInformationLabel(xy.phoyo.translation.T.t("The device must not be locked by another software"));
            linuxDriverPanel.add(dslrInfoLabel1);
            dslrInfoLabel1.setHorizontalAlignment(SwingConstants.CENTER);
            createCheckBoxFieldControl(linuxDriverPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.LinuxDSLRDriverConfiguration.class, "simulatedCaptureForced"),
                    xy.phoyo.translation.T.t("Optimize photo capture")).
                    addItemListener(new ItemListener() {

                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                            scheduleCameraRestart();
                        }

                    });

            JPanel macosDriverPanel = subPanels.get(4);
            createCheckBoxFieldControl(macosDriverPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.MacosxDSLRDriverConfiguration.class, "simulatedCaptureForced"),
                    xy.phoyo.translation.T.t("Optimize photo capture")).
                    addItemListener(new ItemListener() {

                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                            scheduleCameraRestart();
                        }

                    });

            // Remove unsupported choices
            digitalCameraDriverControlEventsEnabled[0] = false;
            // Items are removed by value, so these strings must match the entries in driverNames.
            // Events are off here, so removing the selected item neither notifies the driver nor
            // calls onDeviceSupportChange.
            if (xy.phoyo.device.camera.WindowsUniversalDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("WindowsUniversal");
            }
            if (xy.phoyo.device.camera.WindowsExclusiveDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("WindowsExclusive");
            }
            if (xy.phoyo.device.camera.LinuxDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("Linux");
            }
            if (xy.phoyo.device.camera.MacosxDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("Macosx");
            }
            digitalCameraDriverControlEventsEnabled[0] = true;
        }

    }

}
