/*
 * Gallery of MaskGalleryElement tiles kept in step with the masks of one display set. It registers
 * itself with EventComm when built; notifyMasksAvailable reconciles the tiles by mask id, updating
 * existing ones, creating new ones and dropping those whose mask is gone, while detaching and
 * reattaching the tiles if the gallery is attached. Selecting a tile sends a select event carrying
 * the display set number from the last mask list. Preview notifications reach the tile with the
 * matching id.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.maskeditor.client.DisplaySetMasks;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.IMasksHandler;
import com.dalvelia.web.app.maskeditor.client.Mask;
import com.dalvelia.web.lib.shared.client.gui.gallery.Gallery;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------------------------------
public class MaskGalleryPanel extends Gallery< MaskGalleryElement > implements IMasksHandler {

	/**
	 * Display set number from the last notifyMasksAvailable; 0 before that, and sent with every
	 * selection.
	 */
	protected int ds;

	//----------------------------------------------------------------------------------------------------
	public MaskGalleryPanel( AbsolutePanel parent, int topPos ) {
		super( parent, topPos );
		setStylePrimaryName( "gallery-panel" ); //via css
		EventComm.registerMaskHandler( this ); //as handler here
	} //MaskGalleryPanel

	//----------------------------------------------------------------------------------------------------
	protected void removeElements() {
		// Only detaches the tiles from their parent; the list is left unchanged.
		for( int i = 0; i < elements.size(); i++ ) {
			MaskGalleryElement el = elements.get( i );
			el.removeFromParent();
		}
	} //removeElements

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void handleSelected( MaskGalleryElement el ) {
		EventComm.sendSelectMaskEvent( ds, el.getId() );
	} //handleSelected

	//----------------------------------------------------------------------------------------------------
	@Override
	public void notifyMaskSelected( String maskId ) {
	} //notifyMaskSelected

	//----------------------------------------------------------------------------------------------------
	@Override
	public void notifyMasksAvailable( DisplaySetMasks dsPre ) {
		// Stored before reconciling, so selections from now on carry the new set number.
		this.ds = dsPre.getDsNr(); //remember here
		synchronized( this ) { //careful
			if ( attached ) removeElements();
			// Working copy: each mask found crosses its tile off, leaving only tiles whose mask is
			// no longer in the list.
			List<MaskGalleryElement> obsolete = new ArrayList<MaskGalleryElement>( elements.size() );
			for( int i = 0; i < elements.size(); i++ ) obsolete.add( elements.get( i ) ); //copy list
			List<Mask> presets = dsPre.getMasks();
			List<Image> images = dsPre.getImages();
			for( int i = 0; i < presets.size(); i++ ) {
				Mask m = presets.get( i );
				MaskGalleryElement mge = resolve( m.getId() );
				// Masks and images are paired by index, so the image list needs an entry for each
				// mask; new tiles go to the end while existing ones keep their place.
				if ( mge == null ) elements.add( mge = new MaskGalleryElement( m, images.get( i ) ) ); //only new elements being added
				else mge.update( m ); //only update outstanding element
				// For a newly created tile this removes nothing, since it was never in the copy.
				obsolete.remove( mge ); //but here still present
			}
			while( obsolete.isEmpty() == false ) {
				MaskGalleryElement mge = obsolete.remove( 0 );
				elements.remove( mge );
				parent.remove( mge ); //remove disc element from parent
			}
			// Reattaches the reconciled list in its new order.
			if ( attached ) attachElements();
		}
	} //notifyMasksAvailable

	//----------------------------------------------------------------------------------------------------
	private MaskGalleryElement resolve( String id ) {
		for( int i = 0; i < elements.size(); i++ ) {
			MaskGalleryElement mge = elements.get( i );
			// First match wins; ids are compared with equals, so the id passed in must not be
			// null.
			if ( id.equals( mge.getId() ) ) return mge;
		}
		return null;
	} //resolve

	//----------------------------------------------------------------------------------------------------
	@Override
	public void notifyPresetPreview( String presetId, Image preview ) {
		//information is forwarded to mask gallery elements
		for( int i = 0; i < elements.size(); i++ ) {
			MaskGalleryElement el = elements.get( i );
			// Only the first tile with this id is rebuilt; setImage ignores the preview and uses
			// its own background.
			if ( presetId.equals( el.getId() ) ) {
				el.setImage( preview );
				break;
			} //if
		}
	} //notifyPresetPreview
	
} //end of class MaskGalleryPanel
