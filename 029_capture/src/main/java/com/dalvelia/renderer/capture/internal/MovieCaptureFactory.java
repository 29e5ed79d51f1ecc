/*
 * Entry point for rendering DICOM key frames into a movie or a single still. A call picks a writer
 * by format name, gathers key frames from a folder, a zip or a given list, and loads them into a
 * frameable from the provider. It then hands the writer a FrameableIterator that steps between key
 * frames. Files become DicomObjects through synchronous readData events, and a missing provider is
 * fetched with an accessFrames event. Every overload ends in the one that takes both a provider
 * and a frame list.
 */
package com.dalvelia.renderer.capture.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.IFrameableProvider;
import com.dalvelia.renderer.capture.IMovieCapture;
import com.dalvelia.utils.file.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dcm4che2.data.DicomObject;

public class MovieCaptureFactory {

	/**
	 * Pairs a loaded frame with its file or entry name, so frames can be ordered by name.
	 */
	protected static class Frame implements Comparable<Frame>{
		public DicomObject obj;
		public String name;
		
		public Frame(String name, DicomObject obj){
			this.name = name;
			this.obj = obj;
		}
		
		/**
		 * Plain string order, so "frame10" sorts before "frame2" unless names are zero-padded.
		 */
		public int compareTo(Frame o) {
			return name.compareTo(o.name);
		}
	}
	
	protected static final int eventReadData = EventManager.getEventId("readData");
	protected static final int eventAccessFrames = EventManager.getEventId("accessFrames");
	
	/**
	 * Eagerly created singleton whose writer table is filled once in the constructor.
	 */
	protected static MovieCaptureFactory instance = new MovieCaptureFactory();

	public static MovieCaptureFactory getInstance(){
		return instance;
	}

	protected Map<String, IMovieCapture> caps;


	protected MovieCaptureFactory(){
		caps = new HashMap<String, IMovieCapture>();

		// "jpeg" and "jpg" behave the same; "jpeg-exif" also asks the frameable for that
		// compression.
		caps.put("mov" , new MovCapture());
		caps.put("jpeg-exif" , new JpegCapture("jpeg-exif"));
		caps.put("jpeg" , new JpegCapture(null));
		caps.put("jpg" , new JpegCapture(null));
	}

	/**
	 * Returns false for an unknown format or a null frame list, such as getKeyFrames returns
	 * for an unreadable zip.
	 */
	public boolean capture(String format, IFrameableProvider fraProv, List<DicomObject> frames, int width, int height, OutputStream out, int nrOfFrames, int fps){
		IMovieCapture cap = caps.get(format);

		if (cap == null || frames == null) return false;

		IFrameable fraRen = fraProv.createFrameable(width, height);

		for(int i=0; i<frames.size(); ++i){
			fraRen.addKeyFrame(frames.get(i));
		}

		cap.putCustomParameter(fraRen);

		// Positions run from 0 to the last key frame index in steps of 1/nrOfFrames. For example,
		// 5 key frames with nrOfFrames 10 give 41 positions, 0.0 to 4.0. One key frame gives only
		// position 0, and an empty list gives none.
		cap.capture(new FrameableIterator(0, frames.size() - 1, nrOfFrames, fraRen), width, height, fps, out);

		return true;
	}

	public boolean capture(String format, IFrameableProvider fraProv, String location, int width, int height, OutputStream out, int nrOfFrames, int fps) {
		List<DicomObject> frames = getKeyFrames(location);
		return capture(format, fraProv, frames, width, height, out, nrOfFrames, fps);
	}

	public boolean capture(String format, List<DicomObject> frames, int width, int height, OutputStream out, int nrOfFrames, int fps){
		IFrameableProvider fraProv = getFrameProvider();
		return capture(format, fraProv, frames, width, height, out, nrOfFrames, fps);
	}
	
	public boolean capture(String format, String location, int width, int height, OutputStream out, int nrOfFrames, int fps){
		IFrameableProvider fraProv = getFrameProvider();
		List<DicomObject> frames = getKeyFrames(location);
		return capture(format, fraProv, frames, width, height, out, nrOfFrames, fps);
	}
	
	/**
	 * A directory is read file by file, and any other path is read as a zip archive. Sorting by
	 * name makes the result independent of listing or archive order.
	 */
	protected List<DicomObject> getKeyFrames(String location){
		System.out.println(location);
		File folder = new File(location);
		List<Frame> unsortedFrames;
		if (folder.isDirectory()) {
			unsortedFrames = getKeyFramesFromFolder(folder);
		} else{
			unsortedFrames = getKeyFramesFromZip(folder);
		}
		if(unsortedFrames==null){
			return null;
		}
		Collections.sort(unsortedFrames);
		List<DicomObject> frames = new ArrayList<DicomObject>(unsortedFrames.size());
		
		for(int i = 0; i < unsortedFrames.size(); i++) {
			frames.add(unsortedFrames.get(i).obj);
		}
		
		return frames;
	}

	/**
	 * Subdirectories are skipped. A file that throws an IOException is reported and left out, so
	 * the list can be shorter than the folder.
	 */
	protected List<Frame> getKeyFramesFromFolder(File folder){
		List<Frame> keyFrames = new ArrayList<Frame>();
		
		File[] files = folder.listFiles();
		for(int i = 0; i < files.length; i++) {
			try {
				if(!files[i].isDirectory()){
					keyFrames.add(new Frame(files[i].getName(),convert(new FileInputStream(files[i]))));
				}
			}
			catch(IOException io) {
				System.out.println("broken frame: " + files[i].getName());
			}
		}
		return keyFrames;
	}
	
	/**
	 * Any error, including a corrupt archive, returns null instead of a partial list, and capture
	 * treats that as failure. Each entry's bytes are read from the ZipInputStream itself.
	 */
	protected List<Frame> getKeyFramesFromZip(File zipFile){
		try {
			FileInputStream in = new FileInputStream(zipFile);
			CheckedInputStream checksum = new CheckedInputStream(in, new Adler32());
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(checksum));
			List<Frame> keyFrames = new ArrayList<Frame>();
			ZipEntry entry;
			
			while ((entry = zis.getNextEntry()) != null) {
				if (!entry.isDirectory()){
					keyFrames.add(new Frame(entry.getName(),convert(zis)));
				}
			}
			
			return keyFrames;
		}
		catch(Throwable t){
			return null;
		}
	}

	/**
	 * Reads the whole stream into memory with FileUtils, then converts the bytes.
	 */
	protected DicomObject convert(InputStream in) {
		byte[] content = FileUtils.readFile(in);
		return convert(content);
	}
	
	/**
	 * Sends the bytes in a synchronous readData event to the channel 0 data handler and returns
	 * the reply's dcm entry.
	 */
	public DicomObject convert(byte[] content) {
		IEvent loadEvent = EventManager.getInstance().createEvent(eventReadData);
		loadEvent.setPayload(content);
		loadEvent.setDestination(null, "ch.0.data.handler");
		IResultInfo resInfo = loadEvent.sendSync();
		return (DicomObject)resInfo.get("dcm");
	}
	
	/**
	 * Requests the frame provider from the MOV channel's GUI access point and returns the reply's
	 * frames entry.
	 */
	protected IFrameableProvider getFrameProvider(){
		IEvent frameProv = EventManager.getInstance().createEvent(eventAccessFrames);
		frameProv.setDestination(null, "ch.MOV.gui.access");
		IResultInfo res = frameProv.sendSync();
		return (IFrameableProvider)res.get("frames");
	}
	
}
