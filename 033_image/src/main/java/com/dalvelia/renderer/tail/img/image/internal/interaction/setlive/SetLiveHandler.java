/*
 * On a single interaction, sends a contentDrop event carrying a DICOM header to the data handler
 * of this handler's channel. The header is the first item of a private sequence in the instance's
 * dataset when that sequence exists and is not empty, and otherwise the dataset itself. The event
 * is sent synchronously, and the handler asks for no update.
 */
package com.dalvelia.renderer.tail.img.image.internal.interaction.setlive;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class SetLiveHandler extends InteractionHandler {

 
	
	/**
	 * Event id looked up once, when the class loads, and shared by all handlers.
	 */
	protected static final int eventContentDrop;
	static {
		int _eventContentDrop = EventManager.getEventId("contentDrop");
		eventContentDrop = _eventContentDrop;
	}
	
	protected DicomObject dcm;
	protected String chan; 
	
	public SetLiveHandler( DicomObject dcm, String chan )
	{
		this.dcm = dcm;
		this.chan = chan;
	}
	
	@Override
	public IInteractionHandler.Update single( int xCoord, int yCoord, int xTicks, int yTicks, int zTicks) {
		DicomObject header = dcm;
		// Resolves the private tag under the "DALVELIA" creator without reserving it; a
		// non-positive result means no such creator block.
		int setLiveTag = dcm.resolveTag( 0x00930080, "DALVELIA", false ); 
		if( setLiveTag > 0 )
		{
			DicomElement setLiveSeq = dcm.get( setLiveTag );
			// Only the first item of the sequence becomes the payload.
			if( setLiveSeq != null && ! setLiveSeq.isEmpty() )
				header = setLiveSeq.getDicomObject();
		}
		
		IEvent live = EventManager.getInstance().createEvent( eventContentDrop ); 
		live.setPayload( header );
		live.setDestination( null, "ch." + chan + ".data.handler" );
		live.sendSync();

		// Returns None because this handler changes nothing on screen itself.
		return IInteractionHandler.Update.None;
	}
}
