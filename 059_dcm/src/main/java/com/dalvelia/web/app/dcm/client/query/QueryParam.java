/*
 * One labelled text field per request parameter, used at study level when styUid is null and at
 * series level otherwise. Every key release copies the text into the parameter. Enter starts a
 * QIDO request through QidoRequest; at study level it also signals the callback first and persists
 * the whole list afterwards.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.dcm.client.query.data.RequestAndPendingCallback;
import com.dalvelia.web.app.dcm.client.query.params.StudyParamsFactory;
import com.dalvelia.web.app.dcm.client.query.qido.QidoRequest;

import java.util.List;

public class QueryParam extends HorizontalPanel {
    protected IReqParam param;
    protected Label lbl;
    protected TextBox val;

    public QueryParam(List<IReqParam> params, RequestAndPendingCallback callback, IReqParam param) {
        this(params, callback, param, null, null);
    }
    
    public QueryParam(List<IReqParam> params, RequestAndPendingCallback callback, IReqParam param, String styUid, String aet) {
        setStylePrimaryName(param.isVisible() ? "query-param" : "query-param-hidden");
        setVerticalAlignment(ALIGN_MIDDLE);
        param.setGui(this);
        this.param = param;

        lbl = new Label(param.getHumanReadable());
        // The suffix is -sty when no study uid is given and -ser otherwise, so a null styUid gives
        // query-param-label-sty.
        lbl.setStylePrimaryName("query-param-label"+(styUid==null ? "-sty" : "-ser"));
        add(lbl);

        val = new TextBox();
        val.setStylePrimaryName("query-param-value");
        add(val);
        val.addKeyUpHandler(new StartQueryHandler(params,callback,styUid,aet));
        val.setText(param.getValue());
        // Locked parameters show their value but cannot be edited.
        val.setReadOnly(param.isLocked());
    }

    /**
     * Inner class, so it writes to the enclosing param and val fields.
     */
    protected class StartQueryHandler implements KeyUpHandler {
    	
    	protected String styUid;
    	protected String aet;
		protected RequestAndPendingCallback callback;
		protected List<IReqParam> params;
		
		public StartQueryHandler(List<IReqParam> params, RequestAndPendingCallback callback, String styUid, String aet) {
			this.params = params;
			this.callback = callback;
			this.styUid = styUid;
			this.aet = aet;
		}
		
		@Override
		public void onKeyUp(KeyUpEvent event) {
			// Runs before the Enter check so the value sent equals the text shown, including the
			// key just typed.
			param.setValue(val.getText());
			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				if (styUid == null) {
					callback.onRequestSent();
					QidoRequest.requestStyLvl(params,callback);
					StudyParamsFactory.getInstance().persist(params);
				} else {
					// Series-level requests skip both onRequestSent and persist.
					QidoRequest.requestSerLvl(styUid, aet, params, callback);
				}
			}
		}
    }
}
