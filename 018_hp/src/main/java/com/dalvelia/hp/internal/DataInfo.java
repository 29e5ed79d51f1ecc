/*
 * Builds a JSON summary of the studies and series under an IRoot, keyed by instance UID. getInfo
 * hands each study to putSty, which stores the study description and date under hex tag keys.
 * putSty then fills a nested "sers" object through putSer, one entry per series, holding modality,
 * member count, series date and description.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.dicom.util.DcmValue;

import java.util.Iterator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class DataInfo
{
  protected IRoot root;
  
  public DataInfo( IRoot root )
  {
    super();
    this.root = root;
  }
  
  public JSONObject getInfo( )
  {
    JSONObject info = new JSONObject( );
    // A missing root gives an empty JSON object instead of an error, so callers always receive an
    // object.
    if( root == null ) return info;
    
    Iterator<IStudy> styItr = root.getStudies();
    while( styItr.hasNext() )
      putSty( info, styItr.next() );
    
    return info;
  }
  
  protected void putSty( JSONObject info, IStudy sty )
  {
    DicomObject dcm = sty.getDicomObject();
    
    JSONObject styObj = new JSONObject( );
    styObj.put( DcmUtils.toHexTag( Tag.StudyDescription ), dcm.getString( Tag.StudyDescription ) );
    styObj.put( DcmUtils.toHexTag( Tag.StudyDate      ), dcm.getString( Tag.StudyDate       ) );
    
    JSONObject sers = new JSONObject( );
    Iterator<ISeries> serItr = sty.getSeries();
    while( serItr.hasNext() )
      putSer( sers, serItr.next() );
    styObj.put( "sers", sers );
    
    // A study without a StudyInstanceUID is stored under the key "null", and a second such study
    // replaces the first because put overwrites existing keys.
    info.put( dcm.getString( Tag.StudyInstanceUID, "null" ), styObj );
  }
  
  protected void putSer( JSONObject info, ISeries ser )
  {
    DicomObject dcm = ser.getDicomObject();
    
    JSONObject serObj = new JSONObject( );
    serObj.put( DcmUtils.toHexTag( Tag.Modality ), dcm.getString( Tag.Modality ) );
    // The value under hex key 0x00201003 is ser.size(), the series' own member count, not an
    // attribute read from the DICOM header.
    serObj.put( DcmUtils.toHexTag( 0x00201003 ), ser.size() );
    serObj.put( DcmUtils.toHexTag( Tag.SeriesDate      ), DcmValue.getSeriesDateAsString( dcm ) );
    serObj.put( DcmUtils.toHexTag( Tag.SeriesDescription ), dcm.getString( Tag.SeriesDescription ) );   
    
    // Series are keyed by SeriesInstanceUID inside the study's "sers" object, so two series
    // without a UID collide on "null" just as studies do.
    info.put( dcm.getString( Tag.SeriesInstanceUID, "null" ), serObj );
  }

}
