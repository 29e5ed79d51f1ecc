package com.dalvelia.web.lib.portal.client.filter.keys;

/**
 * Model fed by the key filter; each setter tells whether the value changed.
 */
public interface IFilterModelKeys {

	boolean setPatientId(String patId);

	boolean setAccessionNr(String accNr);
}
