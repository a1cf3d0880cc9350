/*
 * Modal editor for the list of administration tools, which is stored as one serialized string. A
 * SingleTypeCrudPanel holds the draft entries, each edited through a ToolCrudItem. read loads a
 * string into the panel's model and write serializes it back. Callers call read, then setVisible,
 * which blocks because the dialog is modal, and then check hasOkButtonBeenPressed before calling
 * write, as main does. parseConfiguration uses the same model type with no UI to turn the stored
 * string into Tool objects.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AdministrationFeature;
import xy.phoyo.feature.AdministrationFeature.Tool;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.crud.AbstractPojoWrapperCrudItem;
import xy.phoyo.window.component.crud.ICrudItemControlListener;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel.SingleTypeCrudModel;

/** A modal dialog for editing a list of {@link AdministrationFeature.Tool} descriptors. */
public class AdministrationToolsEditor extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/** UI editor for single {@link AdministrationFeature.Tool} items. */
    public static class ToolCrudItem extends AbstractPojoWrapperCrudItem<AdministrationFeature.Tool> {
        @Override
        protected AdministrationFeature.Tool createWrapped() {
            // Supplies the blank Tool that a newly created list entry wraps.
            return new AdministrationFeature.Tool();
        }
        
        @Override
        protected void createFieldControls(final JPanel panel, final ICrudItemControlListener listener) {
            createTextFieldControl(panel, "title", T.t("Title"));
            createMultilineTextFieldControl(panel, "description", T.t("Description"));
            createTextFieldControl(panel, "command", T.t("System command"));
            createSlinnerFieldControl(panel, "timeOutSeconds", 5, 1000, T.t("Timeout (seconds)"));
            createTestButton(panel);
        }
        
        /** Creates a manual test button for the particular tool. */
        private void createTestButton(final JPanel panel) {
            final JButton testButton = new JButton(T.t("Test"));
            panel.add(testButton);
            testButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // The run is wrapped in withRealTimeValues. The tool is fetched through
                        // getWrapped() inside that callback rather than captured when the button
                        // is built.
                        withRealTimeValues(new Runnable() { 
                            @Override
                            public void run() {
                                final Tool tool = getWrapped();
                                try {
                                    tool.run();
                                    // On success, the tool's last execution report is shown in a
                                    // large message dialog.
                                    MiscUtils.showLargeMessageDialog(panel, T.t("Execution report"), tool.getLastExecutionReport(), JOptionPane.INFORMATION_MESSAGE); 
                                } catch (Exception ne) { 
                                    // A failure is rethrown as StandardError. Its message holds
                                    // both the exception text and the execution report, so output
                                    // captured before the failure is still shown.
                                    throw new StandardError(ne.toString()+"\n\n"+tool.getLastExecutionReport(), ne);
                                }
                            }
                        });
                    }
                });
        }
        
    }
	
	/** True when the user confirmed (using the OK button) the correctness of his inputs. */
	private boolean okButtonPressed = false;
	/** Draft list of tool descriptors. */
	private SingleTypeCrudPanel<Tool> crudPanel;
	
	public AdministrationToolsEditor(Window parent) {
		super(parent);
		// Closing through the window frame disposes without setting okButtonPressed, so it counts
		// as a cancel.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Modality makes setVisible(true) block the caller until dispose, and main depends on
		// that.
		this.setModal(true);
		this.setTitle(MessageFormat.format(T.t("Tools - {0}"), TheConstants.applicationName));
		this.setIconImage(TheConstants.applicationIcon.getImage());
        this.setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		this.getContentPane().setLayout(new BorderLayout());
		crudPanel = new SingleTypeCrudPanel<Tool>(ToolCrudItem.class, T.t("List"));
		this.getContentPane().add(crudPanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton okButton = new JButton(T.t("OK"));
		buttonPanel.add(okButton);
		okButton.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					okButtonPressed();
				}
			}
		);
		JButton cancelButton = new JButton(T.t("Cancel"));
		buttonPanel.add(cancelButton);
		cancelButton.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelButtonPressed();
				}
			}
		);
	}

	/** User clicked on the cancel button. */
	protected void cancelButtonPressed() {
		this.dispose();
	}

	/** User clicked on the OK button. */
	protected void okButtonPressed() {
		// If the selected entry has unsaved edits, the panel asks the user to settle them. When
		// that returns false, the dialog stays open and nothing is confirmed.
		if ( (crudPanel.getCurrentCrudItem() != null) && (crudPanel.getCurrentCrudItem().isModifying()) && !(crudPanel.userFinalizedPendingModications(crudPanel.getCurrentCrudItem())) ) {
			return;
		}
		// Set before dispose so the flag is already true when the blocked setVisible call returns
		// to the caller.
		okButtonPressed = true;
		this.dispose();
	}

	public boolean hasOkButtonBeenPressed() {
		return okButtonPressed;
	}
	
	/** Serializes the model and returns it as a string. */
	public String write() {
		// Serializes only the draft entries; the caller decides whether to store the result in the
		// configuration.
		return crudPanel.getModel().formatListString();
	}
	
	/** Loads the model from the given serialized value. */
	public void read(String listString) {
		crudPanel.getModel().load(listString);
	}
	
	/** Parses a list of tools from the application config. */
	public static List<Tool> parseConfiguration() {
        // A model without a panel is enough to parse the stored string, so this works with no
        // window shown.
        final SingleTypeCrudModel<Tool> crudModel = new SingleTypeCrudModel<AdministrationFeature.Tool>(ToolCrudItem.class);
        crudModel.load(TheConfiguration.AdministrationConfiguration.commandLineTools);
        return crudModel.getUnwrappedList();
	}
	
	public static void main(String[] args) {
		Main.initializeApplication();
		// A null owner gives an unowned dialog for standalone use.
		final AdministrationToolsEditor dialog = new AdministrationToolsEditor(null);
		dialog.read(TheConfiguration.AdministrationConfiguration.commandLineTools);
		dialog.setVisible(true);
		if (dialog.hasOkButtonBeenPressed()) {
			// The configuration is written and saved to disk only when the user confirmed with OK;
			// Cancel or closing the window leaves it untouched.
			TheConfiguration.AdministrationConfiguration.commandLineTools = dialog.write();
			TheConfiguration.save(TheConstants.configurationFilePath);
		}
	}

}
