/*
 * Features are built from steps: the engine asks a feature for its first step, then asks each step
 * for its screen and its next step. A step is an inner object of exactly one feature instance, so
 * getFeature reaches that instance without any field. The feature holds timeout, error and idle
 * flags that the engine sets, reads and resets while features and sub-features start and end.
 * Subclasses override the default resume and idle hooks to choose where execution goes after an
 * error or an inactivity timeout.
 */
package xy.phoyo.feature;

import java.lang.reflect.Field;

import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;

public abstract class AbstractFeature {

	/**
	 * The engine sets this when an idle timeout interrupts the feature and clears it whenever a
	 * step of this feature becomes the next step.
	 */
	private boolean timedOut = false;

	private boolean inError = false;

	private boolean inChargeOfIdleState = false;

	private ExecutionWindow executionWindow;

	public abstract AbstractStep getFirstStep();

	protected void setUp() { }

	protected void cleanUp() { }

	public boolean isInChargeOfIdleState() {
		return inChargeOfIdleState;
	}

	public void setInChargeOfIdleState(boolean b) {
		inChargeOfIdleState = b;
	}

	protected AbstractFeature(ExecutionWindow executionWindow) {
		this.executionWindow = executionWindow;
	}

	public ExecutionWindow getExecutionWindow() {
		return executionWindow;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setTimedOut(boolean b) {
		this.timedOut = b;
	}

	public boolean isInError() {
		return inError;
	}

	public void setInError(boolean b) {
		this.inError = b;
	}

	/**
	 * Resuming after an error restarts at the first step, wrapped so that feature-level setUp runs
	 * again before the step's own setUp. This re-initialises the feature rather than continuing
	 * half-way through.
	 */
	protected AbstractStep defaultOnResume(AbstractStep abstractStep, ExecutionWindow w) {
		return getFirstStep().new StepProxy() {
			@Override
			public void setUp(ExecutionWindow w) {
				AbstractFeature.this.setUp();
				super.setUp(w);
			}
		};
	}

	/**
	 * A null result means there is no idle step; the engine then sends no step of its own for the
	 * timeout.
	 */
	protected AbstractStep defaultOnIdle(AbstractStep abstractStep, ExecutionWindow w){
		return null;
	}

	public abstract class AbstractStep {

		public abstract AbstractScreen getScreen(ExecutionWindow w);

		public abstract AbstractStep getNext(ExecutionWindow w);

		public void setUp(ExecutionWindow w) {
		}

		public void cleanUp(ExecutionWindow w) {
		}

		public AbstractFeature getFeature() {
			return AbstractFeature.this;
		}

		@Override
		public String toString() {
			if (getLocalName() != null) {
				return getLocalName() + " (" + getFeature().toString() + ")";
			}
			else {
				return super.toString();
			}
		}

		/**
		 * Reflection scans only the fields declared by the concrete feature class for one that
		 * holds this exact step. A step built inside a method, such as IdleFeature's getIdleStep,
		 * is named after that method, for example "<getIdleStep>". Otherwise the result is null
		 * and toString falls back to the default.
		 */
		protected String getLocalName() {
			for (Field field : getFeature().getClass().getDeclaredFields()) {
				if (MiscUtils.getInaccesibleFieldValue(getFeature(), field.getName()) == this) {
					return field.getName();
				}
			}

			if (getClass().getEnclosingMethod() != null) {
				return "<" + getClass().getEnclosingMethod().getName() + ">";
			}
			else {
				return null;
			}
		}

		public AbstractStep onIdle(ExecutionWindow w) {
			return getFeature().defaultOnIdle(this, w);
		}

		public AbstractStep onResume(ExecutionWindow w) {
			return getFeature().defaultOnResume(this, w);
		}

		/**
		 * The proxy forwards every call to the step that created it. Subclasses can then override
		 * a single method, typically setUp, and keep the base step's screen, transitions and name.
		 */
		public class StepProxy extends AbstractStep {
			private AbstractStep base;

			public StepProxy() {
				base = AbstractStep.this;
			}

			@Override
			public AbstractFeature getFeature() {
				return base.getFeature();
			}

			@Override
			protected String getLocalName() {
				return base.getLocalName();
			}

			@Override
			public AbstractStep onIdle(ExecutionWindow w) {
				return base.onIdle(w);
			}

			@Override
			public AbstractStep onResume(ExecutionWindow w) {
				return base.onResume(w);
			}

			@Override
			public void setUp(ExecutionWindow w) {
				base.setUp(w);
			}

			@Override
			public void cleanUp(ExecutionWindow w) {
				base.cleanUp(w);
			}

			@Override
			public AbstractScreen getScreen(ExecutionWindow w) {
				return base.getScreen(w);
			}

			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				return base.getNext(w);
			}
		}
	}
}
