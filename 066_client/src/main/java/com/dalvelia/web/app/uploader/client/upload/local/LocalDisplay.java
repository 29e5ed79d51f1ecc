/*
 * Shows the locally chosen files in a stacked panel with up to two sections: uploadable files,
 * with a running count and size in MB, and other files. Each section is built on the first item of
 * its kind. Items are laid out in a ten-column grid. It also serves as the upload source, and
 * counts down announced files so that a handler learns when every announced file has been added.
 */
package com.dalvelia.web.app.uploader.client.upload.local;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.dalvelia.web.app.uploader.client.upload.worker.IAllCheckedHandler;
import com.dalvelia.web.app.uploader.client.upload.worker.IUploadItemsSource;

import java.util.ArrayList;
import java.util.List;

public class LocalDisplay extends StackLayoutPanel implements IUploadItemsSource {
	public LocalDisplay() {
		super(Style.Unit.PX);
	}

	/**
	 * Grid width: item number n sits at row n / 10, column n % 10, so the 23rd item (n = 22) lands
	 * in row 2, column 2.
	 */
	protected static final int cols = 10;
	
	protected List<LocalItem> validItems, errorItems;
	protected HorizontalPanel validHeader, errorHeader;
	protected Label validCount, validSize;
	protected FlexTable validContent, errorContent;
	
	protected long sizeBytes = 0;
	
	public void addLocalItem(LocalItem li) {
		if(li.getType() == LocalItem.TypeOk) {
			if(validHeader == null) {
				validItems = new ArrayList<LocalItem>();
				validHeader = new HorizontalPanel();
				validHeader.setStylePrimaryName("local-bar");
				Label validLabel = new Label("Uploadable imaging files");
				validHeader.add(validLabel);
				
				validCount = new Label();
				validHeader.add(validCount);
				
				validSize = new Label();
				validHeader.add(validSize);
				
				ScrollPanel scrollPane = new ScrollPanel();
				validContent = new FlexTable();
				scrollPane.add(validContent);
				insert(scrollPane, validHeader, 30, 0);
			}
			
			// The slot is taken from the count before the add, so items fill the grid row by row.
			validContent.setWidget(validItems.size() / cols, validItems.size() % cols, li);
			validItems.add(li);
			validCount.setText("" + validItems.size() + " files");
			sizeBytes += li.getFile().getSize();
			// Truncates to one decimal: 1,600,000 bytes gives 15.26, cut to 15, shown as 1.5 MB.
			double size = ((int)(sizeBytes * 10. / (1024. * 1024.))) / 10.;
			validSize.setText("( " + size + " MB )");
		} else {
			if(errorHeader == null) {
				errorItems = new ArrayList<LocalItem>();
				errorHeader = new HorizontalPanel();
				errorHeader.setStylePrimaryName("local-bar");
				errorHeader.add(new Label("Other files"));
				errorContent = new FlexTable();
				
				add(errorContent, errorHeader, 30);
			}
			
			errorContent.setWidget(errorItems.size() / cols, errorItems.size() % cols, li);
			errorItems.add(li);
		}
		
		// Each added item uses up one announced file, and the floor at zero keeps extra adds from
		// going negative. When none remain and a handler is set, the handler fires. It also fires
		// on every add when no files are pending.
		synchronized(this) {
			if(announcedFiles > 0) {
				announcedFiles--;
			}
			
			if(announcedFiles == 0 && announceHandler != null) {
				announceHandler.allFilesChecked();
			}
		}
	}
	
	public void removeLocalItem(LocalItem li) {
		if(li.getType() == LocalItem.TypeOk) {
			validItems.remove(li);
			validContent.remove(li);
			// Removal leaves a gap, so each remaining item is reassigned to the slot of its new
			// list index.
			for(int i = 0; i < validItems.size(); i++) {
				validContent.setWidget(i / cols, i % cols, validItems.get(i));
			}
			validCount.setText("" + validItems.size() + " files");
			sizeBytes -= li.getFile().getSize();
			double size = ((int)(sizeBytes * 10. / (1024. * 1024.))) / 10.;
			validSize.setText("( " + size + " MB )");
			
			// When the last valid item goes, the section is taken down and validHeader is set back
			// to null, so the next valid add rebuilds the section.
			if(validItems.isEmpty() && getWidgetIndex(validHeader) >= 0) {
				remove(getHeaderWidget(validHeader));
				remove(validHeader);
				remove(getHeaderWidget(validContent));
				remove(validContent);
				validHeader = null;
				this.remove(0);
			}
		} else {
			errorItems.remove(li);
			errorContent.remove(li);
		}
	}

	@Override
	public int getValidItemCount() {
		if(validItems == null) {
			return 0;
		}
		
		return validItems.size();
	}

	@Override
	public LocalItem getValidItem(int nr) {
		return validItems.get(nr);
	}
	
	protected int announcedFiles = 0;
	protected IAllCheckedHandler announceHandler;
	
	@Override
	public void announceFiles(int count, IAllCheckedHandler handler) {
		this.announceHandler = handler;
		synchronized(this) {
			announcedFiles += count;
		}
	}
}
