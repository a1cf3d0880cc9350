package xy.phoyo.window.component.crud;

import java.util.ArrayList;
import java.util.List;

import xy.phoyo.error.Assertion;
import xy.phoyo.error.UnexpectedError;

/**
 * This is the AbstractCrudPanel variant that is usable when you have a single class
 * e.g. Foo, and you want to use a wrapper model/item pattern, with an item wrapper class,
 * e.g.: FooTree.ItemWrapper extends AbstractPojoWrapperCrudItem<Foo>.
 * 
 * @param <T>
 *            the class being wrapped in implementations of AbstractPojoWrapperCrudItem<T>
 */
public class SingleTypeCrudPanel<T> extends AbstractCrudPanel {

	private static final long serialVersionUID = 1L;
	private Class<? extends AbstractPojoWrapperCrudItem<T>> itemWrapperClass;

	public SingleTypeCrudPanel(Class<? extends AbstractPojoWrapperCrudItem<T>> itemWrapperClass,
			String listTitle) {
		super(listTitle);
		this.itemWrapperClass = itemWrapperClass;
	}

	@Override
	protected SingleTypeCrudModel<T> createModel() {
		return new SingleTypeCrudModel<T>(itemWrapperClass);
	}

	public Class<? extends AbstractPojoWrapperCrudItem<T>> getItemWrapperClass() {
		return itemWrapperClass;
	}

	@Override
	public AbstractCrudModel getModel() {
		final AbstractCrudModel result = super.getModel();
		// Checks that the model is a SingleTypeCrudModel for this panel's wrapper class, and that
		// it creates items of exactly that class, not a subclass.
		Assertion.check(new Assertion.Predicate() {
			@Override
			protected void doesNotFail() throws Throwable {
				if (!(result instanceof SingleTypeCrudModel))
					throw new Exception();
				@SuppressWarnings("unchecked")
				SingleTypeCrudModel<T> model = (SingleTypeCrudModel<T>) result;
				if (model.itemWrapperClass != SingleTypeCrudPanel.this.itemWrapperClass)
					throw new Exception();
				// trying to catch upstream programmatic mistakes
				AbstractPojoWrapperCrudItem<T> item = model.createItem();
				if (item.getClass() != model.itemWrapperClass)
					throw new Exception();
			}
		});
		return result;
	}

	@Override
	protected void beforeListStateChangeAction() {
	}

	/**
	 * Optionally, refresh any views you may have.
	 */
	@Override
	protected void onListStateChange() {}

	/**
	 * Model for the version of CRUD that supports a single wrapper item type.
	 * 
	 * @param <T>
	 *            the wrapped class
	 */
	public static class SingleTypeCrudModel<T> extends AbstractCrudModel {

		Class<? extends AbstractPojoWrapperCrudItem<T>> itemWrapperClass;

		public SingleTypeCrudModel(
				Class<? extends AbstractPojoWrapperCrudItem<T>> itemWrapperClass) {
			this.itemWrapperClass = itemWrapperClass;
		}

		public List<T> getUnwrappedList() {
			List<T> result = new ArrayList<T>();
			for (AbstractCrudItem item : getList()) {
				// Unchecked cast: getItemTypes() offers only itemWrapperClass, so every list item
				// is expected to be that wrapper.
				AbstractPojoWrapperCrudItem<T> wrapper = (AbstractPojoWrapperCrudItem<T>) item;
				result.add(wrapper.getWrapped());
			}
			return result;
		}

		public void setUnwrappedList(List<T> unwrappeds) {
			List<AbstractCrudItem> wrappers = new ArrayList<AbstractCrudItem>();
			for (T unwrapped : unwrappeds) {
				// Each value gets a new wrapper; setWrapped() replaces the object that
				// createWrapped() made in the wrapper's constructor.
				AbstractPojoWrapperCrudItem<T> wrapper = createItem();
				wrapper.setWrapped(unwrapped);
				wrappers.add(wrapper);
			}
			setList(wrappers);
		}

		@Override
		protected Class<? extends AbstractCrudItem>[] getItemTypes() {
			return new Class[] { itemWrapperClass };
		}

		public Class<T> getWrappedItemType() {
			try {
				// The type comes from a throwaway wrapper's createWrapped() result, so it is that
				// object's runtime class; any failure, including a null result, ends in
				// UnexpectedError.
				AbstractPojoWrapperCrudItem<T> wrapper = createItem();
				T wrapped = wrapper.createWrapped();
				return (Class<T>) wrapped.getClass();
			} catch (Exception e) {
				throw new UnexpectedError(e);
			}
		}

		// the only item type is named after the wrapped class
		@Override
		public String getItemTypeName(final Class<? extends AbstractCrudItem> c) {
			Assertion.check(new Assertion.Predicate() {
				@Override
				protected boolean isTrue() {
					if (c == itemWrapperClass)
						return true;
					return false;
				}
			});
			// For a wrapper of Foo the name is "Foo"; getItemType(String) expects the same name
			// back.
			return getWrappedItemType().getSimpleName();
		}

		@Override
		final protected <U extends AbstractCrudItem> U createItem(Class<U> itemType) {
			// The requested type is ignored; the only item type is itemWrapperClass.
			return (U) createItem();
		}

		protected AbstractPojoWrapperCrudItem<T> createItem() {
			return super.createItem(itemWrapperClass);
		}

		@Override
		public Class<? extends AbstractCrudItem> getItemType(final String typeName) {
			Assertion.check(new Assertion.Predicate() {
				@Override
				protected boolean isTrue() {
					if (!getWrappedItemType().getSimpleName().equals(typeName))
						return false;
					return true;
				}
			});
			return getItemType();
		}

		public Class<? extends AbstractCrudItem> getItemType() {
			return itemWrapperClass;
		}
	}
}
