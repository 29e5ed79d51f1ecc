/*
 * Declares the operations that VolumeShop exposes for management: start and stop for its
 * lifecycle, server queries, and service control calls that return status text.
 */
package com.dalvelia.web.volumeshop;

public interface VolumeShopMBean {

	void start() throws Exception;

	Boolean isVolumeShopServerRunning();
	String showVolumeShopServerStatus();
	String showVolumeShopServiceLog();
	String showVolumeShopServerLog();
	String dumpVolumeShopProject(String sessionId, String streamId);

	String showServiceStatus();
	String startService();
	String stopService();
	String uninstallService();
	String installService();

	void stop() throws Exception;

}
