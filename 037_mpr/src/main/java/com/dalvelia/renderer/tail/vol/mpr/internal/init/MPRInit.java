/*
 * Builds an MPR renderer's starting state. It fills the volume, announces progress, assembles the
 * patient-space, registration and MPR transform stack, reads thickness settings from the display
 * set, and creates the resampler and lookup table. The fusion exchanger steers the path: its
 * getTrafo result feeds the registration, and a true result from setTrafo ends init before
 * handlers and markups are made. setState and setFusionExchanger must be called before init, which
 * dereferences both. After an early return, getHans and getMarkupAppearance yield null.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal.init;

import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.img.trafo.orientation.Orientation;
import com.dalvelia.renderer.img.utils.JustifyUtil;
import com.dalvelia.renderer.lut.LazyLut;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.registration.RegistrationTrafo;
import com.dalvelia.renderer.registration.RegistrationTrafoFactory;
import com.dalvelia.renderer.sec.init.SECInit;
import com.dalvelia.renderer.sec.init.SECProgressInfo;
import com.dalvelia.renderer.tail.vol.mpr.MPRRenderer;
import com.dalvelia.renderer.tail.vol.mpr.internal.MPRResampler;
import com.dalvelia.renderer.tail.vol.mpr.internal.localspace.MPRLocalSpaceTrafo;
import com.dalvelia.renderer.tail.vol.mpr.state.RendererStateMPR;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.vol.patientspace.VolumePatientSpaceInfo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class MPRInit extends SECInit
{
	protected static final int eventCreateMarkup = EventManager.getEventId("createMarkup");
	/**
	 * Plane colors keyed by orientation. Any other orientation string gives a null color.
	 */
	protected static final HashMap<String, Color> mprColors = new HashMap<String, Color>(3);
	static
	{
		mprColors.put("AXIAL", Color.red);
		mprColors.put("SAGITTAL", Color.blue);
		mprColors.put("CORONAL", Color.green);
	}

	private IFusionTrafoExchanger fuse;
	private RendererStateMPR state;
	private MPRResampler resampler;
	protected LazyLut lazyLookupTable;
	private ImageSetHandlers hans;
	private List<IMarkup> markupAppearance;

	public MPRInit(Map<String, Object> params)
	{
		super(params);
	}

	public void setState(RendererStateMPR state)
	{
		this.state = state;
	}

	public void setFusionExchanger(IFusionTrafoExchanger fuse)
	{
		this.fuse = fuse;
	}

	public void init(MPRRenderer ren)
	{
		vol.fillVolume(EventManager.getInstance());

		final int eventAnnounceProgessInfo = EventManager.getEventId("announceProgessInfo");
		IEvent announceProgInfo = EventManager.getInstance().createEvent(eventAnnounceProgessInfo);
		announceProgInfo.setPayload(new SECProgressInfo(vol));
		announceProgInfo.setDestination(null, "progr." + renId);
		announceProgInfo.sendAsync();

		PatientSpaceTrafo pTrafo = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo
		(
			new VolumePatientSpaceInfo(vol)
		);
		RegistrationTrafo rTrafo = RegistrationTrafoFactory.getInstance().createRegistrationTrafo
		(
			fuse.getTrafo(),
			pTrafo
		);
		tStack = TrafoFactory.getInstance().createDefaultMPRTrafo
		(
			pTrafo,
			new MPRLocalSpaceTrafo(),
			rTrafo,
			vol.getDicomObject().getString(Tag.Modality)
		);
		state.setTrafoStack(tStack);

		JustifyUtil.setJustify(tStack, ds);

		// The value -1 marks an absent tag, so only a stored thickness replaces the state's
		// default.
		double thicknessValue = ds.getDouble(Tag.ReformattingThickness, -1.0d);
		if(thicknessValue != -1.0)
		{
			state.setInitialThickness(thicknessValue);
		}

		// "VOLUME" followed by a second value uses that value as the mode, and "MIP" sets MIP. Any
		// other value leaves the mode unchanged.
		String[] thicknessMode = ds.getStrings(Tag.ThreeDRenderingType);
		if(thicknessMode != null)
		{
			if("VOLUME".equals(thicknessMode[0]) && thicknessMode.length > 1)
			{
				state.setInitialThicknessMode(thicknessMode[1]);
			}
			else if("MIP".equals(thicknessMode[0]))
			{
				state.setInitialThicknessMode("MIP");
			}
		}
		// The display-set orientation is applied only when the exchanger supplies no stack. With a
		// consumer exchanger this second getTrafo call can block again for up to ten minutes.
		if(fuse.getTrafo() == null)
		{
			Orientation orientation = (Orientation)tStack.createTrafoView("vol.orientation");
			orientation.setOrientation(ds.getStrings(Tag.DisplaySetPatientOrientation));
		}
		resampler = new MPRResampler(vol);
		lazyLookupTable = new LazyLut(vol, params);

		// A true result means this renderer only consumes a shared stack and needs no handlers or
		// markups of its own.
		if(fuse.setTrafo(tStack)) return;

		hans = new ImageSetHandlers(iSet, tStack, ren, chan);
		markupAppearance = new ArrayList<IMarkup>();
		if(represent)
		{
			int dsNr = ds.getInt(Tag.DisplaySetNumber);

			// Handle reference displaysets
			int[] referenceDSGroup = getReferenceDisplaySets(dsNr);

			// Handle Markup plane
			String orientation = HPUtils.getOrientation(hp, dsNr);
			// The plane and border markups both get this color, so both match the plane's
			// orientation.
			Color color = mprColors.get(orientation);
			IEvent planeMarkup = EventManager.getInstance().createEvent(eventCreateMarkup);
			planeMarkup.setPayload(new Object[]{"Markup.MPRPlane", tStack, state, chan, referenceDSGroup, color});
			planeMarkup.setDestination(null, "markup.handler");
			// The markup is taken from the synchronous result under the key "markuphandler".
			markupAppearance.add((IMarkup)planeMarkup.sendSync().get("markuphandler"));

			// Used for debug
			IEvent registerPlane = EventManager.getInstance().createEvent(EventManager.getEventId("debugPlane"));
			registerPlane.setPayload(new Object[]{dsNr, tStack});
			// Marked persistent so that receivers registering later for this destination still get
			// the plane.
			registerPlane.setPersistent(true);
			registerPlane.setDestination(null, "debug.planes.ds" + dsNr);
			registerPlane.sendAsync();

			// Handle border markup
			IEvent planeBorderMarkup = EventManager.getInstance().createEvent(eventCreateMarkup);
			planeBorderMarkup.setPayload(new Object[]{"Markup.MPRPlaneBorder", chan, dsNr, color});
			planeBorderMarkup.setDestination(null, "markup.handler");
			markupAppearance.add((IMarkup)planeBorderMarkup.sendSync().get("markuphandler"));
		}

		state.setUpdateTarget(ren);
	}

	/**
	 * Returns the first NavigationIndicatorSequence item's display-set list that contains dsNr.
	 * NavigationDisplaySet is used, or ReferenceDisplaySets when the former is absent. Returns
	 * null if the sequence is missing or no list matches.
	 */
	private int[] getReferenceDisplaySets(int dsNr)
	{
		DicomElement navis = hp.get(Tag.NavigationIndicatorSequence);
		int[] assoc = null;
		if(navis == null)
			return null;
		// The loop ends at the first match, because assoc is then no longer null.
		for(int i = 0; i < navis.countItems() && assoc == null; ++i) 
		{
			DicomObject navi = navis.getDicomObject(i);
			int[] nav = navi.getInts(Tag.NavigationDisplaySet);
			if(nav == null)
				nav = navi.getInts(Tag.ReferenceDisplaySets);
			for(int j = 0; j < nav.length; ++j) 
			{
				if(nav[j] == dsNr)
				{
					assoc = nav;
					break;
				}
			}
		}
		return assoc;
	}

	public MPRResampler getResampler()
	{
		return resampler;
	}

	public LazyLut getLut()
	{
		return lazyLookupTable;
	}

	public ImageSetHandlers getHans()
	{
		return hans;
	}

	public List<IMarkup> getMarkupAppearance()
	{
		return markupAppearance;
	}
}
