/*
 * Stand-in for mapsforge 0.3's MapView (a renderer, not rebuilt): a View inflated from XML that
 * keeps the map file it is given without rendering it, draws its overlays in order with a
 * Web-Mercator Projection, and hands a tap to the overlays, topmost first.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	byte zoom = 0;
	private File mapFile;
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing and shows no zoom buttons, unlike mapsforge, which adds them.
	 */
	public void setBuiltInZoomControls(boolean enabled) {
	}

	public MapController getController() {
		return controller;
	}

	public void setMapFile(File mapFile) {
		this.mapFile = mapFile;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, projection, zoom);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				List<Overlay> topFirst = new ArrayList<Overlay>(overlays);
				Collections.reverse(topFirst);
				Point tap = new Point((int) event.getX(), (int) event.getY());
				for (Overlay overlay : topFirst) {
					if (overlay.onTap(tap, projection)) break;
				}
			}
		}
		return true;
	}
}
