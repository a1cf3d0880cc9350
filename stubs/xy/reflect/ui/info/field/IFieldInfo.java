// Stand-in for the maker's xy.reflect.ui library (not in any registry): a property shown in a form.
package xy.reflect.ui.info.field;

/**
 * A property of objects of some type, read through a getter or public field.
 */
public interface IFieldInfo {

	String getName();

	String getCaption();

	Class<?> getType();

	/** True when the value cannot be set. */
	boolean isGetOnly();

	Object getValue(Object object);

	void setValue(Object object, Object value);
}
