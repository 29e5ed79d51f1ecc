/*
 * Shows a "TooOldWarning" when an MG image set is shown under a hanging protocol whose name
 * contains "Mammo" and none of the patient's studies is dated within a grace period. The checks
 * run in order, and any that fails ends the call without a warning.
 */
package com.dalvelia.med.mammo.processors;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.renderer.IImageSetProcessor;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.Warning;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class MammoWarningProcessor implements IImageSetProcessor 
{
	@Override
	public void reset( FilteredImageSet imgSet, DicomObject dispSet, String chan )
	{
	}

	@Override
	public void process( ImageSetContainer imgSetCont, List<? extends IRenderer> renderer, FilteredImageSet imgSet, DicomObject dispSet, String chan )
	{
		// we need content
		List<IInstance> pData = imgSet.getInstances();
		if( ( pData == null ) || pData.isEmpty() )
			return;
		
		// only for MG
		IInstance inst = pData.get( 0 );
		// Only the first instance's value at tag 0x00080060 is compared with "MG".
		if( !"MG".equals( inst.getDicomObject().getString( 0x00080060 ) ) )
			return;
		
		// only for MG hps
		DicomObject hp = imgSetCont.getHangingProtocol();
		if( hp == null )
			return;
		String hpName = hp.getString( 0x00720002 );
		if( !hpName.contains( "Mammo" ) )
			return;
		
		// Grace is in days: 90 by default, or the integer at "TooOldToRead" in the "warnings"
		// config. 90 days become 7,776,000,000 ms, and the product is computed as a long because
		// grace is a long.
		long grace = 90;
		IConfig cfg = ConfigAccess.getConfig().getConfig( "warnings" );
		if( cfg != null )
		{
			grace = Integer.parseInt( cfg.getString( "TooOldToRead" ) );
		}
		grace *= 24 * 60 * 60 * 1000;
		long today = System.currentTimeMillis();
		long limit = today - grace;
		
		// check for other studies which are newer than the grace period
		IRoot root = inst.getSeries().getStudy().getPatient().getRoot();
		for( Iterator<IStudy> itr = root.getStudies(); itr.hasNext(); )
		{
			IStudy sty = itr.next();
			DicomObject styObj = sty.getDicomObject();
			Date styDate = styObj.getDate( 0x00080020 );
			// Any study dated after the limit cancels the warning; studies without a date are
			// ignored.
			if( ( styDate != null ) && ( styDate.getTime() > limit ) )
				return;
		}
		
		// issue warning
		Warning.showWarning( chan, renderer.get( 0 ).getDisplaySetNr(), "TooOldWarning", "@TooOldToRead", null );
	}
}
