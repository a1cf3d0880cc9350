/*
 * Shows the items of an AbstractCrudModel in a JList on the left with a column of action buttons,
 * and the editor of the selected item on the right. Each button handler checks for unapplied
 * edits, calls beforeListStateChangeAction, turns listExplicitSelectionChange off, asks the model
 * for the change, and turns the flag back on. The model then calls this panel's IListener methods,
 * which set the selection, rebuild the editor via onSelectionChange and call onListStateChange.
 * getModel creates and wires the model lazily, so it must run, for example through connectToModel,
 * before the list shows any items.
 */
package xy.phoyo.window.component.crud;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import xy.phoyo.TheConstants;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.StandardError;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;

public abstract class AbstractCrudPanel extends JSplitPane implements ICrudItemControlListener, AbstractCrudModel.IListener
{
	private static final long serialVersionUID = 1L;

	private JList<Object> listControl;
	/**
	 * False while a button handler changes the model, so the selection changes that follow skip
	 * the unapplied-changes prompt in onSelectionChange.
	 */
	private boolean listExplicitSelectionChange = true;
	/**
	 * Index that was selected at the end of the last onSelectionChange; it is restored when the
	 * user cancels leaving an item with unapplied edits.
	 */
	private int lastListSelection = -1;
	/**
	 * Off while onSelectionChange restores the old index, so the selection event this causes is
	 * ignored rather than running the check again.
	 */
	private boolean listSelectionHandlingEnabled = true;
	/**
	 * Item whose editor is shown, or null when nothing is selected; currentComponent holds that
	 * editor.
	 */
	private AbstractCrudItem current;
	private Component currentComponent;
	private JPanel fieldsPanelContainer;
	private JButton addButton;
	private JButton deleteButton;
	private JButton duplicateButton;
	private JButton clearButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton importButton;
	private JButton exportFButton;
	private AbstractCrudModel model;
	private JPanel buttonPanel;
	private JPanel listPanel = new JPanel();

	protected abstract AbstractCrudModel createModel();

	public AbstractCrudPanel(String listTitle)
	{
		listPanel.setLayout(new BorderLayout(0, 0));

		JLabel listLabel = new JLabel(listTitle);
		listLabel.setHorizontalAlignment(SwingConstants.CENTER);
		listPanel.add(listLabel, BorderLayout.NORTH);

		listControl = createListControl();
		listControl.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				onSelectionChange();
			}
		});
		JScrollPane listControlScrolledContainer = new JScrollPane(listControl);
		listPanel.add(listControlScrolledContainer, BorderLayout.CENTER);

		JPanel buttonPanelContainer = new JPanel();
		listPanel.add(buttonPanelContainer, BorderLayout.WEST);
		buttonPanelContainer.setLayout(new BorderLayout());

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(0, 1));
		buttonPanelContainer.add(BorderLayout.NORTH, buttonPanel);

		addButton = new JButton(T.t("Add"));
		buttonPanel.add(addButton);
		addButton.setToolTipText(T.t("Add an item"));
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addButtonPressed();
			}
		});

		deleteButton = new JButton(T.t("Delete"));
		buttonPanel.add(deleteButton);
		deleteButton.setToolTipText(T.t("Delete the item"));
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteButtonPressed();
			}
		});

		duplicateButton = new JButton(T.t("Duplicate"));
		buttonPanel.add(duplicateButton);
		duplicateButton.setToolTipText(T.t("Duplicate the item"));
		duplicateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				duplicateButtonPressed();
			}
		});

		clearButton = new JButton(T.t("Clear"));
		buttonPanel.add(clearButton);
		clearButton.setToolTipText(T.t("Delete all the items"));
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				clearButtonPressed();
			}
		});

		moveUpButton = new JButton(T.t("Move up"));
		buttonPanel.add(moveUpButton);
		moveUpButton.setToolTipText(T.t("Move the item up"));
		moveUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				moveUpButtonPressed();
			}
		});

		moveDownButton = new JButton(T.t("Move down"));
		buttonPanel.add(moveDownButton);
		moveDownButton.setToolTipText(T.t("Move the item down"));
		moveDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				moveDownButtonPressed();
			}
		});

		importButton = new JButton(T.t("Import..."));
		buttonPanel.add(importButton);
		importButton.setToolTipText(T.t("Import the list"));
		importButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				importButtonPressed();
			}
		});

		exportFButton = new JButton(T.t("Export..."));
		buttonPanel.add(exportFButton);
		exportFButton.setToolTipText(T.t("Export the list"));
		exportFButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exportButtonPressed();
			}
		});

		fieldsPanelContainer = new JPanel();
		fieldsPanelContainer.setLayout(new BorderLayout());
		fieldsPanelContainer.setPreferredSize(new Dimension(100, 100));
		// A zero minimum size lets the divider move fully to either side, since listPanel gets the
		// same below.
		fieldsPanelContainer.setMinimumSize(new Dimension(0, 0));
		
		setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		setLeftComponent(listPanel);
		listPanel.setMinimumSize(new Dimension(0, 0));
		setRightComponent(fieldsPanelContainer);
		setMinimumSize(new Dimension(10, 10));
		setResizeWeight(0.5);
		setDividerLocation(0.5);
	}

	/**
	 * Only triggers the lazy set-up in getModel, which registers this panel as a listener and
	 * installs the list model on the list control.
	 */
	public void connectToModel()
	{
		getModel();
	}

	public Icon getIcon(AbstractCrudItem item)
	{
		return null;
	}

	/**
	 * Default label is the item's serialized line, e.g. '[a.X]: fields'.
	 */
	public String getLabelText(AbstractCrudItem item)
	{
		return getModel().serialize(item);
	}

	public AbstractCrudItem getCurrentCrudItem()
	{
		return current;
	}

	/**
	 * Selects the new item, scrolls to it, rebuilds the editor for it and reports the list change.
	 */
	@Override
	public void added(int newIndex)
	{
		listControl.setSelectedIndex(newIndex);
		listControl.ensureIndexIsVisible(newIndex);
		onSelectionChange();
		onListStateChange();
	}

	/**
	 * The first call creates the model, adds this panel to its listeners and shows its items in
	 * listControl; later calls return the same model.
	 */
	public AbstractCrudModel getModel()
	{
		if (model == null)
		{
			model = createModel();
			model.getListeners().add(this);
			model.conectTo(listControl);
		}
		return model;
	}

	public JPanel getListPanel()
	{
		return listPanel;
	}

	public JPanel getFieldsPanelContainer()
	{
		return fieldsPanelContainer;
	}

	public JPanel getButtonPanel()
	{
		return buttonPanel;
	}

	public JButton getAddButton()
	{
		return addButton;
	}

	public JButton getDeleteButton()
	{
		return deleteButton;
	}

	public JButton getDuplicateButton()
	{
		return duplicateButton;
	}

	public JButton getClearButton()
	{
		return clearButton;
	}

	public JButton getMoveUpButton()
	{
		return moveUpButton;
	}

	public JButton getMoveDownButton()
	{
		return moveDownButton;
	}

	public JButton getImportButton()
	{
		return importButton;
	}

	public JButton getExportButton()
	{
		return exportFButton;
	}

	/**
	 * Yes applies the pending edits through the item and returns true, No returns true and leaves
	 * them unapplied, and Cancel or closing the dialog returns false. Callers abort their action
	 * on false.
	 */
	public boolean userFinalizedPendingModications(AbstractCrudItem current)
	{
		int response = JOptionPane
				.showConfirmDialog(
						listControl,
						T.t("You did not apply the last changes.\nApply now?\n(Otherwise these changes will be lost)"),
						TheConstants.applicationName, JOptionPane.YES_NO_CANCEL_OPTION);
		if (response == JOptionPane.YES_OPTION)
		{
			current.onApplyRequested(this);
			return true;
		}
		if (response == JOptionPane.NO_OPTION)
			return true;
		return false;
	}

	/**
	 * The chosen caption is mapped back to the type at the same position in getItemTypes; returns
	 * null when the dialog is cancelled.
	 */
	private Class<? extends AbstractCrudItem> askType()
	{
		List<Object> options = new ArrayList<Object>();
		for (Class<? extends AbstractCrudItem> t : getModel().getItemTypes())
			options.add(getModel().getItemTypeCaption(t));
		String option = (String) JOptionPane.showInputDialog(this, T.t("Choose the item type:"),
				TheConstants.applicationName, JOptionPane.QUESTION_MESSAGE, null, options.toArray(),
				options.get(0));
		if (option == null)
			return null;
		int index = options.indexOf(option);
		return getModel().getItemTypes()[index];
	}

	/**
	 * With one item type that type is used directly; otherwise the user picks one. The new item
	 * goes right after the selected one (selected 2 gives index 3), or at the end when nothing is
	 * selected, since -1 makes the model append.
	 */
	protected void addButtonPressed()
	{
		if ((current != null) && current.isModifying() && !userFinalizedPendingModications(current))
			return;

		Class<? extends AbstractCrudItem> itemType;
		if (getModel().getItemTypes().length == 1)
			itemType = getModel().getItemTypes()[0];
		else
		{
			itemType = askType();
			if (itemType == null)
				return;
		}
		beforeListStateChangeAction();
		AbstractCrudItem newItem = getModel().createItem(itemType);
		listExplicitSelectionChange = false;
		if (listControl.getSelectedIndex() == -1)
			getModel().add(listControl.getSelectedIndex(), newItem);
		else
			getModel().add(listControl.getSelectedIndex() + 1, newItem);
		listExplicitSelectionChange = true;
	}

	protected void clearButtonPressed()
	{
		if (JOptionPane.showConfirmDialog(this,
				T.t("Do you really want to delete all the items?"), TheConstants.applicationName,
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().clear();
		listExplicitSelectionChange = true;
	}

	/**
	 * Nothing is left to select, so onSelectionChange removes the editor.
	 */
	@Override
	public void cleared()
	{
		onSelectionChange();
		onListStateChange();
	}

	protected void deleteButtonPressed()
	{
		if (listControl.getSelectedIndex() < 0)
			return;
		if (JOptionPane.showConfirmDialog(this,
				T.t("Do you really want to delete the item?"), TheConstants.applicationName, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().delete(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	/**
	 * Selects the item before the deleted one, or index -1 when the first item was deleted, then
	 * rebuilds the editor.
	 */
	@Override
	public void deleted(int deletedIndex)
	{
		listControl.setSelectedIndex(deletedIndex - 1);
		onSelectionChange();
		onListStateChange();
	}

	/**
	 * Writes the whole model text, one serialized item per line, to the chosen file; write
	 * failures become StandardError.
	 */
	protected void exportButtonPressed()
	{
		String filePath = FileUtils.askFilePath(this, T.t("Save"),
				new String[] { getFileNameExtension() }, null);
		if (filePath == null)
			return;
		String modelString = getModel().formatListString();
		try
		{
			FileUtils.write(new File(filePath), modelString, false);
		}
		catch (Exception e)
		{
			throw new StandardError(e.toString(), e);
		}
	}

	/**
	 * Extension offered by the file dialogs for both import and export.
	 */
	protected String getFileNameExtension()
	{
		return "txt";
	}

	/**
	 * Existing items are kept because append is true. The read items go in at the selected index,
	 * pushing the selected item down, or at the end when nothing is selected, since -1 means the
	 * end in load.
	 */
	protected void importButtonPressed()
	{
		if ((current != null) && current.isModifying() && !userFinalizedPendingModications(current))
			return;
		String filePath = FileUtils.askFilePath(this, T.t("Open"),
				new String[] { getFileNameExtension() }, null);
		if (filePath == null)
			return;
		String modelString;
		try
		{
			modelString = FileUtils.read(new File(filePath));
		}
		catch (Exception e)
		{
			throw new StandardError(e.toString(), e);
		}
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().load(modelString, true, listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	/**
	 * Sent once after load or setList; the list state is reported before the editor is rebuilt.
	 */
	@Override
	public void batchChange()
	{
		onListStateChange();
		onSelectionChange();
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public AbstractCrudItem getSelected()
	{
		if (listControl.getSelectedIndex() < 0)
			return null;
		return getModel().getList().get(listControl.getSelectedIndex());
	}

	/**
	 * A non-null element must be in the model; the assertion checks this before it is selected.
	 */
	public void setSelected(AbstractCrudItem element)
	{
		if (element == null)
			listControl.clearSelection();
		else
		{
			final int index = getModel().getList().indexOf(element);
			Assertion.check(new Assertion.Predicate()
			{
				@Override
				protected boolean isTrue()
				{
					if (index >= 0)
						return true;
					return false;
				}
			});
			listControl.setSelectedIndex(index);
		}
	}

	protected void duplicateButtonPressed()
	{
		if (listControl.getSelectedIndex() < 0)
			return;
		if ((current != null) && current.isModifying() && !userFinalizedPendingModications(current))
			return;
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().duplicate(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	/**
	 * The copy sits right after the original and becomes the selected item with its own editor.
	 */
	@Override
	public void duplicated(int duplicatedIndex)
	{
		listControl.setSelectedIndex(duplicatedIndex);
		onSelectionChange();
		onListStateChange();
	}

	/**
	 * Does nothing without a selection or when the last item is selected, so moveDown always has
	 * an item after it to swap with.
	 */
	protected void moveDownButtonPressed()
	{
		if (listControl.getSelectedIndex() < 0)
			return;
		if (listControl.getSelectedIndex() == getModel().getList().size() - 1)
			return;
		if ((current != null) && current.isModifying() && !userFinalizedPendingModications(current))
			return;
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().moveDown(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	/**
	 * Unlike added and deleted, this does not call onSelectionChange directly; the moved item
	 * keeps being the current one at its new index.
	 */
	@Override
	public void movedDown(int newIndex)
	{
		listControl.setSelectedIndex(newIndex);
		onListStateChange();
	}

	/**
	 * Index 0 has no item before it, so <= 0 covers both no selection and the first item.
	 */
	protected void moveUpButtonPressed()
	{
		if (listControl.getSelectedIndex() <= 0)
			return;
		if ((current != null) && current.isModifying() && !userFinalizedPendingModications(current))
			return;
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().moveUp(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	@Override
	public void movedUp(int newIndex)
	{
		listControl.setSelectedIndex(newIndex);
		onListStateChange();
	}

	/**
	 * Called from an item's editor before it changes the item, so the subclass hook runs just as
	 * it does before list actions.
	 */
	@Override
	public void beforeItemUpdate(AbstractCrudItem item)
	{
		beforeListStateChangeAction();
	}

	/**
	 * notifyUpdate makes the model send updated, which already calls onListStateChange; this
	 * method then calls it a second time.
	 */
	@Override
	public void itemUpdated(AbstractCrudItem item)
	{
		getModel().notifyUpdate(item);
		onListStateChange();
	}

	@Override
	public void updated(int updatedIndex)
	{
		onListStateChange();
	}

	/**
	 * If the user, not a button handler, picks a different index while the current item has
	 * unapplied edits and then cancels, the old index is restored with handling off and the old
	 * editor stays. Otherwise the selected item's editor replaces the previous one, or the right
	 * side is left empty, and the index is saved for the next check.
	 */
	protected void onSelectionChange()
	{
		if (!listSelectionHandlingEnabled)
			return;
		if (listExplicitSelectionChange && (listControl.getSelectedIndex() != lastListSelection))
		{
			if ((current != null) && current.isModifying()
					&& !userFinalizedPendingModications(current))
			{
				listSelectionHandlingEnabled = false;
				listControl.setSelectedIndex(lastListSelection);
				listSelectionHandlingEnabled = true;
				return;
			}
		}
		current = null;
		if (listControl.getSelectedIndex() >= 0)
			current = getModel().getList().get(listControl.getSelectedIndex());

		if (currentComponent != null)
		{
			fieldsPanelContainer.remove(currentComponent);
			currentComponent = null;
			fieldsPanelContainer.repaint();
		}
		if (current != null)
		{
			// The item builds its editor with this panel as the listener, so its beforeItemUpdate
			// and itemUpdated calls come back here.
			currentComponent = current.createComponent(this);
			fieldsPanelContainer.add(currentComponent);
		}
		fieldsPanelContainer.validate();
		lastListSelection = listControl.getSelectedIndex();
	}

	protected abstract void beforeListStateChangeAction();
	protected abstract void onListStateChange();

	protected JList<Object> createListControl()
	{
		JList<Object> list = new JList<Object>();
		// Single selection matches the model operations, which each act on one selected index.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				AbstractCrudItem item = (AbstractCrudItem) value;
				label.setText(getLabelText(item));
				label.setIcon(AbstractCrudPanel.this.getIcon(item));
				// The text is shortened with a limit of 100 and HTML-escaped before any markup is
				// added, so item text shows literally inside the HTML label.
				label.setText(TextUtils.truncateNicely(label.getText(), 100));
				label.setText(TextUtils.escapeHTML(label.getText()));
				Color labelBackground;
				Color labelForeground;
				// Selected rows are white on blue; other rows alternate, with index 0 white and
				// index 1 light blue.
				if (isSelected)
				{
					labelBackground = Color.BLUE;
					labelForeground = Color.WHITE;
				}
				else if (index % 2 == 0)
				{
					labelBackground = Color.WHITE;
					labelForeground = Color.BLACK;
				}
				else
				{
					labelBackground = new Color(232, 247, 255);
					labelForeground = Color.BLACK;
				}
				label.setBackground(labelBackground);
				label.setText("<font color=\"" + MiscUtils.toHTML(labelForeground) + "\">" + label.getText() + "</font>");
				// The hook sees the text with the font tag but before the html wrapper, so it can
				// add its own markup.
				decorateItemEntryLabel(list, item, index, isSelected, cellHasFocus, label);
				label.setText("<html>" + label.getText() + "</html>");
				return label;
			}
		});
		return list;
	}

	/**
	 * By default adds nothing to the entry label.
	 */
	protected void decorateItemEntryLabel(JList<?> list, AbstractCrudItem item, int index, boolean isSelected, boolean cellHasFocus, JLabel label)
	{}
}
