/*
 * Clickable panel that runs a study-level query: its handler signals the callback, sends the
 * request with the current params, then persists them. The initial instance fires the same handler
 * during construction when autoQuery is set in the hash.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.data.RequestAndPendingCallback;
import com.dalvelia.web.app.dcm.client.query.params.StudyParamsFactory;
import com.dalvelia.web.app.dcm.client.query.qido.QidoRequest;

import java.util.List;

public class QueryReqExecute extends AbsolutePanel implements HasClickHandlers {
	public QueryReqExecute(List<IReqParam> params, boolean initial, RequestAndPendingCallback callback) {
		setStylePrimaryName("query-req-exe");
		ExecuteHandler exeHan = new ExecuteHandler(params,callback);
		addClickHandler(exeHan);
		if (initial && HashParams.isAutoQuery())
		    exeHan.onClick(null);
	}

	private class ExecuteHandler implements ClickHandler {
		private List<IReqParam> params;
		private RequestAndPendingCallback callback;

		public ExecuteHandler(List<IReqParam> params, RequestAndPendingCallback callback) {
			this.params = params;
			this.callback = callback;
		}

		@Override
		public void onClick(ClickEvent event) {
			callback.onRequestSent();
			QidoRequest.requestStyLvl(params,callback);
			StudyParamsFactory.getInstance().persist(params);
		}
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// AbsolutePanel has no click support of its own, so the handler is attached as a DOM event
		// handler.
		return addDomHandler(handler, ClickEvent.getType());
	}
}
