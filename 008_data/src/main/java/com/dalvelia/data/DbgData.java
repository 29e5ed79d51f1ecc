/*
 * Debug hooks for data events. Most methods have empty bodies, so calls such as eventSent1 and
 * eventDone1 from DataHandlerFeedback have no effect. dumpRoot prints the SOP UID of every
 * instance, walking studies, then series, then instances.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.IEvent;

import java.util.Iterator;

import org.dcm4che2.data.Tag;

// debug helpers
public class DbgData
{
	public static void received(IRoot root)
	{
	}

	public static void sendLW(IRoot root, String lwType)
	{
	}

	public static void updateHP(IEvent e, String which)
	{
	}

	public static void selectHP(IEvent e)
	{
	}

	protected static void dumpRoot(IRoot root)
	{
		// Reads studies from the root itself, not from its loading root.
		Iterator<IStudy> itrSty = root.getStudies();
		while (itrSty.hasNext())
		{
			IStudy sty = itrSty.next();
			Iterator<ISeries> itrSer = sty.getSeries();
			while (itrSer.hasNext())
			{
				ISeries ser = itrSer.next();
				Iterator<IInstance> itrIns = ser.getInstances();
				while (itrIns.hasNext())
				{
					IInstance ins = itrIns.next();
					System.out.println("   " +
						ins.getDicomObject().getString(Tag.SOPInstanceUID));
				}
			}
		}
	}

	public static void eventSent1(IEvent e)
	{
	}

	public static void eventDone1(IEvent e)
	{
	}

	public static void eventSent2(IEvent f, IEvent e)
	{
	}

	public static void eventDone2(IEvent f, IEvent e)
	{
	}

	protected static String eve(IEvent e)
	{
		// Identifies an event by its hash code, e.g. 42 gives "[@42]".
		return "[@" + e.hashCode() + "]";
	}
}
