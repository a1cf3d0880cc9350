/*
 * Drives the application's top-level cycle of sub-features: initialization first, then idle or
 * product execution. Each one runs through the feature engine with an accessor that yields the
 * step to follow. After initialization and after each product execution,
 * getAfterInitializationStep picks idle or product execution from the screens configuration; after
 * idle, product execution always follows. Each builder call creates a new sub-feature instance.
 */
package xy.phoyo.feature;

import xy.phoyo.TheConfiguration;
import xy.phoyo.util.Accessor;
import xy.phoyo.window.ExecutionWindow;

/**
 * The main application flow. User-supported features are executed in the "product execution" feature,
 * before-business features are in "initialization" feature and idle feature is called when on idle.
 */
public class MainFeature extends AbstractFeature {

	public MainFeature(ExecutionWindow executionWindow) {
		super(executionWindow);
	}

	@Override
	public AbstractStep getFirstStep() {
		return getInitializationStep();
	}
	
	/**
	 * When idle is reported with idleStateEnabled false, control goes straight to a fresh product
	 * execution instead of the idle feature.
	 */
	@Override
	protected AbstractStep defaultOnIdle(AbstractStep abstractStep, ExecutionWindow w) {
		//Start the idle feature (if enabled)
		if (TheConfiguration.ScreensConfiguration.idleStateEnabled) {
			return getIdleStep();
		} else
			return getProductExecutionStep();
	}

	protected AbstractStep getIdleStep() {
		AbstractFeature parentFeature = this;
		AbstractFeature subFeature = new IdleFeature(getExecutionWindow());
		// thisFeature is final so the anonymous accessor can capture it; none of the three
		// builders supplies resuming or idle override accessors.
		final MainFeature thisFeature = this;
		Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>(){
			public AbstractStep get() {
				return thisFeature.getProductExecutionStep();
			}
		};
		Accessor<AbstractStep> resumingStepOverrideAccessor = null;
		Accessor<AbstractStep> idleStepOverrideAccessor = null;
		return getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
	}
	
	/** Default initialization step. */
	protected AbstractStep getInitializationStep() {
		AbstractFeature parentFeature = this;
		AbstractFeature subFeature = new InitializationFeature(getExecutionWindow());
		final MainFeature thisFeature = this;
		Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>(){
			public AbstractStep get() {
				return thisFeature.getAfterInitializationStep();
			}
		};
		Accessor<AbstractStep> resumingStepOverrideAccessor = null;
		Accessor<AbstractStep> idleStepOverrideAccessor = null;
		return getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
	}
	
	/** Default step called after initialization step. */
	protected AbstractStep getAfterInitializationStep() {
		// Example: idleStateEnabled true and startWithIdleScreenIfEnabled false gives product
		// execution; only both true gives idle.
		if (TheConfiguration.ScreensConfiguration.idleStateEnabled && TheConfiguration.ScreensConfiguration.startWithIdleScreenIfEnabled)
			return getIdleStep();
		else
			return getProductExecutionStep();
	}
	
	/**
	 * Default product execution step, called after initialization step (or after
	 * a transaction is over in product execution step itself).
	 */
	protected AbstractStep getProductExecutionStep() {
		ProductExecutionFeature productExecutionFeature = new ProductExecutionFeature(getExecutionWindow());
		AbstractFeature parentFeature = this;
		AbstractFeature subFeature = productExecutionFeature;
		final MainFeature thisFeature = this;
		// The follow-up is wrapped in an accessor so it is only computed when get is called;
		// computing it here would build the next sub-feature at once, and since this follow-up can
		// lead back to getProductExecutionStep, that would recurse without end.
		Accessor<AbstractStep> nextStepAccessor = new Accessor<AbstractStep>(){
			public AbstractStep get() {
				return thisFeature.getAfterInitializationStep();
			}
		};
		Accessor<AbstractStep> resumingStepOverrideAccessor = null;
		Accessor<AbstractStep> idleStepOverrideAccessor = null;
		return getExecutionWindow().getFeatureEngine().prepareSubFeatureExecution(parentFeature, subFeature, nextStepAccessor, resumingStepOverrideAccessor, idleStepOverrideAccessor);
	}
}
