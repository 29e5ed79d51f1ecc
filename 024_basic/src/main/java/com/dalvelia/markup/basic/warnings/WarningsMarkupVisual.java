/*
 * Renders a WarningsMarkup identically in 2D and 3D views. Metadata output appends an overlay
 * entry listing the markup's warnings. Painting loads each warning's icon from the class path,
 * measures it with its label into an Img, then draws all entries as one horizontally centred row
 * resting on the bottom edge of the display.
 */
package com.dalvelia.markup.basic.warnings;

import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.renderer.font.FontProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarningsMarkupVisual extends MarkupVisual<WarningsMarkup> {

	protected static final Font FONT	= FontProvider.getInstance().derive(Font.PLAIN, 12.0f);
	protected static final int MARGIN	= 4;
	
	/**
	 * Trafo stack of the renderer this visual was created for; paint2d maps it through the given
	 * trafo map to get the current display size.
	 */
	protected TrafoStack tStackRenderer;

	public WarningsMarkupVisual(WarningsMarkup markup, TrafoStack tStackRenderer) {
		super(markup);
		this.tStackRenderer = tStackRenderer;
	}

	/********************************************************************/

	public void meta2d(JSONObject content) {
		// The overlay holds the markup's live warning array rather than a snapshot, and its id is
		// the markup uid as a string.
		JSONArray overlays = assureContainer(content);

		JSONObject warnOvl = new JSONObject();
		overlays.put(warnOvl);
		warnOvl.put("type", "markup.warnings");
		warnOvl.put("id", "" + markup.getUid());
		warnOvl.put("warns", markup.getWarnings());
	}

	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		// Without a trafo map the display size cannot be found, so nothing is drawn.
		if (trafoMap == null)
			return;
		
		TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, this.tStackRenderer);
		int w = tStackRenderer.getDispWidth();
		int h = tStackRenderer.getDispHeight();
		
		gc.setFont(FONT);
		FontMetrics fm = gc.getFontMetrics();
		JSONArray warnings = markup.getWarnings();
		int nWarnings = warnings.length();
		Img[] imgs = new Img[nWarnings];
		int space = 14;
		int totalW = 0;
		
		// A warning whose icon or text fails to load is logged and leaves a null slot, which the
		// drawing loop skips.
		for (int i=0; i < nWarnings; i++) {
			try {
				String resName = "icons/" + warnings.getJSONObject(i).getString("ic");
				String txt = warnings.getJSONObject(i).getString("if");
				if (txt.startsWith("@")) {
					txt = txt.substring(1);	// strip leading '@' marker
				}
				InputStream in = this.getClass().getClassLoader().getResourceAsStream(resName);
				BufferedImage img = ImageIO.read(in);
				in.close();

				imgs[i] = new Img(fm, img, txt);
				totalW += imgs[i].w;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Row width is the entry widths plus a 14-pixel gap between neighbours; entries 40 and 60
		// wide give 114, and on an 800-pixel display the row starts at x = 343.
		totalW += (nWarnings-1)*space;
		int x = w/2 - totalW/2;
		
		Object oldInterp = gc.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		gc.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		for (int i=0; i < nWarnings; i++) {
			Img img = imgs[i];
			if (img == null) {		// icon could not be loaded
				continue;
			}
			// Icon and label box are each centred in the entry's column, and iy = h - img.h puts
			// the label's bottom on the display's bottom edge.
			int ix = x + img.w/2 - img.imgW/2;
			int iy = h - img.h;
			int tx = x + img.w/2 - img.txtW/2;
			int ty = iy + img.imgH;
			gc.setColor(Color.black);
			gc.fillRect(tx, ty, img.txtW, img.txtH);
			tx += MARGIN;
			// Half the box height plus half of ascent minus descent centres the baseline
			// vertically in the black box.
			ty += img.txtH/2;
			ty += (fm.getAscent()-fm.getDescent())/2;
			gc.setColor(Color.white);
			gc.drawString(img.txt, tx, ty);
			gc.drawImage(img.img, ix, iy, img.imgW, img.imgH, null);
			x += img.w + space;
			// Icons are read fresh on each paint and flushed once drawn.
			img.img.flush();
		}
		
		// The previous interpolation hint is put back only when one was set.
		if (oldInterp != null) {
			gc.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterp);
		}
	}

	public void meta3d(JSONObject content) {
		meta2d(content);
	}

	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		paint2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	protected void log(Object o) {
		System.out.println(this.getClass().getSimpleName() + ": " + o);
	}

	/********************************************************************/
	
	class Img
	{
		public BufferedImage img;
		public String txt;
		
		public int imgW;
		public int imgH;
		public int txtW;
		public int txtH;
		public int w;
		public int h;
		
		/**
		 * Icons take half their pixel size, so a 64x48 image is drawn at 32x24; the entry is as
		 * wide as the wider of icon and label box and as tall as both stacked.
		 */
		public Img(FontMetrics fm, BufferedImage img, String txt) {
			this.img = img;
			this.txt = txt;
			
			imgW = img.getWidth()/2;
			imgH = img.getHeight()/2;
			
			txtW = fm.stringWidth(txt) + 2*MARGIN;
			txtH = fm.getAscent()-fm.getDescent() + 2*MARGIN;
			
			w = Math.max(imgW, txtW);
			h = imgH + txtH;
		}
	}
}
