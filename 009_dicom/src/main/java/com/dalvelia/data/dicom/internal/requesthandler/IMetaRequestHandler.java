/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.dalvelia.data.dicom.internal.requesthandler;

public interface IMetaRequestHandler {

}
