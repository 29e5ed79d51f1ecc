/*
 * Answers to each of the seven worklist-adapter methods by throwing a plain Exception with the
 * message "NOT IMPLEMENTED". No method returns a value or keeps any state, so every call from the
 * caller ends in that exception.
 */
package com.dalvelia.worklist.hl7;

import com.dalvelia.config.IConfig;
import com.dalvelia.worklist.IWorklistQuery;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class HL7WorklistQuery implements IWorklistQuery
{
    /**
     * init throws too, so setting up this adapter fails before any query is made.
     */
    @Override
    public void init(IConfig cfg) throws Exception
    {
        throw new Exception("NOT IMPLEMENTED");
    }

    @Override
    public List<DicomObject> doQuery(Map<String, String> keys) throws Exception
    {
        throw new Exception("NOT IMPLEMENTED");
    }

    @Override
    public boolean doAdd(JSONObject content) throws Exception
    {
        throw new Exception("NOT IMPLEMENTED");
    }

    @Override
    public boolean doModify(JSONObject content) throws Exception
    {
        throw new Exception("NOT IMPLEMENTED");
    }

    @Override
    public boolean doProgress(DicomObject dcm) throws Exception
    {
        throw new Exception("NOT IMPLEMENTED");
    }

    @Override
    public boolean doComplete(DicomObject dcm) throws Exception
    {
        throw new Exception("NOT IMPLEMENTED");
    }

    @Override
    public boolean doRemove(JSONObject content) throws Exception
    {
        throw new Exception("NOT IMPLEMENTED");
    }
}
