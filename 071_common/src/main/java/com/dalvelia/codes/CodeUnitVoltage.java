package com.dalvelia.codes;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * A UCUM coded unit of voltage (a code sequence item such as the Channel Sensitivity Units).
 */
public class CodeUnitVoltage {

	protected String unit;

	public CodeUnitVoltage(DicomObject code) {
		unit = code.getString(Tag.CodeValue);
	}

	/**
	 * @return the factor from the unit to volt; a unit that is none of V, mV, uV, nV is taken as uV
	 */
	public double toSIUnit() {
		if ("V".equals(unit))
			return 1;
		if ("mV".equals(unit))
			return 1e-3;
		if ("nV".equals(unit))
			return 1e-9;
		return 1e-6;
	}
}
