/*
 * Lays out the query bar: an execute control, one editor per persisted request parameter, a node
 * selector, and a modify control. The execute control, every editor and the modify control receive
 * the same list instance.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.dalvelia.web.app.dcm.client.query.IReqParam;
import com.dalvelia.web.app.dcm.client.query.QueryParam;
import com.dalvelia.web.app.dcm.client.query.QueryReqExecute;
import com.dalvelia.web.app.dcm.client.query.QueryReqModify;
import com.dalvelia.web.app.dcm.client.query.aets.QueryNodes;
import com.dalvelia.web.app.dcm.client.query.params.StudyParamsFactory;

import java.util.List;

/**
 * Patient (session id) specific query
 */
public class PatientQuery extends HorizontalPanel {

	private List<IReqParam> params;

	protected HorizontalPanel header = new HorizontalPanel();

	public PatientQuery(String sId,boolean initial,RequestAndPendingCallback callback) {
		setStylePrimaryName("query-request");
		setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
		header.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
		/* Primary parameters handler */
		params = StudyParamsFactory.getInstance().rePersist();
		add(new QueryReqExecute(params,initial,callback));
		for (int i = 0; i < params.size(); i++) {
			header.add(new QueryParam(params,callback,params.get(i)));
		}
		add(header);

		QueryNodes qn = new QueryNodes();
		add(qn);
		// The node selector takes the remaining width, and the modify control is fixed at 40px.
		setCellWidth(qn,"100%");

		QueryReqModify qm = new QueryReqModify(params);
		add(qm);
		setCellWidth(qm,"40px");
	}

}
