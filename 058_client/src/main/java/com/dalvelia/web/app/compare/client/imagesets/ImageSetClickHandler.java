/*
 * On click, asks for the display to be replaced with this token's image set. The inner command
 * carries hp, nds and the token's image set key. It is turned into text prefixed with VA-CMD and
 * placed under cont, alongside cmd set to replace and disp set to the string -1, then sent through
 * EventComm.
 */
package com.dalvelia.web.app.compare.client.imagesets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.app.compare.client.EventComm;

public class ImageSetClickHandler implements ClickHandler
{
	protected	ImageSetToken	tok;
	protected	String			hpName;
	protected	int				numDis;


	public			ImageSetClickHandler(	ImageSetToken	tok,
											String			hpName,
											int				numDis)
					{	super();
						this.tok		= tok;
						this.hpName		= hpName;
						this.numDis		= numDis;
					}


	public			void	onClick(ClickEvent event)
					{	JSONObject			cmd			= new JSONObject();
						cmd.put("hp",		new JSONString(this.hpName));
						cmd.put("nds",		new JSONNumber(this.numDis));
						cmd.put("isk",		new JSONString(this.tok.getImageSetKey()));
						JSONObject			wrap		= new JSONObject();
						wrap.put("cont",	new JSONString("VA-CMD "+cmd.toString()));
						wrap.put("cmd",		new JSONString("replace"));
						wrap.put("disp",	new JSONString("-1"));
						EventComm.sendReplaceDisplayEvent(wrap);
					}
}
