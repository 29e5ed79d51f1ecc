/*
 * Search criteria for the patient query: patient fields held in a Patient, plus an accession
 * number. Filters write through the setters, whose return values report a change. isValid decides
 * whether a query may run, and getQueryParams turns the valid criteria into QIDO parameters named
 * by DICOM attribute keyword.
 */
package com.dalvelia.web.app.dcm.client.portal.patients;

import com.dalvelia.web.app.dcm.client.portal.model.StaticQueryParam;
import com.dalvelia.web.app.dcm.client.query.qido.IQidoParam;
import com.dalvelia.web.lib.portal.client.filter.keys.IFilterModelKeys;
import com.dalvelia.web.lib.portal.client.filter.pat.IFilterModelPatient;
import com.dalvelia.web.lib.portal.client.model.Patient;

import java.util.ArrayList;
import java.util.List;

public class QueryModelStudy implements IFilterModelPatient, IFilterModelKeys {

    protected Patient pat;
    protected String accNr;

    public QueryModelStudy() {
        pat = new Patient();
    }

    @Override
    public boolean setSex(String patSex) {
        return pat.setSex(patSex);
    }

    @Override
    public boolean setFirstName(String firstName) {
        return pat.setFirstName(firstName);
    }

    @Override
    public boolean setFamilyName(String familyName) {
        return pat.setFamilyName(familyName);
    }

    @Override
    public boolean setBirthDate(String birthDate) {
        return pat.setBirthDate(birthDate);
    }

    @Override
    public boolean setPatientId(String patId) {
        return pat.setId(patId);
    }

    @Override
    public boolean setAccessionNr(String accNr) {
        // The change is judged on the old and new values before the field is overwritten.
        boolean change = Patient.isChange(this.accNr, accNr);
        this.accNr = accNr;
        return change;
    }

    /**
     * Null and empty both count as unset, while a value such as "A123" is valid.
     */
    protected boolean isAccNrValid() {

        if (accNr == null) {
            return false;
        }
        if (accNr.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * A query may run when the patient criteria are queryable or an accession number is set, so an
     * accession number alone is enough.
     */
    public boolean isValid() {

        if (pat.isQueryable()) {
            return true;
        }

        if (isAccNrValid()) {
            return true;
        }

        return false;
    }


    /**
     * Adds one parameter per criterion that passes its check, in a fixed order: name, birth date,
     * sex, ID, accession number. With nothing valid, the list is empty.
     */
    public List<IQidoParam> getQueryParams() {

        List<IQidoParam> params = new ArrayList<IQidoParam>();

        if (pat.isValidAnyName()) {
            params.add(new StaticQueryParam("PatientName", pat.getNameQuery()));
        }

        if (pat.isValidBirthDate()) {
            params.add(new StaticQueryParam("PatientBirthDate", pat.getBirthDateDcm()));
        }

        if (pat.isValidSex()) {
            params.add(new StaticQueryParam("PatientSex", pat.getSex()));
        }

        if (pat.isValidId()) {
            params.add(new StaticQueryParam("PatientID", pat.getId()));
        }

        if (isAccNrValid()) {
            params.add(new StaticQueryParam("AccessionNumber", accNr));
        }

        return params;
    }

}
