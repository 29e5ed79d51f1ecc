/*
 * Publishes five servlets on every HttpService the bundle sees and withdraws them when that
 * service goes away. start() opens a ServiceTracker whose addingService registers each servlet
 * under /ihe/cmd/<name> and with DalveliaHttpServlet, while removedService unregisters the same
 * five paths. stop() closes the tracker, which calls removedService for each service still
 * tracked.
 */
package com.dalvelia.ihe.servlets;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.ihe.servlets.internal.MonitorServlet;
import com.dalvelia.ihe.servlets.internal.PortalServlet;
import com.dalvelia.ihe.servlets.internal.TasksServlet;
import com.dalvelia.ihe.servlets.internal.WadoMoveFeedbackServlet;
import com.dalvelia.ihe.servlets.internal.WadoMoveServlet;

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
	 * Set in start() and cleared in stop(), so stop() relies on start() having run first.
	 */
	private ServiceTracker<HttpService, Object> httpServiceTracker;
	
	@Override
	public void start(BundleContext context) throws Exception {
		httpServiceTracker = new HttpServiceTracker(context);
        httpServiceTracker.open();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		httpServiceTracker.close();
		httpServiceTracker = null;		
	}
	
	
	private class HttpServiceTracker extends ServiceTracker<HttpService, Object> {

        public HttpServiceTracker(BundleContext context) {
            // Passing a null customizer makes the tracker call this subclass's own addingService
            // and removedService.
            super(context, HttpService.class.getName(), null);
        }

        public Object addingService(ServiceReference<HttpService> reference) {
            HttpService service = context.getService(reference);
            // Registrations run in order, so if one throws, the ones after it are skipped. The
            // exception is only printed and the service is still returned, which keeps it tracked
            // so that removedService runs for it later.
            try {
            	register(service, "monitor"  , new MonitorServlet());
            	register(service, "portal"   , new PortalServlet());
            	register(service, "wadomove"  , new WadoMoveServlet());
            	register(service, "wadomovefb", new WadoMoveFeedbackServlet());
            	register(service, "tasks"    , new TasksServlet());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return service;
        }

        /**
         * The path is registered with the HTTP service below /ihe/cmd/, where the web clients call it,
         * and with DalveliaHttpServlet as it is.
         */
        protected void register(HttpService httpService, String path, Servlet servlet) throws NamespaceException, ServletException {
            httpService.registerServlet("/ihe/cmd/" + path, servlet, null, null);
            DalveliaHttpServlet.register(path, servlet);
        }

        @Override
        public void removedService(ServiceReference<HttpService> reference, Object service) {
            HttpService httpService = (HttpService) service;
            // These paths must match the names passed to register() in addingService, below
            // /ihe/cmd/.
            httpService.unregister("/ihe/cmd/monitor");
            httpService.unregister("/ihe/cmd/portal");
            httpService.unregister("/ihe/cmd/wadomove");
            httpService.unregister("/ihe/cmd/wadomovefb");
            httpService.unregister("/ihe/cmd/tasks");

            // The superclass call releases the service that addingService obtained with
            // getService.
            super.removedService(reference, service);
        }

    }

}
