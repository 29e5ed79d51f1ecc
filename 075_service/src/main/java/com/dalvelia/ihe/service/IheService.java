package com.dalvelia.ihe.service;

/**
 * A service of the IHE server, made by its IheServiceConstr (extension point
 * "com.dalvelia.ihe.service.IheService"). It is started in ascending priority, paused and stopped
 * in reverse; force ends what a pause still waits for.
 */
public interface IheService
{
	void start() throws Exception;

	/**
	 * Takes no new work.
	 */
	void pause() throws Exception;

	/**
	 * Ends the work still running.
	 */
	void force() throws Exception;

	void stop() throws Exception;
}
