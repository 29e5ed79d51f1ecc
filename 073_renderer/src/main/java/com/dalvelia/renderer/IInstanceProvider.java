package com.dalvelia.renderer;

import com.dalvelia.dicom.IInstance;

import java.util.List;

public interface IInstanceProvider {

	/**
	 * @return the instance shown
	 */
	public IInstance getInstance();

	public List<IInstance> getInstances();
}
