/*
 * Wraps one warning's JSON object and reads its id, msg and closeable fields straight from it. The
 * setters therefore change the same object that the owner places in its published array.
 */
package com.dalvelia.markup.basic.globalwarnings;

import org.json.JSONObject;

public class GlobalWarning {

	protected GlobalWarningsMarkup owner;
	protected JSONObject	json;

	public GlobalWarning(GlobalWarningsMarkup owner, JSONObject json) {
		this.owner = owner;
		this.json = json;
	}

	public void dispose() {
		owner = null;
	}

	public JSONObject getJson() {
		return json;
	}

	public String getId() {
		return json.getString("id");
	}

	public void setId(String id) {
		json.put("id", id);
	}

	public String getMsg() {
		return json.getString("msg");
	}

	public void setMsg(String msg) {
		json.put("msg", msg);
	}

	public boolean isCloseable() {
		return json.getBoolean("closeable");
	}

	public void setCloseable(boolean closeable) {
		json.put("closeable", closeable);
	}

	/**
	 * Any action, whatever its channel, removes this warning from its owner. After dispose the
	 * owner is null and nothing is removed.
	 */
	public void invokeAction(String chan, JSONObject action) {
		log("invokeAction: " + action);
		GlobalWarningsMarkup owner = this.owner;
		if (owner != null) {
			owner.removeWarning(getId());
		}
	}

	private void log(Object o) {
		System.out.println(getClass().getSimpleName()+" ["+getId()+"]: "+o);
	}

}
