/*
 * Authorizes a desktop client against Google Drive with OAuth, caching tokens in a folder under
 * the work directory, and uploads JPEG files that anyone can then read. buildClientAuthorizer
 * assembles the authorization flow from a classpath secrets file plus a local redirect receiver.
 * initializeClientAuthorizationAndGetFinalizer runs that authorizer on a background thread and
 * returns a Callable that stops any pending wait and hands back the credential. upload builds a
 * fresh authorizer, calls the finalizer straight away and fails if no credential is set by then.
 * isClientAuthorized only reads the token store, and unauthorizeClient deletes it.
 */
package xy.phoyo.util;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;

public class GoogleDriveHelper {
  /**
   * FileDataStoreFactory persists credentials in this directory, so it is the single place that
   * holds the user's authorization between runs.
   */
  private static final String TOKENS_DIRECTORY_PATH = TheConstants.workDirectoryPath + "/.googleDriveTokens";
  private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
  /**
   * Leading slash makes Class.getResourceAsStream resolve the path from the classpath root rather
   * than from this class's package.
   */
  private static final String CREDENTIALS_FILE_PATH = "/google-drive-credentials.json";
  /**
   * The drive.file scope limits the client to files it creates or opens itself, which is all
   * upload needs.
   */
  private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.file");

  public static AuthorizationCodeInstalledApp buildClientAuthorizer() {
    try {
      final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
      InputStream in = GoogleDriveHelper.class.getResourceAsStream(CREDENTIALS_FILE_PATH);
      GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));
      GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
          HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
          .setDataStoreFactory(new FileDataStoreFactory(new File(TOKENS_DIRECTORY_PATH)))
          .setAccessType("offline")
          .build();
      // A local HTTP server on fixed port 8888 receives the browser redirect that carries the
      // authorization code.
      LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();
      return new AuthorizationCodeInstalledApp(flow, receiver);
    } catch(Exception e) {
      throw new UnexpectedError("Failed to build Google Drive client authorizer: " + e.toString(), e);
    }
  }

  public static Callable<Credential> initializeClientAuthorizationAndGetFinalizer(final AuthorizationCodeInstalledApp authorizer) {
    // One-element arrays let the thread and the returned Callable share mutable state, since
    // captured locals must be effectively final; the Callable sets this flag before stopping the
    // receiver so the resulting failure in the thread is swallowed.
    boolean[] ignoreAuthorizationError = new boolean[1];
    Credential[] credential = new Credential[1];
    final Thread authorizationThread = new Thread("GoogleDrive Authorization Processor") {
      public void run() {
        try {
          // Returns the stored credential for key "user" when one exists; otherwise it opens the
          // browser and blocks until the receiver gets a code or is stopped.
          credential[0] = authorizer.authorize("user");
        } catch(Throwable t) {
          if(! ignoreAuthorizationError[0]) {
            // Thrown on the background thread, so it reaches the thread's uncaught-exception
            // handler, not the caller; the caller only sees a null credential.
            throw new StandardError("Failed to authorize Google Drive client: " + t.toString(), t);
          }
        }
      }
    };
    authorizationThread.start();
    return new Callable<Credential>() {
      @Override
      public Credential call() {
        // A live thread means authorization is still pending; stopping the receiver unblocks its
        // wait so the thread can end.
        if(authorizationThread.isAlive()) {
          ignoreAuthorizationError[0] = true;
          try {
            authorizer.getReceiver().stop();
          } catch(IOException e) {
            throw new UnexpectedError(e);
          }
          try {
            // Waits at most 1000 ms; a thread still running after that is reported as an error
            // rather than left behind.
            authorizationThread.join(1000);
          } catch(InterruptedException e) {
            throw new UnexpectedError(e);
          }
          if(authorizationThread.isAlive()) {
            throw new UnexpectedError("Failed to stop the authorization thread");
          }
        }
        // Both isAlive returning false and a completed join make the thread's write visible here;
        // the value is null if authorization failed or was cut short.
        return credential[0];
      }
    };
  }

  public static void unauthorizeClient() {
    try {
      // Removing the token store makes the next authorize call start the browser flow again.
      FileUtils.delete(new File(TOKENS_DIRECTORY_PATH));
    } catch(Exception e) {
      throw new StandardError("Failed to unauthorize Google Drive client: " + e.toString(), e);
    }
  }
  public static boolean isClientAuthorized() {
    try {
      final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
      InputStream in = GoogleDriveHelper.class.getResourceAsStream(CREDENTIALS_FILE_PATH);
      GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));
      GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
          HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
          .setDataStoreFactory(new FileDataStoreFactory(new File(TOKENS_DIRECTORY_PATH)))
          .setAccessType("offline")
          .build();
      // Reads the token store only, without a network call, so a stored but revoked or expired
      // credential still counts as authorized.
      Credential credential = flow.loadCredential("user");
      if(credential != null) {
        return true;
      }
      return false;
    } catch(Exception e) {
      throw new UnexpectedError("Failed to check Google Drive client authorization: " + e.toString(), e);
    }
  }

  public static com.google.api.services.drive.model.File upload(File outputFile) {
    try {
      final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
      AuthorizationCodeInstalledApp authorizer = buildClientAuthorizer();
      Callable<Credential> authorizationFinalizer = initializeClientAuthorizationAndGetFinalizer(authorizer);
      // Called right after the thread starts, so any credential not yet obtained at this point
      // leads to the error below.
      Credential credential = authorizationFinalizer.call();
      if(credential == null) {
        throw new UnexpectedError("Failed to get authorization credential");
      }
      Drive service = new Drive.Builder(
          HTTP_TRANSPORT, JSON_FACTORY, credential)
          .setApplicationName(TheConstants.applicationName)
          .build();
      com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
      fileMetadata.setName(outputFile.getName());
      // With an empty identifier no parent is set and Drive places the file in the user's root
      // folder.
      if(TheConfiguration.QrcodeMediaConfiguration.GoogleDriveHostingServiceConfiguration.folderIdentifier.length() > 0) {
        fileMetadata.setParents(Collections.singletonList(TheConfiguration.QrcodeMediaConfiguration.GoogleDriveHostingServiceConfiguration.folderIdentifier));
      }
      // The content type is always image/jpeg, whatever the file's extension.
      FileContent mediaContent = new FileContent("image/jpeg", outputFile);
      // Only the listed fields come back; getDownloadLink relies on webContentLink being requested
      // here.
      com.google.api.services.drive.model.File googleDriveFile = service.files().create(fileMetadata, mediaContent).setFields("id, webContentLink, webViewLink").execute();
      Permission permission = new Permission();
      // An "anyone" reader permission lets people open the link without signing in to Google.
      permission.setType("anyone");
      permission.setRole("reader");
      service.permissions().create(googleDriveFile.getId(), permission).execute();
      return googleDriveFile;
    } catch(Exception e) {
      throw new StandardError("Failed to upload file to Google Drive: " + e.toString(), e);
    }
  }

  public static String getDownloadLink(com.google.api.services.drive.model.File googleDriveFile) {
    // Returns null when the object was not fetched with webContentLink among its fields.
    return googleDriveFile.getWebContentLink();
  }

}
