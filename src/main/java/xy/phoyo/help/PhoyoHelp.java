/*
 * Shows the application's help in a window generated by the reflection UI library and reports page
 * views and searches to Analytics. The help object builds its data lazily through createData,
 * which passes the debug flag on to PhoyoHelpData. In debug mode both the content and the UI
 * customizations come from the source tree instead of the classpath, so either main, run from the
 * project root, reads those files.
 */
package xy.phoyo.help;

import java.io.File;
import java.io.InputStream;

import javax.xml.bind.annotation.XmlRootElement;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.util.MiscUtils;
import xy.reflect.ui.CustomizedUI;
import xy.reflect.ui.control.swing.customizer.SwingCustomizer;
import xy.reflect.ui.control.swing.renderer.SwingRenderer;
import xy.reflect.ui.info.custom.InfoCustomizations;
import xy.reflect.ui.info.field.IFieldInfo;
import xy.reflect.ui.info.type.ITypeInfo;
import xy.reflect.ui.info.type.factory.InfoProxyFactory;
import xy.reflect.ui.util.ReflectionUIUtils;

public class PhoyoHelp extends AbstractHelp {

	private boolean debugMode;

	/**
	 * Starts in debug mode, so help.xml is read from the source tree when it exists there.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();
		openwHelpWindow(true);
	}

	public PhoyoHelp() {
		this(false);
	}

	public PhoyoHelp(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public static void openwHelpWindow(boolean debugMode) {
		getRenderer(debugMode).openObjectFrame(new PhoyoHelp(debugMode));
	}

	private static SwingRenderer getRenderer(boolean debugMode) {
		InfoCustomizations infoCustomizations = new InfoCustomizations();
		CustomizedUI reflectionUI = new CustomizedUI(infoCustomizations) {
			@Override
			protected ITypeInfo getTypeInfoAfterCustomizations(ITypeInfo type) {
				// Each type shown is wrapped, so opening a Section form is tracked with its title,
				// and assigning any field named filter is tracked as a search.
				return new InfoProxyFactory() {
					@Override
					protected boolean onFormVisibilityChange(ITypeInfo type, Object object, boolean visible) {
						if (visible && (object instanceof Section)) {
							Section section = (Section) object;
							Analytics.track("Documentation Page Open", section.getData().getTitle());
						}
						return super.onFormVisibilityChange(type, object, visible);
					}

					@Override
					protected void setValue(Object object, Object value, IFieldInfo field, ITypeInfo containingType) {
						if (field.getName().equals("filter")) {
							Analytics.track("Documentation Search", (String) value);
						}
						super.setValue(object, value, field, containingType);
					}
				}.wrapTypeInfo(super.getTypeInfoAfterCustomizations(type));
			}
		};
		// A missing or unreadable help.icu is only logged, and the window still opens without
		// those customizations.
		try {
			infoCustomizations.loadFromStream(PhoyoHelp.class.getResourceAsStream("help.icu"),
					ReflectionUIUtils.getDebugLogListener(reflectionUI));
		} catch (Throwable e) {
			Log.error(MiscUtils.getPrintedStackTrace(e));
		}
		String infoCustomizationsFilePath;
		if (debugMode) {
			infoCustomizationsFilePath = "src/main/resources/xy/phoyo/help/help.icu";
		} else {
			infoCustomizationsFilePath = null;
		}
		return new SwingCustomizer(reflectionUI, infoCustomizationsFilePath);
	}

	@Override
	protected AbstractHelpData createData() {
		return new PhoyoHelpData(debugMode);
	}

	/**
	 * Tracks every assignment, including an empty filter, before storing it.
	 */
	@Override
	public void setFilter(String filter) {
		Analytics.track("Documentation Search", filter);
		super.setFilter(filter);
	}

	@XmlRootElement(name = "help")
	public static class PhoyoHelpData extends AbstractHelpData {

		/**
		 * Opens the raw data tree for editing in debug mode, backed by the source help.xml when it
		 * exists.
		 */
		public static void main(String[] args) {
			PhoyoHelp.getRenderer(true).openObjectFrame(new PhoyoHelpData(true));
		}

		public PhoyoHelpData() {
		}

		public PhoyoHelpData(boolean debugMode) {
			super(debugMode);
		}

		@Override
		protected InputStream getResourceAsStream() {
			return PhoyoHelp.class.getResourceAsStream("help.xml");
		}

		@Override
		protected File getFile() {
			return new File("src/main/resources/xy/phoyo/help/help.xml");
		}
	}

}
