/*
 * Eagerly created singleton that holds the fixed list of series-level query parameters and turns
 * it into runtime parameters on request. Unlike the study factory, it reads no cookie or URL hash,
 * so every rePersist call yields the same blank state.
 */
package com.dalvelia.web.app.dcm.client.query.params;

import com.dalvelia.web.app.dcm.client.query.IReqParam;
import com.dalvelia.web.app.dcm.client.query.params.Param.Type;

import java.util.ArrayList;
import java.util.List;

public class SeriesParamsFactory {
	
	protected static SeriesParamsFactory instance = new SeriesParamsFactory();
	
	/**
	 * 
	 * @return
	 */
	public static SeriesParamsFactory getInstance() {
		return instance;
	}

	protected List<Param> availables = new ArrayList<Param>();

	private SeriesParamsFactory() {
		availables.add(new Param("Modality", "Modality", Type.String));
		availables.add(new Param("SeriesNumber", "Series number", Type.String));
		availables.add(new Param("SeriesDescription", "Series Description", Type.String));

		availables.add(new Param("RequestedProcedureID", "RequestedProcedureID", Type.String));
		availables.add(new Param("ScheduledProcedureStepID", "ScheduledProcedureStepID", Type.String));
		availables.add(new Param("PerformedProcedureStepStartDate", "PPS Start Date", Type.Date));
		availables.add(new Param("PerformedProcedureStepStartTime", "PPS Start Time", Type.Date));
		availables.add(new Param("CodeValue", "Document title (Code)", Type.String));
	}
	
	/**
	 * Each call builds new RuntimeParam objects in list order, all empty, hidden and unlocked; the
	 * underlying Param objects are shared between calls, so editing one affects every list.
	 */
	public List<IReqParam> rePersist() {
		List<IReqParam> params = new ArrayList<IReqParam>();
		
		for (int i = 0; i < availables.size(); ++i) {
			Param available = availables.get(i);
			params.add(new RuntimeParam(available, "", false, false));
		}
		
		return params;
	}
}
