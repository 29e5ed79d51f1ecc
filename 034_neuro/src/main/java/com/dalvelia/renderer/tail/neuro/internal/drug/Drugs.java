/*
 * Keeps an ordered list of Drug entries with an editable flag and a display counter. It reads them
 * from and writes them to a report tree, under a Drugs container with a given or suggested list
 * beneath it, and also to JSON. When reading the tree, an entry whose scheme and code match an
 * existing one replaces it in place instead of being appended. The SR readers and fromJson clear
 * the list first, while fromIctResult merges into whatever is already held.
 */
package com.dalvelia.renderer.tail.neuro.internal.drug;

import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;

import java.util.ArrayList;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class Drugs
{
	private static final MeaningFactory fac = MeaningFactory.getInstance();
	
	private boolean editable = true;
	/**
	 * Starts at -1, so the first triggerDisplay makes it 0. It is only exported, as "dt" in
	 * toJson, and fromJson does not read it back.
	 */
	private int displayTicket = -1;
	private ArrayList<Drug> drugs = new ArrayList<Drug>();

	public void createDefaults()
	{
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public void triggerDisplay()
	{
		displayTicket++;
	}

	/**
	 * Builds the drug coding directly but looks the unit up in the factory by "scheme^code"; for
	 * example "U" and "mg" become "U^mg".
	 */
	public Drug add(String drugScheme, String drugCode, String drugMeaning, String unitScheme, String unitCode, double dosage)
	{
		Coding drugCoding = new Coding(drugScheme, drugCode, drugMeaning);
		Coding unitCoding = fac.getCoding(unitScheme + '^' + unitCode);
		Drug drug = new Drug(drugCoding, unitCoding, dosage);
		add(drug);
		return drug;
	}
	
	public void add(Drug drug)
	{
		drugs.add(drug);
	}
	
	/**
	 * Clears the list first, so the result replaces earlier content. It returns false, with the
	 * list left empty, when either container level is missing.
	 */
	public boolean fromSrAsDrugsGiven(Root root)
	{
		drugs.clear();
		createDefaults();
		return fromSr(root, Codes.VA.DrugsGiven);
	}
	
	public boolean fromSrAsDrugsSuggested(Root root)
	{
		drugs.clear();
		return fromSr(root, Codes.VA.DrugsSuggested);
	}
	
	/**
	 * Walks two levels: the Drugs container under root, then the given or suggested list inside
	 * it.
	 */
	private boolean fromSr(Root root, Codes.Code code)
	{
		Container drugsContainer = (Container)(root.getChild(Codes.VA.Drugs));
		if (drugsContainer == null)
			return false;
		
		Container drugsListContainer = (Container)drugsContainer.getChild(code);
		if (drugsListContainer == null)
			return false;
		
		return fromSrDrugsListContainer(drugsListContainer);
	}
	
	/**
	 * For children A, B, A' with the same scheme and code for A and A', the list ends as [A', B].
	 * It returns true even when there are no Drug children.
	 */
	private boolean fromSrDrugsListContainer(Container drugsListContainer)
	{
		Node[] drugNodes = drugsListContainer.getChilds(Codes.VA.Drug);
		for (int i = 0; i < drugNodes.length; i++)
		{
			Drug drug = new Drug((Container)drugNodes[i]);
        	int existingInd = indexOfDrug(drug);
        	if (existingInd == -1)
        		drugs.add(drug);
        	else
        		drugs.set(existingInd, drug);
		}
		return true;
	}
	
	public void toSrAsDrugsGiven(Root root) {
		toSr(root, Codes.VA.DrugsGiven);
	}
	
	public void toSrAsDrugsSuggested(Root root) {
		toSr(root, Codes.VA.DrugsSuggested);
	}
	
	/**
	 * Reuses an existing Drugs container but always adds a new list container, so calling this
	 * twice writes two lists of the same kind.
	 */
	private void toSr(Root root, Codes.Code code)
	{
		Container drugsContainer = (Container)(root.getChild(Codes.VA.Drugs));
		if (drugsContainer == null)
		{
			drugsContainer = new Container(root);
			root.addChild(drugsContainer);
			drugsContainer.setRelationshipType("CONTAINS");
			drugsContainer.setConceptName(fac.getCoding(Codes.VA.Drugs.F));
		}
		
		Container drugsListContainer = new Container(root);
		drugsContainer.addChild(drugsListContainer);
		drugsListContainer.setRelationshipType("CONTAINS");
		drugsListContainer.setConceptName(fac.getCoding(code.F));

		for (int i = 0; i < drugs.size(); i++)
			drugs.get(i).toSr(root, drugsListContainer);
	}

	/**
	 * "e" and "drugs" are required keys. Entries are appended without the duplicate check used for
	 * the report tree.
	 */
	public void fromJson(JSONObject json)
	{
		drugs.clear();
		editable = json.getBoolean("e");
		JSONArray jsonDrugs = json.getJSONArray("drugs");
		for (int i = 0; i < jsonDrugs.length(); i++)
		{
			Drug drug = new Drug(jsonDrugs.getJSONObject(i));
			drugs.add(drug);
		}
	}
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json.put("e", editable);
		json.put("dt", displayTicket);
		JSONArray jsonDrugs = new JSONArray();
		json.put("drugs", jsonDrugs);
		for (int i = 0; i < drugs.size(); i++)
		{
			jsonDrugs.put(drugs.get(i).toJson());
		}
		return json;
	}
	
	/**
	 * Converts the JSON to a DICOM object, wraps it as a Root and reads Drug children straight
	 * from that root. The list is not cleared, so matches overwrite existing entries and new ones
	 * are appended.
	 */
	public void fromIctResult(JSONObject json)
	{
		DicomObject dcm = DcmUtils.toDcm(json);
		Root root = new Root(dcm);
		fromSrDrugsListContainer(root);
	}

	/**
	 * Linear scan that returns the first matching position, or -1 when none match.
	 */
	private int indexOfDrug(Drug drug)
	{
		for (int i = 0; i < drugs.size(); i++)
			if (equalsDrug(drug, drugs.get(i)))
				return i;
		return -1;
	}
	
	// drugs are matched by coding scheme and code only
	private boolean equalsDrug(Drug a, Drug b)
	{
		Coding ca = a.getDrugCoding();
		Coding cb = b.getDrugCoding();
		if (ca.schema.equals(cb.schema) && ca.code.equals(cb.code))
			return true;
		return false;
	}
}
