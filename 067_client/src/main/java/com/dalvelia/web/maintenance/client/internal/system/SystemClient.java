/*
 * Builds one row per system: expand button, delete label, editable name, OS, Java, JBoss, heap and
 * metaspace labels, and a refresh button, with nested per-deployment rows from SystemClientSubs.
 * update reads the client JSON, fills the labels and feeds the expand handler. Clicks on the
 * delete and name labels send m.delete and m.rename messages through EventComm. Renaming swaps the
 * name label for a text box at the same index in main and puts the label back on Escape or Enter.
 */
package com.dalvelia.web.maintenance.client.internal.system;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.ExpandBtn;
import com.dalvelia.web.maintenance.client.internal.LineSubable;
import com.dalvelia.web.maintenance.client.internal.RefreshBtn;
import com.dalvelia.web.maintenance.client.internal.system.handler.SysExpHandler;
import com.dalvelia.web.maintenance.client.internal.system.handler.SysShared;

public class SystemClient extends LineSubable {

	protected boolean alive;

	protected SysExpHandler hanExp;
	
	protected ExpandBtn propExpand = new ExpandBtn(false);
	protected Label propDelete = new Label();
	protected Label propName = new Label();
	protected Label propOS = new Label();
	protected Label propJava = new Label();
	protected Label propJBoss = new Label();
	protected Label propJavaMem = new Label();
	protected Label propMetaMem = new Label();
	protected RefreshBtn propRefresh = new RefreshBtn("m.sysRefresh", "systemRefresh.png", true);

	public SystemClient() {
		
		propDelete.setStylePrimaryName("delete-disabled");
		propName.setStylePrimaryName("prop-id-ed");
		propOS.setStylePrimaryName("prop-ops");
		propJava.setStylePrimaryName("prop-jav");
		propJBoss.setStylePrimaryName("prop-jbo");
		propJavaMem.setStylePrimaryName("prop-javamem");
		propMetaMem.setStylePrimaryName("prop-metamem");
		
		main.add(propExpand);
		main.add(propDelete);
		main.add(propName);
		main.add(propOS);
		main.add(propJava);
		main.add(propJBoss);
		main.add(propJavaMem);
		main.add(propMetaMem);
		main.add(propRefresh);
		
		propExpand.setTitle("Expand AS deployments");
		propJavaMem.setTitle("Java Heap Space (-Xmx)");
		propMetaMem.setTitle("Java Meta Space (-XX:MaxMetaspaceSize)");
		
		propDelete.addClickHandler(new DeleteClickHandler());
		propName.addClickHandler(new RenameClickHandler());
		
		SysShared hanShared = new SysShared(this, main);
		hanExp = new SysExpHandler(hanShared, propExpand, propDelete);
		
		setSub(new SystemClientSubs());
	}
	
	@Override
	public void update(JSONObject client) {
		
		super.update(client);
		
		double lastResp = client.get("hn").isNumber().doubleValue();
		
		// The delete label's style follows this: a value of -30 counts as alive and shows
		// delete-disabled, while -90 shows delete-enabled.
		alive = lastResp > -60.0;
		
		if (alive)
			propDelete.setStylePrimaryName("delete-disabled");
		else
			propDelete.setStylePrimaryName("delete-enabled");
			
		// Top-level rows pass null as the deployment, unlike SystemClientSub, which passes its
		// own.
		propRefresh.update(id, null);
		
		String val = getName();
		
		if (!val.equals(propName.getText()))
			propName.setText(val);
		
		JSONObject ass = client.get("ass").isObject();
		
		// A single deployment key becomes the as value handed to the expand handler; with zero or
		// several keys, as is null.
		String as = ass.size() == 1 ? ass.keySet().iterator().next() : null;
		
		// Java, JBoss and memory values are read from the combined deployment data when any
		// deployment exists, and from the client object otherwise; OS, IP and host name always
		// come from the client.
		JSONObject combcl = ass.size() > 0 ? combineIdentically(ass) : client;

		String ip = client.containsKey("ip") ? client.get("ip").isString().stringValue() : "IP not set";
		String hn = client.containsKey("nm") ? client.get("nm").isString().stringValue() : "Hostname not set";
		String os = client.containsKey("os") ? client.get("os").isString().stringValue() : null;
		String jv = combcl.containsKey("jv") ? combcl.get("jv").isString().stringValue() : null;
		String jb = combcl.containsKey("jb") ? combcl.get("jb").isString().stringValue() : null;
		String jm = combcl.containsKey("me") ? combcl.get("me").isString().stringValue() : null;
		String mm = combcl.containsKey("mt") ? combcl.get("mt").isString().stringValue() : null;
		
		// Each label is written only when its text differs, so unchanged values cause no text
		// updates.
		if (!os.equals(propOS.getText()))
			propOS.setText(os);
		
		if (!jv.equals(propJava.getText()))
			propJava.setText(jv);
		
		if (!jb.equals(propJBoss.getText()))
			propJBoss.setText(jb);

		if (!jm.equals(propJavaMem.getText()))
			propJavaMem.setText(jm);
		
		if (!mm.equals(propMetaMem.getText()))
			propMetaMem.setText(mm);
		
		propName.setTitle(hn + "\n" + ip);
		
		hanExp.update(id, as);
		hanExp.update(ass);
	}
	
	@Override
	public void setExpanded(boolean expanded) {
		
		super.setExpanded(expanded);
		
		// The refresh button is hidden while expanded and shown again when collapsed.
		if (expanded)
			propRefresh.setVisible(false);
		else
			propRefresh.setVisible(true);
	}
	
	protected class DeleteClickHandler implements ClickHandler {
		
		public void onClick(ClickEvent event) {
			
			// Nothing is sent unless the user confirms the browser dialog; the message carries the
			// system id both at top level and in pa.
			if (!(Window.confirm("Really delete system " + getId() + "?")))
				return;
			
			JSONObject msg = new JSONObject();
			msg.put("id", new JSONString(getId()));
			msg.put("cm", new JSONString("m.delete"));
			
			JSONObject params = new JSONObject();
			params.put("id", new JSONString(getId()));
			
			msg.put("pa", params);
			
			EventComm.send(msg);
		}
	}
	
	protected class RenameClickHandler implements ClickHandler {
		
		public void onClick(ClickEvent event) {
			
			// The index is kept so that the text box, and later the label, go back at the same
			// position among main's children.
			int idx = main.getWidgetIndex(propName);

			main.remove(idx);
			
			SimplePanel wrapper = new SimplePanel();
			wrapper.setStylePrimaryName("prop-id");
			
			TextBox edit = new TextBox();
			edit.setStylePrimaryName("prop-id-edit");
			
			edit.addKeyUpHandler(new RenameDoneHandler(idx, wrapper, edit));
			
			wrapper.add(edit);
			
			main.insert(wrapper, idx);
			
			// Focus moves to the text box so typing, Enter and Escape reach it at once.
			edit.setFocus(true);
		}
	}
	
	protected class RenameDoneHandler implements KeyUpHandler {
		
		protected int wigIdx;
		protected Widget wrapper;
		protected TextBox edit;
		
		public RenameDoneHandler(int idx, Widget wrapper, TextBox edit) {
			wigIdx = idx;
			this.wrapper = wrapper;
			this.edit = edit;
		}
		
		public void onKeyUp(KeyUpEvent event) {
		
			int key = event.getNativeKeyCode();
			
			// Escape puts the label back without sending anything; keys other than Escape and
			// Enter are ignored.
			if (key == KeyCodes.KEY_ESCAPE) {
				
				main.remove(wrapper);
				
				main.insert(propName, wigIdx);
			}
			else if (key == KeyCodes.KEY_ENTER) {
				
				String name = edit.getText();
				
				main.remove(wrapper);
				main.insert(propName, wigIdx);
				
				// Names containing a slash or backslash are dropped after the label is restored,
				// so "web/01" sends nothing and the old name stays.
				if (name.indexOf('/') >= 0) return;
				if (name.indexOf('\\') >= 0) return;
				
				JSONObject params = new JSONObject();
				params.put("name", new JSONString(name));
				
				JSONObject msg = new JSONObject();
				msg.put("id", new JSONString(getId()));
				msg.put("cm", new JSONString("m.rename"));
				msg.put("pa", params);
				
				EventComm.send(msg);
			}
		}
	}
}
