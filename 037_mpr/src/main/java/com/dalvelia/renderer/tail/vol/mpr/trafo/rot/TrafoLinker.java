/*
 * Holds every MPR rotation trafo that shares this linker, each paired with its stack, and passes a
 * rotation matrix, a patient-space rotation center or a reset on to each of them. A trafo joins
 * through register (MPRRotationTrafo.linkTrafo registers its own trafo as well) and leaves through
 * unregister on finish. Matrices and centers are first mapped into each link's stack by the
 * inherited transform methods; links for which these return null are skipped.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.rot;

import com.dalvelia.renderer.tail.vol.mpr.trafo.AbstractTrafoLinker;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * the trafo linker provides methods for accessing linked MPRRotationTrafo transparently.<br>
 * Provides implementation for MPRRotation methods which are used for linking.<br><br>
 * 
 * This must be adapted in case of new methods - in both directions - are added.
 */
public class TrafoLinker extends AbstractTrafoLinker {

	/** link between stack and MPR rotation trafo */
	protected class Link {

		/** the linked MPR rotation trafo */
		public MPRRotationTrafo trafo;
		
		/** current MPR stack */
		public TrafoStack tStack;
		
		public Link( TrafoStack tStack, MPRRotationTrafo trafo ) {		
			this.trafo = trafo;
			this.tStack = tStack;		
		}
	}
	
	protected List<Link> links = new ArrayList<Link>();
	
	public void register( TrafoStack tStack, MPRRotationTrafo trafo ) {
		links.add( new Link( tStack, trafo ));
		// A new member may not be ready yet, so the cached render check must run again.
		isPossible = false;
	}
	
	public void unregister( MPRRotationTrafo trafo ) {
		int i = 0;
		// Matches by identity and removes only the first entry for that trafo; an unknown trafo
		// leaves the list unchanged.
		synchronized( links ) {
			for (; i < links.size(); i++) {
				if ( links.get( i ).trafo == trafo ) {
					break;
				}
			}
			if ( i < links.size()) {
				links.remove( i );
			}				
		}
	}
	
	public boolean isLinked() {
		return !links.isEmpty();
	}
	
	protected boolean isPossible = false;
	
	/**
	 * Turns true only once every linked trafo has a non-negative pixel ticket, and stays cached
	 * until the next register.
	 */
	public boolean isRenderingPossible() {
		if ( isPossible ) {
			return true;
		} else {
			for ( int i = 0; i < links.size(); i++) {
				Link l = links.get( i );
				// linkedPixelTicket skips the linker check in getPixelTicket, which would
				// otherwise call back into this method.
				if ( l.trafo.linkedPixelTicket() < 0 ) {
					return false;
				}
			}
			isPossible = true;
			return true;
		}
	}

	public void setRotationMatrix( Matrix4d mat, TrafoStack tStack ) {
		for ( int i = 0; i < links.size(); i++) {
			Link l = links.get( i );
			// mat is given relative to the caller's tStack and is re-expressed for each link's own
			// stack.
			Matrix4d m = transform( l.tStack, tStack, mat );
			if ( m != null ) {
				MPRRotation.setRotationMatrixInt( l.trafo, l.tStack, m );					
			}
		}
	}
	
	public void setRotationCenterPat( Point3dFoR center ) {
		for ( int i = 0; i < links.size(); i++) {
			Link l = links.get( i );
			Point3d ctr = transform( l.tStack, center );
			if ( ctr != null ) {
				// setRotationCenterPatInt converts to data coords and folds each trafo's current
				// rotation into its accumulated one.
				MPRRotation.setRotationCenterPatInt( l.trafo, l.tStack, ctr );
			}
		}
	}
	
	public void reset() {
		for ( int i = 0; i < links.size(); i++) {
			// linkedReset, not reset(true), because reset(true) calls back into this linker.
			links.get( i ).trafo.linkedReset();
		}
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append( "MPRRotation.TrafoLinker@"+Integer.toHexString(hashCode())+" [" );
		for ( Iterator<Link> itr = links.iterator(); itr.hasNext(); ) {
			Link l = itr.next();
			buf.append( Integer.toHexString( l.tStack.hashCode() )+" " );
		}
		buf.append( "]" );
		return buf.toString();
	}
}
