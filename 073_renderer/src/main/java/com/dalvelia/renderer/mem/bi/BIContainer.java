package com.dalvelia.renderer.mem.bi;

import java.awt.image.BufferedImage;

/**
 * A few images of one size (ARGB) a renderer draws into; they are taken with {@link #alloc()} and
 * handed back with {@link #free(BufferedImage)}.
 */
public class BIContainer {

	protected int width;
	protected int height;
	protected BufferedImage[] images;
	protected boolean[] used;

	protected BIContainer(int width, int height, int nr) {
		this.width = width;
		this.height = height;
		images = new BufferedImage[nr];
		used = new boolean[nr];
	}

	/**
	 * @param cont the container the renderer has, may be null
	 * @param nr number of images in the container
	 * @return cont when it has the size, else one of the pool (cont goes back to the pool)
	 */
	public static BIContainer accessContainer(BIPool pool, BIContainer cont, int width, int height, int nr) {
		if (cont != null && cont.fits(width, height, nr)) {
			return cont;
		}
		if (cont != null) {
			pool.release(cont);
		}
		return pool.get(width, height, nr);
	}

	/**
	 * @return true when the container does not have the size and went back to the pool
	 */
	public static boolean freeContainer(BIPool pool, BIContainer cont, int width, int height) {
		if (cont.width == width && cont.height == height) {
			return false;
		}
		pool.release(cont);
		return true;
	}

	protected boolean fits(int width, int height, int nr) {
		return this.width == width && this.height == height && images.length == nr;
	}

	/**
	 * @return a free image; a new one when all are in use
	 */
	public synchronized BufferedImage alloc() {
		for (int i = 0; i < images.length; i++) {
			if (!used[i]) {
				if (images[i] == null) {
					images[i] = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				}
				used[i] = true;
				return images[i];
			}
		}
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public synchronized void free(BufferedImage img) {
		for (int i = 0; i < images.length; i++) {
			if (images[i] == img) {
				used[i] = false;
			}
		}
	}

	protected synchronized void freeAll() {
		for (int i = 0; i < used.length; i++) {
			used[i] = false;
		}
	}
}
