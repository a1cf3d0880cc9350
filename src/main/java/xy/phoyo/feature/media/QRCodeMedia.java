/*
 * Shares the product's formatted picture by uploading it to a configured hosting service and
 * showing a QR code that points to the resulting URL. The flow runs FILE_UPLOAD, whose job calls
 * upload(); upload saves an optional local copy and stores the download URL in publishedImageURL.
 * URL_SHARING then reads that field, fetches a QR code image for it from the configured generator
 * and displays it, followed by SHARING_SUCCESSFUL. The static helpers write the picture to a
 * temporary file, send it to Google Drive, a Wordpress site over XML-RPC or Tumblr according to
 * the hostingService setting, and delete the file afterwards.
 */
package xy.phoyo.feature.media;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.screen.VisualInformationScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.GoogleDriveHelper;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TumblrHelper;
import xy.phoyo.window.ExecutionWindow;

public class QRCodeMedia extends AbstractMedia {

	////////////////////////////////////////////////// MAIN SAMPLE

	public static void main(String[] args) throws Exception {
		// Test the feature
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				return new QRCodeMedia(ProductExecutionFeature.NULL);
			}
		};
		w.setVisible(true);
	}

	////////////////////////////////////////////////// CONSTRUCTORS

	public QRCodeMedia(ProductExecutionFeature productExecution) {
		super(productExecution);
		setPrice(TheConfiguration.QrcodeMediaConfiguration.price);
	}

	////////////////////////////////////////////////// ISSUE

	public void upload() {
		IShootingResult formattedResult = getProductExecution().getFormattedResult(false);

		if (TheConfiguration.QrcodeMediaConfiguration.saveCopy) {
			saveInto(formattedResult, new File(TheConfiguration.QrcodeMediaConfiguration.copyDirectory));
		}

		// publishedImageURL is written here, on the job screen's run, and URL_SHARING reads it, so
		// upload must finish before that step builds its screen.
		publishedImageURL = uploadAndGetDownloadURL(formattedResult, getInitialOrientationRestoringFilter());
	}

	////////////////////////////////////////////////// DATA

	public static String GOOGLE_DRIVE_HOSTING_SERVICE_ID = "GoogleDrive";
	/**
	 * These IDs are the values compared against QrcodeMediaConfiguration.hostingService when
	 * choosing where to upload.
	 */
	public static String WORDPRESS_WEBSITE_HOSTING_SERVICE_ID = "WordpressWebsite";
	public static String TUMBLR_HOSTING_SERVICE_ID = "Tumblr";
	/**
	 * Remains null until upload succeeds.
	 */
	private String publishedImageURL;

	////////////////////////////////////////////////// AID USED FOR CONFIGURATION SCREENS

	public static List<String> getHostingServiceIds() {
		// The IDs are added in the same order as the names in getHostingServiceNames, so the same
		// index in both lists refers to the same service.
		List<String> result = new ArrayList<>();

		result.add(GOOGLE_DRIVE_HOSTING_SERVICE_ID);
		result.add(WORDPRESS_WEBSITE_HOSTING_SERVICE_ID);
		result.add(TUMBLR_HOSTING_SERVICE_ID);

		return result;
	}

	public static List<String> getHostingServiceNames() {
		List<String> result = new ArrayList<>();

		result.add(T.t("Google Drive"));
		result.add(T.t("Wordpress Website"));
		result.add(T.t("Tumblr"));

		return result;
	}

	////////////////////////////////////////////////// WORK

	public static File getTemporaryFileForUpload(IShootingResult shootingResult) {
		// The file is placed in the work directory and named from the current time down to the
		// second plus the result's file extension, using the pattern yyyy-MM-dd_HH-mm-ss.
		return new File(new File(TheConstants.workDirectoryPath), new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "." + shootingResult.getFileExtension());
	}

	public static String uploadAndGetDownloadURL(IShootingResult shootingResult, AbstractFilter outputFilter) {
		File outputFile = getTemporaryFileForUpload(shootingResult);
		try {
			// The picture is written through outputFilter before upload; upload passes a filter
			// that restores the initial orientation.
			shootingResult.save(outputFile, outputFilter);

			if (WORDPRESS_WEBSITE_HOSTING_SERVICE_ID.equals(TheConfiguration.QrcodeMediaConfiguration.hostingService)) {
				return uploadToWordpressWebsiteAndGetDownloadURL(outputFile);
			}
			else if (GOOGLE_DRIVE_HOSTING_SERVICE_ID.equals(TheConfiguration.QrcodeMediaConfiguration.hostingService)) {
				return uploadToGoogleDriveAndGetDownloadURL(outputFile);
			}
			else if (TUMBLR_HOSTING_SERVICE_ID.equals(TheConfiguration.QrcodeMediaConfiguration.hostingService)) {
				return uploadToTumblrAndGetDownloadURL(outputFile);
			}
			else {
				// A hostingService value matching none of the three IDs, including null, ends up
				// here.
				throw new UnexpectedError("Unknown QR Code media hosting service: '" + TheConfiguration.QrcodeMediaConfiguration.hostingService + "'");
			}
		}
		finally {
			try {
				// The temporary file is deleted whether the upload returned or threw; a failure to
				// delete is rethrown as UnexpectedError, which in Java replaces any exception or
				// return value from the try block.
				FileUtils.delete(outputFile);
			}
			catch (Exception e1) {
				throw new UnexpectedError(e1);
			}
		}
	}

	public static String uploadToTumblrAndGetDownloadURL(File outputFile) {
		// The Tumblr client must be set up first, otherwise a StandardError with a translated
		// message is thrown before any upload is attempted.
		if (!TumblrHelper.isClientConfigured()) {
			throw new StandardError(T.t("The system is not connected to the Tumblr account"));
		}

		String postId = TumblrHelper.uploadAndGetPostId(outputFile);
		return TumblrHelper.getPostImageDownloadLink(postId);
	}

	public static String uploadToGoogleDriveAndGetDownloadURL(File outputFile) {
		// The Google Drive client must be authorized first, otherwise a StandardError is thrown
		// before any upload is attempted.
		if (!GoogleDriveHelper.isClientAuthorized()) {
			throw new StandardError(T.t("The system is not connected to the Google Drive account"));
		}

		com.google.api.services.drive.model.File googleDriveFile = GoogleDriveHelper.upload(outputFile);
		return GoogleDriveHelper.getDownloadLink(googleDriveFile);
	}

	public static String uploadToWordpressWebsiteAndGetDownloadURL(File outputFile) {
		XmlRpcClient client = new XmlRpcClient();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			String serverURL = TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.websiteURL;
			// The endpoint is the configured site URL with exactly one slash before xmlrpc.php: a
			// URL ending in "site" and one ending in "site/" both become "site/xmlrpc.php".
			if (!serverURL.endsWith("/")) {
				serverURL += "/";
			}
			serverURL += "xmlrpc.php";
			config.setServerURL(new URL(serverURL));
		}
		catch (MalformedURLException e) {
			throw new UnexpectedError(e);
		}
		client.setConfig(config);

		// wp.uploadFile takes its parameters by position: blog id, login, password, then the file
		// struct.
		List<Object> params = new ArrayList<Object>();
		params.add(0); // blog id
		params.add(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.login);
		params.add(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.password);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", outputFile.getName());
		map.put("type", "image/jpg");
		try {
			// The whole file is read into memory and sent as the struct's bits entry.
			map.put("bits", FileUtils.readBinary(outputFile));
		}
		catch (Exception e) {
			throw new UnexpectedError(e);
		}
		params.add(map);

		Object response; // response map
		try {
			response = client.execute("wp.uploadFile", params);
		}
		catch (XmlRpcException e) {
			throw new StandardError("Failed to upload the file: " + e.getMessage(), e);
		}
		// The response is expected to be a map whose url entry holds the address of the uploaded
		// file; that address is returned as the download URL.
		return (String) ((Map<?, ?>) response).get("url");
	}

	public static BufferedImage getQRCodeImage(String qrContent) {
		try {
			// The content is URL-encoded as UTF-8 and appended to the configured generator prefix;
			// the HTTP GET response body is loaded as the QR code image, and any IOException is
			// wrapped as UnexpectedError.
			return ImageUtils.loadAdaptedImage(MiscUtils.sendHttpGet(new URL(TheConfiguration.QrcodeMediaConfiguration.generatorAPIURLPrefix + URLEncoder.encode(qrContent, "UTF-8"))));
		}
		catch (IOException e) {
			throw new UnexpectedError(e);
		}
	}

	////////////////////////////////////////////////// FEATURE

	AbstractStep FILE_UPLOAD = new AbstractStep() {
		@Override
		public JobScreen getScreen(ExecutionWindow w) {
			// Unlike the steps in PrintMedia, these steps set up their screen inside getScreen, so
			// the job and messages are set again on every call.
			JobScreen screen = w.getScreen(JobScreen.class);
			screen.setScreenMessage(T.to("Uploading the file..."));
			screen.setScreenJob(new Runnable() {
				@Override
				public void run() {
					upload();
				}
			});
			screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.sharingFileUploadSpeechFilePath));
			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return URL_SHARING;
		}
	};
	AbstractStep URL_SHARING = new AbstractStep() {
		@Override
		public VisualInformationScreen getScreen(ExecutionWindow w) {
			VisualInformationScreen screen = w.getScreen(VisualInformationScreen.class);
			// getQRCodeImage is given publishedImageURL as it stands, which relies on FILE_UPLOAD
			// having set it.
			Log.info("Shared URL: " + publishedImageURL);
			screen.setScreenTitle(T.to("Scan me"));
			screen.setScreenMultilineMessage("");
			screen.setScreenShootingResult(new PhotoShootingResult(getQRCodeImage(publishedImageURL)));
			screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.sharingQRCodeSpeechFilePath));
			return screen;
		};

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			MiscUtils.alertForCompletion();
			return SHARING_SUCCESSFUL;
		}

		@Override
		public AbstractStep onIdle(ExecutionWindow w) {
			// When the screen goes idle, the flow moves on exactly as if the user had continued,
			// which includes the completion alert in getNext.
			return getNext(w);
		}
	};

	AbstractStep SHARING_SUCCESSFUL = new AbstractStep() {
		@Override
		public FlashInformationScreen getScreen(ExecutionWindow w) {
			FlashInformationScreen screen = w.getScreen(FlashInformationScreen.class);
			screen.setScreenTitle(T.to("Completed"));
			screen.setScreenMultilineMessage(T.to("File successfully shared") + "\n\n\n");
			screen.setScreenShootingResult(new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.successImage)));
			screen.setScreenAudioMessage(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.sharingSuccessSpeechFilePath), SoundCache.PHOYO_INSTANCE.get(TheConstants.thankfulSpeechFilePath)));
			// This screen uses the full default flash duration.
			screen.setScreenMinimumDurationSeconds(TheConfiguration.ScreensConfiguration.flashInformationDisplayDefaultDurationSeconds);
			return screen;
		};

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return null;
		}
	};

	@Override
	public AbstractStep getFirstStep() {
		return FILE_UPLOAD;
	}

	@Override
	public String getTitle() {
		return T.to("QR Code");
	}

	public static String getKind() {
		return T.t("QR Code");
	}

	@Override
	public Image getIconImage() {
		return ImageCache.PHOYO_INSTANCE.get(TheConstants.qrCodeImageFilePath);
	}

	@Override
	public String getDescription() {
		return T.to("Share your picture on the Internet");
	}
}
