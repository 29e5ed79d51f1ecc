/*
 * Marker interface that sets video instances apart from other IInstance types, adding no members
 * of its own.
 */
package com.dalvelia.dicom.video;

import com.dalvelia.dicom.IInstance;

public interface IVideoInstance extends IInstance {

}
