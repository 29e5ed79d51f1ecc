/*
 * Decides, one instance at a time, whether a selection accepts it.
 */
package com.dalvelia.dicom;

public interface ISelection {
    public boolean accept(IInstance i);
}
