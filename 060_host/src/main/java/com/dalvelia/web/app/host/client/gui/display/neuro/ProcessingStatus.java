/*
 * Mutable holder for the state of a processing run: an enum status starting at Start, an error
 * text tied to the ERROR status, a one-shot first-error flag and a progress percentage.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

public class ProcessingStatus {

	public enum Status {
		Start,
		Starting,
		Running,
		Finished,
		ERROR,
		CreatedFromSR;
	}

	
	
	private Status status = Status.Start;
	private String error;
	private boolean isFirstError = true;
	private double progressPercent;
	
	
	public Status getStatus () {
		return status;
	}
	
	/**
	 * Any non-ERROR status drops the stored error text, so getError returns null once processing
	 * moves on.
	 */
	public void setStatus (Status status) {
		if (status != Status.ERROR) {
			error = null;
		}
		this.status = status;
	}
	
	public boolean hasError () {
		if (status == Status.ERROR) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getError () {
		return error;
	}
	
	/**
	 * Sets the error description and the status to ERROR.
	 * @param error
	 */
	public void setError (String error) {
		this.error = error;
		this.status = Status.ERROR;
	}

	/**
	 * Read-and-clear: returns true on the first call only, then false from then on, since nothing
	 * here resets the flag.
	 */
	public boolean isFirstError () {
		boolean isFirstError = this.isFirstError;
		this.isFirstError = false;
		return isFirstError;
	}
	
	public double getProgressPercent () {
		return progressPercent;
	}

	public void setProgressPercent (double progressPercent) {
		this.progressPercent = progressPercent;
	}

	
	@Override
	public String toString () {
		return status.toString();
	}
	
}
