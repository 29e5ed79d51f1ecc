/*
 * Builds a structured report instance for a study and keeps it filled from value sources through a
 * template. The study constructor creates a new report instance with createDefault and wraps it in
 * an SRTree. setTemplate then loads the named template from TemplateFactory and binds a new
 * ValueSources to it. Each later value-source call stores values and reruns template.update over
 * the whole report, so the tree follows the current sources. delValueSource instead removes the
 * nodes it gets back through the root. Both constructors call setTemplate, so valueSources exists
 * before any source is added.
 */
package com.dalvelia.sr;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.sr.builder.template.Template;
import com.dalvelia.sr.builder.template.TemplateFactory;
import com.dalvelia.sr.builder.values.ValueSources;
import com.dalvelia.sr.tree.Node;

import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

public class SRBuilder {
	protected SRTree report;
	protected Template template;
	protected ValueSources valueSources;
	
	public SRBuilder() {
		// The no-argument constructor loads this fixed template id but builds no report, so report
		// stays null until setBaseReport supplies one.
		String templateId = "TID BRAINCON";
		setTemplate(templateId);
	}
	
	public SRBuilder(IStudy sty, String templateId) {
		report = new SRTree(createDefault(sty));
		setTemplate(templateId);
	}
	
	/**
	 * The new instance gets the SOP class, a fresh SOP instance UID, the modality, and the study
	 * date and patient name copied from the study. The first instance DataBuilder returns is used.
	 */
	protected IInstance createDefault(IStudy sty) {
		DicomObject dcm = new BasicDicomObject();

		dcm.putString(Tag.SOPClassUID, VR.UI, UID.BasicTextSRStorage);
		dcm.putString(Tag.SOPInstanceUID,VR.UI, UIDUtils.createUID());
		dcm.putString(Tag.Modality, VR.CS, "SR");
		
		DicomObject ref = sty.getDicomObject();
		dcm.putDate(Tag.StudyDate, VR.DA, ref.getDate(Tag.StudyDate));
		dcm.putString(Tag.PatientName,  VR.PN, ref.getString(Tag.PatientName));

		List<IInstance> inst = DataBuilder.createIInstance(dcm);
		return inst.get(0);		
	}	
	
	public void setTemplate(String id) {
		if(template != null)
			template.update(report, null);
		
		template = TemplateFactory.getInstance().getTemplate(id);
		valueSources = new ValueSources(template);
		// Without a report, as after the no-argument constructor, the new template is only loaded
		// and not applied.
		if(report != null)
			template.update(report, valueSources);
	}
	
	public void setBaseReport(DicomObject dcm) {
		List<IInstance> inst = DataBuilder.createIInstance(dcm);
		report = new SRTree(inst.get(0));
		
		// Switches to this fixed template id whatever was set before. It keeps the existing
		// valueSources and rebinds it to that template, so stored values are applied to the new
		// tree.
		template = TemplateFactory.getInstance().getTemplate("TID BRAINCON");
		valueSources.setTemplate(template);
		template.update(report, valueSources);
	}
	
	public void setValueSources(ValueSource[] sources) {
		for(int i=0; i< sources.length; i++) {
			ValueSource source = sources[i];
			// A source with no concept name gets the template's default code for its cid, when one
			// exists, written straight into its scConcept field.
			if(source.getConceptName() == null) {
				String defConceptName = template.getDefaultCode(source.getCid());
				if(defConceptName != null)
					source.scConcept = defConceptName; 
			}			
			valueSources.put(source.getCid(), source);
		}
		// The template is applied once after all sources are stored, not once per source.
		template.update(report, valueSources);
	}
	
	public void setValueSource(ValueSource source) {
		if(source.getConceptName() == null) {
			String defConceptName = template.getDefaultCode(source.getCid());
			if(defConceptName != null)
				source.scConcept = defConceptName;
		}
		valueSources.put(source.getCid(), source);
		template.update(report, valueSources);
	}
	
	public void delValueSource(String key, String uid) {
		// A null result means nothing is removed; otherwise each returned node is removed through
		// the root node.
		List<Node> toDelete = valueSources.del(key, uid);
		if(toDelete == null)
			return;
		
		for(int i=0; i<toDelete.size(); i++)
			report.getRoot().removeChild(toDelete.get(i));
	}
	
	public IInstance getReport() {
		return report.getInst();
	}
	
	/**
	 * Prints the node tree first and then the full DICOM object of the report.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("SRBuilder\n");
		buf.append(report);
		buf.append("\n");
		buf.append(DcmValue.fullDicomObject(report.getDcm()));
		
		return buf.toString();
	}
}
