package com.dalvelia.web.lib.shared.client.gui.gallery;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of images in the parent panel, magnified near the pointer like a dock; a click selects the
 * image under the pointer. While something is dragged over it, a gap opens where it would be
 * inserted.
 */
public class Gallery<E extends GalleryElement> extends Widget {

	protected AbsolutePanel parent;
	/** Top of the gallery strip in the parent */
	protected int topPos;
	/** Top of the images in the parent; magnified images grow upwards from its bottom line */
	protected int topOffset;
	protected List<E> elements = new ArrayList<E>();
	protected boolean attached = false;

	protected int imgWidth = 50;
	protected int imgHeight = 50;
	protected int imgSpacing = 5;
	/** Growth in pixels of the image right under the pointer */
	protected int zoom = 30;

	/** The image under the pointer, -1 for none */
	protected int interactionIndex = -1;
	/** The pointer is on the right half of that image */
	protected boolean interactionToTheRight = false;

	public Gallery(AbsolutePanel parent, int topPos) {
		this(parent, topPos, topPos);
	}

	public Gallery(AbsolutePanel parent, int topPos, int topOffset) {
		this.parent = parent;
		this.topPos = topPos;
		this.topOffset = topOffset;
		setElement(Document.get().createDivElement());
	}

	@Override
	protected void onLoad() {
		attached = true;
		attachElements();
	}

	@Override
	protected void onUnload() {
		removeElements();
		attached = false;
	}

	/**
	 * Places the images in the parent.
	 */
	protected void attachElements() {
		layout(-1, 0, -1, 0);
	}

	/**
	 * Takes the images out of the parent.
	 */
	protected void removeElements() {
		for (int i = 0; i < elements.size(); i++)
			elements.get(i).removeFromParent();
	}

	/**
	 * Called when an image was clicked.
	 */
	protected void handleSelected(E el) {
	}

	/**
	 * Magnifies the images near the pointer (client coordinates).
	 *
	 * @return false if the pointer is not over the gallery
	 */
	public boolean highlightElement(int posX, int posY) {
		return highlightElement(posX, posY, 0);
	}

	/**
	 * @param gap the width of the gap opened where an image would be inserted
	 */
	public boolean highlightElement(int posX, int posY, int gap) {
		return highlightElement(posX, posY, gap, -1, 0);
	}

	/**
	 * @param removedIdx the image that is moved away, -1 for none
	 * @param spread how far the place of that image has closed
	 */
	public boolean highlightElement(int posX, int posY, int gap, int removedIdx, int spread) {
		int x = posX - parent.getAbsoluteLeft();
		int y = posY - parent.getAbsoluteTop();
		int slot = imgWidth + imgSpacing;
		boolean over = !elements.isEmpty() && x >= 0 && x <= imgSpacing + elements.size() * slot
				&& y >= topOffset - zoom && y <= topOffset + imgHeight + imgSpacing;
		if (over || gap > 0) {
			int idx = Math.max(0, Math.min(elements.size() - 1, (x - imgSpacing) / slot));
			interactionIndex = elements.isEmpty() ? -1 : idx;
			interactionToTheRight = x > imgSpacing + idx * slot + imgWidth / 2;
		} else
			interactionIndex = -1;
		layout(over ? x : -1, gap, removedIdx, spread);
		return over;
	}

	/**
	 * The image at the point (parent coordinates); null for none.
	 */
	public E getElement(int x, int y) {
		for (int i = 0; i < elements.size(); i++) {
			E el = elements.get(i);
			if (el.getParent() != parent)
				continue;
			int left = parent.getWidgetLeft(el);
			int top = parent.getWidgetTop(el);
			if (x >= left && x < left + el.getOffsetWidth() && y >= top && y < top + el.getOffsetHeight())
				return el;
		}
		return null;
	}

	/**
	 * Takes back the magnification.
	 */
	protected void shrink() {
		interactionIndex = -1;
		layout(-1, 0, -1, 0);
	}

	/**
	 * Selects the image under the pointer.
	 *
	 * @return false if there is none
	 */
	protected boolean selectHighlighted() {
		if (interactionIndex < 0 || interactionIndex >= elements.size())
			return false;
		handleSelected(elements.get(interactionIndex));
		return true;
	}

	/**
	 * Sizes and places the images in a row.
	 *
	 * @param zoomX the pointer's x in the parent, -1 for no magnification
	 */
	protected void layout(int zoomX, int gap, int removedIdx, int spread) {
		if (!attached)
			return;
		int slot = imgWidth + imgSpacing;
		int gapIdx = gap > 0 && interactionIndex >= 0 ? (interactionToTheRight ? interactionIndex + 1 : interactionIndex) : -1;
		int bottom = topOffset + imgHeight;
		int pos = imgSpacing;
		for (int i = 0; i < elements.size(); i++) {
			if (i == gapIdx)
				pos += gap;
			int width = imgWidth;
			if (zoomX >= 0) {
				double dist = Math.abs(zoomX - (imgSpacing + i * slot + imgWidth / 2.0)) / slot;
				if (dist < 2)
					width += (int) (zoom * (1 - dist / 2));
			}
			if (i == removedIdx)
				width = Math.max(imgWidth - spread, 0);
			int height = imgHeight * width / imgWidth;
			E el = elements.get(i);
			el.setSize(width, height);
			if (el.getParent() != parent)
				parent.add(el, pos, bottom - height);
			else
				parent.setWidgetPosition(el, pos, bottom - height);
			pos += width + imgSpacing;
		}
	}
}
