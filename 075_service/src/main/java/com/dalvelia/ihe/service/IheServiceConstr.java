package com.dalvelia.ihe.service;

/**
 * Makes an IHE service; the "class" of an extension of "com.dalvelia.ihe.service.IheService".
 */
public interface IheServiceConstr
{
	/**
	 * @return null when the service is not configured
	 */
	IheService create() throws Exception;
}
