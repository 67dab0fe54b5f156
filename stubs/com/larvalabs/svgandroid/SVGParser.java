/*
 * Stand-in for svg-android's SVGParser (not served): hands the parsing on to androidsvg.
 */
package com.larvalabs.svgandroid;

import android.content.res.AssetManager;

import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

public class SVGParser {
	public static SVG getSVGFromAsset(AssetManager assetMngr, String svgPath) throws IOException {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromAsset(assetMngr, svgPath).renderToPicture());
		} catch (SVGParseException e) {
			// Parse errors arrive as IOException, not as svg-android's SVGParseException.
			throw new IOException(e);
		}
	}
}
