package com.dalvelia.ui.layout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

/**
 * Where the fill strategies put the image boxes of the display sets (display set, its image boxes,
 * the first image box).
 */
public class FillTest {

	/** A display set widget with one image boxes widget holding one image box. */
	protected static class Ds implements IDsWidget {
		protected int dsNr;
		protected List<IWidget> children = new ArrayList<IWidget>();
		protected WidgetDescr descr = new WidgetDescr("ImageBox");

		protected Ds(int dsNr, boolean ibxs) {
			this.dsNr = dsNr;
			descr.put("fromX", "0");
			descr.put("fromY", "0");
			descr.put("toX", "1");
			descr.put("toY", "1");
			if (ibxs) {
				children.add(new Ds(0, false));
				children.get(0).addWidget(new Ds(0, false));
			}
		}

		public int getDsNr() { return dsNr; }
		public String getImgSetKey() { return null; }
		public void unregister(IGuiRoot gui) { }
		public void addWidget(IWidget widget) { children.add(widget); }
		public void removeWidget(IWidget widget) { children.remove(widget); }
		public List<? extends IWidget> getChildren() { return children; }
		public WidgetDescr getDescr() { return descr; }
		public Map<String, Object> screenCapture(Map<String, Object> param) { return null; }
		public int[] determineSize() { return null; }
		public void start() { }
		public void finish() { }

		protected double[] box() {
			WidgetDescr d = children.get(0).getChildren().get(0).getDescr();
			return new double[] { Double.parseDouble((String) d.get("fromX")), Double.parseDouble((String) d.get("fromY")),
					Double.parseDouble((String) d.get("toX")), Double.parseDouble((String) d.get("toY")) };
		}
	}

	protected static List<Ds> filled(IFillStrategy fill, int count) {
		List<Ds> dss = new ArrayList<Ds>();
		for (int i = 1; i <= count; i++)
			dss.add(new Ds(i, true));
		fill.fill(dss, 1);
		return dss;
	}

	@Test
	public void squaredFillsRowByRowNearSquare() {
		List<Ds> three = filled(new FillSquared(), 3);
		assertArrayEquals(new double[] { 0.5, 0, 1, 0.5 }, three.get(1).box());
		assertArrayEquals(new double[] { 0, 0.5, 0.5, 1 }, three.get(2).box());
		List<Ds> five = filled(new FillSquared(), 5);
		assertArrayEquals(new double[] { 1 / 3.0, 0.5, 2 / 3.0, 1 }, five.get(4).box(), 1e-9);
	}

	@Test
	public void horizontalAndVerticalGrowAlongTheirAxis() {
		List<Ds> horizontal = filled(new FillHorizontal(), 5);
		assertArrayEquals(new double[] { 0.75, 0, 1, 0.5 }, horizontal.get(3).box());
		assertArrayEquals(new double[] { 0, 0.5, 0.25, 1 }, horizontal.get(4).box());
		List<Ds> vertical = filled(new FillVertical(), 2);
		assertArrayEquals(new double[] { 0, 0.5, 1, 1 }, vertical.get(1).box());
	}

	/**
	 * More display sets than a grid holds: the rest is collapsed to an empty box.
	 */
	@Test
	public void fixedGridCollapsesTheRest() {
		FillFixed fixed = new FillFixed();
		fixed.mode("fixed:1x2");
		List<Ds> dss = filled(fixed, 3);
		assertArrayEquals(new double[] { 0, 0, 0.5, 1 }, dss.get(0).box());
		assertArrayEquals(new double[] { 0.5, 0, 1, 1 }, dss.get(1).box());
		assertArrayEquals(new double[] { 0, 0, 0, 0 }, dss.get(2).box());
		// an unknown size keeps the grid
		fixed.mode("fixed:7x7");
		assertArrayEquals(new double[] { 0.5, 0, 1, 1 }, filled(fixed, 2).get(1).box());
		assertArrayEquals(new double[] { 0, 0, 0, 0 }, filled(new FillSquared(), 17).get(16).box());
	}

	/**
	 * A hanging protocol of two display sets side by side: further pairs of display sets are blocks
	 * of the same layout, stacked when the template spans the full width, side by side when it
	 * spans the full height only.
	 */
	@Test
	public void hangingProtocolTemplateRepeatsAsBlocks() {
		Map<Integer, List<DicomObject>> templates = new HashMap<Integer, List<DicomObject>>();
		templates.put(1, List.of(ds(1, 0, 0, 0.5, 1), ds(2, 0.5, 0, 1, 1)));
		FillByHangingProtocol fill = new FillByHangingProtocol(templates, null, null);
		List<Ds> dss = filled(fill, 5);
		assertArrayEquals(new double[] { 0, 0, 0.5, 0.5 }, dss.get(0).box());
		assertArrayEquals(new double[] { 0.5, 0.5, 1, 1 }, dss.get(3).box());
		// the fifth display set makes no full block and keeps its place
		assertArrayEquals(new double[] { 0, 0, 1, 1 }, dss.get(4).box());
		// without navigation sequence there are no links to resolve
		assertNull(fill.resolveNaviLinks(dss, Collections.emptyList(), 1, 0));

		templates.put(1, List.of(ds(1, 0, 0, 0.25, 1), ds(2, 0.25, 0, 0.5, 1)));
		dss = filled(new FillByHangingProtocol(templates, null, null), 4);
		assertArrayEquals(new double[] { 0.75, 0, 1, 1 }, dss.get(3).box());
	}

	protected static DicomObject ds(int dsNr, double fx, double fy, double tx, double ty) {
		DicomObject ds = LayoutUtil.createDisplaySet(null, dsNr, 1);
		ds.get(0x00720300).getDicomObject(0).putDoubles(0x00720108, VR.FD, new double[] { fx, fy, tx, ty });
		return ds;
	}
}
