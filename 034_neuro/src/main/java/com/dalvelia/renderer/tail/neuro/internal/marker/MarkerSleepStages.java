/*
 * Stores a sleep stage segment as JSON with a stage label under t. It writes the segment as an SR
 * temporal coordinate node instead of the container used by the other markers. Stage labels and SR
 * codings are linked through the Types map, which both the SR constructor and fillSR use.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Reference;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Tcoord;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MarkerSleepStages extends MarkerExplicitTime
{
	
	public static final Coding CodingContainer = MeaningFactory.getInstance().getCoding("VA^100008");
	public static final Coding ConceptName = MeaningFactory.getInstance().getCoding("VA^100800");	
	/**
	 * Keys are the labels stored under t.
	 */
	protected static Map<String, Coding> Types = new HashMap<String, Coding>();
	static
	{
		Types.put("W", MeaningFactory.getInstance().getCoding("VA^100801"));
		Types.put("N1", MeaningFactory.getInstance().getCoding("VA^100802"));
		Types.put("N2", MeaningFactory.getInstance().getCoding("VA^100803"));
		Types.put("N3", MeaningFactory.getInstance().getCoding("VA^100804"));
		Types.put("R", MeaningFactory.getInstance().getCoding("VA^100805"));
		Types.put("NR", MeaningFactory.getInstance().getCoding("VA^100806"));
	}

	public MarkerSleepStages(int id, JSONObject content)
	{
		super(createId('8', id), content);
		addIdToContent();
		
		content.put("t", content.get("Type"));
		
		content.remove("Type");
	}
	
	// read from SR constructor
	public MarkerSleepStages(int id, Tcoord node)
	{
		super(createId('8', id), node);
		addIdToContent();
		
		String code = node.getConceptName().getCode();
		content.put("t", code);
		// The raw code stays as t when no coding matches.
		for (Map.Entry<String, Coding> e : Types.entrySet())
		{
			if (e.getValue().code.equals(code))
				content.put("t", e.getKey());
		}
	}
	
	@Override
	public Node fillSR(Root root, Container parent)
	{
		Tcoord tcoord = new Tcoord(root);
		parent.addChild(tcoord);
		
		String t = content.getString("t");
		// A label not in the map gives a null concept name.
		tcoord.setConceptName(Types.get(t));
		
		tcoord.setRelationshipType("CONTAINS");
		tcoord.setType("SEGMENT");
		// Begin and end are stored in milliseconds and written in seconds, e.g. 30000 and 60000
		// become 30.0 and 60.0.
		tcoord.setData(new double[] 
		{
			(double)content.getLong("b") / 1000.0, 
			(double)content.getLong("e") / 1000.0
		});
		
		String insUid = content.optString("r");
		if (insUid == null)
			return tcoord;
		
		// The referenced instance is linked only if the root already holds a node for that UID.
		Node node = root.getReferenceable(insUid);
		if (node == null)
			return tcoord;
		
		Reference ref = new Reference(root);
		tcoord.addChild(ref);
		ref.setRelationshipType("SELECTED FROM");
		ref.setRef(node);
		
		return tcoord;
	}
	
}
