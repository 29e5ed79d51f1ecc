package com.dalvelia.web.app.host.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * POJO that matches a client rendition with its last known update on the server.
 */
public class Rendition implements IsSerializable
{
        protected String base64encodedImage;
        protected String json;

        /**
         * Sets all fields at once; a null imgData makes toString report no-pixels.
         */
        public void set(int updatePixTicket, int updateMetaTicket, int renIdx, String imgData, String json)
        {
                this.updatePixTicket = updatePixTicket;
                this.updateMetaTicket = updateMetaTicket;
                // The index is kept as its decimal string, for example 3 becomes "3".
                this.updateIdx = ""+renIdx;
                this.base64encodedImage = imgData;
                this.json = json;
        }

        public String getUpdateIdx()
        {
                return updateIdx;
        }

        public String getImageData()
        {
                return base64encodedImage;
        }

        public String getJSON()
        {
                return json;
        }

        public void setJSON(String json)
        {
                this.json = json;
        }
        
        /**
		 * Last ticket known for the image update on the server.
		 */
		protected int updatePixTicket;

		public int getUpdatePixTicket()
		{
			return updatePixTicket;
		}

		/**
		 * Last ticket known for the meta update on the server.
		 */
		protected int updateMetaTicket;

		public int getUpdateMetaTicket()
		{
			return updateMetaTicket;
		}
		
		protected String updateIdx;
		
		@Override
		public String toString()
		{
			StringBuilder buff = new StringBuilder();
			buff.append("(");
			buff.append(updatePixTicket);
			buff.append(" / ");
			buff.append(updateMetaTicket);
			buff.append(" - ");
			// The image payload is summarised, not printed, to keep the output short.
			buff.append(base64encodedImage != null ? "pixels" : "no-pixels");
			buff.append(") ");
			return buff.toString();
		}

}// class
