/*
 * Gathers the work needed to bring a presentation group up to date with newly loaded images. Each
 * call to append first lets every DsAppender merge the new images into its existing display set.
 * It then asks each DsCreator to build its display set. Each display set that gets built is added
 * to the page's second child and removed from the list, so it is built only once. The layout
 * modifier is reapplied only when at least one display set was created.
 */
package com.dalvelia.ui.pg;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.IEvent;
import com.dalvelia.ui.DbgUi;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.layout.LayoutModifyer;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class PgAppender {
	protected com.dalvelia.ui.Runtime runtime;
	protected List<DsAppender> dss;
	protected List<DsCreator> dcs;
	protected LayoutModifyer mod;

	public PgAppender(com.dalvelia.ui.Runtime runtime){
		this.runtime = runtime;
	}
	public DsAppender addDisplaySet(DsAppender ds){
		if (dss == null)
			dss = new ArrayList<DsAppender>();
		dss.add(ds);
		return ds;
	}
	public void addDisplaySet(DsCreator ds){
		if (dcs == null)
			dcs = new ArrayList<DsCreator>();
		dcs.add(ds);
	}
	public void addModifyer(LayoutModifyer mod){
		this.mod = mod;
	}
	public boolean append(IWidget pg, ImageSetContainer cont, String chan, IEvent dbgE){
		boolean updated = false;
		if (dss != null) {
			// Appenders run on every call and stay in the list; their merges never set updated.
			for (int i = 0; i < dss.size(); i++)
				dss.get(i).append(cont, chan);
		}
		if (dcs != null) {
			for (int i = 0; i < dcs.size(); i++) {
				IWidget ds = dcs.get(i).create(runtime, cont, chan);
				if (ds != null) {
					// tag (0072,0202)
					DbgUi.dispCreated(dbgE, ((DicomObject)ds.getDescr().get("ds")).getString(7471618));
					List<? extends IWidget> children = pg.getChildren();
					// The page must have at least two children; the new display set goes into the
					// one at index 1.
					children.get(1).addWidget(ds);
					// Stepping i back makes sure the creator shifted into slot i is not skipped.
					// Creators that returned null stay for a later call.
					dcs.remove(i);
					i--;
					updated = true;
				}
			}
		}
		if (updated && mod != null)
			mod.reapply(pg);
		return updated;
	}
}
