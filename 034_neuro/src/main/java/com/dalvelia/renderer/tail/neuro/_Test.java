package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.neuro.internal.marker.MarkerSeizure;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.internal.processing.Processing;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Example client of the processing handler path: it listens for marker events and shows how to
 * add, update, delete and store seizures through events.
 */
public class _Test  implements IEventHandler{

	protected final static String ProcessingHandlerPath     = "neuro.processing";
	protected final static int eventAddSeizure            = EventManager.getEventId("markers.addSeizure");
	protected final static int eventUpdateSeizure         = EventManager.getEventId("markers.updateSeizure");
	protected final static int eventToggleSeizureDeleted  = EventManager.getEventId("markers.toggleSeizureDeleted");
	protected final static int eventMarkersStore            = EventManager.getEventId("markers.store");
	protected final static int eventMarkersCreated          = EventManager.getEventId("markers.created");
	protected final static int eventMarkersModified         = EventManager.getEventId("markers.modified");
	protected final static int eventMarkersStored          = EventManager.getEventId("markers.stored");
	protected final static int eventProcessProgr          = EventManager.getEventId("processing.progr");

	private EventManager man;
	private IEventHandlerProvider<_Test> prov;
	private Markers markers;

	public _Test() {
		man = EventManager.getInstance();
		prov = EventManager.createEventHandlerProvider(this);
		// Registering on the processing path is what delivers the marker and progress events to
		// handleEvent.
		man.register(prov, new String[]{ProcessingHandlerPath});
	}

	public void handleEvent( IEvent event, IUndoInfo undo, IResultInfo result ) {

		if(event.getEventId() == eventMarkersCreated){
			log("**************************************** eventMarkersCreated ********************************************");
			markers = (Markers) event.getPayload();

		} else if(event.getEventId() == eventMarkersModified) {
			log("**************************************** eventMarkersModified ********************************************");
			// Modified events are expected to carry the Markers as payload, unlike progress
			// events.
			markers = (Markers) event.getPayload();

			updateSeizures();

		} else if(event.getEventId() == eventMarkersStored) {
			log("**************************************** eventMarkersStored ********************************************");
			markers = (Markers) event.getPayload();

		} else if (event.getEventId() == eventProcessProgr) {
			// Progress payloads are an array: the Processing at index 0, the Markers at index 1.
			Object payload[] = (Object[])event.getPayload();
			Processing proc  = (Processing) payload[0];
			markers      = (Markers) payload[1];

			// The discard info field tells apart the start, progress and end phases of one
			// processing run.
			switch ( event.getDiscardInfo() ) {
				case Start :
					log("**************************************** eventProcessStart ********************************************");
					break;
				case Progress :
					log("**************************************** eventProcessProgr ********************************************");
					//this is the point to trigger seizure updates e.g. in a gui

					updateSeizures();

					break;
				case End :
					log("**************************************** eventProcessEnd ********************************************");
					break;
				default:
					break;
			}
		}

	}

	public void handleUndoEvent( IEvent event, IUndoInfo undo, IResultInfo result ) {

	}

	public IDiscardControl provideAccessControl() {
		return null;
	}

	private void updateSeizures() {
		// This needs markers set by an earlier event; before any arrives it throws
		// NullPointerException.
		log("Markers AcqTime    : "+new Date( markers.getAcquisitionTimeMillis() ));
		log("Markers ProgMillis : "+ markers.getProgressTimeMillis());

		List<MarkerSeizure> seizures = markers.getSeizures();

		log("**************************************** SEIZURES ********************************************");
		for (int i = 0; i < seizures.size(); i++) {
			MarkerSeizure seizure = seizures.get(i);
			JSONObject json = (JSONObject)seizure.getContent();  //seizure is a wrapper of its actual content. here we have a json object

			System.out.println( json.toString(4) );
		}
	}

	/**
	 * Toggle the deleted state of a seizure.
	 */
	private void toggleSeizureDeleted(String id){
		IEvent event = man.createEvent(eventToggleSeizureDeleted);
		event.setPayload(id);
		event.setDestination(null, ProcessingHandlerPath);
		event.sendAsync(); //TODO: maybe depending on usecase is better to use sendSync()
	}

	/**
	 * Update existing seizure in seizure list.
	 */
	private void updateSeizure(MarkerSeizure seizure){
		updateSeizure( (JSONObject) seizure.getContent());
	}

	/**
	 * Update existing seizure in seizure list.
	 */
	private void updateSeizure(JSONObject seizure){
		IEvent event = man.createEvent(eventUpdateSeizure);
		event.setPayload(seizure);
		event.setDestination(null, ProcessingHandlerPath);
		event.sendAsync(); //TODO: maybe depending on usecase is better to use sendSync()
	}

	/**
	 * Add new seizure at the current time to seizure list.
	 * @return id of the added seizure
	 */
	private String addSeizure(){
		// Begin is measured as millis since acquisition start, not as wall clock time.
		long begin = System.currentTimeMillis()-markers.getAcquisitionTimeMillis();
		long end = begin;


		// Begin and end are equal, so the seizure is a single point in time; type 0 is passed.
		return addSeizure(begin, end, "Seizure added by Android App", 0);
	}

	/**
	 * Add new seizure to seizure list.
	 * @param begin Millis when seizure occurs
	 * @param end Millis when seizure stops
	 * @param types Seizure type or types
	 * @return id of the added seizure
	 */
	private String addSeizure(long begin, long end, String comment, int ... types){
		MarkerSeizure seizure = MarkerSeizure.create(begin, end, comment, types); //begin, end, text, type1, type2, .. (types optional)
		return addSeizure(seizure);
	}

	/**
	 * Add new seizure to seizure list.
	 * @return id of the added seizure
	 */
	private String addSeizure(MarkerSeizure seizure){
		return addSeizure( (JSONObject) seizure.getContent());
	}

	/**
	 * Add new seizure to seizure list.
	 * @return id of the added seizure
	 */
	private String addSeizure(JSONObject seizure){
		IEvent event = man.createEvent(eventAddSeizure);
		event.setPayload(seizure);
		event.setDestination(null, ProcessingHandlerPath);
		// A synchronous send is needed because the caller needs the id assigned by the handler; a
		// missing "seizure" result throws NullPointerException.
		IResultInfo result = event.sendSync(); //result contains the seizure in the state as created
		JSONObject resultSeizure = (JSONObject)result.get("seizure");
		return resultSeizure.getString("id");
	}

	/**
	 * Stores seizures.
	 */
	private void storeSeizures(){
		// There is no payload; the handler stores its own current markers and is expected to
		// answer with a stored event.
		IEvent event = man.createEvent(eventMarkersStore);
		event.setDestination(null, ProcessingHandlerPath);
		event.sendAsync();
	}

	private void log(Object o) {
		System.out.println(this.getClass().getSimpleName() + ": " + o);
	}


}
