// Stand-in for the maker's xy.reflect.ui library (not in any registry): what a form shows of a type.
package xy.reflect.ui.info.type;

import java.util.List;

import xy.reflect.ui.info.field.IFieldInfo;

/**
 * Description of a class as a form: its caption and its fields.
 */
public interface ITypeInfo {

	String getName();

	String getCaption();

	List<IFieldInfo> getFields();

	/**
	 * Called when a form of the object is shown or hidden. Returns true when the object was
	 * changed, so that the form must be refreshed.
	 */
	boolean onFormVisibilityChange(Object object, boolean visible);
}
