/*
 * Paints a set of renderers at the same time by sending each one to itself as an asynchronous
 * render event and collecting the results. add counts each job and holds back the first payload,
 * which only addFinished sends, so addFinished must follow the last add. handleEvent paints a
 * renderer, records a RenditionCreator and lowers the counter. waitForDone blocks until the
 * counter reaches zero or five 60-second waits have passed, then builds the renditions.
 */
package com.dalvelia.ui.gwtk.sync;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.web.app.host.shared.Rendition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RenderingParallelizer implements IEventHandler {
	protected static final int eventRender = EventManager.getEventId("render");
	
	protected EventManager man;
	protected IEventHandlerProvider<RenderingParallelizer> prov; 
	protected List<Rendition> renditions;
	protected int counter = 0;
	protected int tries = 5;
	
	public RenderingParallelizer(EventManager man, List<Rendition> renditions) {
		this.renditions = renditions;
		this.man = man;
		prov = EventManager.createEventHandlerProvider(this);
		creators = new ArrayList<RenditionCreator>(renditions.size());
	}
	
	public void add(RenderingContent renContext, IRenderer renderer, int updateTicketPix, int updateTicketMeta, int updateIdx) {
		synchronized (this) {
			// The counter is raised before any event is sent, so a fast handler cannot bring it to
			// zero too early.
			counter++;
		}
		Object pl[] = new Object[] {renContext, renderer, updateTicketPix, updateTicketMeta, updateIdx};
		// The first payload is kept in last and sent only by addFinished; later payloads go out at
		// once.
		if (last == null) {
			last = pl;
		} else {
			send(pl);			
		}
	}
	
	public void addFinished() {
		send(last);
	}
	
	private void send(Object pl[]) {
		IEvent render = man.createEvent(eventRender);
		render.setPayload(pl);
		render.setDestination(prov, null);
		render.sendAsync();		
	}
	
	public List<Rendition> waitForDone() {
		synchronized (this) {
			// Gives up after at most five waits, about five minutes, and returns whatever has
			// finished by then.
			while ((counter > 0) && (tries > 0)) {
				try {					
					this.wait(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				tries--;
			}
		}
		for (int i = 0; i < creators.size(); i++) {
			Rendition rendition = creators.get(i).create();
			if (rendition != null) {
				renditions.add(rendition);
			}
		}
		return renditions;
	}
	
	private List<RenditionCreator> creators;
	private Object[] last = null;

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventRender) {
			Object[] payload = (Object[])event.getPayload();
			RenderingContent renContext = (RenderingContent)payload[0];
			IRenderer renderer = (IRenderer)payload[1];
			int updateTicketPix = (Integer)payload[2];
			int updateTicketMeta = (Integer)payload[3];
			int updateIdx = (Integer)payload[4];
			renContext.json = new JSONObject();

			try {
				renderer.paint(renContext);
				synchronized (creators) {
					creators.add(new RenditionCreator(updateTicketPix, updateTicketMeta, updateIdx, renContext));
				}
			} finally {
				synchronized (this) {
					counter--;
					if (counter == 0) {
						this.notify();
					}
				}
			}
		}	
	}
	
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {}

	public IDiscardControl provideAccessControl() {
		return null;
	}
}
