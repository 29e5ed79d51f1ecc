/*
 * Base for markers that carry their own begin and end times, in milliseconds, in a JSON object
 * under the short keys "b" and "e". The three constructors fill those keys from a JSON source,
 * from a container's time coordinate, or from a time coordinate directly. fillSR writes the keys
 * back as a time segment in seconds and adds a reference when one can be found.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Reference;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Tcoord;

import java.util.Iterator;

import org.json.JSONObject;

public abstract class MarkerExplicitTime extends Marker
{

    protected JSONObject content;


    /**
     * The passed object becomes this marker's content, so the caller's object is changed in place:
     * an input with "Begin": 1200 ends up with "b": 1200 and no "Begin".
     */
    public MarkerExplicitTime(String id, JSONObject content)
    {
        super(id);
        this.content = content;
        // store the json properties under abbreviated names
        content.put("mid", content.getInt("MarkerID"));
        content.put("b", content.getLong("Begin"));
        content.put("e", content.getLong("End"));
        // remove the long names so the values do not appear twice
        content.remove("MarkerID");
        content.remove("Begin");
        content.remove("End");
    }

    public MarkerExplicitTime(String id, Container node)
    {
        super(id);
        Tcoord tcoord = (Tcoord) node.getChild(FieldTime.getCodingValue().code);
        double[] offs = tcoord.getDataTimeOffs();
        content = new JSONObject();
        // Offsets are in seconds, so 1.25 becomes 1250 ms.
        content.put("b", offs[0]*1000);
        content.put("e", offs[1]*1000);
    }

    public MarkerExplicitTime(String id, Tcoord tcoord)
    {
        super(id);
        double[] offs = tcoord.getDataTimeOffs();
        content = new JSONObject();
        content.put("b", offs[0]*1000);
        content.put("e", offs[1]*1000);
    }


    protected void addIdToContent()
    {
        content.put("id", id);
    }

    /**
     * Merges the given keys into the existing content, overwriting any key already present and
     * keeping all others.
     */
    public void setContent(JSONObject content)
    {
        Iterator<String> keys = content.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            this.content.put(key, content.get(key));
        }
    }

    @Override
    public Object getContent()
    {
        return content;
    }

    @Override
    public long getBegin()
    {
        return content.getLong("b");
    }

    @Override
    public long getEnd()
    {
        return content.getLong("e");
    }

    public Node fillSR(Root root, Container parent)
    {
        Container container = new Container(root);
        parent.addChild(container);
        container.setRelationshipType("CONTAINS");

        Tcoord tcoord = new Tcoord(root);
        container.addChild(tcoord);
        tcoord.setConceptName(FieldTime.getCodingValue());
        tcoord.setRelationshipType("CONTAINS");
        tcoord.setType("SEGMENT");
        // Converts back to seconds, so a "b" of 2500 gives 2.5.
        tcoord.setData(new double[] { content.getLong("b")/1000.0, content.getLong("e")/1000.0 });

        String insUid = content.optString("r");
        if (insUid == null)
            return container;
        // A reference is added only when the content's "r" value names a node the root can find.
        Node node = root.getReferenceable(insUid);
        if (node == null)
            return container;

        Reference ref = new Reference(root);
        tcoord.addChild(ref);
        ref.setRelationshipType("SELECTED FROM");
        ref.setRef(node);
        return container;
    }

}
