/*
 * Loads XDS-I documents, building one retrieve message per request. A DocumentCheck keeps its
 * state across calls, so documents that were loaded before are only selected again, not fetched
 * again. After loading, the data handlers collected by XDSLoader are stored. Pixel requests are
 * then passed through these handlers in turn, so handleLoadPixels depends on an earlier
 * handleLoadRequest.
 */
package com.dalvelia.data.xds;

import com.dalvelia.data.DataHandlerFeedback;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.util.ProgressUtils;
import com.dalvelia.data.util.QueryUtils;
import com.dalvelia.data.xds.internal.DocumentCheck;
import com.dalvelia.data.xds.internal.xds.XDSLoader;
import com.dalvelia.data.xds.internal.xds.XDSRetrieveMsg;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;
import com.dalvelia.thirdparty.json.Rsp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class XDSRepositoryHandler implements IDataHandler
{
   /**
    * This is shared across all load calls on this handler and passed to each XDSLoader, which lets
    * getLoaded recognise documents retrieved earlier.
    */
   protected DocumentCheck docs         = new DocumentCheck();
   /**
    * Set at the end of each handleLoadRequest, and replaced on every call.
    */
   protected List<IDataHandler> dataHandlers;
   
   public XDSRepositoryHandler()
   {
      super();
   }

   public void handleLoadRequest(Iterable<String> requests, IRoot dataRoot, String backgroundImage,
                                 String hpHandlerDirective, String chan,
                                 DumpHandler dumpHandler, SubOperationResult sub)
   {
      SubOperationResult subRes = sub != null ? sub : new SubOperationResult();
      String assertion = null;
      for(Iterator<String> checkItr = requests.iterator(); checkItr.hasNext();) {
         String req = checkItr.next();
         if(req.startsWith("assertion://")) {
            assertion = req.substring("assertion://".length());
            continue;
         } 
         // Each non-assertion request counts as one instance to load, with one request per
         // document.
         subRes.incInstancesToLoad();
      }
      EventManager man = EventManager.getInstance();
      DataHandlerFeedback.sendQRResult(man, new ArrayList<>(), backgroundImage, hpHandlerDirective, chan);
      List<XDSRetrieveMsg> msgs = new ArrayList<XDSRetrieveMsg>();
      for(Iterator<String> reqItr = requests.iterator(); reqItr.hasNext();) {
         String req = reqItr.next();
         if(req.startsWith("assertion://")) {
            continue;
         }
         int urlEnd   = req.indexOf("?");
         int prtEnd   = req.startsWith("xdsi://") ? "xdsi://".length() : "xdsi:".length();
         String url   = req.substring(prtEnd, urlEnd > 0 ? urlEnd : req.length());
         String par   = urlEnd > 0 ? req.substring(urlEnd+1) : "";
         Map<String, String> commands = QueryUtils.parse(par);
         // Requests are not grouped. Every request becomes its own retrieve message, and all
         // messages share the last assertion found.
         XDSRetrieveMsg msg = new XDSRetrieveMsg(url, commands, assertion);
         msgs.add(msg);
      }
      XDSLoader xds = new XDSLoader(dataRoot, hpHandlerDirective, docs, chan);
      for(int i = 0; i < msgs.size(); i++) {
         XDSRetrieveMsg msg = msgs.get(i);
         // documents loaded before are only selected again
         List<IInstance> loadedInsts = docs.getLoaded(msg.getKey());
         if(loadedInsts != null) {
            DataBuilder.selectLWStudyInst(dataRoot, loadedInsts);
         } else {
            xds.loadData(msgs.get(i), dumpHandler, subRes);
         }
         // Each message counts as one loaded instance, whether it was reselected or retrieved.
         subRes.incInstancesLoaded();
         ProgressUtils.progressLW(subRes.getInstancesLoaded(), subRes.getInstancesLoaded());
      }
      // These handlers are used afterwards by handleLoadPixels to serve pixel data.
      dataHandlers = xds.getDataHandlers();
      if(sub == null) {
         DataHandlerFeedback.sendLWResult(EventManager.getInstance(), dataRoot, backgroundImage, hpHandlerDirective, chan,
                                          subRes.getWarning());
      }
   }

   public void handleLoadRequest(DicomObject requests, IRoot dataRoot, String backgroundImage,
                                 String hpHandlerDirective, String chan,
                                 DumpHandler dumpHandler, SubOperationResult sub)
   {
      // If any referenced instance is already present in the data root, no document request is
      // made. The call still goes through the string overload with an empty list, so the feedback
      // events are still sent.
      boolean foundOne     = false;
      String sty           = requests.getString(Tag.StudyInstanceUID);
      DicomElement refSerSeq = requests.get(Tag.ReferencedSeriesSequence);
      for(int sr = 0; sr < refSerSeq.countItems(); sr++) {
         DicomObject refSer = refSerSeq.getDicomObject(sr);
         String ser = refSer.getString(Tag.SeriesInstanceUID);
         DicomElement refInstSeq = refSer.get(Tag.ReferencedSOPSequence);
         for(int in = 0, count = refInstSeq.countItems(); in < count; in++) {
            DicomObject obj = refInstSeq.getDicomObject(in);
            String ins = obj.getString(Tag.ReferencedSOPInstanceUID);
            if(dataRoot.contains(sty, ser, ins)) {
               foundOne = true;
            }
         }
      }
      List<String> reqs = null;
      if(!foundOne) {
         int pGroup = ~0xff & requests.resolveTag(9633833, "DALVELIA", false);
         String docUid = requests.getString(pGroup | 0x29);
         String hcoUid = requests.getString(pGroup | 0x30);
         String repUid = requests.getString(pGroup | 0x28);
         String repUrl = requests.getString(pGroup | 0x31);
         String req = "xdsi://"+repUrl+"?cUid="+(hcoUid != null ? hcoUid : "")+"&rUid="+repUid+"&dUid="+docUid;
         reqs = Collections.singletonList(req);
      } else {
         reqs = Collections.emptyList();
      }
      handleLoadRequest(reqs, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
   }
   
   @Override
   public List<IInstance> handleLoadPixels(EventManager man, List<IInstance> requestedInstances, DumpHandler dumpHandler)
   {
      // toss this instances between the returned data handlers ...
      // we'll stop when no instances are left to process
      for(int i = 0; i < dataHandlers.size(); i++) {
         // Each handler gets back the instances the previous one left unhandled. The loop stops as
         // soon as none remain.
         if(requestedInstances.isEmpty()) break;
         requestedInstances = dataHandlers.get(i).handleLoadPixels(man, requestedInstances, dumpHandler);
      }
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
