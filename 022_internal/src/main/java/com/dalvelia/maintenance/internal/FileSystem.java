package com.dalvelia.maintenance.internal;

import com.dalvelia.common.servlets.Product;

import java.io.File;

/**
 * Where the maintenance server keeps its data, in the folder maintenance of the installation:
 * clients (a folder per client), lookup.txt (the app servers assigned to clients), tools.xml (the
 * tools config) and deployments (a folder per version).
 */
public class FileSystem {

	protected static final FileSystem instance = new FileSystem();

	public static FileSystem getInstance() {
		return instance;
	}

	protected File base;

	protected FileSystem() {
		base = new File(Product.getInstance().getLocation() + File.separator + "maintenance");
		getClients().mkdirs();
		getDeployments().mkdirs();
	}

	public File getClients() {
		return new File(base, "clients");
	}

	public File getLookup() {
		return new File(base, "lookup.txt");
	}

	public File getTools() {
		return new File(base, "tools.xml");
	}

	public File getDeployments() {
		return new File(base, "deployments");
	}
}
