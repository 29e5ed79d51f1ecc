/*
 * Callback through which a child passes a chosen Patient upward.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.dalvelia.web.app.dcm.client.query.data.Patient;

public interface IUplink {
    void newQuery(Patient pat);
}
