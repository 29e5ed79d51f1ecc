/*
 * Turns the valid local items into upload jobs and starts them. If no code has been entered yet,
 * the first item is held back for a BlockingResponseWorker, which is handed the parallel workers.
 * The remaining items are spread round-robin over two ParallelResponseWorker lists. All workers
 * share one SubmitFinishedHandler sized to the full item count.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.upload.SubmitFinishedHandler;
import com.dalvelia.web.app.uploader.client.upload.local.LocalItem;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import java.util.ArrayList;
import java.util.List;

public class Worker
{
	protected static final int parallelUploads = 2;
	
	public static final String url = "/upl/cmd/upload-sp";
	
	public static void schedule( final ICodeSource uidField,
								 	   IUploadItemsSource locDisp,
								 	   IServerItemsRepresentation svDisp,
								 	   IEnableable show,
								 	   IEnableable submit, 
								 	   IUploadedItemNotifyer notifyer )
	{
		List<LocalItem> checkedFiles = checkFiles(locDisp);
		// Returning here skips disabling the submit button, so with no valid items it stays
		// enabled.
		if ( checkedFiles.isEmpty()==true )
			return;
		
		int cnt = 0;
		LocalItem first = null;
		if ( uidField.getCode()==null || uidField.getCode().isEmpty()==true )
		{
			first = checkedFiles.get(0);
			++cnt;
		}
		List<LocalItem>[] paraFiles = new List[parallelUploads];
		for( int i=0; i<parallelUploads; ++i )
			paraFiles[i] = new ArrayList<LocalItem>();
		// cnt starts at 1 when the first item is held back. With five items and no code, item 0
		// goes alone, items 2 and 4 go to list 0, and items 1 and 3 go to list 1.
		for( ; cnt<checkedFiles.size(); ++cnt )
			paraFiles[cnt%parallelUploads].add( checkedFiles.get(cnt) );
		
		SubmitFinishedHandler fiHan = new SubmitFinishedHandler( show, checkedFiles.size(), notifyer );
		List<ResponseWorker> parallels = new ArrayList<ResponseWorker>( parallelUploads );
		for( int i=0; i<parallelUploads; ++i )
			parallels.add( new ParallelResponseWorker( url, uidField, locDisp, svDisp, fiHan, paraFiles[i] ) );

		if ( first==null )
		{
			for( int i=0; i<parallels.size(); ++i )
				parallels.get(i).triggerPush();
		}
		else
		{
			BlockingResponseWorker block = new BlockingResponseWorker( url, uidField, locDisp, svDisp, fiHan, first, parallels );
			block.triggerPush();
		}
		
		submit.setEnabled(false); //directly disable submit button
	}

	
	protected static List<LocalItem> checkFiles( final IUploadItemsSource locDisp )
	{
		int cnt = locDisp.getValidItemCount();
		List<LocalItem> checkedFiles = new ArrayList<LocalItem>( cnt );
		for( int i=0; i<cnt; ++i )
			checkedFiles.add( locDisp.getValidItem(i) );
		return checkedFiles;
	}
}
