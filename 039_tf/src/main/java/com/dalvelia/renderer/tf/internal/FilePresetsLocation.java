/*
 * Stores presets as .tf JSON files, each with an optional .jpg preview under the same id, in one
 * folder taken from the config key plugins.tf.loc, and shares a single instance through
 * getInstance. Reading goes through readRawPreset, then TF.setId with the id, then
 * PresetFormats.convert. The preset list, single presets and previews are cached in memory.
 * storePreset writes a new pair of files and drops the list cache, while convertPresets rewrites
 * files of an older version in place. Paths built from caller ids are checked to resolve inside
 * the folder before any file is read.
 */
package com.dalvelia.renderer.tf.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.ConfigUtils;
import com.dalvelia.renderer.tf.IPresetsLocation;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.tf.internal.fileformats.PresetFormats;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.BufferOverflowException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FilePresetsLocation implements IPresetsLocation {

	
	
	/**
	 * Created when the class loads, so the config is read once and the caches last as long as the
	 * class.
	 */
	protected static final FilePresetsLocation instance = new FilePresetsLocation();
	public static FilePresetsLocation getInstance() {
		return instance;
	}
	
	/**
	 * Null when the config key is missing; the listing methods then return empty results.
	 */
	protected File tfFolder = null;
	protected JSONArray cachedPresets = null;
	/**
	 * Both maps are keyed by preset id, and their entries stay until a failed storePreset clears
	 * them.
	 */
	protected Map<String, JSONObject> cachedPreset = new HashMap<String, JSONObject>(); 
	protected Map<String, JSONObject> cachedPreview = new HashMap<String, JSONObject>();
	
	
	protected FilePresetsLocation() {
		
		// Set preset location if specified.
		try {
			// If the lookup yields null, new File throws NullPointerException, which is caught
			// below and leaves tfFolder null.
			this.tfFolder = new File(
					ConfigUtils.getFilePath(ConfigAccess.getConfig(), "plugins.tf.loc")
					);
		} catch (NullPointerException npe) {
			System.out.println("Config key plugins.tf.loc not configured.");
		}
		
	}
	
	protected final FilenameFilter tfFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			// The suffix test is case-sensitive, so files ending in .TF are not listed.
			return name.endsWith(".tf");
		}
	};
	
	
	
	@Override
	public JSONArray getAvailablePresets() {
		
		// Once built, the list is returned from cache until storePreset clears it.
		if (this.cachedPresets != null) {
			return this.cachedPresets;
		}
		
		if (this.tfFolder != null && this.tfFolder.exists()) {
			File[] availableFiles = this.tfFolder.listFiles(this.tfFileFilter);
			JSONArray presets = new JSONArray();
			for (int i = 0; i < availableFiles.length; i++) {
				File f = availableFiles[i];
				String id = availableFiles[i].getName();
				// Removes the three-character .tf suffix, e.g. TF123.tf gives id TF123.
				id = id.substring(0, id.length() - 3);
				// Reads through the file overload, which neither uses nor fills the per-id cache.
				JSONObject pr = this.getPreset(f, id);
				presets.put(pr);
			}
			this.cachedPresets = presets;
			return presets;
		}
		return new JSONArray();
		
	}

	@Override
	public JSONObject getPreset(String preset) {
		
		JSONObject c = this.cachedPreset.get(preset);
		if (c != null) {
			return c;
		}
		
		String path = this.tfFolder.getAbsolutePath()+File.separator+preset+".tf";
		File presetFile = new File(path);
		// The id comes from the caller, so the path is canonicalised and must stay in the folder;
		// an id of ../x resolves outside and yields null, as does a missing file, and neither is
		// cached.
		if (!this.isInsideFolder(presetFile) || !presetFile.exists()) {
			return null;
		}
		JSONObject p = this.getPreset(presetFile, preset);
		this.cachedPreset.put(preset, p);
		return p;
		
	}
	
	/**
	 * Only FileNotFoundException is caught; parse errors and failures in PresetFormats.convert
	 * reach the caller.
	 */
	protected JSONObject getPreset(File presetFile, String id) {
	
		try {
						
			JSONObject json = this.readRawPreset(presetFile);
			TF.setId(json, id);
			return PresetFormats.convert(json);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	private boolean isInsideFolder(File file) {
		try {
			String base = this.tfFolder.getCanonicalPath();
			// The trailing separator makes the prefix test match whole folder names: with base
			// /data/tf/, a file under /data/tf2 is rejected, though a bare /data/tf prefix would
			// accept it.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private JSONObject readRawPreset(File presetFile) throws FileNotFoundException {
	
		InputStream inS = new FileInputStream(presetFile);
		// No charset is given, so the file is decoded with the platform default charset.
		InputStreamReader inR = new InputStreamReader(inS);
		JSONTokener inT = new JSONTokener(inR);
		return new JSONObject(inT);
		
	}
	
	@Override
	public JSONObject getPreview(String preset, boolean cut) {
		
		// Cached by id only, so the cut flag of the first call decides the image form that later
		// calls get.
		JSONObject c = this.cachedPreview.get(preset);
		if (c != null) {
			return c;
		}
		
		String path = this.tfFolder.getAbsolutePath()+File.separator+preset+".jpg";
		InputStream inS = null;
		try {
			
			File previewFile = new File(path);
			// Paths outside the folder return null without being cached.
			if (!this.isInsideFolder(previewFile)) {
				return null;
			}
			if (!previewFile.exists()) {
				// A missing image still yields, and caches, an object holding only the id, with no
				// img entry.
				JSONObject prevObj = new JSONObject();
				prevObj.put("id", preset);
				this.cachedPreview.put(preset, prevObj);
				return prevObj;
			}
			
			inS = new FileInputStream(previewFile);
			
			// One read call fills at most 10000 bytes; a read that fills the whole buffer counts
			// as too large and, through the catch below, makes the method return null.
			byte[] jpeg = new byte[10000];
			int bytesRead = inS.read(jpeg);
			if (bytesRead == jpeg.length) { 
				throw new BufferOverflowException(); 
			}
			
			// Base64 encode; if cut is set, convert to png and cut it first.
			String base64Img = RenderedPresets.convertAndCut(jpeg, bytesRead, cut);
			
			JSONObject prevObj = new JSONObject();
			prevObj.put("id", preset);
			prevObj.put("img", base64Img);
			this.cachedPreview.put(preset, prevObj);
			return prevObj;
			
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		} finally {
			// Runs on every path; failures here, including when no stream was opened, are ignored.
			try { inS.close(); } catch (Exception e) {};
		}
		
	}

	@Override
	public String storePreset(JSONObject newPreset, byte[] jpeg) {
		
		// The id is TF followed by the current epoch milliseconds and is the base name of both
		// files.
		String id = "TF"+System.currentTimeMillis();
		String filename = this.tfFolder.getAbsolutePath()+File.separator+id;
		String tfFilename = filename + ".tf";
		String jpegFilename = filename + ".jpg";
		
		FileOutputStream fout = null;
		try {
			
			fout = new FileOutputStream(new File(tfFilename));
			// The preset is written before the image, so if the image write fails the .tf file
			// stays on disk.
			fout.write(PresetFormats.format(newPreset).getBytes());
			fout.flush(); fout.close();
			
			fout = new FileOutputStream(new File(jpegFilename));
			fout.write(jpeg);
			fout.flush(); fout.close();
			
			// Only the list cache is dropped, so the next getAvailablePresets scans the folder
			// again.
			this.cachedPresets = null;
			return id;
			
		} catch ( Throwable th) {
			th.printStackTrace();
			try { if (fout != null) { fout.close(); } } catch (Throwable th2) { }
			// All caches are cleared when storing fails.
			this.cachedPresets = null;
			this.cachedPreset.clear();
			this.cachedPreview.clear();
			return null;
		}
		
	}
	
	@Override
	public String convertPresets() {
	
		if (this.tfFolder != null && this.tfFolder.exists()) {

			StringBuilder builder = new StringBuilder();
			
			File[] availableFiles = this.tfFolder.listFiles(this.tfFileFilter);
			for (int i = 0; i < availableFiles.length; i++) {
				File availableFile = availableFiles[i]; 
				try {
					
					JSONObject json = this.readRawPreset(availableFile);

					// Each file adds a line with its path and version, followed by a blank line on
					// success; a failure adds a message instead, and the loop goes on.
					int version = TF.getVersion(json);
					builder.append(availableFile.getAbsolutePath() + " (" + version + ")\n");
					
					if (version < PresetFormats.currentVersion()) {
						
						String formatted = PresetFormats.format(PresetFormats.convert(json));
						
						// The old content is copied first to the same path with _v1 appended, e.g.
						// a.tf to a.tf_v1, which the .tf filter no longer lists.
						File oldVersion = new File(availableFile.getAbsolutePath()+"_v1");
						FileUtils.copy(availableFile, oldVersion);
						
						FileUtils.writeFile(availableFile, formatted.getBytes());
						
					}
					builder.append("\n");

				} catch (Throwable th) {
					builder.append("Unable to process file "+availableFile.getAbsolutePath()); 
					builder.append("\n");
					th.printStackTrace();
				}
			}
			
			return builder.toString();
			
		} else {
			return "Folder does not exist: "+this.tfFolder;
		}
		
	}
	
	@Override
	public JSONArray getModifiedTimes() {
		
		if (this.tfFolder != null && this.tfFolder.exists()) {

			JSONArray times = new JSONArray();
			
			File[] availableFiles = this.tfFolder.listFiles(this.tfFileFilter);
			for (int i = 0; i < availableFiles.length; i++) {
				File availableFile = availableFiles[i]; 
				// lastModified gives epoch milliseconds, or 0 if it can't be read; the name keeps
				// its .tf suffix, unlike the ids used elsewhere.
				long mod = availableFile.lastModified();
				JSONObject preset = new JSONObject();
				preset.put("preset", availableFile.getName());
				preset.put("lstmod", mod);
				times.put(preset);
			}
			
			return times;
			
		} else {
			return new JSONArray();
		}
		
	}
	
}
