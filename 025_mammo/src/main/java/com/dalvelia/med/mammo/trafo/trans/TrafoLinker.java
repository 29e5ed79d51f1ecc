/*
 * Groups linked translation trafos by dataset number and copies offset changes between the groups.
 * register adds a trafo to the group for its dataset, creating the group if needed. doInv gives
 * every trafo in each other group the source offset with its x sign flipped. The group list and
 * each group are locked on register and unregister.
 */
package com.dalvelia.med.mammo.trafo.trans;

import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Vector2d;

public class TrafoLinker {


	/**
	 * One registered trafo together with the stack it belongs to.
	 */
	public class Link {
		public ImageSpaceTranslationMammoTrafo
			trafo;
		public TrafoStack
			tStack;

		public Link(TrafoStack tStack, ImageSpaceTranslationMammoTrafo trafo) {
			this.trafo = trafo;
			this.tStack = tStack;
		}
	}

	/**
	 * All trafos registered under one dataset number.
	 */
	public class DsLinks {
		public int
			dsNr;
		public List<Link>
			links;

		public DsLinks(int dsNr) {
			links = new ArrayList<Link>();
			this.dsNr = dsNr;
		}
	}


	protected List<DsLinks> links;


	public TrafoLinker() {
		links = new ArrayList<DsLinks>();
	}



	/**
	 * The search stops at the first group whose dsNr matches. With no match, a new group is added
	 * at the end.
	 */
	public void register(TrafoStack tStack, ImageSpaceTranslationMammoTrafo link, int dsNr) {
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
				// The group already has a sender, so this trafo only receives.
				link.markSuppressSending();
			}
		}

		synchronized(dsLinks) {
			dsLinks.links.add(new Link(tStack, link));
		}

		// Runs after the trafo has been added, so the stack re-initialises with the link in place.
		tStack.refreshInitialization();
	}

	/**
	 * Removes only the first entry that is this same trafo object. It does nothing if the group or
	 * the entry is missing. An emptied group stays in the list.
	 */
	public void unregister(ImageSpaceTranslationMammoTrafo trafo) {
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
	 * Trafos with the sender's own dataset number are skipped. Example: an offset of (5, 3)
	 * reaches the others as (-5, 3).
	 */
	public void doInv(Vector2d dispVec, boolean internal, ImageSpaceTranslationMammoTrafo trafo) {
		int d = 0;
		while (d < links.size()) {
			DsLinks dsLinks = links.get(d);
			if (dsLinks.dsNr != trafo.dsNr) {
				int i = 0;
				while (i < dsLinks.links.size()) {
					Link l = dsLinks.links.get(i);
					
					// A new vector for each target, so no receiver shares an object with another.
					Vector2d dispOffset = new Vector2d(-dispVec.x, +dispVec.y);
					
					l.trafo.setDisplaySpaceOffset(dispOffset, internal, false);
					i++;
				}
			}
			d++;
		}
	}

	public List<DsLinks> getLinks() {
		return links;
	}

	/**
	 * Lists the hex hash code of the stack of each registered link, group by group.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("MammoTranslation.TrafoLinker@" + Integer.toHexString(hashCode()) + " [");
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
