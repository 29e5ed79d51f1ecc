/*
 * Turns data-loading outcomes into events created by the given EventManager and addressed to
 * channel destinations of the form "ch.<chan>.data.query", "ch.<chan>.data.lightweight" or
 * "ch.<chan>.hp.handler". Query results go out with sendSync. Lightweight results and updates are
 * marked persistent, sent with sendAsync and dropped for the directives noupdate, fulldata and
 * pureload. The shorter sendLWResult overloads fill in defaults and pass on to the full one.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public class DataHandlerFeedback
{
	/**
	 * Event ids are looked up by name once, when the class loads, and each send method creates its
	 * event from one of them.
	 */
	protected static final int eventQueryResult = EventManager.getEventId("queryResult");
	protected static final int eventLWResult    = EventManager.getEventId("lightweight");
	protected static final int eventLWUpdate    = EventManager.getEventId("lightweightUpdate");
	protected static final int eventUpdtImageSets =
		EventManager.getEventId("updateImageSets");

	public static void sendQRResult
		(
		EventManager man, 
		List<DicomObject> queryRes, String backgroundImage, 
		String hpHandlerDirective, String chan
		)
	{
		IEvent eQ = man.createEvent(eventQueryResult);
		// Receivers read this array by position, so the order queryRes, backgroundImage, directive
		// must stay as it is.
		eQ.setPayload(new Object[] { queryRes, backgroundImage, hpHandlerDirective });
		eQ.setDestination(null, "ch." + chan + ".data.query");
		eQ.sendSync();
	}

	public static void sendLWResult
		(
		EventManager man, 
		IRoot dataRoot, String backgroundImage, 
		String hpHandlerDirective, String chan,
		String warning
		)
	{
		// Passes a null preview, which the next overload turns into loading false and toLoad -1.
		sendLWResult(man, dataRoot, backgroundImage,
			hpHandlerDirective, chan,
			warning, null);
	}

	public static void sendLWResult
		(
		EventManager man, 
		IRoot dataRoot, String backgroundImage, 
		String hpHandlerDirective, String chan,
		String warning, List<ISeries> preview
		)
	{
		sendLWResult(man, dataRoot, backgroundImage,
			hpHandlerDirective, chan,
			warning, preview,
			false, -1);
	}

	public static void sendLWResult
		(
		EventManager man, 
		IRoot dataRoot, String backgroundImage, 
		String hpHandlerDirective, String chan,
		String warning, List<ISeries> preview,
		boolean loading, int toLoad
		)
	{
		// skip directives that take no lightweight result
		if ("noupdate".equals(hpHandlerDirective) ||
		    "fulldata".equals(hpHandlerDirective) ||
		    "pureload".equals(hpHandlerDirective))
		{ return; }

		// check if completely empty
		if (!dataRoot.getPatients().hasNext())
			throw new DataLoadingException(
				null, "Loading Error", "No data found.", null);

		// Only a root with at least one patient gets here; an empty root raises the unchecked
		// DataLoadingException, with null handler and extended, instead of sending.
		IEvent eL = man.createEvent(eventLWResult);
		DbgData.eventSent1(eL);
		// Same positions as the update payload, plus toLoad as a seventh element.
		eL.setPayload(new Object[] {
			dataRoot, backgroundImage, hpHandlerDirective,
			warning, preview,
			loading, toLoad });
		eL.setDestination(null, "ch." + chan + ".data.lightweight");
		eL.setPersistent(true);
		eL.sendAsync();
		DbgData.eventDone1(eL);
	}

	public static void sendLWUpdate
		(
		EventManager man, 
		IRoot dataRoot, String backgroundImage, 
		String hpHandlerDirective, String chan,
		String warning, List<ISeries> preview,
		boolean loading
		)
	{
		// skip directives that take no lightweight result
		if ("noupdate".equals(hpHandlerDirective) ||
		    "fulldata".equals(hpHandlerDirective) ||
		    "pureload".equals(hpHandlerDirective))
		{ return; }

		// Unlike sendLWResult, an empty root is not rejected and the payload has no toLoad, yet it
		// goes to the same lightweight destination.
		IEvent eL = man.createEvent(eventLWUpdate);
		DbgData.eventSent1(eL);
		eL.setPayload(new Object[] {
			dataRoot, backgroundImage, hpHandlerDirective,
			warning, preview,
			loading });
		eL.setDestination(null, "ch." + chan + ".data.lightweight");
		eL.setPersistent(true);
		eL.sendAsync();
		DbgData.eventDone1(eL);
	}

	public static void sendISUpdate(EventManager man, String chan)
	{
		// The event has no payload; its id alone is what the channel's hp.handler destination
		// receives.
		IEvent eL = man.createEvent(eventUpdtImageSets);
		eL.setDestination(null, "ch." + chan + ".hp.handler");
		eL.sendAsync();
	}
}
