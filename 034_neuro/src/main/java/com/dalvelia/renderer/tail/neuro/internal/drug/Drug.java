/*
 * Represents one drug entry: a drug coding, an optional unit coding and a dosage. It converts the
 * entry to and from a structured report tree of Container, Code and Num nodes, and to and from
 * compact JSON. The dosage travels with the unit: toSr and toJson write it only when unitCoding is
 * set, and fromSr and fromJson read it only when a unit is present. In JSON, codings are joined as
 * "schema^code^meaning".
 */
package com.dalvelia.renderer.tail.neuro.internal.drug;

import com.dalvelia.sr.Codes;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import org.json.JSONObject;

public class Drug
{
	/**
	 * Shared factory that turns concept-name strings into codings for the nodes this class
	 * creates.
	 */
	private static final MeaningFactory fac = MeaningFactory.getInstance();

	private Coding drugCoding;
	private Coding unitCoding;
	private double dosage;

	public Drug(Container drugContainer)
	{
		fromSr(drugContainer);
	}
	
	public Drug(JSONObject json)
	{
		fromJson(json);
	}

	public Drug(Coding drugCoding, Coding unitCoding, double dosage)
	{
		this.drugCoding = drugCoding;
		this.unitCoding = unitCoding;
		this.dosage = dosage;
	}
	
	public Coding getDrugCoding() {
		return drugCoding;
	}
	public Coding getUnitCoding() {
		return unitCoding;
	}
	public double getDosage() {
		return dosage;
	}
	
	/**
	 * The product identifier child must exist and be a Code, otherwise the cast or getSchema
	 * fails. The dosage child is optional, and without it unitCoding and dosage keep their
	 * previous values.
	 */
	public void fromSr(Container drugContainer)
	{
		Code drugProductId = (Code)drugContainer.getChild(Codes.DCM.DrugProductIdentifier);
		drugCoding = new Coding(drugProductId.getSchema(), drugProductId.getCode(), drugProductId.getCodeMeaning());
		Num dosage = (Num)drugContainer.getChild(Codes.SCT.Dosage);
		if (dosage != null)
		{
			unitCoding = dosage.getUnitCoding();
			this.dosage = dosage.getValue();
		}
	}
	
	/**
	 * Builds a Drug container under the given container, adds the product code, and then adds the
	 * dosage number only if a unit is known.
	 */
	public void toSr(Root root, Container container)
	{
		Container drugContainer = new Container(root);
		addChild(container, drugContainer, Codes.VA.Drug.F);
		Code drugProductId = new Code(root);
		drugProductId.setCode(drugCoding);
		addChild(drugContainer, drugProductId, Codes.DCM.DrugProductIdentifier.F);
		if (unitCoding != null)
		{
			Num dosage = new Num(root);
			dosage.setValue(this.dosage);
			dosage.setUnit(unitCoding);
			addChild(drugContainer, dosage, Codes.SCT.Dosage.F);
		}
	}
	
	/**
	 * Resolves the concept string through the factory and then delegates to the Coding overload.
	 */
	private static final void addChild(Node parent, Node child, String conceptName)
	{
		addChild(parent, child, fac.getCoding(conceptName));
	}
	
	/**
	 * Attaches the child first, then marks it with the CONTAINS relationship and its concept name.
	 */
	private static final void addChild(Node parent, Node child, Coding conceptName)
	{
		parent.addChild(child);
		child.setRelationshipType("CONTAINS");
		child.setConceptName(conceptName);
	}
	
	public void fromJson(JSONObject json)
	{
		// codings are stored as "schema^code^meaning"
		String[] dc = json.getString("dc").split("\\^");
		drugCoding = new Coding(dc[0], dc[1], dc[2]);
		// optString returns an empty string when "uc" is absent, so the empty check covers a
		// missing unit, and "d" is then never read.
		String unit = json.optString("uc");
		if (unit != null && !unit.isEmpty())
		{
			String[] uc = unit.split("\\^");
			unitCoding = new Coding(uc[0], uc[1], uc[2]);
			dosage = json.getDouble("d");
		}
	}
	
	/**
	 * Example: drug "S^1^A" with unit "U^mg^milligram" and dosage 2.5 gives
	 * {"dc":"S^1^A","uc":"U^mg^milligram","d":2.5}; without a unit only "dc" is written.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json.put("dc", drugCoding.schema + "^" + drugCoding.code + "^" + drugCoding.meaning);
		if (unitCoding != null)
		{
			json.put("uc", unitCoding.schema + "^" + unitCoding.code + "^" + unitCoding.meaning);
			json.put("d", dosage);
		}
		return json;
	}
}
