// Stand-in for the GWT wrapper class com.hydro4ge.raphaelgwt.client.Raphael, written for this
// project: a widget holding a Raphael paper (the Raphael JavaScript library, which the host page
// loads as $wnd.Raphael) and its shapes as widgets, so they take DOM event handlers.
package com.hydro4ge.raphaelgwt.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class Raphael extends Widget {

	private final JavaScriptObject paper;
	private final List<Shape> shapes = new ArrayList<Shape>();

	public Raphael(int width, int height) {
		Element div = Document.get().createDivElement();
		setElement(div);
		paper = createPaper(div, width, height);
	}

	/** Whether the Raphael library is loaded and the browser draws SVG or VML. */
	public static native boolean isSupported() /*-{
		return !!($wnd.Raphael && ($wnd.Raphael.svg || $wnd.Raphael.vml));
	}-*/;

	public void setSize(int width, int height) {
		setPaperSize(paper, width, height);
	}

	/** Removes all shapes. */
	public void clear() {
		for (Shape s : shapes)
			s.detach();
		shapes.clear();
		clearPaper(paper);
	}

	@Override
	protected void doAttachChildren() {
		for (Shape s : shapes)
			s.attach();
	}

	@Override
	protected void doDetachChildren() {
		for (Shape s : shapes)
			s.detach();
	}

	private static native JavaScriptObject createPaper(Element container, int width, int height) /*-{
		return $wnd.Raphael(container, width, height);
	}-*/;

	private static native void setPaperSize(JavaScriptObject paper, int width, int height) /*-{
		paper.setSize(width, height);
	}-*/;

	private static native void clearPaper(JavaScriptObject paper) /*-{
		paper.clear();
	}-*/;

	/** A Raphael element; the widget's element is its SVG or VML node. */
	public static class Shape extends Widget {

		private final JavaScriptObject obj;

		protected Shape(Raphael raphael, JavaScriptObject obj) {
			this.obj = obj;
			setElement(node(obj));
			raphael.shapes.add(this);
			if (raphael.isAttached())
				attach();
		}

		public Shape attr(String name, String value) {
			attr(obj, name, value);
			return this;
		}

		void attach() {
			if (!isAttached())
				onAttach();
		}

		void detach() {
			if (isAttached())
				onDetach();
		}

		JavaScriptObject obj() {
			return obj;
		}

		private static native Element node(JavaScriptObject obj) /*-{
			return obj.node;
		}-*/;

		private static native void attr(JavaScriptObject obj, String name, String value) /*-{
			obj.attr(name, value);
		}-*/;

	}

	/**
	 * A path. Rotating and moving change its points (as Raphael 1 did), not a transform, so
	 * getPointAtLength tells where the path is drawn.
	 */
	public static class Path extends Shape {

		public Path(Raphael raphael, String path) {
			super(raphael, path(raphael.paper, path));
		}

		public Path(Raphael raphael, PathBuilder path) {
			this(raphael, path.toString());
		}

		public Point getPointAtLength(double length) {
			return pointAtLength(obj(), length);
		}

		/** Rotates by degree around the centre of the path's bounding box. */
		public Path rotate(double degree) {
			transform(obj(), "r" + degree);
			return this;
		}

		public Path translate(double dx, double dy) {
			transform(obj(), "t" + dx + "," + dy);
			return this;
		}

		private static native void transform(JavaScriptObject obj, String transform) /*-{
			obj.attr("path", $wnd.Raphael.transformPath(obj.attr("path"), transform));
		}-*/;

		private static native JavaScriptObject path(JavaScriptObject paper, String path) /*-{
			return paper.path(path);
		}-*/;

		private static native Point pointAtLength(JavaScriptObject obj, double length) /*-{
			return obj.getPointAtLength(length);
		}-*/;
	}

	public static class Rect extends Shape {

		public Rect(Raphael raphael, double x, double y, double width, double height) {
			super(raphael, rect(raphael.paper, x, y, width, height));
		}

		private static native JavaScriptObject rect(JavaScriptObject paper, double x, double y,
				double width, double height) /*-{
			return paper.rect(x, y, width, height);
		}-*/;
	}

	public static class Ellipse extends Shape {

		public Ellipse(Raphael raphael, double x, double y, double rx, double ry) {
			super(raphael, ellipse(raphael.paper, x, y, rx, ry));
		}

		private static native JavaScriptObject ellipse(JavaScriptObject paper, double x, double y,
				double rx, double ry) /*-{
			return paper.ellipse(x, y, rx, ry);
		}-*/;
	}

	/** A point on a path, as Raphael's getPointAtLength gives it. */
	public static final class Point extends JavaScriptObject {

		protected Point() {
		}

		public native double x() /*-{
			return this.x;
		}-*/;
	}
}
