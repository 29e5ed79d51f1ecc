package com.dalvelia.renderer.vol.internal.preparator;

/**
 * Holds the reason why the volume preparation failed.
 */
public class FailedReason {
	/**
	 * This default message is returned when no step sets a more specific reason.
	 */
	protected String reason = "Failed to reconstruct the volume";
	public void set(String reason) {
		this.reason = reason;
	}
	public String get() {
		return reason;
	}
}
