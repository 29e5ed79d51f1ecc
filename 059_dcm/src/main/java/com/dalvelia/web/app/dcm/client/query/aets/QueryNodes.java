/*
 * Shows the current AET selection as a clickable label with an arrow, and on click a popup listing
 * the available AETs to toggle. The popup is built once per label and then reused. It takes the
 * AET list from AETFactory's cache, or fetches it with AETRequest and corrects the cookie against
 * the reply. Every toggle goes through AETFactory; the label text and entry styles are then
 * recomputed from the cookie via rePersist and AETSelector.
 */
package com.dalvelia.web.app.dcm.client.query.aets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.dcm.client.query.login.Login;

import java.util.ArrayList;
import java.util.List;

/**
 * Live label showing the selected AETs, opening a popup
 * to select the operation parameters.
 * 
 *
 */
public class QueryNodes extends AbsolutePanel implements HasClickHandlers {

	protected Label selAETs;
	protected Image arrow;
	
	
	public QueryNodes() {
		setStylePrimaryName("query-req-nodes");
		
		// Starts from the cookie's display text, so DEFAULT or ALL shows when nothing or the
		// wildcard is stored.
		selAETs = new Label(AETFactory.getInstance().rePersist());
		selAETs.setStylePrimaryName("query-req-nodes-label");
		add(selAETs);
		
		arrow = new Image("icons/ad.png");
		arrow.setStylePrimaryName("query-req-nodes-arrow");
		add(arrow);
		
		// A click anywhere on the panel opens the chooser, through the addDomHandler registration
		// below.
		addClickHandler(new OpenHandler(this));
	}


	private class OpenHandler implements ClickHandler {

		protected Chooser chooser;
		protected AbsolutePanel target;
		
		public OpenHandler(AbsolutePanel target) {
			this.target = target;
		}


		@Override
		public void onClick(ClickEvent event) {
			// The popup is built on the first click and kept, so later clicks reuse the same popup
			// and its contents without running the constructor's fetch again.
			if(chooser == null) {
				chooser = new Chooser();
			}
			chooser.setPopupPositionAndShow(new Positioner(chooser, target));
		}
	}

	private class Positioner implements com.google.gwt.user.client.ui.PopupPanel.PositionCallback {

		protected Widget ref;
		protected Chooser pop;
		
		public Positioner(Chooser pop, Widget ref) {
			this.ref = ref;
			this.pop = pop;
		}

		@Override
		public void setPosition(int offsetWidth, int offsetHeight) {
			pop.setPopupPosition(
					ref.getAbsoluteLeft() + ref.getOffsetWidth() - offsetWidth // Align right edge with target
					, ref.getAbsoluteTop() + ref.getOffsetHeight() + 10      // Display 10px below target
					);
		}
	}
	
	
	private class Chooser extends PopupPanel implements RequestCallback {
		
		public Chooser() {
			// Auto-hide popup, so a click outside it closes it.
			super(true);
			setStylePrimaryName("popup-params");
			
			JSONArray aets = AETFactory.getInstance().getAvailable();
			// A null cache shows a placeholder until onResponseReceived replaces it with the list.
			if(aets == null) {
				// Showing wait symbol and try to fetch.
				Image img = new Image("icons/placeholder.png");
				img.setStylePrimaryName("query-req-nodes-wait");
				add(img);
				
				AETRequest.request(this);
				
			} else {
				showAETs(aets);
			}
		}
		
		
		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("AETs: ERROR");
		}

		@Override
		public void onResponseReceived(Request request, Response response) {
			if(response.getStatusCode() == 200){
				JSONArray aets = JSONParser.parseStrict(response.getText()).isArray();
				
				// Stale names are removed from the cookie first, so the label and the marks built
				// in showAETs match the server list.
				if(AETFactory.getInstance().correctCookie(aets)) {
					selAETs.setText(AETFactory.getInstance().rePersist());
				}
				
				// Removes the placeholder before the list panel is added.
				clear();
				
				showAETs(aets);
				
			} else if(response.getStatusCode() == 403 || response.getStatusCode() == 401) {
			
				// On 401 or 403 the URL is recorded and this popup is handed to Login.login.
				clear();
				
				Login.setLastRequest(AETRequest.getUrl());
				Login.login(this);
				
			} else {
				Window.alert("AETs: " + response.getText());
			}
		}


		protected void showAETs(JSONArray aets) {
			
			VerticalPanel vPan = new VerticalPanel();
			vPan.setStylePrimaryName("popup-params-panel");
			vPan.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
			
			// Marks come from the label's display text rather than the raw cookie, so a stored "*"
			// reads as ALL and marks the ALL entry.
			AETSelector selText = new AETSelector(selAETs.getText());
			
			final List<Label> lbls = new ArrayList<Label>();
			final Label lblAll = new Label(AETFactory.All);
			
			for(int p=0;p<aets.size();p++) {
				
				final JSONObject aet = aets.get(p).isObject();
				final String name = aet.get("name").isString().stringValue();
				
				final Label lbl = new Label(name);
				lbl.setStylePrimaryName(selText.contains(name) ? "popup-params-visible" : "popup-params-hidden");
				lbl.addClickHandler(new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						
						// Toggle and refresh display
						AETFactory.getInstance().toggle(name);
						// Rereads the cookie after toggling. Since picking a single node drops
						// "*", the ALL entry is unmarked here. Example: selection "*" followed by
						// a click on A leaves only A marked.
						AETSelector sel = new AETSelector(AETFactory.getInstance().rePersist());
						selAETs.setText(sel.getText());
						
						// Mark or remove the chosen one
						lbl.setStylePrimaryName(sel.contains(name) ? "popup-params-visible" : "popup-params-hidden");
						
						// Also rehilight ALL-Node
						lblAll.setStylePrimaryName(sel.contains(AETFactory.All) ? "popup-params-all-visible" : "popup-params-all-hidden");
					}
				});
				
				lbls.add(lbl);
				vPan.add(lbl);
			}
			
			// Add mark for ALL if given
			if(aets.size() > 1) {
				final Label lbl = lblAll;
				lbl.setStylePrimaryName(selText.contains(AETFactory.All) ? "popup-params-all-visible" : "popup-params-all-hidden");
				lbl.addClickHandler(new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						
						// Toggle and refresh display
						AETFactory.getInstance().toggle("*");
						// After the wildcard is toggled, every single label is restyled. Turning
						// ALL on stores only "*", so all names unmark; turning it off stores "",
						// which rePersist shows as DEFAULT.
						AETSelector sel = new AETSelector(AETFactory.getInstance().rePersist());
						selAETs.setText(sel.getText());
						
						// Mark or remove the chosen one
						lbl.setStylePrimaryName(sel.contains(AETFactory.All) ? "popup-params-all-visible" : "popup-params-all-hidden");
						
						// Rehilight any other selected entry
						for(int p=0;p<lbls.size();p++) {
							Label l = lbls.get(p);
							l.setStylePrimaryName(sel.contains(l.getText()) ? "popup-params-visible" : "popup-params-hidden");
						}
					}
				});
				
				vPan.add(lbl);
			}
			
			add(vPan);
		}
	}

	//****************************************************

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// Registers a DOM click handler, since AbsolutePanel has no click events of its own.
		return addDomHandler(handler, ClickEvent.getType());
	}

}
