// Stand-in for the maker's xy.lib.theme library (not in any registry): the dialog that edits a theme's equalization.
package xy.lib.theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Modal dialog with a hue, a saturation and a brightness slider. OK copies them into the theme's
 * equalization; Cancel leaves it unchanged. Captions pass through translate.
 */
public class ThemeEqualizerDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private IEqualizedTheme theme;
	private Equalization defaultEqualization;
	private boolean themeAccepted = false;
	private JSlider hueSlider = new JSlider(0, 255);
	private JSlider saturationSlider = new JSlider(0, 255);
	private JSlider brightnessSlider = new JSlider(0, 255);

	public ThemeEqualizerDialog(Window owner, IEqualizedTheme theme) {
		super(owner, ModalityType.APPLICATION_MODAL);
		this.theme = theme;
		setTitle(translate("Change the Look"));
		JPanel slidersPanel = new JPanel(new GridLayout(3, 2, 5, 5));
		slidersPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		slidersPanel.add(new JLabel(translate("Hue")));
		slidersPanel.add(hueSlider);
		slidersPanel.add(new JLabel(translate("Saturation")));
		slidersPanel.add(saturationSlider);
		slidersPanel.add(new JLabel(translate("Brightness")));
		slidersPanel.add(brightnessSlider);
		showEqualization(theme.getEqualization());
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton defaultsButton = new JButton(translate("Restore Defaults"));
		defaultsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (defaultEqualization != null) {
					showEqualization(defaultEqualization);
				}
			}
		});
		buttonsPanel.add(defaultsButton);
		JButton okButton = new JButton(translate("OK"));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Equalization equalization = ThemeEqualizerDialog.this.theme.getEqualization();
				equalization.setHue(hueSlider.getValue() / 255f);
				equalization.setSaturation(saturationSlider.getValue() / 255f);
				equalization.setBrightness(brightnessSlider.getValue() / 255f);
				themeAccepted = true;
				dispose();
			}
		});
		buttonsPanel.add(okButton);
		JButton cancelButton = new JButton(translate("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonsPanel.add(cancelButton);
		getContentPane().add(slidersPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	private void showEqualization(Equalization equalization) {
		hueSlider.setValue(Math.round(equalization.getHue() * 255));
		saturationSlider.setValue(Math.round(equalization.getSaturation() * 255));
		brightnessSlider.setValue(Math.round(equalization.getBrightness() * 255));
	}

	/**
	 * Text shown for each English caption; override to translate.
	 */
	protected String translate(String originalText) {
		return originalText;
	}

	/**
	 * What the "Restore Defaults" button returns the sliders to.
	 */
	public void setDefaultEqualization(Equalization defaultEqualization) {
		this.defaultEqualization = defaultEqualization;
	}

	public boolean isThemeAccepted() {
		return themeAccepted;
	}

	public IEqualizedTheme getEqualizedTheme() {
		return theme;
	}
}
