/*
 * Stand-in for svg-android's SVG (not served): holds the Picture that androidsvg renders.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;

public class SVG {
	private final Picture picture;

	SVG(Picture picture) {
		this.picture = picture;
	}

	public Picture getPicture() {
		return picture;
	}
}
