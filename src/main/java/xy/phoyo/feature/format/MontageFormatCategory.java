/*
 * Builds the montage category of photo formats from a template folder. The constructor resolves
 * the folder under the templates path, wraps it in a CRUD model and loads that model's index.
 * getFormats then turns each stored entry into a MontageFormat that carries the entry's cropping
 * method, effect filters, icon and position. The nested model adds a per-entry cropping choice to
 * the editor and applies that crop to the editor's sample picture, and the static list method
 * supplies the single category.
 */
package xy.phoyo.feature.format;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.effect.EffectCategoryCrudModel;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.crud.AbstractCrudItem;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class MontageFormatCategory extends AbstractFormatCategory {

	private String title;
	
	private String description;

	private MontageCategoryCrudModel crudModel;
	
	File directory;

	public static class MontageCategoryCrudModel extends EffectCategoryCrudModel {

		private MontageFormatCategory category;

		/**
		 * New items are inserted at the beginning when no position is given.
		 */
		@Override
		public void add(int index, AbstractCrudItem newItem) {
			if (index == -1) {
				index = 0;
			}
			super.add(index, newItem);
		}
		
		public class MontageEntry extends EffectCategoryCrudModel.EffectEntry {

			/**
			 * Holds one of the stored values "None", "Face" or "Output" offered by the choice
			 * control below; it is passed both to ImageUtils.crop for the sample and to
			 * MontageFormat in loadFormat, and a new entry starts at "None".
			 */
			public String inputCroppingMethodFaceOrOutputOrNone = "None";

			public MontageEntry() {
				super();
				// The name follows the pattern montage-yyyyMMdd-HHmmss.ifi, taken from the
				// creation time to the second.
				fileName = "montage-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "." + "ifi";
			}
			
		}

		public class MontageCrudItem extends EffectCategoryCrudModel.EffectEntryCrudItem {

			protected MontageCrudItem() {
				super();
			}
			
			/**
			 * The cast relies on the wrapped entry being a MontageEntry, which is what this
			 * model's newEntry creates.
			 */
			@Override
			public MontageEntry getWrapped() {
				return (MontageEntry) super.getWrapped();
			}

		    @Override
		    public void createFieldControls(JPanel controlsContainer, ICrudItemControlListener listener) {
		    	// The first array holds the stored values and the second their translated labels,
		    	// paired by position, so both arrays must keep the same order.
		    	createChoiceFieldControl(controlsContainer, "inputCroppingMethodFaceOrOutputOrNone", new String[] {
					"None",
					"Face",
					"Output",
				}, new String[] {
					T.t("Do not crop"),
					T.t("Crop the face"),
					T.t("Crop to fill the output area"),
				}, T.t("Image cropping"));
		    	// The cropping choice is placed before the inherited effect controls.
		    	super.createFieldControls(controlsContainer, listener);
			}
		    
		    @Override
			protected BufferedImage getSamplePicture(EffectEntry effectEntry) {
				BufferedImage result = super.getSamplePicture(effectEntry);
				// The inherited sample is cropped with this entry's own method, so the editor
				// shows the framing that the format built by loadFormat will use.
				result = ImageUtils.crop(FaceFrame.getInstance(), result, ((MontageEntry) effectEntry).inputCroppingMethodFaceOrOutputOrNone, getPageOrientation());
				return result;
			}
			
			/**
			 * Montage samples are always cropped for a portrait page.
			 */
			protected String getPageOrientation() {
				return "Portrait";
			}
		    
		}

	    public MontageCategoryCrudModel(MontageFormatCategory category) {
	    	super(MontageCrudItem.class, category.getDirectory());
	    }

		@Override
		public MontageCrudItem createItem() {
			return new MontageCrudItem();
		}

		@Override
		public MontageEntry newEntry() {
			return new MontageEntry();
		}

		@Override
		public List<MontageEntry> getEntries() {
			// The unchecked conversion assumes every unwrapped element is a MontageEntry, as
			// produced by newEntry.
			return MiscUtils.convertCollectionUnsafely(getUnwrappedList());
		}
		
	}
	
	public MontageFormatCategory(ProductExecutionFeature productExecution, String title, String description, String directoryName) {
		super(productExecution);
		setPrice(TheConfiguration.MontageFormatConfiguration.price);
		this.title = title;
		this.description = description;
		// The same folder path plus ".png" is read as the custom icon in getIconImage, so a folder
		// named "montage" pairs with "montage.png" beside it.
		this.directory = new File(TheConstants.templatesDirectoryPath, directoryName);
		// The directory must be assigned first, because the model's constructor reads it through
		// category.getDirectory().
		this.crudModel = new MontageCategoryCrudModel(this);
		crudModel.loadIndex();
		// A path that is not a folder aborts construction with UnexpectedError.
		if (!directory.isDirectory()) {
			throw new UnexpectedError("Catgory '" + this + "': Invalid directory '" + directory.getAbsolutePath() + "'");
		}
	}

	public static List<MontageFormatCategory> list(ProductExecutionFeature productExecution) {
		List<MontageFormatCategory> result = new ArrayList<MontageFormatCategory>();
		result.add(new MontageFormatCategory(productExecution, T.to("Photo Montage"), T.to("Impress your friends with some photo montage pictures of yourself"), "montage"));
		return result;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public MontageFormat loadFormat(MontageCategoryCrudModel.MontageEntry entry) {
		// The effect is loaded anew on each call, so every getFormats call rebuilds the formats
		// from the currently stored entries.
		MontageFormat format = new MontageFormat(getProductExecution(), entry.inputCroppingMethodFaceOrOutputOrNone, entry.loadEffect().getFilters(), entry.getIconImage(), this, entry.getPosition());
		return format;
	}
	
	@Override
	public List<MontageFormat> getFormats() {
		List<MontageFormat> result = new ArrayList<MontageFormat>();
		for (MontageCategoryCrudModel.MontageEntry entry : crudModel.getEntries()) {
			result.add(loadFormat(entry));
		}
		return result;
	}

	public MontageCategoryCrudModel getCrudModel() {
		return crudModel;
	}
	
	public File getDirectory() {
		return directory;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public Image getIconImage() {
		BufferedImage result;
		// "Custom" reads the PNG named after the template folder, "Default" takes the shared
		// cached montage image, and any other configured value throws UnexpectedError.
		if ("Custom".equals(TheConfiguration.MontageFormatConfiguration.categoryIconModeCustomOrDefault)) {
			result = ImageUtils.getBufferedImage(ImageUtils.requireAdaptedImage(directory.getAbsolutePath() + ".png"));
		} else if ("Default".equals(TheConfiguration.MontageFormatConfiguration.categoryIconModeCustomOrDefault)) {
			result = ImageUtils.getBufferedImage(ImageCache.PHOYO_INSTANCE.get(TheConstants.montageImageFilePath));
		} else {
			throw new UnexpectedError("Invalid categoy icon mode: '" + TheConfiguration.MontageFormatConfiguration.categoryIconModeCustomOrDefault + "'");
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + "] " + title;
	}

}
