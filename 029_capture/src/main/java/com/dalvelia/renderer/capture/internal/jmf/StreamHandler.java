package com.dalvelia.renderer.capture.internal.jmf;

import com.dalvelia.utils.stream.SeekableOutputStream;
import com.sun.media.datasink.BasicDataSink;

import java.io.IOException;

import javax.media.IncompatibleSourceException;
import javax.media.MediaLocator;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushDataSource;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.Seekable;
import javax.media.protocol.SourceTransferHandler;

/**
 * Data sink that writes the multiplexed movie into the output stream of a
 * {@link StreamMediaLocator}. The multiplexer seeks back to patch what it wrote before, so the
 * bytes are passed on to the target stream only at the end of the stream.
 */
public class StreamHandler extends BasicDataSink implements SourceTransferHandler, Seekable
{
    protected DataSource          source;
    protected PushSourceStream    stream;
    protected StreamMediaLocator  locator;
    protected SeekableOutputStream out;
    protected Buffer              buf = new Buffer ();

    public void setSource ( DataSource source ) throws IncompatibleSourceException
    {
        if ( !( source instanceof PushDataSource ) ) throw new IncompatibleSourceException ();

        this.source = source;
        this.stream = ( (PushDataSource) source ).getStreams () [ 0 ];
    }

    public void setOutputLocator ( MediaLocator locator )
    {
        this.locator = (StreamMediaLocator) locator;
    }

    public MediaLocator getOutputLocator ()
    {
        return locator;
    }

    public void open () throws IOException
    {
        source.connect ();
        out = locator.getOutputStream ();
        stream.setTransferHandler ( this );
    }

    public void start () throws IOException
    {
        source.start ();
    }

    public void stop () throws IOException
    {
        source.stop ();
    }

    public void close ()
    {
        stream.setTransferHandler ( null );
        source.disconnect ();
        removeAllListeners ();
    }

    public String getContentType ()
    {
        return source.getContentType ();
    }

    public Object[] getControls ()
    {
        return new Object[0];
    }

    public Object getControl ( String type )
    {
        return null;
    }

    public void transferData ( PushSourceStream stream )
    {
        try
        {
            buf.length = stream.read ( buf.buffer , 0 , Buffer.BufferLength );

            if ( buf.length > 0 ) out.write ( buf.buffer , 0 , buf.length );

            // the multiplexer tells the end by a read of -1
            if ( buf.length < 0 || stream.endOfStream () )
            {
                out.flush ();

                sendEndofStreamEvent ();
            }
        }
        catch ( IOException e )
        {
            sendDataSinkErrorEvent ( e.getMessage () );
        }
    }

    public long seek ( long where )
    {
        out.seek ( where );

        return where;
    }

    public long tell ()
    {
        return out.getPos ();
    }

    public boolean isRandomAccess ()
    {
        return true;
    }
}
