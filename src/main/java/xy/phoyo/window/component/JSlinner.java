package xy.phoyo.window.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.MiscUtils;

/**
 * A spinner and a slider editing the same number model. The slider works on
 * a fixed scale that is mapped onto the range of the spinner's model.
 */
public class JSlinner
	extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The slider always runs from 0 to 100, as a percentage of the spinner's range.
	 */
	private static final int SLIDER_MIN = 0;
	private static final int SLIDER_MAX = 100;

	private JSlider slider;
	private JSpinner spinner;
	/**
	 * Set while one control updates the other, so the other's listener returns instead of echoing
	 * back.
	 */
	private boolean eventsDisabled = false;
	private float majorToMajorTickSpacingRatio = 0.1f;
	private float minorToMajorTickSpacingRatio = 0.01f;

	//============================================================
	// CONSTRUCTORS
	//============================================================
	public JSlinner() {
		// A 0 to 100 range with step 1 maps one-to-one onto the slider.
		this(new SpinnerNumberModel(50, 0, 100, 1));
	}

	public JSlinner(SpinnerNumberModel model) {
		// No mapping between slider values and spinner
		// model's values; just a mapping between slider percentages and
		// spinner model's values.
		setLayout(new BorderLayout());
		// The slider is created first because the spinner's listener writes into it. Both
		// factories add their control to this panel, so an override must do so too.
		this.slider = createSlider();
		this.spinner = createSpinner();
		setModel(model);
	}

	//============================================================
	// METHODS
	//============================================================
	/**
	 * Intended for applying custom spinner renderers thru
	 * overriding.
	 */
	protected JSpinner createSpinner() {
		JSpinner spinner = new BetterJSpinner();
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (eventsDisabled) { return; }
				eventsDisabled = true;
				try {
					slider.setValue(convertSpinnerToSliderValue((Number) spinner.getValue()));
				} finally {
					eventsDisabled = false;
				}
			}
		});
		add(MiscUtils.flowInLayout(spinner, 10), BorderLayout.WEST);
		return spinner;
	}

	/**
	 * Intended for applying custom slider renderers thru
	 * overriding.
	 */
	protected JSlider createSlider() {
		final JSlider slider = new JSlider();
		add(slider, BorderLayout.CENTER);
		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (eventsDisabled) { return; }
				eventsDisabled = true;
				try {
					spinner.setValue(convertSliderToSpinnerValue(slider.getValue()));
				} finally {
					eventsDisabled = false;
				}
			}
		});
		return slider;
	}

	/**
	 * @return a value suitable for passing to spinner's
	 * method.
	 */
	protected Object convertSliderToSpinnerValue(int value) {
		// Based on ratio
		Number spinnerMin = (Number) getModel().getMinimum();
		Number spinnerMax = (Number) getModel().getMaximum();
		double spinnerExtent = spinnerMax.doubleValue() - spinnerMin.doubleValue();
		// The slider's resolution may not cover every value of the
		// spinner's range.
		int sliderExtent = SLIDER_MAX - SLIDER_MIN;
		// The value is taken as an offset from 0, matching SLIDER_MIN. Example: range 0 to 1000
		// with slider 25 gives 0 + 0.25*1000 = 250.
		double floatingResult = spinnerMin.doubleValue() + ((double) value / sliderExtent) * spinnerExtent;
		// The result takes the model's current number type so the spinner accepts it. Short and
		// Byte models throw.
		if (getModel().getNumber() instanceof Integer) {
			return Math.round((float) floatingResult);
		} else if (getModel().getNumber() instanceof Long) {
			return Math.round(floatingResult);
		} else if (getModel().getNumber() instanceof Float) {
			return (float) floatingResult;
		} else if (getModel().getNumber() instanceof Double) {
			return floatingResult;
		} else {
			throw new UnexpectedError(SpinnerNumberModel.class.getSimpleName() + " type not handled: " + getModel().getNumber().getClass());
		}
	}

	protected int convertSpinnerToSliderValue(Number value) {
		// Based on ratio
		Number spinnerMin = (Number) getModel().getMinimum();
		Number spinnerMax = (Number) getModel().getMaximum();
		float spinnerExtent = spinnerMax.floatValue() - spinnerMin.floatValue();
		int sliderExtent = SLIDER_MAX - SLIDER_MIN;
		// Example: 250 in 0 to 1000 gives 100*250/1000 = 25. With min equal to max, 0/0 is NaN,
		// which rounds to 0.
		float floatingResult = sliderExtent * (value.floatValue() - spinnerMin.floatValue()) / spinnerExtent;
		return Math.round(floatingResult);
	}

	/**
	 * If not SpinnerNumberModel, will throw a ClassCastException
	 */
	public SpinnerNumberModel getModel() {
		return (SpinnerNumberModel) this.spinner.getModel();
	}

	public void setModel(SpinnerNumberModel model) {
		this.spinner.setModel(model);
		// The range is set before the value so the value is not clamped to an old range.
		boolean wasDisabled = eventsDisabled;
		eventsDisabled = true;
		try {
			this.slider.setMinimum(SLIDER_MIN);
			this.slider.setMaximum(SLIDER_MAX);
			this.slider.setValue(convertSpinnerToSliderValue((Number) model.getValue()));
		} finally {
			eventsDisabled = wasDisabled;
		}
		// With the defaults, 0.01*100 = 1 and 0.1*100 = 10.
		this.slider.setMinorTickSpacing(Math.round(minorToMajorTickSpacingRatio * SLIDER_MAX));
		this.slider.setMajorTickSpacing(Math.round(majorToMajorTickSpacingRatio * SLIDER_MAX));
		// Built last because it reads the major spacing, which must round to at least 1 for the
		// label loop to advance.
		this.slider.setLabelTable(getLabelTable(model));
	}

	public Number getValue() {
		return (Number) this.spinner.getValue();
	}

	public void setValue(Object value) {
		this.spinner.setValue(value);
	}

	public float getMinorToMajorTickSpacingRatio() {
		return minorToMajorTickSpacingRatio;
	}

	/**
	 * Default: 0.01f
	 */
	public void setMinorToMajorTickSpacingRatio(float minorToMajorTickSpacingRatio) {
		this.minorToMajorTickSpacingRatio = minorToMajorTickSpacingRatio;
		// Reapplying the model also resets the slider position from the spinner value.
		setModel(getModel()); // so as to update the ticks.
	}

	public float getMajorToMajorTickSpacingRatio() {
		return majorToMajorTickSpacingRatio;
	}

	/**
	 * Default: 0.1f
	 */
	public void setMajorToMajorTickSpacingRatio(float majorToMajorTickSpacingRatio) {
		this.majorToMajorTickSpacingRatio = majorToMajorTickSpacingRatio;
		setModel(getModel()); // so as to update the ticks.
	}

	public void addChangeListener(ChangeListener listener) {
		// Listeners sit on the spinner, so slider moves reach them too, since they set the
		// spinner.
		this.spinner.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		this.spinner.removeChangeListener(listener);
	}

	public ChangeListener[] getChangeListeners() {
		return this.spinner.getChangeListeners();
	}

	/**
	 * Depending on the model, places appropriate things as
	 * tick labels.
	 */
	protected Dictionary getLabelTable(SpinnerNumberModel model) {
		final Dictionary<Integer, Component> result = new Hashtable<Integer, Component>();
		int increment = this.slider.getMajorTickSpacing();
		for (int i = SLIDER_MIN; i <= SLIDER_MAX; i += increment) {
			// Labels show spinner values. For example, range 0 to 1000 with spacing 10 gives 0,
			// 100, …, 1000.
			result.put(i, new JLabel(formatLabelValue((Number) convertSliderToSpinnerValue(i))));
		}
		return result;
	}

	/**
	 * Formats the supplied number for a tick label.
	 * <br/>
	 * Default behaviour places number with grouping separators.
	 */
	protected String formatLabelValue(Number value) {
		// Formats in the default locale.
		return NumberFormat.getInstance().format(value);
	}

	//============================================================
	// POST-METHODS.
	//============================================================
	public boolean getSnapToTicks() {
		return this.slider.getSnapToTicks();
	}

	public void setSnapToTicks(boolean b) {
		this.slider.setSnapToTicks(b);
	}

	public boolean getPaintTicks() {
		return this.slider.getPaintTicks();
	}

	public void setPaintTicks(boolean b) {
		this.slider.setPaintTicks(b);
	}

	public boolean getPaintTrack() {
		return this.slider.getPaintTrack();
	}

	public void setPaintTrack(boolean b) {
		this.slider.setPaintTrack(b);
	}

	public boolean getPaintLabels() {
		return this.slider.getPaintLabels();
	}

	public void setPaintLabels(boolean b) {
		this.slider.setPaintLabels(b);
	}

}
