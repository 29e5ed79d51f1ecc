/*
 * Turns the findings of structured reports in an image set into polyline markups on a layer of
 * their own. process picks the non-pixel instances whose class UID matches a fixed value and
 * parses each into an SRTree cached in the container's "sr" map. It then sends one layer for the
 * display set and walks the findings. handleFinding resolves each coordinate node to a pixel
 * instance through the lookup from MammoUtils, and createMarkup sends it to "markup.handler". The
 * layer and the markups are addressed by the same scope path, built from the channel and display
 * set number.
 */
package com.dalvelia.med.mammo.processors;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IImageSetProcessor;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.img.patientspace.ImagePatientSpaceInfo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.sr.SRTree;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Image;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Reference;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Scoord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class MammoCADProcessor implements IImageSetProcessor
{
	protected static final int eventSetLayer = EventManager.getEventId( "setLayer" );
	protected static final int eventRestoreMarkup = EventManager.getEventId( "restoreMarkup" );
	protected static final String MammoCADLayer = "MammoCAD";

	/**
	 * Does nothing, as no state is kept between calls.
	 */
	public void reset( FilteredImageSet imgSet, DicomObject dispSet, String chan )
	{
	}

	@Override
	public void process( ImageSetContainer imgSetCont, List<? extends IRenderer> renderer, FilteredImageSet imgSet, DicomObject dispSet, String chan )
	{
		// don't process if no images exist
		List<IInstance> insts = imgSet.getInstances();
		if( ( insts == null ) || insts.isEmpty() )
			return;

		// find SR slot
		List<IInstance> metas = imgSet.getNonPixelInstances();
		if( ( metas == null ) || metas.isEmpty() )
			return;

		if( ( renderer == null ) || renderer.isEmpty() )
			return;

		// check for SRs
		List<IInstance> srs = null;
		for( int i = 0; i < metas.size(); i++ )
		{
			IInstance sr = metas.get( i );
			// Only instances whose string at tag 0x00080016 equals this UID count. srs stays null
			// when none match, so the method ends before a layer is created.
			if( "1.2.840.10008.5.1.4.1.1.88.50".equals( sr.getDicomObject().getString( 0x00080016 ) ) )
			{
				if( srs == null )
				{
					srs = new ArrayList<IInstance>( metas.size() );
				}
				srs.add( sr );
			}
		}
		
		if( srs == null )
		{
			// nothing to do
			return;
		}
		
		// map referenced instance UIDs to instances
		Map<String, IInstance> lookup = MammoUtils.createRefLookup( insts );
		
		// lock img set
		@SuppressWarnings( "unchecked" )
		Map<String, SRTree> srObjs = (Map<String, SRTree>)imgSetCont.getMetaContainer().get( "sr" );
		// The "sr" map is shared through the container. The check is repeated inside the lock on
		// imgSet so that two callers cannot each install their own map, while the outer check
		// skips the lock once a map exists.
		if( srObjs == null )
		{
			synchronized( imgSet )
			{
				srObjs = (Map<String, SRTree>)imgSetCont.getMetaContainer().get( "sr" );
				if( srObjs == null )
				{
					imgSetCont.getMetaContainer().put( "sr", srObjs = new HashMap<String, SRTree>() );
				}
			}
		}
			
		// create the CAD layer for this display set
		String scopePath = computeScopePath( dispSet, chan );
		createLayer( scopePath );
		
		// handle SRs
		for( int i = 0; i < srs.size(); i++ )
		{
			IInstance sr = srs.get( i );
			String insUid = sr.getDicomObject().getString( 0x00080018 );
			// Trees are cached by the string at tag 0x00080018, so an SR already parsed for
			// another display set is reused rather than parsed again.
			SRTree tree = srObjs.get( insUid );
			if( tree == null )
			{
				srObjs.put( insUid, tree = new SRTree( srs.get( i ) ) );
			}

			Root root = tree.getRoot();
			// Each child of the root's "111017" node is a finding passed to handleFinding.
			Code findingSummary = (Code)root.getChild( "111017" );
			Iterator<Node> findings = findingSummary.getChildren();
			while( findings.hasNext() )
			{
				Node finding = findings.next();
				handleFinding( scopePath, lookup, finding );
			}
		}
	}
	
	protected void handleFinding( String scopePath, Map<String, IInstance> lookup, Node finding )
	{
		Iterator<Node> markups = finding.getChildren( "111059" );
		while( markups.hasNext() )
		{
			Node markup = markups.next();
			Scoord coords = (Scoord)markup.getChild( "111041" );
			// A markup without coordinates is treated as a nested finding: it is handled
			// recursively and the loop continues with the next sibling markup.
			if( coords == null )
			{
				handleFinding( scopePath, lookup, markup );
				continue;
			}
			// Only the first child of the coordinates is used; a Reference is followed to its
			// target, which must be an Image.
			Node refNode = coords.getChildren().next();
			if( refNode instanceof Reference )
				refNode = ((Reference)refNode).getRef();
			Image refImg = (Image)refNode;
			IInstance refInst = lookup.get( refImg.getRefInsUid() );
			// The lookup also holds null for UIDs that are only referenced, so markups on such
			// images are skipped just like those on unknown UIDs.
			if( refInst != null )
			{
				createMarkup( scopePath, refInst, coords );
			}
		}
	}
	
	protected void createLayer( String scopePath )
	{
		List<DicomObject> layers = new ArrayList<DicomObject>( 1 );
		DicomObject layer = new BasicDicomObject();
		layer.putString( 0x00700002, VR.CS, MammoCADLayer );
		// The layer carries the MammoCADLayer name and three 0xffff values.
		layer.putInts( 0x00700067, VR.US, new int[]{ 0xffff, 0xffff, 0xffff } );
		layers.add( layer );

		// put all layers to the given path into the markup handler
		IEvent createMarkupEvent = EventManager.getInstance().createEvent( eventSetLayer );
		createMarkupEvent.setPayload( new Object[]{ layers, scopePath, "all" } );
		createMarkupEvent.setDestination( null, "markup.handler" );
		// sendSync is used here and in createMarkup, keeping the layer request ahead of the
		// markups that name MammoCADLayer.
		createMarkupEvent.sendSync();
	}
	
	protected void createMarkup( String scopePath, IInstance refInst, Scoord coords )
	{
		// Coordinates are narrowed from double to float one element at a time.
		double[] data = coords.getData();
		float[] val = new float[ data.length ];
		for( int i = 0; i < data.length; i++ )
		{
			val[ i ] = (float)data[ i ];
		}
		
		DicomObject goObj = new BasicDicomObject();
		goObj.putString( 0x00700023, VR.CS, "POLYLINE" );
		goObj.putFloats( 0x00700022, VR.FL, val );
		goObj.putString( 0x00700005, VR.CS, "PIXEL" );
		// The patient space trafo is built from the referenced instance, so the points are placed
		// in that image's pixel space.
		PatientSpaceTrafo pTrafo = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo( new ImagePatientSpaceInfo( refInst ) );
		IEvent restore = EventManager.getInstance().createEvent( eventRestoreMarkup );
		restore.setPayload( new Object[]{ scopePath, goObj, pTrafo, MammoCADLayer } );
		restore.setDestination( null, "markup.handler" );
		restore.sendSync();
	}
	
	protected String computeScopePath( DicomObject dispSet, String chan )
	{
		Integer dsNr = dispSet.getInt( 0x00720202 );
		// For chan "1" and display set number 3 this gives "ch.1.ds.3.markup".
		return "ch." + chan + ".ds." + dsNr + ".markup"; 
	}
}
