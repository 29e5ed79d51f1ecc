package com.dalvelia.web.app.capture.client;

import com.google.gwt.user.client.ui.Image;

// can be implemented to react on events from the capture service (selecting and creating captures)
//
public interface ICaptureHandler
{
    // send the available capture to the user
    public void notifyCaptureAvailable( int mov, int fraId, Image image, String docUid );

    // update capture order
    public void notifyCapturesReordered( int mov, int[] fraIds );

    // update movie
    public void notifyMovieUpdate( int mov, String name, int hDim, int vDim, int nrOfFrames, int fps );

}
