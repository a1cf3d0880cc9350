/*
 * Runs two paid sessions in a fixed order on one application started with keyboard input, an idle
 * screen, a one-second countdown, payment on and a limit of one session. The first session shoots,
 * pays 3 with two key-based coins, then checks the sale event, the credit and the remaining count.
 * The second test depends on the first having used the only session and expects the limit error.
 */
package xy.phoyo.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.AdministrationConfiguration;
import xy.phoyo.TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration;
import xy.phoyo.TheDatabase;
import xy.phoyo.screen.ErrorDisplayScreen;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.PaymentScreen;
import xy.phoyo.translation.T;
import xy.phoyo.util.TextUtils;

/** Paid sessions with the default KeyBased coin acceptor (numpad 1 to 6) and a sessions limit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PaymentSessionTest {

	/**
	 * Shared by both tests and started only once, so the second test continues on the window the
	 * first leaves behind.
	 */
	private static SessionDriver driver;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		// A limit of one remaining session lets the first test use it up and the second test meet
		// the refusal.
		driver = SessionDriver.start(
				"--override-config", "Input.channelMouseOrKeyboardOrTouchScreen", "Keyboard",
				"--override-config", "RawFormat.enabled", "true",
				"--override-config", "Screens.startWithIdleScreenIfEnabled", "true",
				"--override-config", "Camera.Photo.shotCountDownSeconds", "1",
				"--override-config", "ImageProcessing.postProcessingEffectsEnabled", "false",
				"--override-config", "Payment.enabled", "true",
				"--override-config", "Administration.sessionsLimited", "true",
				"--override-config", "Administration.remainingSessions", "1");
	}

	/** Simple Photo (1) + File transfer (2), paid after the shot with coins of channel 2 (1) and channel 1 (2). */
	@Test
	@Order(1)
	public void paidSessionWithKeyBasedCoins() throws Exception {
		List<File> album = SessionDriver.listAlbum();
		driver.shoot("Simple Photo");
		PaymentScreen screen = driver.waitFor(PaymentScreen.class);
		// The price of 3 (Simple Photo 1 plus File transfer 2) appears as formatted money before
		// any coin is inserted.
		assertTrue(SessionDriver.getTexts(screen).contains(TextUtils.formatMoney(3)), SessionDriver.getTexts(screen));

		insertCoin(KeyEvent.VK_NUMPAD2, CoinAcceptorConfiguration.channel2Value);
		// After a coin of 1 the screen shows the 2 still due: 3 minus 1.
		assertTrue(SessionDriver.getTexts(screen).contains(TextUtils.formatMoney(2)), SessionDriver.getTexts(screen));
		// The expected credit is cumulative: 1 plus 2 gives 3, which covers the price and shows
		// "Payment done".
		insertCoin(KeyEvent.VK_NUMPAD1, CoinAcceptorConfiguration.channel2Value + CoinAcceptorConfiguration.channel1Value);
		assertTrue(SessionDriver.getTexts(screen).contains(T.to("Payment done").toUpperCase()), SessionDriver.getTexts(screen));
		driver.press(1);

		driver.waitForAlbumPicture(album);
		// waitUntil treats null as not yet and stops on true, so it polls until at least one event
		// is stored; the first one is the sale.
		SessionDriver.waitUntil("the sale event", () -> (TheDatabase.getEvents().length > 0) ? true : null);
		TheDatabase.Event sale = TheDatabase.getEvents()[0];
		assertEquals(TheDatabase.Event.Kind.COMPLETED_SALE, sale.getKind(), Arrays.toString(TheDatabase.getEvents()));
		assertEquals(3.0, Double.parseDouble(sale.getValue()));
		// The whole credit of 3 is spent on a price of 3, leaving 0.
		assertEquals(0.0, driver.getWindow().getCurrentCredit());
		// The one allowed session has been used, so the count drops from 1 to 0.
		assertEquals(0, AdministrationConfiguration.remainingSessions);
	}

	@Test
	@Order(2)
	public void refusesASessionWhenNoneRemain() throws Exception {
		// Starts from the idle screen that the first session returns to.
		driver.waitFor(IdleScreen.class);
		driver.press(1);
		driver.choose("Simple Photo");
		ErrorDisplayScreen screen = driver.waitFor(ErrorDisplayScreen.class);
		String message = T.to("The maximum number of authorized sessions has been reached !");
		String details = TestSupport.findComponent(screen, JTextArea.class).getText();
		assertTrue(details.contains(message), details);
	}

	/** A guest's key press, through the AWT event queue, then waits for the credit it brings and the screen's update. */
	private static void insertCoin(final int keyCode, double expectedCredit) throws Exception {
		SessionDriver.onEventThread(() -> {
			// Keys go to the component that has focus, or to the window when none does, because a
			// KeyEvent needs a source component.
			Component target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (target == null)
				target = driver.getWindow();
			// Posting a press and a release to the system event queue makes them reach the
			// application like real numpad input rather than a direct method call.
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
				target.getToolkit().getSystemEventQueue().postEvent(new KeyEvent(target, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		SessionDriver.waitUntil("a credit of " + expectedCredit, () -> (driver.getWindow().getCurrentCredit() == expectedCredit) ? true : null);
		// The credit is set before the payment screen updates its texts, in the same event.
		SessionDriver.onEventThread(() -> null);
	}
}
