/*
 * Base class for volume renderers. The constructor makes this renderer the update target of its
 * state, so new cropping boxes reach updateCroppingBox. It also keeps the first instance of the
 * "ImageSet" parameter, which stands in until a volume is set. For context menu events it adds a
 * background colour button to the transfer function buttons, a cropping disc with six direction
 * buttons and a slab button, and the dvr mouse interaction. For accessVolume events it puts the
 * volume into the result. reset clears the cropping box, the transformation stack, the interaction
 * handlers and the transfer function.
 */
package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.icons.IIconsCache;
import com.dalvelia.icons.IconsAccess;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.img.PixelRenderer;
import com.dalvelia.renderer.interaction.InteractionUiFactory;
import com.dalvelia.renderer.patientspace.PatientSpaceUtils;
import com.dalvelia.renderer.vol.cropping.CroppingBox;

import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * represents volume renderer abstract class with several access to the 3D volume via volume slicing, bricking, ray casting and tone mapping ...
 */
public abstract class VolumeRenderer<S extends RendererStateVolume> extends PixelRenderer<S> {

    protected static final int eventAccessVolume = EventManager.getEventId("accessVolume");

    protected IVolume vol;
    protected IInstance refInst;

    public VolumeRenderer(Map<String, Object> params, S rendererState) {
        super(params, rendererState);
        // The cast goes through the raw type so that a renderer of any state subtype S fits
        // setUpdateTarget, which expects VolumeRenderer<RendererStateVolume>.
        rendererState.setUpdateTarget((VolumeRenderer<RendererStateVolume>) (VolumeRenderer) this);
        final FilteredImageSet fi = (FilteredImageSet) params.get("ImageSet");
        final List<IInstance> insts = fi != null ? fi.getInstances() : null;
        // A missing image set or an empty instance list leaves refInst null.
        refInst = (insts == null || insts.isEmpty()) ? null : insts.get(0);
    }

    // get the encapsulated volume
    public IVolume getVolume() {
        return vol;
    }

    /*
     *  fill the context menu with volume specific tone mapping interaction
     */
    protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
        super.fillContextMenu(result, menInfo);
        final JSONObject tfSection;
        // The section is read under the result's lock, the same lock fillContextMenuSpecial holds
        // while it adds its section.
        synchronized (result) {
            if ((tfSection = (JSONObject) result.get("TransferFunction")) == null)
                return;
        }
        // Without a transfer function section or its "btns" array, no background button is added.
        if (!tfSection.has("btns"))
            return;
        final JSONArray tfBtns = tfSection.getJSONArray("btns");

        final JSONObject bgndColor = ButtonDescFactory.getInstance().createButton(ihMan, menInfo, this, "action.backgroundcolor",man.getSessionId());
        bgndColor.put("loc", "side");
        // Putting at index length appends the button after the existing ones.
        tfBtns.put(tfBtns.length(), bgndColor);
    }

    // get the volume renderer type
    public String getRendererType() {
        return "vol";
    }

    /*
     * fill the context menu with volume specific cropping interaction
     */
    protected void fillContextMenuSpecial(IResultInfo result, ContextMenuInfo menInfo) {

        /*
         * fill Cropping
         */
        JSONObject croppingSection;
        // The check and the insert happen under one lock, so a result gets only one cropping
        // section; a later call finds it and returns without adding anything.
        synchronized (result) {

            // in case of already created Cropping: just return
            if (((croppingSection = (JSONObject) result.get("Cropping")) != null))
                return;

            // add new disc Cropping at provider level
            croppingSection = new JSONObject();
            // The section is stored before it is filled, so code holding the same result can see
            // it while it is still empty.
            result.put("Cropping", croppingSection);
        }

        final IIconsCache iconsCache = IconsAccess.getIcons();
        // disc name
        croppingSection.put("name", "Cropping");

        // discinfo details
        JSONObject discInfoCropping = new JSONObject();
        croppingSection.put("discinfo", discInfoCropping);
        discInfoCropping.put("id", "cropping");
        discInfoCropping.put("name", "Cropping");
        // Icons are loaded through this class's loader and returned as png strings, in an enabled
        // and a hover variant.
        discInfoCropping.put("bkgnd", iconsCache.getEnabledAsString(VolumeRenderer.class.getClassLoader(), "icons/bkgndCropping.svg", "png"));
        discInfoCropping.put("icon.enabled", iconsCache.getEnabledAsString(VolumeRenderer.class.getClassLoader(), "icons/btnClipping.svg", "png"));
        discInfoCropping.put("icon.hover", iconsCache.getHoverAsString(VolumeRenderer.class.getClassLoader(), "icons/btnClipping.svg", "png"));

        final JSONObject action = new JSONObject();
        discInfoCropping.put("action", action);
        action.put("type", "switchdisc");
        action.put("close", false);
        action.put("drag", false);
        action.put("disc", "cropping");

        // add the buttons array
        final JSONArray croppingBtns = new JSONArray();
        // Buttons 0 to 5 carry the vector that PatientSpaceUtils maps from the anatomical letters
        // L, R, A, P, H and F, and their loc is "disc".
        croppingSection.put("btns", croppingBtns);

        // fill the buttons array
        croppingBtns.put(0, createDragButton("action.crop.left", PatientSpaceUtils.mapAnatomicalOrientation('L'), "disc", menInfo));
        croppingBtns.put(1, createDragButton("action.crop.right", PatientSpaceUtils.mapAnatomicalOrientation('R'), "disc", menInfo));
        croppingBtns.put(2, createDragButton("action.crop.anterior", PatientSpaceUtils.mapAnatomicalOrientation('A'), "disc", menInfo));
        croppingBtns.put(3, createDragButton("action.crop.posterior", PatientSpaceUtils.mapAnatomicalOrientation('P'), "disc", menInfo));
        croppingBtns.put(4, createDragButton("action.crop.head", PatientSpaceUtils.mapAnatomicalOrientation('H'), "disc", menInfo));
        croppingBtns.put(5, createDragButton("action.crop.feet", PatientSpaceUtils.mapAnatomicalOrientation('F'), "disc", menInfo));
        // The slab button goes through the factory directly, so it has neither a "vec" nor a "loc"
        // entry.
        croppingBtns.put(6, ButtonDescFactory.getInstance().createButton(ihMan, menInfo, this, "action.crop.slab", man.getSessionId()));
    }

    /*
     * fill button info from interaction description and extra data
     */
    private JSONObject createDragButton(String eName, Vector3d vec, String loc, ContextMenuInfo menInfo) {
        JSONObject b = ButtonDescFactory.getInstance().createButton(ihMan, menInfo, this, eName, man.getSessionId());
        // A null vector leaves the "vec" key out.
        if (vec != null)
            b.put("vec", new JSONArray().put(vec.x).put(vec.y).put(vec.z));
        b.put("loc", loc);
        return b;
    }

    /*
     * handle special volume events
     */
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        super.handleEvent(event, undo, result);
        if (event.getEventId() == eventContextMenu) {
            final ContextMenuInfo menInfo = (ContextMenuInfo)event.getPayload();
            fillContextMenuSpecial(result, menInfo);
            InteractionUiFactory.getInstance().applyMouseInteraction(ihMan, this, "dvr", result);
        }
        else if (event.getEventId() == eventAccessVolume && result != null) {
            // Only answered when a result object is given. The value may be null if no volume has
            // been set.
            result.put("vol", vol);
        }
    };

    // get the cropping box
    public CroppingBox getCroppingBox() {
        return ((RendererStateVolume) state).getCroppingBox();
    }

    // update the cropping box
    public abstract void updateCroppingBox(CroppingBox croppingBox);

    /*
     * invert the background
     */
    public void invertBackground() {
    }

    /*
     * set the background
     */
    public void setBackground(int argbVal) {
    }

    /*
     * reset the TransformationStack and the InteractionHandlerManager
     */
    public void reset() {
        // reset the CroppingBox
        if (((RendererStateVolume) state).getCroppingBox() != null)
            ((RendererStateVolume) state).getCroppingBox().reset();

        // The stack and the interaction handlers are reset together under the stack's lock. The
        // cropping box was reset before them and the transfer function follows after.
        synchronized (tStack) {
            tStack.reset();
            ihMan.reset();
        }
        ((RendererStateVolume)getRendererState()).resetTf(getChannel());
    }

    // get the encapsulated instance
    public IInstance getInstance() {
        // Until a volume is set, refInst stands in for it, and this can return null.
        if (vol == null)
            return refInst;
        return vol;
    }

    // get the volume related instances
    public List<IInstance> getInstances() {
        // Requires vol to be set; there is no refInst fallback here.
        return vol.getInstances();
    }
}
