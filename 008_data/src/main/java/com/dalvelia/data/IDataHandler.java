package com.dalvelia.data;

import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
* Interface for dataHandlers. This interface allows to load data from specific sources. The generating or using class needs to know the appropriate
* data handler profile and will pass it for an appropriate handler obtained via a data manager.
*/
public interface IDataHandler {

	/**
	 * Extension point id under which data handler providers are registered.
	 */
	public static final String ExtPt = "com.dalvelia.data.DataHandlerProvider";
	
	/**
	* @param requests	iterator of load requests in the src expected structure.
	*/
	public void handleLoadRequest(Iterable<String> requests, IRoot root, String additionalInfo, String hpHandlerDirective, String chan,
			DumpHandler dumpHandler, SubOperationResult sub);
	
	/**
	 * Same as the iterable variant, but the request is given as a single DICOM object.
	 */
	public void handleLoadRequest(DicomObject dcm, IRoot root, String additionalInfo, String hpHandlerDirective, String chan,
			DumpHandler dumpHandler, SubOperationResult sub);
	
	public List<IInstance> handleLoadPixels(EventManager eventManager, List<IInstance> src, DumpHandler dumpHandler);
	
	/**
	 * Returns the handler's answer to a store request for the given payload and its DICOM objects.
	 */
	public JSONObject handleStoreRequest(JSONObject request, IDicomConvertible payload, List<DicomObject> dcms);
}
