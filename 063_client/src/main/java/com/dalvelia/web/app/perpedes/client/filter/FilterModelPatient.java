/*
 * Adapts a Patient to the filter-model contract: each setter forwards to the wrapped patient and
 * returns its result, and both validity and the query string depend on whether that patient is
 * queryable.
 */
package com.dalvelia.web.app.perpedes.client.filter;

import com.dalvelia.web.lib.portal.client.filter.pat.IFilterModelPatient;
import com.dalvelia.web.lib.portal.client.model.Patient;

public class FilterModelPatient extends FilterModel implements IFilterModelPatient
{
  protected Patient pat;
  
  @Override
  public boolean setSex(String patSex)
  {
    return pat.setSex(patSex);
  }
  
  @Override
  public boolean setFirstName(String firstName)
  {
    return pat.setFirstName(firstName);
  }
  
  @Override
  public boolean setFamilyName(String familyName)
  {
    return pat.setFamilyName(familyName);
  }
  
  @Override
  public boolean setBirthDate(String birthDate)
  {
    return pat.setBirthDate(birthDate);
  }
  
  @Override
  public boolean isValid()
  {
    if(pat.isQueryable()) return true;
    else                  return false;
  }
  
  public String getQueryParams()
  {
    // The level parameter is always present, so a patient that is not queryable still yields a
    // non-empty string, with no patient fields appended.
    StringBuilder buf = new StringBuilder("QueryRetrieveLevel=PATIENT");
    if(pat.isQueryable())
    {
      pat.fillQuery(buf);
    }
    return buf.toString();
  }
  
  
  public FilterModelPatient()
  {
    pat = new Patient();
  }
}
