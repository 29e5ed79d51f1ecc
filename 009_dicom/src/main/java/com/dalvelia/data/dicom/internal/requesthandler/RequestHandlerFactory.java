/*
 * Picks the query handler for an entity from its requested SOP classes. A single key object class
 * gets KeyObjectRequestHandler, and a single class from the four listed UIDs gets
 * SecondaryCaptureRequestHandler. Anything else gets CFindHandler, including no classes, the
 * "pureload" directive, or more than one class. One shared factory instance is created by the
 * static initializer.
 */
package com.dalvelia.data.dicom.internal.requesthandler;

import com.dalvelia.data.dicom.internal.CFindHandler;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;

import org.dcm4che2.data.UID;

public class RequestHandlerFactory {

    protected static RequestHandlerFactory instance;

    static {
        instance = new RequestHandlerFactory();
    }

    public static RequestHandlerFactory getInstance() {
        return instance;
    }

    public IQueryRequestHandler getQueryRequestHandler(RequestedAppEntity reqQueryAE, String hpHandlerDirective, boolean doCGet) {
        String[] sopClasses = reqQueryAE.getRequestSOPClass();
        if (sopClasses == null || "pureload".equals(hpHandlerDirective)) {
            return new CFindHandler();
        }
        // With two or more classes the code falls through to CFindHandler, even when every one of
        // them is in the list below.
        if (sopClasses.length == 1) {
            String sopClass = sopClasses[0];
            // KeyObject
            if (UID.KeyObjectSelectionDocumentStorage.equals(sopClass)) {
                return new KeyObjectRequestHandler(doCGet);
            }
            if ("1.2.840.10008.5.1.4.1.1.11.1".equals(sopClass)
                    || "1.2.840.10008.5.1.4.1.1.11.2".equals(sopClass)
                    || "1.2.840.10008.5.1.4.1.1.11.3".equals(sopClass)
                    || "1.2.840.10008.5.1.4.1.1.11.4".equals(sopClass)) {
                return new SecondaryCaptureRequestHandler();
            }
        }
        return new CFindHandler();
    }
}
