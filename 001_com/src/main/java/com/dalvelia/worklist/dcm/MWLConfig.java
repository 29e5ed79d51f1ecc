/*
 * Supplies fixed order values through its single instance, which Hl7Composer reads for its OBR and
 * IPC segments.
 */
package com.dalvelia.worklist.dcm;

public class MWLConfig
{
	protected static final MWLConfig instance = new MWLConfig();

	public static MWLConfig getInstance()
	{
		return instance;
	}

	public String getProtocolCode()
	{
		return "59458-0^Gait^LN";
	}

	public String getStationName()
	{
		return "Perpedes Gait Robot";
	}

	public String getStationAET()
	{
		return "PERPEDES";
	}
}
