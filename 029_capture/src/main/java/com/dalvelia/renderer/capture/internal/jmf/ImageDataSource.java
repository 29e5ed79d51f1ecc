package com.dalvelia.renderer.capture.internal.jmf;

import com.dalvelia.renderer.capture.internal.FrameableIterator;

import java.awt.Dimension;

import javax.media.Format;
import javax.media.Time;
import javax.media.format.RGBFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * Source of the movie: one video stream of the frames the iterator renders, each frame raw RGB
 * bytes row by row (the "raw" compression of the frameables).
 */
public class ImageDataSource extends PullBufferDataSource
{
    protected ImageSourceStream[] streams;

    public ImageDataSource ( int width , int height , int fps , FrameableIterator itr )
    {
        streams = new ImageSourceStream[] { new ImageSourceStream ( width , height , fps , itr ) };
    }

    public PullBufferStream[] getStreams ()
    {
        return streams;
    }

    public String getContentType ()
    {
        return ContentDescriptor.RAW;
    }

    public void connect ()
    {
    }

    public void disconnect ()
    {
    }

    public void start ()
    {
    }

    public void stop ()
    {
    }

    public Time getDuration ()
    {
        return DURATION_UNKNOWN;
    }

    public Object[] getControls ()
    {
        return new Object[0];
    }

    public Object getControl ( String type )
    {
        return null;
    }

    /**
     * Hands out one frame per read; a frame the iterator can not render ends the movie.
     */
    protected static class ImageSourceStream implements PullBufferStream
    {
        protected FrameableIterator itr;
        protected RGBFormat format;
        protected int fps;
        protected int frameNr = 0;
        protected boolean ended = false;

        public ImageSourceStream ( int width , int height , int fps , FrameableIterator itr )
        {
            this.itr = itr;
            this.fps = fps;
            format = new RGBFormat ( new Dimension ( width , height ) , width * height * 3 , Format.byteArray , fps ,
                24 , 1 , 2 , 3 , 3 , width * 3 , RGBFormat.FALSE , Format.NOT_SPECIFIED );
        }

        public boolean willReadBlock ()
        {
            return false;
        }

        public void read ( javax.media.Buffer buf )
        {
            byte[] frame = itr.hasNext () ? itr.next () : null;
            if ( null == frame )
            {
                ended = true;
                buf.setEOM ( true );
                buf.setOffset ( 0 );
                buf.setLength ( 0 );
                return;
            }
            buf.setData ( frame );
            buf.setOffset ( 0 );
            buf.setLength ( frame.length );
            buf.setFormat ( format );
            buf.setFlags ( buf.getFlags () | javax.media.Buffer.FLAG_KEY_FRAME );
            buf.setSequenceNumber ( frameNr );
            buf.setTimeStamp ( frameNr * 1000000000L / fps );
            frameNr++;
        }

        public Format getFormat ()
        {
            return format;
        }

        public ContentDescriptor getContentDescriptor ()
        {
            return new ContentDescriptor ( ContentDescriptor.RAW );
        }

        public long getContentLength ()
        {
            return LENGTH_UNKNOWN;
        }

        public boolean endOfStream ()
        {
            return ended;
        }

        public Object[] getControls ()
        {
            return new Object[0];
        }

        public Object getControl ( String type )
        {
            return null;
        }
    }
}
