/*
 * Registers eight command servlets under "/dcm/cmd/<name>" on each HttpService the OSGi framework
 * offers, and takes them off again when that service goes away. start opens a ServiceTracker, and
 * its addingService callback does the registering. stop closes the tracker, which calls
 * removedService for every service still tracked. Each servlet is also passed to
 * DalveliaHttpServlet.register under the same short name, so both registries must stay in step
 * with the list of paths.
 */
package com.dalvelia.query.servlets;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.query.servlets.internal.AetsServlet;
import com.dalvelia.query.servlets.internal.CStoreServlet;
import com.dalvelia.query.servlets.internal.ConfServlet;
import com.dalvelia.query.servlets.internal.HpEditorServlet;
import com.dalvelia.query.servlets.internal.ProxyRSServlet;
import com.dalvelia.query.servlets.internal.QidoServlet;
import com.dalvelia.query.servlets.internal.TelemetryServlet;
import com.dalvelia.query.servlets.internal.WadoRSServlet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {
    /**
     * Created in start and cleared in stop, so stop relies on start having run first.
     */
    private ServiceTracker<HttpService, Object> httpServiceTracker;

    public void start(BundleContext context) throws Exception {
	httpServiceTracker = new HttpServiceTracker(context);
	httpServiceTracker.open();
    }

    public void stop(BundleContext context) throws Exception {
	httpServiceTracker.close();
	httpServiceTracker = null;
    }

    private class HttpServiceTracker extends ServiceTracker<HttpService, Object> {
	
	public HttpServiceTracker(BundleContext context) {
	    // A null customizer makes the tracker use this subclass's own addingService and
	    // removedService overrides.
	    super(context, HttpService.class.getName(), null);
	}

	public Object addingService(ServiceReference<HttpService> reference) {
	    // context is the protected BundleContext field inherited from ServiceTracker, not a field
	    // of the activator.
	    HttpService httpService = context.getService(reference);
	    // Registration stops at the first failure, and servlets registered before it stay
	    // registered. The exception is only printed, and the service is still returned, so it is
	    // tracked either way.
	    try {
	       register(httpService, "qido", new QidoServlet());
	       register(httpService, "conf", new ConfServlet());
	       register(httpService, "aets", new AetsServlet());
	       register(httpService, "cstore", new CStoreServlet());
	       register(httpService, "hpeditor", new HpEditorServlet());
	       register(httpService, "telemetry", new TelemetryServlet());
	       register(httpService, "wadors", new WadoRSServlet());
	       register(httpService, "proxyrs", new ProxyRSServlet());
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    // A non-null return makes the tracker track this service, and this object is what
	    // removedService later receives as service.
	    return httpService;
	}
	protected void register(HttpService httpService, String path, Servlet servlet) throws NamespaceException, ServletException {
	    // For example, path "qido" becomes alias "/dcm/cmd/qido", with no init parameters and the
	    // default HttpContext.
	    httpService.registerServlet("/dcm/cmd/"+path, servlet, null, null);
	    DalveliaHttpServlet.register(path, servlet);
	}
	@Override
	public void removedService(ServiceReference<HttpService> reference, Object service) {
	    HttpService httpService = (HttpService) service;
	    // These aliases must match the paths passed to register in addingService.
	    httpService.unregister("/dcm/cmd/qido");
	    httpService.unregister("/dcm/cmd/conf");
	    httpService.unregister("/dcm/cmd/aets");
	    httpService.unregister("/dcm/cmd/cstore");
	    httpService.unregister("/dcm/cmd/hpeditor");
	    httpService.unregister("/dcm/cmd/telemetry");
	    httpService.unregister("/dcm/cmd/wadors");
	    httpService.unregister("/dcm/cmd/proxyrs");
	    // The inherited removedService releases the service reference obtained with getService in
	    // addingService.
	    super.removedService(reference, service);
	}
    }
}
