/*
 * Runs the DSLR control executable dcmgr on Linux as an AbstractGPBasedDriver. The first path
 * request extracts a file pack into a temporary directory, which then serves as working directory,
 * holds the executable and its cam subdirectory, and is put on LD_LIBRARY_PATH for the process.
 * Stopping uses pkill to send SIGINT to processes named after the executable. The active state is
 * one configuration field shared with the other DSLR drivers.
 */
package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import xy.phoyo.TheConfiguration;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.pack.catalog.ClassInPackage;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.OsCheck;
import xy.phoyo.window.component.ImagePanel;

public class LinuxDSLRDriver extends AbstractGPBasedDriver {

  public static final String ID = "Linux";
  /**
   * True on every operating system other than Linux.
   */
  public static final boolean DISABLED =
      OsCheck.getOperatingSystemType() != OsCheck.OSType.Linux;

  //
  // instance members
  //

  private File workingDirectory;

  public LinuxDSLRDriver(Camera camera) {
    super (camera);
  }

  @Override public String getName() {
    return "LDCam";
  }

  @Override protected Map<String, String> getEnv() {
    // The inherited map is copied so the added variable leaves it untouched; LD_LIBRARY_PATH then
    // makes the dynamic linker search the extracted directory for the libraries dcmgr needs.
    Map<String, String> result = new HashMap<String, String>(super.getEnv());
    result.put("LD_LIBRARY_PATH",
               getWorkingDirectory().getAbsolutePath());
    return result;
  }

  @Override protected File getExecutableFile() {
    return new File(getWorkingDirectory(), "dcmgr");
  }

  @Override protected File getWorkingDirectory() {
    if (workingDirectory == null) {
      try {
        // A system property can override the default pack name; the descriptor resource is that
        // name plus .inf, resolved relative to ClassInPackage.
        String packName = System.getProperty(
            "xy.phoyo.linuxDslrDriver.pack",
            "l64dc.dat");
        workingDirectory = FileUtils.createTemporaryDirectoryFromFilePack(
            new File(packName),
            ClassInPackage.class.getResource(packName + ".inf").openStream());
      }
      catch (IOException e) { throw new UnexpectedError(e); }
      // Must run after workingDirectory is assigned, because getExecutableFile calls back into
      // this method and would otherwise recurse.
      getExecutableFile().setExecutable (true);
    }
    return workingDirectory;
  }

  @Override protected File getCamLibsDirectory() {
    return new File(getWorkingDirectory(), "cam");
  }

  @Override protected File getIOLibsDirectory() {
    // Unlike the macOS driver, no io subdirectory is supplied here.
    return null;
  }

  @Override protected String getCtrlCSignalCommandOptions() {
    // Together with getCtrlCSignalCommandExecutable this gives the command pkill -SIGINT dcmgr.
    return "-SIGINT " + getExecutableFile().getName();
  }

  @Override protected File getCtrlCSignalCommandExecutable() {
    return new File("pkill");
  }

  @Override protected File getCtrlCSignalCommandWorkingDirectory() {
    return getWorkingDirectory();
  }

  @Override protected boolean isSimulatedCaptureForced() {
    return TheConfiguration.CameraConfiguration.LinuxDSLRDriverConfiguration.simulatedCaptureForced;
  }

  @Override public boolean isErrorDiagnosticEnabled() {
    return TheConfiguration.CameraConfiguration.LinuxDSLRDriverConfiguration.errorDiagnosticsEnabled;
  }

  @Override public boolean isActive() {
    return ID.equals(TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone);
  }

  @Override public void setActive(boolean active) {
    if (active) {
      TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = ID;
    }
    else {
      // Deactivating writes None even if another driver's ID was stored.
      TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = "None";
    }
  }

  public static void main(String[] args) {
    TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds = 30 * 1000;

    // 1) configure
    LinuxDSLRDriver driver = new LinuxDSLRDriver(Camera.get());
    driver.setActive(true);
    System.out.println("devices: " + driver.listDeviceLocalNamesWhileCameraNotInitialized());
    // Needs at least one detected device, otherwise get(0) throws.
    TheConfiguration.CameraConfiguration.deviceFullName =
        Camera.formatDeviceFullName(driver, driver.listDeviceLocalNamesWhileCameraNotInitialized().get(0));

    // 2) capture a movie
    Camera.get().start();
    Camera.get().getVideoComponent().setPreferredSize(new Dimension(400, 300));
    // Blocks until the dialog is closed; the photo after stop is shot with the camera no longer
    // active.
    JOptionPane.showMessageDialog(null, Camera.get().getVideoComponent());
    Camera.get().stop();

    // 3) take a photo
    JOptionPane.showMessageDialog(null, new ImagePanel(Camera.get().shoot(), true));
  }
}
