/*
 * Shows a list of tab elements on one side of a split pane and the component of the selected
 * element on the other, switching between components through a fading card layout. Each tab is one
 * list-model element plus a card whose name is that element's toString, or a fixed name when
 * nothing is selected. A settled list selection runs onSelectionChange, which schedules the card
 * switch and then the change-listener notification on the event thread. One shared list of
 * disabled elements drives the renderer's enabled look, the selection override that declines those
 * rows, and isEnabledAt.
 */
package xy.phoyo.window.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import xy.lib.theme.EqualizedGlassTheme;
import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;

public class FadingTabbedPane
	extends JSplitPane {

	private static final long serialVersionUID = 1L;

	//============================================================
	// CONSTANTS
	//============================================================
	private static final String NULL_CARD_NAME = FadingTabbedPane.class.getName() + ".NULL_CARD_NAME";

	//============================================================
	// FIELDS
	//============================================================
	protected JList<Object> listControl;
	/**
	 * Index last handled by onSelectionChange, starting at -1 (no selection), so an event
	 * reporting the same index again does nothing.
	 */
	private int lastListSelectionIndex = -1;
	/**
	 * When false, onSelectionChange ignores selection events entirely.
	 */
	private boolean listSelectionHandlingEnabled = true;
	private JPanel currentComponentContainer;
	private FadingTransitionCardLayout cardLayout;
	/**
	 * Elements in tab order; the same index addresses the list row, getTitleAt and getComponentAt.
	 */
	private DefaultListModel<Object> listModel;
	private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	/**
	 * Elements whose tabs are disabled, matched with equals; read by the renderer, the selection
	 * override and isEnabledAt.
	 */
	private List<Object> disabledListElements = new ArrayList<Object>();
	/**
	 * Initial speed handed to the card layout; with 50 the layout's step count is round(2 + 10 ×
	 * 50 / 100) = 7, so fading out takes seven steps of at least 50 ms and fading back in seven
	 * more, about 700 ms in all.
	 */
	private int trasitionSpeedPercent = 50;

	//============================================================
	// CONSTRUCTORS
	//============================================================
	public FadingTabbedPane(final int placement) {
		// First the list...
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout(0, 0));

		listControl = createListControl();
		listControl.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events while the selection is still being adjusted are skipped;
				// only the settled selection is handled.
				if (e.getValueIsAdjusting()) {
					return;
				}
				onSelectionChange();
			}
		});
		// Factory called once here, before the list gets its model; addTab, getTabCount and the
		// accessors all read this same model object.
		listModel = createListModel();
		listControl.setModel(listModel);
		JScrollPane listControlScrolledContainer = new JScrollPane(listControl);
		listControlScrolledContainer.setBorder(BorderFactory.createEmptyBorder());
		listPanel.add(listControlScrolledContainer, BorderLayout.CENTER);

		// Now the panel holding the active component. Default
		// card is first card shown.
		currentComponentContainer = new TransparentPanel();
		// The 50 initial speed lies within the 1 to 100 that the layout's constructor accepts.
		currentComponentContainer.setLayout(cardLayout = new FadingTransitionCardLayout(trasitionSpeedPercent));
		// A zero minimum size lets the divider shrink this side completely.
		currentComponentContainer.setPreferredSize(new Dimension(100, 100));
		currentComponentContainer.setMinimumSize(new Dimension(0, 0));
		// The card for a null element is added first, so it shows until a tab is selected and
		// again whenever the selection clears.
		currentComponentContainer.add(createNullTabComponent(), getCardName(null));

		// And finally the placement of both parts in the JSplitPane.
		if (placement == SwingConstants.LEFT) {
			// LEFT and TOP put the list first; RIGHT and BOTTOM put the content first.
			setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			//
			setLeftComponent(listPanel);
			setRightComponent(currentComponentContainer);
		} else if (placement == SwingConstants.RIGHT) {
			setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			//
			setLeftComponent(currentComponentContainer);
			setRightComponent(listPanel);
		} else if (placement == SwingConstants.TOP) {
			setOrientation(JSplitPane.VERTICAL_SPLIT);
			//
			setLeftComponent(listPanel);
			setRightComponent(currentComponentContainer);
		} else if (placement == SwingConstants.BOTTOM) {
			setOrientation(JSplitPane.VERTICAL_SPLIT);
			//
			setLeftComponent(currentComponentContainer);
			setRightComponent(listPanel);
		} else {
			// Any placement other than the four SwingConstants sides is rejected.
			throw new UnexpectedError();
		}

		// By default, let's always give 30% for the first
		// area.
		listPanel.setMinimumSize(new Dimension(0, 0));
		// change min size, otherwise the pane cannot be resized (with
		// minimum below certain amount of pixels)
		setMinimumSize(new Dimension(10, 10));
		// The ratio applies to whichever component is first, so with RIGHT or BOTTOM it is the
		// content area, not the list, that gets 30%.
		setFirstAreaWidthRatio(0.3d);
	}

	//============================================================
	// METHODS
	//============================================================
	/**
	 * Speed of the fading transition from one component to the
	 * next, as a percentage.<br/>
	 * <br/>
	 * Default is <code>50</code>.
	 */
	public int getTrasitionSpeedPercent() {
		// Read from the card layout rather than the field, so it reflects setTrasitionSpeedPercent
		// calls.
		return this.cardLayout.getFadingSpeedPercentage();
	}

	/**
	 * @see #getTrasitionSpeedPercent
	 */
	public void setTrasitionSpeedPercent(int trasitionSpeedPercent) {
		// The layout's animate reads this value on every step, so a change also affects a
		// transition already running.
		this.cardLayout.setFadingSpeedPercentage(trasitionSpeedPercent);
	}

	/**
	 * Change divider placement.
	 * 
	 * @param ratio
	 *        (0.3 for 30%).
	 */
	public void setFirstAreaWidthRatio(double ratio) {
		// The resize weight gives the first area the same share of later size changes. Until the
		// pane is shown, it has no size yet, so MiscUtils places the divider once it is sized.
		if (this.isShowing()) {
			setResizeWeight(ratio);
			setDividerLocation(ratio);
		} else {
			MiscUtils.setSplitPaneDividerLocationBeforeRealization(this, ratio);
		}
	}

	protected DefaultListModel<Object> createListModel() { return new DefaultListModel<Object>(); }

	/**
	 * Component shown for the null card, that is while nothing is selected; the default is an
	 * empty panel.
	 */
	protected Component createNullTabComponent() { return new JPanel(); }

	public int getSelectedIndex() {
		return this.listControl.getSelectedIndex();
	}

	/**
	 * -1 is routed to clearSelection, which leads onSelectionChange to show the null card.
	 */
	public void setSelectedIndex(int index) {
		if (index == -1) {
			this.listControl.clearSelection();
		} else {
			this.listControl.setSelectedIndex(index);
		}
	}

	protected void onSelectionChange() {
		if (!this.listSelectionHandlingEnabled) { return; }

		// Prevent duplicate handling of an unchanged selection.
		if (this.listControl.getSelectedIndex() == this.lastListSelectionIndex) { return; }

		// The card is switched later on the event thread.
		final int currentIndex = this.listControl.getSelectedIndex();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// -1 means no selection, so the null card is shown.
				if (currentIndex == -1) {
					FadingTabbedPane.this.cardLayout.show(FadingTabbedPane.this.currentComponentContainer, getCardName(null));
				} else {
					// The element is looked up when the runnable runs, using the index captured at
					// event time; getCardName gives the same name addTab registered it under.
					FadingTabbedPane.this.cardLayout.show(FadingTabbedPane.this.currentComponentContainer, getCardName(FadingTabbedPane.this.listControl.getModel().getElementAt(currentIndex)));
				}
				// Listeners run after show has been called, on the event thread.
				notifyChangeListeners();
			}
		});

		// Remember the handled index so that duplicate events are skipped.
		this.lastListSelectionIndex = currentIndex;
	}

	/**
	 * Each listener gets its own ChangeEvent with this pane as source, in registration order.
	 */
	protected void notifyChangeListeners() {
		for (ChangeListener l : this.changeListeners) {
			l.stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * Null maps to a constant built from this class's name and any other element to its toString,
	 * so two elements with equal strings map to the same name. Example: addTab("emailImage",
	 * panel) registers the card "emailImage".
	 */
	protected String getCardName(Object listElement) {
		if (listElement == null) { return NULL_CARD_NAME; }
		return listElement.toString();
	}
	
	/**
	 * Hook for subclasses; the renderer puts the returned icon on the tab, and null means no icon.
	 */
	protected Icon getIcon(Object value) {
		return null;
	}

	protected JList<Object> createListControl() {
		JList<Object> result = new JList<Object>() {
			{
				// Single selection keeps at most one card tied to the list selection.
				this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			}

			@Override
			public void setSelectionInterval(int anchor, int lead) {
				// Disabled elements cannot be selected.
				if (anchor >= 0) {
					// The anchor row's element is looked up and the call is dropped when it is
					// disabled; a negative anchor skips the check and goes straight to the
					// superclass.
					Object item = FadingTabbedPane.this.listControl.getModel().getElementAt(anchor);
					if (FadingTabbedPane.this.disabledListElements.contains(item)) { return; }
				}
				super.setSelectionInterval(anchor, lead);
			}
		};
		// Copies the UIManager control colour into a new plain Color object.
		result.setBackground(new Color(UIManager.getColor("control").getRGB()));
		result.setCellRenderer(new ListCellRenderer<Object>() {
			// The selected cell is rendered as a label, the others as
			// buttons.
			JButton button;
			// One button and one label are reused for every row; each call refills them with that
			// row's text, icon and enabled state.
			JLabel label;

			{
				this.button = createNonSelectedTabRendererComponent();
				this.label = createSelectedTabRendererComponent();
				this.label.setHorizontalAlignment(SwingConstants.CENTER);
				this.label.setOpaque(true);
				//
				if (UIManager.getLookAndFeel() instanceof EqualizedGlassTheme.EqualizedGlassLookAndFeel) {
					// Only under EqualizedGlassLookAndFeel does the selected label get that
					// theme's focused text background; otherwise it keeps its default.
					this.label.setBackground(new Color(((EqualizedGlassTheme.EqualizedGlassLookAndFeel) UIManager.getLookAndFeel()).getFocusedTextBackgroundColor().getRGB()));
				}
				this.label.setBorder(BorderFactory.createTitledBorder(""));
			}

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The shown text is the card name passed through TextUtils.truncateNicely with a
				// limit of 100.
				String text = TextUtils.truncateNicely(getCardName(value), 100); 
				Icon icon = getIcon(value); 
				if (isSelected) {
					this.label.setText(text);
					this.label.setIcon(icon);
					// A disabled element still renders, only with enabled set to false.
					this.label.setEnabled(!FadingTabbedPane.this.disabledListElements.contains(value));
					return this.label;
				} else {
					this.button.setText(text);
					this.button.setIcon(icon);
					this.button.setEnabled(!FadingTabbedPane.this.disabledListElements.contains(value));
					return this.button;
				}
			}
		});
		//
		return result;
	}

	protected JLabel createSelectedTabRendererComponent() {
		JLabel result = new JLabel() {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getForeground() {
				if (!this.isEnabled()) {
					// Use the foreground of a disabled non-selected tab
					// renderer.
					JButton colorSource = createNonSelectedTabRendererComponent();
					colorSource.setEnabled(false);
					return colorSource.getForeground();
				} else {
					return super.getForeground();
				}
			}
		};
		//
		return result;
	}

	/**
	 * Can be overridden to change aspects such as the foreground, the
	 * border, etc. The disabled foreground of the selected tab is also
	 * taken from a disabled instance of this component.
	 */
	protected JButton createNonSelectedTabRendererComponent() {
		return new JButton();
	}

	/**
	 * The component joins the container under the element's card name before the element enters
	 * the list model, so a new list row always has its card in place.
	 */
	public void addTab(Object element, Component component) {
		this.currentComponentContainer.add(component, getCardName(element));
		this.listModel.addElement(element);
	}

	public void addChangeListener(ChangeListener changeListener) {
		this.changeListeners.add(changeListener);
	}

	public void removeChangeListener(ChangeListener changeListener) {
		// Removes one registration, found by equals; a listener added twice stays once.
		this.changeListeners.remove(changeListener);
	}

	/**
	 * Returns the full card name, not the truncated text the renderer shows.
	 */
	public String getTitleAt(int index) {
		Object currentElement = this.listModel.getElementAt(index);
		return getCardName(currentElement);
	}

	public Component getSelectedComponent() {
		int currentIndex = this.listControl.getSelectedIndex();
		// -1 (no selection) gives null rather than the null-tab component.
		if (currentIndex == -1) { return null; }
		return getComponentAt(currentIndex);
	}

	public int getTabCount() {
		return this.listModel.size();
	}

	public Component getComponentAt(int index) {
		Object currentElement = this.listModel.getElementAt(index);
		String currentCardName = getCardName(currentElement);
		// The component is found by card name through the layout.
		return this.cardLayout.getComponent(currentCardName);
	}

	/**
	 * Disabling adds one entry and enabling removes one, so a tab disabled twice needs two
	 * enables. Disabling does not change the current selection.
	 */
	public void setEnabledAt(int tabIndex, boolean b) {
		if (b) {
			this.disabledListElements.remove(this.listModel.getElementAt(tabIndex));
		} else {
			this.disabledListElements.add(this.listModel.getElementAt(tabIndex));
		}
		this.listControl.repaint(); // otherwise the repainting doesn't
																// occur.
	}

	public boolean isEnabledAt(int tabIndex) {
		// Matched by equals, so equal elements at other indexes share the same state.
		return !this.disabledListElements.contains(this.listModel.getElementAt(tabIndex));
	}

	/**
	 * Demo: initializes the application, builds a pane with the list at the bottom and five image
	 * tabs, and shows it in a message dialog.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();
		FadingTabbedPane tabbedPane = new FadingTabbedPane(SwingConstants.BOTTOM);
		tabbedPane.addTab("accessImage", new ImagePanel(ImageCache.PHOYO_INSTANCE.get(TheConstants.accessImageFilePath)));
		tabbedPane.addTab("administrationImage", new ImagePanel(ImageCache.PHOYO_INSTANCE.get(TheConstants.administrationImageFilePath)));
		tabbedPane.addTab("collageImage", new ImagePanel(ImageCache.PHOYO_INSTANCE.get(TheConstants.collageImageFilePath)));
		tabbedPane.addTab("colorsImage", new ImagePanel(ImageCache.PHOYO_INSTANCE.get(TheConstants.colorsImageFilePath)));
		tabbedPane.addTab("emailImage", new ImagePanel(ImageCache.PHOYO_INSTANCE.get(TheConstants.emailImageFilePath)));
		JOptionPane.showMessageDialog(null, tabbedPane);
	}

}
