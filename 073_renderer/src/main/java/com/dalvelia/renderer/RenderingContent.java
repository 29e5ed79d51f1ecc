package com.dalvelia.renderer;

import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.awt.Graphics2D;

import org.json.JSONObject;

/**
 * What one rendering produces: pixels drawn into gc (published as jsonImg) or as binary, meta data
 * as JSON, and the trafo stack the pixels were drawn with.
 */
public class RenderingContent {

	/**
	 * Passes of a rendering: all at once, or first the pixels of all layers (Resample) and then the
	 * drawings over them (Render).
	 */
	public enum RenderPass {
		All, Resample, Render
	}

	public Graphics2D gc;
	public JSONObject json;
	public String jsonImg;
	public byte[] binary;
	public TrafoStack tStack;
	/**
	 * the pixels must be drawn again even if nothing changed
	 */
	public boolean needRepaint;

	protected boolean doPixels;
	protected boolean doMeta;
	protected RenderPass pass = RenderPass.All;
	protected SharedContent shared;

	public RenderingContent(boolean doPixels, boolean doMeta) {
		this.doPixels = doPixels;
		this.doMeta = doMeta;
	}

	public boolean doPixels() {
		return doPixels;
	}

	public boolean doMeta() {
		return doMeta;
	}

	public void setRenderPass(RenderPass pass) {
		this.pass = pass;
	}

	/** @return the image data is to be resampled */
	public boolean isRes() {
		return pass != RenderPass.Render;
	}

	/** @return drawings are to be rendered */
	public boolean isRen() {
		return pass != RenderPass.Resample;
	}

	/** @return only drawings are to be rendered */
	public boolean isRenOnly() {
		return pass == RenderPass.Render;
	}

	public void setShared(SharedContent shared) {
		this.shared = shared;
	}

	public SharedContent getShared() {
		return shared;
	}

	public JSONObject cloneJSON() {
		return json == null ? null : JSONUtil.clone(json);
	}

	/**
	 * Copies pixels and meta data into other.
	 */
	public void copyTo(RenderingContent other) {
		copyPixTo(other);
		copyMetaTo(other);
		other.tStack = tStack;
	}

	public void copyPixTo(RenderingContent other) {
		other.jsonImg = jsonImg;
		other.binary = binary;
	}

	public void copyMetaTo(RenderingContent other) {
		other.json = cloneJSON();
	}
}
