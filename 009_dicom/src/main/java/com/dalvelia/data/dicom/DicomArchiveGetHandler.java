/*
 * A DICOM archive handler for downloading studies with the C-GET command. It overrides
 * DicomArchiveHandler's factory methods so that metadata and pixel data are loaded by the Get
 * loaders, and query handling is built with the factory flag set to true. doCGet always answers
 * true.
 */
package com.dalvelia.data.dicom;

import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.dicom.internal.handata.IDataUpdater;
import com.dalvelia.data.dicom.internal.loader.MetaGetLoader;
import com.dalvelia.data.dicom.internal.loader.MetaLoader;
import com.dalvelia.data.dicom.internal.loader.PixelGetLoader;
import com.dalvelia.data.dicom.internal.loader.PixelLoader;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.requesthandler.IQueryRequestHandler;
import com.dalvelia.data.dicom.internal.requesthandler.RequestHandlerFactory;
import com.dalvelia.dicom.IStudy;

/**
 * This class implements DICOM Study download using C-GET command. (does TSUIDs
 * matter?)
 * 
 */
public class DicomArchiveGetHandler extends DicomArchiveHandler {

    @Override
    public MetaLoader createMetaLoader(String[] classUidsToLoad, int instancesToLoad, boolean fullLoad, IDataUpdater upd, String chan) {
        return new MetaGetLoader(classUidsToLoad, instancesToLoad, fullLoad, upd, chan);
    }
    
    @Override
    public IQueryRequestHandler createRequestHandler(RequestedAppEntity reqQueryAE, String hpHandlerDirective) {
        // The trailing true is passed to the factory for every request from this handler. Its
        // effect is decided inside RequestHandlerFactory.
        return RequestHandlerFactory.getInstance().getQueryRequestHandler(reqQueryAE, hpHandlerDirective, true);
    }

    @Override
    public boolean doCGet() {
        // This is a constant, so callers that check doCGet always take the C-GET path for this
        // handler.
        return true;
    }

    @Override
    public PixelLoader createPixelLoader(String[] classUidsToLoad,
            IStudy study, DumpHandler dumpHandler) {
        return new PixelGetLoader(classUidsToLoad, study, dumpHandler);
    }
}
