package com.dalvelia.web.app.host.client.gui.display;

import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.client.ILocalManipulationTarget;
import com.dalvelia.web.app.host.client.gui.IDisplay;
import com.dalvelia.web.app.host.client.gui.IRemoveCallback;
import com.dalvelia.web.app.host.client.gui.display.rendition.RenditionPanel;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;

/**
 * Base display tying a rendition panel to one data set and tile, with message paths built once at
 * construction.
 */
public abstract class GeneralDisplay extends RenditionPanel implements IRemoveCallback, ILocalManipulationTarget, IHPWidget, IDisplay
    {
        protected String wigUid;
        /** Related data set. */
        protected int dsNr;
        /** Related tile index. */
        protected int tileIdx;
        protected int updateIdx;
        protected boolean updateRepresent;
        /** Related user-interface to send messages to. */
        protected String uiPath;
        /** Related tile element to send messages to (pg.ds.DsNr.ibx.1.tile.TileIdx+1). */
        protected String tilePath;
        

        /**
         * Creates a new General Display.
         * @param wigUid the widget uid.
         * @param dsNr data set containing the displayed object.
         * @param tileIdx the tile index inside the data set.
         * @param updateIdx the update index.
         */
        public GeneralDisplay(String wigUid, int dsNr, int tileIdx, int updateIdx)
            {
                this.wigUid = wigUid;
                this.dsNr = dsNr;
                this.tileIdx = tileIdx;
                this.updateIdx = updateIdx;
                // Paths are fixed at construction; a later channel change is not reflected.
                uiPath = "ch." + EventComm.getChannel() + ".ui.ds." + dsNr + ".front";
                // The ibx segment is always 1 and tile numbers are one-based, e.g. dsNr 2, tileIdx
                // 0 gives pg.ds.2.ibx.1.tile.1.
                tilePath = "pg.ds." + dsNr + ".ibx." + 1 + ".tile." + (tileIdx +1);
            }

   
        @Override
        public String getWigUid(){
            return wigUid;
        }
        
        /**
         * @return the data set of the displayed object.
         */
        @Override
        public int getDsNr()
            {
               return dsNr;
            }

        /**
         * @return the tile index plus one.
         */
        @Override
        public int getIbxNr()
            {
               // Returns tileIdx plus one, matching the one-based tile number in tilePath.
               return tileIdx +1;
            }

        /**
         * @return the tile index of the displayed object.
         */
        @Override
        public int getTileIndex()
            {
                return tileIdx;
            }

        /**
         * @return the update index given at construction.
         */
        @Override
        public int getUpdateIdx()
            {
                return updateIdx;
            }

        @Override
        public void setUpdateRepresent(boolean represents){
            updateRepresent = represents;
        }
        
        @Override
        public boolean isUpdateRepresent(){
            return updateRepresent;
        }

        /**
         * @return the UI path that renders the receiver.
         */
        @Override
        public String getUIPath(){
            return uiPath;
        }

        /**
         * @return this display as the renderer tile.
         */
        @Override
        public Widget getRendererTile()
            {
                return this;
            }

        /**
         * Returns the (maybe overridden) width of the rendition.
         */
        @Override
        public int getRenditionWidth()
            {
                // Offset width is 0 while the widget is not attached or hidden.
                return getOffsetWidth();
            }

        /**
         * Returns the (maybe overridden) height of the rendition.
         */
        @Override
        public int getRenditionHeight()
            {
                return getOffsetHeight();
            }

        @Override
        public String getTilePath(){
            return tilePath;
        }
}
