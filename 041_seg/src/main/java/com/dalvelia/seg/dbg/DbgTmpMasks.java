/*
 * Saves and reloads debug bit masks as files in a per-volume folder, named by the volume key,
 * under loc. storeMask writes prefix_X_name.msk with SaveBitMask. readMasks lists the files whose
 * names start with a prefix and rebuilds each mask with ReadBitMask, using the text between the
 * prefix separator and the extension as the mask id.
 */
package com.dalvelia.seg.dbg;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.tasks.inout.ReadBitMask;
import com.dalvelia.seg.tasks.inout.SaveBitMask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DbgTmpMasks {

	public static final String loc = "D:\\tmp\\dbg";
	
	private String id;
	
	public DbgTmpMasks(IVolume vol) {
		this.id = vol.getKey();
	}
	
	/**
	 * Any failure, including folder creation or writing, is printed and swallowed, so the caller
	 * gets no signal.
	 */
	public void storeMask(IBitMask bm, String prefix, String maskName) {
		try {
			File folder = new File(loc + File.separator + id);
			folder.mkdirs();
			File msk = new File(folder.getAbsolutePath() + File.separator + prefix + "_X_" +maskName + ".msk");
			new SaveBitMask(new FileOutputStream(msk)).perform(null, bm);
		} catch (Throwable th) {
			System.out.println("Debug storage failed");
			th.printStackTrace();
		}
	}

	private class PrefixFilter implements FileFilter {
		protected String prefix;
		public PrefixFilter(String prefix) {
			this.prefix = prefix;
		}
		@Override
		public boolean accept(File pathname) {
			if(pathname.isDirectory()) {
				return false;
			}
			if(pathname.getName().startsWith(prefix)) {
				return true;				
			}
			return false;
		}
	};
	
	/**
	 * Returns null when the folder is missing or when anything fails; otherwise returns one mask
	 * per matching file.
	 */
	public List<IBitMask> readMasks(IVolume vol, String prefix) {
		try {			
			File folder = new File(loc + File.separator + id);
			if(!folder.exists()) {
				return null;
			}
			File[] msks = folder.listFiles(new PrefixFilter(prefix));
			
			List<IBitMask> masks = new ArrayList<IBitMask>(msks.length);
			for(int i=0;i<msks.length;i++) {
				File file = msks[i];
				// For prefix "run" and file run_X_vessel.msk, the id becomes vessel.
				String id = file.getName().substring(prefix.length()+"_X_".length());
				id = id.substring(0, id.length()-".msk".length());
				IBitMask bm = 
					new ReadBitMask(new FileInputStream(file)).perform(null, BitMaskFactory.getInstance().createBitMask(id, vol));
				masks.add(bm);
			}			
			return masks;
		} catch (Throwable th) {
			System.out.println("Debug storage failed");
			th.printStackTrace();
			return null;
		}
	}
}
