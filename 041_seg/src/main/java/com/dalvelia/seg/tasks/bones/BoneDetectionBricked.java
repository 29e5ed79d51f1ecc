/*
 * Splits a volume, one brick at a time, into bone, vessel and indifferent bit masks. perform
 * builds two threshold masks and passes them to segment. segment labels objects per brick into
 * BrickContent records and grows the vessel mask from optional pre-vessels and from objects that
 * classify and selectVessels accept. It then links the remaining indifferent objects across brick
 * faces into ConnObjects and moves groups that meet the vessel mask but overlap no bone object
 * into it. The leftovers go to the indifferent mask and bone objects to the bone mask; rekConnect
 * reads vesItr, which perform sets, so perform must run first.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.progress.Progressable;
import com.dalvelia.seg.tasks.bones.bricked.BrickContent;
import com.dalvelia.seg.tasks.bones.bricked.ConnObject;
import com.dalvelia.seg.tasks.bones.bricked.ConnObjects;
import com.dalvelia.seg.tasks.bones.bricked.Connected;
import com.dalvelia.seg.tasks.bones.bricked.HistoBrick;
import com.dalvelia.seg.tasks.checks.BrickBoundaryCheck;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.objects.MinimumVoxels;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.threshold.Threshold;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BoneDetectionBricked {
	
	protected IVolume vol;
	protected int lowBoundary;
	protected int lowVessel;
	protected int highVessel;
	protected int highBoundary;
	
	public BoneDetectionBricked(IVolume vol, int lowBoundary, int lowVessel, int highVessel, int highBoundary) {
		this.vol = vol;
		// Each limit is passed through the volume's lo2da value transform and truncated to int, so
		// the Threshold calls and the histogram comparisons in classify work on the converted
		// scale.
		this.lowBoundary = (int)vol.getValueTrafo().lo2da(lowBoundary);
		this.highBoundary = (int)vol.getValueTrafo().lo2da(highBoundary);
		this.lowVessel = (int)vol.getValueTrafo().lo2da(lowVessel);
		this.highVessel = (int)vol.getValueTrafo().lo2da(highVessel);
	}
	
	/**
	 * These fields are assigned on each perform call; rekConnect reads the brick grid size from
	 * vesItr, so it depends on perform having run.
	 */
	IBitMaskBrickIterator bonItr;
	IBitMaskBrickIterator vesItr;
	IBitMaskBrickIterator indItr;
	IBitMaskBrickIterator dbgItr;
	IBitMaskBrick dbgBrick;
	
	/**
	 * Fills bones, vessel and indifferent in place through their brick iterators and returns the
	 * same bones instance; when preVessels is null, the pre-vessel seeding in segment is skipped.
	 */
	public IBitMask perform(String name, IBitMask preVessels, IBitMask bones, IBitMask vessel, IBitMask indifferent, IBitMask debug, Progressable progr) {
		IBrickIterator volItr = vol.getBrickIterator();
		IBitMaskBrickIterator bonItr = bones.getBrickIterator();
		IBitMaskBrickIterator vesItr = vessel.getBrickIterator();
		IBitMaskBrickIterator indItr = indifferent.getBrickIterator();
		IBitMaskBrickIterator dbgItr = debug.getBrickIterator();
		IBitMaskBrickIterator preItr = preVessels != null ? preVessels.getBrickIterator() : null;
		this.bonItr = bonItr;
		this.vesItr = vesItr;
		this.indItr = indItr;
		this.dbgItr = dbgItr;
		
		// thVes is thresholded at lowBoundary and thBon at highVessel; Subtract is applied while
		// thBon is still undilated.
		IBitMask thVes = new CreateBitMask().perform(vol, "th-vessels");
		new Threshold(lowBoundary, true).perform(vol, thVes);
		IBitMask thBon = new CreateBitMask().perform(vol, "th-bones");
		new Threshold(highVessel, true).perform(vol, thBon);
		new Subtract().perform(thVes, thBon);
		// Dilation returns a new mask grown by one voxel on each axis, so bone objects can overlap
		// the vessel-candidate voxels beside them, which is what markTouchingBones tests with
		// intersects.
		thBon = new Dilation(1, 1, 1).perform(thBon);
		IBitMaskBrickIterator thVesItr = thVes.getBrickIterator();
		IBitMaskBrickIterator thBonItr = thBon.getBrickIterator();
		
		segment(volItr, preItr, thVesItr, thBonItr, vesItr, indItr, bonItr, dbgItr);

		
		return bones;
	}
	
	private void segment(IBrickIterator volItr, IBitMaskBrickIterator preItr, IBitMaskBrickIterator thVesItr
			, IBitMaskBrickIterator thBonItr, IBitMaskBrickIterator vesItr, IBitMaskBrickIterator indItr, IBitMaskBrickIterator bonItr
			, IBitMaskBrickIterator dbgItr) {
		// The brick count is cut by at most one xBricks*yBricks slab; with a brick size of 16, a z
		// size of 60 and 5 z bricks, diff is 80-60=20>=16, so the last slab is pure padding and is
		// dropped.
		int count = volItr.getNBricks();
		// if the last bricks are only in the padding region, they should be discarded
		
		int diff = volItr.getZBricks() * IBitMaskBrick.BrickSize - vol.getZSize();
		if (diff >= IBitMaskBrick.BrickSize) {
			count -= volItr.getXBricks() * volItr.getYBricks();
		}
		// conts is indexed by linear brick index; an entry stays null when its brick yields no
		// labelled vessel-candidate object.
		BrickContent[] conts = new BrickContent[count];
		List<BrickContent> onlyVessels = new ArrayList<BrickContent>(count);
		List<BrickContent> combined = new ArrayList<BrickContent>(count);
		
		for (int vIdx = 0; vIdx < count; vIdx++) {
			short[] data = volItr.getBrick(vIdx);
			IBitMaskBrick thrVesBrick = thVesItr.getBrick(vIdx);
			IBitMaskBrick thrBonBrick = thBonItr.getBrick(vIdx);
			dynamicObjects(data, thrVesBrick, thrBonBrick, vIdx, conts, onlyVessels, combined);
		}
		// Pre-vessels are copied in and grown before classification, so objects they absorb are
		// already gone from indObjects when selectVessels checks them.
		if (preItr != null) {
			onlyVessels = connectVessels(onlyVessels, vesItr, preItr, conts);
		}
		// VesselCriteria is built from the defaults of a fresh VesselTreeParams.
		VesselTreeParams params = new VesselTreeParams();
		VesselCriteria crit = new VesselCriteria(vol, params.minHU, params.maxHU, params.difHU, params.minDia, params.vesselnessTol, params.vesselnessRng);
		
		// Only objects from bricks without bone objects are ranked here; bricks in the combined
		// list are handled by the connectivity steps below.
		List<HistoBrick> histoBricks = classify(onlyVessels, crit);
		for (int i=0; i<histoBricks.size(); i++) System.out.println("" + i + ": " + histoBricks.get(i).histo + " (" + histoBricks.get(i).sorting + ")");
		selectVessels(vesItr, histoBricks, conts, crit);

		// remove entries without objects before the connectivity check
		houseKeeping(conts);
		
		// Each ConnObject gathers indifferent objects linked across brick faces. Groups
		// overlapping a bone object are flagged, and only unflagged groups can move to the vessel
		// mask.
		ConnObjects conns = connectObjects(conts);
		markTouchingBones(conns);
		selectOnlyConnectedToVessels(vesItr, conts, conns, dbgItr);

		
		// Whatever is left after the vessel moves is written out: remaining indifferent objects to
		// the indifferent mask, every bone object to the bone mask.
		for (int i = 0; i < conts.length; i++) {
			BrickContent cont = conts[i];
			if (cont != null) {
				if (cont.indObjects != null) {
					for (int j = 0; j < cont.indObjects.size(); j++) {
						setOrMerge(indItr, cont.vIdx, cont.indObjects.get(j));
					}
				}
				if (cont.bonObjects != null) {
					for (int j = 0; j < cont.bonObjects.size(); j++) {
						setOrMerge(bonItr, cont.vIdx, cont.bonObjects.get(j));
					}
				}
			}
		}
	}	
	
	/**
	 * Records one brick's labelled objects in conts. Every vessel-candidate object starts in
	 * indObjects, and the brick goes to onlyVessels unless it also yields bone objects, in which
	 * case it goes to combined.
	 */
	protected void dynamicObjects(short[] data, IBitMaskBrick vesBrick, IBitMaskBrick bonBrick, int vIdx, BrickContent[] conts, List<BrickContent> onlyVessels, List<BrickContent> combined) {
		
		// Vessel-candidate objects must reach the MinimumVoxels limit of 30 here, while bone
		// objects below use 20.
		List<IBitMaskBrick> vesObjects = new LabelObjects(10, new MinimumVoxels(30)).perform(vesBrick);

		// no vessel-criterion met

		if (vesObjects.isEmpty()) {
			return;
		}
		
		// A BrickContent exists only for bricks with at least one vessel-candidate object, so a
		// brick holding bone voxels alone gets none.
		BrickContent cont = new BrickContent(vIdx, data);
		conts[vIdx] = cont;
		cont.indObjects = vesObjects;
		
		// if purely like a vessel, nothing other to do at this point
		
		if (bonBrick.countEmpty()) {
			onlyVessels.add(cont);
			return;
		}

		// combination of a vessel and bones
		
		List<IBitMaskBrick> bonObjects = new LabelObjects(10, new MinimumVoxels(20)).perform(bonBrick);

		// no bone-criterion met
		
		if (bonObjects.isEmpty()) {
			onlyVessels.add(cont);
			return;
		}
			
		cont.bonObjects = bonObjects;
		combined.add(cont);
	}
	
	/**
	 * Prints face neighbours in o2 of each o1 voxel. The loops skip the outer voxel layer so that
	 * idx plus or minus 1, BrickSize or BrickSize squared stays inside the brick.
	 */
	private void dbgTest(IBitMaskBrick o1, IBitMaskBrick o2) {
		for (int z=1; z<IBitMaskBrick.BrickSize-1; z++) {
			for (int y=1; y<IBitMaskBrick.BrickSize-1; y++) {
				for (int x=1; x<IBitMaskBrick.BrickSize-1; x++) {
					int idx = x + y * IBitMaskBrick.BrickSize + z * IBitMaskBrick.BrickSize * IBitMaskBrick.BrickSize;
					if (o1.get(idx)) {
						if (o2.get(idx - 1)) System.out.println("connected: " + x + "/" + y + "/" + z + " x-1");
						if (o2.get(idx + 1)) System.out.println("connected: " + x + "/" + y + "/" + z + " x+1");
						if (o2.get(idx - IBitMaskBrick.BrickSize)) System.out.println("connected: " + x + "/" + y + "/" + z + " y-1");
						if (o2.get(idx + IBitMaskBrick.BrickSize)) System.out.println("connected: " + x + "/" + y + "/" + z + " y+1");
						if (o2.get(idx - IBitMaskBrick.BrickSize * IBitMaskBrick.BrickSize)) System.out.println("connected: " + x + "/" + y + "/" + z + " z-1");
						if (o2.get(idx + IBitMaskBrick.BrickSize * IBitMaskBrick.BrickSize)) System.out.println("connected: " + x + "/" + y + "/" + z + " z+1");
					}
				}
			}
		}
	}
		
	/**
	 * Gives the share of a brick's voxels that a cylinder of the given diameter, running the full
	 * brick height, would fill. With 1 unit spacing, a brick size of 16, a BrickTotal of 4096 and
	 * diameter 5: pi*25*0.25*16 is about 314.2 against 4096, so the result is 314.
	 */
	private int computeVesselVolumeVox(double targetDiamMM) {
		double brickHeightMM = IBitMaskBrick.BrickSize * vol.getZSpacing();
		double targetVolMM = Math.PI * targetDiamMM * targetDiamMM * 0.25 * brickHeightMM;
		double brickVolMM = IBitMaskBrick.BrickSize * vol.getXSpacing() * IBitMaskBrick.BrickSize * vol.getYSpacing() * brickHeightMM;
		return (int)(IBitMaskBrick.BrickTotal * (targetVolMM / brickVolMM));
	}
	
	
	/**
	 * Wraps every indifferent object of the vessel-only bricks in a HistoBrick whose sorting key
	 * is its distance from the optimal voxel count; the caller prints the list and hands it to
	 * selectVessels.
	 */
	protected List<HistoBrick> classify(List<BrickContent> onlyVessels, VesselCriteria crit) {
		int optimalSize = computeVesselVolumeVox(5); // 5mm = optimal vessel diameter
		System.out.println("optSize: " + optimalSize);
		List<HistoBrick> histoBricks = new ArrayList<HistoBrick>();
		for (int i=0; i<onlyVessels.size(); i++) {
			BrickContent cont = onlyVessels.get(i);
			List<IBitMaskBrick> objs = cont.indObjects;
			for (int j=0; j<objs.size(); j++) {
				IBitMaskBrick obj = objs.get(j);
				HistoBrick histo = new HistoBrick(obj, cont);
				// With optimalSize 314, an object of 250 voxels gets key 64 and one of 400 gets
				// 86.
				histo.sorting = Math.abs(histo.histo.cnt - optimalSize);
				histoBricks.add(histo);
			}
		}
		// The order comes from HistoBrick's natural ordering; selectVessels takes entries from the
		// end of the list.
		Collections.sort(histoBricks);
		return histoBricks;
	}
	
	
	/**
	 * Consumes histoBricks from its end and marks each accepted object as a vessel, together with
	 * everything reachable from it across faces in vessel-only bricks.
	 */
	protected void selectVessels(IBitMaskBrickIterator vItr, List<HistoBrick> histoBricks, BrickContent[] conts, VesselCriteria crit) {
		// The dummy mask only serves as the coordinate base for BitMaskUtils.toVolumeBase.
		IBitMask bm = new CreateBitMask().perform(vol, "dummy");
		int xSize = vol.getXSize();
		int ySize = vol.getYSize();
		// Starting from Integer.MAX_VALUE, the counter never reaches zero in practice, so the loop
		// runs until the list is empty.
		int maxItr = Integer.MAX_VALUE;
		while(!histoBricks.isEmpty() && maxItr > 0) {
			HistoBrick brick = histoBricks.remove(histoBricks.size() - 1);
			// the object may already have been marked as vessel from a neighbouring object, so check
			if (!brick.cont.indObjects.contains(brick.obj)) {
				System.out.println("Already processed. Continue.");
				continue;
			}
			HistoBrick.Classify cl = HistoBrick.computeC(brick.obj, brick.cont.data, xSize, ySize, BitMaskUtils.toVolumeBase(bm, brick.cont.vIdx, vol), crit);

			// All five tests must pass. For example, if histo.cnt is 400, a cl.cnt of 30 gives
			// 0.075 and passes the last test, while 15 gives 0.0375 and the object is skipped.
			if (!(cl.avgDiam > 4 && cl.sigDiam < 2 
					&& cl.avgVesselness > 0.2 && cl.maxVesselness > 0.7 
					&& (((double)cl.cnt / brick.histo.cnt) > 0.05))) {
				System.out.println("Skipped:   " + cl + "  -  " + brick.histo + "  (" + (((double)cl.cnt / brick.histo.cnt)) + ")");
				continue;
			}
			
			System.out.println("Selected:  " + cl + "  -  " + brick.histo + "  (" + (((double)cl.cnt / brick.histo.cnt)) + ")");
			rekMarkVessel(vItr, brick.obj, brick.cont, conts, brick.cont.vIdx);
			maxItr--;
		}
	}
	
	
	/**
	 * Seeds the vessel mask from the visible pre-vessel bricks and grows it into touching
	 * indifferent objects; it returns the list it received.
	 */
	protected List<BrickContent> connectVessels(List<BrickContent> onlyVessels, IBitMaskBrickIterator vItr, IBitMaskBrickIterator pItr, BrickContent[] conts) {
		// All copies finish before any growth. setBrick replaces the whole brick, so a copy done
		// after growth would overwrite objects that rekMarkVessel had merged in.
		pItr.resetVisibleBrick();
		while (pItr.hasNextVisibleBrick()) {
			int idx = pItr.nextVisibleBrickIdx();
			IBitMaskBrick pBrk = pItr.getBrick(idx);
			vItr.setBrick(idx, pBrk);
		}
		pItr.resetVisibleBrick();
		while (pItr.hasNextVisibleBrick()) {
			int idx = pItr.nextVisibleBrickIdx();
			IBitMaskBrick pBrk = pItr.getBrick(idx);
			rekCheckVessel(vItr, pBrk, conts, idx);
		}
		return onlyVessels;
	}
	
	/**
	 * Merges object into the vessel mask, drops it from its brick's indifferent list, then follows
	 * face contacts into the neighbouring bricks.
	 */
	protected void rekMarkVessel(IBitMaskBrickIterator vItr, IBitMaskBrick object, BrickContent cont, BrickContent[] conts, int vIdx) {
		setOrMerge(vItr, vIdx, object);
		// there shouldn't be caused indirect changes that lead to a removal of my own object-- just in case
		cont.indObjects.remove(object);
		
		// Removing the object first ends the recursion, because a neighbour checking back across
		// the shared face no longer finds it in indObjects.
		rekCheckVessel(vItr, object, conts, vIdx);
	}
	

	/**
	 * Splits the linear index vIdx = x + y*xBricks + z*xBricks*yBricks into brick coordinates.
	 * With xBricks 4, yBricks 3 and vIdx 17, it gives x=1, then 4, y=1, z=1.
	 */
	private void rekCheckVessel(IBitMaskBrickIterator vItr, IBitMaskBrick object, BrickContent[] conts, int vIdx) {
		int xBricks = vItr.getXBricks();
		int yBricks =vItr.getYBricks();
		int zBricks = vItr.getZBricks();
		int volIdx = vIdx;
		int x = volIdx % xBricks; volIdx /= xBricks;
		int y = volIdx % yBricks; volIdx /= yBricks;
		int z = volIdx;
		// A neighbour is visited only inside the grid, so a step of plus or minus 1 never wraps
		// into the next row.
		if (x > 0) rekCheckVessel(vItr, object, conts, vIdx, -1, 0, 0);
		if (x < xBricks - 1) rekCheckVessel(vItr, object, conts, vIdx, 1, 0, 0);
		if (y > 0) rekCheckVessel(vItr, object, conts, vIdx, 0, -1, 0);
		if (y < yBricks - 1) rekCheckVessel(vItr, object, conts, vIdx, 0, 1, 0);
		if (z > 0) rekCheckVessel(vItr, object, conts, vIdx, 0, 0, -1);
		if (z < zBricks - 1) rekCheckVessel(vItr, object, conts, vIdx, 0, 0, 1);
	}
	
	/**
	 * A single face extractor is shared by every boundary test in this class.
	 */
	private BrickBoundaryCheck bE = new BrickBoundaryCheck();
	
	/**
	 * Marks as vessel each indifferent object in the neighbouring brick whose face voxels meet the
	 * object's face voxels. Bricks that contain bone objects are never entered.
	 */
	protected void rekCheckVessel(IBitMaskBrickIterator vItr, IBitMaskBrick object, BrickContent[] conts, int vIdx, int xDir, int yDir, int zDir) {
		int xBricks = vItr.getXBricks();
		int yBricks = vItr.getYBricks();
		// The index step matches the layout decoded above; the conts.length check also covers the
		// trailing slab that segment trimmed.
		int oIdx = vIdx + xDir + yDir * xBricks + zDir * xBricks * yBricks;
		if (oIdx < 0 || oIdx >= conts.length) return;

		int[] plane1 = BrickBoundaryCheck.createCompPlane();
		// plane1 receives the object's voxels on the face toward the neighbour, and the
		// neighbour's objects are read from the opposite face.
		bE.perform(object, plane1, xDir, yDir, zDir);
		
		// if no voxels touching the boundary, nothing to do
		
		if (!BrickBoundaryCheck.isTouching(plane1)) return;
		
		// no content in the neighbouring brick
		
		BrickContent cont = conts[oIdx];
		if (cont == null) return;
		 
		// Growth stops at bricks that hold bone objects, so vessels are not spread into bone
		// regions.
		if (cont.bonObjects != null) return;

		// now get all indifferent objects and then check each whether it is touching this one
		
		int[] plane2 = BrickBoundaryCheck.createCompPlane();
		
		// inds is the same list that rekMarkVessel shrinks, so i is decremented after each mark to
		// keep the next element from being skipped.
		List<IBitMaskBrick> inds = cont.indObjects;
		for (int i=0; i<inds.size(); i++) {
			IBitMaskBrick ind = inds.get(i);
			bE.perform(ind, plane2, -xDir, -yDir, -zDir);
			if (BrickBoundaryCheck.isTouching(plane1, plane2)) {
				rekMarkVessel(vItr, ind, cont, conts, oIdx);
				i--;
			}
		}
	}
	
	/**
	 * Turns empty indifferent lists into null and drops a brick's entry entirely when it also has
	 * no bone objects; non-empty lists are left as they are.
	 */
	protected void houseKeeping(BrickContent[] conts) {
		for (int c=0; c<conts.length; c++) {
			BrickContent cont = conts[c];
			if (cont == null) continue;
			List<IBitMaskBrick> inds = cont.indObjects;
			if (inds != null && inds.size() != 0) continue;
			cont.indObjects = null;
			if (cont.bonObjects != null && !cont.bonObjects.isEmpty()) continue;
			conts[c] = null;
		}		
	}
	
		
	
	/**
	 * Groups indifferent objects that touch across brick faces. The groups point at the original
	 * BrickContent entries, while the consumption runs on copies.
	 */
	protected ConnObjects connectObjects(BrickContent[] contsOri) {
		ConnObjects conns = new ConnObjects();
		// contsTmp holds LinkedList copies that rekConnect empties; contsOri keeps its lists, so
		// the later steps still see every object.
		BrickContent[] contsTmp = new BrickContent[contsOri.length];
		for (int c=0; c<contsOri.length; c++) {
			BrickContent cont = contsOri[c];
			if (cont == null) continue;
			List<IBitMaskBrick> inds = cont.indObjects;
			if (inds == null) continue;
			BrickContent bc = new BrickContent(cont.vIdx, cont.data);
			bc.indObjects = new LinkedList<IBitMaskBrick>(cont.indObjects);
			contsTmp[c] = bc;
		}
		for (int c=0; c<contsTmp.length; c++) {
			BrickContent contTmp = contsTmp[c];
			if (contTmp == null) continue;
			List<IBitMaskBrick> indsTmp = contTmp.indObjects;
			if (indsTmp == null) continue;
			// Each pass of this loop starts a new group from the first unconsumed object and
			// floods it; since floods remove what they reach, each object lands in exactly one
			// ConnObject.
			while (!indsTmp.isEmpty()) {
				ConnObject conn = new ConnObject();
				IBitMaskBrick bmb = indsTmp.get(0);
				rekConnect(conn, contsOri, contsTmp, contTmp, bmb);
				conns.add(conn);
			}
		}
		for (int i=0; i<conns.objects.size(); i++) {
			ConnObject conn = conns.objects.get(i);
			System.out.println(conn);
		}
		return conns;
	}
	
	
	protected void rekConnect(ConnObject conn, BrickContent[] contsOri, BrickContent[] contsTmp, BrickContent contTmp, IBitMaskBrick bmb) {
		// Connected refers to the original BrickContent, so later moves edit the real indObjects
		// lists.
		conn.add(new Connected(bmb, contsOri[contTmp.vIdx]));
		
		// every block is processed only once, entries removed from the indObjects-list
		// if the object is used somebody else's connection list etc.-- the entry must be removed
		// so it won't get double entries in its connection list or yet different problems
		
		contTmp.indObjects.remove(bmb);
		// A null list marks a brick as fully consumed, which the directional rekConnect checks
		// before any face test.
		if (contTmp.indObjects.isEmpty()) contTmp.indObjects = null;
		rekConnect(conn, contsOri, contsTmp, contTmp, bmb, 1, 0, 0);
		rekConnect(conn, contsOri, contsTmp, contTmp, bmb, -1, 0, 0);
		rekConnect(conn, contsOri, contsTmp, contTmp, bmb, 0, 1, 0);
		rekConnect(conn, contsOri, contsTmp, contTmp, bmb, 0, -1, 0);
		rekConnect(conn, contsOri, contsTmp, contTmp, bmb, 0, 0, 1);
		rekConnect(conn, contsOri, contsTmp, contTmp, bmb, 0, 0, -1);
	}
	
	

	protected void rekConnect(ConnObject conn, BrickContent[] contsOri, BrickContent[] contsTmp, BrickContent contTmp, IBitMaskBrick bmb, int xDir, int yDir, int zDir) {
		// The grid size comes from the vesItr field set in perform, not from a parameter.
		int cIdx = contTmp.vIdx + xDir + yDir * vesItr.getXBricks() + zDir * vesItr.getXBricks() * vesItr.getYBricks();
		if (cIdx < 0 || cIdx >= contsTmp.length) return;

		BrickContent compTmp = contsTmp[cIdx];
		if (compTmp == null) return;
		// nothing left

		if (compTmp.indObjects == null) return;
		
		int[] plane1 = BrickBoundaryCheck.createCompPlane();
		bE.perform(bmb, plane1, xDir, yDir, zDir);
		
		// if not touching the boundary, nothing to do
		
		if (!BrickBoundaryCheck.isTouching(plane1)) return;

		// ok-- we got a sideways object

		// now get all indifferent objects and then check each whether it is touching this one
		
		int[] plane2 = BrickBoundaryCheck.createCompPlane();

		// the list of indifferent objects is modified during the check,
		// so iterate over a copy to avoid a ConcurrentModificationException
		
		List<IBitMaskBrick> indClone = new ArrayList<IBitMaskBrick>(compTmp.indObjects);
				
		for (int i=0; i<indClone.size(); i++) {
			IBitMaskBrick ind = indClone.get(i);
			// make sure, the object hasn't been added to the conn in between
			if (!compTmp.indObjects.contains(ind)) continue;
			bE.perform(ind, plane2, -xDir, -yDir, -zDir);
			if (BrickBoundaryCheck.isTouching(plane1, plane2)) {
				rekConnect(conn, contsOri, contsTmp, compTmp, ind);
			}
			// A null list means the recursion consumed every object of this brick, so the scan
			// stops.
			if (compTmp.indObjects == null) return;
		}
	}
	

	/**
	 * Flags a group when any part's mask intersects a bone object of the same brick; both loops
	 * stop at the first hit.
	 */
	protected void markTouchingBones(ConnObjects conns) {
		for (int i=0; i<conns.objects.size(); i++) {
			ConnObject conn = conns.objects.get(i);
			boolean touching = false;
			for (int c=0; c<conn.parts.size() && !touching; c++) {
				Connected con = conn.parts.get(c);
				if (con.cont.bonObjects == null) continue;
				for (int b=0; b<con.cont.bonObjects.size() && !touching; b++) {
					touching |= con.mask.intersects(con.cont.bonObjects.get(b).getMask());
				}
			}
			conn.touchingBones = touching;
		}
	}

	
	// moves indifferent objects that touch a vessel, together with all parts connected to them, to the vessels
	
	protected void selectOnlyConnectedToVessels(IBitMaskBrickIterator vesItr, BrickContent[] conts, ConnObjects conns, IBitMaskBrickIterator dbgItr) {
		// all planes must have the same size
		int[] plane1 = BrickBoundaryCheck.createCompPlane();
		// Both planes are reused for every face test, and checkConnVess refills them on each call.
		int[] plane2 = BrickBoundaryCheck.createCompPlane();
		
		// Bricks are scanned once in index order; the reset below restarts only the current
		// brick's list.
		for (int c=0; c<conts.length; c++) {
			BrickContent cont = conts[c];
			if (cont == null) continue;
			List<IBitMaskBrick> inds = cont.indObjects;
			if (inds == null) continue;
			if (inds.size() == 0) continue;
			for (int i=0; i<inds.size(); i++) {
				IBitMaskBrick ind = inds.get(i);

				// The lookup is keyed by the object instance, so it finds objects that
				// connectObjects grouped from these same lists.
				Connected conn = conns.lookup.get(ind);
				if (conn == null) System.out.println("funny, it is null");
				
				// remove from the indifferent list only if it is not touching a bone. bone arteries can look like vessels

				if (conn.obje.touchingBones) continue;

				// The face checks stop at the first direction that reports vessel contact.
				boolean touched = false;
				if (!touched) touched |= checkConnVess(vesItr, ind, cont.vIdx, 1, 0, 0, plane1, plane2);
				if (!touched) touched |= checkConnVess(vesItr, ind, cont.vIdx, -1, 0, 0, plane1, plane2);
				if (!touched) touched |= checkConnVess(vesItr, ind, cont.vIdx, 0, 1, 0, plane1, plane2);
				if (!touched) touched |= checkConnVess(vesItr, ind, cont.vIdx, 0, -1, 0, plane1, plane2);
				if (!touched) touched |= checkConnVess(vesItr, ind, cont.vIdx, 0, 0, 1, plane1, plane2);
				if (!touched) touched |= checkConnVess(vesItr, ind, cont.vIdx, 0, 0, -1, plane1, plane2);
				
				if (!touched) continue;
				
				// touching a vessel: move all connected parts from the indifferent list to the vessels
				for (int j=0; j<conn.obje.parts.size(); j++) {
					// Every part of the group moves, including parts in other bricks, so a whole
					// connected structure switches at once.
					Connected co = conn.obje.parts.get(j);
					co.cont.indObjects.remove(co.mask);
					setOrMerge(vesItr, co.cont.vIdx, co.mask);
				}
				
				// because something is changed in the list of indifferent masks, the iteration-counter must be reset
				
				i = -1;
			}
		}
	}
	
	/**
	 * Returns false only when the object's face has voxels in range but vessel overlap is zero or
	 * at most 90%. Above 90% it sets vesselTouch[0] and returns true; a face without object
	 * voxels, or a neighbour outside the grid, also returns true.
	 */
	private boolean checkOnlyConnVess(IBitMaskBrickIterator vesItr, IBitMaskBrick ind, int inIdx, int xDir, int yDir, int zDir, int[] plane1, int[] plane2, boolean[] vesselTouch) {
		bE.perform(ind, plane1, xDir, yDir, zDir);
		if (!BrickBoundaryCheck.isTouching(plane1)) return true;
		
		int veIdx = inIdx + xDir + yDir * vesItr.getXBricks() + zDir * vesItr.getXBricks() * vesItr.getYBricks();
		if (veIdx < 0 || veIdx >= vesItr.size()) return true;

		IBitMaskBrick ves = vesItr.getBrick(veIdx);
		bE.perform(ves, plane2, -xDir, -yDir, -zDir);
		
		int vesTouch = BrickBoundaryCheck.countTouching(plane1, plane2);
		if (vesTouch == 0) return false;
		
		int indTouch = BrickBoundaryCheck.countTouching(plane1);
		// With 40 face voxels, 37 overlapping gives 0.925 and counts as vessel contact, while 36
		// gives 0.9 and does not.
		if (((double)vesTouch) / indTouch > 0.9) {
			vesselTouch[0] = true;
			return true;
		}

		return false;		
	}

	/**
	 * Reports vessel contact when more than half of the object's voxels on the given face meet
	 * vessel voxels on the neighbour's opposite face; a face without object voxels or a neighbour
	 * outside the grid gives false.
	 */
	private boolean checkConnVess(IBitMaskBrickIterator vesItr, IBitMaskBrick ind, int inIdx, int xDir, int yDir, int zDir, int[] plane1, int[] plane2) {
		bE.perform(ind, plane1, xDir, yDir, zDir);
		if (!BrickBoundaryCheck.isTouching(plane1)) return false;
		
		int veIdx = inIdx + xDir + yDir * vesItr.getXBricks() + zDir * vesItr.getXBricks() * vesItr.getYBricks();
		if (veIdx < 0 || veIdx >= vesItr.size()) return false;

		IBitMaskBrick ves = vesItr.getBrick(veIdx);
		bE.perform(ves, plane2, -xDir, -yDir, -zDir);
		int vesTouch = BrickBoundaryCheck.countTouching(plane1, plane2);
		if (vesTouch == 0) return false;
		
		int indTouch = BrickBoundaryCheck.countTouching(plane1);
		// With 40 face voxels, 25 overlapping gives 0.625 and true, while 18 gives 0.45 and false.
		if (((double)vesTouch) / indTouch > 0.5) return true;

		return false;		
	}

	
	
	/**
	 * Writes objects straight into the masks without BrickContent bookkeeping. Bricks without bone
	 * objects send all their vessel-candidate objects to the vessel mask, and otherwise each
	 * object goes through the histogram classify.
	 */
	protected void dynamicObjects(short[] data, IBitMaskBrick vesBrick, IBitMaskBrick bonBrick, int vIdx, IBitMaskBrickIterator bonItr, IBitMaskBrickIterator vesItr, IBitMaskBrickIterator indItr) {
		List<IBitMaskBrick> vesObjects = new LabelObjects(10, new MinimumVoxels(20)).perform(vesBrick);

		if (vesObjects.isEmpty()) {
			return;
		}
		
		// if purely like a vessel, nothing to do at this point
		
		if (bonBrick.countEmpty()) {
			for (int i=0; i<vesObjects.size(); i++) {
				IBitMaskBrick object = vesObjects.get(i);
				setOrMerge(vesItr, vIdx, object);
			}	
			return;
		}

		List<IBitMaskBrick> bonObjects = new LabelObjects(10, new MinimumVoxels(20)).perform(bonBrick);
		
		// no objects at all?
		
		if (bonObjects.size() == 0) {
			for (int i=0; i<vesObjects.size(); i++) {
				IBitMaskBrick object = vesObjects.get(i);
				setOrMerge(vesItr, vIdx, object);
			}	
			return;
		}
			
		// ok, so there are objects
		
		for (int i=0; i<vesObjects.size(); i++) {
			classify(data, vesObjects.get(i), vIdx, bonItr, indItr, indItr);
		}	
	}
	
	/**
	 * Routes an object by its intensity histogram, testing the maximum first. With highBoundary
	 * 1500, lowVessel 1100 and highVessel 1400, a maximum of 1600 gives bone whatever the average;
	 * a maximum of 1300 with an average of 1200 gives vessel; an average of 1000 gives
	 * indifferent.
	 */
	protected void classify(short[] data, IBitMaskBrick object, int vIdx, IBitMaskBrickIterator bonItr, IBitMaskBrickIterator vesItr, IBitMaskBrickIterator indItr) {
		BoneCriteria.Histo histo = new BoneCriteria.Histo();
		BoneCriteria.computeHisto(object, data, histo);
		IBitMaskBrickIterator itr;
		if (histo.max > highBoundary) {
			itr = bonItr;
		} else if (histo.avg > lowVessel && histo.avg < highVessel) {
			itr = vesItr;
		} else {
			itr = indItr;
		}
		setOrMerge(itr, vIdx, object);
	}	
	
	/**
	 * When the stored brick at vIdx reports type 0, the object brick is set there directly;
	 * otherwise its mask is OR-ed into the stored brick, so repeated calls accumulate objects.
	 */
	protected void setOrMerge(IBitMaskBrickIterator itr, int vIdx, IBitMaskBrick object) {
		IBitMaskBrick merge = itr.getBrick(vIdx);
		if (merge.getType() == 0) {
			itr.setBrick(vIdx, object);
		} else {
			merge.or(object.getMask());
		} 
	}
}
