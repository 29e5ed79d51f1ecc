/*
 * Hooks a gallery's clip panel to mouse events and to a global native event preview. Each event is
 * routed through DraggingFallback first, and when the fallback does not consume a previewed event,
 * the gallery element under the pointer is highlighted.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.user.client.Event;
import com.dalvelia.web.lib.shared.client.gui.gallery.ClipPanel;
import com.dalvelia.web.lib.shared.client.gui.gallery.Gallery;
import com.dalvelia.web.lib.shared.client.gui.gallery.GalleryInteraction;

public class DraggableGalleryInteraction extends GalleryInteraction implements Event.NativePreviewHandler, MouseDownHandler {
    protected ClipPanel panel;

    public void register(ClipPanel panel, Gallery<?> gallery) {
        // Mouse-down only starts fallback drags, so it is registered only when native drag events
        // are unsupported.
        if(DraggingFallback.get().isFallback())
            panel.addDomHandler(this, MouseDownEvent.getType());
        panel.addDomHandler(this, MouseUpEvent.getType());
        panel.addDomHandler(this, MouseOutEvent.getType());
        // The preview handler receives every native event, not only those on the panel.
        Event.addNativePreviewHandler(this);

        this.gallery = gallery;
        this.panel = panel;
    }
        
    @Override
    public void onMouseDown(MouseDownEvent event) {
        DraggingFallback.get().onMouseDownElement(gallery, panel, event);
    }
    @Override
    public void onMouseUp(MouseUpEvent event) {
        DraggingFallback.get().onMouseUp(gallery, panel, event);
        // Fallback handling runs before the base mouse-up behaviour.
        super.onMouseUp(event);
    }
    public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        if(!DraggingFallback.get().onPreview(gallery, event)) {
            NativeEvent ne = event.getNativeEvent();
            gallery.highlightElement(ne.getClientX(), ne.getClientY());
        }
    }
}
