package com.dalvelia.renderer.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.img.RendererTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The view of the Error protocol as the user interface makes it for a load that names a protocol
 * that does not exist.
 */
class ErrorRendererTest {

	@Test
	void errorViewShowsTheReason(@TempDir File dir) throws Exception {
		DataTestSupport.write(new File(dir, "ct.dcm"), RendererTestSupport.image("1.2.826.0.1.3680043.9.7.1.1.1", 1, 1));
		RendererTestSupport sup = new RendererTestSupport("error-view");
		DataTestSupport.send("error-view", "loadData", List.of("folder://" + dir, "hp=No such"));
		IRenderer ren = null;
		for (int i = 0; i < 100 && ren == null; i++) {
			Thread.sleep(100);
			@SuppressWarnings("unchecked")
			Iterator<IEventHandler> itr = ((IEventHandlerProvider<IEventHandler>) sup.man.getRegistry().get()).iterator(null, "ch.0.ds.1.front");
			while (itr.hasNext() && ren == null) {
				IEventHandler h = itr.next();
				ren = (h instanceof IRenderer) ? (IRenderer) h : null;
			}
		}
		IRenderer view = ren;
		view.setVisible(true);
		sup.inSession(() -> view.setSize(400, 100, null));
		BufferedImage img = sup.paint(view, 400, 100);

		// the title, then the info below it: white text on black
		int lit = 0;
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 400; x++)
				lit += RendererTestSupport.gray(img, x, y) > 200 ? 1 : 0;
		assertTrue(lit > 500, "lit pixels: " + lit);
	}
}
