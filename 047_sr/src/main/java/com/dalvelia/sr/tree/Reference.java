/*
 * Handles a by-reference content item that points to another node of the same tree through the
 * Referenced Content Item Identifier, a list of one-based indices from the root in the form
 * getPath() produces. getRef() follows that list from the shared root. The text and refType fields
 * live only on this Java object and are not written to the dataset.
 */
package com.dalvelia.sr.tree;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class Reference extends Node
{
	public enum ReferenceType {
		Default,
		FootNode
	};

	private String text;
	private ReferenceType refType = ReferenceType.Default;
	protected static int[] hanTags;
	
	public Reference(DicomObject dcm, Root root)
	{
		super(dcm, root);
	}

	public Reference(Root root)
	{
		super(new BasicDicomObject(), root);
	}

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

	public ReferenceType getRefType() {
		return refType;
	}
	
	public void setRefType(ReferenceType refType) {
		this.refType = refType;
	}
	
	public Node getRef()
	{
		int[] refs = dcm.getInts(Tag.ReferencedContentItemIdentifier);
		Node n = root;
		// Starts at 1 because the first entry stands for the root itself; [1, 2, 3] leads to the
		// root's second child, then that node's third child.
		for (int i = 1; i < refs.length; i++)
		{
			n = n.children().get(refs[i] - 1);
		}
		return n;
	}
	
	public int[] getRefIdxs()
	{
		return dcm.getInts(Tag.ReferencedContentItemIdentifier);
	}
	
	public void setRef(int[] refs)
	{
		dcm.putInts(Tag.ReferencedContentItemIdentifier, VR.UL, refs);
	}
	
	public void setRef(Node node)
	{
		// Stores the path as it is at call time, so a later insert before the target makes the
		// reference point at a different node.
		setRef(node.getPath());
	}

	@Override
	protected int[] handledTags()
	{
		if (hanTags == null)
		{
			int[] hTags =
			{
				Tag.ValueType,
				Tag.ReferencedContentItemIdentifier
			};

			int[] pTags = super.handledTags();
			hanTags = new int[pTags.length + hTags.length];
			System.arraycopy(hTags, 0, hanTags, 0, hTags.length);
			System.arraycopy(pTags, 0, hanTags, hTags.length, pTags.length);
		}
		return hanTags;
	}
	
	@Override
	public String toString(String pre, boolean rek)
	{
		// Shows the raw index list and then the target rendered non-recursively without a prefix.
		return toString(pre, "REF", SRUtils.format(getRefIdxs()) + " -> " + getRef().toString("", false), rek);
	}
}
