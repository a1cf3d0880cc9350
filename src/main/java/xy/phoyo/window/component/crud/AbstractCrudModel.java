/*
 * Keeps an ordered list of items in a Swing list model, turns it into and back from one text line
 * per item, and reports each change to registered listeners. Each mutator changes listModel first
 * and then calls the matching notifier method. Only the types returned by getItemTypes, which each
 * subclass supplies, can be read back. A JList shows these same items once conectTo has been
 * called.
 */
package xy.phoyo.window.component.crud;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.TextUtils;

public abstract class AbstractCrudModel
{
	public interface IListener
	{
		void added(int newIndex);
		void updated(int updatedIndex);
		void deleted(int deletedIndex);
		void cleared();
		void duplicated(int duplicatedIndex);
		void movedUp(int newIndex);
		void movedDown(int newIndex);
		void batchChange();
	}

	/**
	 * Holds the items themselves; after conectTo a JList displays this same instance, so every
	 * change here shows up in the list control.
	 */
	protected DefaultListModel<Object> listModel = new DefaultListModel<Object>();
	protected List<IListener> listeners = new ArrayList<IListener>();
	/**
	 * Relays each event to all registered listeners in registration order; mutators call it after
	 * listModel has changed, so listeners see the new state.
	 */
	protected IListener notifier = new IListener()
	{
		@Override
		public void added(int newIndex)
		{
			for (IListener l : listeners)
				l.added(newIndex);
		}
		
		@Override
		public void batchChange()
		{
			for (IListener l : listeners)
				l.batchChange();
		}
		
		@Override
		public void cleared()
		{
			for (IListener l : listeners)
				l.cleared();
		}
		
		@Override
		public void deleted(int deletedIndex)
		{
			for (IListener l : listeners)
				l.deleted(deletedIndex);
		}
		
		@Override
		public void duplicated(int duplicatedIndex)
		{
			for (IListener l : listeners)
				l.duplicated(duplicatedIndex);
		}
		
		@Override
		public void movedDown(int newIndex)
		{
			for (IListener l : listeners)
				l.movedDown(newIndex);
		}
		
		@Override
		public void movedUp(int newIndex)
		{
			for (IListener l : listeners)
				l.movedUp(newIndex);
		}
		
		@Override
		public void updated(int updatedIndex)
		{
			for (IListener l : listeners)
				l.updated(updatedIndex);
		}
	};

	public List<IListener> getListeners()
	{
		return listeners;
	}

	/**
	 * Lines are joined with '\n' and there is no trailing newline; an empty model gives an empty
	 * string, and parseListString skips empty lines.
	 */
	public String formatListString()
	{
		List<AbstractCrudItem> list = getList();
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
		{
			AbstractCrudItem f = list.get(i);
			if (i > 0)
				result.append("\n");
			result.append(serialize(f));
		}
		return result.toString();
	}

	/**
	 * Builds a new ArrayList on each call, so changing the returned list does not alter the model.
	 */
	public List<AbstractCrudItem> getList()
	{
		List<AbstractCrudItem> list = new ArrayList<AbstractCrudItem>();
		for (int i = 0; i < listModel.getSize(); i++)
			list.add((AbstractCrudItem) listModel.get(i));
		return list;
	}

	public Class<? extends AbstractCrudItem> getItemType(String typeName)
	{
		try
		{
			return (Class<? extends AbstractCrudItem>) Class.forName(typeName.replace('-', '$'));
		}
		catch (ClassNotFoundException e)
		{
			throw new StandardError(e.toString(), e);
		}
	}

	/**
	 * Nested classes have '$' in their names, which is a regex metacharacter in the deserialize
	 * pattern, so '-' is used instead: a.B$C becomes a.B-C, and getItemType reverses it.
	 */
	public String getItemTypeName(Class<? extends AbstractCrudItem> c)
	{
		return c.getName().replace('$', '-');
	}

	public String getItemTypeCaption(Class<? extends AbstractCrudItem> c)
	{
		return getItemTypeName(c);
	}

	protected abstract Class<? extends AbstractCrudItem>[] getItemTypes();

	public void load(String s)
	{
		load(s, false, 0);
	}

	/**
	 * With append false the list is cleared first. index -1 means the end; otherwise items go in
	 * file order from index on, e.g. index 2 with three items fills 2, 3 and 4. One batchChange is
	 * sent in place of an added per item.
	 */
	public void load(String s, boolean append, int index)
	{
		List<AbstractCrudItem> items = parseListString(s);
		if (!append)
			listModel.clear();
		if (index == -1)
			index = listModel.getSize();
		for (AbstractCrudItem item : items)
		{
			listModel.add(index, item);
			index++;
		}
		notifier.batchChange();
	}

	public List<AbstractCrudItem> parseListString(String s)
	{
		List<AbstractCrudItem> result = new ArrayList<AbstractCrudItem>();
		for (String line : TextUtils.splitLines(s))
			if (line.length() > 0)
				result.add(deserialize(line));
		return result;
	}

	public void setList(List<AbstractCrudItem> items)
	{
		listModel.clear();
		for (AbstractCrudItem item : items)
			listModel.addElement(item);
		notifier.batchChange();
	}

	public String serialize(AbstractCrudItem item)
	{
		String s = new StringBuilder("[").append(getItemTypeName(item.getClass())).append("]: ").
				append(item.writeFields()).
				toString();
		return s;
	}

	/**
	 * For types a.X and a.Y$Z the pattern is \s*\[(a.X|a.Y-Z)\]:\s*(.+). '[a.Y-Z]: v' gives class
	 * a.Y$Z, a new instance, then readFields('v'). Any other type, or a line with no value after
	 * the colon, throws StandardError quoting both the line and the pattern.
	 */
	public AbstractCrudItem deserialize(String line)
	{
		StringBuilder patternBuilder = new StringBuilder();
		patternBuilder.append("\\s*\\[(");
		int iType = 0;
		for (Class<? extends AbstractCrudItem> t : getItemTypes())
		{
			if (iType > 0)
				patternBuilder.append("|");
			patternBuilder.append(getItemTypeName(t));
			iType++;
		}
		patternBuilder.
			append(")\\]:\\s*(.+)");
		Pattern pattern = Pattern.compile(patternBuilder.toString());
		Matcher matcher = pattern.matcher(line);
		if (!matcher.matches())
			throw new StandardError(
					new StringBuilder("Invalid ").
						append(getClass().getSimpleName()).
						append(" line format: '").
							append(line).
							append("'. Does not match '").
							append(patternBuilder.toString()).
							append("'").
							toString());
		String typeName = matcher.group(1);
		String valuesString = matcher.group(2);
		Class<? extends AbstractCrudItem> c = getItemType(typeName);
		AbstractCrudItem item = createItem(c);
		item.readFields(valuesString);
		return item;
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor; any failure is rethrown as
	 * UnexpectedError.
	 */
	protected <T extends AbstractCrudItem> T createItem(Class<T> itemType)
	{
		try
		{
			return itemType.newInstance();
		}
		catch (Exception e)
		{
			throw new UnexpectedError(e);
		}
	}

	public void add(AbstractCrudItem newItem)
	{
		add(-1, newItem);
	}

	/**
	 * index -1 appends, and listeners get the real index, e.g. 4 for a list of 4 items.
	 */
	public void add(int index, AbstractCrudItem newItem)
	{
		if (index == -1)
			index = listModel.getSize();
		listModel.add(index, newItem);
		notifier.added(index);
	}

	public void clear()
	{
		listModel.clear();
		notifier.cleared();
	}

	public void delete(int index)
	{
		listModel.remove(index);
		notifier.deleted(index);
	}

	public void duplicate(int index)
	{
		AbstractCrudItem sourceItem = (AbstractCrudItem) listModel.get(index);
		AbstractCrudItem newItem = sourceItem.clone();
		listModel.add(index + 1, newItem);
		notifier.duplicated(index + 1);
	}

	/**
	 * Removing and then re-adding at index + 1 swaps the item with the one after it.
	 */
	public void moveDown(int index)
	{
		int moveFrom = index;
		Object toMove = listModel.get(moveFrom);
		listModel.remove(moveFrom);
		listModel.add(moveFrom + 1, toMove);
		notifier.movedDown(moveFrom + 1);
	}

	public void moveUp(int index)
	{
		int moveFrom = index;
		Object toMove = listModel.get(moveFrom);
		listModel.remove(moveFrom);
		listModel.add(moveFrom - 1, toMove);
		notifier.movedUp(moveFrom - 1);
	}

	public void set(int index, AbstractCrudItem item)
	{
		listModel.set(index, item);
		notifier.updated(index);
	}

	/**
	 * Finds the item with List.indexOf, which compares by equals, and sets it at that position so
	 * that listeners receive updated for it.
	 */
	public void notifyUpdate(AbstractCrudItem item)
	{
		set(getList().indexOf(item), item);
	}

	public void conectTo(JList<Object> listControl)
	{
		listControl.setModel(listModel);
	}
}
