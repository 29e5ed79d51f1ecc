/*
 * Carries pixel data into the data model and runs format-specific post-processing. handlePixelData
 * lets DataBuilder attach the pixels, then sends a background "successPixels" event for every
 * instance it reports. The two handlePostPixelData overloads act only when the first object
 * carries the KRETZ_PRIVATE private tag: they have the data handler load pixels, read post-pixel
 * data, pull an embedded byte block out of private tags, convert it with a NonDicomReader and
 * merge the result into the data root as the series' representative object. Each returns the
 * reader used for conversion, or the reader it was given when any step gives up, so callers can
 * pass it back in on the next call.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IEvent;

import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class DataLoader
{
	/**
	 * DataManager handles this same event id and removes the instance's SOP UID from its
	 * in-process map when it arrives.
	 */
	protected static final int eventSuccessPixels =
		EventManager.getEventId("successPixels");

	public static void handlePixelData(
		EventManager man, ISeries ser, DicomObject dcm,
		DicomStreamData pixelData)
	{
		List<IInstance> affectedInstances =
			DataBuilder.handlePixelData(ser, dcm, pixelData);

		// notify each affected instance that its pixels are loaded
		for (int i=0; i<affectedInstances.size(); i++)
		{
			IInstance inst = affectedInstances.get(i);

			IEvent notifyLoaded = man.createEvent(eventSuccessPixels);
			notifyLoaded.setPriority(EventPriority.Bkgnd);
			notifyLoaded.setPersistent(true);
			notifyLoaded.setPayload(inst);
			// Dots in the key become underscores, e.g. key 1.2.3 gives "data.instance.1_2_3",
			// under the "data.instance" prefix DataManager registers for.
			notifyLoaded.setDestination(null,
				"data.instance." + inst.getKey().replace('.','_'));
			notifyLoaded.sendAsync();
		}
	}

	/**
	 * Handle data specific postprocessing for already built instances.
	 */
	public static NonDicomReader handlePostPixelData(
		EventManager man, IDataHandler dataHandler, List<IInstance> dcmInsts,
		NonDicomReader ndr, DumpHandler dumpHandler)
	{
		// nothing loaded
		if (dcmInsts.isEmpty())
			return ndr;

		// simple case: modify dicomobject
		IInstance inst = dcmInsts.get(0);
		// Only the first instance decides whether post-processing runs, and only its pixel
		// container is read.
		DicomObject dcm = inst.getDicomObject();
		if (!hasPostPixelData(dcm))
			return ndr;

		// pixels not yet loaded
		if (dataHandler != null)
			dataHandler.handleLoadPixels(man, dcmInsts, dumpHandler);

		// pixels now available
		inst.getPixelContainer().readPostPixelData(inst);

		// consider embedded
		Result res = handleEmbedded(dcm, ndr);
		if (res == null) return ndr;

		// merge conv into metamodel
		List<IInstance> insts = DataBuilder.createIInstance(res.conv);
		if (insts.isEmpty()) return ndr;
		// The converted instances are appended to the caller's list, so the caller sees them
		// together with the originals.
		dcmInsts.addAll(insts);
		DataBuilder.mergeLWStudyInst(
			inst.getSeries().getStudy().getPatient().getRoot(),
			insts);

		// replace representative object
		DataBuilder.replaceRepresentativeDicomObject
			(inst.getSeries(), insts.get(0));

		// This is a newly created reader when ndr was null.
		return res.ndr;
	}

	/**
	 * Handle data specific postprocessing for raw dicom objects.
	 */
	public static NonDicomReader handlePostPixelData(
		EventManager man, IDataHandler dataHandler, IRoot dataRoot,
		List<DicomObject> dcms, NonDicomReader ndr, DumpHandler dumpHandler)
	{
		// nothing loaded
		if (dcms.isEmpty())
			return ndr;

		// simple case: attach konversion to dicomobject
		DicomObject dcm = dcms.get(0);
		if (!hasPostPixelData(dcm))
			return ndr;

		// identify instance
		IInstance inst = resolveInst(dataRoot, dcm);
		// No study, series or instance for the object's UIDs in the loading root means nothing to
		// post-process.
		if (inst == null) return ndr;

		// pixels not yet loaded
		if (dataHandler != null)
			dataHandler.handleLoadPixels(man,
				Collections.singletonList(inst), dumpHandler);

		// pixels now available
		inst.getPixelContainer().readPostPixelData(inst);

		// consider embedded
		Result res = handleEmbedded(dcm, ndr);
		if (res == null) return ndr;

		// merge conv into metamodel
		List<IInstance> insts = DataBuilder.createIInstance(res.conv);
		if (insts.isEmpty()) return ndr;
		DataBuilder.mergeLWStudyDcm(dataRoot,
			Collections.singletonList(res.conv));
		// The caller's dcms list also gains the converted object.
		dcms.add(res.conv);

		// resolve instance
		IStudy sty = dataRoot.getLoadingRoot().getStudy
			(res.conv.getString(Tag.StudyInstanceUID));
		ISeries ser = sty.getSeries
			(res.conv.getString(Tag.SeriesInstanceUID));
		// Looks up the SOP UID with suffix "#1" first and then "#0"; e.g. UID 1.2 tries "1.2#1",
		// then "1.2#0".
		IInstance ins = ser.getInstance
			(res.conv.getString(Tag.SOPInstanceUID)+"#1");
		if (ins == null)
			ins = ser.getInstance
				(res.conv.getString(Tag.SOPInstanceUID)+"#0");
		if (ins != null)
			DataBuilder.replaceRepresentativeDicomObject(ser, ins);

		return res.ndr;
	}

	/**
	 * Walks loading root, then study, then series by the object's UIDs, returning null as soon as
	 * a level is missing.
	 */
	private static IInstance resolveInst(IRoot dataRoot, DicomObject dcm)
	{
		IStudy sty = dataRoot.getLoadingRoot().getStudy
			(dcm.getString(Tag.StudyInstanceUID));
		if (sty == null) return null;
		ISeries ser = sty.getSeries
			(dcm.getString(Tag.SeriesInstanceUID));
		if (ser == null) return null;
		IInstance ins = ser.getInstance
			(dcm.getString(Tag.SOPInstanceUID)+"#1");
		if (ins == null)
			ins = ser.getInstance
				(dcm.getString(Tag.SOPInstanceUID)+"#0");
		return ins;
	}

	/**
	 * Holds the reader used for conversion together with the converted object.
	 */
	protected static class Result
	{
		public NonDicomReader ndr;
		public DicomObject conv;
	}

	protected static boolean hasPostPixelData(DicomObject dcm)
	{
		// The private tag is counted as present only when resolveTag yields a positive tag for
		// that private creator.
		if (dcm.resolveTag(0x63011001,"KRETZ_PRIVATE") > 0)
			return true;
		return false;
	}

	protected static Result handleEmbedded(
		DicomObject dcm, NonDicomReader ndr)
	{
		// extract embedded
		int privTag = dcm.resolveTag(0x7FE11001, "KRETZ_US");
		// Tries the creator-resolved tag first, then two fixed tags; the first non-null byte array
		// wins.
		byte[] kretz = dcm.getBytes(privTag);
		if (kretz == null)
			kretz = dcm.getBytes(0x7FE11001);
		if (kretz == null)
			kretz = dcm.getBytes(0x7FE11101);
		if (kretz == null) return null;
		// All three tags are removed once any of them is found, so the object no longer holds the
		// embedded block.
		dcm.remove(privTag);
		dcm.remove(0x7FE11001);
		dcm.remove(0x7FE11101);

		// try conversion
		try
		{
			Result res = new Result();
			res.ndr = (ndr != null)? ndr : new NonDicomReader();
			res.conv =
				res.ndr.readDicom(kretz, "kretz", dcm);
			return res;
		}
		catch (Throwable th)
		{
			// Any Throwable, errors included, is printed and turned into null, so callers return
			// the reader they were given.
			th.printStackTrace();
			return null;
		}
	}
}
