/*
 * A JMF MediaLocator whose real target is an OutputStream and not a URL. The given stream is
 * wrapped once in a SeekableOutputStream, and that wrapper is handed to whoever writes through the
 * locator.
 */
package com.dalvelia.renderer.capture.internal.jmf;

import com.dalvelia.utils.stream.SeekableOutputStream;

import java.io.OutputStream;

import javax.media.MediaLocator;

public class StreamMediaLocator extends MediaLocator
{
    //                                                              attribute
    // protected ----------------------------------------------------------------------------------

    protected final SeekableOutputStream sOut;

    //                                                              constructor
    // public -------------------------------------------------------------------------------------

    public StreamMediaLocator ( OutputStream sOut )
    {
        // fixed placeholder locator; the actual target is the wrapped stream
        super ( "stream:local" );
        
        // The wrapper is built once here, so every caller of getOutputStream writes through the
        // same object.
        this.sOut = new SeekableOutputStream ( sOut );
    }

    //                                                              methods
    // public -------------------------------------------------------------------------------------

    public SeekableOutputStream getOutputStream ()
    {
        // Returns the same wrapper on each call, not a new one.
        return sOut;
    }
}
