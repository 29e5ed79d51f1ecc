/*
 * Records a protocol definition and a query object from a failed match and turns them into a
 * message. When neither was recorded, the specified protocol is reported as nonexistent. When the
 * protocol's first procedure code is "VOLUME" and the query's is not, the query item's (0074,1238)
 * string is returned. Other cases, and any exception, give "Unknown reason.".
 */
package com.dalvelia.hp;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class NoMatchReason {

	protected DicomObject hpDef;
	protected DicomObject qrDef;
	
	public void missmatch(DicomObject hpDef, DicomObject qrDef) {
		this.hpDef = hpDef;
		this.qrDef = qrDef;
	}
	
	public String toHumanReadable() {
		try {
			// If only one of the two was recorded, the dereference below throws, and the catch
			// turns that into "Unknown reason.".
			if( hpDef == null && qrDef == null ) {
				return "The specified hanging protocol does not exist.";
			}
			DicomElement hpPCSeq = hpDef.get(Tag.ProcedureCodeSequence);
			DicomElement qrPCSeq = qrDef.get(Tag.ProcedureCodeSequence);
			if( hpPCSeq == null || qrPCSeq == null) {
				return "Unknown reason.";
			}
			DicomObject hpPC = hpPCSeq.getDicomObject();
			DicomObject qrPC = qrPCSeq.getDicomObject();
			if( hpPC == null || qrPC == null ) {
				return "Unknown reason.";
			}
			if( "VOLUME".equals(hpPC.getString(Tag.CodeValue)) &&
				!("VOLUME".equals(qrPC.getString(Tag.CodeValue)))) 
			{
				// (0074,1238)
				return qrPC.getString(0x00741238);
			}
		} catch( Throwable th ) {
			th.printStackTrace();
		}
		return "Unknown reason.";
	}
	
}
