/*
 * Turns RAD-69 load requests into retrieves, grouped by repository URL, and loads only the
 * instances that are not already in the data root. A first pass counts the instances and picks up
 * any assertion. A second pass parses each request, and either selects data that is already
 * present or adds the request to the retrieve message for its URL. Each message is then handed to
 * Rad69Loader, and the series locations are recorded on the root. The DicomObject overload builds
 * request strings from referenced series and instances, then uses the same path.
 */
package com.dalvelia.data.xds;

import com.dalvelia.data.DataHandlerFeedback;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.util.ProgressUtils;
import com.dalvelia.data.util.QueryUtils;
import com.dalvelia.data.xds.internal.rad69.Rad69Loader;
import com.dalvelia.data.xds.internal.rad69.Rad69Location;
import com.dalvelia.data.xds.internal.rad69.Rad69RetrieveMsg;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;
import com.dalvelia.thirdparty.json.Rsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rad69RepositoryHandler implements IDataHandler
{
   private static final Logger Log = LoggerFactory.getLogger(Rad69RepositoryHandler.class);
   
   public void handleLoadRequest(Iterable<String> requests, IRoot dataRoot, String backgroundImage,
                                 String hpHandlerDirective, String chan,
                                 DumpHandler dumpHandler, SubOperationResult sub)
   {
      SubOperationResult subRes = sub != null ? sub : new SubOperationResult();
      int instancesToLoad  = 0;
      int instancesLoaded  = 0;
      String assertion     = null; 
      for(Iterator<String> checkItr = requests.iterator(); checkItr.hasNext();) {
         String req = checkItr.next();
         // When several assertions are present, the last one wins. It applies to every message,
         // including requests that come before it, because it is collected before any message is
         // built.
         if(req.startsWith("assertion://")) {
            assertion = req.substring("assertion://".length());
            continue;
         } 
         instancesToLoad++;
      }
      subRes.addInstancesToLoad(instancesToLoad);
      EventManager man = EventManager.getInstance();
      // An empty query/retrieve result is sent before any loading starts.
      DataHandlerFeedback.sendQRResult(man, new ArrayList<>(), backgroundImage, hpHandlerDirective, chan);
      Map<String, Rad69Location> serLoc      = new HashMap<String, Rad69Location>();
      Map<String, Rad69RetrieveMsg> msgs     = new HashMap<String, Rad69RetrieveMsg>();
      for(Iterator<String> reqItr = requests.iterator(); reqItr.hasNext();) {
         String req = reqItr.next();
         if(req.startsWith("assertion://")) {
            continue;
         }
         if(Log.isInfoEnabled()) {
            Log.info("RAD-69 Request: "+req);
         }
         int urlEnd   = req.indexOf("?");
         int prtEnd   = req.startsWith("rad69://") ? "rad69://".length() : "rad69:".length();
         String url   = req.substring(prtEnd, urlEnd > 0 ? urlEnd : req.length());
         String par   = urlEnd > 0 ? req.substring(urlEnd+1) : "";
         Map<String, String> commands = QueryUtils.parse(par);
         String styUid= commands.get("sty");
         String serUid= commands.get("ser");
         String insUid= commands.get("ins");
         // When the instance can already be selected from the data root, it only counts toward
         // local progress. Otherwise it is queued for retrieval.
         if(!DataBuilder.selectLWDcm(dataRoot, styUid, serUid, insUid, null)) {
            // Without a "?" the whole request is used as the destination.
            String dest = req.substring(0, urlEnd > 0 ? urlEnd : req.length());
            // one retrieve message per repository url
            Rad69RetrieveMsg msg = msgs.get(url);
            if(msg == null) {
               msgs.put(url, msg = new Rad69RetrieveMsg(url, dest, assertion));
            }
            msg.add(commands);
            // The first destination seen for a series is kept. Later requests for the same series
            // do not replace it.
            if(!serLoc.containsKey(serUid)) {
               serLoc.put(serUid, new Rad69Location("rad69", dest));
            }
         } else {
            instancesLoaded++;
            ProgressUtils.progressLW(instancesLoaded, instancesToLoad);
         }
      }
      if(!msgs.isEmpty()) {
         Rad69Loader xds = new Rad69Loader(dataRoot, hpHandlerDirective, chan);
         // subRes may be shared with the caller and already hold counts. This baseline isolates
         // what the retrieves below add.
         int loadedBefore = subRes.getInstancesLoaded();
         for(Iterator<Rad69RetrieveMsg> itr = msgs.values().iterator(); itr.hasNext();) {
            xds.loadData(itr.next(), dumpHandler, subRes);
            // Progress combines the local count with what the retrieves have added to subRes.
            ProgressUtils.progressLW(instancesLoaded + subRes.getInstancesLoaded() - loadedBefore, instancesToLoad); 
         }
         if(!serLoc.isEmpty()) {
            dataRoot.addSeriesLocations(serLoc);
         }
      }
      // The local count is added only after the retrieves. This keeps the progress formula above
      // from counting these instances twice.
      subRes.addInstancesLoaded(instancesLoaded);
      // A caller that passed its own SubOperationResult is left to send the result. Only a
      // standalone call reports it here.
      if(sub == null) {
         DataHandlerFeedback.sendLWResult(EventManager.getInstance(), dataRoot, backgroundImage, hpHandlerDirective, chan,
                                          subRes.getWarning());
      }
   }

   public void handleLoadRequest(DicomObject requests, IRoot dataRoot, String backgroundImage,
                                 String hpHandlerDirective, String chan,
                                 DumpHandler dumpHandler, SubOperationResult sub)
   {
      // Masking off the low byte leaves the private block base. The protocol and URL are read at
      // offsets 0x22 and 0x26 within that block.
      int pGroup = ~0xff & requests.resolveTag(9633826, "DALVELIA", false);
      String prot= requests.getString(pGroup | 0x22);
      String url = requests.getString(pGroup | 0x26);
      String sty = requests.getString(Tag.StudyInstanceUID);
      List<String> reqs = new ArrayList<String>();
      DicomElement refSerSeq = requests.get(Tag.ReferencedSeriesSequence);
      for(int sr = 0; sr < refSerSeq.countItems(); sr++) {
         DicomObject refSer = refSerSeq.getDicomObject(sr);
         String ser = refSer.getString(Tag.SeriesInstanceUID);
         DicomElement refInstSeq = refSer.get(Tag.ReferencedSOPSequence);
         String base = prot+"://"+url+"?sty="+sty+"&ser="+ser+"&ins=";
         for(int i = 0, count = refInstSeq.countItems(); i < count; i++) {
            DicomObject obj = refInstSeq.getDicomObject(i);
            String ins = obj.getString(Tag.ReferencedSOPInstanceUID);
            if(!dataRoot.contains(sty, ser, ins)) {
               reqs.add(base+ins);
            }
         }
      }
      handleLoadRequest(reqs, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
   }
   
   /**
    * The list is returned unchanged, so this handler loads no pixel data itself.
    */
   @Override
   public List<IInstance> handleLoadPixels(EventManager man, List<IInstance> requestedInstances, DumpHandler dumpHandler)
   {
      return requestedInstances;
   }

   /**
    * Storing is not supported, so every call returns a failed response.
    */
   public JSONObject handleStoreRequest(JSONObject infJ, IDicomConvertible infD, List<DicomObject> dcms)
   {
      return Rsp.createFailed("Not implemented.");
   }
}
