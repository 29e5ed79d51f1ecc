/*
 * Sorts chosen files by their first bytes and hands each one to the upload source as uploadable or
 * unknown. The submit control is enabled once an uploadable file is found. Zero-size entries are
 * skipped both when counting and when adding, so the count matches the files that are actually
 * read.
 */
package com.dalvelia.web.app.uploader.client.upload.local;

import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.upload.worker.IUploadItemsSource;

import org.vectomatic.file.Blob;
import org.vectomatic.file.File;
import org.vectomatic.file.FileList;
import org.vectomatic.file.FileReader;
import org.vectomatic.file.events.LoadEndEvent;
import org.vectomatic.file.events.LoadEndHandler;

public class LocalHandler
{
	protected IUploadItemsSource localDisplay;
	protected IEnableable submit;
	
	public static int countNonFolderFiles(FileList fl) {
		int sum = 0;
		for(int i = 0; i < fl.getLength(); i++) {
			if(fl.getItem(i).getSize() > 0) {
				sum++;
			}				
		}
		
		return sum;
	}
	
	public LocalHandler(IUploadItemsSource localDisplay, IEnableable submit) {
		this.localDisplay = localDisplay;
		this.submit = submit;
	}
	
	public void addFiles(FileList fl) {
		for(int i = 0; i < fl.getLength(); i++) {
			final File f = fl.getItem(i);
			if(f.getSize() > 0) {
				handleFile(f);
			}
		}
	}
	
	protected void handleFile(final File f) {
		// only the first 512 bytes are needed to detect the file type
		Blob header = f.slice(0, 512);
		final FileReader reader = new FileReader();
		reader.addLoadEndHandler(new LoadEndHandler() {
			@Override
			public void onLoadEnd(LoadEndEvent event) {
				// A null result, as from a failed read, makes the file unknown.
				String content = reader.getStringResult();
				if(content == null) {
					localDisplay.addLocalItem(new LocalItem(f.getName(), f, LocalItem.TypeUnknown));
				} else if(content.length() >= 132 && content.substring(128, 132).equals("DICM")) {
					localDisplay.addLocalItem(new LocalItem(f.getName(), f, LocalItem.TypeOk));
					submit.setEnabled(true);
				} else if(content.startsWith("PK")) {
					localDisplay.addLocalItem(new LocalItem(f.getName(), f, LocalItem.TypeOk));
					submit.setEnabled(true);
				} else {
					localDisplay.addLocalItem(new LocalItem(f.getName(), f, LocalItem.TypeUnknown));
				}
			}
		});
		
		// The read is asynchronous, so the file is sorted only in the load-end handler above.
		reader.readAsBinaryString(header);
	}
}
