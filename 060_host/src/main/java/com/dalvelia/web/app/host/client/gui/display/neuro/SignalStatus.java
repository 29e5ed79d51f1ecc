package com.dalvelia.web.app.host.client.gui.display.neuro;

/**
 * Holds the signal source shown on the status button and the last signal error, if any.
 */
public class SignalStatus {

	private String source = "";
	private String error;
	private boolean isFirstError = true;

	public String getSource () {
		return source;
	}

	public void setSource (String source) {
		this.source = source;
	}

	public boolean hasError () {
		return error != null;
	}

	public String getError () {
		return error;
	}

	public void setError (String error) {
		this.error = error;
	}

	/**
	 * Returns true only on the first call for this object and false on every later call.
	 */
	public boolean isFirstError () {
		boolean isFirstError = this.isFirstError;
		this.isFirstError = false;
		return isFirstError;
	}

	@Override
	public String toString () {
		return hasError() ? "ERROR" : "OK";
	}

}
