// Stand-in for the maker's xy.reflect.ui library (not in any registry): shows objects as forms.
package xy.reflect.ui.control.swing.renderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import xy.reflect.ui.CustomizedUI;
import xy.reflect.ui.info.field.IFieldInfo;
import xy.reflect.ui.info.type.ITypeInfo;

/**
 * Shows an object as a form built from its type description: an editable String field as a text
 * field (set on Enter or focus loss), a read-only String as text (as HTML when it starts with
 * "<"), a List as a list of its items beside the form of the selected item, anything else as its
 * toString(). Each field is titled with its caption unless that is empty.
 */
public class SwingRenderer {
	protected CustomizedUI reflectionUI;

	public SwingRenderer(CustomizedUI reflectionUI) {
		this.reflectionUI = reflectionUI;
	}

	public void openObjectFrame(Object object) {
		final Form form = new Form(object);
		JFrame frame = new JFrame(form.type.getCaption());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(form);
		frame.setSize(900, 650);
		frame.setLocationRelativeTo(null);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				form.visibilityChanged(true);
			}

			@Override
			public void windowClosed(WindowEvent e) {
				form.visibilityChanged(false);
			}
		});
		frame.setVisible(true);
	}

	/**
	 * The form holds field controls only. The library's renderer also adds a control for each
	 * method of the type, and this stub never builds one.
	 */
	protected class Form extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;
		private Object object;
		private ITypeInfo type;
		/** Re-reads each field control's value. */
		private List<Runnable> refreshers = new ArrayList<Runnable>();
		/** Forms of the items selected in this form's lists. */
		private List<Form> subForms = new ArrayList<Form>();

		public Form(Object object) {
			super(new BorderLayout());
			this.object = object;
			this.type = reflectionUI.getTypeInfo(object.getClass());
			JPanel simpleFields = new JPanel();
			simpleFields.setLayout(new BoxLayout(simpleFields, BoxLayout.Y_AXIS));
			JPanel listFields = new JPanel(new GridLayout(0, 1));
			for (IFieldInfo field : type.getFields()) {
				boolean isList = List.class.isAssignableFrom(field.getType());
				JComponent control = isList ? createListControl(field)
						: (!field.isGetOnly() && (field.getType() == String.class)) ? createTextFieldControl(field) : createTextControl(field);
				if (field.getCaption().length() > 0) {
					control.setBorder(BorderFactory.createTitledBorder(field.getCaption()));
				}
				(isList ? listFields : simpleFields).add(control);
			}
			add(simpleFields, BorderLayout.NORTH);
			add(listFields, BorderLayout.CENTER);
		}

		/**
		 * Tells the type description; refreshes the form if it reports a change.
		 */
		public void visibilityChanged(boolean visible) {
			if (type.onFormVisibilityChange(object, visible) && visible) {
				refresh(null);
			}
			if (!visible) {
				for (Form subForm : subForms) {
					subForm.visibilityChanged(false);
				}
			}
		}

		private void refresh(Runnable except) {
			for (Runnable refresher : refreshers) {
				if (refresher != except) {
					refresher.run();
				}
			}
		}

		private JComponent createTextFieldControl(final IFieldInfo field) {
			final JTextField textField = new JTextField();
			textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, textField.getPreferredSize().height * 2));
			final Runnable refresher = new Runnable() {
				@Override
				public void run() {
					textField.setText((String) field.getValue(object));
				}
			};
			refresher.run();
			refreshers.add(refresher);
			final Runnable commit = new Runnable() {
				@Override
				public void run() {
					if (!textField.getText().equals(field.getValue(object))) {
						field.setValue(object, textField.getText());
						refresh(refresher);
					}
				}
			};
			textField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					commit.run();
				}
			});
			textField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					commit.run();
				}
			});
			return textField;
		}

		private JComponent createTextControl(final IFieldInfo field) {
			final JEditorPane textPane = new JEditorPane();
			textPane.setEditable(false);
			textPane.setOpaque(false);
			Runnable refresher = new Runnable() {
				@Override
				public void run() {
					String text = String.valueOf(field.getValue(object));
					if (text.startsWith("<")) {
						textPane.setContentType("text/html");
						textPane.setText("<html><body>" + text + "</body></html>");
					} else {
						textPane.setContentType("text/plain");
						textPane.setText(text);
					}
					textPane.setCaretPosition(0);
				}
			};
			refresher.run();
			refreshers.add(refresher);
			return textPane;
		}

		private JComponent createListControl(final IFieldInfo field) {
			final DefaultListModel<Object> listModel = new DefaultListModel<Object>();
			final JList<Object> list = new JList<Object>(listModel);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			final JPanel detailPanel = new JPanel(new BorderLayout());
			list.addListSelectionListener(new ListSelectionListener() {
				private Form detailForm;

				@Override
				public void valueChanged(ListSelectionEvent e) {
					if (e.getValueIsAdjusting()) {
						return;
					}
					if (detailForm != null) {
						detailForm.visibilityChanged(false);
						subForms.remove(detailForm);
					}
					detailPanel.removeAll();
					detailForm = null;
					if (list.getSelectedValue() != null) {
						detailForm = new Form(list.getSelectedValue());
						subForms.add(detailForm);
						detailPanel.add(new JScrollPane(detailForm), BorderLayout.CENTER);
						detailForm.visibilityChanged(true);
					}
					detailPanel.revalidate();
					detailPanel.repaint();
				}
			});
			Runnable refresher = new Runnable() {
				@Override
				public void run() {
					// The same item (by its text) stays selected
					String selected = (list.getSelectedValue() == null) ? null : list.getSelectedValue().toString();
					list.clearSelection();
					listModel.clear();
					for (Object item : (List<?>) field.getValue(object)) {
						listModel.addElement(item);
						if (item.toString().equals(selected)) {
							list.setSelectedIndex(listModel.size() - 1);
						}
					}
				}
			};
			refresher.run();
			refreshers.add(refresher);
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), detailPanel);
			splitPane.setResizeWeight(0.3);
			splitPane.setDividerLocation(250);
			return splitPane;
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Fills the viewport unless it needs more height than that
			return (getParent() instanceof JViewport) && (getParent().getHeight() > getPreferredSize().height);
		}
	}
}
