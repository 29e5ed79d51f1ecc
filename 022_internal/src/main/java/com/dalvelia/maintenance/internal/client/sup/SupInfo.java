/*
 * Compares a deployment's reference files with a file tree reported by a client and keeps the
 * differences as JSON. The constructor stores a single "/" message when the deployment, the client
 * data or the reference folder is missing. Otherwise compare walks the reference folder
 * recursively and passes each file pair to DeployComps through compareFile. get() condenses the
 * result into a status, while query() returns the full difference tree.
 */
package com.dalvelia.maintenance.internal.client.sup;

import com.dalvelia.maintenance.internal.deployments.Deployment;
import com.dalvelia.maintenance.internal.deployments.comp.DeployComps;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SupInfo {
	protected JSONObject diff;

	public SupInfo() { /* EMPTY */ };
	public SupInfo(JSONObject params, Deployment depl) {
		if (depl == null) {
			this.diff = new JSONObject();
			this.diff.put("/","No reference available");
			return;
		}
		if (params == null) {
			this.diff = new JSONObject();
			this.diff.put("/","No client information available");
			return;
		}
		File ref = depl.getSupFolder();
		if (ref == null || !ref.exists()) {
			this.diff = new JSONObject();
			this.diff.put("/","No reference available");
			return;
		}
		JSONObject d = compare(ref, params, depl.getSupComps());
		this.diff = d!=null ? d : new JSONObject();
	}
	
	/**
	 * Returns null when nothing differs. A directory's comp object maps each child name to an
	 * object; a file's object maps its own name to base64 content, which is why a file result is
	 * unwrapped by name below.
	 */
	protected JSONObject compare(File reference, JSONObject comp, DeployComps deployComps)
	{
		JSONObject diff = null;
		if (!reference.isFile()) {
			Map<String,JSONObject> comps = new HashMap<String, JSONObject>();
			Iterator<String> itr = comp.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				comps.put(key, comp.getJSONObject(key));
			}

			// compare
			File[] refs = reference.listFiles();
			
			for (int i=0;i<refs.length;i++) {
				File ref = refs[i];
				// Removing matched names leaves only the names the reference lacks, which are
				// reported afterwards as "Additional file".
				JSONObject c = comps.remove(ref.getName());
				if (c == null) {
					if (diff == null)
						diff = new JSONObject();
					diff.put(ref.getName(),"Missing file");
				} else {
					JSONObject ret = compare(ref,c, deployComps);
					if (ret != null) {
						if (diff == null)
							diff = new JSONObject();
						if (ref.isFile())
							diff.put(ref.getName(),ret.getString(ref.getName()));
						else
							diff.put(ref.getName(),ret);
					}
				}
			};
			
				
			Iterator<String> leftItr = comps.keySet().iterator();
			while (leftItr.hasNext()) {
				if (diff == null)
					diff = new JSONObject();
				diff.put(leftItr.next(), "Additional file");
			}
			return diff;
		}
		
		String d = compareFile(reference, comp, deployComps);
		if (d != null) {
			if (diff == null)
				diff = new JSONObject();
			diff.put(reference.getName(),d);
		}
		return diff;
	}
	
	protected String compareFile(File reference, JSONObject comp, DeployComps deployComps)
	{
		String name = reference.getName();
		try {
			byte[] ref = FileUtils.readFile(reference);
			byte[] compBytes = Base64.decode(comp.getString(name));;
			
			return deployComps.compare(name, ref, compBytes);
		} catch (Throwable th) {
			// Any failure, including a missing key or bad base64, becomes a difference text, so
			// one bad file does not stop the walk.
			return "Exception: "+th;
		}
	}
	
	public JSONObject get() {
		JSONObject sup = new JSONObject();
		// diff is null only when no comparison ran and no file was loaded. The "/" messages count
		// as differences and give "err".
		if (this.diff == null)
			sup.put("status","unk");
		else if (this.diff.length()==0)
			sup.put("status","suc");
		else
			sup.put("status","err");
		return sup;
	}

	
	public boolean query(JSONObject c, String params) {
		// params must not be null.
		if (params.startsWith("sups")) {
			c.put("cn", this.diff);
			return true;
		}
		
		return false;
	}
}
