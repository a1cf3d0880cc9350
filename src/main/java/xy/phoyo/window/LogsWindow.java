/*
 * Modal dialog that shows one of the application's log files in a read-only text area. It offers a
 * radio button for the main log path and for fileMaxCount minus one sibling paths from
 * FileUtils.getSimilarFilePath. Buttons for files that are missing when the dialog is built are
 * disabled. Choosing a button reads the whole file under a busy cursor, and when the window first
 * opens the main log is selected and loaded.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;

public class LogsWindow extends AbstractDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextArea textControl;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();
		LogsWindow dialog = new LogsWindow(null);
		dialog.setVisible(true);
	}

	/**
	 * Create the dialog.
	 */
	public LogsWindow(Window owner) {
		super(owner);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);
		setTitle(MessageFormat.format(T.t("Log - {0}"), TheConstants.applicationName));
		setIconImage(TheConstants.applicationIcon.getImage());
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		{
			textControl = new JTextArea();
			textControl.setEditable(false);
			JScrollPane scrollPane = new JScrollPane(textControl);
			contentPanel.add(scrollPane);
		}
		{
			JPanel buttonPane = new JPanel();
			// Four columns with as many rows as needed, holding the radio buttons followed by
			// Close.
			buttonPane.setLayout(new GridLayout(0, 4));			
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			ButtonGroup buttonGroup = new ButtonGroup();
			List<String> logFilePaths = new ArrayList<String>();
			logFilePaths.add(TheConstants.logFilePath);
			// Starts at 1 because index 0 is the main path. With fileMaxCount 3, the suffixes "1"
			// and "2" are added; with 1 or less, only the main log is listed.
			for (int i = 1; i < TheConfiguration.LoggingConfiguration.fileMaxCount; i++) {
				logFilePaths.add(FileUtils.getSimilarFilePath(TheConstants.logFilePath, Integer.toString(i)));
			}
			for (String logFilePath : logFilePaths) {				
				final JRadioButton radioButton = new JRadioButton(new File(logFilePath).getName());
				buttonPane.add(radioButton);
				buttonGroup.add(radioButton);
				final File logFile = new File(logFilePath);
				ActionListener actionListener = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The busy cursor is cleared in finally even when loading throws.
						MiscUtils.showBusyCursor(LogsWindow.this, true);
						try {
							loadLogFile(logFile);
						} finally {
							MiscUtils.showBusyCursor(LogsWindow.this, false);
						}
					}
				};
				radioButton.addActionListener(actionListener);
				if (TheConstants.logFilePath.equals(logFilePath)) {
					// Only the main log's button gets this hook. It is selected and loaded once
					// the window is shown; the null event is never read by the listener.
					addWindowListener(new WindowAdapter() {
						@Override
						public void windowOpened(WindowEvent e) {
							radioButton.setSelected(true);
							actionListener.actionPerformed(null);
						}
					});
				}
				// Existence is checked only once, while the dialog is being built.
				if (!logFile.exists()) {
					radioButton.setEnabled(false);
				}
			}
			{
				JButton okButton = new JButton(T.t("Close"));
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						LogsWindow.this.dispose();
					}
				});
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
		}
	}

	protected void loadLogFile(File logFile) {
		try {
			textControl.setText(FileUtils.read(logFile));
		} catch (Exception e) {
			// Any read failure is rethrown as an UnexpectedError.
			throw new UnexpectedError(e);
		}
	}

}
