/*
 * Covers a host panel with a layer that accepts browser drag-and-drop. Drag-over feedback and drop
 * handling go through DragDropUtil. A drop becomes a "load" command addressed to this channel's
 * data handler. register must come first, because it attaches the panel, sizes it and hooks both
 * DOM handlers; unregister only detaches it.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.HasDragOverHandlers;
import com.google.gwt.event.dom.client.HasDropHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Panel;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.client.HostMsgWrapper;

public class RootDragDropPanel extends AbsolutePanel implements HasDropHandlers, HasDragOverHandlers, DropHandler, DragOverHandler
   {
      /**
       * Creates things that must be unregistered with {@link #unregister(Panel)}.
       */
      public void register(Panel add2)
         {
            add2.add(this);
            // The size is copied from the host once at registration, so later host resizes are not
            // followed.
            setSize(add2.getOffsetWidth() + "px", add2.getOffsetHeight() + "px");
            // The returned registrations are not kept, so the handlers stay attached after
            // unregister. Each further register call adds another pair.
            addDragOverHandler(this);
            addDropHandler(this);
         }

      /**
       * Destroys things that where created with {@link #register(Panel)}.
       */
      public void unregister(Panel remFrom)
         {
            remFrom.remove(this);
         }

      @Override
      public HandlerRegistration addDropHandler(DropHandler handler)
         {
            return addDomHandler(handler, DropEvent.getType());
         }

      @Override
      public HandlerRegistration addDragOverHandler(DragOverHandler handler)
         {
            return addDomHandler(handler, DragOverEvent.getType());
         }

      @Override
      public void onDragOver(DragOverEvent event)
         {
            // Cancelling dragover is what lets the browser accept a drop here. Stopping
            // propagation keeps outer handlers from reacting as well.
            event.preventDefault();
            event.stopPropagation();
            DragDropUtil.handleDrag(event, this, HostMsgWrapper.Msg.DnDLoadData());
         }

      @Override
      public void onDrop(DropEvent event)
         {
            // Cancelling the drop keeps the browser from opening the dropped item itself.
            event.preventDefault();
            event.stopPropagation();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", new JSONString("load"));
            // The destination has the form "ch.<channel>.data.handler", using the current
            // EventComm channel.
            jsonObject.put("dst", new JSONString("ch." + EventComm.getChannel() + ".data.handler"));

            DragDropUtil.handleDrop(event, jsonObject);
         }
   }
