/*
 * Contract of a worklist backend: WorklistHandler loads one as an extension, calls init with its
 * configuration section, then hands each worklist event to the matching method.
 */
package com.dalvelia.worklist;

import com.dalvelia.config.IConfig;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public interface IWorklistQuery
{
	static final String ExtPt = "com.dalvelia.worklist.WorklistQuery";

	void init(IConfig cfg) throws Exception;

	List<DicomObject> doQuery(Map<String, String> keys) throws Exception;

	boolean doAdd(JSONObject content) throws Exception;

	boolean doModify(JSONObject content) throws Exception;

	boolean doProgress(DicomObject dcm) throws Exception;

	boolean doComplete(DicomObject dcm) throws Exception;

	boolean doRemove(JSONObject content) throws Exception;

	// internal helper functions

	default void log(Object o)
	{
		// Writes to standard output under the implementing class's simple name.
		System.out.println(getClass().getSimpleName() + ": " + o);
	}
}
