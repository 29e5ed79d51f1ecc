package com.dalvelia.renderer.img.trafo.scaletofit;

import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * An internal class used to link multiple {@link TrafoStack}s to a
 * single {@link ScaleToFitImgTrafo}.
 */
public class TrafoLinker implements Cloneable {
	
	/**
	 * An internal class used to keep the information regarding a link 
	 * between a {@link TrafoStack} and a {@link ScaleToFitImgTrafo}.
	 */
	protected class Link {
		/**
		 * the {@link TrafoStack}
		 */
		public TrafoStack tStack;
		/**
		 * the {@link ScaleToFitImgTrafo}
		 */
		public ScaleToFitImgTrafo trafo;
		/**
		 * the ID of the used data set.
		 */
		protected int dsNr;
		/**
		 * the max. dims for this link, set during on-demand calculation.
		 */
		protected Vector3d scaledDims;
		
		/**
		 * the constructor.
		 * @param tStack
		 * @param trafo
		 * @param dsNr
		 */
		public Link(TrafoStack tStack, ScaleToFitImgTrafo trafo, int dsNr) {
			this.trafo=trafo;
			this.tStack=tStack;
			this.dsNr=dsNr;
		}
		
		/**
		 * Returns the maximum scale for this link, taking into account the 
		 * maximum size of the data set, the size of the viewport, and the 
		 * (yet to be applied) scale of the parent trafos of the same stack.
		 * @param minSpacing the minimum spacing amongst all data sets linked
		 *  to a ScaleToFit trafo.
		 * @return the scale, or -1 if no dims could be determined
		 */
		public double getScaleMM(double minSpacing) {
			// The dims are recomputed on each call, so changes of minSpacing, data size or prior
			// trafos are seen.
			scaledDims = trafo.getScaleDims(
						tStack.getStackBefore("img.scaletofit"),
						minSpacing);
			
			// no dims could be determined for this link
			if (scaledDims == null)
				return -1.0;
			
			// Scale is derived from the computed dims and the stack's current display size, so
			// resizes are still reflected.
			return ScaleToFitImgTrafo.getScale(scaledDims, tStack.getDispWidth(), tStack.getDispHeight());
		}
		
	} // Link
	
	/**
	 * A sub-class of {@link Link} to be used in serialized links.
	 */
	protected class LinkPersisted extends Link {
		protected int diWi, diHi;
		public LinkPersisted(ScaleToFitImgTrafo trafo, Vector3d scaledDims, int diWi, int diHi) {
			// A persisted link has no stack and dataset 0, so it cannot compute dims; it relies on
			// the dims captured at clone time.
			super(null,trafo,0);
			this.scaledDims=scaledDims;
			this.diWi=diWi;
			this.diHi=diHi;
		}
		@Override
		public double getScaleMM(double minSpacing) {
			// Ignores minSpacing and uses the display size stored at clone time instead of a live
			// stack.
			if (scaledDims == null)
				return -1.0;
			return ScaleToFitImgTrafo.getScale(scaledDims, diWi, diHi);
		}
	}

	/**
	 * internal list of links
	 */
	protected List<Link> links = new ArrayList<Link>();
	
	
	/**
	 * Called by {@link TrafoStack} instances linked through a 
	 * {@link ScaleToFitImgTrafo}.
	 * @param tStack registering TrafoStack
	 * @param link the ScaleToFitImgTrafo the stack is linked through.
	 * @param dsNr the dataset number
	 */
	public void register(TrafoStack tStack, ScaleToFitImgTrafo link, int dsNr) {
		// The new link is appended; duplicates are not checked, so registering the same trafo
		// twice adds two links.
		links.add(new Link(tStack,link,dsNr));
		// The stack re-initializes after linking, and the cached isPossible flag is cleared
		// because the new stack has not been checked yet.
		tStack.refreshInitialization();
		
		// clear rendering possible flag, we have to re-check..
		isPossible=false;
	}
	
	
	/**
	 * Called by {@link TrafoStack} instances to removed a 
	 * {@link ScaleToFitImgTrafo} from the linke list
	 * @param link the ScaleToFitImgTrafo to unlink.
	 */
	public void unregister(ScaleToFitImgTrafo link) {
		// find index
		int i=0;
		// Only the lookup and removal run under the list lock; other readers of links do not
		// synchronize.
		synchronized (links) {
			// Matches by identity, and only the first link with this trafo is removed.
			while ((i<links.size()) && (links.get(i).trafo!=link))
				i++;
			
			//did we find it?
			if (i<links.size())
				links.remove(i);
		}
	}
	
	
	/**
	 * Returns the smallest maximum scale value of all registered trafo stacks.
	 * @return the scale, or -1 if a link could not determine its scale
	 */
	public double getMinimumScale(ScaleToFitImgTrafo trafo, Matrix4d pre) {
		
		// first, find the minimum spacing (in mm) amongst all linked data sets
		double spacing = Double.MAX_VALUE;
		// Spacing starts at Double.MAX_VALUE; with no links it stays there and the final ratio
		// tends to zero.
		for (int i=0; i<links.size(); i++) {
			Link l = links.get(i);
			
			double s = l.trafo.getSpacing();
			if (s<spacing)
				spacing = s;
		}
		
		// OK, now we have the minimim spacing -> now we can actually calculate 
		// the max. scale factors
		double scale = Double.MAX_VALUE;
		for (int i=0; i<links.size(); i++) {
			Link l = links.get(i);
						
			// All links are scaled against the common minimum spacing so their results are
			// comparable.
			double s = l.getScaleMM(spacing);
			
			// no scale could be determined for this link
			if (s<0)
				return -1.0;
			
			// The smallest scale wins so that every linked stack fits its viewport.
			if (s<scale)
				scale = s;
		}
		
		// now we have to adapt the current scale to the actual scaling
		// of this trafo (if we deal with multiple trafos with different spacing)
		return scale * (trafo.getSpacing()/spacing);
	}

	
	/**
	 * This flag is tagged true if all linked trafo stacks know the LUT-based pixel
	 * sampler after the particular {@link ScaleToFitImgTrafo}.
	 */
	protected boolean isPossible=false;
	
	
	/**
	 * Returns true if this linker supports rendering with the scale-to-fit
	 * trafo. That is, if all linked stacks know the LUT-based pixel
	 * sampler after the particular {@link ScaleToFitImgTrafo}.
	 * 
	 * @return
	 */
	public boolean isRenderingPossible() {
		
		// Once true, the flag stays set until register clears it; unregister does not reset it.
		if (isPossible)
			return true;
		
		for (int i=0; i<links.size(); i++) {
			Link l = links.get(i);
						
			// A negative pixel ticket before the scale-to-fit entry means that stack lacks the
			// LUT-based sampler.
			if (l.tStack == null || l.tStack.getPixelTicketBefore("img.scaletofit")<0)
				return false;
		}
		
		// all are OK -> tag and return true
		isPossible=true;
		return true;
	}
	
	
	/**
	 * Links in the clone are replaced by persisted links carrying each dataset's display width and
	 * height from dsDims.
	 */
	public TrafoLinker clone(IntHashtable<int[]> dsDims) throws CloneNotSupportedException {
		TrafoLinker c = (TrafoLinker) super.clone();
		c.isPossible = isRenderingPossible();
		
		if (links!=null) {
			// create new Link list
			List<Link> lis = new ArrayList<TrafoLinker.Link>(links.size());
			
			for (int i=0; i<links.size(); i++) {
				Link ol = links.get(i);
				// dsDims must hold an entry for every link's dataset number, with width at index 0
				// and height at index 1.
				int[] dims = dsDims.get(ol.dsNr);
				// The trafo and the scaledDims vector are shared with the source link, not copied.
				lis.add(new LinkPersisted(ol.trafo,ol.scaledDims,dims[0],dims[1]));
			}
			
			c.links=lis;
			return c;
		}
		
		return c;
	}
	

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("ScaleToFitImg.TrafoLinker@"+Integer.toHexString(hashCode())+" [");
		
		Iterator<Link> itr = links.iterator();
		while (itr.hasNext()) {
			Link l = itr.next();
			
			// Persisted links have a null stack, so this fails on a cloned linker.
			buf.append(Integer.toHexString(l.tStack.hashCode())+ " ");
		}
		
		buf.append("]");
		
		return buf.toString();
	}
	
}
