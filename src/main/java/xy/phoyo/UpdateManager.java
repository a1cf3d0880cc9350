/*
 * Checks for a newer build by comparing the build number read from a remote properties file with
 * the local one; the check is skipped when a system property disables it. When the remote build is
 * newer, it downloads the release notes and shows them in a yes/no dialog. A yes opens a download
 * page chosen by a system property override or by license edition. Network failures surface as
 * UnexpectedError.
 */
package xy.phoyo;

import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;

public class UpdateManager
{
    /**
     * Boolean.valueOf is true only for the text "true" in any letter case, so any other value
     * leaves checking enabled.
     */
    public static final boolean DISABLED = Boolean.valueOf(System.getProperty("xy.phoyo.updateManager-disabled","false"));

    public static void check()
    {
        if (DISABLED)
        {
            Log.info("Skipping updates checking");
            return;
        }

        Log.info("Checking for updates");

        int latestBuildId;
        try
        {
            // Any failure, whether connecting, reading or parsing the remote properties, is
            // wrapped into UnexpectedError.
            latestBuildId = new BuildProperties(new URL("http://www.app-vendor.example/custom/binaries/app-build.properties").openStream()).getBuildNumber();
        }
        catch (Exception e)
        {
            throw new UnexpectedError("Failed to get the last build Id: " + e, e);
        }

        int localBuildId = BuildProperties.get().getBuildNumber();
        // Only a strictly higher remote number shows the dialog; equal or lower builds show
        // nothing.
        if (latestBuildId > localBuildId)
        {
            showNewVersionAlertWindow(localBuildId,latestBuildId);
        }
    }

    private static void showNewVersionAlertWindow(int localBuildId, int latestBuildId)
    {
        String releaseNotes;
        try
        {
            releaseNotes = FileUtils.read(new URL("http://www.app-vendor.example/custom/binaries/app-releaseNotes.txt").openStream());
        }
        catch (Exception e)
        {
            throw new UnexpectedError("Failed to get the last release notes: " + e, e);
        }

        String message =
            T.t("Download the new version?") + "\n" +
            MessageFormat.format(T.t("Latest build = {0}"),latestBuildId) + "\n" +
            MessageFormat.format(T.t("Local build = {0}"),localBuildId) + "\n\n" +
            T.t("Release Notes:") + "\n" + releaseNotes;

        // A read-only text area inside a scroll pane lets long release notes scroll instead of
        // growing the dialog.
        JTextArea messagePane = new JTextArea();
        messagePane.setEditable(false);
        messagePane.setText(message);

        String title = MessageFormat.format(T.t("Update - {0}"),TheConstants.applicationName);

        if (JOptionPane.showConfirmDialog(
                null,
                new JScrollPane(messagePane),
                title,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            openDownloadWebPage();
        }
    }

    private static void openDownloadWebPage()
    {
        // The system property takes precedence; otherwise the editions are checked in order,
        // webcam, DSLR, then kiosk, with the free download page as the fallback.
        String downloadURL = System.getProperty("xy.phoyo.downloadURL");
        if (downloadURL == null)
        {
            if (License.isWebcamProEdition())
            {
                downloadURL = TheConstants.webcamProEditionUpdateURL;
            }
            else if (License.isDSLRProEdition())
            {
                downloadURL = TheConstants.dslrProEditionUpdateURL;
            }
            else if (License.isKioskProEdition())
            {
                downloadURL = TheConstants.kioskProEditionUpdateURL;
            }
            else
            {
                downloadURL = TheConstants.freeEditionDownloadURL;
            }
        }

        MiscUtils.openWebPage(downloadURL);
    }

    public static void main(String[] args)
    {
        Main.initializeApplication();
        // Calls the dialog directly with sample build numbers, bypassing the version comparison
        // but still fetching the release notes.
        showNewVersionAlertWindow(0,1);
    }
}
