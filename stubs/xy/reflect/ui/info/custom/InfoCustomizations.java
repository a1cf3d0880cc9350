// Stand-in for the maker's xy.reflect.ui library (not in any registry): customizations of type descriptions.
package xy.reflect.ui.info.custom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import xy.reflect.ui.info.field.IFieldInfo;
import xy.reflect.ui.info.type.ITypeInfo;
import xy.reflect.ui.info.type.factory.InfoProxyFactory;

/**
 * Captions and field lists that replace the reflected ones, read from a properties file with
 * the type's class name as key prefix:
 * <ul>
 * <li>TYPE.caption=... : caption of the type (the window title);</li>
 * <li>TYPE.fields=a,b,c : the fields shown, in this order (by default all, by name);</li>
 * <li>TYPE.FIELD.caption=... : caption of a field (empty: no caption).</li>
 * </ul>
 */
public class InfoCustomizations {
	private Properties properties = new Properties();

	public void loadFromStream(InputStream input, Consumer<String> logListener) throws IOException {
		Properties loaded = new Properties();
		loaded.load(input);
		properties = loaded;
		logListener.accept("Loaded " + loaded.size() + " info customization(s)");
	}

	public ITypeInfo apply(ITypeInfo type) {
		return new InfoProxyFactory() {
			@Override
			protected String getCaption(ITypeInfo type) {
				return properties.getProperty(type.getName() + ".caption", type.getCaption());
			}

			@Override
			protected List<IFieldInfo> getFields(ITypeInfo type) {
				String fieldNames = properties.getProperty(type.getName() + ".fields");
				if (fieldNames == null) {
					return type.getFields();
				}
				List<IFieldInfo> result = new ArrayList<IFieldInfo>();
				for (String fieldName : fieldNames.split("\\s*,\\s*")) {
					for (IFieldInfo field : type.getFields()) {
						if (field.getName().equals(fieldName)) {
							result.add(field);
						}
					}
				}
				return result;
			}

			@Override
			protected String getCaption(IFieldInfo field, ITypeInfo containingType) {
				return properties.getProperty(containingType.getName() + "." + field.getName() + ".caption", field.getCaption());
			}
		}.wrapTypeInfo(type);
	}
}
