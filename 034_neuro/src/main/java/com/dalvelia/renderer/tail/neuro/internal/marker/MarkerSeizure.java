/*
 * Stores a seizure marker with explicit time as JSON keyed c (comment), t (array of type numbers)
 * and an optional d flag, and converts it to and from an SR container. A marker is made either by
 * create, which passes begin, end, comment and types through the JSON constructor, or from an SR
 * node; both paths leave the same short keys. fillSR writes the comment and a types container, and
 * adds a deleted property only when d is present.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.Codes;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Text;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Seizure marker with a comment, a list of seizure types and a deleted flag.
 * 
 */

public class MarkerSeizure extends MarkerExplicitTime
{
	
	public static final Coding CodingContainer = new Coding("VA", "100003", "Seizures");
	public static final Coding ConceptName = new Coding("VA", "100300", "Seizure");
	/**
	 * The array position is the type number stored in t, as the trailing comments show.
	 */
	public static final Coding Types[] = new Coding[]
	{
		new Coding("VA", "100320", "Rhythmic"), // 0
		new Coding("VA", "100321", "Rhythmic Plus"), // 1
		new Coding("VA", "100322", "Tachycardia"), // 2
		new Coding("VA", "100323", "Tonic"), // 3
		new Coding("VA", "100324", "Generalised tonic-clonic"), // 4
		new Coding("VA", "100325", "Tonic or atonic"), // 5
		new Coding("VA", "100326", "Absence"), // 6
		new Coding("VA", "100327", "Myoclonic"), // 7
		new Coding("VA", "100328", "Focal"), // 8
		new Coding("VA", "100329", 
			"Prolonged or repeated seizures and convulsive status epilepticus in the community"), // 9
		new Coding("VA", "100330", "Convulsive status epilepticus in hospital"), // 10
		new Coding("VA", "100331", "Refractory convulsive status epilepticus") // 11
	};
	
	/**
	 * The id -1 is passed to createId; e.g. create(0, 5000, "x", 3, 8) stores types [3, 8].
	 */
	public static final MarkerSeizure create(long begin, long end, String comment, int ... types)
	{
		JSONObject json = new JSONObject();
		json.put("b", begin);
		json.put("e", end);
		// the constructor converts these keys into "c" and "t"
		json.put("Comment", comment);
		json.put("Type", types);
			
		return new MarkerSeizure(-1, json);
	}
	
	public MarkerSeizure(int id, JSONObject content)
	{
		super(createId('1', id), content);
		addIdToContent();
		
		JSONArray t = new JSONArray();
		
		// Type is an int[] when built by create and otherwise must be an Integer; a single value
		// becomes a one-element array.
		Object tObj = content.get("Type");
		if (tObj instanceof int[])
		{
			int[] types = (int[])tObj;
			for (int i = 0; i < types.length; i++)
			{
				t.put(types[i]);
			}
		}
		else
		{
			t.put(((Integer)tObj).intValue());
		}
		content.put("t", t);

		// getString throws if Comment is missing.
		content.put("c", content.getString("Comment"));
		
		content.remove("Type");
		content.remove("Comment");
	}
	
	// read from SR constructor
	public MarkerSeizure(int id, Container node)
	{
		super(createId('1', id), node);
		addIdToContent();
		
		String comment = "";

		// A missing comment node leaves an empty comment, whereas the types container must be
		// present.
		Text commentNode = (Text)node.getChild(FieldComment.getCodingValue().code);
		if (commentNode != null)
		{
			comment = commentNode.getText();
		}
		content.put("c", comment);
		
		Container types = (Container)node.getChild(FieldTypes.getCodingValue().code);		
		JSONArray t = new JSONArray();
		for (int i = 0; i < types.getChildrenSize(); i++)
		{
			Code type = (Code)types.getChild(i);
			String code = type.getCode();
			// Each coded type is turned back into its position in Types.
			t.put(indexOf(Types, code));
			
		}
		content.put("t", t);
	}
	
	public String getComment()
	{
		return content.getString("c");
	}
	public void setComment(String comment)
	{
		content.put("c", comment);
	}
	public int getTypeCount()
	{
		return content.getJSONArray("t").length();
	}
	public int getType(int index)
	{
		return content.getJSONArray("t").getInt(index);
	}
	public boolean isDeleted()
	{
		// Only the presence of d matters; its value is never read.
		return content.has("d");
	}
	public void toggleDeleted()
	{
		if (content.has("d"))
			content.remove("d");
		else
			content.put("d", true);
	}
	
	@Override
	public Node fillSR(Root root, Container parent)
	{
		Node container = super.fillSR(root, parent);
		container.setConceptName(ConceptName);

		// comment
		String comment = "";
		// The comment node is always written, and it is empty when c is absent.
		if (content.has("c"))
			comment = content.getString("c");		
		Text commentNode = new Text(root);
		commentNode.setConceptName(FieldComment.getCodingValue());
		commentNode.setRelationshipType("CONTAINS");
		commentNode.setText(comment);
		container.addChild(commentNode);
		
		// types
		Container types = new Container(root);
		types.setConceptName(FieldTypes.getCodingValue());
		types.setRelationshipType("CONTAINS");
		container.addChild(types);
		
		JSONArray t = content.getJSONArray("t");
		for (int i = 0; i < t.length(); i++)
		{
			Code type = new Code(root);
			type.setConceptName(FieldType.getCodingValue());
			// Each stored number indexes Types directly, so a value outside 0 to 11 throws.
			type.setCode(Types[t.getInt(i)]);
			
			type.setRelationshipType("CONTAINS");
			
			types.addChild(type);
		}
		
		// deleted
		if (isDeleted())
		{
			Code deletedNode = new Code(root);
			deletedNode.setConceptName(MeaningFactory.getInstance().getCoding(Codes.VA.Deleted.F));
			deletedNode.setRelationshipType("HAS PROPERTIES");
			container.addChild(deletedNode);
		}
		
		return container;
	}
	
}
