package com.dalvelia.renderer.trafo;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.registration.RegistrationTrafo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds trafo stacks from the registered trafos: {@code <trafo id="img.zoom" class="..."
 * [modality="MG"]/>}; a trafo with a modality replaces the one without for images of that modality.
 */
public class TrafoFactory {

	public static final String ExtPt = "com.dalvelia.renderer.Trafo";

	/**
	 * default image stack, display side first
	 */
	protected static final String[] ImageTrafos = { "img.orientation", "img.rescale", "img.scaletofit", "img.center",
			"img.rot", "img.trans", "img.zoom" };

	/**
	 * default MPR stack, display side first
	 */
	protected static final String[] MPRTrafos = { "vol.orientation", "vol.rescale", "vol.mpr.scaletofit", "vol.center",
			"img.trans", "img.zoom", "vol.mpr.trans", "vol.mpr.rot", "vol.mpr.align" };

	protected static final TrafoFactory instance = new TrafoFactory();

	public static TrafoFactory getInstance() {
		return instance;
	}

	protected static class TrafoOSGIHandler implements IOSGIHandler<String, TrafoConstr> {
		public TrafoConstr createRuntime(OSGIAccess access) {
			TrafoConstr constr = (TrafoConstr) access.createExecutable("class");
			if (constr != null) {
				constr.setId(access.getAttribute("id"));
			}
			return constr;
		}

		public String getKey(OSGIAccess access) {
			String modality = access.getAttribute("modality");
			return modality == null ? access.getAttribute("id") : access.getAttribute("id") + "@" + modality;
		}
	}

	protected Map<String, TrafoConstr> constrs = OSGIFactory.createExtensionsMap(ExtPt, new TrafoOSGIHandler());

	public TrafoStack createDefaultImageTrafo(PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, RegistrationTrafo rTrafo) {
		return createDefaultImageTrafo(pTrafo, lTrafo, rTrafo, null);
	}

	public TrafoStack createDefaultImageTrafo(PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, RegistrationTrafo rTrafo,
			String modality) {
		return createCustomTrafo(pTrafo, lTrafo, ImageTrafos, TrafoGeometry.Planar, rTrafo, modality);
	}

	public TrafoStack createDefaultMPRTrafo(PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, RegistrationTrafo rTrafo,
			String modality) {
		return createCustomTrafo(pTrafo, lTrafo, MPRTrafos, TrafoGeometry.Sectional, rTrafo, modality);
	}

	public TrafoStack createCustomTrafo(PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, String[] ids,
			TrafoGeometry geo, RegistrationTrafo rTrafo) {
		return createCustomTrafo(pTrafo, lTrafo, ids, geo, rTrafo, null);
	}

	/**
	 * Ids without a registered trafo are left out.
	 */
	protected TrafoStack createCustomTrafo(PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, String[] ids,
			TrafoGeometry geo, RegistrationTrafo rTrafo, String modality) {
		List<ITrafo> trafos = new ArrayList<ITrafo>(ids.length);
		for (int i = 0; i < ids.length; i++) {
			TrafoConstr constr = modality != null ? constrs.get(ids[i] + "@" + modality) : null;
			if (constr == null) {
				constr = constrs.get(ids[i]);
			}
			if (constr != null) {
				trafos.add(constr.createTrafoView());
			}
		}
		return new TrafoStack(trafos, pTrafo, lTrafo, rTrafo, geo);
	}
}
