/*
 * Writes one study as a ParticipantObjectIdentification element keyed by its Study Instance UID.
 * Its description lists each SOP class found among the study's series with the number of instances
 * of that class. Counts are gathered first by reading the SOP Class UID from each series' DICOM
 * object and adding ser.size() to that class's running total. The XML is then emitted from the
 * map.
 */
package com.dalvelia.atna.message;

import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import org.dcm4che2.data.Tag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ParticipatingObjectStudy {
	protected IStudy sty;
	
	public ParticipatingObjectStudy(IStudy sty) {
		this.sty = sty;
	}

	public String toXML() {
		String styUid = sty.getDicomObject().getString(Tag.StudyInstanceUID);
		
		// Number of instances per SOP class over all series of the study
		Map<String, Integer> classes = new HashMap<String, Integer>();
		Iterator<ISeries> serItr = sty.getSeries();
		while(serItr.hasNext()) {
			ISeries ser = serItr.next();
			// Series sharing a SOP class are merged into one entry; for example, series of 10 and
			// 20 instances with the same class UID give NumberOfInstances 30.
			String sopClass = ser.getDicomObject().getString(Tag.SOPClassUID);
			Integer cnt = classes.get(sopClass);
			if(cnt == null)
				cnt = ser.size();
			else
				cnt += ser.size();
			
			classes.put(sopClass, cnt);
				
		}
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("  <ParticipantObjectIdentification ParticipantObjectID=\""+ Code.escape(styUid) +"\"" +
				" ParticipantObjectTypeCode=\"2\"" +
				" ParticipantObjectTypeCodeRole=\"3\"" +
				">\n");
		
		buf.append("    <ParticipantObjectIDTypeCode "+ Code.toString("110180", "DCM", "Study Instance UID") + "/>\n");
		buf.append("    <ParticipantObjectDescription>\n");

		// HashMap iteration gives the SOPClass elements no fixed order from one run to the next.
		Iterator<Map.Entry<String, Integer>> itr = classes.entrySet().iterator(); 
		while(itr.hasNext()) {
			final Map.Entry<String, Integer> e = itr.next();
			buf.append("      <SOPClass UID=\""+ Code.escape(e.getKey()) + "\" NumberOfInstances=\"" + e.getValue() + "\"/>\n");
		}
		
		buf.append("    </ParticipantObjectDescription>\n");
		buf.append("  </ParticipantObjectIdentification>\n");
				
		return buf.toString();
	}
}
