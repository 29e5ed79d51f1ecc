/*
 * Walks a Record tree depth first, returning each record before its children. next first returns
 * the root, then delegates to a nested iterator per child. hasNext moves on to the next child once
 * the current one is exhausted, so hasNext must be called before each next. Sibling order follows
 * the HashMap's iteration order.
 */
package com.dalvelia.dicom.dicomdir;

import java.util.Collections;
import java.util.Iterator;

public class RecordIterator implements Iterator<Record>
{
	protected Record rec;
	protected Record[] children;
	
	protected int currIdx = 0;
	protected Iterator<Record> recItr;
	
	public RecordIterator(Record rec)
	{
		this.rec = rec;
		
		if (rec.children!=null && rec.children.size()>0)
			children = rec.children.values().toArray(new Record[rec.children.values().size()]);
	}

	@Override
	public boolean hasNext() 
	{
		if (recItr==null)
			return true;
		
		if (recItr.hasNext())
			return true;
		
		if (children==null)
			return false;
		
		currIdx++;
		if (currIdx>=children.length)
			return false;
		
		recItr = new RecordIterator(children[currIdx]);
		return true;
	}

	@Override
	public Record next() 
	{
		if (recItr==null)
		{
			if (children!=null)
				recItr = new RecordIterator(children[currIdx]);
			else
				recItr = Collections.emptyIterator();
			
			return rec;
		}
		
		return recItr.next();
	}

	@Override
	public void remove() 
	{
		throw new UnsupportedOperationException();
	}
}
