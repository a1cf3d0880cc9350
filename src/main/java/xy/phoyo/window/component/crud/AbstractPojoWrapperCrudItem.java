package xy.phoyo.window.component.crud;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.util.MiscUtils;

/**
 * Helper base class for AbstractCrudItem implementations that wrap some
 * arbitrary POJO object (see {@link SingleTypeCrudPanel}). Field access is
 * delegated to the wrapped object.
 * 
 * @param <W>
 *            the wrapped type
 */
abstract public class AbstractPojoWrapperCrudItem<W> extends AbstractCrudItem {

	private W wrapped;

	abstract protected W createWrapped();

	/**
	 * Sets the wrapped object immediately, using {@link #createWrapped()}.
	 */
	protected AbstractPojoWrapperCrudItem() {
		// createWrapped() runs here, before subclass field initializers, so it must not rely on
		// subclass instance fields.
		this.wrapped = createWrapped();
	}

	public W getWrapped() {
		return wrapped;
	}

	public void setWrapped(W wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	protected void setFieldValue(String fieldName, Object filedValue) {
		// Fields are read and written on the current wrapped object, so setWrapped() redirects
		// them.
		MiscUtils.setFieldValue(wrapped, fieldName, filedValue);
	}

	@Override
	protected Object getFieldValue(String name) {
		return MiscUtils.getFieldValue(wrapped, name);
	}

	/**
	 * Note, this will include all public, non-static fields of the wrapped
	 * object.
	 */
	@Override
	public String[] getFieldNames() {
		List<String> result = new ArrayList<String>();
		// getFields() yields public fields, inherited ones included; writeFields and readFields
		// both use this list to pair values with field names.
		for (Field field : wrapped.getClass().getFields())
			if (!Modifier.isStatic(field.getModifiers()))
				result.add(field.getName());
		return result.toArray(new String[result.size()]);
	}

	@Override
	public String writeFields() {
		return MiscUtils.saveFieldValuesLine(getFieldNames(), wrapped);
	}

	@Override
	public void readFields(String line) {
		MiscUtils.loadFieldValuesLine(line, getFieldNames(), wrapped);
	}
}
