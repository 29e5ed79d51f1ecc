/*
 * Local file handler for the wizard. Before passing a file list to the base handler, it announces
 * the number of non-folder files to the local display along with a completion callback. When the
 * display reports that all files are checked, the callback schedules a Worker. The Worker gets the
 * code source, the display, the server-side representation, the show and submit toggles, and the
 * notifier stored here.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;
import com.dalvelia.web.app.uploader.client.upload.worker.IAllCheckedHandler;
import com.dalvelia.web.app.uploader.client.upload.worker.IServerItemsRepresentation;
import com.dalvelia.web.app.uploader.client.upload.worker.IUploadItemsSource;
import com.dalvelia.web.app.uploader.client.upload.worker.IUploadedItemNotifyer;
import com.dalvelia.web.app.uploader.client.upload.worker.Worker;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import org.vectomatic.file.FileList;

public class WizardLocalHandler extends LocalHandler {
	protected ICodeSource uidField;
	protected IServerItemsRepresentation svDisp;
	protected IEnableable show;
	protected IUploadedItemNotifyer notifyer;
	
	
	public WizardLocalHandler(IUploadItemsSource localDisplay,
			IEnableable submit,
			ICodeSource uidField,
			IServerItemsRepresentation svDisp,
			IEnableable show,
			IUploadedItemNotifyer notifyer) {
		super(localDisplay, submit);
		this.uidField = uidField;
		this.svDisp = svDisp;
		this.show = show;
		this.notifyer = notifyer;
	}

	@Override
	public void addFiles(FileList files) {
		//Preprocess files for count
		localDisplay.announceFiles(countNonFolderFiles(files), new ImplicitUploadHandler());
		// The announcement comes before super.addFiles, so the display has the expected count and
		// the callback before the base handler processes the files.
		super.addFiles(files);
	}

	/**
	 * A new instance is created per announcement; it holds no state and reads the enclosing
	 * handler's fields only when fired.
	 */
	protected class ImplicitUploadHandler implements IAllCheckedHandler {
		@Override
		public void allFilesChecked() {
			// localDisplay and submit come from LocalHandler, set through the super constructor
			// call.
			Worker.schedule(uidField, localDisplay, svDisp, show, submit, notifyer);
		}
	}
}
