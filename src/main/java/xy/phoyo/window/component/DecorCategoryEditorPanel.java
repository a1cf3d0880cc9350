/*
 * CRUD panel for decor background entries. The base panel's duplicate, export and import buttons
 * are removed and a Scan button is added. Scan brings the model's entry list in line with the
 * image files in the model's directory: it adds entries for new files, deletes entries whose file
 * is gone, saves the index and reports both counts. Every other list change also saves the index
 * through onListStateChange.
 */
package xy.phoyo.window.component;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import xy.phoyo.feature.format.DecorFormatCategory.DecorCategoryCrudModel;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.crud.AbstractCrudItem;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel;

public class DecorCategoryEditorPanel extends SingleTypeCrudPanel<DecorCategoryCrudModel.DecorEntry> {
    protected final static long serialVersionUID = 1L;
    
    // ===================
    // Dane poszczególnych pol klasy
    // ===================
    private DecorCategoryCrudModel model;
    
    
    public DecorCategoryEditorPanel(DecorCategoryCrudModel model, String itemName) {
        // The item type for the base panel comes from the model; the model itself is kept in a
        // field so createModel can return it.
        super(model.getItemType(), itemName);
       
        // ===================
        // Definicja modelu i panelu przyciskow
        // ===================
        this.model = model;
        this.getButtonPanel().remove(this.getDuplicateButton());
        this.getButtonPanel().remove(this.getExportButton());
        this.getButtonPanel().remove(this.getImportButton());
        this.getButtonPanel().add(this.createScanButton());
    }

    @Override
    public String getLabelText(AbstractCrudItem item) {
        DecorCategoryCrudModel.DecorEntry entry = ((DecorCategoryCrudModel.DecorEntryCrudItem)item).getWrapped();
        return entry.getBackgroundImageFile().getName();
    }

    @Override
    public Icon getIcon(AbstractCrudItem item) {
        DecorCategoryCrudModel.DecorEntry entry = ((DecorCategoryCrudModel.DecorEntryCrudItem)item).getWrapped();
        Image iconImage = entry.getIconImage();
        // Fits the entry's icon image into 64 by 64 while keeping its aspect ratio.
        iconImage = ImageUtils.scalePreservingRatio(iconImage, 64, 64, false, true);
        return new ImageIcon(iconImage);
    }

    @Override
    public DecorCategoryCrudModel getModel() {
        return (DecorCategoryCrudModel)super.getModel();
    }

    @Override
    public DecorCategoryCrudModel createModel() {
        return this.model;
    }
    
    @Override
    public void onListStateChange() {
        this.getModel().saveIndex();
    }


    protected JButton createScanButton() {
        JButton result = new JButton(T.t("Scan"));
        result.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent event) {
                DecorCategoryEditorPanel.this.scanButtonPressed();

            }
        });
        return result;
    }

    protected void scanButtonPressed() {
        // Runs the base panel's pre-change hook before the list is altered.
        this.beforeListStateChangeAction();
        MiscUtils.showBusyCursor(this, true);
        // The finally block restores the normal cursor even if the scan throws.
        try {
            int newEntryCount = 0;

            List<DecorCategoryCrudModel.DecorEntryCrudItem> foundItems = new ArrayList<DecorCategoryCrudModel.DecorEntryCrudItem>();
            
            for (File file: this.getModel().getDirectory().listFiles()) {
                String fileExtension = FileUtils.getFileNameExtension(file.getName());
                // Lowercased before the lookup, so "PHOTO.JPG" and "photo.jpg" give the same
                // extension to compare against ImageUtils.IMAGE_EXTENSIONS.
                fileExtension = fileExtension.toLowerCase();
                
                if (Arrays.asList(ImageUtils.IMAGE_EXTENSIONS).contains(fileExtension)) {
                    DecorCategoryCrudModel.DecorEntryCrudItem itemForFile = null;

                    for (AbstractCrudItem item : this.getModel().getList()) {
                        DecorCategoryCrudModel.DecorEntry indexEntry = ((DecorCategoryCrudModel.DecorEntryCrudItem)item).getWrapped();
                        File backgroundImageFile = indexEntry.getBackgroundImageFile();
                        // Files are matched by canonical path, so different spellings of the same
                        // path match a single entry.
                        if (FileUtils.canonicallyEquals(file, backgroundImageFile)) {
                            itemForFile = (DecorCategoryCrudModel.DecorEntryCrudItem)item;
                            break;
                        }
                    }

                    if (itemForFile == null) {
                        DecorCategoryCrudModel.DecorEntry newIndexEntry = this.getModel().newEntry();                     
                        // New entries store the path after FileUtils.abstractDataDirectory rather
                        // than the raw file path.
                        newIndexEntry.backgroundImageFilePath = FileUtils.abstractDataDirectory(file.getPath());
                        itemForFile = this.getModel().createItem();
                        itemForFile.setWrapped(newIndexEntry);
                        this.getModel().add(-1, itemForFile);
                        newEntryCount++;

                        // Repaints right away so each added entry shows while the scan is still
                        // running on the event thread.
                        MiscUtils.repaintImmediately(this);
                    }

                    // Existing and new items alike are recorded as found; only unrecorded items
                    // are deleted below.
                    foundItems.add(itemForFile);
                }
            }

            int removedEntryCount = 0;
            {
                List<DecorCategoryCrudModel.DecorEntryCrudItem> allToRemove = new ArrayList<DecorCategoryCrudModel.DecorEntryCrudItem>();
                allToRemove.addAll(MiscUtils.convertCollectionUnsafely(this.getModel().getList()));
                // What is left are entries with no matching image file. If two entries point to
                // the same file, only the first is found, so the second is deleted.
                allToRemove.removeAll(foundItems);

                for (DecorCategoryCrudModel.DecorEntryCrudItem toRemove: allToRemove) {
                    // The index is looked up again for each deletion because every delete shifts
                    // the positions of the remaining items.
                    this.getModel().delete(this.getModel().getList().indexOf(toRemove));
                    removedEntryCount++;
                }
            }
             
            
            
            this.getModel().saveIndex();
            // With two files added and one entry dropped, the message reads "Scan completed."
            // followed by lines giving 2 added and 1 deleted.
            JOptionPane.showMessageDialog(this,
                    MessageFormat.format(T.t("Scan completed.\n{0} entry(ies) added.\n{1} entry(ies) deleted"), newEntryCount, removedEntryCount));

        } finally {
            MiscUtils.showBusyCursor(this, false);

        }
    }
    
    
}
