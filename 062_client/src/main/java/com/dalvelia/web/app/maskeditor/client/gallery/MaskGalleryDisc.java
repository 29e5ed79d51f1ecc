/*
 * Shows the masks as images on a rotating ring, with side buttons outside the ring and two drag
 * handles, transparency and color, inside it. notifyMasksAvailable matches gallery elements to
 * masks by id, and the selected mask id sets both the ring's rotation target and the handle
 * positions. updateRotPos places each element by its distance from the shared rotation index and
 * enlarges the one at the front; when rotation finishes, that element is sent out as the new
 * selection. Handle drags become values that are sent as events, while incoming mask values move
 * the handles only when the feedback compensators allow it. All widgets are added to the parent
 * panel, so attachElements must run before resize can move buttons or handles.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.maskeditor.client.DisplaySetMasks;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.FeedbackCompensator;
import com.dalvelia.web.app.maskeditor.client.IMasksHandler;
import com.dalvelia.web.app.maskeditor.client.Mask;
import com.dalvelia.web.app.maskeditor.client.MaskEditor;
import com.dalvelia.web.app.maskeditor.client.composite.MaskControlInteraction;
import com.dalvelia.web.lib.shared.client.action.IRotatableWidget;
import com.dalvelia.web.lib.shared.client.action.RotateDiscAction;

import java.util.ArrayList;
import java.util.List;

public class MaskGalleryDisc extends AbsolutePanel implements IMasksHandler, IRotatableWidget {

	protected int width;
	protected int height;
	/**
	 * Starting element size in pixels; updateRotPos later gives each element its own size from
	 * getSize.
	 */
	protected int imgWidth = 48;
	protected int imgHeight = 48;
	/**
	 * Ring order: an element's index in this list is its rotation position. New masks are
	 * appended, so this order can differ from the order of masks.
	 */
	protected List<MaskGalleryElement> elements = new ArrayList<MaskGalleryElement>();
	protected AbsolutePanel parent;
	/**
	 * Set by attachElements; until then resize leaves buttons and handles alone, because they are
	 * not yet children of parent.
	 */
	protected boolean attached = false;
	
// rotation	
	protected static double currentIndex = 0;
	protected MaskGalleryDiscInteraction interaction = new MaskGalleryDiscInteraction();

	protected int innerRadius;
	protected int outerRadius;
	/**
	 * Ring thickness; it is also the element base size and, times 1.75*0.45, the size of the
	 * buttons and handles.
	 */
	protected int small;
	/**
	 * Extra pixels that only the element at the front receives, at most.
	 */
	protected int larger;
	
	protected MaskHandle mskAlphaHandle;
	protected MaskHandle mskColorHandle;	
	/**
	 * These gate updateUI's handle moves, and sendUpdateAlpha and sendUpdateColor feed them the
	 * dragged values.
	 */
	protected FeedbackCompensator fcAlpha = new FeedbackCompensator();
	protected FeedbackCompensator fcColor = new FeedbackCompensator();
	protected List<MaskSideButton> leftButtons = new ArrayList<MaskSideButton>();
	protected List<MaskSideButton> rightButtons = new ArrayList<MaskSideButton>();
	

	/**
	 * Display set number from the last mask notification, sent with selection events.
	 */
	protected int my_dsNr;
	/**
	 * Masks from the last notification; null before the first one, and then updateUI and
	 * resolveMask do nothing.
	 */
	protected List<Mask> masks; 
	/** identifier of the selected mask; required to access the correct mask in a mask update notification */
	protected String selMask;

	
	public MaskGalleryDisc(int width, int height, AbsolutePanel parent) {
		this.parent = parent;
		// Runs before the buttons and handles exist, so this first call only sets radii and size;
		// they are not sized by it.
		resize(width, height);
		
		// add the buttons
		leftButtons.add(new MaskSideButton(MaskEditor.Msg.hide(), "btnHide_normal.png", "btnHide_high.png", "hidden"));
		leftButtons.add(new MaskSideButton(MaskEditor.Msg.ignore(), "btnIgnore_normal.png", "btnIgnore_high.png", "ignore"));
		leftButtons.add(new MaskSideButton(MaskEditor.Msg.colored(), "btnColored_normal.png", "btnColored_high.png", "colored"));
		leftButtons.add(new MaskSideButton(MaskEditor.Msg.emphasize(), "btnEmphasize_normal.png", "btnEmphasize_high.png", "emphasize"));
		rightButtons.add(new MaskSideButton(MaskEditor.Msg.emphasize(), "btnEmphasize_normal.png", "btnEmphasize_high.png", "enable"));

		mskAlphaHandle = new MaskHandle(MaskEditor.Msg.transparency(), "btnAlphaHandle_normal.png", new MaskAlphaAction(this), interaction);
		mskColorHandle = new MaskHandle(MaskEditor.Msg.color(), "btnColorHandle_normal.png", new MaskColorAction(this), interaction);
		
		// From here on, mask lists, previews and selections arrive through the IMasksHandler
		// methods below.
		EventComm.registerMaskHandler(this);
	}
	
	public void resize(int width, int height) {
		this.width = width;
		this.height = height;

		// base sizes for circle
		innerRadius = (int) (90 * (width / 300d));
		// Radii scale with width against a 300 px base: at width 300, inner is 90, outer 130,
		// small 40, and the button size s is (int) 31.5 = 31.
		outerRadius = (int) (130 * (width / 300d));
		small = outerRadius - innerRadius;
		larger = 20;

		this.setSize(width + "px", height + "px");
		
		// Element positions depend on the new radii, so they are refreshed from the stored
		// rotation index.
		if (width > 0) updateRotPos(currentIndex);

		int s = (int) (small * 1.75 * 0.45);
		
		for (int i=0; i<leftButtons.size(); i++) leftButtons.get(i).setSize(s);
		for (int i=0; i<rightButtons.size(); i++) rightButtons.get(i).setSize(s);
		if (mskAlphaHandle != null) mskAlphaHandle.setSize(s);
		if (mskColorHandle != null) mskColorHandle.setSize(s);
		
		if (attached) {
			double BorderStart = 2.0420352248333655; 
			double BorderStep = 0.2243994752564138;
			
			for (int i=0; i<leftButtons.size(); i++) {
				Widget w = leftButtons.get(i).btn;
				// Left buttons sit just outside the outer ring on radius outerRadius+s/2+2, each
				// one BorderStep radians further on from BorderStart.
				int xc = (int) ((outerRadius+s/2+2) * Math.cos((i*BorderStep) + BorderStart) + width/2);
				int yc = (int) ((outerRadius+s/2+2) * Math.sin((i*BorderStep) + BorderStart) + height/2);
				parent.setWidgetPosition(w, xc-s/2, yc-s/2);
			}
			for (int i=0; i<rightButtons.size(); i++) {
				Widget w = rightButtons.get(i).btn;
				// Right buttons mirror the left ones about the vertical center line: x = width/2 -
				// r*cos(angle).
				int xc = (int) (-((outerRadius+s/2+2) * Math.cos((i*BorderStep) + BorderStart) - width/2));
				int yc = (int) ((outerRadius+s/2+2) * Math.sin((i*BorderStep) + BorderStart) + height/2);
				parent.setWidgetPosition(w, xc-s/2, yc-s/2);
			}
			
			// Handles take the selected mask's values, or 0 when no mask is selected.
			Mask curr = resolveMask();
			
			double alpha = curr != null ? curr.getAlpha() : 0;
			setAlphaHandlePos(alpha, true);
			
			double color = curr != null ? curr.getColorPos() : 0;
			setColorHandlePos(color, true);			
		}
	}
	
	public void attachElements() {
		synchronized (this) {
			this.attached=true;
			for (int i=0; i<elements.size(); i++) {
				MaskGalleryElement img = elements.get(i);
				img.setSize(imgWidth + "px", imgHeight + "px");
				// Added at 0,0 and moved onto the ring by updateRotPos below.
				parent.add(img, 0, 0);
				img.register(interaction, this);
			}
			updateRotPos(currentIndex);		
			interaction.register(this);
	
			// update (add) position of the buttons
			int s = (int) (small * 1.75 * 0.45);
			
			double BorderStart = 2.0420352248333655; 
			double BorderStep = 0.2243994752564138;
			
			for (int i=0; i<leftButtons.size(); i++) {
				Widget w = leftButtons.get(i).btn;
				int xc = (int) ((outerRadius+s/2+2) * Math.cos((i*BorderStep) + BorderStart) + width/2);
				int yc = (int) ((outerRadius+s/2+2) * Math.sin((i*BorderStep) + BorderStart) + height/2);
				parent.add(w, xc-s/2, yc-s/2);
			}
			for (int i=0; i<rightButtons.size(); i++) {
				Widget w = rightButtons.get(i).btn;
				int xc = (int) (-((outerRadius+s/2+2) * Math.cos((i*BorderStep) + BorderStart) - width/2));
				int yc = (int) ((outerRadius+s/2+2) * Math.sin((i*BorderStep) + BorderStart) + height/2);
				parent.add(w, xc-s/2, yc-s/2);
			}
			
			Mask curr = resolveMask();
			double alpha = curr != null ? curr.getAlpha() : 0;
			setAlphaHandlePos(alpha, true);			

			double color = curr != null ? curr.getColorPos() : 0;
			setColorHandlePos(color, true);			
		}
	}
	
	/**
	 * Remove all existing image elements from the panel.
	 */
	protected void removeElements() {
		// The elements stay in the list, so a later attachElements can add them again.
		for (int i=0; i<elements.size(); i++) {
			MaskGalleryElement el = elements.get(i);
			el.unregister();
			el.removeFromParent();
		}
		interaction.unregister();

		// remove the side buttons
		for (int i=0; i<leftButtons.size(); i++) parent.remove(leftButtons.get(i).btn);
		for (int i=0; i<rightButtons.size(); i++) parent.remove(rightButtons.get(i).btn);
		parent.remove(mskAlphaHandle.btn);
		parent.remove(mskColorHandle.btn); 
	}

	public boolean selectElement() {
		// The integer part of the rotation index picks the element, wrapped by the element count:
		// 5.7 with 4 elements picks element 1. With no elements, the modulo throws
		// ArithmeticException.
		MaskGalleryElement el = elements.get(((int)currentIndex) % elements.size());
		EventComm.sendSelectMaskEvent(my_dsNr, el.getId());
		return true;
	}
	
	public int getPanelWidth() {
		return width;
	}

	public int getPanelHeight() {
		return height;
	}

	public double computeAlphaHandle(int x, int y) {
		double xCorr = x - width/2;
		double yCorr = y - height/2;
		// Pointer angle around the center, normalized to 0..2π; screen y grows downward, so π is
		// straight left and π/2 straight down.
		double angle = Math.atan2(yCorr, xCorr);
		if (angle < 0) angle += 2*Math.PI;
		// Straight left gives 0.6, and the usable arc runs clockwise from π-0.6 to π+1.4. Straight
		// up gives π/2+0.6 ≈ 2.17, clamped to 2.0; straight down gives a negative value, clamped
		// to 0.
		double alpha = (angle - Math.PI) + 0.6;		
		if (alpha < 0.0) alpha = 0.0;
		if (alpha > 2.0) alpha = 2.0;
		// The clamped angle in thousandths, on a 0..2000 scale, goes through dis2rel to give the
		// value that is sent.
		return MaskControlInteraction.dis2rel(2000, (int) (alpha * 1000));		
	}
	
	public void setAlphaHandlePos(double alpha, boolean add) {
		// Reverse of computeAlphaHandle: rel2dis gives the 0..2000 scale, turned back into
		// radians. The handle then sits at angle value-0.6+π, on a radius just inside the inner
		// ring.
		alpha = MaskControlInteraction.rel2dis(2000, alpha) * 0.001;
		if (alpha < 0.0) alpha = 0.0;
		if (alpha > 2.0) alpha = 2.0;
		
		alpha = alpha - 0.6;

		int s = (int) (small * 1.75 * 0.45);
		
		int xc = (int) ( (innerRadius - s/2 - 2) * Math.cos(alpha + Math.PI) + width/2);
		int yc = (int) ( (innerRadius - s/2 - 2) * Math.sin(alpha + Math.PI) + height/2);
		// add=true inserts the handle into parent, as done while attaching; false moves the widget
		// already added.
		if (add) parent.add(mskAlphaHandle.btn, xc - s/2, yc - s/2);
		else parent.setWidgetPosition(mskAlphaHandle.btn, xc - s/2, yc - s/2);
	}

	public double computeColorHandle(int x, int y) {
		double xCorr = x - width/2;
		double yCorr = y - height/2;
		double angle = Math.atan2(yCorr, xCorr);
		// atan2 gives -π..π here with no normalization. The value is 0 at angle -1.4 and 1 at 0.6,
		// so straight right (0) gives 0.7. On the left half, points above the center clamp to 0
		// and points below clamp to 1.
		double value = (angle - 0.6 + 2.0)/2.0;
		if (value < 0.0) value = 0.0;
		if (value > 1.0) value = 1.0;
		return value;
	}
	
	public void setColorHandlePos(double value, boolean add) {
		if (value < 0.0) value = 0.0;
		if (value > 1.0) value = 1.0;
		
		// Inverse of computeColorHandle: value 0.7 gives angle 0, straight right of the center.
		double angle = value * 2.0 + 0.6 - 2.0;
		
		int s = (int) (small * 1.75 * 0.45);
		
		int xc = (int) ( (innerRadius - s/2 - 2) * Math.cos(angle) + width/2);
		int yc = (int) ( (innerRadius - s/2 - 2) * Math.sin(angle) + height/2);
		if (add) parent.add(mskColorHandle.btn, xc - s/2, yc - s/2);
		else parent.setWidgetPosition(mskColorHandle.btn, xc - s/2, yc - s/2);
	}
	
	// IMasksHandler
	
	@Override
	public void notifyMasksAvailable(DisplaySetMasks dsPre) {
		// Stored before the elements are matched, so updateUI and resolveMask below see the new
		// list and selection.
		my_dsNr = dsPre.getDsNr();
		masks = dsPre.getMasks();
		selMask = dsPre.getSelected();
		
		synchronized (this) {
		
			// elements not contained in the new mask list are removed afterwards
			List<MaskGalleryElement> obsolete = new ArrayList<MaskGalleryElement>(elements.size());
			for (int i=0; i<elements.size(); i++) obsolete.add(elements.get(i));
			
			List<Mask> presets = dsPre.getMasks();
			List<Image> images = dsPre.getImages();
			for (int i=0; i<presets.size(); i++) {
				// update
				Mask m = presets.get(i);
				// Existing elements are matched by id and keep their list index; new ones are
				// appended. A duplicate id updates the element that its first occurrence matched.
				MaskGalleryElement mge = resolve(m.getId());
				
				if (mge == null) {
					// The image is taken at the mask's own index, so for each new mask the images
					// list must reach that index.
					elements.add(mge = new MaskGalleryElement(m, images.get(i)));
					mge.setSize(imgWidth + "px", imgHeight + "px");
					parent.add(mge, 0, 0);
					mge.register(interaction, this);
				} else mge.update(m);
				obsolete.remove(mge);
			}
			
			// Removing an element shifts the rotation index of each later element down by one.
			while (!obsolete.isEmpty()) { 
				MaskGalleryElement mge = obsolete.remove(0);
				elements.remove(mge);
				parent.remove(mge);
			}
		}

		// Syncs the handles; notifyMaskSelected then rotates to the selection, updates the side
		// buttons and syncs again.
		updateUI();

		String selected = dsPre.getSelected();
		notifyMaskSelected(selected);
	}
	
	/**
	 * Linear search by id; id must be non-null, because equals is called on it.
	 */
	private MaskGalleryElement resolve(String id) {
		for (int i=0; i<elements.size(); i++) {
			MaskGalleryElement mge = elements.get(i);
			if (id.equals(mge.getId())) return mge;
		}
		return null;
	}

	@Override
	public void notifyPresetPreview(String preset, Image preview) {
		// Only the first element with a matching id gets the preview, and an unknown id is
		// ignored.
		for (int i=0; i<elements.size(); i++) {
			MaskGalleryElement el = elements.get(i);
			if (preset.equals(el.getId())) {
				el.setImage(preview);
				return;
			}
		}		
	}

	@Override
	public void notifyMaskSelected(String preset) {
		this.selMask = preset;
		
		// The rotation target is read from the interaction's action, which must be a
		// RotateDiscAction. A rotation starts only when the matching element's index differs from
		// that target.
		int currSel = ((RotateDiscAction) interaction.getAction()).getRotationBehaviour().getDesiredPos();
		
		for (int i=0; i<elements.size(); i++) {
			MaskGalleryElement el = elements.get(i);
			if (el.getId().equals(preset)) {
				if (currSel != i) 
					((RotateDiscAction) interaction.getAction()).getRotationBehaviour().rotatePos(i);
			}
		}

		// Side buttons get the selection even when no element matched it.
		for (int i=0; i<leftButtons.size(); i++) leftButtons.get(i).selected(selMask);
		for (int i=0; i<rightButtons.size(); i++) rightButtons.get(i).selected(selMask);

		updateUI();
	}
	
	protected void updateUI() {
		// Nothing to sync before the first notification or while nothing is selected.
		if (selMask == null) return;
		if (masks == null) return;
		
		for (int i=0; i<masks.size(); i++) {
			Mask msk = masks.get(i);
			if (selMask.equals(msk.getId())) {
				// Each handle moves only when its compensator's update returns true for the
				// incoming value.
				if (fcAlpha.update(msk.getAlpha())) setAlphaHandlePos(msk.getAlpha(), false);
				if (fcColor.update(msk.getColorPos())) setColorHandlePos(msk.getColorPos(), false);
				return;
			}
		}
	}
	
	public void sendUpdateAlpha(double alpha) {
		// The value is recorded even when no mask is selected; in that case only the event is
		// skipped.
		fcAlpha.setUserInteraction(alpha);
		Mask m = resolveMask();
		if (m == null) return;
		EventComm.sendAlphaMaskEvent(m.getId(), alpha);		
	}
	
	public void sendUpdateColor(double value) {
		fcColor.setUserInteraction(value);
		Mask m = resolveMask();
		if (m == null) return;
		EventComm.sendColorMaskEvent(m.getId(), value);		
	}
	
	private Mask resolveMask() {
		if (masks == null) return null;
		for (int i=0; i<masks.size(); i++) {
			// A null selMask matches nothing, so the result is null.
			if (masks.get(i).getId().equals(selMask)) return masks.get(i);
		}
		return null;
	}

	// IRotatableWidget
	
	@Override
	public int getRotCenterX() {
		return getPanelWidth() / 2;
	}

	@Override
	public int getRotCenterY() {
		return getPanelHeight() / 2;
	}

	@Override
	public double getRotPos() {
		return currentIndex;
	}

	@Override
	public int getRotIntervall() {
		// The element count is the rotation interval, the same modulus that updateRotPos and
		// selectElement use.
		return elements.size();
	}
	
	@Override
	public void rotFinished() {
		// The element under the current index becomes the selected mask through a select event.
		selectElement();
	}
	
	@Override
	public void updateRotPos(double positionSection) {
		
		final double offset = 0.3;
		final double shift = 0.6;

		// Stored before the empty check, so the index is kept until elements arrive; the field is
		// static, so every disc shares it.
		currentIndex = positionSection;
		if (elements.size() == 0)
			return;

		int centerRadius = (outerRadius + innerRadius) / 2;
		double angleStep = 2 * Math.PI / elements.size();
		for (int i = 0; i < elements.size(); i++) {
			// Distance of element i from the front in steps, wrapped into 0..n: with n=4 and
			// position 1.0, element 1 gets 0 and element 0 gets 1.
			double index = (positionSection - i + elements.size())
					% elements.size();
			MaskGalleryElement img = elements.get(i);

			// Angle 0 is the front; adding π/2 below puts it straight under the center, since
			// screen y grows downward.
			double angle = angleShift(index * angleStep, offset, shift);
			int size = getSize(angle, offset, shift);
			img.setSize(size, size);
			// Larger elements move inward by half their extra size: at width 300 the front element
			// is 60 px, so its inset is 10 and its radius 110-10 = 100.
			double inset = (size - small) * 0.5;
			double xt = (centerRadius - inset)
					* Math.cos(angle + 0.5 * Math.PI) + width / 2;
			double yt = (centerRadius - inset)
					* Math.sin(angle + 0.5 * Math.PI) + height / 2;
			parent.setWidgetPosition(img, (int) xt - size / 2,
					(int) yt - size / 2);
		}
	}
	
	/**
	 * Piecewise-linear remap of 0..2π that stretches the 0.3 rad on each side of the front to 0.6
	 * rad and squeezes the rest, leaving room for the larger front element. 0.3 maps to 0.6, π
	 * stays at π, and 2π-0.3 maps to 2π-0.6.
	 */
	protected double angleShift(double angle, double offset, double shift) {

		if (angle < Math.PI) {
			if (angle > offset) {
				return (angle - offset) / (Math.PI - offset)
						* (Math.PI - shift) + shift;
			} else {
				return angle / offset * shift;
			}
		} else {
			if (angle < 2 * Math.PI - offset) {
				return (angle - Math.PI) / (Math.PI - offset)
						* (Math.PI - shift) + Math.PI;
			} else {
				return (angle - (2 * Math.PI - offset)) / (offset)
						* (shift) + (2 * Math.PI - shift);
			}
		}
	}

	/**
	 * Full size small+larger at angle 0, shrinking linearly to small at offset on either side.
	 * Angle 0.15 with offset 0.3 gives 20*0.5+40 = 50 at width 300.
	 */
	protected int getSize(double angle, double offset, double shift) {
		if (angle > offset && angle < 2 * Math.PI - offset)
			return small;

		else if (angle < offset)
			return (int) (larger * ((offset - angle) / (offset))) + small;

		else
			return (int) (larger * ((angle - (2 * Math.PI - offset)) / (offset))) + small;
	}

	@Override
	public void onBrowserEvent(Event event) {
		super.onBrowserEvent(event);

		// Normal dispatch runs first. Then the listed event types, including DOMMouseScroll, are
		// kept from reaching outer elements and from their browser default, so wheel scrolling
		// over the disc does not scroll the page.
		if (262144 == event.getTypeInt() ||
			16384 == event.getTypeInt() ||
			131072 == event.getTypeInt() ||
			"DOMMouseScroll".equals(event.getType())) {
			
			event.stopPropagation();
			event.preventDefault();
		}
	}
}
