/*
 * Encodes an iterator of frames into a QuickTime movie written to an OutputStream, using the Java
 * Media Framework. doIt wraps the iterator in an image data source and takes a processor through
 * Configured and Realized. It then connects the processor's output to a stream data sink and
 * blocks until the sink reports end of stream or an error. The instance listens to both processor
 * and sink; their callbacks wake doIt through the waitSync and waitFileSync monitors and the flags
 * guarded by them.
 */
package com.dalvelia.renderer.capture.internal;

import com.sun.media.PlaybackEngine;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.capture.internal.jmf.ImageDataSource;
import com.dalvelia.renderer.capture.internal.jmf.StreamHandler;
import com.dalvelia.renderer.capture.internal.jmf.StreamMediaLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;

public class JMFExport implements ControllerListener, DataSinkListener {

	/**
	 * Monitor and flag for processor state changes: controllerUpdate sets the flag and notifies,
	 * and waitForState waits on the monitor.
	 */
	protected Object waitSync = new Object();
	protected boolean stateTransitionOK = true;	
	/**
	 * Monitor and flags for the end of writing: set by dataSinkUpdate and awaited by
	 * waitForFileDone.
	 */
	protected Object waitFileSync = new Object();
	protected boolean fileDone = false;
	protected boolean fileSuccess = true;

	/**
	 * Locator wrapping the destination stream, handed to the data sink as its output.
	 */
	protected MediaLocator oml;

	public JMFExport(OutputStream dest){
		oml = new StreamMediaLocator(dest);
	}
	
	public void doIt(int width, int height, int fps, FrameableIterator itr){
		ImageDataSource ids = new ImageDataSource(width, height, fps, itr);

		try {
			
			// Clears the static DEBUG field of PlaybackEngine through reflection before any
			// processor is created.
			Field field = PlaybackEngine.class.getDeclaredField("DEBUG");
			field.setAccessible(true);
			field.setBoolean(null, false);

			Processor proc = Manager.createProcessor(ids);

			proc.addControllerListener(this);
			// configure runs asynchronously, so waitForState blocks until the listener reports
			// completion or a resource failure.
			proc.configure();

			if (!waitForState(proc, Processor.Configured)) {
				System.out.println("{" + EventManager.getInstance().getSessionId() + "} Failed to configure the processor.");
				proc.close();
				proc.deallocate();

				return;
			}

			// The output content type is set between configure and realize. Only the first track
			// gets a format: the first one that the QuickTime mux supports.
			proc.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.QUICKTIME));

			TrackControl tcs[] = proc.getTrackControls();
			Format f[] = tcs[0].getSupportedFormats();
			if (f == null || f.length <= 0) {
				System.out.println("{" + EventManager.getInstance().getSessionId() + "} The mux does not support the input format: " + tcs[0].getFormat());
				proc.close();
				proc.deallocate();
				return;
			}

			tcs[0].setFormat(f[0]);
			
      
			proc.realize();
			if (!waitForState(proc, Processor.Realized)) {
				System.out.println("{" + EventManager.getInstance().getSessionId() + "} Failed to realize the processor.");
				proc.close();
				proc.deallocate();
				return;
			}

			DataSink dsink;
			if ((dsink = createDataSink(proc, oml)) == null) {
				System.err.println("{" + EventManager.getInstance().getSessionId() + "} Failed to create a DataSink for the given output MediaLocator: " + oml);
				proc.close();
				return;
			}

			dsink.addDataSinkListener(this);
			// Reset before starting, so the wait below ends on this export's end of stream rather
			// than on an earlier one.
			fileDone = false;

			try {
				proc.start();
				dsink.start();
			} 
			catch (IOException e) {
				proc.close();
				proc.deallocate();
				dsink.close();
				return;
			}

			waitForFileDone();

			try {
				dsink.close();
			} catch (Exception e) {}
			proc.removeControllerListener(this);
			proc.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Configure, realize and prefetch completions mark success and wake waitForState.
	 * ResourceUnavailableEvent marks failure instead. At end of media the processor is stopped and
	 * closed.
	 */
	public void controllerUpdate(ControllerEvent evt) {

		if (evt instanceof ConfigureCompleteEvent
				|| evt instanceof RealizeCompleteEvent
				|| evt instanceof PrefetchCompleteEvent) {
			synchronized (waitSync) {
				stateTransitionOK = true;
				waitSync.notifyAll();
			}
		} else if (evt instanceof ResourceUnavailableEvent) {
			synchronized (waitSync) {
				stateTransitionOK = false;
				waitSync.notifyAll();
			}
		} else if (evt instanceof EndOfMediaEvent) {
			evt.getSourceController().stop();
			evt.getSourceController().close();
		}
	}

	
	/**
	 * Returns once the processor reaches at least the requested state, or returns false as soon as
	 * a resource failure is flagged. An interrupt ends the wait early, and the current flag is
	 * returned.
	 */
	boolean waitForState(Processor p, int state) {
		synchronized (waitSync) {
			try {
				while (p.getState() < state && stateTransitionOK)
					waitSync.wait();
			} catch (Exception e) {
			}
		}
		return stateTransitionOK;
	}

	
	/**
	 * Both end of stream and a sink error end the wait; only the error also marks the file as
	 * failed.
	 */
	public void dataSinkUpdate(DataSinkEvent evt) {

		if (evt instanceof EndOfStreamEvent) {
			synchronized (waitFileSync) {
				fileDone = true;
				waitFileSync.notifyAll();
			}
		} 
		else if (evt instanceof DataSinkErrorEvent) {
			synchronized (waitFileSync) {
				fileDone = true;
				fileSuccess = false;
				waitFileSync.notifyAll();
			}
		}
	}

	/**
	 * Attaches a StreamHandler sink to the processor's output and opens it. Null means the
	 * processor has no output or the setup threw.
	 */
	DataSink createDataSink(Processor p, MediaLocator outML) {
		DataSource ds;

		if ((ds = p.getDataOutput()) == null) {
			return null;
		}

		try {
			DataSink dsink = new StreamHandler();
			dsink.setSource(ds);
			dsink.setOutputLocator(outML);

			dsink.open();
			return dsink;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Waits with no timeout until fileDone is set, then returns fileSuccess.
	 */
	boolean waitForFileDone() {
		synchronized (waitFileSync) {
			try {
				while (!fileDone)
					waitFileSync.wait();
			} catch (Exception e) {
			}
		}
		return fileSuccess;
	}
	

}
