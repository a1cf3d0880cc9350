package xy.phoyo.effect;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import xy.phoyo.Analytics;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.ImageFiltersEditor;
import xy.phoyo.window.component.crud.AbstractCrudItem;
import xy.phoyo.window.component.crud.AbstractPojoWrapperCrudItem;
import xy.phoyo.window.component.crud.ICrudItemControlListener;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel;

/**
 * Specialized CRUD table model for the effect entries.
 *
 */
public class EffectCategoryCrudModel 
		extends SingleTypeCrudPanel.SingleTypeCrudModel<EffectCategoryCrudModel.EffectEntry> {
	
	private static final String INDEX_FILE_NAME = "index.txt";

	/**
	 * Represents a row in the table.
	 *
	 */
	public class EffectEntryCrudItem 
			extends AbstractPojoWrapperCrudItem<EffectEntry> {
		
		/**
		 * Names of the entry's files before the edit is applied, so the rename step can find the
		 * files already on disk.
		 */
		private File oldFiltersFile;
		private File oldIconImageFile;
		
		@Override
		public EffectEntry createWrapped() {
			return newEntry();
		}
		
		@Override
		public void createFieldControls(final JPanel panel, ICrudItemControlListener l) {
			getEntry();
			createTextFieldControl(panel, "fileName", T.t("file name"));
			JButton b = new JButton(T.t("Edit"));
			panel.add(b);
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showFiltersEditor(SwingUtilities.getWindowAncestor(panel),
							getEntry());
				}
			});
		}

		protected EffectEntry getEntry() {
			return getWrapped();
		}

		/**
		 * Shows up an {@link ImageFiltersEditor} dialog so that the text filters
		 * contained in the file of the given entry can be edited and saved.
		 * The icon image of the entry is rebuilt after saving.
		 * @param parentWindow owner window of the editor dialog.
		 * @param entry structure holding the filters file to edit.
		 */
		protected void showFiltersEditor(Window parentWindow, EffectEntry entry) {
			// An entry with no filters file yet opens the editor with no filters.
			String filtersString = "";
			File filtersFile = entry.getFiltersFile();
			if (filtersFile.exists()) {
				try {
					filtersString = FileUtils.read(filtersFile);
				}
				catch (Exception e) {
					throw new UnexpectedError(e);
				}
			}
			ImageFiltersEditor editor = new ImageFiltersEditor(parentWindow, getSamplePicture(entry),
					filtersString, MessageFormat.format(T.t("Edit {0}"), filtersFile));
			editor.setVisible(true);
			if (editor.hasOkBeenPressed()) {
				// The listener hears of the update before the file is written, and of its end only
				// after the icon is rebuilt.
				listener.beforeItemUpdate(this);
				String s = ImageFiltersEditor.formatFiltersString(editor.getFilters());
				try {
					FileUtils.write(filtersFile, s, false);
				}
				catch (Exception e) {
					throw new UnexpectedError(e);
				}
				Analytics.track("Filters file edited", filtersFile.getPath());
				// This must follow the write, because the icon is built by reading the filters
				// file back.
				getEntry().preBuildIconImage();
				listener.itemUpdated(this);
			}
		}

		/**
		 * Returns a sample picture which is supposed to illustrate
		 * the given entry.
		 * @param entry the entry to illustrate.
		 */
		protected BufferedImage getSamplePicture(EffectEntry entry) {
			BufferedImage result = ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance());
			return result;
		}

		/**
		 * Remembers the current files of the entry and validates the new file name
		 * before the changes are applied. The disk renaming only occurs afterwards
		 * (see {@link #forwardFileRenamingToDisk()}).
		 */
		protected void prepareToForwardFileRenamingToDisk() {
			// Must run before super.applyChanges(): both getters derive the file from the current
			// fileName, which applying the changes replaces.
			oldFiltersFile = getEntry().getFiltersFile();
			oldIconImageFile = getEntry().getPreBuiltIconImageFile();
			// Reads the value typed in the field, which is not yet applied to the entry.
			String newFiltersFileName = (String) fieldRealTimeValueByName.get("fileName");
			for (String forbiddenCharacter : Arrays.asList("/", "\\")) {
				if (newFiltersFileName.contains(forbiddenCharacter))
					throw new StandardError(new StringBuilder()
							.append("Forbidden character found: '")
							.append(forbiddenCharacter)
							.append("'")
							.toString());
			}
			File newFiltersFile = new File(getDirectory(), newFiltersFileName);
			// An existing file is allowed only when it is the entry's own file, so an unchanged
			// name passes the check.
			if (newFiltersFile.exists() && !FileUtils.canonicallyEquals(oldFiltersFile, newFiltersFile))
				throw new StandardError(new StringBuilder()
						.append("'")
						.append(newFiltersFileName)
						.append("' already exists")
						.toString());
		}

		@Override
		protected void applyChanges() {
			// Order matters: capture the old names, apply the new field values, then rename on
			// disk.
			prepareToForwardFileRenamingToDisk();
			super.applyChanges();
			forwardFileRenamingToDisk();
		}

		protected void forwardFileRenamingToDisk() {
			File newFiltersFile = getEntry().getFiltersFile();
			File newIconImageFile = getEntry().getPreBuiltIconImageFile();
			// Both files stay in the same directory, so only the names are compared and renamed.
			if (!oldFiltersFile.getName().equals(newFiltersFile.getName())) {
				// A file that was never created is skipped; e.g. "a.ifi" becomes "b.ifi" and
				// "a.ifi.png" becomes "b.ifi.png".
				if (oldFiltersFile.exists()) {
					try {
						FileUtils.rename(oldFiltersFile, newFiltersFile.getName());
					}
					catch (Exception e) {
						throw new UnexpectedError(e);
					}
				}
				if (oldIconImageFile.exists()) {
					try {
						FileUtils.rename(oldIconImageFile, newIconImageFile.getName());
					}
					catch (Exception e) {
						throw new UnexpectedError(e);
					}
				}
			}
		}
	}
	
	private File directory;
	
	public EffectCategoryCrudModel(Class<? extends EffectEntryCrudItem> itemWrappeClass, File directory) {
		super(itemWrappeClass);
		this.directory = directory;
	}
	
	public EffectCategoryCrudModel(File directory) {
		this(EffectEntryCrudItem.class, directory);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends EffectEntryCrudItem> getItemType() {
		return (Class<? extends EffectEntryCrudItem>) super.getItemType();
	}

	public File getDirectory() {
		return directory;
	}
	
	public File getIndexFile() {
		return new File(directory, INDEX_FILE_NAME);
	}
	
	public List<? extends EffectEntry> getEntries() {
		return getUnwrappedList();
	}
	
	public EffectEntry newEntry() {
		return new EffectEntry();
	}

	@Override
	public void duplicate(int position) {
		// The copy gets a fresh timestamped name. Only the filters file is copied; getIconImage
		// rebuilds the icon on first use.
		EffectEntryCrudItem toDuplicate = (EffectEntryCrudItem) listModel.get(position);
		EffectEntryCrudItem clone = createItem();
		try {
			if (toDuplicate.getEntry().getFiltersFile().exists())
				FileUtils.copy(toDuplicate.getEntry().getFiltersFile(), clone.getEntry().getFiltersFile());
		}
		catch (Exception e) {
			throw new UnexpectedError(e);
		}
		listModel.add(position + 1, clone);
		notifier.duplicated(position + 1);
	}

	@Override
	public void delete(int selectedRowIndex) {
		EffectEntryCrudItem toDelete = (EffectEntryCrudItem) getList().get(selectedRowIndex);
		// The row leaves the list before the files are deleted, so a failed deletion is thrown
		// with the row already gone.
		super.delete(selectedRowIndex);
		EffectEntry entry = toDelete.getWrapped();
		File filtersFile = entry.getFiltersFile();
		if (filtersFile.exists()) {
			try {
				FileUtils.delete(filtersFile);
			}
			catch (Exception e) {
				throw new UnexpectedError(e);
			}
		}
		File iconImageFile = entry.getPreBuiltIconImageFile();
		if (iconImageFile.exists()) {
			try {
				FileUtils.delete(iconImageFile);
			}
			catch (Exception e) {
				throw new UnexpectedError(e);
			}
		}
	}

	@Override
	public EffectEntryCrudItem createItem() {
		return new EffectEntryCrudItem();
	}

	@Override
	public String getItemTypeName(Class<? extends AbstractCrudItem> c) {
		// Pairs with getItemType(String): the wrapped type's simple name is shown as "Entry", and
		// "Entry" is mapped back.
		String result = super.getItemTypeName(c);
		if (result.equals(getWrappedItemType().getSimpleName()))
			result = "Entry";
		return result;
	}

	@Override
	public Class<? extends AbstractCrudItem> getItemType(String typeName) {
		if (typeName.equals("Entry")) {
			typeName = getWrappedItemType().getSimpleName();
		}
		return super.getItemType(typeName);
	}
	
	public void loadIndex() {
		File indexFile = getIndexFile();
		// With no index file, the current list is left unchanged.
		if (indexFile.exists()) {
			try {
				load(FileUtils.read(indexFile));
			}
			catch (Exception e) {
				throw new UnexpectedError(e);
			}
		}
	}

	public void saveIndex() {
		File indexFile = getIndexFile();
		try {
			String s = formatListString();
			FileUtils.write(indexFile, s, false);
		}
		catch (Exception e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * Object representing a filter entry on the disk.
	 * It encompasses a filter file path and an
	 * icon image file path which relates to the filter file.
	 *
	 */
	public class EffectEntry {
		
		public String fileName;
			
		public EffectEntry() {
			// The default name is "effect-", then the creation date and time to the second, then
			// ".ifi".
			this.fileName = new StringBuilder("effect-")
								.append(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()))
								.append(".")
								.append("ifi")
								.toString();
		}
		
		/**
		 * Returns a file object pointing to the pre-built (thumbnail)
		 * image for the filters of this entry.
		 */
		public File getPreBuiltIconImageFile() {
			// The icon name is the filters file name plus ".png", e.g. "x.ifi" gives "x.ifi.png".
			// String.valueOf turns a null name into "null".
			return new File(directory, new StringBuilder(String.valueOf(fileName)).append(".png").toString());
		}
			
		public BufferedImage buildIconImage() {
			List<AbstractFilter> filters = loadEffect().getFilters();
			BufferedImage result = ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance());
			result = ImageUtils.filter(result, filters);
			// The result fits inside a square of effectIconSize on each side, keeping the aspect
			// ratio.
			result = ImageUtils.getBufferedImage(ImageUtils.scalePreservingRatio(result,
								TheConfiguration.ImageProcessingConfiguration.effectIconSize,
								TheConfiguration.ImageProcessingConfiguration.effectIconSize,
								false, true));
			return result;
		}
		
		public void preBuildIconImage() {
			File file = getPreBuiltIconImageFile();
			try {
				// The image format comes from the file extension, which is always "png" here.
				ImageIO.write(buildIconImage(), FileUtils.getFileNameExtension(file.getName()), file);
			}
			catch (IOException t) {
				throw new UnexpectedError(t);
			}
			// the image cache may already contain an out-of-date image
			ImageCache.PHOYO_INSTANCE.remove(file.getPath());
		}

		/**
		 * Returns the pre-built image representing the filters of this entry.
		 * If the pre-built image file is not found, it is built first.
		 */
		public BufferedImage getIconImage() {
			File iconImageFile = getPreBuiltIconImageFile();
			if (! iconImageFile.exists()) {
				preBuildIconImage();
			}
			// Read through the cache keyed by path; preBuildIconImage evicts that key whenever it
			// rewrites the file.
			return ImageCache.PHOYO_INSTANCE.get(iconImageFile.getPath());
		}

		/**
		 * Loads the filters file of this entry into a new {@link Effect}. 
		 */
		public Effect loadEffect() {
			String s = "";
			File file = getFiltersFile();
			if (file.exists()) {
				try {
					s = FileUtils.read(file);
				}
				catch (Exception e) {
					throw new UnexpectedError(e);
				}
			}
			// A missing filters file parses as an empty string.
			List<AbstractFilter> filters = ImageFiltersEditor.parseFiltersString(s);
			// Every ".ifi" in the name is removed, not only a trailing one.
			String caption = file.getName().replace(".ifi", "");
			return new Effect(filters, caption);
		}
		
		/**
		 * Returns this entry position in the entry list.
		 */
		public int getPosition() {
			// Returns -1 when this entry is not in the list.
			return getEntries().indexOf(this);
		}

		/**
		 * Returns a file object pointing to the filters file
		 * of this entry.
		 */
		public File getFiltersFile() {
			return new File(directory, fileName);
		}

	}
	
}
