package xy.phoyo.window.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.translation.T;

/**
 * <p>
 * Manages a current cheat code entered by the user.
 * </p>
 * <p>
 * Keeps track of the history of inputs and allows to reset.
 * </p>
 */

public class ScreenCheatCodeManager {

    /**
     * <p>
     * Listens to incoming cheat codes.
     * </p>
     */

    public interface Listener {

        /**
         * <p>
         * Invoked when a symbol button was pressed and its symbol was added to the history
         * (the oldest symbol being dropped first when the maximum length is reached).
         * </p>
         */

        public void cheatCodeChanged(String newCheatCode);

    }

    // Attributes

    private String currentCheatCode = "";
    private JButton cheatCodeOKButton;
    private JButton cheatCodeCancelButton;

    private int maxLength;

    // Constructors

    /**
     * <p>
     * Makes a new screen cheat code manager bound to two symbol buttons of the screen.
     * </p>
     */

    public ScreenCheatCodeManager (AbstractScreen screen, int maxLength, final Listener listener) {
        this.maxLength = maxLength;

        // The constructor wires only symbols 1 and 2. Each button is bound to the B1 or B2 input
        // with sound disabled, and every press appends its symbol to the history.
        cheatCodeOKButton = screen.addScreenButton(
                T.to("Symbol n°1"),
                screen.getExecutionWindow().getInput().B1().soundEnabled(false),
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        cheatCode(1, listener);
                    }
                }
            );

        cheatCodeCancelButton = screen.addScreenButton(
            T.to("Symbol n°2"),
            screen.getExecutionWindow().getInput().B2().soundEnabled(false),
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cheatCode(2, listener);
                }
            }
        );
    }

    // Actions

    /**
     * <p>
     * Responds to a button being pressed by adding to the cheat history.
     * </p>
     */

    private void cheatCode (int buttonCode, Listener listener) {
        char buttonCodeChar;

        if (buttonCode == 1) {
            buttonCodeChar = '1';
        }
        else if (buttonCode == 2) {
            buttonCodeChar = '2';
        }
        else {
            // Only 1 and 2 come from the listeners the constructor installs.
            throw new UnexpectedError();
        }

        // A positive maxLength makes the history a sliding window. With maxLength 3 and "121",
        // pressing 2 drops the oldest symbol and gives "212". Zero or a negative value lets the
        // code grow without bound.
        if (maxLength > 0 && currentCheatCode.length() == maxLength) {
            currentCheatCode = currentCheatCode.substring(1);
        }

        currentCheatCode = currentCheatCode + buttonCodeChar;
        // The listener always receives the trimmed history, so its length never exceeds a positive
        // maxLength.
        listener.cheatCodeChanged(currentCheatCode);
    }

    // Accessors

    /**
     * <p>
     * Returns the current typed cheat code since last reset.
     * </p>
     */

    public String getCurrentCheatCode () {
        return currentCheatCode;
    }

    /**
     * <p>
     * Resets the cheat code.
     * </p>
     */

    public void reset () {
        // Resetting does not notify the listener; only button presses do.
        currentCheatCode = "";
    }

    /**
     * <p>
     * Returns the OK button for visual display.
     * </p>
     */

    public JButton getCheatCodeOKButton () {
        return cheatCodeOKButton;
    }

    /**
     * <p>
     * Returns the cancel button for visual display.
     * </p>
     */

    public JButton getCheatCodeCancelButton () {
        return cheatCodeCancelButton;
    }
}
