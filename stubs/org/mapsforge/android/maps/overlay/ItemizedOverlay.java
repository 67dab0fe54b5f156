/*
 * Stand-in for mapsforge 0.3's ItemizedOverlay: draws each item's marker (or the default one) at
 * the item's point and hands a tap on a marker to onTap(index).
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.Projection;

public abstract class ItemizedOverlay extends Overlay {
	private final Drawable defaultMarker;
	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Places the marker's bottom centre on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	protected abstract OverlayItem createItem(int index);

	public abstract int size();

	/** Reads the items again through size() and createItem(). */
	protected final void populate() {
		// Items are read only here, and the MapView is not invalidated, so they show at its next
		// draw; mapsforge requests a redraw from populate().
		List<OverlayItem> fresh = new ArrayList<OverlayItem>();
		for (int i = 0; i < size(); i++) fresh.add(createItem(i));
		items = fresh;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(OverlayItem item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		for (OverlayItem item : items) {
			Point p = projection.toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(Point tap, Projection projection) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Point p = projection.toPixels(items.get(i).getPoint(), null);
			Rect r = new Rect(markerOf(items.get(i)).getBounds());
			r.offset(p.x, p.y);
			if (r.contains(tap.x, tap.y)) return onTap(i);
		}
		return false;
	}
}
