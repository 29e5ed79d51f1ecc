package com.dalvelia.ui.layout;

/**
 * Size of a grid of views: rows by columns.
 */
public class Dims {

	public int rows;
	public int cols;

	public Dims(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
	}
}
