/*
 * Holds the single audit dispatcher, which reads ATNA nodes from the "dicom.atnanodes" config when
 * the class loads. On each study-use event it builds one XML AuditMessage and hands it to every
 * node. The message holds, in order, the event identification, the requesting user, the audit
 * source, one entry per newly seen study and one entry per patient of the root. Auditing counts as
 * enabled only when at least one node was created; a config error is printed and stops further
 * node loading.
 */
package com.dalvelia.atna;

import com.dalvelia.atna.message.ActiveParticipant;
import com.dalvelia.atna.message.AuditSource;
import com.dalvelia.atna.message.Event;
import com.dalvelia.atna.message.EventInstancesAccessed;
import com.dalvelia.atna.message.ParticipatingObjectPatient;
import com.dalvelia.atna.message.ParticipatingObjectStudy;
import com.dalvelia.atna.nodes.AtnaNode;
import com.dalvelia.atna.nodes.AtnaNodeFactory;
import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.IStudy;

import org.dcm4che2.data.Tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AtnaManager {
	protected final static AtnaManager instance = new AtnaManager();
	
	public static AtnaManager getInstance() {
		return instance;
	}
	
	protected static final String AuditMessageHeader = "<AuditMessage>\n";
	protected static final String AuditMessageFooter = "</AuditMessage>";
	protected static final String Unknown = "unknown";
	
	/**
	 * Stays null when no node is configured, and that null is the disabled flag checked by
	 * isLoggingEnabled and eventStudyUsed.
	 */
	protected List<AtnaNode> atnaNodes;
	
	protected AtnaManager() {
		try{
			IConfig nodes = ConfigAccess.getConfig().getConfig("dicom.atnanodes");
			if(nodes == null)
				return;
			
			Iterator<? extends IConfig> nodesItr = nodes.getChildren();
			
			while(nodesItr.hasNext()) {
				IConfig node = nodesItr.next();
				String url = node.getString("node");
				
				// Created only on the first node, so an empty node section leaves the list null
				// and logging off.
				if(atnaNodes == null)
					atnaNodes = new ArrayList<AtnaNode>();
				atnaNodes.add(AtnaNodeFactory.getInstance().create(url, node));
			}
		}
		catch(Throwable th) {
			th.printStackTrace();
		}
	}
	
	public boolean isLoggingEnabled() {
		if(atnaNodes != null)
			return true;
		return false;
	}
	
	/**
	 * Returns true only when a message was published. For example, with studies A and B in the
	 * root and A already in doubleCheck, only B is added to the set and listed, and the result is
	 * true.
	 */
	public boolean eventStudyUsed(IRoot root, String usrId, String usrName, Set<String> doubleCheck) {
		if(atnaNodes == null)
			return false;
		if(usrId == null)
			usrId = Unknown;
		if(usrName == null)
			usrName = Unknown;
		
		StringBuilder buf = new StringBuilder();
		// The constant 0 is passed as the event status, so the outcome indicator is written as 0
		// and the severity is 5.
		Event eve = new EventInstancesAccessed(Event.FacilityKernel);
		
		buf.append(AuditMessageHeader);
		// Besides rendering, toXML assigns the event id that publish passes on with the message.
		buf.append(eve.toXML());
		buf.append(new ActiveParticipant(usrId, usrName).toXML());
		buf.append(new AuditSource().toXML());
		
		boolean anyNew = false;
		Iterator<IStudy> styItr = root.getStudies();
		while(styItr.hasNext()) {
			IStudy sty = styItr.next();
			String styUid = sty.getDicomObject().getString(Tag.StudyInstanceUID);
			
			// Studies already reported are skipped
			if(doubleCheck.contains(styUid))
				continue;
			
			doubleCheck.add(styUid);
			anyNew = true;
			buf.append(new ParticipatingObjectStudy(sty).toXML());
		}
		
		// All studies were already reported, so the partly built buffer is dropped and nothing is
		// sent.
		if(! anyNew)
			return false;
		
		// Patients are not filtered by doubleCheck; each patient of the root is listed even if
		// only one of its studies is new.
		Iterator<IPatient> patItr = root.getPatients();
		while(patItr.hasNext()) {
			buf.append(new ParticipatingObjectPatient(patItr.next()).toXML());
		}
		
		buf.append(AuditMessageFooter);
		
		publish(eve, buf.toString());
		return true;
	}
	
	protected void publish(Event eve, String msg) {
		for(int i=0;i<atnaNodes.size();i++)
			atnaNodes.get(i).publish(eve, msg);
	}
}
