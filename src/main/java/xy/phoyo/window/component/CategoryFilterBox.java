package xy.phoyo.window.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import xy.phoyo.translation.T;

/**
 * Search field that enables only the categories (e.g. tabs) whose title or texts (labels, buttons,
 * titled borders, tool tips) contain every word typed, ignoring case. All are enabled when the
 * field is blank.
 */
public class CategoryFilterBox extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Access to the filtered categories, by index.
	 */
	public interface ICategoryControl {
		void setEnabledAt(int categoryIndex, boolean enabled);

		boolean isEnabledAt(int categoryIndex);

		String getTitleAt(int categoryIndex);

		int getCategoryCount();

		Component getComponentAt(int categoryIndex);
	}

	protected ICategoryControl categoryControl;
	protected JTextField searchField;
	/**
	 * Texts by category title; built at the first filtering after creation or reload.
	 */
	private Map<String, List<String>> index;

	public CategoryFilterBox(ICategoryControl categoryControl) {
		this.categoryControl = categoryControl;
		setOpaque(false);
		setLayout(new BorderLayout(5, 0));
		add(new JLabel(T.t("Search:")), BorderLayout.WEST);
		searchField = new JTextField(15);
		add(searchField, BorderLayout.CENTER);
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				runFilter(searchField.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				runFilter(searchField.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				runFilter(searchField.getText());
			}
		});
		searchField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				reloadIndexOnFocus();
			}
		});
	}

	protected void runFilter(String searchString) {
		if (index == null) {
			index = loadIndex();
		}
		String trimmedSearch = searchString.trim().toLowerCase();
		String[] words = (trimmedSearch.length() == 0) ? new String[0] : trimmedSearch.split("\\s+");
		for (int i = 0; i < categoryControl.getCategoryCount(); i++) {
			String title = categoryControl.getTitleAt(i);
			List<String> texts = new ArrayList<String>();
			texts.add(title.toLowerCase());
			if (index.get(title) != null) {
				texts.addAll(index.get(title));
			}
			boolean enabled = true;
			for (String word : words) {
				if (!containsWord(texts, word)) {
					enabled = false;
					break;
				}
			}
			if (categoryControl.isEnabledAt(i) != enabled) {
				categoryControl.setEnabledAt(i, enabled);
			}
		}
	}

	private static boolean containsWord(List<String> texts, String word) {
		for (String text : texts) {
			if (text.contains(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects, in lower case, the texts of each category component tree, by category title.
	 */
	protected Map<String, List<String>> loadIndex() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (int i = 0; i < categoryControl.getCategoryCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collectTexts(categoryControl.getComponentAt(i), texts);
			result.put(categoryControl.getTitleAt(i), texts);
		}
		return result;
	}

	/**
	 * By default the index is rebuilt (at the next filtering) each time the field gets the focus,
	 * to reflect the current category contents.
	 */
	protected void reloadIndexOnFocus() {
		index = null;
	}

	protected void collectTexts(Component component, List<String> texts) {
		if (component instanceof JLabel) {
			addText(((JLabel) component).getText(), texts);
		} else if (component instanceof AbstractButton) {
			addText(((AbstractButton) component).getText(), texts);
		}
		if (component instanceof JComponent) {
			addText(((JComponent) component).getToolTipText(), texts);
			Border border = ((JComponent) component).getBorder();
			while (border instanceof CompoundBorder) {
				addText(getTitle(((CompoundBorder) border).getInsideBorder()), texts);
				border = ((CompoundBorder) border).getOutsideBorder();
			}
			addText(getTitle(border), texts);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collectTexts(child, texts);
			}
		}
	}

	private static String getTitle(Border border) {
		return (border instanceof TitledBorder) ? ((TitledBorder) border).getTitle() : null;
	}

	private static void addText(String text, List<String> texts) {
		if (text == null) {
			return;
		}
		// HTML tags are not searchable text.
		text = text.replaceAll("<[^>]*>", " ").trim();
		if (text.length() > 0) {
			texts.add(text.toLowerCase());
		}
	}

}
