package com.dalvelia.renderer.sec.state;

import com.dalvelia.renderer.img.state.RendererState;

/**
 * The state of a section renderer: besides the transfer function the slab thickness [mm] and how
 * the slab is combined.
 */
public class RendererStateSEC extends RendererState {

	protected double thickness;
	protected double initialThickness;
	protected String thicknessMode;
	protected String initialThicknessMode;

	public double getThickness() {
		return thickness;
	}

	public void setThickness(double thickness) {
		if (this.thickness != thickness) {
			this.thickness = thickness;
			ticketPix++;
		}
	}

	public String getThicknessMode() {
		return thicknessMode;
	}

	public void setThicknessMode(String mode) {
		thicknessMode = mode;
		ticketPix++;
	}

	/**
	 * Sets the thickness a reset goes back to.
	 */
	public void setInitialThickness(double thickness) {
		initialThickness = thickness;
		setThickness(thickness);
	}

	public void setInitialThicknessMode(String mode) {
		initialThicknessMode = mode;
		setThicknessMode(mode);
	}

	public void resetThickness() {
		setThickness(initialThickness);
	}

	public void resetMode() {
		setThicknessMode(initialThicknessMode);
	}

	@Override
	public RendererStateSEC clone() {
		return (RendererStateSEC) super.clone();
	}
}
