/*
 * Collects usage trackings in the database and delivers them in batches as Google Analytics
 * events, and records sale events. track stores a record, capped by the configured maximum. A
 * low-priority daemon thread calls sendAllTrackings once per delivery period, and shutdown stops
 * that thread and runs one final delivery. sendTracking anonymizes each record and posts it under
 * a timeout through a shared static client, which initialize must build before any delivery.
 */
package xy.phoyo;

import static xy.phoyo.util.MiscUtils.formatThreadName;
import static xy.phoyo.util.MiscUtils.hexEncode;
import static xy.phoyo.util.MiscUtils.now;
import static xy.phoyo.util.MiscUtils.runWithTimeout;
import static xy.phoyo.util.MiscUtils.sleepSafely;
import static xy.phoyo.util.SystemInstance.getIdentifier;

import com.brsanthu.googleanalytics.DefaultRequest;
import com.brsanthu.googleanalytics.EventHit;
import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;

import java.util.Arrays;
import java.util.Date;

import xy.phoyo.TheConfiguration.GlobalConfiguration;
import xy.phoyo.TheConfiguration.LoggingConfiguration;
import xy.phoyo.TheConfiguration.SystemConfiguration;
import xy.phoyo.TheDatabase.Tracking;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.TextUtils;

@SuppressWarnings("unused")
public class Analytics {
	public static final String TRACKINGS_DELIVERY_URL = "http://www.vendor.example/custom/forward-http-to-google-analytics.php";
	public static final String TRACKINGS_DELIVERY_SECURE_URL = "http://www.vendor.example/custom/forward-https-to-google-analytics.php";
	
	private static GoogleAnalytics googleAnalytics;
	private static Thread regularSender;
	
	/**
	 * Guards initialize and shutdown so that repeated calls of either do nothing.
	 */
	private static boolean initialized;
	
	public static void initialize() {
		if (initialized) return;
		// The client is built before the sender starts, because the sender's first round posts
		// through it.
		setupGoogleAnalytics();
		startRegularSender();
		initialized = true;
	}
	
	public static void shutdown() {
		if (!initialized) return;
		// Interrupt and then join, so the final sendAllTrackings below runs only after any round
		// the sender is in has finished.
		regularSender.interrupt();
		try {
			regularSender.join();
		} catch (InterruptedException e) {
			throw new UnexpectedError(e);
		}
		try {
			sendAllTrackings();
		} catch (Throwable t) {
			Log.error(t);
		}
		initialized = false;
	}
	
	private static void startRegularSender() {
		regularSender = new Thread(formatThreadName(Analytics.class, "RegularSender")) {
			@Override
			synchronized public void run() {
				while (true) {
					sleepSafely(SystemConfiguration.trackingsDeliveryPeriodSeconds * 1000);
					// The loop ends only here. The flag is checked after the sleep, so an
					// interrupt from shutdown stops the loop before another round.
					if (isInterrupted()) return;
					sendAllTrackings();
				}
			}
		};
		// Daemon, so the thread does not keep the JVM alive if shutdown is never called.
		regularSender.setDaemon(true);
		regularSender.setPriority(Thread.MIN_PRIORITY);
		regularSender.start();
	}

	private static void setupGoogleAnalytics() {
		final GoogleAnalyticsConfig googleAnalyticsConfig = new GoogleAnalyticsConfig();
		googleAnalyticsConfig.setHttpsUrl(TRACKINGS_DELIVERY_URL);
		googleAnalyticsConfig.setHttpUrl(TRACKINGS_DELIVERY_SECURE_URL);
		if (LoggingConfiguration.verbose) Log.info("Tracking configuration: " + googleAnalyticsConfig);
		final DefaultRequest googleAnalyticsDefaultRequest = new DefaultRequest();
		googleAnalyticsDefaultRequest.trackingId("UA-00000000-0");
		googleAnalytics = new GoogleAnalytics(googleAnalyticsConfig, googleAnalyticsDefaultRequest);
	}

	public static void track(String used, String... details) {
		if (!GlobalConfiguration.usageTrackingEnabled) {
			if (LoggingConfiguration.verbose) Log.info("Tracking (disabled): " + used);
			return;
		}
		// With a maximum of 100, ordinary trackings are stored up to 99. When the count is exactly
		// 99 the marker becomes the 100th record, and from then on new trackings are dropped.
		if (TheDatabase.getTrackingCount() >= SystemConfiguration.maximumStoredTrackingCount - 1) {
			if (LoggingConfiguration.verbose) Log.info("Skipping tracking: maximum stored tracking count reached");
			if (TheDatabase.getTrackingCount() == SystemConfiguration.maximumStoredTrackingCount - 1)
				TheDatabase.addTracking(new Tracking(new Date(), "MaximumTrackingCountReached", new String[0]));
			return;
		}
		// Newline escaping rewrites the caller's details array in place.
		for (int i = 0; i < details.length; i++) details[i] = TextUtils.escapeNewLines(details[i]);
		if (LoggingConfiguration.verbose) Log.info("Tracking: " + used);
		TheDatabase.addTracking(new Tracking(new Date(), used, details));
	}
	
	/**
	 * Synchronized on the class, so two rounds never run at once and post the same record twice.
	 */
	synchronized public static void sendAllTrackings() {
		if (!GlobalConfiguration.usageTrackingEnabled) return;
		if (LoggingConfiguration.verbose) Log.info("Delivering trackings");
		try {
			for (final Tracking tracking : TheDatabase.getTrackings()) {
				sendTracking(tracking.getDateTime(), tracking.getUsed(), tracking.getDetails());
				// Removal follows a send that returned, so an exception stops the loop and leaves
				// the failed record and all later ones for the next round.
				TheDatabase.removeTracking(tracking);
			}
		} catch (final Exception e) {
			Log.error(e);
		}
	}
	
	public static void sendTracking(Date when, String used, String... details) {
		used = anonymize(used);
		// Like track, this overwrites the details array passed in.
		for (int i = 0; i < details.length; i++) details[i] = anonymize(details[i]);
		final EventHit event = new EventHit();
		// The category is the system property, or TestUser, plus the build number: build 42 gives
		// TestUser-b42.
		event.eventCategory(System.getProperty(
			"xy.phoyo.googleAnalytics.eventCategory",
			"TestUser"
		) + "-" + ("b" + BuildProperties.get().getBuildNumber()));
		event.eventAction(used);
		// Queue time is how long the record waited, in milliseconds: a record stored 5 seconds ago
		// gives 5000.
		event.queueTime((int) (new Date().getTime() - when.getTime()));
		// Details {"a", "b"} become the label "a - b". With no details, no label is set.
		if (details.length > 0) event.eventLabel(TextUtils.stringJoin(Arrays.asList(details), " - "));
		event.clientId(hexEncode(getIdentifier()));
		
		final Runnable target = new Runnable() {
			@Override
			public void run() {
				googleAnalytics.post(event);
			}
		};
		// On timeout the client is closed and replaced, so the next send starts with a fresh
		// instance.
		final Runnable runOnTimeout = new Runnable() {
			@Override
			public void run() {
				googleAnalytics.close();
				setupGoogleAnalytics();
			}
		};
		// A false result means the post did not finish in time, and the exception ends the current
		// sendAllTrackings round.
		if (!runWithTimeout(target, SystemConfiguration.trackingDeliveryTimeoutMilliseconds, 0, runOnTimeout, null))
			throw new UnexpectedError("Failed to send tracking: Transmission timed out");
	}
	
	/**
	 * Each pattern masks from the key to the end of the line, since . stops at line breaks:
	 * "password=abc" becomes "password=**********", and so does "user.name=bob" for a user. key.
	 */
	public static String anonymize(String message) {
		message = message.replaceAll("([Pp]assword)=.*", "$1=**********");
		message = message.replaceAll("([Ll]ogin)=.*", "$1=**********");
		message = message.replaceAll("(user\\..*)=.*", "$1=**********");
		return message;
	}
	
	public static void sessionRealized(double price) {
		// Stores the price as text, for example 2.5 as "2.5".
		TheDatabase.addEvent(new TheDatabase.Event(TheDatabase.Event.Kind.COMPLETED_SALE, now(), new Double(price).toString()));
	}
	
	public static void sessionAborted(double lostCredit) {
		TheDatabase.addEvent(new TheDatabase.Event(TheDatabase.Event.Kind.ABORTED_SALE, now(), new Double(lostCredit).toString()));
	}
	
	public static void main(String[] args) {
		// Clears stored trackings, queues two test ones, and then lets shutdown deliver them in
		// its final round.
		initialize();
		
		// test deletion of old database entries
		for (final Tracking oldTracking : TheDatabase.getTrackings()) TheDatabase.removeTracking(oldTracking);
		
		// queue test trackings
		track("used", "details");
		track("used");
		
		// cleanup
		shutdown();
	}
}
