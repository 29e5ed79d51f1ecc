/*
 * Describes a read ("R") access to DICOM instances, coded 110103 in the DCM scheme. It returns no
 * event type code, so Event omits that element.
 */
package com.dalvelia.atna.message;

public class EventInstancesAccessed extends Event {
	public EventInstancesAccessed(int status) {
		super(status);
	}

	@Override
	protected String getActionCode() {
		return "R";
	}

	@Override
	protected String getEventID() {
		return Code.toString("110103", "DCM", "DICOM Instances Accessed");
	}

	@Override
	protected String getEventTypeCode() {
		return null;
	}
}
