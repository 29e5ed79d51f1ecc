package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.jquery.client.JQProgressOverlay;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

/**
 * Represents a button listener that can be registered to the property 
 * uiInfo.<name>
 */
public class ProgressListener implements IPropertyListener {

	// Fields -----------------------------------------------------------------

	/** The name of the progress property */
	protected String name;

	/** The button registered to the listener */
	protected IProgressButton btn;

	/** The widget of the progress spinner */
	protected JQProgressOverlay spin;

	// Initialization ---------------------------------------------------------

	/**
	 * Sets the name of the progress property.
	 * @param name The progress property's name.
	 */
	public ProgressListener(String name) {
		this.name = name;
	}

	/**
	 * Registers the button for communication.
	 * @param btn The button to register.
	 */
	@Override
	public void register(IProgressButton btn) {
		this.btn = btn;
	}

	// IPropertyListener methods ----------------------------------------------

	/**
	 * Updates the state of the button based on the changes submitted.
	 * @param info The new state of the button.
	 * @return false
	 */
	@Override
	public boolean updatePropertyListener(JSONObject info) {
		// Check if correct structure
		if (!info.containsKey("uiInfo")) {
			// Nothing known about the progress
			stop();
			return false;
		}

		// Get the progress map
		JSONObject uiInfo = info.get("uiInfo").isObject();
		// The key lookup assumes "uiInfo" holds a JSON object; a missing entry for this name is
		// treated the same as no progress at all and removes the spinner.
		if (!uiInfo.containsKey(name)) {
			stop();
			return false;
		}

		// Update progress
		double val = uiInfo.get(name).isNumber().doubleValue();
		// start() must run before setValue so the spinner exists on the first update that carries
		// a value.
		start();
		spin.setValue((int)(val*100.0));

		// Always returns false, whether progress was found or not.
		return false;
	}

	// Auxiliary methods ------------------------------------------------------

	private void start() {
		// Only the first update creates a spinner; later updates reuse it, so the button is handed
		// the overlay once per run of progress.
		if (spin == null) {
			spin = new JQProgressOverlay();
			// A listener not yet registered keeps the spinner to itself; it is not handed to a
			// button registered later.
			if (btn != null) btn.setProgress(spin);
		}
	}

	private void stop() {
		// Calling stop() while no spinner is shown does nothing, so repeated updates without
		// progress do not reset the button each time.
		if (spin != null) {
			spin = null;
			if (btn != null) btn.setProgress(null);
		}
	}

}
