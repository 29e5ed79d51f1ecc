/*
 * Empty model type passed to the study controls; it holds no state.
 */
package com.dalvelia.web.app.dcm.client.portal.studies;

public class QueryModelSeries {
}
