// Stand-in for the maker's xy.reflect.ui library (not in any registry): wrappers that alter type descriptions.
package xy.reflect.ui.info.type.factory;

import java.util.ArrayList;
import java.util.List;

import xy.reflect.ui.info.field.IFieldInfo;
import xy.reflect.ui.info.type.ITypeInfo;

/**
 * Wraps type descriptions so that subclasses can change their captions and fields, or add
 * behaviour to form visibility changes and value changes, by overriding the protected methods
 * (which by default hand on to the wrapped description).
 */
public class InfoProxyFactory {

	public ITypeInfo wrapTypeInfo(final ITypeInfo type) {
		return new ITypeInfo() {
			@Override
			public String getName() {
				return type.getName();
			}

			@Override
			public String getCaption() {
				return InfoProxyFactory.this.getCaption(type);
			}

			@Override
			public List<IFieldInfo> getFields() {
				List<IFieldInfo> result = new ArrayList<IFieldInfo>();
				for (IFieldInfo field : InfoProxyFactory.this.getFields(type)) {
					result.add(wrapFieldInfo(field, type));
				}
				return result;
			}

			@Override
			public boolean onFormVisibilityChange(Object object, boolean visible) {
				return InfoProxyFactory.this.onFormVisibilityChange(type, object, visible);
			}
		};
	}

	protected IFieldInfo wrapFieldInfo(final IFieldInfo field, final ITypeInfo containingType) {
		return new IFieldInfo() {
			@Override
			public String getName() {
				return field.getName();
			}

			@Override
			public String getCaption() {
				return InfoProxyFactory.this.getCaption(field, containingType);
			}

			@Override
			public Class<?> getType() {
				return field.getType();
			}

			@Override
			public boolean isGetOnly() {
				return field.isGetOnly();
			}

			@Override
			public Object getValue(Object object) {
				return field.getValue(object);
			}

			@Override
			public void setValue(Object object, Object value) {
				InfoProxyFactory.this.setValue(object, value, field, containingType);
			}
		};
	}

	protected String getCaption(ITypeInfo type) {
		return type.getCaption();
	}

	protected List<IFieldInfo> getFields(ITypeInfo type) {
		return type.getFields();
	}

	protected String getCaption(IFieldInfo field, ITypeInfo containingType) {
		return field.getCaption();
	}

	protected boolean onFormVisibilityChange(ITypeInfo type, Object object, boolean visible) {
		return type.onFormVisibilityChange(object, visible);
	}

	protected void setValue(Object object, Object value, IFieldInfo field, ITypeInfo containingType) {
		field.setValue(object, value);
	}
}
