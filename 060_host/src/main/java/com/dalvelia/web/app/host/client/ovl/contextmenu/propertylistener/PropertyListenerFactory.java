package com.dalvelia.web.app.host.client.ovl.contextmenu.propertylistener;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * The class is a singleton : only one instance of the class can be instanciated.<br>
 * The factory uses the {@link IPropertyListenerConstr} to build the property listeners.
 * @see IPropertyListenerConstr
 *
 */

public class PropertyListenerFactory {

	/** Singleton instance */ 
    private static PropertyListenerFactory instance = new PropertyListenerFactory();

	/**
	 * The method returns the instance of the PropertyListenerFactory
	 * 
	 * @return the instance of the PropertyListenerFactory
	 */
	public static PropertyListenerFactory getInstance() {
        return instance;
    }

	/** The map of Action Constructor  */
    private Map<String,IPropertyListenerConstr> actions = new HashMap<String, IPropertyListenerConstr>();

	/**
	 * The constructor of the PropertyListenerFactory.<br>
	 * The constructor populates the action map.
	 */
	private PropertyListenerFactory() {
        // The map keys are the "id" values accepted under "pl" in a button description; adding a
        // listener type means registering its constructor here.
        actions.put("cine", new CinePropertyListenerConstr());
        actions.put("invert", new InvertPropertyListenerConstr());
        actions.put("hybrid", new HybridPropertyListenerConstr());
        actions.put("loci", new LocalizerPropertyListenerConstr());
        actions.put("dmgr", new DemographicsPropertyListenerConstr());
        actions.put("anno", new AnnotationsPropertyListenerConstr());
        actions.put("bcon", new BrainconPropertyListenerConstr());
        actions.put("bconr", new BrainconReportPropertyListenerConstr());
        actions.put("thmpr", new MPRThicknessPropertyListenerConstr());
        actions.put("fscr", new FullScreenPropertyListenerConstr());
        actions.put("vidpl", new VideoPlayPropertyListenerConstr());
        actions.put("vidlo", new VideoLoopPropertyListenerConstr());
    }

	/**
	 * 
	 * The method creates a action with the {@link IPropertyListenerConstr}.
	 * 
	 * @param pbi the Button who listen to a property change
	 * @param btnDescr the JSONObject description of the PropertyListenner
	 * 
	 * @return an instance of IPropertyListener depending on the property with the ResizableButton,
	 *         or null if the description defines none or an unknown one
	 */
	public IPropertyListener create(ResizableButton pbi, JSONObject btnDescr) {
        // A button without a "pl" entry gets no listener, and no error is raised.
        if (!btnDescr.containsKey("pl")) {
            return null;
        }
        JSONObject plDescr = btnDescr.get("pl").isObject();
        // "pl" must be an object holding a string "id"; any other shape fails here instead of
        // returning null.
        String id = plDescr.get("id").isString().stringValue();
        IPropertyListenerConstr constr = actions.get(id);
        // An id that is not in the map yields null, so such a description is ignored.
        if (constr == null) {
            return null;
        }
        return constr.create(pbi, plDescr);
    }

	/**
	 * Creates the property listener described for the button.<br>
	 * If one is created, it is combined with evLi in a new MultiPropertyListener; otherwise evLi is returned.
	 * 
	 * @param pbi the Button who listen to a property change
	 * @param btnDescr the JSONObject description of the PropertyListenner
	 * @param evLi the IPropertyListener to combine with the created one
	 * 
	 * @return evLi, or a MultiPropertyListener holding evLi and the created listener
	 */
	public IPropertyListener merge(ResizableButton pbi, JSONObject btnDescr, IPropertyListener evLi) {
        // A null evLi is still added to the combination whenever a listener is created.
        IPropertyListener bnLi = create(pbi, btnDescr);
        if (bnLi == null) {
            return evLi;
        }
        // A new combiner is made on each call, with evLi first so it is updated before the created
        // listener.
        MultiPropertyListener muLi = new MultiPropertyListener();
        muLi.add(evLi);
        muLi.add(bnLi);
        return muLi;
    }

}
