/*
 * Top-level panel for the image sets view. It builds the token container, then connects EventComm
 * and asks for tokens to be generated, and it disconnects when the panel is unloaded.
 */
package com.dalvelia.web.app.compare.client.imagesets;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.compare.client.EventComm;

public class ImageSetsPanel extends SimplePanel implements DragOverHandler
{
	protected	ImageSetsTokens					tokens;


	public						ImageSetsPanel()
								{	super();
									setStylePrimaryName("plugin-imagesets");
									addDomHandler(this,DragOverEvent.getType());
									initialize();
								}


	private		void			initialize()
								{	FlowPanel		vPan	= new FlowPanel();
									vPan.setStylePrimaryName("internal");

									// The container registers itself with EventComm in its
									// constructor, so it exists before the connection is made and
									// generation is requested.
									this.tokens			= new ImageSetsTokens();
									this.tokens.setStylePrimaryName("tokens");
									vPan.add(this.tokens);

									add(vPan);

									EventComm.connect();
									EventComm.sendStartTokenGenerationEvent();
								}


	protected	void			onLoad()
								{	return;
								}


	public		void			onUnload()
								{	EventComm.disconnect();
								}


	@Override
	public		void			onDragOver(DragOverEvent event)
								{	return;
								}
}
