package com.dalvelia.renderer.trafo;

/**
 * Creates the trafo registered under an id (extension point {@link TrafoFactory#ExtPt}).
 */
public abstract class TrafoConstr {

	protected String id;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public abstract ITrafo createTrafoView();
}
