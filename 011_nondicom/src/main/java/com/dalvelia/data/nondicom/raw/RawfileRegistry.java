package com.dalvelia.data.nondicom.raw;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps every put buffer by file name until the pair is complete; then both halves are removed.
 */
public class RawfileRegistry implements IEventHandler {
	
	protected static final int eventPutFile = EventManager.getEventId("putFile");
	protected static final int eventGetFile = EventManager.getEventId("getFile");
	
	protected Map<String, byte[]> registered = new HashMap<String, byte[]>();

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventPutFile) {
			Object[] pl = (Object[]) event.getPayload();
			// A repeated put for the same name replaces the earlier buffer.
			registered.put((String)pl[0], (byte[])pl[1]);
		} else if (event.getEventId() == eventGetFile) {
			String pl = (String) event.getPayload();
			byte[] cont = registered.remove(pl);
			// A missing name leaves the result empty, which the reader reads as null.
			if (cont == null)
				return;
			// The pair is complete: the asking half, put under the name with the other extension,
			// is removed as well.
			registered.remove(pl.substring(0, pl.length() - 4) + (pl.endsWith(".mhd") ? ".raw" : ".mhd"));
			if (result != null) {
				result.put("raw", cont);
			}
		}
		
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

}
