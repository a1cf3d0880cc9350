// Stand-in for the maker's xy.reflect.ui library (not in any registry): a renderer whose customizations come from an editable file.
package xy.reflect.ui.control.swing.customizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import xy.reflect.ui.CustomizedUI;
import xy.reflect.ui.control.swing.renderer.SwingRenderer;
import xy.reflect.ui.util.ReflectionUIUtils;

/**
 * A SwingRenderer that, given a customizations file, reloads the customizations from it each
 * time a window opens, so that edits to the file show without restarting. With a null path it
 * behaves as a SwingRenderer.
 */
public class SwingCustomizer extends SwingRenderer {
	private String infoCustomizationsOutputFilePath;

	public SwingCustomizer(CustomizedUI reflectionUI, String infoCustomizationsOutputFilePath) {
		super(reflectionUI);
		this.infoCustomizationsOutputFilePath = infoCustomizationsOutputFilePath;
	}

	@Override
	public void openObjectFrame(Object object) {
		if ((infoCustomizationsOutputFilePath != null) && new File(infoCustomizationsOutputFilePath).exists()) {
			try (InputStream input = new FileInputStream(infoCustomizationsOutputFilePath)) {
				reflectionUI.getInfoCustomizations().loadFromStream(input, ReflectionUIUtils.getDebugLogListener(reflectionUI));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		super.openObjectFrame(object);
	}
}
