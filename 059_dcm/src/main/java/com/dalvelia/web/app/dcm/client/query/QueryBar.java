/*
 * Hosts a patient query form and its result view, which share one study session id. Once a patient
 * is picked, it forwards the choice upward and swaps the form for the patient widget.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.common.SessionIdProvider;
import com.dalvelia.web.app.dcm.client.query.data.Patient;
import com.dalvelia.web.app.dcm.client.query.data.PatientQuery;
import com.dalvelia.web.app.dcm.client.query.data.PatientResult;

public class QueryBar extends AbsolutePanel implements IUplink {
	protected IUplink up;

	public QueryBar(IUplink up, boolean initial) {
		this.up = up;
		if (HashParams.showQueryBar()) {
			setStylePrimaryName("query-bar");
		}
		String sId = SessionIdProvider.createStudySessionId();
		PatientResult res = new PatientResult(sId, initial, this);
		PatientQuery req = new PatientQuery(sId, initial, res);
		if (HashParams.showQueryBar()) {
			add(req);
		}
		add(res);
	}

	@Override
    public void newQuery(Patient pat) {
        up.newQuery(pat);
        setStylePrimaryName("patient-bar");
        if (HashParams.showQueryBar())
            remove(0);
        insert(pat, 0);
    }
}
