/*
 * Base for a screen that shows a title, a scrollable message and two buttons: one pages through
 * the message and the other calls the subclass's onContinuePressed. The constructor builds the
 * title, message and button components in that order. prepareToDisplay then lays out the screen
 * and shows the message area and the scroll button only when they have something to show.
 * Subclasses supply the content through setScreenTitle and setScreenDetails.
 */
package xy.phoyo.screen;

import java.awt.Adjustable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

import xy.phoyo.translation.T;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.MultilineScrollLabel;

public abstract class AbstractMessageScreen extends AbstractScreen {

    private static final long serialVersionUID = 1L;

    public AbstractMessageScreen(ExecutionWindow executionWindow) {
        super(executionWindow);
        // These hooks run inside the constructor, so an override executes before the subclass's
        // own field initializers.
        addTitleComponents();
        addMessageComponents();
        addActionComponents();
    }

    protected void addActionComponents() {
        // Keeps a reference to the scroll button so enableScrollButton can later hide it and
        // unconfigure it.
        this.scrollButton = addScreenButton(T.to("Scroll"), getExecutionWindow().getInput().B2().soundEnabled(false), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onScrollPressed();
            }
        });
        addScreenButton(T.to("Return"), getExecutionWindow().getInput().B1(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onContinuePressed();
            }
        });
    }

    /**
     * Adds the components for showing the screen title. Must fill the {@link #titleLabel} field.
     */
    protected void addTitleComponents() {
        this.titleLabel = addScreenTitle("");
    }

    /**
     * Adds the components for showing the screen message. Must fill the {@link #detailsControl} field.
     */
    protected void addMessageComponents() {
        this.detailsControl = addScreenScrollingText("");
    }

    @Override
    public boolean isScreenInterruptible() {
        return true;
    }

    protected abstract void onContinuePressed();

    private void onScrollPressed() {
        final Adjustable verticalScrollBar = detailsControl.getVerticalScrollBar();
        // At or past the last page it wraps to the top; otherwise it moves down half a page. With
        // maximum 1000 and visible amount 200, value 800 returns to the minimum and value 300
        // moves to 400.
        if (verticalScrollBar.getValue() >= verticalScrollBar.getMaximum() - verticalScrollBar.getVisibleAmount()) {
            verticalScrollBar.setValue(verticalScrollBar.getMinimum());
        } else {
            verticalScrollBar.setValue(verticalScrollBar.getValue() + verticalScrollBar.getVisibleAmount() / 2);
        }
        resetScreenInactivityTimeOut(false);
    }

    protected void setScreenTitle(final String title) {
        titleLabel.setText(title);
    }

    protected void setScreenDetails(final String details) {
        detailsControl.getTextControl().setText(details);
        if(detailsControl.getTextControl().getText().length() > 0) {
            detailsControl.getTextControl().setCaretPosition(0);
        }
        updateDetailsControl();
    }

    private void updateDetailsControl() {
        detailsControl.setVisible(detailsControl.getTextControl().getText().length() > 0);
    }

    @Override
    public void prepareToDisplay() {
        // Layout runs first so the scroll bar's visible amount and maximum reflect the current
        // text before they are compared.
        validate();
        updateScreen();
    }

    private void updateScreen() {
        updateDetailsControl();
        final Adjustable verticalScrollBar = detailsControl.getVerticalScrollBar();
        // The button is needed only when the text is taller than the visible area.
        enableScrollButton(verticalScrollBar.getVisibleAmount() < verticalScrollBar.getMaximum());
    }

    private void enableScrollButton(final boolean enabled) {
        // Returns early when the visibility already matches, so configure or unconfigure is never
        // called twice in a row for the same button.
        if (enabled == scrollButton.isVisible()) {
            return;
        }
        if (enabled) {
            getExecutionWindow().getInput().B2().soundEnabled(false).configure(scrollButton, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onScrollPressed();
                }
            });
            scrollButton.setVisible(true);
        } else {
            getExecutionWindow().getInput().B2().unconfigure(scrollButton);
            scrollButton.setVisible(false);
        }
    }

    private MultilineScrollLabel detailsControl;
    private JLabel titleLabel;
    private JButton scrollButton;

}
