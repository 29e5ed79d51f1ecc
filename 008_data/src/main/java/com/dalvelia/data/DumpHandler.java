/*
 * Tees input streams into temporary dump files and gathers each handler's dumps into one zip. The
 * dump root is resolved once through a synchronous event and shared by all handlers. Each handler
 * owns a folder named from its session ID and time, which carries a .tmp suffix while dumps are
 * being written. A DumpStream copies every byte read into a uniquely named temp file, and
 * closeDumpStream then moves that file under study/series/instance UIDs, optionally prefixed by a
 * file meta header. finish is called last: it renames the .tmp folder, zips it and deletes the
 * folder, so streams must be closed through closeDumpStream before it.
 */
package com.dalvelia.data;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.media.FileMetaInformation;

/**
 * Dump DICOM data and non DICOM data to dumpfiles
 *
 */
public class DumpHandler {
	
	/**
	 * Event ID looked up once; the event sent with it answers the dump location query, whose value
	 * is read under the key "ConfigHandler".
	 */
	private static final int accessLocationEvent = EventManager.getEventId("accessLocation");
	
	private static final String dumpSubFolder = "dump";      // subfolder within the app folder to collect dumps 
 
	private static String dumpPath;
	/**
	 * Last nanoTime value handed out as a temp file name, shared by all handlers and guarded by
	 * the class lock of getTmpFile(DumpHandler).
	 */
	private static long lastTmpNanos; 
	
	/**
	 * Resolves the dump root lazily and caches it for the whole JVM; the class lock makes
	 * concurrent first calls send the event only once.
	 */
	private static final synchronized String getPath(){
		if(dumpPath==null){
			IEvent loc = EventManager.getInstance().createEvent(accessLocationEvent);
			loc.setDestination(null, "cfg.handler");
			IResultInfo res = loc.sendSync();
			dumpPath = (String) res.get("ConfigHandler")+File.separator+dumpSubFolder;
		}
		return dumpPath;
	}
	
	/**
	 * Final per-handler folder, e.g. session "abc" created at 1000 ms gives <dump>/abc_1000, while
	 * its working copy is abc_1000.tmp.
	 */
	private static final File getOutDir(DumpHandler dumpHandler){
		return new File(getPath()+File.separator+dumpHandler.getFilePrefix());
	}
	private static final File getTmpDir(DumpHandler dumpHandler){
		return new File(getOutDir(dumpHandler).getPath()+".tmp");
	}
	
	/**
	 * Spins until nanoTime differs from the last value issued, so two streams opened in quick
	 * succession never get the same file name; the class lock makes the check and the store
	 * atomic.
	 */
	private static final synchronized File getTmpFile(DumpHandler dumpHandler){
		File dir = getTmpDir(dumpHandler);
		dir.mkdirs();
		
		long currTmpNanos;
		while((currTmpNanos = System.nanoTime()) == lastTmpNanos);
		lastTmpNanos = currTmpNanos;
		return new File(dir, ""+currTmpNanos);
	}
	
	/**
	 * Appends a separator to the canonical base, so a sibling whose name only begins with the base
	 * name is not counted as inside, and '..' segments are resolved before the comparison.
	 */
	private static final boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Creates the study and series folders under the temp folder; the instance UID becomes the
	 * file name.
	 */
	private static final File getTmpFile(DumpHandler dumpHandler, String studyUID, String seriesUID, String instUID) {
		File dir = new File(getTmpDir(dumpHandler), studyUID+File.separator+seriesUID+File.separator);
		dir.mkdirs();
		return new File(dir, instUID);
		
	}
	
    private String sessionID;
    private long timeMillis;

    public DumpHandler(String sessionID, long timeMillis){
        this.sessionID = sessionID;
        this.timeMillis = timeMillis;

        // Resolves the dump root eagerly, so the configuration event is sent at construction
        // rather than on the first dump.
        getPath();
        File tmpDir = getTmpDir(this);
        if(!tmpDir.mkdirs()) log("failed to create "+tmpDir);
    }

    private String getFilePrefix() {
        return sessionID + "_"+timeMillis;
    }

    public DumpStream createDumpStream(Object caller, InputStream in) throws IOException {
        File tmpFile = getTmpFile(this);
        return new DumpStream(caller,in, tmpFile);
    }

    public void closeDumpStream(DumpStream ds, DicomObject dcm) throws IOException {
    	closeDumpStream(ds, dcm, null);
    }

    /**
     * Reads the UIDs from the parsed header to build the target path; a non-empty tsuid adds a
     * file meta header built from dcm with that transfer syntax, otherwise the bytes are stored
     * exactly as read.
     */
    public void closeDumpStream(DumpStream ds, DicomObject dcm, String tsuid) throws IOException {

        String studyUID = dcm.getString(Tag.StudyInstanceUID);
        String seriesUID = dcm.getString(Tag.SeriesInstanceUID);
        String instUID = dcm.getString(Tag.SOPInstanceUID);
        
        FileMetaInformation fmi = null;
        if (tsuid != null && tsuid.length() > 0)
        {
        	fmi = new FileMetaInformation(dcm);
        	fmi.setTransferSyntaxUID(tsuid);
        }
        
        File tmpDir = getTmpDir(this);
        // Rejects UIDs that would place the file outside the temp folder, e.g. a series UID of
        // "..", before any folder is created.
        File candidate = new File(new File(tmpDir, studyUID+File.separator+seriesUID+File.separator), instUID);
        if(!isInside(tmpDir, candidate)){
        	throw new IOException("invalid UIDs for dump file: "+studyUID+", "+seriesUID+", "+instUID);
        }
        
        File outFile = getTmpFile(this, studyUID, seriesUID, instUID);

        ds.finish(outFile, fmi);
    }

    /**
     * Publishes the dumps in order: rename abc_1000.tmp to abc_1000, zip it into abc_1000.zip.tmp,
     * rename that to abc_1000.zip, then delete the folder. If the first rename fails, nothing else
     * happens and the .tmp folder stays.
     */
    public void finish() {
    	
    	File tmpDir = getTmpDir(this).getAbsoluteFile();
    	File outDir = getOutDir(this).getAbsoluteFile();
    	
    	if(!tmpDir.renameTo(outDir)){
    		log("failed to rename "+tmpDir+" to "+outDir);
    		return;
    	}
    	
    	// The zip is written under a .zip.tmp name, so the .zip name only appears after zipping
    	// has returned.
    	File zipTmpFile = new File(outDir.getPath()+".zip.tmp");
    	File zipFile = new File(outDir.getPath()+".zip");
    	
    	log("zipping "+outDir);
    	
    	try {
			FileUtils.zip(outDir, zipTmpFile);
		} catch (Exception e) {
			log("failed to zip "+outDir);
			e.printStackTrace();
		}
    	
    	if(!zipTmpFile.renameTo(zipFile)){
    		log("failed to rename "+zipTmpFile+" to "+zipFile);
    	}
    	
    	FileUtils.deleteRek(outDir);
    
    }
    

    private void log(Object o) {
    	// TODO log properly
    	System.out.println(getClass().getSimpleName()+" {"+sessionID+"}: "+o);
		
	}

	/**
	 * Input stream wrapper that writes every byte it returns to a temp file, so the dump holds
	 * exactly what the reader consumed.
	 */
	public class DumpStream extends InputStream {

        private Object caller;
        private InputStream in;
        private RandomAccessFile tmp;
        private long tmpMark;
        private File tmpFile;
        
        public DumpStream(Object caller, InputStream in, File tmpFile) throws IOException {
            this.caller = caller;
            this.in = in;
            this.tmpFile = tmpFile;
            tmp = new RandomAccessFile(tmpFile, "rw");
            tmp.setLength(0);
        }

        /**
         * Closes the temp file before moving it; an existing target from an earlier dump of the
         * same instance is deleted first, so the rename can put the new file in its place.
         */
        private void finish(File outFile, FileMetaInformation fmi) throws IOException {
            tmp.close();
            
            if(fmi!=null)
            	rewriteWithFileMetaInfo(fmi);
            
            if(outFile.exists() && !outFile.delete()){
        		log("failed to delete "+outFile);
            }
            if(!tmpFile.renameTo(outFile)){
                log("failed to rename "+tmpFile+" to "+outFile);
            }else{
            	log("dumped "+caller.getClass().getSimpleName()+" to "+outFile);
            }
        }

		/**
		 * Builds tmpFile.fmi holding the meta header followed by the raw bytes copied in 4096-byte
		 * chunks (10000 bytes go as 4096, 4096 and 1808), then swaps it in for tmpFile. The copy
		 * holds the DumpHandler.class lock because tmpBuf is one static buffer shared by all
		 * streams.
		 */
		private void rewriteWithFileMetaInfo(FileMetaInformation fmi) throws IOException {
			
			File tmpFileWithFMI = new File(tmpFile.getAbsolutePath()+".fmi");
			
			RandomAccessFile tmpOutWithFMI = null;
			RandomAccessFile tmpInWithoutFMI = null;
			try{
				tmpOutWithFMI = new RandomAccessFile(tmpFileWithFMI, "rw");
				DicomOutputStream dcmOut = new DicomOutputStream(tmpOutWithFMI);
				dcmOut.writeFileMetaInformation(fmi.getDicomObject());
				dcmOut.close();
				
				tmpInWithoutFMI = new RandomAccessFile(tmpFile, "r");
				
				long remain = tmpInWithoutFMI.length();
				synchronized(DumpHandler.class){
					while(remain>0){
						int n = (int)Math.min(remain, tmpBuf.length);
						tmpInWithoutFMI.readFully(tmpBuf, 0, n);
						tmpOutWithFMI.write(tmpBuf, 0, n);
						remain-=n;
					}
				}
				
			}finally{
				try {tmpOutWithFMI.close();} catch (Exception e) {}
				try {tmpInWithoutFMI.close();} catch (Exception e) {}
			}
			
			if(!tmpFile.delete()) log("failed to delete "+tmpFile);
			if(!tmpFileWithFMI.renameTo(tmpFile)) log("failed to rename "+tmpFileWithFMI+" to "+tmpFile);
			
		}

		/**
		 * Closes only the wrapped stream; the temp file stays open until closeDumpStream calls
		 * finish.
		 */
		public void close() throws IOException { in.close(); }

        public int read() throws IOException {
            int b = in.read();
            if (b==-1) return -1;
            tmp.write(b);
            return b;
        }

        public int read(byte[] b) throws IOException { return read(b, 0, b.length); }

        /**
         * Only positive counts are copied, so end of stream (-1) or a zero-length read leaves the
         * dump unchanged.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if(n > 0) tmp.write(b, off, n);
            return n;
        }

        /**
         * Skips by reading one byte at a time, so skipped bytes still reach the dump; returns less
         * than n when the stream ends first.
         */
        public long skip(long n) throws IOException {
            long done = 0;
            while(done < n) {
                int val = in.read();
                if(val==-1) break;
                tmp.write(val);
                done += 1;
            }
            return done;
        }

        public int available() throws IOException { return in.available(); }

        public boolean markSupported() { return in.markSupported(); }

        /**
         * Records the dump length together with the inner mark, so reset can drop whatever was
         * written since.
         */
        public synchronized void mark(int readlimit) {
            in.mark(readlimit);
            try {
                tmpMark = tmp.getFilePointer();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Truncating to the marked length also moves the file pointer back, so bytes read again
         * after reset are not written twice.
         */
        public synchronized void reset() throws IOException {
            in.reset();
            tmp.setLength(tmpMark);
        }
    }
    
    /**
     * 4 KiB copy buffer shared by all streams and used only inside the DumpHandler.class lock.
     */
    private static final byte[] tmpBuf = new byte[0x1000];
}
