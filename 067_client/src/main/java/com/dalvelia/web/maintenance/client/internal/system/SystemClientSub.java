/*
 * Builds one row per deployment of a system, nested under a SystemClient: delete label, name,
 * Java, JBoss, heap and metaspace labels, and a refresh button. update takes the id and the
 * deployment object, sets the delete style from the "hn" value, and writes each label only when
 * its text changed. Deleting sends m.delete with the deployment from getAs alongside the system
 * id.
 */
package com.dalvelia.web.maintenance.client.internal.system;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.LineSub;
import com.dalvelia.web.maintenance.client.internal.RefreshBtn;

public class SystemClientSub extends LineSub {

	protected boolean alive;

	protected Label propDelete = new Label();
	protected Label propName = new Label();
	protected Label propJava = new Label();
	protected Label propJBoss = new Label();
	protected Label propJavaMem = new Label();
	protected Label propMetaMem = new Label();
	protected RefreshBtn propRefresh = new RefreshBtn("m.sysRefresh", "systemRefresh.png", true);

	public SystemClientSub() {
		
		propName.setStylePrimaryName("prop-id-ed");
		propJava.setStylePrimaryName("prop-jav");
		propJBoss.setStylePrimaryName("prop-jbo");
		propJavaMem.setStylePrimaryName("prop-javamem");
		propMetaMem.setStylePrimaryName("prop-metamem");
		
		main.add(propDelete);
		main.add(propName);
		main.add(propJava);
		main.add(propJBoss);
		main.add(propJavaMem);
		main.add(propMetaMem);
		main.add(propRefresh);
		
		propJavaMem.setTitle("Java Heap Space (-Xmx)");
		propMetaMem.setTitle("Java Meta Space (-XX:MaxMetaspaceSize)");
		
		propDelete.addClickHandler(new DeleteClickHandler());
	}
	
	@Override
	public void update(String id, JSONObject client) {
		
		super.update(id, client);
		
		double lastResp = client.get("hn").isNumber().doubleValue();
		
		// Same threshold as SystemClient: above -60.0 counts as alive and disables delete, so -10
		// is alive and -61 is not.
		alive = lastResp > -60.0;
		
		if (alive) {
			
			propDelete.setStylePrimaryName("delete-disabled");
		}
		else {
			
			propDelete.setStylePrimaryName("delete-enabled");
		}
		
		// The refresh button gets this row's deployment value as well as the id, where the
		// top-level row passes null.
		propRefresh.update(id, as);
		
		String val = getName();
		
		if (!val.equals(propName.getText()))
			propName.setText(val);
		
		// Values come straight from this deployment's object, with no combining step as in
		// SystemClient.
		String jv = client.containsKey("jv") ? client.get("jv").isString().stringValue() : null;
		String jb = client.containsKey("jb") ? client.get("jb").isString().stringValue() : null;
		String jm = client.containsKey("me") ? client.get("me").isString().stringValue() : null;
		String mm = client.containsKey("mt") ? client.get("mt").isString().stringValue() : null;
		
		if (!jv.equals(propJava.getText()))
			propJava.setText(jv);
		
		if (!jb.equals(propJBoss.getText()))
			propJBoss.setText(jb);

		if (!jm.equals(propJavaMem.getText()))
			propJavaMem.setText(jm);
		
		if (!mm.equals(propMetaMem.getText()))
			propMetaMem.setText(mm);
	}
	
	protected class DeleteClickHandler implements ClickHandler {
		
		public void onClick(ClickEvent event) {
			
			// Confirmation comes first; the message then names both the system id and the
			// deployment, with the id repeated in pa.
			if (!(Window.confirm("Really delete system " + getId() + "?")))
				return;
			
			JSONObject msg = new JSONObject();
			msg.put("id", new JSONString(getId()));
			msg.put("as", new JSONString(getAs()));
			msg.put("cm", new JSONString("m.delete"));
			
			JSONObject params = new JSONObject();
			params.put("id", new JSONString(getId()));
			
			msg.put("pa", params);
			
			EventComm.send(msg);
		}
	}
}
