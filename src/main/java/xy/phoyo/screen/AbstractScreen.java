/*
 * Base Swing panel for one screen of the execution window: it stacks its children in a single
 * GridBag row or column and offers helpers that add titles, labels, scrolling text, buttons,
 * images, video and camera panels. Button listeners are wrapped so that clicks are dropped while
 * the screen is timed out, while the window is hidden, or just after another click was handled.
 * screenBegins marks the screen active. onceDisplayed then starts either a looping assistance
 * speech or an inactivity monitor thread; both end by posting inactivityTimedOut to the UI thread,
 * which schedules idle and continues the feature engine. ensureScreenInactivityTimeOutIsCancelled
 * stops both, and removeNotify and markScreenAsEnded call it.
 */
package xy.phoyo.screen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.ISoundEndListener;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.input.InputActionScreenBinding;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.Lighting;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.CameraPanel;
import xy.phoyo.window.component.ImagePanel;
import xy.phoyo.window.component.MultilineScrollLabel;
import xy.phoyo.window.component.TransparentPanel;
import xy.phoyo.window.component.VideoPanel;

public abstract class AbstractScreen extends TransparentPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Forwards a button event to the wrapped listener only when the owning screen has not timed
	 * out, its window is visible and no discard period is running. After forwarding, it opens a
	 * discard period so that a burst of clicks triggers a single action.
	 */
	private static class ScreenActionListener implements ActionListener
	{
		/**
		 * Static, so one handled click suppresses the buttons of every screen until the flusher
		 * thread clears the flag.
		 */
		private static boolean discardingPendingEvents = false;

		private ActionListener delegate;
		private AbstractScreen screen;

		public ScreenActionListener(ActionListener delegate, AbstractScreen screen)
		{
			this.delegate = delegate;
			this.screen = screen;
		}

		public ActionListener getDelegate()
		{
			return delegate;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (screen.timedOut)
				return;

			if (!screen.isScreenOnline())
				return;

			if (isDiscardingPendingEvents())
				return;

			delegate.actionPerformed(e);

			// The flag is raised only after the delegate returns, so events that queued up on the
			// UI thread while the delegate ran arrive during the discard period and are dropped.
			discardPendingEvents();
		}

		private boolean isDiscardingPendingEvents()
		{
			return discardingPendingEvents;
		}

		/**
		 * Raises the flag, then starts a thread that sleeps for the configured discard time and
		 * clears it again; each call starts its own such thread.
		 */
		private static void discardPendingEvents()
		{
			discardingPendingEvents = true;

			new Thread(MiscUtils.formatThreadName(
			  ScreenActionListener.class, "Event Queue Flusher"
			))
			{
				@Override
				public void run()
				{
					MiscUtils.sleepSafely(
					  TheConfiguration.InputConfiguration.pendingEventsDiscardingTimeMilliseconds
					);
					discardingPendingEvents = false;
				}
			}.start();
		}
	}

	/**
	 * Passed to Audio.rotate as a play count large enough that the speech loop is normally ended
	 * by the completion listener in scheduleSessionEndAfterAssistanceSpeech rather than by running
	 * out of plays.
	 */
	protected static final int INFINITE_AUDIO_LOOP_ITERATION_COUNT = 999;

	private GridBagLayout layout;
	private ExecutionWindow executionWindow;
	/**
	 * When true, components flow left to right in row 0; when false, top to bottom in column 0
	 * (see createScreenCompnentConstraints).
	 */
	private boolean horizontalElseVertical;

	private boolean active = false;
	private boolean playingAssistanceSpeech = false;
	/**
	 * While true, every ScreenActionListener of this screen ignores events; set by
	 * inactivityTimedOut and cleared by screenBegins.
	 */
	private boolean timedOut = false;

	/**
	 * Used as a one-shot timer: onEachTimerEvent stops it and re-arms it with a fresh initial
	 * delay, so the next event is timed from the end of the previous handler and events never pile
	 * up.
	 */
	private Timer countDownTimer = new Timer(0, new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			onEachTimerEvent();
		}
	});
	private int delayMilliseconds;
	private boolean timerActive = false;
	/**
	 * Number of handleTimerEvent calls since the last startTimer, starting at 0.
	 */
	private int timerEventIndex;

	private Thread inactivityMonitor;
	/**
	 * Reference time for both the inactivity monitor and the time-out mode of the speech loop; it
	 * is read live, so setScreenCountDownStartTime pushes back a running deadline.
	 */
	private Date countDownStartTime;
	private Sound assistanceSpeech;
	/**
	 * Speech plays left in iteration mode; it is decremented each time a speech ends and the
	 * silence comes next.
	 */
	private int remainingSpeechIterations;

	public abstract boolean isScreenInterruptible();

	public AbstractScreen(ExecutionWindow executionWindow)
	{
		// Defaults to vertical stacking.
		this(executionWindow, false);
	}

	public AbstractScreen(ExecutionWindow executionWindow, boolean horizontalElseVertical)
	{
		this.executionWindow = executionWindow;
		this.horizontalElseVertical = horizontalElseVertical;

		setOpaque(false);

		layout = new GridBagLayout();
		setLayout(layout);

		setOpacity(1);
	}

	public abstract void prepareToDisplay();

	public ExecutionWindow getExecutionWindow()
	{
		return executionWindow;
	}

	/**
	 * Does nothing when the window is hidden; otherwise hands control back to the feature engine.
	 */
	protected void endScreen()
	{
		if (!isScreenOnline())
			return;

		getExecutionWindow().getFeatureEngine().continueFeatureExecution();
	}

	@Override
	public void removeNotify()
	{
		// Stops the timer chain, the speech loop and the monitor thread when the panel leaves the
		// hierarchy, so no later callback acts on a detached screen.
		countDownTimer.stop();

		ensureScreenInactivityTimeOutIsCancelled();

		super.removeNotify();
	}

	public Component addAsJPanel(Component comp, int index)
	{
		return super.add(comp, index);
	}

	/**
	 * The plain add overloads throw so that children get GridBag constraints through
	 * addScreenComponent; addAsJPanel keeps raw JPanel access, and addScreenComponent itself calls
	 * super.add, bypassing these overrides.
	 */
	@Override
	public Component add(Component comp, int index)
	{
		throw new UnexpectedError("Use addScreenComponent()");
	}

	public Component addAsJPanel(Component comp)
	{
		return super.add(comp);
	}

	@Override
	public Component add(Component comp)
	{
		throw new UnexpectedError("Use addScreenComponent()");
	}

	public Component addAsJPanel(String name, Component comp)
	{
		return super.add(name, comp);
	}

	@Override
	public Component add(String name, Component comp)
	{
		throw new UnexpectedError("Use addScreenComponent()");
	}

	public void addAsJPanel(Component comp, Object constraints)
	{
		super.add(comp, constraints);
	}

	@Override
	public void add(Component comp, Object constraints)
	{
		throw new UnexpectedError("Use addScreenComponent()");
	}

	public void addAsJPanel(Component comp, Object constraints, int index)
	{
		super.add(comp, constraints, index);
	}

	@Override
	public void add(Component comp, Object constraints, int index)
	{
		throw new UnexpectedError("Use addScreenComponent()");
	}

	public void addScreenComponent(Component comonent)
	{
		addScreenComponent(comonent, false, false);
	}

	public int indexOf(Component component)
	{
		return MiscUtils.indexOf(this, component);
	}

	/**
	 * Constraints are read before remove because removing a component also drops its entry from
	 * the GridBag layout. index2 counts positions after the removal.
	 */
	public void moveScreenComponent(int index1, int index2)
	{
		Component component = getComponent(index1);

		GridBagConstraints constraints = getScreenComponentConstraints(component);

		remove(component);
		super.add(component, constraints, index2);
	}

	public GridBagConstraints getScreenComponentConstraints(Component component)
	{
		return layout.getConstraints(component);
	}

	public void changeScreenComponentContraints(Component component, boolean horizontalFill, boolean verticalFill)
	{
		changeScreenComponentContraints(component, createScreenCompnentConstraints(horizontalFill, verticalFill));
	}

	/**
	 * Re-adds the component at the end with the new constraints, then moves it back. Example: a
	 * component at index 1 of 3 is removed, appended at index 2, and then moved back to index 1.
	 */
	public void changeScreenComponentContraints(Component component, Object constraints)
	{
		int index = indexOf(component);

		remove(component);
		addScreenComponent(component, constraints);

		moveScreenComponent(indexOf(component), index);
	}

	public void addScreenComponent(Component component, boolean horizontalFill, boolean verticalFill)
	{
		addScreenComponent(component, createScreenCompnentConstraints(horizontalFill, verticalFill));
	}

	public void addScreenComponent(Component component, Object constraints)
	{
		super.add(component, constraints);
	}

	/**
	 * Example: horizontalFill true and verticalFill false give weightx 1, weighty 0 and fill
	 * HORIZONTAL, so the component takes spare width only. RELATIVE on the flow axis places each
	 * new component after the previous one.
	 */
	public GridBagConstraints createScreenCompnentConstraints(boolean horizontalFill, boolean verticalFill)
	{
		GridBagConstraints result = new GridBagConstraints();

		result.insets = new Insets(10, 10, 10, 10);

		if (horizontalFill)
			result.weightx = 1;

		if (verticalFill)
			result.weighty = 1;

		if (horizontalFill && verticalFill)
			result.fill = GridBagConstraints.BOTH;
		else if (horizontalFill)
			result.fill = GridBagConstraints.HORIZONTAL;
		else if (verticalFill)
			result.fill = GridBagConstraints.VERTICAL;
		else
			result.fill = GridBagConstraints.NONE;

		if (horizontalElseVertical)
		{
			result.gridx = GridBagConstraints.RELATIVE;
			result.gridy = 0;
		}
		else
		{
			result.gridx = 0;
			result.gridy = GridBagConstraints.RELATIVE;
		}

		return result;
	}

	public CameraPanel addScreenCameraPanel()
	{
		CameraPanel result = new CameraPanel();
		addScreenComponent(result, true, true);
		return result;
	}

	@SuppressWarnings("serial")
	public JLabel addScreenTitle(String title)
	{
		// Title label that upper-cases its text. On every setFont it rebuilds a matte border in
		// the frame color, half the font size wide on the left and right (a 40-point font gives 20
		// pixels per side), then readjusts its size.
		JLabel result = new JLabel()
		{
			@Override
			public void setText(String text)
			{
				if (text != null)
					text = text.toUpperCase();

				super.setText(text);
			}

			@Override
			public void setFont(Font font)
			{
				super.setFont(font);

				int horizontalGrowth = font.getSize() / 2;
				setBorder(BorderFactory.createMatteBorder(
				  0,
				  horizontalGrowth,
				  0,
				  horizontalGrowth,
				  TheConfiguration.ScreensConfiguration.colorOfTitleFrame
				));
				TextUtils.adjustNiceLabelSize(this);
			}
		};

		result.setText(title);

		result.setHorizontalAlignment(JLabel.CENTER);
		result.setOpaque(true);
		result.setForeground(TheConfiguration.ScreensConfiguration.colorOfTitleText);
		result.setBackground(TheConfiguration.ScreensConfiguration.colorOfTitleFrame);
		result.setFont(
		  TextUtils.getNiceFont(TheConfiguration.ScreensConfiguration.fontSizeOfTitle)
		);

		addScreenComponent(result);

		return result;
	}

	public JLabel addScreenLabel(String text)
	{
		// Label whose text is HTML-escaped and wrapped in HTML with CENTER, so long text wraps and
		// each line is centered.
		JLabel result = new JLabel(text)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void setText(String text)
			{
				if (text == null)
					super.setText(null);
				else
				{
					text = TextUtils.escapeHTML(text, true);

					Font font = getFont();
					// The font can be null when setText runs before any font is set, as in the
					// JLabel constructor; only then is the FONT face tag left out.
					if (font != null)
						text = "<FONT face=\"" + getFont().getFamily() + "\">" + text + "</FONT>";
					text = "<CENTER>" + text + "</CENTER>";
					text = "<HTML>" + text + "</HTML>";

					super.setText(text);
				}
			}
		};
		result.setHorizontalAlignment(JLabel.CENTER);
		result.setForeground(TheConfiguration.ScreensConfiguration.colorOfText);
		result.setFont(
		  TextUtils.getReadableFont(TheConfiguration.ScreensConfiguration.fontSizeOfLabel)
		);

		addScreenComponent(result);

		return result;
	}

	/**
	 * The text control's background is the screen text color, and its foreground is a color far
	 * from it, which keeps the text readable on that background.
	 */
	public MultilineScrollLabel addScreenScrollingText(String text)
	{
		MultilineScrollLabel result = new MultilineScrollLabel(text);

		MiscUtils.setCrossLookAndFeelBackground(
		  result.getTextControl(), TheConfiguration.ScreensConfiguration.colorOfText
		);
		result.getTextControl().setForeground(
		  ImageUtils.getDistantColor(TheConfiguration.ScreensConfiguration.colorOfText)
		);
		result.getTextControl().setBorder(BorderFactory.createEmptyBorder());

		result.getTextControl().setFont(TextUtils.getReadableFont(
		  TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel
		));

		addScreenComponent(result, true, true);

		return result;
	}

	@SuppressWarnings("serial")
	public class ScreenButton extends JButton
	{
		public final static long serialVersionUID = 1l;

		public final static String BACKGROUND_IMAGE_PROPERTY_KEY = "BACKGROUND_IMAGE";

		public ScreenButton()
		{
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFont(TextUtils.getNiceFont(
			  TheConfiguration.ScreensConfiguration.fontSizeOfButton
			));
			setForeground(TheConfiguration.ScreensConfiguration.colorOfButtonText);
			setFocusable(false);
		}

		@Override
		public void addActionListener(ActionListener listener)
		{
			super.addActionListener(new ScreenActionListener(listener, AbstractScreen.this));
		}

		/**
		 * Listeners are stored wrapped, so the wrapper holding this delegate must be removed. Only
		 * the first match is removed.
		 */
		@Override
		public void removeActionListener(ActionListener listener)
		{
			// Listeners are stored wrapped, so the wrapper holding this delegate must be removed
			for (ActionListener wrapper: super.getActionListeners())
				if (wrapper instanceof ScreenActionListener
				  && ((ScreenActionListener) wrapper).getDelegate() == listener)
				{
					super.removeActionListener(wrapper);
					return;
				}
		}

		@Override
		public ActionListener[] getActionListeners()
		{
			// Every stored listener can be cast because addActionListener wraps each one, so
			// callers only ever see their own delegates.
			List<ActionListener> result = new ArrayList<ActionListener>();

			for (ActionListener listener: super.getActionListeners())
				result.add(((ScreenActionListener) listener).getDelegate());

			return result.toArray(new ActionListener[result.size()]);
		}

		@Override
		public Icon getIcon()
		{
			Icon result = super.getIcon();

			if (result == null)
				return null;

			if (!(result instanceof ImageIcon))
				return result;

			// While the screen is active and the button is pressed, a new lit copy of the icon is
			// built on each call; icons that are not ImageIcon are returned unchanged.
			if (isScreenActive() && getModel().isArmed())
			{
				Image image = ((ImageIcon) result).getImage();
				image = addActivatedEffect(image);
				result = new ImageIcon(image);
			}

			return result;
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// The optional BACKGROUND_IMAGE client property is stretched over the whole button
			// before super.paintComponent, so the text and icon are drawn on top of it.
			Image backgroundImage = (Image) getClientProperty(ScreenButton.BACKGROUND_IMAGE_PROPERTY_KEY);

			if (backgroundImage != null)
				if (isScreenActive() && getModel().isArmed())
					g.drawImage(
					  addActivatedEffect(backgroundImage), 0, 0, getWidth(), getHeight(), null
					);
				else
					g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), null);

			super.paintComponent(g);
		}

		@Override
		public Color getForeground()
		{
			return super.getForeground();
		}

		/**
		 * Builds a new filtered image on every call; nothing is cached between paints.
		 */
		protected Image addActivatedEffect(Image image)
		{
			image = ImageUtils.getBufferedImage(image);

			Lighting lighting = new Lighting();
			lighting.radius = 0.5;
			lighting.amount = 100;

			return ImageUtils.filter(image, lighting);
		}

		@Override
		public Dimension getPreferredSize()
		{
			Dimension result = super.getPreferredSize();

			if (result == null)
				return null;

			Font font = getFont();
			if (font == null)
				return result;

			// Example: a 40-point font adds round(12.0) = 12 pixels to both the width and the
			// height.
			result.width += Math.round(font.getSize() * 0.3f);
			result.height += Math.round(font.getSize() * 0.3f);

			return result;
		}

		@Override
		public Dimension getMinimumSize()
		{
			// Returning the preferred size keeps GridBag from shrinking the button below it.
			return getPreferredSize();
		}

		@Override
		public void setText(String text)
		{
			if (text != null)
				text = text.toUpperCase();

			super.setText(text);
		}
	}

	/**
	 * The listener is not added here; it is passed with the button to input.configure.
	 */
	public JButton addScreenButton(String text, InputActionScreenBinding input, ActionListener actionListener)
	{
		JButton result = new ScreenButton();
		result.setText(text);
		addScreenComponent(result);
		
		input.configure(result, actionListener);
		
		return result;
	}
	
	/**
	 * Image panel that keeps the aspect ratio and, when high scaling quality is set, uses bilinear
	 * interpolation. fill controls both axes.
	 */
	public ImagePanel addScreenImage(boolean fill)
	{
		ImagePanel result = new ImagePanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void configureGraphics(Graphics2D g)
			{
				super.configureGraphics(g);

				if (isScalingQualitHigh())
					g.setRenderingHint(
					  RenderingHints.KEY_INTERPOLATION,
					  RenderingHints.VALUE_INTERPOLATION_BILINEAR
					);
			}
		};
		result.setPreservingRatio(true);

		addScreenComponent(result, fill, fill);

		return result;
	}

	public VideoPanel addScreenVideo(boolean fill)
	{
		VideoPanel result = new VideoPanel();
		result.setPreservingRatio(true);

		addScreenComponent(result, fill, fill);

		return result;
	}

	/**
	 * An initial delay of 0 makes the first handleTimerEvent run as soon as the UI thread gets to
	 * it, and later ones every interval after the previous handler ends.
	 */
	protected void startTimer(int eventIntervalMilliseconds)
	{
		this.delayMilliseconds = eventIntervalMilliseconds;

		timerActive = true;
		countDownTimer.setInitialDelay(0);
		timerEventIndex = 0;
		countDownTimer.start();
	}

	protected void stopTimer()
	{
		// Only stops re-arming: an event already scheduled still fires once and runs
		// handleTimerEvent.
		timerActive = false;
	}

	private void onEachTimerEvent()
	{
		countDownTimer.stop();

		// With the window hidden, the chain ends here because the timer is already stopped and is
		// not restarted.
		if (!isScreenOnline())
			return;

		handleTimerEvent();
		timerEventIndex++;

		if (!timerActive)
			return;

		countDownTimer.setInitialDelay(delayMilliseconds);
		countDownTimer.start();
	}

	protected void handleTimerEvent()
	{
	}

	protected int getTimerEventIndex()
	{
		return timerEventIndex;
	}

	/**
	 * Sub-panel with its own row or column orientation, used to nest layouts. It is never shown as
	 * a screen on its own, so the two screen callbacks throw. Its active state follows the parent,
	 * so the pressed-button effects follow the parent screen.
	 */
	protected AbstractScreen createBox(boolean horizontalElseVertical)
	{
		final AbstractScreen parentScreen = this;

		return new AbstractScreen(executionWindow, horizontalElseVertical)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void prepareToDisplay()
			{
				throw new UnexpectedError();
			}

			@Override
			public boolean isScreenInterruptible()
			{
				throw new UnexpectedError();
			}

			@Override
			public boolean isScreenActive()
			{
				return parentScreen.isScreenActive();
			}
		};
	}

	/**
	 * timedOut is set first so that the buttons ignore clicks while the screen ends.
	 */
	protected void inactivityTimedOut()
	{
		Log.info(this + " inactivity timed out");
		
		timedOut = true;

		getExecutionWindow().getFeatureEngine().scheduleIdle();
		endScreen();
	}

	protected boolean hasScreenTimedOut()
	{
		return timedOut;
	}

	/**
	 * Captures the engine's executed step count now. The runnable runs on the UI thread only if
	 * the window is still visible and the count is unchanged. Example: captured at 5, if the
	 * engine has reached step 6 before the UI thread runs it, the runnable is dropped, so a late
	 * timeout cannot end the next screen.
	 */
	protected void invokeLaterFromUIThreadIfStillAtSameStep(final Runnable runnable)
	{
		final int initialExecutedStepCount =
		  getExecutionWindow().getFeatureEngine().getExecutedStepCount();

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isScreenOnline())
					return;

				if (
				  getExecutionWindow().getFeatureEngine().getExecutedStepCount()
				  !=
				  initialExecutedStepCount
				)
					return;

				runnable.run();
			}
		});
	}

	protected boolean isScreenOnline()
	{
		return getExecutionWindow().isVisible();
	}

	protected void scheduleSessionEndAfterAssistanceSpeech(boolean silenceFirst)
	{
		scheduleSessionEndAfterAssistanceSpeech(
		  silenceFirst,
		  true,
		  TheConfiguration.ScreensConfiguration.speechDefaultLoopIterationCount
		);
	}

	/**
	 * Cancels any previous monitor, then polls once per second until the given seconds have passed
	 * since countDownStartTime; it then posts inactivityTimedOut and exits. Timing is accurate to
	 * about one second.
	 */
	protected void scheduleSessionEndOnInactivityTimeOut(final int seconds)
	{
		ensureScreenInactivityTimeOutIsCancelled();
		countDownStartTime = MiscUtils.now();

		inactivityMonitor = new Thread(MiscUtils.formatThreadName(
		  getClass(), "Inactivity Monitor"
		))
		{
			@Override
			public void run()
			{
				while (true)
				{
					if (MiscUtils.secondsElapsedSince(countDownStartTime) >= seconds)
					{
						invokeLaterFromUIThreadIfStillAtSameStep(new Runnable()
						{
							@Override
							public void run()
							{
								inactivityTimedOut();
							}
						});
						break;
					}
					else
						MiscUtils.sleepSafely(1000);

					// Lets ensureScreenInactivityTimeOutIsCancelled stop the loop between polls.
					if (isInterrupted())
						break;
				}
			}
		};
		inactivityMonitor.start();
	}

	/**
	 * Iteration mode ends after iterationsOrtimeOutValue speech plays. Time-out mode ends at the
	 * first sound end after iterationsOrtimeOutValue seconds have passed. Speech and a 10-second
	 * silence alternate through Audio.rotate.
	 */
	protected void scheduleSessionEndAfterAssistanceSpeech(
	  boolean silenceFirst, final boolean iterationsElseTimeOutMode, final int iterationsOrtimeOutValue
	)
	{
		ensureScreenInactivityTimeOutIsCancelled();

		if (iterationsElseTimeOutMode)
			remainingSpeechIterations = iterationsOrtimeOutValue;
		else
			countDownStartTime = MiscUtils.now();

		// One-element array so that the anonymous listener can flip a value captured from this
		// method.
		final boolean[] willPlaySilenceNext = new boolean[1];
		Sound[] sounds;
		if (silenceFirst)
		{
			sounds = new Sound[] {TheConstants.silence10sSoundData, assistanceSpeech};
			willPlaySilenceNext[0] = true;
		}
		else
		{
			sounds = new Sound[] {assistanceSpeech, TheConstants.silence10sSoundData};
			willPlaySilenceNext[0] = false;
		}

		playingAssistanceSpeech = true;
		Audio.rotate(SoundTrack.DEFAULT, sounds, INFINITE_AUDIO_LOOP_ITERATION_COUNT, new ISoundEndListener()
		{
			@Override
			public void handleInterruption()
			{
				playingAssistanceSpeech = false;
			}

			// Trace for iteration mode, no silence first, value 2: the speech ends, silence is
			// next and the count drops to 1, so it returns. The silence ends with the count at 1,
			// so it returns. The speech ends and the count drops to 0, but silence is next, so it
			// returns. The silence ends, and the loop stops and times out.
			@Override
			public void handleCompletion(int remainingPlays)
			{
				willPlaySilenceNext[0] = !willPlaySilenceNext[0];

				if (remainingPlays > 0)
				{
					if (iterationsElseTimeOutMode)
					{
						if (willPlaySilenceNext[0])
							remainingSpeechIterations--;

						// Returning while silence is next lets the final silence play out before
						// the session ends.
						if (remainingSpeechIterations > 0 || willPlaySilenceNext[0])
							return;
					}
					else
						if (MiscUtils.secondsElapsedSince(countDownStartTime) < iterationsOrtimeOutValue)
							return;
				}

				Thread audioStopper = new Thread(MiscUtils.formatThreadName(
				  AbstractScreen.class, "Speech Loop Stopper"
				))
				{
					@Override
					public void run()
					{
						Audio.stop(SoundTrack.DEFAULT);
					}
				};
				audioStopper.start();

				// Goes through the step-count check, so if the engine has already advanced, the
				// finished loop does not end the following screen.
				invokeLaterFromUIThreadIfStillAtSameStep(new Runnable()
				{
					@Override
					public void run()
					{
						inactivityTimedOut();
					}
				});
			}
		});
	}

	/**
	 * Stops the speech loop only when it was started by scheduleSessionEndAfterAssistanceSpeech.
	 * It then interrupts the monitor and waits for it to exit, which can block the caller for up
	 * to about one poll interval.
	 */
	public void ensureScreenInactivityTimeOutIsCancelled()
	{
		if (playingAssistanceSpeech)
		{
			Audio.stop(SoundTrack.DEFAULT);
			// playingAssistanceSpeech will be reset to false in its
			// handleInterruption()
		}

		if (inactivityMonitor != null && inactivityMonitor.isAlive())
		{
			inactivityMonitor.interrupt();
			try
			{
				inactivityMonitor.join();
			}
			catch (InterruptedException e)
			{
				throw new UnexpectedError(e);
			}
		}
	}

	/**
	 * Interruptible screens get a session-ending timeout: speech-driven when vocal assistance is
	 * enabled and a speech is set, otherwise the monitor with the default seconds. Other screens
	 * only play the speech, with nothing that ends the session.
	 */
	public void onceDisplayed()
	{
		if (isScreenInterruptible())
		{
			if (
			  TheConfiguration.AudioConfiguration.vocalAssistanceEnabled
			  &&
			  assistanceSpeech != null
			)
				scheduleSessionEndAfterAssistanceSpeech(false);
			else
				scheduleSessionEndOnInactivityTimeOut(
				  TheConfiguration.ScreensConfiguration.defaultInactivityTimeOutSeconds
				);
		}
		else
		{
			if (
			  TheConfiguration.AudioConfiguration.vocalAssistanceEnabled
			  &&
			  assistanceSpeech != null
			)
				playAssistanceSpeech(false);
		}
	}

	public void onceHidden()
	{
	}

	/**
	 * Restarts the same timeout choice as onceDisplayed; silenceFirst selects whether the loop
	 * opens with the 10-second silence.
	 */
	public void resetScreenInactivityTimeOut(boolean silenceFirst)
	{
		if (
		  TheConfiguration.AudioConfiguration.vocalAssistanceEnabled
		  &&
		  assistanceSpeech != null
		)
			scheduleSessionEndAfterAssistanceSpeech(silenceFirst);
		else
			scheduleSessionEndOnInactivityTimeOut(
			  TheConfiguration.ScreensConfiguration.defaultInactivityTimeOutSeconds
			);
	}

	/**
	 * Joins speech and silence into one sound and loops it with no end listener.
	 * playingAssistanceSpeech stays false, so ensureScreenInactivityTimeOutIsCancelled does not
	 * stop this loop.
	 */
	private void playAssistanceSpeech(boolean silenceFirst)
	{
		Sound[] sounds;
		if (silenceFirst)
			sounds = new Sound[] {
			  TheConstants.silence10sSoundData, assistanceSpeech
			};
		else
			sounds = new Sound[] {
			  assistanceSpeech, TheConstants.silence10sSoundData
			};

		Audio.loop(
		  SoundTrack.DEFAULT,
		  SoundCache.PHOYO_INSTANCE.join(sounds),
		  TheConfiguration.ScreensConfiguration.speechDefaultLoopIterationCount,
		  false
		);
	}

	protected void setScreenAssistanceSpeech(Sound vocalAssistance)
	{
		this.assistanceSpeech = vocalAssistance;
	}

	protected Sound getScreenAssistanceSpeech()
	{
		return assistanceSpeech;
	}

	protected int getRemainingSpeechIterations()
	{
		return remainingSpeechIterations;
	}

	protected void setRemainingSpeechIterations(int remainingSpeechIterations)
	{
		this.remainingSpeechIterations = remainingSpeechIterations;
	}

	protected Date getScreenCountDownStartTime()
	{
		return countDownStartTime;
	}

	protected void setScreenCountDownStartTime(Date startTime)
	{
		this.countDownStartTime = startTime;
	}

	/**
	 * Clearing timedOut lets this screen's buttons accept events again, and resetting the start
	 * time restarts any countdown measured from it.
	 */
	public void screenBegins()
	{
		Log.info("Starting " + this);

		this.countDownStartTime = MiscUtils.now();
		active = true;
		timedOut = false;
	}

	public boolean isScreenEnded()
	{
		return !active;
	}

	/**
	 * Does nothing if the screen is already in the requested state. Ending cancels the speech loop
	 * and the monitor before active is cleared.
	 */
	public void markScreenAsEnded(boolean ended)
	{
		if (ended == !active)
			return;

		if (ended)
		{
			Log.info("Ending " + this);

			ensureScreenInactivityTimeOutIsCancelled();

			active = false;
		}
		else
		{
			Log.info("Resuming " + this);

			active = true;
		}
	}

	public boolean isScreenActive()
	{
		return active;
	}

	/**
	 * The simple class name is what the log lines above print for this screen.
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
