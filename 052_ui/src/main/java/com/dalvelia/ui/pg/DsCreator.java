/*
 * Holds the arguments for a display set that is not built yet and passes them to
 * runtime.createDisplaySet when create is called; the container comes from the caller.
 */
package com.dalvelia.ui.pg;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;

import org.dcm4che2.data.DicomObject;

public class DsCreator {
	protected DicomObject displaySet;
	protected String guiHead;
	protected Object[] trafoLinking;
	protected WidgetDescr pgDesc;
	
	public DsCreator(DicomObject displaySet, String guiHead, Object[] trafoLinking, WidgetDescr pgDesc){
		this.displaySet = displaySet;
		this.guiHead = guiHead;
		this.trafoLinking = trafoLinking;
		this.pgDesc = pgDesc;
	}
	/**
	 * PgAppender treats a null result as not built yet and calls again on its next append.
	 */
	public IWidget create(com.dalvelia.ui.Runtime runtime, ImageSetContainer cont, String chan) {
		return runtime.createDisplaySet(displaySet, cont, guiHead, trafoLinking, pgDesc);
	}
}
