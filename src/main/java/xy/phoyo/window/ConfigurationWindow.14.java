package xy.phoyo.window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.UpdateManager;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.feature.PostImageProcessing;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.component.EffectCategoryEditorPanel;
import xy.phoyo.window.component.crud.AbstractCrudItem;

@SuppressWarnings("serial")
public class ConfigurationWindow extends AbstractDialog {

	/**
	 * Identifies what was modified while this window was visible
	 */
	protected Set<String> modified = new HashSet<String>();

	protected class BasicSettingsPage extends AbstractPage {
		protected BasicSettingsPage() {
			super();
		}

		/**
		 * These are the sub-pages realized by the last fill; empty disposes them and clears the
		 * list.
		 */
		protected List<AbstractPage> subPages = new ArrayList<ConfigurationWindow.AbstractPage>();

		public String getTitle() {
			return T.t("Options");
		}

		protected AbstractPage asSubPage(AbstractPage page) {
			subPages.add(page);
			return page;
		}

		/**
		 * This builds a condensed page out of the full pages. Each anonymous subclass overrides
		 * only what it shows, and a no-op createOtherFieldsPanel keeps just the enable checkbox.
		 * Controls appear in the order they are realized here.
		 */
		public void fill(final JPanel fieldsPanel) {
			asSubPage(new GeneralSettingsPage() {
				public void fill(final JPanel fieldsPanel) {
					super.createLanguageField(fieldsPanel);
				}
			}).realize(fieldsPanel);

			// The group panel is added to fieldsPanel before the sub-page is realized into it.
			// Everything realized into the group appears under its title.
			JPanel cameraGroupPanel = ConfigurationWindow.this.createGroupPanel(T.t("Camera"));
			fieldsPanel.add(cameraGroupPanel);
			asSubPage(new CameraPage() {
				public void fill(final JPanel fieldsPanel) {
					super.createCameraDeviceControls(fieldsPanel).setBorder(null);
					super.createFormatControls(fieldsPanel);
				}

				protected void onDeviceChange() {
					// The new device is checked before both format lists are refreshed, so the
					// choices come from the device just selected.
					Camera.get().getDriver().checkNewDevice();
					updateFormatControl(videoFormatControl, getAllVideoFormatsAccessor(),
							getCurrentVideoFormatAccessor(), getDefaultVideoFormatAccessor(), true);
					updateFormatControl(photoFormatControl, getAllPhotoFormatsAccessor(),
							getCurrentPhotoFormatAccessor(), getDefaultPhotoFormatAccessor(), true);
				}

				protected void afterVideoFormatControlUpdate() {
					// nothing to do after the video format update
				}
			}).realize(cameraGroupPanel);

			JPanel formatGroupPanel = ConfigurationWindow.this.createGroupPanel(T.t("Types of photographs"));
			fieldsPanel.add(formatGroupPanel);
			asSubPage(new RawFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new CollageFormatPage() {
				public void createOtherFieldControls(JPanel fieldsPanel) {
					super.createTemplateNameFieldControls(fieldsPanel);
					super.createTemplateTextFieldControl(fieldsPanel);
				}

				protected void createLayoutEditionControls(JPanel fieldsPanel, JComboBox<Object> templateChoiceControl,
						List<String> templateNames) {
					// no layout edition controls
				}

				protected void updatePrintPreview() {
					// no print preview
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new MontageFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new DecorFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new SimpleVideoFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new VideoLoopFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new IdentityFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);

			JPanel mediaGroupPanel = ConfigurationWindow.this.createGroupPanel(T.t("How to retrieve the pictures"));
			fieldsPanel.add(mediaGroupPanel);
			asSubPage(new FileTransferPage() {
				public void createOtherFieldControls(JPanel fieldsPanel) {
					super.createTargetDirectoryControl(fieldsPanel);
				}
			}).realize(mediaGroupPanel);
			asSubPage(new PrintingPage() {
				public void createOtherFieldControls(JPanel fieldsPanel) {
					super.createDeviceNameControl(fieldsPanel);
				}
			}).realize(mediaGroupPanel);
			asSubPage(new EmailPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}
			}).realize(mediaGroupPanel);
			asSubPage(new QRCodePage() {
				protected void createOtherFieldControls(JPanel fieldsPanel) {
					super.createHostingServicesControls(fieldsPanel);
				}
			}).realize(mediaGroupPanel);

			asSubPage(new EffectsPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}
			}).realize(fieldsPanel);

			asSubPage(new AppearancePage() {
				public void fill(JPanel fieldsPanel) {
					super.addFullScrennControls(fieldsPanel);
				}
			}).realize(fieldsPanel);

			asSubPage(new VocalAssistancePage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}
			}).realize(fieldsPanel);

			asSubPage(new GeneralSettingsPage() {
				public void fill(JPanel fieldsPanel) {
					super.createUsageTrackingField(fieldsPanel);
					super.createSuggestionButton(fieldsPanel);
				}
			}).realize(fieldsPanel);
		}

		@Override
		public void empty(JPanel fieldsPanel) {
			// Each fill registers a new set of sub-pages. They must be disposed and forgotten
			// before the panel is emptied, or a later refill would dispose stale pages as well.
			for (AbstractPage subPage : subPages) {
				subPage.dispose(fieldsPanel);
			}
			subPages.clear();
			super.empty(fieldsPanel);
		}
	}

	protected class GeneralSettingsPage extends AbstractPage {
		protected GeneralSettingsPage() {
			super();
		}

		public String getTitle() {
			return T.t("General");
		}

		public void fill(JPanel fieldsPanel) {
			createLanguageField(fieldsPanel);
			createUsageTrackingField(fieldsPanel);
			// The update notification checkbox is offered only when the update manager is not
			// disabled.
			if (!UpdateManager.DISABLED) {
				createUpdateNotificationField(fieldsPanel);
			}
			createSuggestionButton(fieldsPanel);
		}

		protected void createUsageTrackingField(JPanel fieldsPanel) {
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class,
					"usageTrackingEnabled"), T.t("Enable usage tracking"));
		}

		protected void createUpdateNotificationField(JPanel fieldsPanel) {
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class,
					"updateNotificationsEnabled"), T.t("Enable update notifications"));
		}

		protected void createSuggestionButton(JPanel fieldsPanel) {
			final JButton sendSuggestionButton = ConfigurationWindow.this.createButton(T.t("Send a Suggestion"));
			fieldsPanel.add(sendSuggestionButton);
			sendSuggestionButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					UserSuggestionDialog.show(sendSuggestionButton);
				}
			});
		}

		protected void createLanguageField(JPanel fieldsPanel) {
			List<String> languages = new ArrayList<String>();
			List<String> languageCaptions = new ArrayList<String>();
			for (Locale locale : T.SUPPORTED_LOCALES) {
				// Values and captions are parallel lists, so entry i of one matches entry i of the
				// other. The stored value is the locale string, such as "fr" or "fr_FR".
				languages.add(locale.toString());
				String caption = locale.getDisplayLanguage(locale);
				// capitalize the language name
				caption = caption.substring(0, 1).toUpperCase() + caption.substring(1);
				languageCaptions.add(caption);
			}
			ConfigurationWindow.this.createDropDownChoicesFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class, "language"),
					T.t("Language"), languages, languageCaptions).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The locale is applied before the prompt and whatever the answer. Cancelling
					// only skips reloading the windows.
					Main.applyConfigurationLocale();
					int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this,
							T.t("Reload the windows with the selected translation?"),
							ConfigurationWindow.this.getTitle(), JOptionPane.OK_CANCEL_OPTION);
					if (status != JOptionPane.OK_OPTION) {
						return;
					}
					// The reload is deferred until this listener has returned, so the windows are
					// not rebuilt while the combo box event is still being dispatched.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ConfigurationWindow.this.reloadWindows();
						}
					});
				}
			});
		}
	}

	protected class SystemPage extends AbstractPage {
		protected SystemPage() {
			super();
		}

		public String getTitle() {
			return T.t("System");
		}

		public void fill(JPanel fieldsPanel) {
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.ExecutionWindowConfiguration.class,
					"beginExecutionOnStartup"), T.t("Begin a session on the program startup"));
			// The standby settings are shown only when active power management is allowed.
			if (TheConfiguration.SystemConfiguration.allowActivePowerManagement) {
				JPanel standbyGroup = ConfigurationWindow.this.createGroupPanel(T.t("Standby when idle"));
				fieldsPanel.add(standbyGroup);
				JCheckBox enableStanbyField = ConfigurationWindow.this.createCheckBoxFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class, "stanbyOnIdle"),
						T.t("Enable"));
				// From here on, standbyGroup is the optional panel tied to the Enable checkbox, so
				// the delay, command and wakeup fields depend on it.
				standbyGroup = ConfigurationWindow.this.createOptionalPanel(standbyGroup, enableStanbyField);
				ConfigurationWindow.this.createSpinnerFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class,
						"stanbyOnIdleDelaySeconds"), T.t("Stand-by when inactive for (seconds)"),
						new SpinnerNumberModel(10, 10, 1000, 1));
				ConfigurationWindow.this.createSystemCommandFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class,
						"standByCommand"), T.t("System standby command"));
				ConfigurationWindow.this.createCheckBoxFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class,
						"startSessionAfterStandby"), T.t("Start a session on wakeup"));
			}
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.LoggingConfiguration.class, "verbose"),
					T.t("Verbose logs"));
			final JButton clearImagecacheButton = ConfigurationWindow.this.createButton(T.t("Clear the image cache"));
			fieldsPanel.add(clearImagecacheButton);
			clearImagecacheButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ImageCache.PHOYO_INSTANCE.clear();
					// After clearing, the cache is empty, so the button is disabled until the page
					// is shown again.
					clearImagecacheButton.setEnabled(false);
				}
			});
			// This runs each time the page is displayed, so the button is enabled only while the
			// cache holds entries.
			ConfigurationWindow.this.onPageDisplay(fieldsPanel, new Runnable() {
				public void run() {
					clearImagecacheButton.setEnabled(ImageCache.PHOYO_INSTANCE.getSize() > 0);
				}
			});
			createStatusReportButton(fieldsPanel);
		}

		protected void createStatusReportButton(JPanel fieldsPanel) {
			final JButton sendStatusReportButton = ConfigurationWindow.this
					.createButton(T.t("Send the system status report"));
			fieldsPanel.add(sendStatusReportButton);
			sendStatusReportButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemStatusReportDialog.show(sendStatusReportButton);
				}
			});
		}
	}

	protected class EffectsPage extends AbstractPage {
		protected EffectsPage() {
			super();
		}

		public String getTitle() {
			return T.t("Effects");
		}

		public void fill(JPanel fieldsPanel) {
			JCheckBox enabledControl = ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.ImageProcessingConfiguration.class,
					"postProcessingEffectsEnabled"), T.t("Enable post-processing effects"));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
		}

		protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
			// The parameter is replaced so that every further control lands in the optional panel
			// tied to the enable checkbox. A no-op override of this method drops all of those
			// controls.
			fieldsPanel = ConfigurationWindow.this.createOptionalPanel(fieldsPanel, enabledControl);
			createOtherFieldControls(fieldsPanel);
		}

		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createEffectListControl(fieldsPanel);
		}

		protected void createEffectListControl(JPanel fieldsPanel) {
			// This feature instance is built only to reach its CRUD model. It is given
			// ProductExecutionFeature.NULL rather than a real execution feature.
			PostImageProcessing effectsFeature = new PostImageProcessing(ProductExecutionFeature.NULL);
			EffectCategoryEditorPanel effectsPanel = new EffectCategoryEditorPanel(effectsFeature.getCrudModel(),
					T.t("List")) {
				public void beforeItemUpdate(AbstractCrudItem item) {
					super.beforeItemUpdate(item);
					// The visibility check records only changes made while the window is shown, as
					// the modified set's own comment requires. Edits fired while the panel is
					// built or connected to the model are not counted as user modifications.
					if (ConfigurationWindow.this.isVisible()) {
						// The item's string form is the key recorded for an item-level
						// modification.
						ConfigurationWindow.this.modified.add(item.toString());
						// Item edits also bring the templates directory into the configuration
						// files transaction, so that directory is covered along with the
						// configuration files.
						TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
					}
				}

				// List-level changes such as adding, removing or reordering are keyed by the page
				// title rather than by an item. Since the set drops duplicates, repeated changes
				// leave one entry.
				protected void beforeListStateChangeAction() {
					super.beforeListStateChangeAction();
					if (ConfigurationWindow.this.isVisible()) {
						ConfigurationWindow.this.modified.add(EffectsPage.this.getTitle());
						TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
					}
				}
			};
			effectsPanel.setBorder(BorderFactory.createLoweredSoftBevelBorder());
			fieldsPanel.add(effectsPanel);
			effectsPanel.connectToModel();
		}
	}

	protected class VocalAssistancePage extends AbstractPage {
		protected VocalAssistancePage() {
			super();
		}

		public String getTitle() {
			return T.t("Voice");
		}

		public void fill(JPanel fieldsPanel) {
			JCheckBox enabledControl = ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.AudioConfiguration.class,
					"vocalAssistanceEnabled"), T.t("Enable vocal assistance"));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
		}

		protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
			// As on the effects page, the remaining voice controls go into the optional panel
			// driven by the enable checkbox.
			fieldsPanel = ConfigurationWindow.this.createOptionalPanel(fieldsPanel, enabledControl);
			createOtherFieldControls(fieldsPanel);
		}

		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createMaximumRepetitionsFieldControl(fieldsPanel);
			createSoundModificationFieldControls(fieldsPanel);
		}

		protected void createSoundModificationFieldControls(JPanel fieldsPanel) {
			fieldsPanel.add(ConfigurationWindow.this.createInformationLabel(T.t("Modify/translate the vocal messages")));
			for (Map.Entry<String, String> entry : SoundCache.getLocalizedSpeechTextByNonLocalizedFilePath()
					.entrySet()) {
				String filePath = entry.getKey();
				// Map keys are non-localized paths. The chooser is given the localized path
				// instead, while the speech text stays the map value.
				filePath = SoundCache.getLocalizedFilePath(filePath);
				String speechText = entry.getValue();
				// This blank label separates consecutive sound choosers.
				fieldsPanel.add(ConfigurationWindow.this.createLabel(" "));
				ConfigurationWindow.this.createSoundChooser(fieldsPanel, filePath, speechText);
			}
		}

		protected void createMaximumRepetitionsFieldControl(JPanel fieldsPanel) {
			ConfigurationWindow.this.createSpinnerFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class,
					"speechDefaultLoopIterationCount"),
					T.t("Maximum number of vocal repetitions before cancelling a session"),
					new SpinnerNumberModel(1, 1, 10, 1));
		}
	}
}
