/*
 * Base container that shows tokens in a scrollable grid, one per key, and handles the token events
 * it receives after registering itself with EventComm. The subclass's create factory builds a
 * token the first time its key becomes available; sortIn places it, and later events update it in
 * place. A preview that arrives before its token is parked in previews and becomes the token's
 * image when the token shows up; a preview that arrives later updates the token directly. Cleaning
 * a key drops the token from the map and the grid, and display-set activation is passed to every
 * token in the map.
 */
package com.dalvelia.web.app.compare.client.common;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.compare.client.EventComm;
import com.dalvelia.web.app.compare.client.ICompareHandler;
import com.dalvelia.web.app.compare.client.internal.ITokenTooltipAnchor;
import com.dalvelia.web.app.compare.client.internal.TokenTooltip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Tokens extends AbsolutePanel implements ICompareHandler,ITokenTooltipAnchor
{
	protected	ScrollPanel						scrollGrid;
	protected	FlowPanel						grid;
	/**
	 * Maps each key to its token; entries are added only by notifyTokenAvailable and removed only
	 * by notifyTokenClean.
	 */
	protected	Map<String,Token>				tokens		= new HashMap<>();
	/**
	 * Holds preview images that came before their token, under the same key; each one is taken out
	 * the first time its token becomes available.
	 */
	protected	Map<String,Image>				previews	= new HashMap<>();
	/**
	 * The tooltip currently shown; tokens reach it through this container, which is their anchor.
	 */
	protected	TokenTooltip					currToolTip;


	public			Tokens()
					{	super();
						this.grid						= new FlowPanel();
						this.grid.setSize("100%","100%");
						this.grid.setStylePrimaryName("tokens-panel");
						this.scrollGrid								= new ScrollPanel(this.grid);
						// Clears the inline position and overflow styles that ScrollPanel sets, so
						// the tokens-scroll style decides them.
						this.scrollGrid.getElement().getStyle().clearPosition();
						this.scrollGrid.getElement().getStyle().clearOverflow();
						this.scrollGrid.setStylePrimaryName("tokens-scroll");
						add(this.scrollGrid);
						EventComm.registerCompareHandler(this);
					}


	public abstract	Token	create(Tokens tokens);


	public			void	notifyTokenAvailable(	String			stId,
													String			seId,
													String			iUid,
													int				fraNr,
													String			isKey,
													int				dspNr,
													Image			image,
													String			title,
													String			descr,
													String			date,
													String			time,
													long			order,
													String			addon)
					{	Token	tok		= null;
						tok		= this.tokens.get(isKey);
						// The preview is removed even when the token already exists, and it takes
						// precedence over the image passed in.
						Image	preview		= this.previews.remove(isKey);
						if	(preview != null)
							{	image			= preview;
							}
						if	(tok == null)
							{	tok			= create(this);
								tok.update(stId,seId,iUid,fraNr,isKey,dspNr,image,title,descr,date,time,order,addon);
								// Placement happens only here, so a later order change through
								// update leaves the token where it was.
								sortIn(tok);
								this.tokens.put(isKey,tok);
							}
							else
							{	tok.update(stId,seId,iUid,fraNr,isKey,dspNr,image,title,descr,date,time,order,addon);
							}
					}


	// inserts the token before the first one with a lower order, so the grid stays in descending order
	protected		void	sortIn(Token tok)
					{	long		order		= tok.getOrder();
						// For example, with orders 9, 7 and 3 in the grid, a token with order 5
						// goes in at index 2. One with order 7 lands after the existing 7, because
						// only a strictly lower order stops the scan.
						int			wigCount	= this.grid.getWidgetCount();
						boolean		found		= false;
						for (int w = 0; w < wigCount && !found; w++)
							{	Widget	wig		= this.grid.getWidget(w);
								if	(wig instanceof Token)
									{	if	(((Token)wig).getOrder() < order)
											{	this.grid.insert(tok,w);
												found		= true;
											}
									}
							}
						if	(!found)
							{	this.grid.add(tok);
							}
					}


	public			void	notifyTokenPreview(	String			iUid,
												int				fraNr,
												String			isKey,
												Image			image,
												String			title,
												String			descr,
												String			dateS,
												String			timeS,
												long			order,
												String			addon)
					{	Token	tok		= null;
						tok		= this.tokens.get(isKey);
						// A preview for an existing token passes null stUid, seUid and isKey,
						// which update leaves unchanged.
						if	(tok == null)
							{	this.previews.put(isKey,image);
							}
							else
							{	tok.update(null,null,iUid,fraNr,null,0,image,title,descr,dateS,timeS,order,addon);
							}
					}


	public			void	notifyTokenClean(String isKey)
					{	this.tokens.remove(isKey);
						int			wigCount	= this.grid.getWidgetCount();
						for (int w = 0; w < wigCount; w++)
							{	Widget	wig		= this.grid.getWidget(w);
								if	(!(wig instanceof Token))
									{	continue;
									}
								// Only the first matching widget is removed; isKey must not be
								// null once the grid holds a Token.
								if	(isKey.equals(((Token)wig).getKey()))
									{	this.grid.remove(wig);
										break;
									}
							}
					}


	public			void	notifyLayoutSelected(String layout)
					{	return;
					}


	public			void	notifySortingSelected(String sorting)
					{	return;
					}


	public			void	notifyDisplaysetActivated(int dsNr)
					{	Iterator<Token>		tokItr	= this.tokens.values().iterator();
						while (tokItr.hasNext())
							{	Token	tok			= tokItr.next();
								tok.activate(dsNr);
							}
					}


	@Override
	public			void	setTootip(TokenTooltip toolTip)
					{	this.currToolTip		= toolTip;
					}


	@Override
	public			TokenTooltip	getTootip()
					{	return this.currToolTip;
					}
}
