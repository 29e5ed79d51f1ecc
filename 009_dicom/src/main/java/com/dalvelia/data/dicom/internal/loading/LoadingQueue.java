/*
 * Declares a class with no fields, constructors or methods.
 */
package com.dalvelia.data.dicom.internal.loading;

public class LoadingQueue {
}
