/*
 * Keeps the list of deployment folders found on disk together with the index of the selected one,
 * and answers client commands, queries and downloads over them. init rebuilds the list, sorted
 * with the highest version first, and loads the stored selection, writing a default file on the
 * first run. Commands that change the selection or remove a deployment rewrite the selection file
 * right after. A build retrieval fetches new versions, reloads, and points the selection back at
 * the version chosen before. The retrieveInProgress flag is reported with each query.
 */
package com.dalvelia.maintenance.internal.deployments;

import com.dalvelia.maintenance.internal.FileSystem;
import com.dalvelia.maintenance.internal.deployments.update.Retriever;
import com.dalvelia.utils.file.FolderFilter;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Deployments {

	protected List<Deployment> deployments;
	
	/**
	 * Index into deployments, or -1 for none; because it is a position, it must be adjusted
	 * whenever the list changes.
	 */
	protected int selectedDeployment;
	
	protected boolean retrieveInProgress = false;
	
	public Deployments() {
		init();
	}
	
	protected void init() {
		// Any failure is printed and swallowed, leaving whatever fields were already set.
		try {
			deployments = readDeployments();				// read deployments from disk
			
			File dFile = FileSystem.getInstance().getDeployments();
			
			// Writing first stores the default index 0, so the read that follows has a file to
			// parse.
			if (!DepParser.getDepInfFile(dFile).exists()) {
				// first write 
				new DepParser(this).writeFile(dFile);
			}
			
			new DepParser(this).readFile(dFile);			// read selected configuration
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	protected List<Deployment> readDeployments() {
		File dsFolder = FileSystem.getInstance().getDeployments();
		File[] dss = dsFolder.listFiles(new FolderFilter());
		List<Deployment> depls = new ArrayList<Deployment>();
		for (int i = 0; i < dss.length; i++) depls.add(new Deployment(dss[i], ""));
		Collections.sort(depls);
		return depls;
	}
	
	public Deployment getSelected() {
		// the index 0 written on the first run selects none while there is no deployment
		if (selectedDeployment == -1 || selectedDeployment >= deployments.size()) return null;
		return deployments.get(selectedDeployment);
	}
	
	protected Deployment get(String version) {
		for (int i = 0; i < deployments.size(); i++) {
			if (version.equals(deployments.get(i).version)) return deployments.get(i);
		}
		return null;
	}
	
	public JSONObject handleCmd(long msgTime, String cmd, JSONObject params, String id) {
		if (cmd.equals("m.deplsel")) {			// select deployment
			// For an unknown id, get returns null and indexOf yields -1, which means no selection.
			selectedDeployment = deployments.indexOf(get(id));
		
			try {
				File dFile = FileSystem.getInstance().getDeployments();
				new DepParser(this).writeFile(dFile);
			} catch (Throwable th) {
				th.printStackTrace();
			}
			
			return new JSONObject();
		}
		
		if (cmd.equals("m.depldel")) {			// delete deployment
			Deployment toDelete = get(id);
			// An unknown id leaves toDelete null and throws here. selectedDeployment is
			// shifted so it keeps pointing to the same version, or none if that one is deleted.
			toDelete.delete();				// remove from disk
			int delIdx = deployments.indexOf(toDelete);
			deployments.remove(toDelete);
			// Example: with selection 2, deleting index 0 moves it to 1, while deleting index 3
			// leaves it at 2.
			if (delIdx < selectedDeployment) selectedDeployment--;
			else if (delIdx == selectedDeployment) selectedDeployment = -1;
			
			try {
				File dFile = FileSystem.getInstance().getDeployments();
				new DepParser(this).writeFile(dFile);
			} catch (Throwable th) {
				th.printStackTrace();
			}
			
			return new JSONObject();
		}
		
		if (cmd.equals("m.retrievebuild")) {  	// retrieve build
			handleRetrieveBuild();
			return new JSONObject();
		}
		
		if (cmd.equals("m.reloaddepls")) {  	// reload data from disk
			handleReloadDeployments();
			return new JSONObject();
		}
		
		return null;
	}
	
	public JSONObject handleQuery(long msgTime, String scope, String id, String params) {
		if (!"deploys".equals(scope)) return null;
		
		JSONObject resp = new JSONObject();
		
		if (id == null) {
			JSONArray cs = new JSONArray();
			for (int i = 0; i < deployments.size(); i++) {
				JSONObject d = deployments.get(i).query(msgTime, scope, params);
				// The sel flag marks the entry whose position equals the stored index.
				d.put("sel", selectedDeployment == i);
				cs.put(d);
			}
			resp.put("depls", cs);		
		} else {
			// only ask for the deployment in question!
			JSONArray cs = new JSONArray();
			Deployment d = get(id);
			cs.put(d.query(msgTime, scope, params));
			resp.put("depls", cs);		
		}
		
		resp.put("prg", retrieveInProgress);
		
		return resp;
	}

	// route download to deployment
	public void handleDownload(OutputStream out, String context, String query, String file) throws Exception {
		if (file == null) {
			deployments.get(selectedDeployment).handleDownload(out, context, query, file);
		} else {
			// this is file for channel. channel or item data
			int sep = file.indexOf('/', 1);
			String version = file.substring(1, sep);
			
			Deployment deployment = get(version);
			if (deployment == null) throw new RuntimeException("Deployment not found: " + file);
			deployment.handleDownload(out, context, query, file.substring(sep));
		}
	}

	
	// retrieve build
	protected void handleRetrieveBuild() {
		retrieveInProgress = true;
		try {
			// The selected version is captured before the reload because new versions shift the
			// indexes; for example, selected index 0 becomes 1 when a newer version sorts in
			// front.
			Deployment prevSelected = getSelected();
			new Retriever().getLatestVersions(FileSystem.getInstance().getDeployments());
			// reload
			init();
			if (prevSelected != null) {
				selectedDeployment = deployments.indexOf(get(prevSelected.version));
				new DepParser(this).writeFile(FileSystem.getInstance().getDeployments());
			}

			// After the descending sort, index 0 holds the highest version and index 1 the one
			// before it, and both are handed to copySupplementary.
			if (deployments.size() > 1) {
				// copy supplementary
				new Retriever().copySupplementary(deployments.get(1), deployments.get(0));
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		// The flag is reset after the try, so it clears even when retrieval fails.
		retrieveInProgress = false;
	}
	
	// reload data from disk
	protected void handleReloadDeployments() {
		try {
			// reload
			init();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		for (int i = 0; i < deployments.size(); i++) {
			buf.append(deployments.get(i)).append("\n");
		}
	
		return buf.toString();
	}

}
