/*
 * Sets up the archive handler for move-based retrieval. Both loader factories return the Move
 * variants, built from the same arguments. Query handling comes from the shared
 * RequestHandlerFactory, and doCGet reports false.
 */
package com.dalvelia.data.dicom;

import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.dicom.internal.handata.IDataUpdater;
import com.dalvelia.data.dicom.internal.loader.MetaLoader;
import com.dalvelia.data.dicom.internal.loader.MetaMoveLoader;
import com.dalvelia.data.dicom.internal.loader.PixelLoader;
import com.dalvelia.data.dicom.internal.loader.PixelMoveLoader;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.requesthandler.IQueryRequestHandler;
import com.dalvelia.data.dicom.internal.requesthandler.RequestHandlerFactory;
import com.dalvelia.dicom.IStudy;

public class DicomArchiveMoveHandler extends DicomArchiveHandler
{
	@Override
	public MetaLoader createMetaLoader(String[] classUidsToLoad, int instancesToLoad, boolean fullLoad,
										  IDataUpdater upd, String chan)
	{ return new MetaMoveLoader(classUidsToLoad, instancesToLoad, fullLoad, upd, chan); }

	@Override
	public PixelLoader createPixelLoader(String[] classUidsToLoad, IStudy study,  DumpHandler dumpHandler)
	{ return new PixelMoveLoader(classUidsToLoad, study, dumpHandler); }

	@Override
	public IQueryRequestHandler createRequestHandler(RequestedAppEntity reqQueryAE, String hpHandlerDirective)
	{
		// The requested AE and directive are passed on unchanged; the third argument is false for
		// every request made through this handler.
		return RequestHandlerFactory.getInstance().getQueryRequestHandler(reqQueryAE, hpHandlerDirective, false);
	}

	@Override
	public boolean doCGet() { return false; }
};
