/*
 * Decides whether a data root may be loaded with a priority subset of series first, and which
 * series form that subset. The constructor flattens every hanging protocol from every source into
 * AnalyzerInfo entries that record the source index and the protocol index. allowPriority refuses
 * when any series has a referencing modality, or when hasComplexHP finds a matching complex
 * protocol. resolvePriority then picks the newest series plus referencing series and, optionally,
 * prefetch series.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmSorting;
import com.dalvelia.hp.IHPSource;
import com.dalvelia.hp.internal.analyzer.AnalyzerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class HPAnalyzer
{   
  protected static HPAnalyzer instance;
  
  protected List<AnalyzerInfo> hpInfos;
  
  /**
   * Only the first call builds the instance; sources passed on later calls are ignored.
   */
  public synchronized static HPAnalyzer getInstance( List<IHPSource> hpsources )
  {
    if( instance == null )
    {
      instance = new HPAnalyzer( hpsources );
    }
    return instance;
  }
  
  public HPAnalyzer( List<IHPSource> hpSources )
  {
    super();
    // The capacity of 50 only sizes the initial list; more protocols are still accepted.
    hpInfos = new ArrayList<>( 50 );
    
    for( int idxSrc = 0; idxSrc < hpSources.size(); ++idxSrc )
    {
      List<DicomObject> hpObjects = hpSources.get( idxSrc ).getHPs();
      for( int idxHP = 0; idxHP < hpObjects.size(); ++idxHP )
        hpInfos.add( new AnalyzerInfo( hpObjects.get( idxHP ), idxSrc, idxHP ) );
    }
  }
  
  public boolean allowPriority( IRoot root )
  {
    Iterator<IStudy> styItr = root.getStudies();
    while( styItr.hasNext() )
    {
      IStudy sty = styItr.next();
      Iterator<ISeries> serItr = sty.getSeries();
      while( serItr.hasNext() )
      {
        ISeries ser = serItr.next();
        if( DcmSorting.isReferencingModality( ser.getDicomObject() ) )
          return false;
      }
    }
    
    // The complex-protocol scan runs only after no series has turned out to have a referencing
    // modality.
    return !hasComplexHP( root );
  }
  
  /**
   * Collects the newest series together with all series of a referencing modality
   * and, if exclPrefetch is set, all series of a prefetch modality.
   */
  public List<ISeries> resolvePriority( IRoot root, boolean exclPrefetch )
  {
    List<ISeries> ret = new ArrayList<>();
    
    final ISeries newest = DcmSorting.newestSeries( root, exclPrefetch );
    
    Iterator<IStudy> styItr = root.getStudies();
    while( styItr.hasNext() )
    {
      IStudy sty = styItr.next();
      Iterator<ISeries> serItr = sty.getSeries();
      while( serItr.hasNext() )
      {
        ISeries ser = serItr.next();
        // Newest is compared by reference, so it is picked only if newestSeries returns the same
        // object this iteration yields.
        if(    (ser == newest)
            || DcmSorting.isReferencingModality( ser.getDicomObject() )
            || (exclPrefetch && DcmSorting.isPrefetchModality( ser.getDicomObject() ) ) )
          ret.add( ser );
      }
    }
    
    return ret;
  }
  
  protected boolean hasComplexHP( IRoot root )
  {
    // Modalities are pooled across all studies, so protocol matching sees the set of distinct
    // modalities and not which study holds them.
    Set<String> modalities = new HashSet<>( );
    // Starting at -1 makes the result the number of studies beyond the first: three studies give
    // 2, a single study gives 0, and none leaves -1.
    int nrOfPriors = -1;
    
    Iterator<IStudy> styItr = root.getStudies();
    while( styItr.hasNext() )
    {
      IStudy styObj = styItr.next();
      Iterator<ISeries> serItr = styObj.getSeries();
      while( serItr.hasNext() )
      {
        ISeries serObj = serItr.next();
        modalities.add( serObj.getDicomObject().getString( Tag.Modality ) );
      }
      ++nrOfPriors;
    }
    
    for( int i = 0 ; i < hpInfos.size(); i++ )
    {
      AnalyzerInfo hpInfo = hpInfos.get( i );
      // Entries are checked in list order, and the first match-all entry ends the scan with false,
      // so complex protocols listed after it are never consulted.
      if( hpInfo.isMatchAll() )
        return false;
      if( hpInfo.isMatch( modalities, nrOfPriors ) )
      {
        if( hpInfo.isComplex() )
          return true;
      }
    }
    
    return false;
  }
}
