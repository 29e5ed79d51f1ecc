/*
 * Fills the drag data when a token drag starts. It carries the same VA-CMD text command the click
 * handler builds, but with cmd set to data and with hp left out when it is null.
 */
package com.dalvelia.web.app.compare.client.imagesets;

import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

public class ImageSetDragHandler implements DragStartHandler
{
	protected	ImageSetToken	tok;
	protected	String			hpName;
	protected	int				numDis;


	public			ImageSetDragHandler(	ImageSetToken	tok,
											String			hpName,
											int				numDis)
					{	super();
						this.tok		= tok;
						this.hpName		= hpName;
						this.numDis		= numDis;
					}


	public	void	onDragStart(DragStartEvent event)
					{	JSONObject			cmd			= new JSONObject();
						cmd.put("cmd",		new JSONString("data"));
						if	(this.hpName != null)
							{	cmd.put("hp",		new JSONString(this.hpName));
							}
						cmd.put("nds",		new JSONNumber(this.numDis));
						cmd.put("isk",		new JSONString(this.tok.getImageSetKey()));
						// If setting the text/plain type throws, the same text is set under the
						// type text instead.
						try
						{	event.setData("text/plain","VA-CMD "+cmd.toString());
						}
						catch	(Throwable th)
						{	event.setData("text","VA-CMD "+cmd.toString());
						}
						// When there is more than one display, an application/multids marker is
						// added; a failure to set it is ignored.
						if	(this.numDis > 1)
							{	try
								{	event.setData("application/multids","MultiDS");
								}
								catch	(Throwable th)
								{	return;
								}
							}
					}
}
