/*
 * Exposes maintenance operations for a VolumeShop server over JMX. The constructor hands itself to
 * the inherited create call, then builds an Installer and a Service rooted at the installer's
 * folder. Server queries each use a fresh HttpAccessVolumeshop that fills a StringBuffer, and the
 * result is marked SUCCESS or FAILED. Service operations pass a message buffer to the Service and
 * report its boolean outcome. start stops and uninstalls any existing service, updates if needed,
 * then reinstalls and starts it; stop only does the teardown.
 */
package com.dalvelia.web.volumeshop;

import com.dalvelia.web.common.jmxwrapper.JMXBean;
import com.dalvelia.web.common.jmxwrapper.JMXBeanOperation;
import com.dalvelia.web.common.jmxwrapper.JMXBeanParameter;
import com.dalvelia.web.common.jmxwrapper.JMXBeanWrapper;

import javax.management.IntrospectionException;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrapper class for volumeshop service.
 */
@JMXBean(description = "Maintenance service for DALVELIA module VolumeShop", sorted = true)
@XmlRootElement
public class VolumeShop extends JMXBeanWrapper implements VolumeShopMBean {

	/**
	 * Installation handler.
	 */
	protected Installer installer;
	
	/**
	 * Service handler.
	 */
	protected Service service;

	/**
	 * Constructor, register mbean here.
	 * 
	 * @throws IntrospectionException
	 * @throws SecurityException
	 */
	public VolumeShop() throws IntrospectionException, SecurityException {
		// create runs before installer and service are assigned, so any call it triggers back into
		// this instance finds both fields still null.
		this.create(this);
		this.installer = new Installer();
		// The service is built from the installer's folder, so the installer has to be constructed
		// first.
		this.service = new ServiceAsServ(this.installer.getInstallFolder());
	}

	@Override
	@JMXBeanOperation(description = "Check if a volumeshop instance is running.", sortValue = "03")
	public Boolean isVolumeShopServerRunning() {
		HttpAccessVolumeshop http = new HttpAccessVolumeshop();
		return http.isRunning();
	}

	@Override
	@JMXBeanOperation(description = "Displays the status of the server.", sortValue = "04")
	public String showVolumeShopServerStatus() {

		StringBuffer msg = new StringBuffer();
		HttpAccessVolumeshop http = new HttpAccessVolumeshop();
		// The same buffer serves both outcomes: on false its text is wrapped as "FAILED (text)",
		// and on true it is followed by a blank line and "SUCCESS".
		boolean success = http.showStatus(msg);

		if (!success)
			return "FAILED (" + msg.toString() + ")";
		return msg.toString() + "\n\nSUCCESS";
	}

	@Override
	@JMXBeanOperation(description = "Displays the service log of the server.", sortValue = "05")
	public String showVolumeShopServiceLog() {

		StringBuffer msg = new StringBuffer();
		HttpAccessVolumeshop http = new HttpAccessVolumeshop();
		boolean success = http.showServiceLog(msg);

		if (!success)
			return "FAILED (" + msg.toString() + ")";
		return msg.toString() + "\n\nSUCCESS";
	}

	@Override
	@JMXBeanOperation(description = "Displays the server log of the server.", sortValue = "06")
	public String showVolumeShopServerLog() {

		StringBuffer msg = new StringBuffer();
		HttpAccessVolumeshop http = new HttpAccessVolumeshop();
		boolean success = http.showServerLog(msg);

		if (!success)
			return "FAILED (" + msg.toString() + ")";
		return msg.toString() + "\n\nSUCCESS";
	}
	
	
	@Override
	@JMXBeanOperation(description = "Create project dump.", sortValue = "05")
	public String dumpVolumeShopProject(@JMXBeanParameter(name="sessionId",description="Session id to dump") String sessionId,
			@JMXBeanParameter(name="streamId",description="Stream id to dump") String streamId) {

		StringBuffer msg = new StringBuffer();
		HttpAccessVolumeshop http = new HttpAccessVolumeshop();
		// The session and stream ids go to dumpProject unchecked, and the reply uses the same
		// format as the other HTTP queries.
		boolean success = http.dumpProject(msg, sessionId, streamId);

		if (!success)
			return "FAILED (" + msg.toString() + ")";
		return msg.toString() + "\n\nSUCCESS";
	}
	

	@Override
	@JMXBeanOperation(description = "Displays the status of the service.", sortValue = "08")
	public String showServiceStatus() {

		return this.service.showStatus();
	}

	@Override
	@JMXBeanOperation(description = "Start volume shop service.", sortValue = "11")
	public String startService() {

		StringBuffer msg = new StringBuffer();
		boolean success = this.service.start(msg);

		// Unlike the HTTP queries, the message always sits inside parentheses; for example,
		// success with the text "ok" yields "SUCCESS (ok)".
		return (success ? "SUCCESS (" : "FAILED (") + msg.toString() + ")";
	}

	@Override
	@JMXBeanOperation(description = "Stops volume shop service (does not uninstall).", sortValue = "12")
	public String stopService() {

		StringBuffer msg = new StringBuffer();
		boolean success = this.service.stop(msg);

		return (success ? "SUCCESS (" : "FAILED (") + msg.toString() + ")";
	}

	@Override
	@JMXBeanOperation(description = "Uninstalls volume shop service.", sortValue = "10")
	public String uninstallService() {

		StringBuffer msg = new StringBuffer();
		boolean success = this.service.uninstall(msg);

		return (success ? "SUCCESS (" : "FAILED (") + msg.toString() + ")";
	}

	@Override
	@JMXBeanOperation(description = "Installs volume shop service.", sortValue = "09")
	public String installService() {

		StringBuffer msg = new StringBuffer();
		boolean success = this.service.install(msg);

		return (success ? "SUCCESS (" : "FAILED (") + msg.toString() + ")";
	}

	@Override
	@JMXBeanOperation(description = "Internal method.", sortValue = "01")
	public void start() throws Exception {

		// Teardown comes first so the update below never runs against a running or installed
		// service. Stop and uninstall get null buffers because their messages are not used here.
		if (this.service.isRunning()) {
			this.service.stop(null);
		}
		
		if (this.service.isInstalled()) {
			this.service.uninstall(null);
		}
		
		// The update only runs when the installer reports that one is needed, and its progress
		// goes to standard output.
		if (this.installer.needsUpdate()) {
			System.out.println("updating volumeshop");
			this.installer.update();
			System.out.println("updating volumeshop done.");
		}

		// After the uninstall above, this check normally holds. A failed install is only printed,
		// and the start below is still attempted.
		if (!this.service.isInstalled()) {
			if (!this.service.install(null)) {
				System.out.println("ERROR: volumeshop service could not be installed.");
			}
		}

		// Start failures are printed rather than thrown, so start returns normally even when the
		// service is down.
		if (!this.service.start(null)) {
			System.out.println("ERROR: volumeshop service could not be started.");
		}
	}

	@Override
	@JMXBeanOperation(description = "Internal method.", sortValue = "02")
	public void stop() throws Exception {

		// This is the same teardown as at the head of start, but without the update or reinstall.
		if (this.service.isRunning()) {
			this.service.stop(null);
		}
		
		if (this.service.isInstalled()) {
			this.service.uninstall(null);
		}
	}

    @Override
    public String toString() {
        return "VolumeShop";
    }
    
    
}
