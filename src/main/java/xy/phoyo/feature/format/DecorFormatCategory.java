/*
 * A named category of decor formats, backed by a directory under the templates directory. The
 * category's CRUD model loads entries, each holding a background image path, from an index file in
 * that directory. The model can save them back there and deletes an entry's image file along with
 * the entry. getFormats turns each entry into a new DecorFormat that uses the entry's image as
 * both background and icon.
 */
package xy.phoyo.feature.format;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.AbstractCrudItem;
import xy.phoyo.window.component.crud.AbstractPojoWrapperCrudItem;
import xy.phoyo.window.component.crud.ICrudItemControlListener;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel;

public class DecorFormatCategory extends AbstractFormatCategory
{
	private String title;
	private String description;
	private DecorCategoryCrudModel crudModel;
	
	/**
	 * Directory under the templates path that holds the index file; also read through the CRUD
	 * model.
	 */
	File directory;

	/**
	 * Editable list of decor entries, stored as text in the category's index file.
	 */
	public static class DecorCategoryCrudModel extends SingleTypeCrudPanel.SingleTypeCrudModel<DecorCategoryCrudModel.DecorEntry>
	{
		private static final String INDEX_FILE_NAME = "index.txt";

		private DecorFormatCategory category;

		public class DecorEntryCrudItem extends AbstractPojoWrapperCrudItem<DecorEntry>
		{
			private File oldFiltersFile;
			private File oldIconImageFile;

			@Override
			public DecorEntry createWrapped()
			{
				return newEntry();
			}
			
			/**
			 * The only editable field is the background image path, limited to image extensions.
			 */
			@Override
			public void createFieldControls(JPanel panel, ICrudItemControlListener listener)
			{
				createFilePathFieldControl(panel, "backgroundImageFilePath", ImageUtils.IMAGE_EXTENSIONS, null, T.t("background image"));
			}
		}

		public DecorCategoryCrudModel(DecorFormatCategory category)
		{
			super(DecorEntryCrudItem.class);
			this.category = category;
		}
		
		@Override
		public Class<? extends DecorEntryCrudItem> getItemType()
		{
			return (Class<? extends DecorEntryCrudItem>)super.getItemType();
		}

		public File getDirectory()
		{
			return category.getDirectory();
		}

		public File getIndexFile()
		{
			return new File(category.getDirectory(), INDEX_FILE_NAME);
		}

		public List<? extends DecorEntry> getEntries()
		{
			return getUnwrappedList();
		}

		public DecorEntry newEntry()
		{
			return new DecorEntry();
		}

		/**
		 * The item is fetched before super.delete removes it from the list. Its background image
		 * file is then deleted from disk, and a failure there is thrown after the entry is already
		 * gone. The index file is not rewritten here.
		 */
		@Override
		public void delete(int index)
		{
			DecorEntryCrudItem toDelete = (DecorEntryCrudItem)getList().get(index);
			super.delete(index);
			
			DecorEntry entry = toDelete.getWrapped();
			File backgroundImageFile = entry.getBackgroundImageFile();
			
			if(backgroundImageFile.exists())
			{
				try
				{
					FileUtils.delete(backgroundImageFile);
				}
				catch(Exception e)
				{
					throw new UnexpectedError(e);
				}
			}
		}

		public class DecorEntry
		{		
			/**
			 * Empty means no image; the path goes through the data directory expansion before it
			 * is used as a file.
			 */
			public String backgroundImageFilePath = "";

			public BufferedImage getIconImage()
			{
				return getBackgroundImage();
			}

			public File getBackgroundImageFile()
			{
				return new File(FileUtils.expandDataDirectory(backgroundImageFilePath));
			}

			public BufferedImage getBackgroundImage()
			{
				// An empty path returns NULL_IMAGE without touching the image cache.
				if(backgroundImageFilePath.length() == 0)
					return ImageUtils.NULL_IMAGE;
				
				return ImageCache.PHOYO_INSTANCE.get(backgroundImageFilePath);
			}

			public int getPosition()
			{
				// Linear search in the current entry list; DecorEntry does not override equals, so
				// this matches by identity and gives -1 for an entry that is not in the list.
				return getEntries().indexOf(this);
			}
		}

		@Override
		public DecorEntryCrudItem createItem()
		{
			return new DecorEntryCrudItem();
		}

		/**
		 * Together with getItemType(String), maps the wrapped type's simple name to "Entry" and
		 * back, so the stored type name stays "Entry".
		 */
		@Override
		public String getItemTypeName(Class<? extends AbstractCrudItem> c)
		{
			String result = super.getItemTypeName(c);

			if(result.equals(getWrappedItemType().getSimpleName()))
				result = "Entry";

			return result;
		}

		@Override
		public Class<? extends AbstractCrudItem> getItemType(String typeName)
		{
			if(typeName.equals("Entry"))
				typeName = getWrappedItemType().getSimpleName();

			return super.getItemType(typeName);
		}

		/**
		 * A missing index file leaves the model unchanged; read or parse failures are wrapped in
		 * UnexpectedError.
		 */
		public void loadIndex()
		{
			File indexFile = getIndexFile();
			
			if(indexFile.exists())
			{
				try
				{
					load(FileUtils.read(indexFile));
				}
				catch(Exception e)
				{
					throw new UnexpectedError(e);
				}
			}
		}

		public void saveIndex()
		{
			File indexFile = getIndexFile();
			
			try
			{
				// Writes the whole list as text from formatListString into the index file.
				FileUtils.write(indexFile, formatListString(), false);
			}
			catch(Exception e)
			{
				throw new UnexpectedError(e);
			}
		}
	}

	public DecorFormatCategory(ProductExecutionFeature productExecution, String title, String description, String directoryName)
	{
		super(productExecution);

		// The price comes from the montage format configuration.
		setPrice(TheConfiguration.MontageFormatConfiguration.price);

		this.title = title;
		this.description = description;

		directory = new File(TheConstants.templatesDirectoryPath, directoryName);
		crudModel = new DecorCategoryCrudModel(this);
		// The index is loaded before the directory check, so a missing directory has no index to
		// load, and the check below then throws.
		crudModel.loadIndex();
		
		if(!directory.isDirectory())
			throw new UnexpectedError("Catgory '" + this + "': Invalid directory '" + directory.getAbsolutePath() + "'");
	}

	public static List<DecorFormatCategory> list(ProductExecutionFeature productExecution)
	{
		// Currently returns one category, whose entries are kept in the "decor" directory.
		List<DecorFormatCategory> result = new ArrayList<>();

		result.add(new DecorFormatCategory(
			productExecution,
			T.to("Decor"),
			T.to("Live a photo experience out of time and space"),
			"decor"));

		return result;
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}

	public DecorFormat loadFormat(DecorCategoryCrudModel.DecorEntry entry)
	{
		DecorFormat format = new DecorFormat(
			getProductExecution(),
			entry.getBackgroundImage(),
			entry.getIconImage(),
			this,
			entry.getPosition());
		
		return format;
	}

	/**
	 * Each call builds new DecorFormat objects, and each of them creates its own foreground
	 * detector.
	 */
	@Override
	public List<DecorFormat> getFormats()
	{
		List<DecorFormat> result = new ArrayList<>();

		for(DecorCategoryCrudModel.DecorEntry entry : crudModel.getEntries())
			result.add(loadFormat(entry));

		return result;
	}

	public DecorCategoryCrudModel getCrudModel()
	{
		return crudModel;
	}
	
	public File getDirectory()
	{
		return directory;
	}
	
	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public Image getIconImage()
	{
		return ImageUtils.getBufferedImage(ImageCache.PHOYO_INSTANCE.get(TheConstants.decorImageFilePath));
	}

	@Override
	public String toString()
	{
		return "[" + getClass().getSimpleName() + "] " + title;
	}
}
