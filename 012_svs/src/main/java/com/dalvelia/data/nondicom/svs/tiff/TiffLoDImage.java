/*
 * Models one resolution level of a tiled or striped TIFF image: its directory tags, its pixel
 * source, a link to the next higher-resolution level and a cache of tiles. Size, prefetch and
 * progress calls pass straight to the pixel source. getTiles clamps a pixel rectangle to the image
 * and turns it into a range of tile indices. It returns each tile with its pixel offset, building
 * only the tiles not cached yet.
 */
package com.dalvelia.data.nondicom.svs.tiff;

import com.dalvelia.utils.IntHashtable;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TiffLoDImage
{
	protected Map<TiffTag, TiffEntry> tags;
	protected TiffPixelData pixels;

	public static class Tile
	{
		public BufferedImage img;
		public int xOff, yOff;
		public Tile(BufferedImage img, int xOff, int yOff)
		{
			this.img = img;
			this.xOff = xOff;
			this.yOff = yOff;
		}
	}
	/**
	 * The cache is emptied wholesale rather than trimmed once it holds more than this many tiles,
	 * and only at the start of getTiles, so a single call can push it past the limit.
	 */
	protected static final int MaxCacheSize = 100;
	protected IntHashtable<Tile> cachedTiles = new IntHashtable<Tile>();

	protected TiffLoDImage higherRes;

	public TiffLoDImage(Map<TiffTag, TiffEntry> tags, TiffPixelData pixels)
	{
		this.tags = tags;
		this.pixels = pixels;
	}

	public void setPixels(TiffPixelData pixels)
	{
		this.pixels = pixels;
	}

	public void setHigherRes(TiffLoDImage higherRes)
	{
		this.higherRes = higherRes;
	}

	public TiffLoDImage getHigherRes()
	{
		return higherRes;
	}

	public int getWidth()
	{
		return pixels.getWidth();
	}

	public int getHeight()
	{
		return pixels.getHeight();
	}

	public boolean pixelAvailable()
	{
		return pixels.pixelAvailable();
	}

	public void doPrefetch()
	{
		pixels.doPrefetch();
	}

	public double getProgress()
	{
		return pixels.getProgress();
	}

	/**
	 * Bounds are inclusive pixel coordinates: with 256-pixel tiles, minX 300 and maxX 800 give
	 * tile columns 1 to 3, at x offsets 256, 512 and 768.
	 */
	public Iterator<Tile> getTiles(int minX, int maxX, int minY, int maxY)
	{
		if (cachedTiles.size() > MaxCacheSize) cachedTiles.clear();
		int tileWi = pixels.getTileWidth();
		int tileHi = pixels.getTileHeight();
		int tileCo = pixels.getTileCols();

		if (minX < 0) minX = 0;
		if (minX >= pixels.getWidth()) minX = pixels.getWidth() - 1;
		if (maxX < 0) maxX = 0;
		if (maxX >= pixels.getWidth()) maxX = pixels.getWidth() - 1;
		if (minY < 0) minY = 0;
		if (minY >= pixels.getHeight()) minY = pixels.getHeight() - 1;
		if (maxY < 0) maxY = 0;
		if (maxY >= pixels.getHeight()) maxY = pixels.getHeight() - 1;

		int frX = minX / tileWi;
		int toX = maxX / tileWi;
		int frY = minY / tileHi;
		int toY = maxY / tileHi;
		toX++;
		toY++;
		List<Tile> tiles = new ArrayList<Tile>((toX-frX)*(toY-frY));
		for (int y = frY; y < toY; y++)
		{
			for (int x = frX; x < toX; x++)
			{
				// Tiles are numbered row by row, so with 10 columns, column 2 of row 3 is index
				// 32; the same index is the cache key.
				int idx = x + y * tileCo;
				Tile t = cachedTiles.get(idx);
				if (t == null) cachedTiles.put(idx, t = new Tile(pixels.getImage(idx), x * tileWi, y * tileHi));
				tiles.add(t);
			}
		}
		return tiles.iterator();
	}

	public String toString()
	{
		return pixels.getWidth() + " - " + pixels.getHeight() + " -> " + pixels;
	}
}
