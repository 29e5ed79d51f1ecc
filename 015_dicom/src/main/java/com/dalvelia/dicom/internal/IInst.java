/*
 * Adds to IInstance the setter that links an instance to its series.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;

public interface IInst extends IInstance {

	void setSeries(Series series);

}
