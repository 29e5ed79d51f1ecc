/*
 * Groups linked zoom trafos by dataset number and copies zoom changes between the groups. register
 * and unregister follow the same group rules as the translation linker. A zoom center is carried
 * across in display space: it is mapped forward through the sender's stack up to "img.zoom",
 * mirrored horizontally, then mapped back through each receiver's own stack. A zoom factor is
 * copied unchanged to the trafos of every other dataset.
 */
package com.dalvelia.med.mammo.trafo.zoom;

import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class TrafoLinker {


	protected class Link {
		public ImageSpaceZoomMammoTrafo
			trafo;
		public TrafoStack 
			tStack;

		public Link(TrafoStack tStack, ImageSpaceZoomMammoTrafo trafo) {
			this.trafo = trafo;
			this.tStack = tStack;
		}
	}

	protected class DsLinks {
		public int
			dsNr;
		public List<Link>
			links;

		public DsLinks(int dsNr) {
			links = new ArrayList<TrafoLinker.Link>();
			this.dsNr = dsNr;
		}
	}

	
	protected List<DsLinks> links;


	public TrafoLinker() {
		links = new ArrayList<TrafoLinker.DsLinks>();
	}



	/**
	 * The first trafo of a dataset number starts its group and keeps sending. Any later trafo with
	 * that number is marked so that it only receives.
	 */
	public void register(TrafoStack tStack, ImageSpaceZoomMammoTrafo link, int dsNr) {
		DsLinks dsLinks = null;
		synchronized(links) {
			int i = 0;
			while (i < links.size() && dsLinks == null) {
				if (links.get(i).dsNr == dsNr) {
					dsLinks = links.get(i);
				}
				i++;
			}

			if (dsLinks == null) {
				links.add(dsLinks = new DsLinks(dsNr));
			} else {
				link.markSuppressSending();
			}
		}

		synchronized(dsLinks) {
			dsLinks.links.add(new Link(tStack, link));
		}


		tStack.refreshInitialization();
	}

	/**
	 * Removes the first matching trafo object, if there is one. An empty group stays in the list.
	 */
	public void unregister(ImageSpaceZoomMammoTrafo trafo) {
		DsLinks dsLinks = null;
		synchronized(links) {
			int i = 0;
			while (i < links.size() && dsLinks == null) {
				if (links.get(i).dsNr == trafo.dsNr) {
					dsLinks = links.get(i);
				}
				i++;
			}
		}

		if (dsLinks == null) {
			return;
		}
	
		synchronized(dsLinks) {
			int i = 0;
			while (i < dsLinks.links.size() && dsLinks.links.get(i).trafo != trafo) i++;
			if (i < dsLinks.links.size()) {
				dsLinks.links.remove(i);
			}
		}
	}

	/**
	 * Each side uses its own stack, so datasets whose transforms differ still line up on screen.
	 * Example: with display width 1000, a center that maps to display x 300 is sent as x 700, and
	 * each receiver maps that point back through its inverted stack.
	 */
	public void doZoom(Point3d center, boolean internal, ImageSpaceZoomMammoTrafo trafo) {
		Matrix4d da2di = trafo.tStack.getStackBeforeIncluding("img.zoom");
		// A copy, so that inverting it leaves da2di free for the forward mapping.
		Matrix4d di2da = new Matrix4d(da2di);
		di2da.invert();
		
		Point3d disp = new Point3d(center);
		da2di.transform(disp);

		// mirror horizontally in display space
		disp.x = trafo.tStack.getDispWidth() - disp.x;
		
		int d = 0;
		while (d < links.size()) {
			DsLinks dsLinks = links.get(d);
			if (dsLinks.dsNr != trafo.dsNr) {
				int i = 0;
				while (i < dsLinks.links.size()) {
					Link l = dsLinks.links.get(i);
					
					// A fresh point for each receiver, because transform overwrites it in place.
					Point3d centerInv = new Point3d(disp.x, disp.y, disp.z);
					
					Matrix4d m_da2di = l.tStack.getStackBeforeIncluding("img.zoom");
					Matrix4d m_di2da = new Matrix4d(m_da2di);
					m_di2da.invert();

					m_di2da.transform(centerInv);

					l.trafo.setZoomCenter(centerInv, internal, false);

					i++;
				}
			}
			d++;
		}
	}

	/**
	 * Skips the trafos of the sender's dataset and the sender itself. Each receiver then runs its
	 * own setZoomFactor check.
	 */
	public void doZoom(double zoom, boolean internal, ImageSpaceZoomMammoTrafo trafo) {
		int d = 0;
		while (d < links.size()) {
			DsLinks dsLinks = links.get(d);
			if (dsLinks.dsNr != trafo.dsNr) {
				int i = 0;
				while (i < dsLinks.links.size()) {
					Link l = dsLinks.links.get(i);
					if (l.trafo != trafo) {
						l.trafo.setZoomFactor(zoom, internal);
					}
					i++;
				}
			}
			d++;
		}
	}

	/**
	 * Lists the hex hash code of the stack of each registered link, group by group.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("MammoZoom.TrafoLinker@" + Integer.toHexString(hashCode()) + " [");
		int d = 0;
		while (d < links.size()) {
			Iterator<Link> itr = links.get(d).links.iterator();
			while (itr.hasNext()) {
				Link l = itr.next();
				buf.append(Integer.toHexString(l.tStack.hashCode()) + " ");
			}
			d++;
		}
		buf.append("]");
		return buf.toString();
	}
}
