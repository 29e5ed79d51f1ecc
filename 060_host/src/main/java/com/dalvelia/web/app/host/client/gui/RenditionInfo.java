/*
 * Holds the paths, local manipulation target and JSON properties of one rendition, and resolves
 * template variables for it. Only "tilepath" and "lang" are answered here. Any other name is
 * passed to the local target when that target is a variable provider. The number and id getters
 * read through the local target.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.app.host.client.ILocalManipulationTarget;
import com.dalvelia.web.lib.shared.client.action.IVarProvider;

public class RenditionInfo implements IVarProvider
{
   protected final String uiPath;
   protected final String tilePath;
   protected final ILocalManipulationTarget localTarget;
   protected final JSONObject properties;

   public RenditionInfo(String uiPath, String tilePath, ILocalManipulationTarget localTarget, JSONObject properties)
   {
      this.uiPath = uiPath;
      this.tilePath = tilePath;
      this.localTarget = localTarget;
      this.properties = properties;
   }

   public String getUIPath()
   {
      return uiPath;
   }

   @Override
   public String resolve(String varName)
   {
      // Names are matched exactly and are case-sensitive. An unknown name returns null if the
      // target cannot resolve it, and a null name throws.
      if (varName.equals("tilepath"))
         return tilePath;
      else if (varName.equals("lang"))
         return HostMsgWrapper.Msg.locale();
      else if (localTarget instanceof IVarProvider)
         return  ((IVarProvider)localTarget).resolve(varName);
      else
         return null;
   }

   public ILocalManipulationTarget getLocalInteractionTarget()
   {
      return localTarget;
   }

   public JSONObject getProperties()
   {
      return properties;
   }

   /**
    * The getters that read through the local target throw if it was constructed as null.
    */
   public int getDsNr()
   {
      return localTarget.getDsNr();
   }
   
   public int getIbxNr()
   {
      return localTarget.getIbxNr();
   }

   public String getRenId()
   {
      return localTarget.getRenId();
   }

   public String getTilePath()
   {
      return tilePath;
   }
}
