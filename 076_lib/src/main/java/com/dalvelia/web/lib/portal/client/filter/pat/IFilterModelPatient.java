package com.dalvelia.web.lib.portal.client.filter.pat;

/**
 * Model fed by the patient filter; each setter tells whether the value changed. Sex is a DICOM
 * code (F, M, O), the birth date in display form.
 */
public interface IFilterModelPatient {

	boolean setSex(String patSex);

	boolean setFirstName(String firstName);

	boolean setFamilyName(String familyName);

	boolean setBirthDate(String birthDate);
}
