package com.dalvelia.hp.internal;

import com.dalvelia.hp.HPSource;
import com.dalvelia.hp.NoMatchException;
import com.dalvelia.hp.internal.cfg.HPCfg;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hanging protocols kept as DICOM files (<SOP Instance UID>.dcm) in the folder the setting
 * hp.loc names. A stored protocol is written there and offered from then on, in place of an earlier
 * one of the same name or file. It is asked before the built-in protocols, so a protocol name it
 * does not hold is left to the sources after it.
 */
public class FolderHPSource extends HPSource {
	private static final Logger Log = LoggerFactory.getLogger(FolderHPSource.class);

	protected File folder;
	/** The file each protocol was read from or written to. */
	protected Map<DicomObject, File> files = new IdentityHashMap<DicomObject, File>();

	public FolderHPSource() {
		this(HPCfg.getInstance().getFolder());
	}

	/**
	 * Reads the protocols of the folder; without a folder nothing is offered or stored.
	 */
	public FolderHPSource(File folder) {
		this.folder = folder;
		hangingProtocols = new CopyOnWriteArrayList<DicomObject>();
		File[] found = (folder != null) ? folder.listFiles((dir, name) -> name.endsWith(".dcm")) : null;
		if (found == null)
			return;
		Arrays.sort(found);
		for (File file : found) {
			try (DicomInputStream in = new DicomInputStream(file)) {
				DicomObject hp = in.readDicomObject();
				hangingProtocols.add(hp);
				files.put(hp, file);
			} catch (IOException e) {
				Log.warn("Hanging protocol " + file + " not readable: " + e);
			}
		}
	}

	@Override
	protected List<DicomObject> queryHPs(DicomObject query, String name, String usergroups, boolean perfectMatch, boolean firstHit, Set<String> suppressAutoSel) {
		try {
			return super.queryHPs(query, name, usergroups, perfectMatch, firstHit, suppressAutoSel);
		} catch (NoMatchException nme) {
			return Collections.emptyList();
		}
	}

	@Override
	public DicomObject getHP(String name, String usergroups) {
		try {
			return super.getHP(name, usergroups);
		} catch (NoMatchException nme) {
			return null;
		}
	}

	@Override
	public synchronized boolean storeHP(DicomObject hp) {
		if (folder == null)
			return false;
		String name = hp.getString(Tag.HangingProtocolName);
		String uid = hp.getString(Tag.SOPInstanceUID);
		// the file is named by the UID: a protocol without one (as the HP editor sends it) gets one
		if ((uid == null) || !uid.matches("[0-9.]+"))
			hp.putString(Tag.SOPInstanceUID, VR.UI, uid = UIDUtils.createUID());
		File file = new File(folder, uid + ".dcm");
		folder.mkdirs();
		try (DicomOutputStream out = new DicomOutputStream(file)) {
			out.writeDicomFile(hp);
		} catch (IOException e) {
			Log.warn("Hanging protocol " + name + " not stored: " + e);
			return false;
		}
		for (DicomObject old : hangingProtocols) {
			if (((name != null) && name.equals(old.getString(Tag.HangingProtocolName))) || file.equals(files.get(old))) {
				hangingProtocols.remove(old);
				File oldFile = files.remove(old);
				if (!file.equals(oldFile))
					oldFile.delete();
			}
		}
		hangingProtocols.add(hp);
		files.put(hp, file);
		Log.info("Hanging protocol " + name + " stored as " + file);
		return true;
	}
}
