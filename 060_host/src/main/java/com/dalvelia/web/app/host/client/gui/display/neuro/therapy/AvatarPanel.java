/*
 * Shows a WebGL avatar driven by pressure plate data. paintContent passes the data to the holder,
 * and the first repaint that has data calls initialize, which checks for WebGL and requests
 * babylon.js in the top window. When that load succeeds, the bundled avatar script is injected
 * from text, checked and started. Until initialized is true, repaint returns without passing the
 * sync value.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class AvatarPanel extends AbsolutePanel implements INeuroTherapyPanel {
	/**
	 * Bundles avatar.js into the compiled client, so its text can be injected without a separate
	 * request.
	 */
	public interface AvatarScriptLoader extends ClientBundle {
		AvatarScriptLoader INSTANCE = GWT.create(AvatarScriptLoader.class);
		@Source("avatar.js")
		TextResource retrieveAvatarScript();
	}

	/**
	 * JavaScript overlay on the object that the avatar script evaluates to; each native method
	 * calls the method of the same name on it.
	 */
	private static class AvatarScript extends JavaScriptObject {
		protected AvatarScript() {
		}

		/**
		 * Also requires the global BABYLON engine to report support, so babylon.js must be loaded
		 * before this is called.
		 */
		public final native boolean isSupported() /*-{
			return this.isSupported() && $wnd.BABYLON.Engine.isSupported() 
		}-*/;

		public final native void start() /*-{
			return this.start();
		}-*/;

		public final native void setServerURL(String url) /*-{
			return this.setServerURL(url);
		}-*/;

		public final native void setSync(double s) /*-{
			return this.setSync(s);
		}-*/;

		public final native void setClearColor(double r, double g, double b) /*-{
			return this.setClearColor(r, g, b);
		}-*/;
	}

	private Canvas cv;
	private PressureDataHolder holder = new PressureDataHolder();
	private HtmlColor colorBackground;
	
	private AvatarScript script;
	private boolean initialized = false;
	/**
	 * Set on the first initialize call, so babylon.js is requested at most once per panel.
	 */
	private boolean injectRequested = false;
	
	public AvatarPanel() {
		colorBackground = ITherapyConstants.colorBackground;
		
		cv = Canvas.createIfSupported();
		cv.getElement().setId("avatarCanvas");
		add(cv);
	}
	
	protected boolean hasWebGL() {
		try {
			// Tries the standard context name first, then the prefixed one; an exception is logged
			// and counts as no support.
			if(cv.getContext("webgl") != null) return true;
			if(cv.getContext("experimental-webgl") != null) return true;
		} catch(Exception e) {
			log(Level.WARNING, e.toString());
		}
		return false;
	}

	protected void handleRemoteScriptInjected() {
		if(initialized) return;
		
		String js = AvatarScriptLoader.INSTANCE.retrieveAvatarScript().getText();
		// The result of the injected text is cast to AvatarScript, so avatar.js must evaluate to
		// the object used below.
		script = ScriptInjector.fromString(js).setWindow(ScriptInjector.TOP_WINDOW).inject().cast();
		
		if(!script.isSupported()) {
			log(Level.SEVERE, "WebGL and/or BabylonJS not supported");
			return;
		}
		
		initialized = true;
		handleInitialized();
		repaint();
	}

	protected void handleInitialized() {
		script.setServerURL(GWT.getHostPageBaseURL());
		script.start();
		// Each component is scaled from 0–255 to 0–1, for example red 255 becomes 1.0.
		script.setClearColor(
			colorBackground.red / 255.0,
			colorBackground.green / 255.0,
			colorBackground.blue / 255.0);
	}
	
	private boolean initialize() {
		// Later calls only report the current state, and a failed WebGL check is not repeated
		// because the flag is already set.
		if(injectRequested) return initialized;
		injectRequested = true;
		
		if(!hasWebGL()) {
			log(Level.SEVERE, "no WebGL support");
			return false;
		}
		
		// load the babylon script first, the avatar script is injected once it is available
		ScriptInjector.fromUrl("babylon.js")
		.setWindow(ScriptInjector.TOP_WINDOW)
		.setCallback(new Callback<Void, Exception>() {
			public void onSuccess(Void result) {
				handleRemoteScriptInjected();
			}
			
			public void onFailure(Exception reason) {
			}
		}).inject();
		
		// Injection is asynchronous, so the first call returns false; handleRemoteScriptInjected
		// repaints once the scripts are ready.
		return initialized;
	}
	
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);
		// The canvas coordinate space is kept 1:1 with its pixel size.
		setWidgetPosition(cv, 0, 0);
		cv.setPixelSize(w, h);
		cv.setCoordinateSpaceWidth(w);
		cv.setCoordinateSpaceHeight(h);
	}
	
	public void repaint() {
		if(holder.data == null) return;
		if(!initialize()) return;
		
		// This is the SYNC_DEG channel value interpolated at the holder's stored time.
		double sync = holder.data.getDataInterpolated(PPChannelId.SYNC_DEG, holder.time);
		script.setSync(sync);
	}
	
	public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
		if(plateData == null) throw new NullPointerException();
		
		// No repaint happens when the holder reports no update.
		if(!holder.update(plateData, dataTimeMillis)) return;
		repaint();
	}
	
	private void log(Level lvl, String message) {
		ConsoleLog.log(lvl, getClass().getSimpleName() + " - " + message);
	}
}
