package xy.phoyo.window;

import com.github.scribejava.core.model.OAuth1RequestToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.media.QRCodeMedia;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.util.GoogleDriveHelper;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.TumblrHelper;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.ImagePanel;

/**
 * Dialog holding the configuration pages, including QR code hosting and face framing.
 */
public class ConfigurationWindow extends AbstractDialog {

	/**
	 * Page for the QR code media: hosting service choice, per-service settings, a live upload test
	 * and copy-settings controls.
	 */
	protected class QRCodePage extends AbstractMediaPage {

		protected QRCodePage() {
			super();
		}

		@Override
		protected Class<?> getMediaConfigurationClass() {
			return TheConfiguration.QrcodeMediaConfiguration.class;
		}

		@Override
		public String getTitle() {
			return QRCodeMedia.getKind();
		}

		@Override
		protected void createOtherFieldControls(JPanel fieldsPanel) {
			// Hosting services choice
			createHostingServicesControls(fieldsPanel);

			// Test
			JButton testButton = createButton(xy.phoyo.translation.T.t("Test"));
			fieldsPanel.add(testButton);
			testButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs the upload on its own thread so the listener returns at once and the
					// window stays responsive while the sample picture is uploaded.
					new Thread(QRCodeMedia.class.getSimpleName() + " Hosting Service Tester") {
						@Override
						public void run() {
							String initialButtonText = testButton.getText();
							testButton.setText(xy.phoyo.translation.T.t("Uploading the picture..."));
							testButton.setEnabled(false);
							String publishedImageURL;
							// The finally block restores the button label and re-enables it even
							// when the upload throws. The QR code dialog below is reached only
							// when the upload succeeds.
							try {
								// Uploads a sample face-cropped picture so the chosen hosting
								// service can be checked without shooting a real photo.
								PhotoShootingResult shootingResult = new PhotoShootingResult(ImageUtils.getSampleFaceCroppedPhotoPicture(FaceFrame.getInstance()));
								publishedImageURL = QRCodeMedia.uploadAndGetDownloadURL(shootingResult, null);
							} finally {
								testButton.setText(initialButtonText);
								testButton.setEnabled(true);
							}
							JOptionPane.showMessageDialog(null, 
									new ImagePanel(QRCodeMedia.getQRCodeImage(publishedImageURL)), 
									xy.phoyo.translation.T.t("Scan me"), JOptionPane.INFORMATION_MESSAGE);
						}
					}.start();
				}
			});

			// Copy settings
			createCopySettingsControls(fieldsPanel);
		}
		
		/**
		 * Builds the hosting service dropdown and one exclusive panel per service, where only the
		 * panel of the selected service applies.
		 */
		protected void createHostingServicesControls(JPanel fieldsPanel) {
			JComboBox<Object> hostingServiceChoiceControl = createDropDownChoicesFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.class, "hostingService"), 
					xy.phoyo.translation.T.t("Hosting service"),
					QRCodeMedia.getHostingServiceIds(), 
					QRCodeMedia.getHostingServiceNames());
			List<JPanel> hostingServicePanels = createExclusiveChoicesPanels(fieldsPanel, hostingServiceChoiceControl);
			
			// Google Drive
			{
				// Indexes 0, 1 and 2 must follow the order of QRCodeMedia.getHostingServiceIds():
				// Google Drive, then Wordpress, then Tumblr. Reordering the services without
				// updating these indexes would fill the wrong panels.
				JPanel googleDriveHostingServicePanel = hostingServicePanels.get(0);
				createGoogleDriveHostingServiceControls(googleDriveHostingServicePanel);
			}
			
			// Wordpress web site
			{
				JPanel wordpressWebsiteHostingServicePanel = hostingServicePanels.get(1);
				createWordpressWebsiteHostingServiceControls(wordpressWebsiteHostingServicePanel);
			}
			
			// Tumblr
			{
				JPanel tumblrHostingServicePanel = hostingServicePanels.get(2);
				createTumblrHostingServiceControls(tumblrHostingServicePanel);
			}
		}

		protected void createTumblrHostingServiceControls(JPanel fieldsPanel) {
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("This service is intended for owners of Tumblr accounts.")));
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("The photos/videos will be uploaded to the blog indicated below.")));
			// The field is disabled because the blog name is only chosen through the account
			// access dialog.
			createTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.class, "selectedBlogName"), xy.phoyo.translation.T.t("Active blog")).setEnabled(false);
			JButton configureButton = createButton(xy.phoyo.translation.T.t("Configure account access..."));
			fieldsPanel.add(configureButton);
			configureButton.addActionListener(new ActionListener() {
				class TumblrHostingServiceConfigurationPanel extends JPanel {
					JLabel authorizationStatusControl;
					JButton authorizationChangeControl;
					
					public TumblrHostingServiceConfigurationPanel() {
						setBorder(BorderFactory.createTitledBorder(xy.phoyo.translation.T.t("Account status")));
						setLayout(new BorderLayout());
						authorizationStatusControl = new JLabel();
						add(authorizationStatusControl, BorderLayout.NORTH);
						authorizationChangeControl = new JButton();
						add(authorizationChangeControl, BorderLayout.CENTER);
						
						authorizationChangeControl.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev) {
								if (!TumblrHelper.isClientConfigured()) {
									// The request token returned here is the one that must be
									// passed to finalizeClientConfiguration together with the code
									// the user pastes.
									OAuth1RequestToken requestToken = TumblrHelper.initializeClientConfiguration();
									String oauthCode = JOptionPane.showInputDialog(TumblrHostingServiceConfigurationPanel.this, 
											xy.phoyo.translation.T.t("Authorize the application in the browser.\nOnce done, copy and paste the authorization code here and click on OK."), xy.phoyo.translation.T.t("Tumblr Configuration"), JOptionPane.QUESTION_MESSAGE);
									// A null code means the dialog was cancelled. Finalization is
									// then skipped and the client stays unconfigured.
									if (oauthCode != null) {
										TumblrHelper.finalizeClientConfiguration(requestToken, oauthCode);
										List<String> blogNames = TumblrHelper.getBlogNames();
										// The blog chooser appears only when the count is not
										// exactly one. A single blog gets no prompt here.
										if (blogNames.size() != 1) {
											String blogName = (String) JOptionPane.showInputDialog(TumblrHostingServiceConfigurationPanel.this, 
													xy.phoyo.translation.T.t("Select the active blog:"), xy.phoyo.translation.T.t("Tumblr Configuration"), JOptionPane.QUESTION_MESSAGE, null, 
													blogNames.toArray(new Object[blogNames.size()]), 
													TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName);
											// Cancelling the chooser keeps the previously selected
											// blog name.
											if (blogName != null) {
												TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName = blogName;
											}
										}
									}
								} else {
									TumblrHelper.unconfigureClient();
								}
								// Refreshes status and button text after connecting, after a
								// cancelled attempt or after disconnecting.
								updateControls();
							}
						});
						updateControls();
					}
					
					/**
					 * Reads the connection state from the helper on every call rather than caching
					 * it, so the labels always match the helper's current state.
					 */
					void updateControls() {
						authorizationStatusControl.setText(TumblrHelper.isClientConfigured() ? xy.phoyo.translation.T.t("Connected") : xy.phoyo.translation.T.t("Disconnected"));
						authorizationStatusControl.setForeground(TumblrHelper.isClientConfigured() ? Color.GREEN : Color.RED);
						authorizationChangeControl.setText(TumblrHelper.isClientConfigured() ? xy.phoyo.translation.T.t("Disconnect") : xy.phoyo.translation.T.t("Connect..."));
					}
				}
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JOptionPane.showMessageDialog(null, new TumblrHostingServiceConfigurationPanel(), 
							xy.phoyo.translation.T.t("Tumblr Configuration"), JOptionPane.INFORMATION_MESSAGE);
					// The modal dialog may have written selectedBlogName directly into the
					// configuration. Once it closes, the read-only field is reloaded so it shows
					// that value.
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.class, "selectedBlogName"));
				}
			});
		}

		protected void createGoogleDriveHostingServiceControls(JPanel fieldsPanel) {
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("This service is intended for owners of Google Drive accounts.")));
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("The photos/videos will be uploaded to the folder specified below by its identifier.\nIf the identifier is not specified then the files will be uploaded to the root folder.\nIn order to get the folder identifier:\n- connect to the web interface of Google Drive\n- navigate to the target folder\n- extract the folder identifier from the current browser URL (https://drive.google.com/drive/folders/<FOLDER_IDENTIFIER>)")));
			createTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.GoogleDriveHostingServiceConfiguration.class, "folderIdentifier"), xy.phoyo.translation.T.t("Remote folder identifier"));
			JButton configureButton = createButton(xy.phoyo.translation.T.t("Configure account access..."));
			fieldsPanel.add(configureButton);
			configureButton.addActionListener(new ActionListener() {
				class GoogleDriveHostingServiceConfigurationPanel extends JPanel {
					JLabel authorizationStatusControl;
					JButton authorizationChangeControl;
					
					public GoogleDriveHostingServiceConfigurationPanel() {
						setBorder(BorderFactory.createTitledBorder(xy.phoyo.translation.T.t("Account status")));
						setLayout(new BorderLayout());
						authorizationStatusControl = new JLabel();
						add(authorizationStatusControl, BorderLayout.NORTH);
						authorizationChangeControl = new JButton();
						add(authorizationChangeControl, BorderLayout.CENTER);
						
						authorizationChangeControl.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev) {
								if (!GoogleDriveHelper.isClientAuthorized()) {
									AuthorizationCodeInstalledApp authorizer = GoogleDriveHelper.buildClientAuthorizer();
									// Authorization is split in two. This call starts the browser
									// flow, and the returned finalizer completes it.
									Callable<Credential> authorizationFinalizer = GoogleDriveHelper.initializeClientAuthorizationAndGetFinalizer(authorizer);
									// The message dialog is modal and blocks until the user closes
									// it. The finalizer must only run after that, once the browser
									// authorization has been given.
									JOptionPane.showMessageDialog(GoogleDriveHostingServiceConfigurationPanel.this, 
											xy.phoyo.translation.T.t("Authorize the application in the browser.\nOnce done, close this window."), xy.phoyo.translation.T.t("Google Drive Configuration"), JOptionPane.INFORMATION_MESSAGE);
									try {
										authorizationFinalizer.call();
									} catch (Exception e) {
										// Any failure while finalizing is rethrown unchecked as
										// UnexpectedError, and the status is not refreshed.
										throw new UnexpectedError(e);
									}
								} else {
									GoogleDriveHelper.unauthorizeClient();
								}
								updateControls();
							}
						});
						updateControls();
					}
					
					/**
					 * Like the Tumblr panel, this reflects the helper's live authorization state
					 * on each call.
					 */
					void updateControls() {
						authorizationStatusControl.setText(GoogleDriveHelper.isClientAuthorized() ? xy.phoyo.translation.T.t("Connected") : xy.phoyo.translation.T.t("Disconnected"));
						authorizationStatusControl.setForeground(GoogleDriveHelper.isClientAuthorized() ? Color.GREEN : Color.RED);
						authorizationChangeControl.setText(GoogleDriveHelper.isClientAuthorized() ? xy.phoyo.translation.T.t("Disconnect") : xy.phoyo.translation.T.t("Connect..."));
					}
				}
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JOptionPane.showMessageDialog(null, new GoogleDriveHostingServiceConfigurationPanel(), 
							xy.phoyo.translation.T.t("Google Drive Configuration"), JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		
		protected void createWordpressWebsiteHostingServiceControls(JPanel fieldsPanel) {
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("This service is intended for owners of Wordpress websites.\nThe photos/videos will be uploaded to the media library accessible from the website administration interface.")));
			createTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.class, "websiteURL"), xy.phoyo.translation.T.t("Website URL (starting with http:// or https://)"));
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("The user specified below must have at least the role of author.")));
			JPanel sharingAccountPanel = createGroupPanel(xy.phoyo.translation.T.t("Account"));
			fieldsPanel.add(sharingAccountPanel);
			createTextFieldControl(sharingAccountPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.class, "login"), xy.phoyo.translation.T.t("User name"));
			createPasswordFieldControl(sharingAccountPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.class, "password"), xy.phoyo.translation.T.t("Password"));
		}
	}
	
	/**
	 * Page for sizing and placing the face frame over the camera video. It needs the camera, so
	 * usesCamera returns true.
	 */
	protected class FaceFramePage extends AbstractPage {
		
		protected FaceFramePage() {
			super();
		}

		@Override
		public String getTitle() {
			return xy.phoyo.translation.T.t("Face framing");
		}

		@Override
		public boolean usesCamera() {
			return true;
		}

		@Override
		public void fill(JPanel fieldsPanel) {
			// Rejects any size or offset change that puts the face frame outside the configured
			// camera resolution by throwing StandardError.
			ChangeListener checkFaceFrameNotOutOfBounds = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Bounds are checked against the configured video resolution, so a change of
					// resolution can make an accepted frame out of bounds.
					if (FaceFrame.getInstance().isOutOfbounds(TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionWidth, TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionHeight)) {
						throw new StandardError("The face frame is out of bounds");
					}
				}
			};
			
			// Size
			createSpinnerFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "heightRatio"), xy.phoyo.translation.T.t("Size (ratio)"), new SpinnerNumberModel(0.5d, 0.1d, 1.0d, 0.01d))
				.addChangeListener(checkFaceFrameNotOutOfBounds);

			// Vertical offset
			createSpinnerFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "verticalOffsetRatio"), xy.phoyo.translation.T.t("Vertical offset (ratio)"), new SpinnerNumberModel(-0.5d, -0.5d, 0.5d, 0.01d))
				.addChangeListener(checkFaceFrameNotOutOfBounds);
			
			// Positioning coordinates
			fieldsPanel.add(Box.createVerticalStrut(20));
			// The positioning overlay spinners are shown only when this configuration flag is set.
			// They use a finer step of 0.001 than the frame spinners above.
			if (TheConfiguration.CameraConfiguration.FaceFrameConfiguration.allowPositioningOverlayCoordinatesConfiguration) {
				JPanel positioningPanel = createGroupPanel("");
				fieldsPanel.add(positioningPanel);
				
				// Size and vertical offset
				createSpinnerFieldControl(positioningPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayWidthRatio"), "Largeur (ratio)", new SpinnerNumberModel(0d, 0d, 1d, 0.001d));
				createSpinnerFieldControl(positioningPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayHeightRatio"), "Hauteur (ratio)", new SpinnerNumberModel(0d, 0d, 1d, 0.001d));
				createSpinnerFieldControl(positioningPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayVerticalOffsetRatio"), xy.phoyo.translation.T.t("Vertical offset (ratio)"), new SpinnerNumberModel(-0.5d, -0.5d, 0.5d, 0.001d));
			}
			
			// The camera preview is given the face frame filter so ratio changes can be seen on
			// the live video.
			createCameraVideoPanel(fieldsPanel, FaceFrame.getInstance().getFilter());
		}
		
	}
}
