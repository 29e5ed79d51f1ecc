/*
 * Loads DICOM instances from folders named by folder URLs into a data root, later supplies their
 * pixel data, and stores DICOM objects into a folder. For each load request the path and query
 * commands are parsed and checked against folder permissions. The request is skipped if it was
 * already visited, and otherwise each file is read as DICOM or through a non-DICOM reader.
 * Instances that pass the selection are resolved for key objects, merged into the tree, and their
 * series mapped to a folder location. The key-to-file map filled during loading is consumed by
 * handleLoadPixels, so pixel loading needs a prior load unless the non-DICOM reader holds the
 * instance's stream data.
 */
package com.dalvelia.data.file;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.ConfigUtils;
import com.dalvelia.config.IConfig;
import com.dalvelia.data.DataHandlerFeedback;
import com.dalvelia.data.DataLoader;
import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.data.KeyObjectSelectionResolver;
import com.dalvelia.data.NonDicomReader;
import com.dalvelia.data.ResolveAETSelf;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.file.internal.DicomFilter;
import com.dalvelia.data.file.internal.FolderLocation;
import com.dalvelia.data.file.internal.FolderPermissions;
import com.dalvelia.data.file.internal.RequestBundle;
import com.dalvelia.data.file.internal.Selection;
import com.dalvelia.data.file.internal.SubSetFilter;
import com.dalvelia.data.util.QueryUtils;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmLoad;
import com.dalvelia.event.EventManager;
import com.dalvelia.thirdparty.json.Rsp;
import com.dalvelia.utils.file.FileUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONObject;

/**
 * A reader for the file-system. Files are inspected by using the DICOM-library.
 * Instances are limited to the ones selected by each request.
 */
public class FolderHandler implements IDataHandler {

	/**
	 * Instance key to the file it came from; filled while loading and emptied entry by entry in
	 * handleLoadPixels, which is why that removal is synchronized.
	 */
	protected Map<String,File> locs = new HashMap<>();
	/**
	 * Keys of the form expanded path plus space plus FileUtils.countRek of that path; a folder is
	 * read again only when that count differs.
	 */
	protected Set<String> visitedLocations = new HashSet<>();
	/**
	 * Created on the first non-DICOM file, replaced by DataLoader.handlePostPixelData after each
	 * file, and asked for stream data in handleLoadPixels.
	 */
	protected NonDicomReader ndr;

	/**
	 * Created lazily in checkPermissions and reused for later checks.
	 */
	protected FolderPermissions fpm;

	/**
	 * Each bundle carries its own subset filter. The first bundle that fails with an I/O error
	 * ends the loop and no result is sent. Feedback is sent only when the caller passed no
	 * sub-result, so a caller passing one must report the result itself.
	 */
	@Override
	public void handleLoadRequest(final Iterable<String> requests, final IRoot dataRoot,
			final String backgroundImage, final String hpHandlerDirective, final String chan, final DumpHandler dumpHandler,
			final SubOperationResult sub){
		SubOperationResult subRes = sub != null ? sub : new SubOperationResult();
		for(RequestBundle bundle : RequestBundle.bundleRequests(requests)){
			if(handleLoad(bundle.getRequests(), dataRoot, backgroundImage, hpHandlerDirective,
					bundle.getSubsetFilter(), chan, dumpHandler, subRes)){
				return;
			}
		}
		if(sub == null){
			DataHandlerFeedback.sendLWResult(
					EventManager.getInstance(), dataRoot, backgroundImage, hpHandlerDirective, chan, subRes.getWarning());
		}
	}

	/**
	 * Same flow as the bundled variant, but one subset filter applies to all requests.
	 */
	public void handleLoadRequest(final Iterable<String> requests, final IRoot dataRoot,
			final String backgroundImage, final String hpHandlerDirective, final SubSetFilter subset, final String chan, final DumpHandler dumpHandler,
			final SubOperationResult sub){
		SubOperationResult subRes = sub != null ? sub : new SubOperationResult();
		if(handleLoad(requests, dataRoot, backgroundImage, hpHandlerDirective,
				subset, chan, dumpHandler, subRes)){
			return;
		}
		if(sub == null){
			DataHandlerFeedback.sendLWResult(
					EventManager.getInstance(), dataRoot, backgroundImage, hpHandlerDirective, chan, subRes.getWarning());
		}
	}

	/**
	 * @param sub result of the sub-operation; counts the loaded instances.
	 * Returns false in case of success and true if reading the files
	 * failed with an I/O error.
	 */
	private boolean handleLoad(final Iterable<String> requests, final IRoot dataRoot,
			final String backgroundImage, final String hpHandlerDirective, final SubSetFilter subset, final String chan, final DumpHandler dumpHandler,
			final SubOperationResult sub){

		IConfig cfg = ConfigAccess.getConfig();

		Map<String,FolderLocation> serLoc = new HashMap<>();

		try{
			// One resolver collects key objects across all requests; done is called once after the
			// loop.
			KeyObjectSelectionResolver kosRes = new KeyObjectSelectionResolver(dataRoot, "noupdate", chan, this, getProt());

			for(Iterator<String> itr = requests.iterator(); itr.hasNext(); ){
				String folderUrl = itr.next();

				int locFrom = folderUrl.indexOf("//")+2;
				int locTo = folderUrl.indexOf("?");
				if(locTo == -1)
					locTo = folderUrl.indexOf('&');
				if(locTo == -1)
					locTo = folderUrl.length();
				String folderLocation = folderUrl.substring(locFrom, locTo);
				folderLocation = folderLocation.replace("/", File.separator);
				// Config placeholders are filled; the permission check sees both the raw and the
				// expanded form.
				String expandedFolderLocation = ConfigUtils.fillString( cfg, folderLocation );

				Map<String,String> commands = QueryUtils.parse(locTo != folderUrl.length() ?
						folderUrl.substring(locTo+1) : "");

				checkPermissions(folderLocation,
						expandedFolderLocation, commands);

				// Including the file count lets a folder be read again after files are added or
				// removed.
				String visitedKey = expandedFolderLocation + " " + FileUtils.countRek(new File(expandedFolderLocation));
				if(visitedLocations.contains(visitedKey)){
					// it is ok to ignore folders we have already visited.
					continue;
				} else {
					visitedLocations.add(visitedKey);
				}

				// An instance must pass both the query-command filter and the subset filter.
				Selection selection = new Selection(new DicomFilter(commands), subset);

				File instanceFolder = new File(expandedFolderLocation);
				File[] instancesInFolder = FileUtils.listRek(instanceFolder);
				for(int instIdx = 0; instIdx < instancesInFolder.length; instIdx++){
					File instanceFile = instancesInFolder[instIdx];
					// Null means the file could not be read as an instance; such files are neither
					// counted nor mapped.
					List<IInstance> insts = handleFile(dataRoot, instanceFile);
					if(insts == null)
						continue;
					// Counted once per file, before filtering, whatever the number of instances it
					// holds.
					sub.incInstancesLoaded();
					// Every instance from the file is mapped, including those the selection later
					// rejects.
					for(int i = 0; i < insts.size(); i++)
						locs.put(insts.get(i).getKey(), instanceFile);

					ndr = DataLoader.handlePostPixelData(EventManager.getInstance(), this, insts, ndr, dumpHandler);

					List<IInstance> filteredInsts = new ArrayList<IInstance>();
					for(int i = 0; i < insts.size(); i++){
						IInstance inst = insts.get(i);
						if(!selection.accept(inst))
							continue;
						filteredInsts.add(inst);
						locs.put(inst.getKey(), instanceFile);
					}

					if(!filteredInsts.isEmpty()) {
						// "pureload" skips key-object resolution.
						if(!"pureload".equals(hpHandlerDirective)) {
							kosRes.resolveInst(filteredInsts,
									new ResolveAETSelf( getProt() + "://" + instanceFolder ));
						}

						// Only the series of the first filtered instance is recorded, and the
						// first URL to contribute a given series wins.
						IStudy study = DataBuilder.selectLWStudyInst(dataRoot, filteredInsts);
						ISeries ser = study.getSeries(filteredInsts.get(0).getDicomObject().getString(Tag.SeriesInstanceUID));
						String serUid = ser.getDicomObject().getString(Tag.SeriesInstanceUID);
						if(!serLoc.containsKey(serUid))
							serLoc.put(serUid, new FolderLocation(folderUrl));
					}
				}
			}

			dataRoot.addSeriesLocations(serLoc);

			kosRes.done(dumpHandler, sub);

			return false;
		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		}
		return true;
	}

	protected String getProt() {
		return "folder";
	}

	/**
	 * Reads one file and merges its instances into the root. A DICOM coding error or EOF falls
	 * back to the non-DICOM reader: its DataLoadingException is rethrown, while other failures are
	 * printed and yield null. Null is also returned when no instances can be built.
	 */
	protected List<IInstance> handleFile(final IRoot dataRoot, final File instanceFile)
			throws IOException {
		DicomInputStream di = null;
		DicomObject dcm = null;
		try {
			di = DcmLoad.createInStream(instanceFile);
			// A file without a preamble is routed to the non-DICOM reader as if parsing had
			// failed.
			if(di.getPreamble() == null)
				throw new DicomCodingException("Not a real DICOM object");
			dcm = di.readDicomObject();
		} catch(DicomCodingException | EOFException die){
			// not a DICOM file: try the non-DICOM reader instead
			FileInputStream fIn = null;
			try{
				try{
					if(ndr == null)
						ndr = new NonDicomReader();
					dcm = ndr.readDicom(fIn = new FileInputStream(instanceFile),
							instanceFile.getPath());
				} catch(DataLoadingException dle){
					throw dle;
				} catch(Exception ex){
					ex.printStackTrace();
					die.printStackTrace();
				}
			} finally {
				try{ fIn.close(); } catch(Exception ex){}
			}
		} finally {
			try{ di.close(); } catch(Exception ex){}
		}

		if(dcm == null)
			return null;

		List<IInstance> insts = DataBuilder.createIInstance(dcm);
		if(insts == null)
			return null;
		DataBuilder.mergeLWStudyInst(dataRoot, insts);
		return insts;
	}

	/**
	 * Turns a DICOM request into a folder load restricted to referenced instances not yet in the
	 * root. Each referenced frame adds one subset entry, and frame 0 stands for an instance with
	 * no frame numbers. When every reference is already present the request list is emptied, so
	 * only the feedback is sent.
	 */
	@Override
	public void handleLoadRequest(final DicomObject requests, final IRoot dataRoot,
			final String backgroundImage, final String hpHandlerDirective, final String chan, final DumpHandler dumpHandler,
			final SubOperationResult sub){

		// Finds the group of the private creator "DALVELIA" for private element 0x00930027, and
		// reads element 0x27 of that block as the repository path.
		int pGroup = ~0xff & requests.resolveTag(0x00930027, "DALVELIA", false);
		String repoPath = requests.getString(pGroup | 0x27);

		List<String> reqs = Collections.singletonList(repoPath);
		SubSetFilter subset = new SubSetFilter();

		String sty = requests.getString(Tag.StudyInstanceUID);
		DicomElement refSerSeq = requests.get(Tag.ReferencedSeriesSequence);
		for(int sr = 0; sr < refSerSeq.countItems(); sr++){
			DicomObject refSer = refSerSeq.getDicomObject(sr);
			String ser = refSer.getString(Tag.SeriesInstanceUID);
			DicomElement refInstSeq = refSer.get(Tag.ReferencedInstanceSequence);
			for(int in = 0, count = refInstSeq.countItems(); in < count; in++){
				DicomObject obj = refInstSeq.getDicomObject(in);
				String ins = obj.getString(Tag.ReferencedSOPInstanceUID);
				String cls = obj.getString(Tag.ReferencedSOPClassUID);
				int[] fras = obj.contains(Tag.ReferencedFrameNumber) ? obj.getInts(Tag.ReferencedFrameNumber) : null;
				if(!dataRoot.contains(sty, ser, ins)){
					if(fras != null){
						for(int f = 0; f < fras.length; f++)
							subset.add(sty, ser, ins, fras[f], cls);
					} else
						subset.add(sty, ser, ins, 0, cls);
				}
			}
		}

		if(subset.isEmpty())
			reqs = Collections.emptyList();

		handleLoadRequest(reqs, dataRoot, backgroundImage, hpHandlerDirective,
				subset, chan, dumpHandler, sub);
	}

	/**
	 * Instances that already have a pixel container are skipped. Stream data comes from the
	 * non-DICOM reader if it holds it, otherwise from the mapped file. The returned list holds
	 * only instances with no known file, or is empty. Other failures are printed per instance and
	 * the instance is not returned.
	 */
	@Override
	public List<IInstance> handleLoadPixels(final EventManager eventMan, final List<IInstance> requestedInstances,
			final DumpHandler dumpHandler) {

		List<IInstance> notApplicable = null;
		for(int req = 0; req < requestedInstances.size(); req ++){
			try{

				IInstance requestedInstance = requestedInstances.get(req);
				if(requestedInstance.getPixelContainer() != null)
					continue;

				DicomObject dcm = null;

				DicomStreamData dsd = null;
				if(ndr != null)
					if((dsd = ndr.getDicomStreamData(requestedInstance)) != null)
						dcm = requestedInstance.getDicomObject();

				if(dsd == null){

					File instanceFile = null;
					synchronized(locs){
						// Removing the entry means a second request for the same instance finds no
						// file and is returned as not applicable.
						instanceFile = locs.remove(requestedInstance.getKey());
					}

					if(instanceFile == null){
						// no known file for this instance
						if(notApplicable == null)
							notApplicable = new ArrayList<IInstance>(requestedInstances.size());
						notApplicable.add(requestedInstance);
						continue;
					}

					DicomInputStream di = DcmLoad.createInStream(instanceFile);
					try{
						dcm = di.readDicomObject();

						dsd = DcmLoad.createDicomStreamData(requestedInstance.getDicomObject(), di);
						// The stream is closed after reading.
						dsd.read(di);
					} finally {
						try{ di.close(); } catch(Exception ex){}
					}
				}

				IStudy study = requestedInstance.getSeries().getStudy();
				// The series is looked up by the UID read now, within the study of the requested
				// instance.
				ISeries ser = study.getSeries(dcm.getString(Tag.SeriesInstanceUID));

				DataLoader.handlePixelData(EventManager.getInstance(), ser, dcm, dsd);
			} catch(Throwable th){ th.printStackTrace(); }
		}

		if(notApplicable == null)
			notApplicable = Collections.emptyList();

		return notApplicable;
	}

	/**
	 * Throws the unchecked DataLoadingException when the location is not allowed, ending the
	 * current load or store.
	 */
	protected void checkPermissions(final String location, final String dataFolder, final Map<String,String> commands) {
		if(fpm == null)
			fpm = new FolderPermissions();

		if(!fpm.isAllowed(location, dataFolder, commands)){
			throw new DataLoadingException(null,
					"Permission denied",
					"Loading from this folder is not permitted", null);
		}
	}

	/**
	 * Parses the URL and checks permissions as loading does, then writes each object as "<SOP
	 * instance UID>_<current millis>.dcm". Failures are collected and writing continues. The
	 * result is success when nothing failed, otherwise a failure listing one message per line.
	 */
	@Override
	public JSONObject handleStoreRequest(JSONObject infJ, IDicomConvertible infD, List<DicomObject> dcms){
		IConfig cfg = ConfigAccess.getConfig();
		String folderUrl = infJ.getString("url");

		int locFrom = folderUrl.indexOf("//")+2;
		int locTo = folderUrl.indexOf("?");
		if(locTo == -1)
			locTo = folderUrl.indexOf('&');
		if(locTo == -1)
			locTo = folderUrl.length();
		String folderLocation = folderUrl.substring(locFrom, locTo);
		folderLocation = folderLocation.replace("/", File.separator);
		String expandedFolderLocation = ConfigUtils.fillString( cfg, folderLocation );

		Map<String,String> commands = QueryUtils.parse(locTo != folderUrl.length() ?
				folderUrl.substring(locTo+1) : "");

		checkPermissions(folderLocation,
				expandedFolderLocation, commands);

		File storeFolder = new File(expandedFolderLocation+File.separator);

		List<String> errors = new ArrayList<>();
		for(int i = 0; i < dcms.size(); i++){
			DicomObject dcm = dcms.get(i);
			String insUid = dcm.getString(Tag.SOPInstanceUID);
			// The UID becomes part of the path, so the canonical-path check below rejects names
			// that resolve outside the folder.
			File file = new File(expandedFolderLocation+File.separator+insUid+"_"+System.currentTimeMillis()+".dcm");
			boolean inFolder;
			try{
				inFolder = isInFolder(storeFolder, file);
			} catch(IOException io){
				errors.add(io.toString());
				continue;
			}
			if(!inFolder){
				errors.add("Invalid file name for instance "+insUid+".");
			} else if(file.exists()){
				errors.add("File "+insUid+".dcm already exists.");
			} else {
				try{
					DicomOutputStream dOut = new DicomOutputStream(file);
					dOut.writeDicomFile(dcm);
					dOut.close();
				} catch(Throwable th){
					errors.add(th.toString());
				}
			}
		}
		if(errors.isEmpty())
			return Rsp.createSuccess();
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < errors.size(); i++)
			buf.append(errors.get(i)+"\n");
		return Rsp.createFailed(buf.toString());
	}

	/**
	 * The separator is appended so that "/data/a" does not accept "/data/ab/x"; canonical paths
	 * resolve ".." segments and links before comparing.
	 */
	private static boolean isInFolder(final File folder, final File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if(!folderPath.endsWith(File.separator))
			folderPath = folderPath + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

}
