/*
 * Token for one image set: a draggable panel whose drag start and click both produce a command for
 * one display named One up, keyed by the image set key. update extends the base merge by keeping
 * the latest date and time and adding a text label under the image.
 */
package com.dalvelia.web.app.compare.client.imagesets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.compare.client.common.Token;
import com.dalvelia.web.app.compare.client.internal.ITokenTooltipAnchor;

public class ImageSetToken extends Token implements HasClickHandlers
{
	protected	HTML							lbl;
	protected	String							timeS;


	public			ImageSetToken(ITokenTooltipAnchor ttAnchor)
					{	super(ttAnchor);
						setStylePrimaryName("token");
						// dragstart has no bit in GWT's event mask, so it is wired with
						// addBitlessDomHandler on a draggable element.
						getElement().setDraggable("true");
						addBitlessDomHandler(new ImageSetDragHandler(this,"One up",1),DragStartEvent.getType());
						addClickHandler(	new ImageSetClickHandler(this,"One up",1));
					}


	public			void	update(	String			stUid,
									String			seUid,
									String			inUid,
									int				fraNr,
									String			isKey,
									int				displaySetNr,
									Image			image,
									String			title,
									String			descr,
									String			date,
									String			time,
									long			order,
									String			addon)
					{	super.update(stUid,seUid,inUid,fraNr,isKey,displaySetNr,image,title,descr,date,time,order,addon);
						if	(date != null)
							{	if	(!date.equals(this.dateS))
									{	this.dateS	= date;
									}
							}
						if	(time != null)
							{	if	(!time.equals(this.timeS))
									{	this.timeS	= time;
									}
							}
						// The label is built only once, on the first update that has a title, from
						// the date and time known at that moment. Later changes to them or to the
						// description are stored but not shown. Each part is HTML-escaped before
						// being joined with line breaks.
						if	(this.lbl == null && title != null)
							{	this.lbl	= new HTML(SafeHtmlUtils.htmlEscape(String.valueOf(this.dateS))+" - "+ SafeHtmlUtils.htmlEscape(String.valueOf(this.timeS))+"<br>"+SafeHtmlUtils.htmlEscape(title)+"<br>"+SafeHtmlUtils.htmlEscape(String.valueOf(descr)));
								this.lbl.setStylePrimaryName("token-lbl");
								add(this.lbl,-1,-1);
							}
					}


	public			String	getImageSetKey()
					{	return this.isKey;
					}


	public	HandlerRegistration	addClickHandler(ClickHandler handler)
					{   return addDomHandler(handler,ClickEvent.getType());
					}
}
