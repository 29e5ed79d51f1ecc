/*
 * Registers the uploader's HTTP endpoints with each OSGi HttpService that appears and removes them
 * when it goes away. start opens a ServiceTracker. Its addingService mounts nine servlets and two
 * static resources under /upl/cmd, and its removedService unregisters the same eleven aliases.
 * stop closes the tracker, which triggers removedService for each service still tracked. The repo
 * browser, the authenticate servlet and login.html share a LoginHttpContext wrapped around the
 * default context. The CSS file gets its own context, and every other servlet uses the default
 * context.
 */
package com.dalvelia.uploader;

import com.dalvelia.uploader.internal.customer.CustomerServlet;
import com.dalvelia.uploader.internal.launch.LaunchServlet;
import com.dalvelia.uploader.internal.login.LoginHttpContext;
import com.dalvelia.uploader.internal.login.LoginServlet;
import com.dalvelia.uploader.internal.order.OrderServlet;
import com.dalvelia.uploader.internal.paypal.PaypalServlet;
import com.dalvelia.uploader.internal.repo.RepoServlet;
import com.dalvelia.uploader.internal.shared.SharedServlet;
import com.dalvelia.uploader.internal.upl.UploadMultiPartServlet;
import com.dalvelia.uploader.internal.upl.UploadSinglePartServlet;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	/**
	 * Set in start and cleared in stop, so it is non-null only while the bundle is active.
	 */
	private ServiceTracker<HttpService, Object> httpServiceTracker;

	public void start(BundleContext context) throws Exception {
		// create http service tracker
		this.httpServiceTracker = new HttpServiceTracker(context);
		// open it
		this.httpServiceTracker.open();
	}

	public void stop(BundleContext context) throws Exception {
		// close the tracker
		this.httpServiceTracker.close();
		this.httpServiceTracker = null;
	}

	private class HttpServiceTracker extends ServiceTracker<HttpService, Object> {

		/**
		 * Reports text/css as the MIME type whatever name is requested. getResource resolves the
		 * name through this class's class loader, so the leading slash in "/repo.css" makes it a
		 * classpath-root lookup. handleSecurity returns true for every request.
		 */
		protected class CssHttpContext implements HttpContext {
			@Override
			public String getMimeType(String name) {
				return "text/css";
			}

			@Override
			public URL getResource(String name) {
				return getClass().getResource(name);
			}

			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
				return true;
			}

		}

		public HttpServiceTracker(BundleContext context) {
			// The null customizer makes the tracker call its own addingService and removedService
			// overrides.
			super(context, HttpService.class.getName(), null);
		}

		@Override
		public Object addingService(ServiceReference<HttpService> reference) {
			// get the http service out of the service registry
			HttpService httpService = this.context.getService(reference);

			// The default context is passed to most servlets; repoContext wraps it, passing the
			// literal "admin", for the repo-browsing endpoints and login.html.
			HttpContext httpContext = httpService.createDefaultHttpContext();
			HttpContext repoContext = new LoginHttpContext(httpContext, "admin");

			// Registrations run in order and the first failure stops the rest. The exception is
			// only printed, so later aliases stay unmapped while the service is still returned and
			// tracked.
			try {
				// upload
				httpService.registerServlet("/upl/cmd/upload-mp", new UploadMultiPartServlet(), null, httpContext);
				httpService.registerServlet("/upl/cmd/upload-sp", new UploadSinglePartServlet(), null, httpContext);
				// repo browsing
				httpService.registerServlet("/upl/cmd/repo", new RepoServlet(), null, repoContext);
				httpService.registerServlet("/upl/cmd/authenticate", new LoginServlet(), null, repoContext);
				httpService.registerServlet("/upl/cmd/launch", new LaunchServlet(), null, httpContext);
				httpService.registerServlet("/upl/cmd/paypal", new PaypalServlet(), null, httpContext);
				httpService.registerServlet("/upl/cmd/customer", new CustomerServlet(), null, httpContext);
				httpService.registerServlet("/upl/cmd/order", new OrderServlet(), null, httpContext);
				// shared orders
				httpService.registerServlet("/upl/cmd/shared", new SharedServlet(), null, httpContext);
				
				// Maps the single alias /upl/cmd/repo.css to the resource name /repo.css, which
				// CssHttpContext.getResource looks up.
				httpService.registerResources("/upl/cmd/repo.css", "/repo.css", new CssHttpContext());
				
				httpService.registerResources("/upl/cmd/login.html", "/login.html", repoContext);

			} catch (Exception exception) {
				exception.printStackTrace();
			}

			// The returned object is what the tracker stores and later hands to removedService,
			// which casts it back to HttpService.
			return httpService;
		}

		@Override
		public void removedService(ServiceReference<HttpService> reference, Object service) {
			HttpService httpService = (HttpService) service;
			// This list must mirror the aliases registered in addingService one for one.
			httpService.unregister("/upl/cmd/upload-mp");
			httpService.unregister("/upl/cmd/upload-sp");
			httpService.unregister("/upl/cmd/repo");
			httpService.unregister("/upl/cmd/authenticate");
			httpService.unregister("/upl/cmd/launch");
			httpService.unregister("/upl/cmd/paypal");
			httpService.unregister("/upl/cmd/customer");
			httpService.unregister("/upl/cmd/order");
			httpService.unregister("/upl/cmd/shared");
			httpService.unregister("/upl/cmd/repo.css");
			httpService.unregister("/upl/cmd/login.html");
			
			// The superclass implementation releases the service obtained with getService in
			// addingService.
			super.removedService(reference, service);
		}
		
		

	}

}
