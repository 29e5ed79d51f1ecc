/*
 * Selects hanging protocols for DICOM data by building a query from the data and asking each
 * registered protocol source in turn. Sources come from the OSGi extension point
 * "com.dalvelia.hp.HPProvider", sorted by their "order" attribute, and are loaded once into an
 * eager singleton. The buildDefinition overloads reduce roots, studies, series, subsets or
 * instances to a query whose HangingProtocolDefinitionSequence holds one entry per series-level
 * unit. Each entry carries image type, modality, SOP class, the copied procedure codes and a final
 * code classing the content as meta-only, single image, volume or single images. selectHP returns
 * the first match in source order or throws, while applicableHPs collects the matches of all
 * sources.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.ISeriesSubset;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.hp.IHPSource;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPManager
{
  /**
   * Turns each extension into an OSGISorting around its "class" executable and "order" attribute,
   * which the factory uses to sort the sources.
   */
  protected class HPOSGIHandler implements IOSGIHandler<Object, OSGISorting<IHPSource> >
  {
    @Override
    public OSGISorting<IHPSource> createRuntime(OSGIAccess accessExtension) 
    {
      return new OSGISorting<IHPSource>( (IHPSource) accessExtension.createExecutable( "class" ), accessExtension.getAttribute( "order" ) );
    }

    @Override
    public Object getKey(OSGIAccess accessExtension) 
    {
      // No key is supplied for any extension.
      return null;
    }    
  }

  private final static Logger Log = LoggerFactory.getLogger( HPManager.class );

  protected static final int eventIsSuitableVolume = EventManager.getEventId( "isSuitableVolume" );
  
  /**
   * Created when the class is initialised, so the source list is fixed from then on.
   */
  protected static final HPManager instance = new HPManager( );
  
  protected List<IHPSource> hpSources; 
  
  public static HPManager getInstance( )
  {
    return instance;
  }
  
  private HPManager( )
  {
    super();
    hpSources = OSGIFactory.createSortedExtensionsList("com.dalvelia.hp.HPProvider",new HPOSGIHandler() );
  }
  
  public List<IHPSource> getSources( )
  {
    // The field itself is returned rather than a copy.
    return hpSources;
  }
  
  public DicomObject emptyHP( )
  {
    // Hanging protocol with a single display set holding one startup image box
    DicomObject hp = new BasicDicomObject( );
    hp.putString( Tag.HangingProtocolName, VR.SH, "Startup" );
    hp.putString( Tag.HangingProtocolDescription, VR.LO, "Startup progress" );
    hp.putString( Tag.HangingProtocolLevel, VR.CS, "MANUFACTURER" );
    
    DicomElement defSeq = hp.putSequence( Tag.HangingProtocolDefinitionSequence );
    // The definition and image-set sequences each get one empty item, so they are present but set
    // no criteria.
    defSeq.addDicomObject( new BasicDicomObject() );
    
    DicomElement iss = hp.putSequence( Tag.ImageSetsSequence );
    iss.addDicomObject( new BasicDicomObject() );
    
    DicomElement dss = hp.putSequence( Tag.DisplaySetsSequence );
    DicomObject ds = dss.addDicomObject( new BasicDicomObject() );
    ds.putInt( Tag.DisplaySetNumber, VR.US, 1 );
    ds.putInt( Tag.DisplaySetPresentationGroup, VR.US, 1 );
    ds.putInt( Tag.ImageSetNumber, VR.US, 1 );
    
    DicomElement ibxs = ds.putSequence( Tag.ImageBoxesSequence );
    DicomObject ibx = ibxs.addDicomObject( new BasicDicomObject( ) );
    
    ibx.putInt( Tag.ImageBoxNumber, VR.US, 1 );
    // The corners {0,0,1,1} span the full normalised display area, filled by a single 1x1 tile.
    ibx.putDoubles( Tag.DisplayEnvironmentSpatialPosition, VR.FD, new double[] { 0, 0, 1, 1 } );
    ibx.putString( Tag.ImageBoxLayoutType, VR.CS, "STARTUP" );
    ibx.putInt( Tag.ImageBoxTileHorizontalDimension, VR.US, 1 );
    ibx.putInt( Tag.ImageBoxTileVerticalDimension, VR.US, 1 );
    
    return hp;
  }

  /**
   * Queries with a definition sequence that has no items, under the name "Error". The first
   * protocol from the first source that returns any wins, and null means no source has one.
   */
  public DicomObject errorHP( )
  {
    DicomObject qr = new BasicDicomObject( );
    qr.putSequence( Tag.HangingProtocolDefinitionSequence );
    
    for( int i = 0; i < hpSources.size(); i++ )
    {
      List<DicomObject> errorHPs = hpSources.get( i ).queryHPs( qr, "Error", null, true );
      if( (errorHPs != null) && !errorHPs.isEmpty() )
        return errorHPs.get( 0 );
    }
    return null;
  }
  
  public DicomObject getHP( EventManager man, String name, String usergroup )
  {
    if( Log.isDebugEnabled() )
      Log.debug( "{{}} Get HP {} in usergroup {}.", new Object[] { man.getSessionId(), name, usergroup });
    
    for( int i = 0; i < hpSources.size(); i++ )
    {
      // Sources are asked in sorted order, and the first non-null answer wins even if later
      // sources also define the name.
      DicomObject match = hpSources.get( i ).getHP( name, usergroup );
      if( match != null )
        return match;
    }
    
    throw new RuntimeException( "No hangingprotocol found." );
  }

  public DicomObject selectHP( EventManager man, IRoot root, String name, String usergroup )
  {
	return selectHP( man, root, name, usergroup, true );
  }
  
  public DicomObject selectHP( EventManager man, IRoot root, String name, String usergroup, boolean allowVol )
  {
    // With allowVol false, the query is built without sending the volume-suitability event, and
    // multi-image series are classed as single images.
    DicomObject query = buildDefinition( man, root, allowVol );

    if( Log.isDebugEnabled() )
      Log.debug( "{{}} Select HP {} for Data-root in usergroup {} based on query:\n{}", new Object[] { man.getSessionId(), name, usergroup, logQuery( query ) });
    
    for( int i = 0; i < hpSources.size(); i++ )
    {
      DicomObject match = hpSources.get( i ).queryHP( query, name, usergroup, true );
      if( match != null )
        return match;
    }
    
    throw new RuntimeException( "No hangingprotocol found." );
  }

  public DicomObject selectHP( EventManager man, List<? extends IDicomNode> root, String name, String usergroup )
  {
	return selectHP( man, root, name, usergroup, true );
  }
  
  public DicomObject selectHP( EventManager man, List<? extends IDicomNode> root, String name, String usergroup, boolean allowVol )
  {
    // When expansion yields a series list, the query is built from those series; on null the given
    // nodes are used as they are.
    List<ISeries> expanded = References.expandSeries( root );
    DicomObject query = expanded != null ? buildDefinition( man, expanded, allowVol) : buildDefinition( man, root, allowVol );
    
    if( Log.isDebugEnabled() )
      Log.debug( "{{}} Select HP {} for Data-nodes in usergroup {} based on query:\n{}", new Object[] { man.getSessionId(), name, usergroup, logQuery( query ) });
    
    for( int i = 0; i < hpSources.size(); i++ )
    {
      DicomObject match = hpSources.get( i ).queryHP( query, name, usergroup, true );
      if( match != null )
        return match;
    }
    
    throw new RuntimeException( "No hangingprotocol found." );
  }

  public List<DicomObject> applicableHPs( EventManager man, IStudy study, String usergroup )
  {
    return applicableHPs( man, study, usergroup, true );
  }
  
  public List<DicomObject> applicableHPs( EventManager man, IStudy study, String usergroup, boolean allowVol )
  {
    DicomObject query = buildDefinition( man, study, allowVol );

    if( Log.isDebugEnabled() )
      Log.debug( "{{}} Find applicable HPs for Study {} ({}) in usergroup {} based on query:\n{}", new Object[] {man.getSessionId(), study.getDicomObject().getString( Tag.StudyInstanceUID ), study.getDicomObject().getString( Tag.StudyDescription ), usergroup, logQuery( query )});
    
    List<DicomObject> matches = new ArrayList<>( );
    
    for( int i = 0; i < hpSources.size(); i++ )
      matches.addAll( hpSources.get(i).queryHPs( query, null, usergroup, true ) );
    
    if( Log.isDebugEnabled() )
      Log.debug( "{{}} Found applicable HPs for Study {}:\n{}", new Object[] {man.getSessionId(), study.getDicomObject().getString( Tag.StudyInstanceUID ), logResult( matches )});

    return matches;
  }

  public List<DicomObject> applicableHPs( EventManager man, ISeries series, String usergroup )
  {
	return applicableHPs( man, series, usergroup, true ); 
  }

  public List<DicomObject> applicableHPs( EventManager man, ISeries series, String usergroup, boolean allowVol )
  {
    List<ISeries> expanded = References.expandSeries( series );
    DicomObject query = expanded != null ? buildDefinition( man, expanded, allowVol ) : buildDefinition( man, series, allowVol );

    if( Log.isDebugEnabled() )
      Log.debug( "{{}} Find applicable HPs for Series {} ({}) in usergroup {} based on query:\n{}", new Object[] {man.getSessionId(), series.getDicomObject().getString( Tag.SeriesInstanceUID ), series.getDicomObject().getString( Tag.SeriesDescription ), usergroup, logQuery( query )});
    
    List<DicomObject> matches = new ArrayList<>( );
        
    for( int i = 0; i < hpSources.size(); i++ )
      matches.addAll( hpSources.get(i).queryHPs( query, null, usergroup, true ) );
    
    if( Log.isDebugEnabled() )
      Log.debug( "{{}} Found applicable HPs for Series {}:\n{}", new Object[] {man.getSessionId(), series.getDicomObject().getString( Tag.SeriesInstanceUID ), logResult( matches )});

    return matches;
  }

  /**
   * Dispatches each node by type into one shared definition sequence; nodes of any other type add
   * no entry.
   */
  protected DicomObject buildDefinition( EventManager man, List<? extends IDicomNode> nodes, boolean allowVol )
  {
    DicomObject query = new BasicDicomObject( );
    DicomElement defSeq = query.putSequence( Tag.HangingProtocolDefinitionSequence );

    for( int i = 0; i < nodes.size(); i++ )
    {
      IDicomNode node = nodes.get( i );
      if( node instanceof IStudy )
        buildDefinition( man, (IStudy) node, defSeq, allowVol );
      else
      if( node instanceof ISeries )
        buildDefinition( man, (ISeries) node, defSeq, allowVol );
      else
      if( node instanceof ISeriesSubset )
        buildDefinition( man, (ISeriesSubset) node, defSeq, allowVol );
      else
      if( node instanceof IInstance )
        buildDefinition( man, (IInstance) node, defSeq, allowVol );
    }
    
    return query;    
  }

  /**
   * Every series of every study under the root adds its own definition entry.
   */
  protected DicomObject buildDefinition( EventManager man, IRoot root, boolean allowVol )
  {
    DicomObject query = new BasicDicomObject( );
    DicomElement defSeq = query.putSequence( Tag.HangingProtocolDefinitionSequence );

    Iterator<IStudy> studies = root.getStudies();
    while( studies.hasNext() )
    {
      IStudy study = studies.next();
      buildDefinition( man, study, defSeq, allowVol );
    }
    
    return query;
  }
  
  protected DicomObject buildDefinition( EventManager man, IStudy study, boolean allowVol )
  {
    DicomObject query = new BasicDicomObject( );
    DicomElement defSeq = query.putSequence( Tag.HangingProtocolDefinitionSequence );

    buildDefinition( man, study, defSeq, allowVol );
    
    return query;    
  }
  
  protected void buildDefinition( EventManager man, IStudy study, DicomElement defSeq, boolean allowVol )
  {
    Iterator<ISeries> series = study.getSeries();
    while( series.hasNext() )
    {
      ISeries serie = series.next();
      buildDefinition( man, serie, defSeq, allowVol );      
    }
  }
  
  protected DicomObject buildDefinition( EventManager man, ISeries series, boolean allowVol )
  {
    DicomObject query = new BasicDicomObject( );
    DicomElement defSeq = query.putSequence( Tag.HangingProtocolDefinitionSequence );

    buildDefinition( man, series, defSeq, allowVol );
    
    return query;
  }
  
  protected void buildDefinition( EventManager man, ISeries serie, DicomElement defSeq, boolean allowVol )
  {
    DicomObject seriesObj = serie.getDicomObject();
    
    // The series itself serves as the instance iterable, with its size as the count.
    buildDefinition( man, seriesObj, serie, serie.size(), defSeq, allowVol );
  }

  protected void buildDefinition( EventManager man, ISeriesSubset sub, DicomElement defSeq, boolean allowVol )
  {
    DicomObject seriesObj = sub.getDicomObject();
    Collection<IInstance> insts = sub.getInsts();
    
    // A subset is described by its own DICOM object with only the instances it holds, so the count
    // reflects the subset rather than the full series.
    buildDefinition( man, seriesObj, insts, insts.size(), defSeq, allowVol );
  }

  protected void buildDefinition( EventManager man, IInstance ins, DicomElement defSeq, boolean allowVol )
  {
    DicomObject seriesObj = ins.getDicomObject();
    Collection<IInstance> insts = Collections.singletonList( ins );
    
    buildDefinition( man, seriesObj, insts, insts.size(), defSeq, allowVol );
  }

  /**
   * Treats the list as instances of one series: series attributes come from the first node, and
   * each node is cast to IInstance, which throws for any other type. An empty list adds nothing.
   */
  protected void buildDefinition( EventManager man, List<? extends IDicomNode> nodes, DicomElement defSeq, boolean allowVol )
  {
    if( nodes.isEmpty() ) return;
    
    DicomObject seriesObj = nodes.get( 0 ).getDicomObject();
    List<IInstance> insts = new ArrayList<>( nodes.size() );
    
    for( int i = 0; i < nodes.size(); i++ )
      insts.add( (IInstance) nodes.get( i ) );
    
    buildDefinition( man, seriesObj, insts, insts.size(), defSeq, allowVol );
  }

  /**
   * Appends one definition entry built from series-level attributes, then classifies the content.
   * Copied procedure codes come first, followed by one trailing code: META when the first instance
   * has no pixels, IMAGE for a count of one, and otherwise VOLUME or IMAGES depending on allowVol
   * and the volume handler's reply.
   */
  protected void buildDefinition( EventManager man, DicomObject seriesObj, Iterable<IInstance> insts, int instsCount, DicomElement defSeq, boolean allowVol )
  {
    DicomObject defEntry = new BasicDicomObject();
    defSeq.addDicomObject( defEntry );
    
    String[] imageType = seriesObj.getStrings( Tag.ImageType );
    defEntry.putStrings( Tag.ImageType, VR.CS, imageType );
    
    String modality = seriesObj.getString( Tag.Modality );
    defEntry.putString( Tag.Modality, VR.CS, modality );
    
    String sopClass = seriesObj.getString( Tag.SOPClassUID );
    defEntry.putString( Tag.SOPClassUID, VR.UI, sopClass );
    
    // The procedure code sequence is always created, even when the series has none, so logQuery
    // can read it without a null check.
    DicomElement ppcSeq = defEntry.putSequence( Tag.ProcedureCodeSequence );

    DicomElement ppcSerSeq = seriesObj.get( Tag.ProcedureCodeSequence );
    if( ppcSerSeq != null )
    {      
      for( int i = 0; i < ppcSerSeq.countItems(); ++i )
      {
        DicomObject ppcSer = ppcSerSeq.getDicomObject( i );
        // Procedure code items without a CodeValue are not copied.
        if( ppcSer.getString( Tag.CodeValue ) != null )
        {
          DicomObject ppcPriv = new BasicDicomObject( );
          ppcSeq.addDicomObject( ppcPriv );

          ppcSer.copyTo( ppcPriv );
        }
      }
    }
    
    // The classification item is added last, after any copied codes.
    DicomObject ppcPriv = new BasicDicomObject( );
    ppcSeq.addDicomObject( ppcPriv );

    if( instsCount > 0 )
    {
      // Only the first instance is checked for pixels, and the collection is locked just while it
      // is read.
      synchronized( insts )
      {
        Iterator<IInstance> instancesItr = insts.iterator( );
        IInstance inst = instancesItr.next();
        if( !inst.hasPixels() )
        {
          ppcPriv.putString( Tag.CodeValue, VR.SH, "META" );
          ppcPriv.putString( Tag.CodeMeaning, VR.LO, "Only meta images" );
          ppcPriv.putString( Tag.CodingSchemeDesignator, VR.SH, "DALVELIA" );
          // Returns early so the count-based classification below is skipped.
          return;
        }
      }
    }
    
    // A count of zero skips the pixel check and reaches the else branch, so it is classed like
    // several images.
    if( instsCount == 1 )
    {
      ppcPriv.putString( Tag.CodeValue, VR.SH, "IMAGE" );
      ppcPriv.putString( Tag.CodeMeaning, VR.LO, "Single image" );
      ppcPriv.putString( Tag.CodingSchemeDesignator, VR.SH, "DALVELIA" );
      // Explanatory text goes into attribute 0x00741238, which logQuery appends after the code
      // meaning.
      ppcPriv.putString( 0x00741238, VR.LT, "A single image was selected only" );
    }
    else
    {
      if( allowVol )
      {
        // The instances are copied into a fresh list that becomes the event payload.
        List<IInstance> testSet = new LinkedList<>();
        Iterator<IInstance> itr = insts.iterator();
        while( itr.hasNext() )
          testSet.add( itr.next() );
        
        IEvent suitableVol = man.createEvent( eventIsSuitableVolume );
        suitableVol.setPayload( testSet );
        suitableVol.setDestination( null, "vol.handler" );
        // The event goes synchronously to "vol.handler", and this call waits for its result.
        IResultInfo res = suitableVol.sendSync();
        
        // Only the exact string "true" under "vol-suitable" counts as suitable; anything else,
        // including a missing value, leads to IMAGES with the handler's "vol-failed-reason" as
        // text.
        if( "true".equals( res.get( "vol-suitable" ) ) )
        {
          ppcPriv.putString( Tag.CodeValue, VR.SH, "VOLUME" );
          ppcPriv.putString( Tag.CodeMeaning, VR.LO, "Volumetric" );
          ppcPriv.putString( Tag.CodingSchemeDesignator, VR.SH, "DALVELIA" );
        }
        else
        {
          ppcPriv.putString( Tag.CodeValue, VR.SH, "IMAGES" );
          ppcPriv.putString( Tag.CodeMeaning, VR.LO, "Single images" );
          ppcPriv.putString( Tag.CodingSchemeDesignator, VR.SH, "DALVELIA" );
          ppcPriv.putString( 0x00741238, VR.LT, (String) res.get( "vol-failed-reason" ) );
        }
      }
      else
      {
        ppcPriv.putString( Tag.CodeValue, VR.SH, "IMAGES" );
        ppcPriv.putString( Tag.CodeMeaning, VR.LO, "Single images" );
        ppcPriv.putString( Tag.CodingSchemeDesignator, VR.SH, "DALVELIA" );
        ppcPriv.putString( 0x00741238, VR.LT, "Volume display suppressed." );
      }
    }
  }

  /**
   * Offers the protocol to each source in order until one accepts it by returning true; the
   * protocol and any failure are printed to standard output.
   */
  public void storeHP( DicomObject hp )
  {
    System.out.println( "Customer HP:\n" + hp );
    
    for( int i = 0; i < hpSources.size(); i++ )
    {
      if( hpSources.get( i ).storeHP( hp ) )
        return;
    }
    System.out.println( "Customer HP storing not possible." );
  }
  
  /**
   * Writes one line per definition entry: modality, image types, and each procedure code meaning
   * in parentheses with its 0x00741238 text when present. It relies on both sequences existing,
   * which buildDefinition ensures.
   */
  private static String logQuery( DicomObject query )
  {
    if( query == null ) return "NULL";
    
    StringBuilder sb = new StringBuilder( );
    
    DicomElement hpds = query.get( Tag.HangingProtocolDefinitionSequence );
    for( int i = 0; i < hpds.countItems(); ++i )
    {
      DicomObject hpd = hpds.getDicomObject( i );
      sb.append( hpd.getString( Tag.Modality ) );
      sb.append( " " );
      sb.append( Arrays.toString( hpd.getStrings( Tag.ImageType ) ) );
      sb.append( " " );
      
      DicomElement pcs = hpd.get( Tag.ProcedureCodeSequence );
      for( int j = 0; j < pcs.countItems(); ++j )
      {
        DicomObject pc = pcs.getDicomObject( j );
        
        sb.append( "(" );
        sb.append( pc.getString( Tag.CodeMeaning ) );
        if( pc.contains( 0x00741238 ) )
        {
          sb.append( " - " );
          sb.append( pc.getString( 0x00741238 ) );
        }
        sb.append( ")" );
      }
      
      // The separator is added only between entries, so the text has no trailing newline.
      if( i < (hpds.countItems() - 1) )
        sb.append( "\n" );
    }
    
    return sb.toString( );
  }
  
  /**
   * Lists each match as SOP instance UID, name and description on its own line, using "NULL" or
   * "EMPTY" for a missing or empty list.
   */
  private static String logResult( List<DicomObject> matches )
  {
    if( matches == null ) return "NULL";
    if( matches.isEmpty()) return "EMPTY";
    
    StringBuilder sb = new StringBuilder( );
    
    for( int i = 0; i < matches.size(); ++i ) 
    {
      DicomObject match = matches.get( i );
      
      sb.append( match.getString( Tag.SOPInstanceUID ) );
      sb.append( " - " );
      sb.append( match.getString( Tag.HangingProtocolName ) );
      sb.append( " ( " );
      sb.append( match.getString( Tag.HangingProtocolDescription ) );
      sb.append( " )" );
      
      if( i < (matches.size() - 1) )
        sb.append( "\n" );
    }
    
    return sb.toString( );
  }
}
