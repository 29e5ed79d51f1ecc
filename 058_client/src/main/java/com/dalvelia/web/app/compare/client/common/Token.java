/*
 * Base widget for one token: an absolute panel that holds the token's identifiers, sort order and
 * key, plus one image shown in normal flow. Callers feed it through update, which merges new
 * values into the current ones so a partial update keeps earlier data. The image is swapped only
 * when its URL changes. The tooltip anchor is the owning container, and activate is a hook that
 * does nothing here.
 */
package com.dalvelia.web.app.compare.client.common;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.compare.client.internal.ITokenTooltipAnchor;

public abstract class Token extends AbsolutePanel
{
	protected	String							stUid;
	protected	String							seUid;
	protected	String							inUid;
	protected	int								fraNr;
	protected	String							isKey;
	/**
	 * Display set number, where -1 means none; any value of 0 or more gives the image the
	 * token-img-sel style instead of token-img.
	 */
	protected	int								dspNr	= -1;
	protected	String							title;
	protected	String							descr;
	protected	String							dateS;
	protected	long							order;
	protected	String							addon;
	protected	Image							img;
	protected	ITokenTooltipAnchor				ttAnchor;


	public			Token(ITokenTooltipAnchor ttAnchor)
					{	super();
						this.ttAnchor				= ttAnchor;
					}


	public	long	getOrder()
					{	return this.order;
					}


	public	String	getKey()
					{	return this.isKey;
					}


	public	void	update(	String			stUid,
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
					{	this.inUid		= inUid;
						// inUid and fraNr are overwritten on every call, even with null or 0. The
						// fields below keep their old value when given null, and order keeps its
						// old value when given a negative number.
						this.fraNr		= fraNr;
						if	(stUid != null)
							{	this.stUid	= stUid;
							}
						if	(seUid != null)
							{	this.seUid	= seUid;
							}
						if	(isKey != null)
							{	this.isKey		= isKey;
							}
						if	(order >= 0)
							{	this.order		= order;
							}
						if	(addon != null)
							{	this.addon		= addon;
							}
						// A new image replaces the current one only when the URLs differ, so
						// repeating the same picture does not re-add the widget. With no image
						// given and none shown yet, placeholder.png is added instead.
						if	(image != null)
							{	if	(this.img != null)
									{	if	(!this.img.getUrl().equals(image.getUrl()))
											{	remove(this.img);
												this.img	= image;
												this.img.setStylePrimaryName(this.dspNr >= 0 ?	"token-img-sel"
																												:	"token-img");
												// Passing -1,-1 makes AbsolutePanel leave the widget
												// unpositioned, in normal flow.
												add(this.img,-1,-1);
											}
									}
									else
									{	this.img	= image;
										this.img.setStylePrimaryName(this.dspNr >= 0 ?	"token-img-sel"
																										:	"token-img");
										add(this.img,-1,-1);
									}
							}
							else
							{	if	(this.img == null)
									{	this.img	= new Image("placeholder.png");
										this.img.setStylePrimaryName(this.dspNr >= 0 ?	"token-img-sel"
																										:	"token-img");
										add(this.img,-1,-1);
									}
							}
					}


	public	void	activate(int dsNr)
					{	return;
					}
}
