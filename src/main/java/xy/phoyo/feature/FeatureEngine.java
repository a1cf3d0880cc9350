/*
 * The feature engine drives one execution window through feature steps: it cleans up the old step,
 * sets up the new one and displays its screen. It keeps a stack of resume actions, one pushed each
 * time a feature or sub-feature starts. When a step has no next step, the top action ends that
 * feature and continues its parent. A one-shot override lets idle timeouts, errors and sub-feature
 * endings replace the next step the current step would choose. Before each move, errors that other
 * threads queued are drained and rethrown.
 */
package xy.phoyo.feature;

import java.util.Stack;

import javax.swing.SwingUtilities;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.AsynchronousErrorQueue;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature.AbstractStep;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.util.Accessor;
import xy.phoyo.window.ExecutionWindow;

public class FeatureEngine {
	/**
	 * Entries are pushed by execute, prepareSubFeatureExecution, loop and forceStartSubFeature,
	 * and each entry is popped once, when the step sequence it belongs to yields a null next step.
	 */
	private Stack<Runnable> resumeStack = new Stack<Runnable>();

	/**
	 * When set, this replaces the current step's own getNext on the next continuation only, and is
	 * then cleared.
	 */
	private Accessor<AbstractStep> nextStepOverrider;

	private AbstractStep currentStep;

	private int executedStepCount = 0;

	private ExecutionWindow executionWindow;

	public FeatureEngine(ExecutionWindow executionWindow) {
		this.executionWindow = executionWindow;
	}

	public AbstractStep getCurrentStep() {
		return currentStep;
	}

	public int getExecutedStepCount() {
		return executedStepCount;
	}

	/**
	 * This does nothing when there is no window. Inside the busy indicator, the previous step is
	 * cleaned up before the new one is set up, so the two never overlap. currentStep is assigned
	 * before setUp so that code running in setUp already sees the new step.
	 */
	public void transitToStep(final AbstractStep newStep) {
		if (executionWindow == null) {
			return;
		}

		executionWindow.showBusyWhile(new Runnable() {
			public void run() {
				if (currentStep != null) {
					currentStep.cleanUp(executionWindow);
				}

				Log.info("Execution step => " + newStep);

				Analytics.track("ExecutionStep(" + newStep + ")");
				currentStep = newStep;
				currentStep.setUp(executionWindow);
			}
		});
		executedStepCount++;

		// The screen is fetched after setUp so that it reflects what setUp prepared.
		AbstractScreen screen = newStep.getScreen(executionWindow);
		executionWindow.display(screen);
	}

	/**
	 * This resets everything the engine tracks; pending resume actions and any pending override
	 * are dropped without running.
	 */
	public void cleanUpFeaturesExecution() {
		resumeStack.clear();
		nextStepOverrider = null;


		currentStep = null;

		executedStepCount = 0;
	}

	public synchronized void continueFeatureExecution() {
		// Ignore calls while this window is not the currently online one
		if (ExecutionWindow.getCurrentlyOnline() != executionWindow) {
			return;
		}

		if (getCurrentStep() == null) {
			throw new StandardError("No current execution step defined");
		}

		// Queued asynchronous errors are thrown here before any step moves, so the current step
		// stays current.
		checkAsynchronousErrorQueue();

		AbstractStep currentStep = getCurrentStep();

		AbstractStep nextStep;
		if (nextStepOverrider != null) {
			nextStep = nextStepOverrider.get();
			nextStepOverrider = null;
		}
		else {
			nextStep = currentStep.getNext(executionWindow);
		}

		// A null next step ends the innermost running feature: its resume action cleans it up, may
		// schedule an override, and calls back into this method. Java monitors are re-entrant, so
		// that nested call does not block. A null next step with nothing to resume is an error.
		if (nextStep == null) {
			if (resumeStack.size() == 0) {
				throw new StandardError("No following step defined");
			}
			else {
				resumeStack.pop().run();
			}
		}
		else { // Proceed as next screen, if any
			// Reset the inError/timedOut flags
			nextStep.getFeature().setTimedOut(false);
			nextStep.getFeature().setInError(false);

			transitToStep(nextStep);
		}
	}

	/**
	 * feature.setUp runs at once, but its cleanUp is deferred to the pushed resume action that
	 * runs when the feature's steps run out.
	 */
	public synchronized void execute(final AbstractFeature feature) {
		Log.info("Staring feature " + feature);
		feature.setUp();
		resumeStack.add(new Runnable() {
			public void run() {
				Log.info("Ending feature: " + feature);
				feature.cleanUp();
				continueFeatureExecution();
			}
		});
		transitToStep(feature.getFirstStep());
	}

	/**
	 * Idle takes priority over error, and error over a normal ending. For example, a sub-feature
	 * that both timed out and failed is resumed through its idle step. With no override accessor,
	 * the step is computed now from the interrupted step's onIdle or onResume, or from the
	 * feature's default hooks when there is no step.
	 */
	private void scheduleResuming(
			AbstractFeature interruptedFeature,
			AbstractStep interruptedStep,
			boolean causedByIdleTimeout,
			boolean causedByError,
			Accessor<AbstractStep> nextStepAccessor,
			Accessor<AbstractStep> resumingStepOverrideAccessor,
			Accessor<AbstractStep> idleStepOverrideAccessor) {
		if (causedByIdleTimeout) {
			Log.info("Idle timeout detected. Scheduling the idle step of " + interruptedFeature);

			if (idleStepOverrideAccessor == null) {
				if (interruptedStep != null) {
					idleStepOverrideAccessor = Accessor.returning(interruptedStep.onIdle(executionWindow));
				}
				else {
					idleStepOverrideAccessor = Accessor.returning(interruptedFeature.defaultOnIdle(null, executionWindow));
				}
			}

			overrideNextStep(idleStepOverrideAccessor);
		}
		else if (causedByError) {
			Log.info("Error detected. Scheduling the resuming of " + interruptedFeature);

			if (resumingStepOverrideAccessor == null) {
				if (interruptedStep != null) {
					resumingStepOverrideAccessor = Accessor.returning(interruptedStep.onResume(executionWindow));
				}
				else {
					resumingStepOverrideAccessor = Accessor.returning(interruptedFeature.defaultOnResume(null, executionWindow));
				}
			}

			overrideNextStep(resumingStepOverrideAccessor);
		}
		else {
			overrideNextStep(nextStepAccessor);
		}
	}

	/**
	 * The caller must actually run the returned step, for instance by returning it from getNext,
	 * because the resume action is pushed at once. Timeout and error flags of the sub-feature are
	 * copied to the parent before the resume is scheduled.
	 */
	public AbstractStep prepareSubFeatureExecution(final AbstractFeature parentFeature, final AbstractFeature subFeature, final Accessor<AbstractStep> nextStepAccessor, final Accessor<AbstractStep> resumingStepOverrideAccessor, final Accessor<AbstractStep> idleStepOverrideAccessor) {
		resumeStack.add(new Runnable() {
			public void run() {
				Log.info("Ending sub-feature: " + subFeature);
				subFeature.cleanUp();

				if (subFeature.isTimedOut()) {
					parentFeature.setTimedOut(true); // Bubble the idle timeout to the parent
				}

				// Take care of errors (and the potential recovering)
				if (subFeature.isInError()) {
					parentFeature.setInError(true); // Bubble the error to the parent
				}

				scheduleResuming(parentFeature, null, subFeature.isTimedOut(), subFeature.isInError(), nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);

				continueFeatureExecution(); // "Ask" the engine to continue the (parent) feature execution...
			}
		});

		// Arrange the procedure to make sure the subfeature setUp() method is called
		return subFeature.getFirstStep().new StepProxy() {
			@Override
			public void setUp(ExecutionWindow w) {
				Log.info("Staring sub-feature " + subFeature);
				subFeature.setUp();
				super.setUp(w);
			}
		};
	}

	/**
	 * The feature is its own parent, so every ending, whether normal, idle or error, asks the
	 * accessor. The accessor calls loop again, registering a fresh ending and restarting at the
	 * first step, so the feature repeats without end. The proxy's getFeature delegates, so the
	 * feature itself is returned.
	 */
	public AbstractFeature loop(final AbstractFeature feature) {
		Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractFeature.AbstractStep>() {
			@Override
			public AbstractStep get() {
				return loop(feature).getFirstStep();
			}
		};
		return prepareSubFeatureExecution(feature, feature, nextStepAccessor, nextStepAccessor, nextStepAccessor).getFeature();
	}

	public void forceStartSubFeature(final AbstractFeature subFeature) {
		// This is captured before currentStep is cleared below, so the resume action can hand
		// control back to this step through its onResume.
		final AbstractStep interruptedStep = currentStep;

		synchronized (AbstractFeature.class) {
			resumeStack.add(new Runnable() {
				public void run() {
					Log.info("Ending enforced sub-feature: " + subFeature);
					subFeature.cleanUp();

					Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>() {
						@Override
						public AbstractStep get() {
							return interruptedStep.onResume(executionWindow);
						}
					};

					// Bubble the idle timeout to the parent
					if (subFeature.isTimedOut()) {
						interruptedStep.getFeature().setTimedOut(true);
					}

					// Take care of errors (and the potential recovering)
					if (subFeature.isInError()) {
						interruptedStep.getFeature().setInError(true); // Bubble the error to the parent
					}

					// With no feature and no override accessors, scheduleResuming derives the idle
					// or resume step from the interrupted step itself.
					scheduleResuming(null, interruptedStep, subFeature.isTimedOut(), subFeature.isInError(), nextStepAccessor, null, null);

					continueFeatureExecution(); // "Ask" the engine to continue the (parent) feature execution...
				}
			});

			// Forced starts must happen on the Swing event thread.
			Assertion.check(new Assertion.Predicate() {
				@Override
				protected boolean isTrue() {
					if (SwingUtilities.isEventDispatchThread() == false) {
						return false;
					}

					return true;
				}
			});

			currentStep = null; // Keep the interrupted step from being cleaned up on transition

			Log.info("Enforcing sub-feature: " + subFeature);
			subFeature.setUp();
			transitToStep(subFeature.getFirstStep());
		}
	}

	private void overrideNextStep(Accessor<AbstractStep> nextStepAccessor) {
		nextStepOverrider = nextStepAccessor;
	}

	/**
	 * This must not be called while no step is current. The idle step is resolved now, but it only
	 * takes effect at the next continueFeatureExecution.
	 */
	public synchronized void scheduleIdle() {
		currentStep.getFeature().setTimedOut(true);
		overrideNextStep(Accessor.returning(currentStep.onIdle(executionWindow)));
	}

	public AbstractFeature getCurrentFeature() {
		if (getCurrentStep() == null) {
			return null; // No feature in progress...
		}

		return getCurrentStep().getFeature();
	}

	/**
	 * The default accessor yields null, so once the screen is done the engine ends this generated
	 * feature through the resume stack.
	 */
	public AbstractFeature generateFeature(AbstractScreen screen) {
		return generateFeature(screen, new Accessor<AbstractStep>() {
			@Override
			public AbstractStep get() {
				return null;
			}
		});
	}

	/**
	 * This wraps a single screen into a one-step feature whose next step comes from the accessor
	 * each time it is asked.
	 */
	public AbstractFeature generateFeature(final AbstractScreen screen, final Accessor<AbstractStep> nextStepAccessor) {
		AbstractFeature feature = new AbstractFeature(screen.getExecutionWindow()) {
			private AbstractStep STEP = new AbstractStep() {
				@Override
				public AbstractStep getNext(ExecutionWindow w) {
					return nextStepAccessor.get();
				}

				@Override
				public AbstractScreen getScreen(ExecutionWindow w) {
					return screen;
				}

				@Override
				public AbstractStep onIdle(ExecutionWindow w) {
					return STEP; // Reset screen on idle
				}
			};

			@Override
			public String toString() {
				return "<generated feature>@" + hashCode();
			}

			@Override
			public AbstractStep getFirstStep() {
				return STEP;
			}
		};

		return feature;
	}

	/**
	 * All queued errors are drained into one exception. For example, two StandardErrors with
	 * messages "a" and "b" become a StandardError reading "2 error(s):\na\nb\n". A single error of
	 * any other type among them makes the result an UnexpectedError instead.
	 */
	private void checkAsynchronousErrorQueue() {
		Assertion.check(new Assertion.Predicate() {
			@Override
			protected boolean isTrue() {
				return executionWindow.isDisplayable();
			}
		});

		StringBuilder aggregateErrorMsgBuilder = new StringBuilder();
		int errorCount = 0;
		boolean unexpectedErrors = false;

		while (AsynchronousErrorQueue.get().size() > 0) {
			Throwable error = AsynchronousErrorQueue.get().poll();

			aggregateErrorMsgBuilder.append(error.getMessage() + "\n");

			if ((error instanceof StandardError) == false) {
				unexpectedErrors = true;
			}

			errorCount++;
		}

		if (errorCount > 0) {
			if (unexpectedErrors) {
				throw new UnexpectedError(errorCount + " error(s):\n" + aggregateErrorMsgBuilder.toString());
			}
			else {
				throw new StandardError(errorCount + " error(s):\n" + aggregateErrorMsgBuilder.toString());
			}
		}
	}
}
