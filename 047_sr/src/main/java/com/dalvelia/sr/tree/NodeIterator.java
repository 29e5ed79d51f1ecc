package com.dalvelia.sr.tree;

import java.util.Iterator;
import java.util.List;

/**
 * Walks a child list, optionally keeping only nodes whose concept code equals the filter. It is
 * read-only and does not resolve references.
 */
public class NodeIterator implements Iterator<Node>
{
	protected List<Node> nodes;
	protected String code;
	protected int idx = -1;

	public NodeIterator(List<Node> nodes, String code)
	{
		this.nodes = nodes;
		this.code = code;
		// Moves the position to the first match so that hasNext is right before the first next
		// call.
		move();
	}

	protected void move()
	{
		if (nodes == null) return;

		// Move to next
		idx++;

		// No filter, everything is fine
		if (code == null) return;

		// Go to next which is equal code
		while (idx < nodes.size() && !code.equals(nodes.get(idx).getConceptName().getCode()))
			idx++;
	}

	@Override
	public boolean hasNext()
	{
		if (nodes != null && idx < nodes.size()) return true;
		return false;
	}

	/**
	 * Calling this when hasNext is false throws an index exception and not NoSuchElementException.
	 */
	@Override
	public Node next()
	{
		// Get current item
		Node n = nodes.get(idx);
		
		// Move to next
		move();
		return n;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
