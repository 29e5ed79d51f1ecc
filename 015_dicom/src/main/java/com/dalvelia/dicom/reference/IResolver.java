/*
 * Declares no methods; implementing it only marks a type.
 */
package com.dalvelia.dicom.reference;

public interface IResolver {
}
