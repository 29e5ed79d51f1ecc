/*
 * Reads the "dicom" configuration once into a single, eagerly created instance. Its public fields
 * hold the calling and store AETs, the store port, the number of parallel associations, the
 * notification services, per-AET load locations and two optimization flags. Each subsection is
 * parsed in its own try block. An error in one subsection is logged and resets only that
 * subsection to defaults, while the others still apply.
 */
package com.dalvelia.data.dicom.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomCfg
{
    private static final Logger                 Log                    =
            LoggerFactory.getLogger(DicomCfg.class);
    
    private static final DicomCfg               instance               = new DicomCfg();

    /**
     * The instance is built during class initialization, so every caller receives the same object.
     */
    public  static synchronized DicomCfg        getInstance() { return instance; }

    public  String                              findCallingAET,
                                                storeHwAET,
                                                storeLwAET,
                                                storeCallingAET;

    public  int                                 storePort              = -1,
	                                            parallelRequests;

    /**
     * One notification target from "dicom.notifications": the child key as its name, its aet and
     * path, and the SOP classes listed under its classes entry.
     */
    public static class ServiceAE
	{
        public ServiceAE(String aet, String[] sopClasses, String name, String path)
		{
			this.aet = aet;
			this.sopClasses = sopClasses;
			this.name = name;
			this.path = path;
		}
		public String aet, name, path;
		public String[] sopClasses;
	}
    
    public  List<ServiceAE>                     services;

    public  Map<String, String>                 aet2load;

    public boolean                              
    								            doSeriesPrioritization =  true,
    								            doFastDisplay          =  false;
    
    protected DicomCfg()
    {
        IConfig                 cfg  = ConfigAccess.getConfig().getConfig("dicom");

        try
        {
        	IConfig      fnd = cfg.getConfig("cfind");
            findCallingAET   = fnd.getString("callingAET");
        }
        catch (Throwable th)
        {
        	Log.warn("No calling AET configured at \"dicom.cfind.callingAET\"! " +
        		     "using DALVELIA as calling AET.");
        	// Any error reading this key, including a missing section, falls back to DALVELIA.
        	findCallingAET = "DALVELIA";
        }

        try 
        {
        	IConfig      get = cfg.getConfig("cget");
        	String parallelAssoc = get.getString("parallelAssociations");
        	// A missing value gives 1. A value that is not an integer throws NumberFormatException
        	// and also falls back to 1 in the catch.
        	parallelRequests = parallelAssoc != null ?  Integer.parseInt(parallelAssoc) : 1;
        }
        catch (Exception e)
        {
        	Log.warn("No dicom.cget.parallelAssociations configured! using 1 connection in parallel.");
        	parallelRequests = 1;
        }

    	if (Log.isDebugEnabled()) Log.debug("Using {} parallel associations for pixel loading.", parallelRequests);

        try 
        {
        	IConfig      mov = cfg.getConfig("cmove");
        	storeHwAET       = mov.getString("hwAET");
        	storeLwAET       = mov.getString("lwAET");
        	storeCallingAET  = mov.getString("callingAET");
        	// Fields read before a failure keep their values: if "port" is not numeric, the three
        	// AETs stay as configured and only the port becomes 11116.
        	storePort        = Integer.parseInt(mov.getString("port"));
    	}
    	catch (Exception e)
    	{
    		Log.warn("Wrong configuration at \"dicom.cmove\". Using defaults:");
    		// Only fields that are still unset get defaults; storeCallingAET has none and may
    		// remain null.
    		if (storeHwAET      == null)   storeHwAET      = "DALVELIA";
    		if (storeLwAET      == null)   storeLwAET      = "DALVELIA";
    		if (storePort       == -1)     storePort       = 11116;
    		Log.warn("  storeHwAET:      " + storeHwAET);
    		Log.warn("  storeLwAET:      " + storeLwAET);
    		Log.warn("  storeCallingAET: " + storeCallingAET);
    		Log.warn("  storePort:       " + storePort);
    	}

        try 
        {
        	IConfig      sers = cfg.getConfig("notifications");

        	if (sers != null)
        	{
        		// The list is filled in place, so an exception on a later child discards the
        		// services already parsed when the catch replaces them with an empty list.
        		services   = new ArrayList<ServiceAE>();

        		for (Iterator<? extends IConfig> itrSers = sers.getChildren(); itrSers.hasNext(); )
        		{
        			IConfig      ser     = itrSers.next();
        			String       aet     = ser.getString("aet");
        			String       pth     = ser.getString("path");

        			List<String> classes = new LinkedList<String>();

        			IConfig      sops    = ser.getConfig("classes");

        			// SOP classes are taken as the values under "classes", in the order
        			// getValueKeys returns their keys; the keys themselves are not kept.
        			for (Iterator<String> itrSops = sops.getValueKeys(); itrSops.hasNext(); )
        			{
        				String key      = itrSops.next();
        				String sopClass = sops.getString(key);
        				classes.add(sopClass);
        			}

        			services.add(new ServiceAE(aet, classes.toArray(new String[classes.size()]), ser.getKey(), pth));
        		}
        	}
        	else
        		services     = Collections.emptyList();
    	}
    	catch (Exception e) 
        {
    		Log.error("Wrong configuration at \"dicom.notifications\": ", e);
        	// The empty list and map used as fallbacks are immutable, so entries cannot be added
        	// to them.
        	services     = Collections.emptyList();
        }

        try 
        {
        	IConfig      nodes = cfg.getConfig("datanodes");

        	if (nodes != null)
        	{
        		aet2load   = new HashMap<String, String>();

        		for (Iterator<? extends IConfig> itr = nodes.getChildren(); itr.hasNext(); )
        		{
        			IConfig      node    = itr.next();
        			String       aet     = node.getString("aet");
        			String       loc     = node.getString("load");

        			// A repeated AET is logged and skipped, so the mapping from the first node
        			// naming it is kept.
        			if (aet2load.containsKey(aet))
        				Log.warn("Duplicate AET {} specified. Ignoring {} pointing to {}",
        						new Object[]{aet, node.getKey(), loc});
        			else
        				aet2load.put(aet, loc);
        		}
        	}
        	else
        		aet2load = Collections.emptyMap();
        }
    	catch (Exception e) 
        {
    		Log.error("Wrong configuration at \"dicom.datandes\": ", e);
        	aet2load = Collections.emptyMap();
        }
    	
        try
        {
        	IConfig      opt = cfg.getConfig("optimization");
        	
        	if (opt != null)
        	{
        		// Each flag changes only if its key is present; Boolean.parseBoolean turns any
        		// value other than "true" (in any letter case) into false.
        		String sp = opt.hasKey("seriesPrioritization") ? opt.getString("seriesPrioritization") : null;
        		if (sp != null) doSeriesPrioritization = Boolean.parseBoolean(sp);
        		
        		String fd = opt.hasKey("fastDisplay") ? opt.getString("fastDisplay") : null;
        		if (fd != null) doFastDisplay = Boolean.parseBoolean(fd);
        	}
        }
        catch (Throwable th)
        {
        	Log.error("Wrong configuration at \"dicom.optimization\": ", th);
        }
    }
};
