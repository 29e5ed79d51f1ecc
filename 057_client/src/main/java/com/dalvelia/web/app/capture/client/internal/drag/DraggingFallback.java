/*
 * Emulates drag and drop with mouse events when the browser lacks native drag support, as one
 * shared instance. A left press records the gallery element under the pointer; previewed mouse
 * moves then start the drag and feed positions to the gallery, and the release either drops or
 * removes. With native support every method returns at once.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.user.client.Event;
import com.dalvelia.web.app.capture.client.internal.cap.CaptureGalleryClip;
import com.dalvelia.web.lib.shared.client.gui.gallery.ClipPanel;
import com.dalvelia.web.lib.shared.client.gui.gallery.Gallery;

public class DraggingFallback {
    private static DraggingFallback instance = new DraggingFallback();
    /**
     * Set when the instance is created: true only if native drag-and-drop events are unsupported.
     */
    protected boolean fb = !DragDropEventBase.isSupported();
    
    protected Object element;
    protected boolean dragging;
    
    public static DraggingFallback get() {
        return instance;
    }
    
    private DraggingFallback() {
        
    }
    
    public boolean isFallback() {
        return fb;
    }
    
    public void onMouseDownElement(Gallery<?> gallery, ClipPanel panel, MouseDownEvent event) {
        if(!fb)
            return;

        if(event.getNativeButton()==NativeEvent.BUTTON_LEFT) {
            // May be null when nothing is under the pointer, in which case onPreview ignores the
            // events that follow.
            element = gallery.getElement(event.getX(), event.getY());
            dragging = false;
            panel.getElement().getStyle().setCursor(Style.Cursor.MOVE);
        }
    }
    
    public boolean onPreview(Gallery<?> gallery, Event.NativePreviewEvent event) {
        if(!fb)
            return false;

        NativeEvent ne = event.getNativeEvent();
        
        if(element!=null) {
                if("mousemove".equals(ne.getType())) {
                    // The first move after the press starts the drag; later moves are drag-overs.
                    if(!dragging) {
                        ((DraggableGallery<?>)gallery).onDragStart((DraggableGalleryElement)element);
                        dragging = true;
                    } else {
                        ((DraggableGallery<?>)gallery).onDragOver(ne.getClientX(), ne.getClientY());
                    }
                } else if("mouseout".equals(ne.getType())) {
                    ne.stopPropagation();
                }
                
                // While a press is held, every previewed event is cancelled and reported as
                // consumed, so the interaction skips its own highlighting.
                ne.preventDefault();
                
                return true;
        }
        
        return false;
    }
    
    public void onMouseUp(Gallery<?> gallery, ClipPanel panel, MouseUpEvent event) {
        if(!fb)
            return;

        if(element!=null) {
            NativeEvent ne = event.getNativeEvent();
            
            // A release after movement removes the clip when client Y exceeds 100 and otherwise
            // drops at the pointer; a release without movement does neither.
            if(dragging && ne.getClientY()>100) {
                ((CaptureGalleryClip)panel).remove();
            } else if(dragging) {
                ((DraggableGallery<?>)gallery).onDrop(ne.getClientX(), ne.getClientY());
            }
            
            panel.getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
            event.preventDefault();
            event.stopPropagation();
        }
        
        element = null;
    }
    
    public void leave() {
        if(!fb)
            return;
        
        element = null;
    }
}
