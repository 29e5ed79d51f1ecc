/*
 * Keeps every known client in three maps: clients by name as read from the clients folder,
 * assigned clients by app-server address as read from the lookup file, and unassigned clients by
 * address, created in memory on first contact. Renaming an unassigned client moves it into the
 * named and assigned maps and rewrites the lookup file, while deletion either drops the address or
 * forwards to the client depending on whether an app server is given. Query and resource requests
 * for the supported scopes go to the client found first in assigned, then in unassigned.
 */
package com.dalvelia.maintenance.internal.client;

import com.dalvelia.maintenance.internal.FileSystem;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the collection of all clients.
 */
public class ClientLookup {

	/**
	 * Cleared when loading fails in the constructor; the maps are still set up then, so later
	 * calls work on empty or partial data.
	 */
	protected boolean valid = true;
	
	// the clients as loaded from disk
	protected Map<String,Client> clients;
	
	// the assigned clients as identified by the app-server address
	protected Map<String, Client> assigned;

	// the unassigned clients as identified by the app-server address
	// Note: this map is clear at each app start-up
	protected Map<String, Client> unassigned;
	
	/**
	 * readClients must run before readLookup, which resolves names through clients; on any failure
	 * clients keeps whatever was read and the other maps start empty.
	 */
	public ClientLookup() {
		try {
			clients = readClients();
			assigned = readLookup();
			unassigned = new HashMap<String,Client>();
		} catch (Throwable th) {
			th.printStackTrace();
			valid = false;
			assigned = new HashMap<String,Client>();
			if (clients==null) {
				clients = new HashMap<String,Client>();
			}
			unassigned = new HashMap<String,Client>();
		}						
	}
	

	/**
	 * Reads each entry of the clients folder with Client.read and keys it by the name it reports;
	 * a missing folder gives an empty map, and a later entry with the same name replaces an
	 * earlier one.
	 */
	protected Map<String,Client> readClients() throws Exception {
		
		Map<String,Client> cs = new HashMap<String,Client>();
		
		File csFolder = FileSystem.getInstance().getClients();
		
		if (!csFolder.exists()) {
			return cs;
		}
		
		File[] subs = csFolder.listFiles();
		for (int s=0; s<subs.length; s++) {
			Client c = Client.read(subs[s]);
			cs.put(c.getName(), c);
		}
		
		return cs;
	}
	
	protected synchronized Map<String, Client> readLookup() throws Exception  {
		
		Map<String, Client> l = new HashMap<String, Client>();
		
		File lf = FileSystem.getInstance().getLookup();
		
		if (!lf.exists()) {
			return l;
		}
		
		// each line: "<app-server address> <client name>"
		
		String content = new String(FileUtils.readFile(lf));
		
		StringTokenizer tok = new StringTokenizer(content, "\n");
				
		while (tok.hasMoreTokens()) {
			
			String line = tok.nextToken();
						
			// Splits at the first space, so client names may contain spaces; a line without a
			// space makes substring throw and the constructor falls back to an empty lookup.
			int sep = line.indexOf(' ');

			String id = line.substring(0, sep);
			String cl = line.substring(sep+1);
			
			// A name absent from clients stores null, which writeLookup and handleQuery skip.
			l.put(id, clients.get(cl));
		}
		
		return l;
	}
	
	/**
	 * Rewrites the whole lookup file from assigned in the line format readLookup parses, leaving
	 * out null entries.
	 */
	protected synchronized void writeLookup() throws Exception {

		StringBuilder buf = new StringBuilder();
		
		Iterator<Map.Entry<String,Client>> itr = assigned.entrySet().iterator();
		
		while (itr.hasNext()) {
			
			Map.Entry<String,Client> entry = itr.next();
			
			if (entry.getValue()==null) {
				continue;
			}
			buf.append(entry.getKey());
			buf.append(' ');
			buf.append(entry.getValue().getName());
			buf.append("\n");			
		}
		
		String content = buf.toString();
		
		File lf = FileSystem.getInstance().getLookup();
		
		FileUtils.writeFile(lf, content.getBytes());
	}
	
	/**
	 * Unknown commands return null, handled ones a JSON object.
	 */
	public JSONObject handleCmd(long msgTime, String cmd, JSONObject params, String id, String as) {

		if (cmd.equals("m.rename")) {
			String name = params.getString("name");
			return rename(id,name);
		} else if (cmd.equals("m.delete")) {
			String adr = params.getString("id");
			return delete(id,as,adr);
		} 

		return null;
	}
	
	/**
	 * Rename a client as identified by the adress of the client.
	 */
	protected synchronized JSONObject rename(String id, String name) {
		
		// An unassigned client is named and made assigned, then the lookup and the client are
		// written; write failures are only logged and the call still returns an object.
		Client c = unassigned.remove(id);
		if (c!=null) {
			clients.put(name, c);
			assigned.put(id, c);
			c.setName(name);
			try {
				writeLookup();
				c.writeClient();
			} catch (Throwable th) {
				System.out.println("Unable to write adress to client lookup");
			}
			return new JSONObject();
		}

		// Otherwise id is used as a key of clients and that entry is re-keyed under the new name.
		c = clients.remove(id);
		if (c!=null) {
			clients.put(name, c);
			c.setName(name);
			try {
				writeLookup();
				c.writeClient();
			} catch (Throwable th) {
				System.out.println("Unable to write adress to client lookup: " + th.getMessage());
			}
			return new JSONObject();			
		}
		
		// Neither map held the id.
		return null;
	}
	
	protected synchronized JSONObject delete(String id, String as, String name) {
		
		System.out.println("DELETE!!! " + id + " "+name);
		
		// Without an app server the address mapping is removed entirely; with one, the mapping
		// stays and only the client's delete(as) runs.
		Client cliU = (as==null)?unassigned.remove(id):unassigned.get(id);
		Client cliA = (as==null)?assigned.remove(id):assigned.get(id);

		if (cliU!=null) {
			cliU.delete(as);
		}
		if (cliA!=null) {
			cliA.delete(as);
		}
		
		try {
			writeLookup();
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		return new JSONObject();
	}
	

	public synchronized Client getClient(String id) {
		
		Client client = assigned.get(id);
		if (client!=null) {
			return client;
		}
		
		client = unassigned.get(id);
		if (client!=null) {
			return client;
		}
		
		// Unknown addresses get a new unnamed client in unassigned, so this never returns null and
		// each new id adds an entry.
		unassigned.put(id, client=new Client(null));
		
		return client;
	}
	
	/**
	 * Named clients first, then unassigned ones; assigned is not read because the shown code puts
	 * every assigned client into clients as well.
	 */
	public List<Client> getClients() {

		List<Client> sorted = new ArrayList<Client>(clients.size()+unassigned.size());

		Iterator<Client> itrC = clients.values().iterator();

		while (itrC.hasNext()) {
			sorted.add(itrC.next());
		}

		Iterator<Client> itrU = unassigned.values().iterator();

		while (itrU.hasNext()) {
			sorted.add(itrU.next());
		}

		return sorted;
	}

	
	/**
	 * For the five supported scopes returns one query result per client tagged with its address
	 * under id: without an id all non-null assigned then all unassigned clients, with an unknown
	 * id an empty array. Other scopes give null.
	 */
	public JSONArray handleQuery(long msgTime, String scope, String id, String as, String params) {

		if ("overview".equals(scope)
			|| "system".equals(scope)
			|| "app".equals(scope)
			|| "stats".equals(scope)
			|| "tools".equals(scope)
		   ) {
			
			JSONArray cs = new JSONArray();

			if (id==null) {

				Iterator<Map.Entry<String,Client>> itrA = assigned.entrySet().iterator();

				while (itrA.hasNext()) {

					Map.Entry<String,Client> entry = itrA.next();

					if (entry.getValue()==null) {
						continue;
					}
					JSONObject c = entry.getValue().query(msgTime,scope,as,params);

					c.put("id", entry.getKey());

					cs.put(c);
				}

				Iterator<Map.Entry<String,Client>> itrU = unassigned.entrySet().iterator();

				while (itrU.hasNext()) {

					Map.Entry<String,Client> entry = itrU.next();

					JSONObject c = entry.getValue().query(msgTime,scope,as,params);

					c.put("id", entry.getKey());

					cs.put(c);
				}		
			
			} else {
			
				Client client = assigned.get(id);
				if (client==null) {
					client = unassigned.get(id);
				}

				if (client==null) {
					return cs;
				}
				JSONObject c = client.query(msgTime,scope,as,params);
				c.put("id", id);
				cs.put(c);					
			}
			
			return cs;
		}		
		
		return null;
	}
	

	/**
	 * Returns false when the scope is unsupported, id is null or no client matches; otherwise the
	 * client's own result.
	 */
	public boolean handleRessource(String scope, String id, String as, String params, OutputStream out, HttpServletResponse resp) throws IOException {

		if ("overview".equals(scope)
			|| "system".equals(scope)
			|| "app".equals(scope)
			|| "stats".equals(scope)
			|| "tools".equals(scope)
		   ) {

			if (id==null) {
				return false;
			}
			
			Client client = assigned.get(id);
			
			if (client==null) {
				client = unassigned.get(id);
			}
			
			if (client==null) {
				return false;
			}
			return client.ressource(scope, as, params, out, resp);
		}		
		
		return false;
	}
	
	/**
	 * Resets every client returned by getClients, both named and unassigned.
	 */
	public void resetMaintenanceMode() {
		
		List<Client> cs = getClients();
		
		for (int i=0; i<cs.size(); i++) {		
			cs.get(i).resetMaintenanceMode();
		}
		
	}
	

}
