/*
 * Runs worklist queries against a SAP web-service client. It signs in with a user name and
 * password read from the configuration in init. doQuery fetches the whole list remotely on every
 * call and then filters it locally with WorklistUtils.filter. Of the seven adapter methods, only
 * init and doQuery return normally; the five change operations throw "NOT IMPLEMENTED".
 */
package com.dalvelia.worklist.sap;

import com.sap.document.sap.rfc.functions.ZBRAINSRVDICOMWL_ZBRAINBNDDICOMWL_Client;
import com.dalvelia.config.IConfig;
import com.dalvelia.worklist.IWorklistQuery;
import com.dalvelia.worklist.WorklistUtils;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class SAPWorklistQuery implements IWorklistQuery
{
    /**
     * Set only by init; a doQuery call made before init passes null credentials to the client.
     */
    private String usr;
    private String pwd;

    @Override
    public void init(IConfig cfg) throws Exception
    {
        usr = cfg.getString("usr");
        pwd = cfg.getString("pwd");
    }

    @Override
    public List<DicomObject> doQuery(Map<String, String> keys) throws Exception
    {
        // Every query fetches the full remote list, and keys are applied only afterwards, in
        // memory.
        List<DicomObject> ret = ZBRAINSRVDICOMWL_ZBRAINBNDDICOMWL_Client.doQuery(usr, pwd);
        return WorklistUtils.filter(ret, keys);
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
