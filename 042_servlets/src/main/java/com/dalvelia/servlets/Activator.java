/*
 * Registers this bundle's web content with each HttpService the OSGi registry offers and removes
 * it again when that service goes away. start opens a ServiceTracker. Its addingService mounts the
 * servlets from ServletContentFactory, a fixed set of static files and the extension resources
 * from ResourceContentFactory. removedService unmounts the aliases by the same lists. The tracker
 * is the only state and lives from start to stop. start also fires an asynchronous startup event
 * through the ADMIN event manager.
 */
package com.dalvelia.servlets;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.utils.https.HttpsUtils;

import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

    private ServiceTracker<HttpService, Object> httpServiceTracker;

    @Override
    public void start(BundleContext context) throws Exception {
		// stop calls close on this field, so start must have set it first; open() at once calls
		// addingService for an HttpService that is already registered.
		httpServiceTracker = new HttpServiceTracker(context);
		httpServiceTracker.open();
		
		// The event is sent only after the tracker is open, and asynchronously, so start returns
		// without waiting for the startup handler.
		IEvent trigger = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("startup"));
		trigger.setDestination(null, "startup");
		trigger.sendAsync();
    }
    
    @Override
    public void stop(BundleContext context) throws Exception {
    	httpServiceTracker.close();
    	// close() has already called removedService for each tracked service, so the aliases are
    	// gone before the reference is dropped.
    	httpServiceTracker = null;
    }

    private class HttpServiceTracker extends ServiceTracker<HttpService, Object> {
        public HttpServiceTracker(BundleContext context) {
            // No customizer is passed, so the overridden addingService and removedService below do
            // the work.
            super(context, HttpService.class.getName(), null);
        }
        
        @Override
        public Object addingService(ServiceReference<HttpService> reference) {
            // context is the BundleContext field inherited from ServiceTracker.
            HttpService httpService = context.getService(reference);
            HttpContext httpContext = httpService.createDefaultHttpContext();
            try {
            	// An exception here or in any later registration, such as a duplicate alias, jumps
            	// to the catch. Every registration after it is then skipped, while the service is
            	// still returned and tracked.
            	HttpsUtils.init();
            	
            	// servlets
            	List<ServletContentInfo> contents = ServletContentFactory.getInstance().getServlets();
            	// Each entry, for example one with path "viewer", is mounted at "/viewer" and also
            	// recorded under its bare path in DalveliaHttpServlet.
            	for(int i = 0; i < contents.size(); ++i) {
            		httpService.registerServlet("/" + contents.get(i).path, contents.get(i).servlet, null, httpContext);
            		DalveliaHttpServlet.register(contents.get(i).path, contents.get(i).servlet);
            	}
            	httpService.registerResources("/warn.png", "/warn.png", httpContext);
            	httpService.registerResources("/icon-pin-active.png", "/icon-pin-active.png", httpContext);
            	httpService.registerResources("/icon-pin-disabled.png", "/icon-pin-disabled.png", httpContext);
            	httpService.registerResources("/calibration.html", "/calibration.html", httpContext);
            	httpService.registerResources("/calibration.js", "/calibration.js", httpContext);
            	httpService.registerResources("/calibration.png", "/calibration.png", httpContext);
            	httpService.registerResources("/login.html", "/login.html", httpContext);
                // With the default HttpContext the second argument names a bundle resource, so a
                // request for /renderer/jquery.knob.js is served from /jquery.knob.js at the
                // bundle root.
                httpService.registerResources("/renderer/jquery-1.10.2.min.js", "/jquery-1.10.2.min.js", httpContext);
                httpService.registerResources("/renderer/jquery-1.10.2.min.map", "/jquery-1.10.2.min.map", httpContext);
                httpService.registerResources("/renderer/jquery-2.0.3.min.js", "/jquery-2.0.3.min.js", httpContext);
                httpService.registerResources("/renderer/jquery-2.0.3.min.map", "/jquery-2.0.3.min.map", httpContext);
                httpService.registerResources("/renderer/jquery.knob.js", "/jquery.knob.js", httpContext);
            	httpService.registerResources("/gsdf", "/gsdf", httpContext);
            	
            	// resources
            	List<ResourceContentInfo> resources = ResourceContentFactory.getInstance().getResources();
            	for(int i = 0; i < resources.size(); ++i) {
            		// A slash is put in front of both the alias and the resource name, so
            		// extension entries give them without one.
            		httpService.registerResources("/" + resources.get(i).path, "/" + resources.get(i).file, httpContext);
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}

            // The returned object is what removedService later receives as service.
            return httpService;
        }
        
        @Override
        public void removedService(ServiceReference<HttpService> reference, Object service) {
            HttpService httpService = (HttpService) service;
            // The factory list is built once when its class initializes, so this walks the same
            // entries that addingService mounted.
            List<ServletContentInfo> contents = ServletContentFactory.getInstance().getServlets();
        	for(int i = 0; i < contents.size(); ++i)
        		httpService.unregister("/" + contents.get(i).path);
            httpService.unregister("/warn.png");
            httpService.unregister("/calibration.html");
            httpService.unregister("/calibration.js");
            httpService.unregister("/calibration.png");
            httpService.unregister("/login.html");
            httpService.unregister("/renderer/jquery-1.10.2.min.js");
            httpService.unregister("/renderer/jquery-1.10.2.min.map");
            httpService.unregister("/renderer/jquery-2.0.3.min.js");
            httpService.unregister("/renderer/jquery-2.0.3.min.map");
            httpService.unregister("/renderer/jquery.knob.js");
        	httpService.unregister("/gsdf");
        	
        	List<ResourceContentInfo> resources = ResourceContentFactory.getInstance().getResources();
        	for(int i = 0; i < resources.size(); ++i)
        		httpService.unregister("/" + resources.get(i).path);
        	
            // The base implementation ungets the service from the bundle context.
            super.removedService(reference, service);
        }
        
    }
}
