/*
 * Builds a map from instance UIDs to the pixel instances that stand for them, which
 * MammoCADProcessor uses to resolve references. Each instance maps its own UID to itself and adds
 * entries from its source image sequence.
 */
package com.dalvelia.med.mammo.processors;

import com.dalvelia.dicom.IInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class MammoUtils 
{
	public static Map<String, IInstance> createRefLookup( List<IInstance> insts )
	{
		Map<String, IInstance> lookup = new HashMap<String, IInstance>();
		for( int i = 0; i < insts.size(); i++ )
		{
			handleRefLookup( lookup, insts.get( i ) );
		}
		return lookup;
	}
	
	public static Map<String, IInstance> createRefLookup( IInstance inst )
	{
		Map<String, IInstance> lookup = new HashMap<String, IInstance>();
		handleRefLookup( lookup, inst );
		return lookup;
	}

	private static void handleRefLookup( Map<String, IInstance> lookup, IInstance inst )
	{
		DicomObject dcm = inst.getDicomObject();
		lookup.put( dcm.getString( 0x00080018 ), inst );
		// SourceImageSequence
		DicomElement srcSeq = dcm.get( 0x00082112 );
		if( srcSeq == null )
			return;
		for( int s = 0; s < srcSeq.countItems(); s++ )
		{
			DicomObject srcObj = srcSeq.getDicomObject( s );
			// check if instance is a parent
			if( "YES".equals( srcObj.getString( 0x0028135A ) ) )
			{
				// instance is a parent
				lookup.put( srcObj.getString( 0x00081155 ), inst );
			}
			else
			{
				// only a referenced object
				if( !lookup.containsKey( srcObj.getString( 0x00081155 ) ) )
					lookup.put( srcObj.getString( 0x00081155 ), null );
			}
		}
	}
}
