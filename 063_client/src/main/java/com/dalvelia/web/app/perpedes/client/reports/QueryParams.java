/*
 * Supplies the fixed modality filter, without date or patient fields.
 */
package com.dalvelia.web.app.perpedes.client.reports;

public class QueryParams
{
	public String getQueryParams()
	{
		return "ModalitiesInStudy=GRF";
	}
}
