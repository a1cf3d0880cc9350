/*
 * CRUD panel for effect entries, each labelled by its filters file name. The export and import
 * buttons are removed, duplicate is kept, and a Scan button is added. Scan matches directory files
 * by name to the model's entries: it adds entries for new files, deletes entries with no file,
 * saves the index and reports both counts. Every other list change also saves the index through
 * onListStateChange.
 */
package xy.phoyo.window.component;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import xy.phoyo.effect.EffectCategoryCrudModel;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.crud.AbstractCrudItem;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel;

public class EffectCategoryEditorPanel extends SingleTypeCrudPanel<EffectCategoryCrudModel.EffectEntry> {
    protected final static long serialVersionUID = 1L;

    private EffectCategoryCrudModel model;
    
    public EffectCategoryEditorPanel(EffectCategoryCrudModel model, String itemName) {
        // The item type for the base panel comes from the model; the model is kept in a field for
        // createModel to return.
        super(model.getItemType(), itemName);
        this.model = model;
        this.getButtonPanel().remove(this.getExportButton());
        this.getButtonPanel().remove(this.getImportButton());
        this.getButtonPanel().add(this.createScanButton());
    }

    @Override
    public String getLabelText(AbstractCrudItem item) {
        EffectCategoryCrudModel.EffectEntry entry = ((EffectCategoryCrudModel.EffectEntryCrudItem)item).getWrapped();
        return entry.getFiltersFile().getName();
    }

    @Override
    public Icon getIcon(AbstractCrudItem item) {
        EffectCategoryCrudModel.EffectEntry entry = ((EffectCategoryCrudModel.EffectEntryCrudItem)item).getWrapped();
        Image iconImage = entry.getIconImage();
        // Fits the entry's icon into 64 by 64 while keeping its aspect ratio.
        iconImage = ImageUtils.scalePreservingRatio(iconImage, 64, 64, false, true);
        return new ImageIcon(iconImage);
    }

    protected JButton createScanButton() {
        JButton result = new JButton(T.t("Scan"));
        result.addActionListener(new ActionListener(){
           @Override
           public void actionPerformed(ActionEvent event) {
               EffectCategoryEditorPanel.this.scanButtonPressed(); 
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
            
            List<EffectCategoryCrudModel.EffectEntryCrudItem> foundItems = new ArrayList<EffectCategoryCrudModel.EffectEntryCrudItem>();
            
            for (File file : this.getModel().getDirectory().listFiles()) {
                // A case-insensitive suffix test on the whole name with no dot required, so
                // "a.IFI" matches, and so does any name that merely ends in those three letters.
                if (file.getName().toLowerCase().endsWith("ifi".toLowerCase())) {
                    
                    EffectCategoryCrudModel.EffectEntryCrudItem itemForFile = null;
                    
                    for (AbstractCrudItem item : this.getModel().getList()) {
                        EffectCategoryCrudModel.EffectEntry indexEntry = ((EffectCategoryCrudModel.EffectEntryCrudItem)item).getWrapped();
                        // Matching uses exact, case-sensitive equality with the stored file name,
                        // not the path.
                        if (file.getName().equals(indexEntry.fileName)){
                            itemForFile = (EffectCategoryCrudModel.EffectEntryCrudItem)item;
                            break;
                        }
                    }
                    
                    if (itemForFile == null) {
                        EffectCategoryCrudModel.EffectEntry newIndexEntry = this.getModel().newEntry();
                        // Only the bare file name is stored in the new entry.
                        newIndexEntry.fileName = file.getName();
                        itemForFile = this.getModel().createItem();
                        itemForFile.setWrapped(newIndexEntry);
                        this.getModel().add(-1, itemForFile);
                        newEntryCount++;
                        
                        // Usuwamy z cache stara ikone tego nowego wpisu
                        {
                            // Drops any cached icon stored under the prebuilt icon path, so an
                            // icon left from an earlier entry with the same file name is not shown
                            // for the new one.
                            ImageCache.PHOYO_INSTANCE.remove(newIndexEntry.getPreBuiltIconImageFile().getPath());
                        }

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
                List<EffectCategoryCrudModel.EffectEntryCrudItem> allToRemove = new ArrayList<EffectCategoryCrudModel.EffectEntryCrudItem>();
                allToRemove.addAll(MiscUtils.convertCollectionUnsafely(this.getModel().getList()));
                // What is left are entries whose file name matched no file; an entry duplicating
                // another's name is never found, so it is deleted.
                allToRemove.removeAll(foundItems);
                
                for (EffectCategoryCrudModel.EffectEntryCrudItem toRemove : allToRemove) {
                    // The index is looked up again for each deletion because every delete shifts
                    // the positions of the remaining items.
                    this.getModel().delete(this.getModel().getList().indexOf(toRemove));
                    removedEntryCount++;
                }
            }            
            
            this.getModel().saveIndex();
            // With three files added and none dropped, the message reports 3 added and 0 deleted.
            JOptionPane.showMessageDialog(this,
                    MessageFormat.format(T.t("Scan completed.\n{0} entry(ies) added.\n{1} entry(ies) deleted"), newEntryCount, removedEntryCount));            
            
        } finally {
            MiscUtils.showBusyCursor(this, false);
        }
    }

    @Override
    public EffectCategoryCrudModel getModel() {
        return (EffectCategoryCrudModel)super.getModel();
    }

    @Override
    public EffectCategoryCrudModel createModel() {
        return this.model;
    }

    /**
     * Saving after every list change keeps the stored index in step with the panel's order and
     * contents.
     */
    @Override
    public void onListStateChange() {
        this.getModel().saveIndex();
    }
    
    
    
}
