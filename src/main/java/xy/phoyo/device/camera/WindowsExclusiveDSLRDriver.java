/*
 * Provides a Windows-only DSLR driver for the AbstractGPBasedDriver base. It unpacks a bundled
 * file pack into a temporary directory once and resolves the executable and its library folders
 * inside it. It also supplies a cmd command that sends Ctrl-C to the running executable, and a
 * live-view stream filter that turns CR LF pairs into LF. Its active state is stored in the shared
 * driver-choice configuration field. When USB access is denied, it guides the user through
 * installing the device bridge with an installer started through cmd.
 */
package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import xy.phoyo.TheConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.pack.catalog.ClassInPackage;
import xy.phoyo.translation.T;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.CommandLineInterface;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.OsCheck;
import xy.phoyo.window.component.ImagePanel;

public class WindowsExclusiveDSLRDriver extends AbstractGPBasedDriver {
	public static final String ID = "WindowsExclusive";
	/**
	 * Computed once at class load from the operating system type; true on every system other than
	 * Windows.
	 */
	public static final boolean DISABLED = OsCheck.getOperatingSystemType() != OsCheck.OSType.Windows;
	public static final String LIB_USB_UNINSTALL_HOWTO_URL = "http://www.booth-software.example/how-to-uninstall-lib-usb-driver";

	private File workingDirectory;

	public WindowsExclusiveDSLRDriver(Camera camera) {
		super(camera);
	} // WindowsExclusiveDSLRDriver()

	@Override
	public String getName() {
		return "EXCam";
	} // getName()

	@Override
	protected File getExecutableFile() {
		return new File(getWorkingDirectory(), "dcmgr.exe");
	} // getExecutableFile()

	@Override
	protected File getWorkingDirectory() {
		// The pack is extracted only on the first call and the directory is cached, so every path
		// getter below shares one extraction.
		if (workingDirectory == null) {
			try {
				String packName = "edc.dat";
				// The pack's descriptor resource is the pack name plus ".inf", resolved relative
				// to ClassInPackage; an IOException while opening or extracting becomes an
				// UnexpectedError.
				workingDirectory = FileUtils.createTemporaryDirectoryFromFilePack(new File(packName),
						ClassInPackage.class
								.getResource(new StringBuilder(String.valueOf(packName)).append(".inf").toString())
								.openStream());
			} catch (IOException e) {
				throw new UnexpectedError(e);
			} // catch
		} // if
		return workingDirectory;
	} // getWorkingDirectory()

	@Override
	protected File getCamLibsDirectory() {
		return new File(getWorkingDirectory(), "cam");
	} // getCamLibsDirectory()

	@Override
	protected File getIOLibsDirectory() {
		return new File(getWorkingDirectory(), "io");
	} // getIOLibsDirectory()

	@Override
	protected File getCtrlCSignalCommandExecutable() {
		return new File("cmd");
	} // getCtrlCSignalCommandExecutable()

	@Override
	protected String getCtrlCSignalCommandOptions() {
		// Builds a cmd /C loop that filters the tasklist output by the executable's file name,
		// takes the second token of each matching line and passes it to SendSignalCtrlC.exe, which
		// runs from the working directory.
		return new StringBuilder("/C for /f '\"'tokens=2'\"' %a in (\"'\"tasklist^|find /i '\"'")
				.append(getExecutableFile().getName()).append("'\"'\"'\") do (SendSignalCtrlC.exe %a)").toString();
	} // getCtrlCSignalCommandOptions()

	@Override
	protected File getCtrlCSignalCommandWorkingDirectory() {
		return getWorkingDirectory();
	} // getCtrlCSignalCommandWorkingDirectory()

	@Override
	protected boolean isSimulatedCaptureForced() {
		return TheConfiguration.CameraConfiguration.WindowsExclusiveDSLRDriverConfiguration.simulatedCaptureForced;
	} // isSimulatedCaptureForced()

	@Override
	public boolean isErrorDiagnosticEnabled() {
		return TheConfiguration.CameraConfiguration.WindowsExclusiveDSLRDriverConfiguration.errorDiagnosticsEnabled;
	} // isErrorDiagnosticEnabled()

	@Override
	public boolean isActive() {
		// Active only while the shared driver-choice setting holds this driver's ID.
		return ID.equals(
				TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone);
	} // isActive()

	@Override
	public void setActive(boolean active) {
		if (active) {
			TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = ID;
		} // if
		else {
			// Deactivating writes "None" even when a different driver is currently selected.
			TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = "None";
		} // else
	} // setActive()

	@Override
	protected InputStream filterLiveViewInputStream(InputStream inputStream) {
		// The wrapper reads two bytes at a time, so buffering avoids a separate call on the raw
		// stream for each byte.
		final InputStream finalInputStream = new BufferedInputStream(inputStream);
		return new InputStream() {

			// Marks an empty lookahead slot; -2 can never clash with a byte value (0 to 255) or
			// with end of stream (-1).
			final int BYTE_NOT_READ = -2;

			int currentInputByte = BYTE_NOT_READ;
			int nextInputByte = BYTE_NOT_READ;

			@Override
			public int read() throws IOException {
				if (nextInputByte == BYTE_NOT_READ) {
					currentInputByte = finalInputStream.read();
					nextInputByte = finalInputStream.read();
				} // if
				else {
					currentInputByte = nextInputByte;
					nextInputByte = finalInputStream.read();
				} // else
				// Example: input 'A', CR, LF, 'B' reads as 'A', LF, 'B'; after a merge the
				// lookahead is emptied so the next read pulls two fresh bytes. A CR not followed
				// by LF is returned unchanged.
				if ((currentInputByte == 0x0D) && (nextInputByte == 0x0A)) {
					/* CR LF TO LF SIMPLIFICATION */
					currentInputByte = 0x0A;
					nextInputByte = BYTE_NOT_READ;
				} // if
				return currentInputByte;
			} // read()

			@Override
			public int available() throws IOException {
				int result = finalInputStream.available();
				// Adds the lookahead byte that has already been taken from the buffered stream but
				// not yet returned.
				if (nextInputByte != BYTE_NOT_READ) {
					++result;
				} // if
				return result;
			} // available()

		}; // InputStream()

	} // filterLiveViewInputStream()

	protected File getLibUsbInstallerWorkingDirectory() {
		return getWorkingDirectory();
	} // getLibUsbInstallerWorkingDirectory()

	protected File getLibUsbInstallerExecutableFile() {
		return new File("cmd");
	} // getLibUsbInstallerExecutableFile()

	/**
	 * The installer path is absolute and quoted, so spaces in the temporary directory do not split
	 * the cmd argument.
	 */
	protected String getLibUsbInstallerOptions() {
		return new StringBuilder("/C ").append(CommandExecutor
				.quoteArgument(new File(getLibUsbInstallerWorkingDirectory(), "zadig-2.3.exe").getAbsolutePath()))
				.toString();
	} // getLibUsbInstallerOptions()

	/**
	 * Returns false if the user cancels either confirmation dialog, and true only after the
	 * installer process has ended with exit code 0; any other exit code raises StandardError.
	 */
	public boolean openLibUSBInstaller() {
		if (JOptionPane.showConfirmDialog(MiscUtils.getCurrentWindow(),
				T.t("REMARK\n"
						+ "- The device may stop working in other modes and with other softwares\n"
						+ "- The bridge can be uninstalled after usage"), getName(),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return false;
		} // if
		if (JOptionPane.showConfirmDialog(MiscUtils.getCurrentWindow(), T.t("NEXT\n"
				+ "- Connect the device\n"
				+ "- Allow the program to make changes to your computer\n"
				+ "- Select the device\n"
				+ "- Click on: Install/Replace driver"),
				getName(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return false;
		} // if
		new CommandLineInterface<Void>(getLibUsbInstallerWorkingDirectory(), getLibUsbInstallerExecutableFile(),
				getLibUsbInstallerOptions()) {

			@Override
			protected Void communicate(Process process) {
				try {
					// Blocks until the installer exits; an interruption becomes an
					// UnexpectedError.
					process.waitFor();
				} catch (InterruptedException e) {
					throw new UnexpectedError(e);
				} // catch
				// On a non-zero exit, the collected process diagnostics are embedded in the
				// user-facing message.
				if (process.exitValue() != 0) {
					throw new StandardError(MessageFormat.format(
							T.t("The process did not complete successfully.\nDetails:\n{0}\n"
									+ "NOTICE: This process may not work if the software binaries are not located on the main drive (generally the C: drive)"),
							collectAvailableDiagnosticData()));
				} // if
				return null;
			} // communicate()

		}.execute();
		return true;
	} // openLibUSBInstaller()

	@Override
	public void checkNewDevice() {
		// The check and any installation run while the camera is temporarily interrupted if it is
		// active; the user is prompted only when USB interface access is denied.
		camera.withTemporaryInterruptionIfActive(new Runnable() {

			@Override
			public void run() {
				if (isUsbInterfaceAccessDenied() && (JOptionPane.showConfirmDialog(MiscUtils.getCurrentWindow(),
						T.t("This device bridge seems to not be installed.\nIt is required by this mode.\nInstall the bridge?"),
						getName(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)) {
					openLibUSBInstaller();
				} // if
			} // run()

		});
	} // checkNewDevice()

	@Override
	protected String getUsbInterfaceAccessDeniedAdvice() {
		return T.t("The device USB interface access is denied.\nMake sure that the device bridge is installed.");
	} // getUsbInterfaceAccessDeniedAdvice()

	/**
	 * Manual test: activates this driver, selects the first listed device, shows live view, stops
	 * it and then takes one shot.
	 */
	public static void main(String[] args) {
		TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds = 30 * 1000;
		WindowsExclusiveDSLRDriver driver = new WindowsExclusiveDSLRDriver(Camera.get());

		driver.setActive(true);
		System.out.println("devices: " + driver.listDeviceLocalNamesWhileCameraNotInitialized());
		TheConfiguration.CameraConfiguration.deviceFullName = Camera.formatDeviceFullName(driver,
				driver.listDeviceLocalNamesWhileCameraNotInitialized().get(0));

		Camera.get().start();
		Camera.get().getVideoComponent().setPreferredSize(new Dimension(400, 300));
		JOptionPane.showMessageDialog(null, Camera.get().getVideoComponent());
		Camera.get().stop();
		JOptionPane.showMessageDialog(null, new ImagePanel(Camera.get().shoot(), true));
	} // main()
} // WindowsExclusiveDSLRDriver
