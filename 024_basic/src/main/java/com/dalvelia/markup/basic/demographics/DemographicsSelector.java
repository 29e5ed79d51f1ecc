/*
 * Chooses, for each corner of an image overlay and for its sub and min variants, the list of
 * integer tags to show for an instance. init() builds twelve Selector objects once. It fills a few
 * of them with built-in tag arrays keyed by modality, then adds entries read from the
 * "demographics" configuration, each routed by its "pos" value. The getters then pass the
 * instance's DicomObject and a second dataset to the matching Selector. init() must run before any
 * getter.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.markup.basic.demographics.selector.Selector;
import com.dalvelia.markup.basic.demographics.selector.SelectorCondition;
import com.dalvelia.markup.basic.demographics.selector.SelectorConditions;

import java.util.Iterator;

import org.dcm4che2.data.DicomObject;

public class DemographicsSelector {
	/**
	 * Built-in tag arrays passed to Selector.add in initialize(); the ECG arrays are each
	 * registered twice, once for ECG and once for EPS.
	 */
	protected static int[] topLeftDef = new int[] {65, 64, 528446, 2113536, 524330, 2621488, 0, 50};
	protected static int[] topLeftNM  = new int[] {65, 64, 528446, 5506048, 5505568, 4195669, 3, 1, 2};
	protected static int[] topLeftNMSub = new int[] {2};
	protected static int[] topLeftECG = new int[] {65, 64, 1048608, 528446, 2097169, 2113536, 524330, 17};
	protected static int[] topLeftECGSub = new int[] {17};
	protected static int[] topLeftMG   = new int[] {65, 64, 1048608, 2113536, 524330, 524416, 524417, 528496, 524400, 528528, 1576960, 1601546, 1601548, 1576992, 528400, 1576968, 1572944, 48, 49, 0, 33, 34};
	protected static int[] topLeftDVH = new int[] {65, 64, 528446};
	protected static int[] bottomLeftMG   = new int[] {1572960, 1577296, 1610536, 1577298, 1610546, 1577361, 1577376, 1577378, 1577989,
		4195074, 4227842, 4195094,
		1578256, 1601616, 1611024, 1611016, 1611057, 524296};
	protected static int[] topLeftMRS = new int[] {65, 64, 528446, 2113536, 524330, 50};
	protected static Selector topLeft  ;
	protected static Selector topRight ;
	protected static Selector bottomLeft ;
	/**
	 * Only bottomRight is volatile because init() reads it without the lock. Every other field is
	 * written before it in initialize(), so a thread that sees it non-null also sees them filled.
	 */
	protected static volatile Selector bottomRight ;
	protected static Selector topLeftSub  ;
	protected static Selector topRightSub ;
	protected static Selector bottomLeftSub ;
	protected static Selector bottomRightSub ;
	protected static Selector topLeftMin ;
	protected static Selector topRightMin  ;
	protected static Selector bottomLeftMin ;
	protected static Selector bottomRightMin ;

	/**
	 * Fast path without locking: once bottomRight is set, later calls return at once.
	 */
	public static void init() {
		if (bottomRight != null) return;
		DemographicsSelector.initialize();
	}

	/**
	 * The flag is checked again under the class lock, so threads that race past init() build the
	 * selectors only once.
	 */
	protected synchronized static void initialize() {
		if (bottomRight != null) return;
		topLeft = new Selector();
		topLeft.add(DemographicsSelector.topLeftNM , "NM", null) ;
		topLeft.add(DemographicsSelector.topLeftECG , "ECG", null) ;
		topLeft.add(DemographicsSelector.topLeftECG , "EPS", null) ;
		topLeft.add(DemographicsSelector.topLeftMG , "MG", null) ;
		// These two built-in entries are the only ones registered with a SelectorConditions as
		// well as a modality.
		topLeft.add(DemographicsSelector.topLeftDVH , "RTDOSE", new SelectorConditions(SelectorCondition.Source.DS, new int[] {7471872, 0, 7471876}, "SINGLE")) ;
		topLeft.add(DemographicsSelector.topLeftMRS , "MR", new SelectorConditions(SelectorCondition.Source.Dcm, new int[] {524310}, "1.2.840.10008.5.1.4.1.1.4.2")) ;
		// The default array is added with a null modality, after every modality-specific built-in
		// entry; configuration entries come after it.
		topLeft.add(DemographicsSelector.topLeftDef , null, null);
		topRight = new Selector();
		bottomLeft = new Selector();
		bottomLeft.add(DemographicsSelector.bottomLeftMG , "MG", null) ;
		// bottomRight is published last; init() uses it as the completion flag
		Selector bottomRightNew = new Selector();

		topLeftSub = new Selector();
		topLeftSub.add(DemographicsSelector.topLeftNMSub , "NM", null) ;
		topLeftSub.add(DemographicsSelector.topLeftECGSub , "ECG", null) ;
		topLeftSub.add(DemographicsSelector.topLeftECGSub , "EPS", null) ;
		topRightSub = new Selector();
		bottomLeftSub = new Selector();
		bottomRightSub = new Selector();

		topLeftMin = new Selector();
		topRightMin = new Selector();
		bottomLeftMin = new Selector();
		bottomRightMin = new Selector();
		// Configuration is optional: with no "demographics" node, only the built-in entries above
		// exist.
		IConfig cfg = ConfigAccess.getConfig().getConfig("demographics");
		if (cfg != null) {
			Iterator<? extends IConfig> cfgItr = cfg.getChildren();
			while (cfgItr.hasNext()) {
				IConfig entry = cfgItr.next();
				// A failure in one entry is caught and printed together with the entry, and this
				// includes an unknown pos. Because sel.add is the last step, the failing entry
				// adds nothing and later entries still load.
				try {
					String pos = entry.getString("pos");
					Selector sel = null;
					// tl, tr, bl and br pick the corners, an "s" suffix picks the sub selectors
					// and an "m" suffix the min selectors. "br" goes to the local Selector, which
					// is not published yet.
					if ("tl".equals(pos)) sel = topLeft ;
					else if ("tr".equals(pos)) sel = topRight ;
					else if ("bl".equals(pos)) sel = bottomLeft ;
					else if ("br".equals(pos)) sel = bottomRightNew ;
					else if ("tls".equals(pos)) sel = topLeftSub ;
					else if ("trs".equals(pos)) sel = topRightSub ;
					else if ("bls".equals(pos)) sel = bottomLeftSub ;
					else if ("brs".equals(pos)) sel = bottomRightSub ;
					else if ("tlm".equals(pos)) sel = topLeftMin ;
					else if ("trm".equals(pos)) sel = topRightMin ;
					else if ("blm".equals(pos)) sel = bottomLeftMin ;
					else if ("brm".equals(pos)) sel = bottomRightMin ;
					else throw new RuntimeException("Invalid pos entry: " + pos + " in demographics config.");
					String mod = entry.getString("modality");
					// An empty modality string becomes null, so it registers the same way as the
					// built-in default entry.
					if (mod != null && mod.isEmpty()) mod = null;
					int[] tags = Selector.resolveTags(entry.getConfig("tags"));
					SelectorConditions conds = SelectorConditions.resolveConditions(entry.getConfig("criteria"));
					sel.add(tags, mod, conds);
				} catch (final Throwable th) {
					System.out.println("WARN: Configuration of mapping failed - " + th);
					System.out.println(entry);
					th.printStackTrace();
				}
			}
		}
		// This write is the last step. Until it happens, init() keeps entering initialize(), which
		// blocks on the lock.
		bottomRight = bottomRightNew;
	}

	/**
	 * Each getter hands the instance's own DicomObject and the caller's ds to one Selector. Before
	 * init() the field is null and the call throws NullPointerException.
	 */
	public static int[] getTopLeft(IInstance instance, DicomObject ds) {
		return topLeft.get(instance.getDicomObject(), ds);
	}

	public static int[] getTopLeftSub(IInstance instance, DicomObject ds) {
		return topLeftSub.get(instance.getDicomObject(), ds);
	}

	public static int[] getTopLeftMin(IInstance instance, DicomObject ds) {
		return topLeftMin.get(instance.getDicomObject(), ds);
	}

	public static int[] getTopRight(IInstance instance, DicomObject ds) {
		return topRight.get(instance.getDicomObject(), ds);
	}

	public static int[] getTopRightSub(IInstance instance, DicomObject ds) {
		return topRightSub.get(instance.getDicomObject(), ds);
	}

	public static int[] getTopRightMin(IInstance instance, DicomObject ds) {
		return topRightMin.get(instance.getDicomObject(), ds);
	}

	public static int[] getBottomLeft(IInstance instance, DicomObject ds) {
		return bottomLeft.get(instance.getDicomObject(), ds);
	}

	public static int[] getBottomLeftSub(IInstance instance, DicomObject ds) {
		return bottomLeftSub.get(instance.getDicomObject(), ds);
	}

	public static int[] getBottomLeftMin(IInstance instance, DicomObject ds) {
		return bottomLeftMin.get(instance.getDicomObject(), ds);
	}

	public static int[] getBottomRight(IInstance instance, DicomObject ds) {
		return bottomRight.get(instance.getDicomObject(), ds);
	}

	public static int[] getBottomRightSub(IInstance instance, DicomObject ds) {
		return bottomRightSub.get(instance.getDicomObject(), ds);
	}

	public static int[] getBottomRightMin(IInstance instance, DicomObject ds) {
		return bottomRightMin.get(instance.getDicomObject(), ds);
	}
}
