// Stand-in for the maker's xy.reflect.ui library (not in any registry): describes classes by reflection.
package xy.reflect.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xy.reflect.ui.info.custom.InfoCustomizations;
import xy.reflect.ui.info.field.IFieldInfo;
import xy.reflect.ui.info.type.ITypeInfo;

/**
 * Describes a class as a form by reflection (its public getters, with their setters, and its
 * public fields, ordered by name), then applies the InfoCustomizations.
 */
public class CustomizedUI {
	private InfoCustomizations infoCustomizations;

	public CustomizedUI(InfoCustomizations infoCustomizations) {
		this.infoCustomizations = infoCustomizations;
	}

	public InfoCustomizations getInfoCustomizations() {
		return infoCustomizations;
	}

	public ITypeInfo getTypeInfo(Class<?> objectClass) {
		return getTypeInfoAfterCustomizations(new ReflectedTypeInfo(objectClass));
	}

	/**
	 * Returns the given description with the customizations applied.
	 */
	protected ITypeInfo getTypeInfoAfterCustomizations(ITypeInfo type) {
		return infoCustomizations.apply(type);
	}

	/**
	 * "formattedTitle" gives "Formatted title".
	 */
	protected static String identifierToCaption(String identifier) {
		String words = identifier.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	/**
	 * The type description gives only properties, meaning getter and setter pairs and public
	 * fields. The library's type descriptions also list the type's methods and constructors, so a
	 * form built from this stub offers no method to call.
	 */
	protected static class ReflectedTypeInfo implements ITypeInfo {
		private Class<?> objectClass;

		public ReflectedTypeInfo(Class<?> objectClass) {
			this.objectClass = objectClass;
		}

		@Override
		public String getName() {
			return objectClass.getName();
		}

		@Override
		public String getCaption() {
			return identifierToCaption(objectClass.getSimpleName());
		}

		@Override
		public List<IFieldInfo> getFields() {
			List<IFieldInfo> result = new ArrayList<IFieldInfo>();
			for (Method getter : objectClass.getMethods()) {
				String name = getter.getName();
				int prefixLength = name.startsWith("get") ? 3 : (name.startsWith("is") && (getter.getReturnType() == boolean.class)) ? 2 : 0;
				if ((prefixLength == 0) || (name.length() == prefixLength) || (getter.getParameterCount() > 0)
						|| Modifier.isStatic(getter.getModifiers()) || name.equals("getClass")) {
					continue;
				}
				Method setter;
				try {
					setter = objectClass.getMethod("set" + name.substring(prefixLength), getter.getReturnType());
				} catch (NoSuchMethodException e) {
					setter = null;
				}
				String fieldName = Character.toLowerCase(name.charAt(prefixLength)) + name.substring(prefixLength + 1);
				result.add(new ReflectedFieldInfo(fieldName, getter.getReturnType(), getter, setter, null));
			}
			for (Field field : objectClass.getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					result.add(new ReflectedFieldInfo(field.getName(), field.getType(), null, null, field));
				}
			}
			Collections.sort(result, new Comparator<IFieldInfo>() {
				@Override
				public int compare(IFieldInfo f1, IFieldInfo f2) {
					return f1.getName().compareTo(f2.getName());
				}
			});
			return result;
		}

		@Override
		public boolean onFormVisibilityChange(Object object, boolean visible) {
			return false;
		}
	}

	/**
	 * A property read and written through a getter and setter, or through a public field.
	 */
	protected static class ReflectedFieldInfo implements IFieldInfo {
		private String name;
		private Class<?> type;
		private Method getter;
		private Method setter;
		private Field field;

		public ReflectedFieldInfo(String name, Class<?> type, Method getter, Method setter, Field field) {
			this.name = name;
			this.type = type;
			this.getter = getter;
			this.setter = setter;
			this.field = field;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getCaption() {
			return identifierToCaption(name);
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public boolean isGetOnly() {
			return (field != null) ? Modifier.isFinal(field.getModifiers()) : (setter == null);
		}

		@Override
		public Object getValue(Object object) {
			try {
				return (field != null) ? field.get(object) : getter.invoke(object);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void setValue(Object object, Object value) {
			try {
				if (field != null) {
					field.set(object, value);
				} else {
					setter.invoke(object, value);
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
