/*
 * Wraps one DICOM structured-report content item (a DicomObject) as a node in a tree that every
 * node reads and edits in place. Children are built lazily: the first child access runs resolve(),
 * which turns each Content Sequence item into a typed subclass through create(), chosen by Value
 * Type, and gives it this node's root, a parent link and depth + 1. addChild and removeChild
 * change the Java child list and the DICOM Content Sequence together, so the two stay in the same
 * order. Ids and index paths are worked out by walking parent links up to the root. toString
 * renders an indented text tree and lists only the attributes that a node type does not print
 * itself.
 */
package com.dalvelia.sr.tree;

import com.dalvelia.sr.Codes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class Node
{
	// Value Types
	public static final String Code = "CODE";
	public static final String Container = "CONTAINER";
	public static final String Image = "IMAGE";
	public static final String Text = "TEXT";
	public static final String Date = "DATE";
	public static final String DateTime = "DATETIME";
	public static final String Time = "TIME";
	public static final String Num = "NUM";
	public static final String Scoord = "SCOORD";
	public static final String Scoord3D = "SCOORD3D";
	public static final String Tcoord_2 = "TCOORD";
	public static final String PName = "PNAME";
	public static final String Composite = "COMPOSITE";
	public static final String Waveform = "WAVEFORM";

	// Relationship Types
	public static final String RelContains = "CONTAINS";
	public static final String RelHasProperties = "HAS PROPERTIES";
	public static final String InferredFrom = "INFERRED FROM";
	public static final String SelectedFrom = "SELECTED FROM";
	public static final String HasObsContext = "HAS OBS CONTEXT";
	public static final String HasAcqContext = "HAS ACQ CONTEXT";
	public static final String HasConceptMod = "HAS CONCEPT MOD";

	public static final String Separate = "SEPARATE";
	public static final String Continuous = "CONTINUOUS";

	/**
	 * The backing dataset; getters read it and setters write it directly, so edits show up in the
	 * DICOM object with no separate save step.
	 */
	protected DicomObject dcm;
	/**
	 * Shared by every node of one tree; resolve() passes it on unchanged to each child it creates.
	 */
	protected Root root;
	protected Node parent;
	/**
	 * Null until resolve() first runs; after that it is either the shared immutable empty list or
	 * an ArrayList in Content Sequence order.
	 */
	protected List<Node> children;
	protected ConceptName conceptName;
	/**
	 * Cached on the first getId() call and never recomputed.
	 */
	protected String id;
	/**
	 * Zero for a node that has never been resolved from or added to a parent; otherwise the
	 * parent's depth plus one.
	 */
	protected int depth;

	public Node(DicomObject dcm, Root root)
	{
		this.dcm = dcm;
		// A null root means this node is the root; the cast throws ClassCastException unless this
		// object really is a Root.
		this.root = root == null ? (Root) this : root;
	}

	public Root getRoot()
	{
		return root;
	}

	public String getType()
	{
		return dcm.getString(Tag.ValueType);
	}
	
	public DicomObject getDcm()
	{
		return dcm;
	}

	public ConceptName getConceptName()
	{
		// Built on the first call and then reused.
		if (conceptName == null) conceptName = new ConceptName(dcm);
		return conceptName;
	}

	/**
	 * Joins codes from the root down with a backslash, so a root coded A with a child coded B
	 * gives "A\B" for the child.
	 */
	public String getConceptNameCodePath()
	{
		if (parent == null) return getConceptName().getCode();
		else return parent.getConceptNameCodePath() + "\\" + getConceptName().getCode();
	}
	
	public String getConceptNameMeaningPath()
	{
		if (parent == null) return getConceptName().getMeaning();
		else return parent.getConceptNameMeaningPath() + "\\" + getConceptName().getMeaning();
	}
	
	public String getConceptNameSchemaAndCodePath()
	{
		// Each level gives "schema^code", so a root S^A with a child S^B gives "S^A\S^B" for the
		// child.
		if (parent == null) return getConceptName().getSchema() + "^" + getConceptName().getCode();
		else return parent.getConceptNameSchemaAndCodePath() + "\\" +
				getConceptName().getSchema() + "^" + getConceptName().getCode();
	}

	public String getRelationshipType()
	{
		return dcm.getString(Tag.RelationshipType);
	}

	public String getContinuity()
	{
		return dcm.getString(Tag.ContinuityOfContent);
	}

	public List<Node> children()
	{
		// The returned list is the internal one; when there are no children it is the immutable
		// empty list, and adding to it throws UnsupportedOperationException.
		resolve();
		return children;
	}

	public int getChildrenSize()
	{
		resolve();
		return children.size();
	}

	public Iterator<Node> getChildren()
	{
		resolve();
		return new NodeIterator(children, null);
	}

	public Node getChild(int index)
	{
		resolve();
		return children.get(index);
	}

	@SuppressWarnings("unchecked")
	public <T extends Node> T getChild(String code)
	{
		resolve();
		for (int i = 0; i < children.size(); i++)
		{
			Node child = children.get(i);
			// Matches on code only and ignores the coding scheme; the first match in child order
			// wins.
			if (code.equals(child.getConceptName().getCode()))
			{
				// A by-reference child is replaced by the node it points to, so the result can sit
				// elsewhere in the tree.
				if (child instanceof Reference) child = ((Reference) child).getRef();
				// Unchecked cast: a wrong T shows up as ClassCastException at the caller's
				// assignment, not here.
				return (T) child;
			}
		}
		// Null when no child has the code.
		return null;
	}

	public <T extends Node> T getChild(Codes.Code code)
	{
		return getChild(code.S, code.C);
	}

	@SuppressWarnings("unchecked")
	public <T extends Node> T getChild(String schema, String code)
	{
		resolve();
		for (int i = 0; i < children.size(); i++)
		{
			Node child = children.get(i);
			// Both the scheme and the code must be equal; a child with a null code never matches,
			// while a null argument throws NullPointerException.
			if (code.equals(child.getConceptName().getCode()) && schema.equals(child.getConceptName().getSchema()))
			{
				if (child instanceof Reference) child = ((Reference) child).getRef();
				return (T) child;
			}
		}
		return null;
	}
	
	public Node[] getChilds(Codes.Code code)
	{
		return getChilds(code.S, code.C);
	}
	
	public Node[] getChilds(String schema, String code)
	{
		resolve();
		ArrayList<Node> childs = new ArrayList<Node>();
		for (int i = 0; i < children.size(); i++)
		{
			Node child = children.get(i);
			if (code.equals(child.getConceptName().getCode()) && schema.equals(child.getConceptName().getSchema()))
			{
				if (child instanceof Reference) child = ((Reference) child).getRef();
				childs.add(child);
			}
		}
		// Empty array when nothing matches; references are resolved to their targets, as in
		// getChild.
		return childs.toArray(new Node[childs.size()]);
	}

	public Iterator<Node> getChildren(String code)
	{
		resolve();
		return new NodeIterator(children, code);
	}

	public Node getParent()
	{
		return parent;
	}

	public String getId()
	{
		if (id == null)
		{
			// The parentless node is "0"; every other id is the parent's id plus this node's
			// zero-based position, so the third child of the root is "0.2".
			if (parent == null) id = "0";
			else
			{
				List<Node> siblings = parent.children();
				id = parent.getId() + "." + siblings.indexOf(this);
			}
		}
		return id;
	}

	/**
	 * Appends the index path from the root node to this node
	 * 
	 * @param idxs Current path
	 */
	protected void getPath(List<Integer> idxs)
	{
		if (parent == null)
		{
			// The root adds 1 for itself, so the path is one-based and starts at the root.
			idxs.add(1);
		}
		else
		{
			parent.getPath(idxs);
			// Parent indices go in first, so the list runs from the root down; the second child of
			// the root's first child gives [1, 1, 2].
			idxs.add(parent.children().indexOf(this) + 1);
		}
	}

	/**
	 * Returns the index path from the root node to this node
	 * 
	 * @return The index path
	 */
	public int[] getPath()
	{
		List<Integer> idxs = new ArrayList<Integer>();
		getPath(idxs);
		int[] ret = new int[idxs.size()];
		for (int i = 0; i < idxs.size(); i++)
			ret[i] = idxs.get(i);
		return ret;
	}

	public int getDepth()
	{
		return depth;
	}

	/**
	 * Runs only once per node, because children is non-null afterwards; later edits to the Content
	 * Sequence made outside addChild and removeChild are not picked up.
	 */
	private void resolve()
	{
		// Are children already resolved?
		if (children != null) return;

		DicomElement contSeq = dcm.get(Tag.ContentSequence);
		// Are there no children?
		if (contSeq == null || contSeq.isEmpty())
		{
			// This is the same shared instance as Collections.EMPTY_LIST, which the identity
			// checks in addChild and removeChild depend on.
			children = Collections.emptyList();
			return;
		}

		children = new ArrayList<Node>(contSeq.countItems());
		for (int i = 0; i < contSeq.countItems(); i++)
		{
			DicomObject contObj = contSeq.getDicomObject(i);
			// Each child shares this node's root, not a root of its own.
			Node child = create(contObj, root);
			child.setDepth(depth + 1);
			child.setParent(this);
			children.add(child);
		}
	}

	public static Node create(DicomObject obj, Root root)
	{
		// In the branches below, the name inside equals(...) is the String constant, while the
		// name after new is the subclass with the same name.
		String valueType = obj.getString(Tag.ValueType);
		if (valueType == null)
		{
			// An item with no Value Type but with a referenced item identifier becomes a
			// Reference; any other untyped or unknown type becomes a plain Node.
			if (obj.contains(Tag.ReferencedContentItemIdentifier)) return new Reference(obj, root);
			else return new Node(obj, root);
		}
		else if (valueType.equals(Code)) return new Code(obj, root);
		else if (valueType.equals(Container)) return new Container(obj, root);
		else if (valueType.equals(Image)) return new Image(obj, root);
		else if (valueType.equals(Text)) return new Text(obj, root);
		else if (valueType.equals(Date)) return new Date(obj, root);
		else if (valueType.equals(DateTime)) return new DateTime(obj, root);
		else if (valueType.equals(Time)) return new Time(obj, root);
		else if (valueType.equals(Num)) return new Num(obj, root);
		else if (valueType.equals(Scoord)) return new Scoord(obj, root);
		else if (valueType.equals(Scoord3D)) return new Scoord3D(obj, root);
		else if (valueType.equals(Tcoord_2)) return new Tcoord(obj, root);
		else if (valueType.equals(PName)) return new PName(obj, root);
		else if (valueType.equals(Composite)) return new Composite(obj, root);
		else if (valueType.equals(Waveform)) return new Waveform(obj, root);

		// Default
		else return new Node(obj, root);
	}

	public void setConceptName(Coding cd)
	{
		setConceptName(cd.schema, cd.code, cd.meaning);
	}

	public void setConceptName(String schema, String code, String meaning)
	{
		DicomElement cnSeq = dcm.get(Tag.ConceptNameCodeSequence);
		// Creates the Concept Name Code Sequence and its first item only when they are missing;
		// only that first item is ever written.
		if (cnSeq == null) cnSeq = dcm.putSequence(Tag.ConceptNameCodeSequence);

		DicomObject cnObj = cnSeq.getDicomObject();
		if (cnObj == null) cnObj = cnSeq.addDicomObject(new BasicDicomObject());

		String s = cnObj.getString(Tag.CodingSchemeDesignator);
		// Each attribute is written only when it is absent or differs from the new value.
		if (s == null || !s.equals(schema)) cnObj.putString(Tag.CodingSchemeDesignator, VR.SH, schema);

		String c = cnObj.getString(Tag.CodeValue);
		if (c == null || !c.equals(code)) cnObj.putString(Tag.CodeValue, VR.SH, code);

		String m = cnObj.getString(Tag.CodeMeaning);
		if (m == null || !m.equals(meaning)) cnObj.putString(Tag.CodeMeaning, VR.LO, meaning);
	}

	public void addChild(Node node)
	{
		// Depth and parent are set before the node joins any list.
		node.setDepth(depth + 1);
		node.setParent(this);

		// resolve() must run before node.dcm goes into the Content Sequence; otherwise the first
		// resolve would parse that item again and add a second wrapper for the same dataset.
		resolve();
		// Swaps the shared immutable empty list for a mutable one.
		if (children == null || children == Collections.EMPTY_LIST) children = new ArrayList<Node>();
		children.add(node);

		DicomElement contSeq = dcm.get(Tag.ContentSequence);
		if (contSeq == null) contSeq = dcm.putSequence(Tag.ContentSequence);
		contSeq.addDicomObject(node.dcm);

		// Called last, when the node is already in both the child list and the dataset.
		node.onAdded();
	}

	public void addChild(int idx, Node node)
	{
		node.setDepth(depth + 1);
		node.setParent(this);

		resolve();
		if (children == null || children == Collections.EMPTY_LIST) children = new ArrayList<Node>();
		// The same index is used for the list and the sequence; an index above the size throws
		// here, before the dataset changes, but after depth and parent have been set.
		children.add(idx, node);

		DicomElement contSeq = dcm.get(Tag.ContentSequence);
		if (contSeq == null) contSeq = dcm.putSequence(Tag.ContentSequence);
		contSeq.addDicomObject(idx, node.dcm);

		node.onAdded();
	}

	/**
	 * Hook for subclasses that does nothing here.
	 */
	protected void onAdded()
	{
	}
	
	public boolean removeChild(Node child)
	{
		// Does not call resolve(), so only subtrees already resolved are searched.
		if (children == null || children == Collections.EMPTY_LIST) return false;
		
		for (int c=0; c<children.size(); c++)
		{
			if (child == children.get(c))
			{
				DicomElement ele = dcm.get(Tag.ContentSequence);
				if (ele == null) return true;
				
				ele.removeDicomObject(child.dcm);
				// The item leaves the dataset first and then the list; the removed node keeps its
				// depth and cached id.
				children.remove(child);
				
				child.setParent(null);
				
				return true;
			}
			else if (children.get(c).removeChild(child)) return true;
		}
		
		return false;
	}

	public void setRelationshipType(String rel)
	{
		dcm.putString(Tag.RelationshipType, VR.CS, rel);
	}

	protected void setParent(Node parent)
	{
		this.parent = parent;
	}

	protected void setDepth(int depth)
	{
		this.depth = depth;
	}

	/**
	 * Attributes that rendering shows in its own format or that form the tree structure; they are
	 * left out of the raw attribute dump.
	 */
	protected static int[] nodeTags = 
    {
    	Tag.ConceptNameCodeSequence,
    	Tag.ContentSequence,
    	Tag.RelationshipType,
    	Tag.ContinuityOfContent,
    	Tag.ObservationDateTime
    };

	/**
	 * Subclasses add their own tags in front of these.
	 */
	protected int[] handledTags()
	{
		return nodeTags;
	}

    @Override
    public String toString()
    {
    	return toString("", true);
    }
    
	public String toStringChildren(String pre, boolean rek)
	{
		StringBuilder buf = new StringBuilder();
		resolve();
		List<Node> cs = children;
		for (int i = 0; i < cs.size(); i++)
		{
			// Last child?
			String sub = i == cs.size() - 1 ?
					// Replace last '|' to blank
					replaceLast(pre, '|', ' ') :
					// Not last child, use prefix for all childs
					pre;
			buf.append(cs.get(i).toString(sub, rek));
		}
		return buf.toString();
	}
	
	private String replaceLast(String str, char r, char n)
	{
		int pos = str.lastIndexOf(r);
		// A prefix with no '|' is returned unchanged.
		if (pos < 0) return str;
		
		return str.substring(0, pos) + n + str.substring(pos + 1);
	}

	public String toString(String pre, boolean rek)
    {
		// Every line of the leftover-attribute dump is indented by pre; this base form ignores rek
		// and never prints children.
		String s = dcm.exclude(handledTags()).toString();
		s = s.replace(System.lineSeparator(), System.lineSeparator() + pre);
		
		StringBuilder buf = new StringBuilder();
		buf.append(pre);
		{
			buf.append("NODE (");
			buf.append(getConceptName());
			buf.append(")\n");
			buf.append(pre);
			buf.append(s);
		}
		return buf.toString();
	}
		
	protected String toString(String pre, String type, String content, boolean rek)
    {
		String s = dcm.exclude(handledTags()).toString();
		s = s.replace(System.lineSeparator(), System.lineSeparator() + pre);
		
		StringBuilder buf = new StringBuilder();
		buf.append(pre);
		{
			// Adds the relationship tag only in recursive mode, e.g. "--CO-- NUM (name) [S c] ->
			// 5.0 mm".
			if (rek) buf.append("--" + shortRelType() + "-- ");
			buf.append(type);
			buf.append(" (");
			buf.append(getConceptName());
			buf.append(")");
			if (getConceptName().getCode() != null)
			{
				buf.append(" [");
				buf.append(getConceptName().getSchema() + " " + getConceptName().getCode());
				buf.append("]");
			}
			buf.append(" -> ");
			buf.append(content);
			
			java.util.Date d = dcm.getDate(Tag.ObservationDateTime);
			if (d != null)
			{
				buf.append(" <");
				buf.append(new SimpleDateFormat("HH:mm dd.MM.yyyy").format(d));
				buf.append(">");
			}
			if (getContinuity() != null)
			{
				buf.append("\n");
				buf.append("~~" + getContinuity() + "~~");
			}
			
			if (rek)
			{
				if (!s.isEmpty())
				{
					buf.append("\n");
					// Children and leftover attributes are indented by six more spaces plus a '|'
					// that toStringChildren later blanks for the last child.
					buf.append(pre + "      |");
					buf.append(s);
				}
				buf.append("\n");
				buf.append(toStringChildren(pre + "      |", rek));
			}
		}
		return buf.toString();
	}
	
	protected String shortRelType()
	{
		String relType = getRelationshipType();
		// "NU" means the relationship type is missing and "UN" means it is an unrecognised value.
		if (relType == null) return "NU";
		if (relType.equals(RelContains)) return "CO";
		if (relType.equals(RelHasProperties)) return "PR";
		if (relType.equals(InferredFrom)) return "IN";
		if (relType.equals(SelectedFrom)) return "SE";
		if (relType.equals(HasObsContext)) return "OB";
		if (relType.equals(HasAcqContext)) return "AQ";
		if (relType.equals(HasConceptMod)) return "MO";
		return "UN";
	}
}
