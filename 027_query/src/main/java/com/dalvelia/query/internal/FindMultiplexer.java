/*
 * Runs one DICOM C-FIND against one or more remote nodes and merges the matches into one list.
 * With several nodes, doFind starts one Multiplexer thread per node, and each thread calls find.
 * It then waits on the threads in node order and folds each list into the first one through merge,
 * which uses createKey to spot objects that more than one node returned. find opens an association
 * through LocalApplication, stamps each match with the node's retrieve data, and releases the
 * association before it reports any failure.
 */
package com.dalvelia.query.internal;

import com.dalvelia.data.dicom.internal.association.AssocUtils;
import com.dalvelia.query.internal.coercer.DataCoercer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.TransferCapability;

public class FindMultiplexer
{
	public List<DicomObject> doFind(DicomObject keys, List<DataNode> nodes, int limit) throws Exception
	{
		// A single node is queried on the calling thread, with no worker thread and no merge.
		if (nodes.size() == 1)
			return find(keys, nodes.get(0), limit);
		
		// Resolves the shared calling AE title once here, so the worker threads find it already
		// set.
		LocalApplication.init();
		
		List<Multiplexer> muxs = new ArrayList<>(nodes.size());
		// Every thread is started before any is awaited, so the node queries run in parallel, and
		// each gets the full limit.
		for (int m = 0; m < nodes.size(); ++m)
		{
			Multiplexer mux = new Multiplexer(keys, nodes.get(m), limit);
			mux.start();
			muxs.add(mux);
		}
		
		
		List<DicomObject> results = null;
		Map<String, DicomObject> duplicates = new HashMap<>();
		for (int m = 0; m < muxs.size(); ++m)
		{
			List<DicomObject> result = muxs.get(m).waitForResult();
			// A null result with a recorded error means that node's find threw, and the later
			// nodes are not awaited.
			if (result == null && muxs.get(m).getError() != null)
				throw muxs.get(m).getError(); // single side error stops query!
			
			results = merge(results, result, duplicates);
		}
		
		return results;
	}
	
	/**
	 * The first list becomes the accumulator and is appended to, and duplicates maps each key to
	 * the object kept in the merged list.
	 */
	protected List<DicomObject> merge(List<DicomObject> results, List<DicomObject> result, Map<String, DicomObject> duplicates)
	{
		if (results == null)
		{
			for (int i = 0; i < result.size(); ++i)
				duplicates.put(createKey(result.get(i)), result.get(i));
				
			results = result;
		}
		else
			for (int i = 0; i < result.size(); ++i)
			{
				DicomObject r = result.get(i);
				String key = createKey(r);
				DicomObject d = duplicates.get(key);
				
				if (d == null)
				{
					duplicates.put(key, r);
					results.add(r);
				}
				else
				{
					// (0040,E011) retrieve location: collect all nodes holding the object
					String retrLoc = d.getString(Tag.RetrieveLocationUID);
					// For example, if NodeA and NodeB both return the same instance, the copy from
					// NodeA is kept and its location becomes "NodeA,NodeB".
					retrLoc += "," + r.getString(Tag.RetrieveLocationUID);
					d.putString(Tag.RetrieveLocationUID, VR.UI, retrLoc);
				}
			}
		
		return results;
	}

	/**
	 * Each UID is added only when the level above it is present, so patient "P1" with study "1.2"
	 * and no series gives the key "P1_1.2".
	 */
	protected String createKey(DicomObject dcm)
	{
		StringBuilder buf = new StringBuilder();
		
		String patUid = dcm.getString(Tag.PatientID);
		if (patUid != null)
			buf.append(patUid);

		String styUid = dcm.getString(Tag.StudyInstanceUID);
		if (styUid != null)
		{
			buf.append("_").append(styUid);

			String serUid = dcm.getString(Tag.SeriesInstanceUID);
			if (serUid != null)
			{
				buf.append("_").append(serUid);

				String insUid = dcm.getString(Tag.SOPInstanceUID);
				if (insUid != null)
					buf.append("_").append(insUid);
			}
		}

		return buf.toString();
	}
	
	
	/**
	 * Worker for one node: run stores either the match list or the exception, then wakes any
	 * thread blocked in waitForResult.
	 */
	protected class Multiplexer extends Thread
	{
		protected DicomObject keys;
		protected DataNode node;
		protected int limit;
		
		protected List<DicomObject> result;
		protected Exception error;
		
		public Multiplexer(DicomObject keys, DataNode node, int limit)
		{
			this.keys = keys;
			this.node = node;
			this.limit = limit;
		}
		
		@Override
		public void run()
		{
			try
			{
				result = find(keys, node, limit);
			}
			catch(Exception th)
			{
				error = th;
			}

			synchronized(this)
			{
				notifyAll();
			}
		}
	
		/**
		 * Returns at once if the list is already set. Otherwise it rechecks both outcomes under
		 * the lock and waits for the notification from run. An interrupt is swallowed, and null is
		 * returned when the find failed.
		 */
		public List<DicomObject> waitForResult()
		{
			if (result != null)
				return result;
			
			synchronized(this)
			{
				if (result != null || error != null)
					return result;
				
				try
				{
					wait();
				}
				catch(Throwable e2) {}
			}
			return result;
		}
		
		public Exception getError()
		{
			return error;
		}
	};
	
	
	
	/**
	 * The SOP class comes from the first accepted patient-level or general find capability, and
	 * the transfer syntax is that capability's first one.
	 */
	protected List<DicomObject> find(DicomObject keys, DataNode node, int limit)
	{
		Association assoc = new LocalApplication().connect
		(
			node.getAET(),
			node.getHost(), node.getPort()
		);
		
		boolean patLevel = "PATIENT".equals(keys.getString(Tag.QueryRetrieveLevel));
		boolean imgLevel = "IMAGE".equals(keys.getString(Tag.QueryRetrieveLevel));
		
		TransferCapability tc = selectTransferCapability(assoc, patLevel ? AssocUtils.FindPresentationPatUids : AssocUtils.FindPresentationUids);
		String tsuid = selectTransferSyntax(tc);
		String qrLevel = tc.getSopClass();
		
		int priority = 0;
		List<DicomObject> qrResult = new ArrayList<DicomObject>();
		Exception failure = null;
		
		try {
			DimseRSP resp = assoc.cfind(qrLevel, priority, keys, tsuid, limit);
			while (resp.next()) 
			{
				DicomObject cmd = resp.getCommand();
				// Only pending responses carry a matching dataset.
				if (CommandUtils.isPending(cmd)) 
				{
					DicomObject dcm = resp.getDataset();
					// (0008,1190) retrieve URL and (0040,E011) retrieve location
					dcm.putString(Tag.RetrieveURL, VR.CS, node.getLoadUrl());
					// Marks where each match can be loaded from, and the node name that merge
					// later joins for duplicates.
					dcm.putString(Tag.RetrieveLocationUID, VR.UI, node.getName());
					
					if (imgLevel && node.getMetaUrl() != null)
					{
						// Reserves a private block under the creator string shown and sets its
						// first element to 1 on image-level matches from nodes with a meta URL.
						int metaTag = dcm.resolveTag(0x00970010, "DALVELIA-QUERY", true);
						dcm.putInt(metaTag, VR.US, 1);
					}
					
					
					if (node.provideDefCharset() && ! dcm.contains(Tag.SpecificCharacterSet))
						dcm.putString(Tag.SpecificCharacterSet, VR.CS, node.getCharset());
					
					DataCoercer.getInstance().coerceDcmObject(dcm);
					qrResult.add(dcm);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// The failure is kept rather than thrown, so the association is released first.
			failure = e;
		}
		
		try {
			assoc.release(false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (failure != null)
			throw new CFindException("Error querying " + node.getAET() + " on " + node.getHost() + ":" + node.getPort() + "  " + failure.toString());
		return qrResult;
	}
	
	/**
	 * Returns the capability for the first UID in list order that the association accepted, or
	 * null if none was accepted.
	 */
	protected TransferCapability selectTransferCapability(Association assoc, String[] uids)
	{
		for (int i = 0; i < uids.length; ++i)
		{
			TransferCapability tc = assoc.getTransferCapabilityAsSCU(uids[i]);
			if (tc != null)
			{
				return tc;
			}
		}
		
		return null;
	}

	
	protected String selectTransferSyntax(TransferCapability tc)
	{
		String[] tsuids = tc.getTransferSyntax();
		return tsuids[0];
	}
}
