/*
 * Stand-in for cwac-merge's MergeAdapter (not served): one list adapter that joins the views and
 * adapters added to it, in the order added. Added views are rows that cannot be clicked.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
	private final List<Object> pieces = new ArrayList<Object>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public void addView(View view) {
		pieces.add(view);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	private static int countOf(Object piece) {
		return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
	}

	/** Returns {piece index, position inside the piece}. */
	private int[] locate(int position) {
		for (int i = 0; i < pieces.size(); i++) {
			int count = countOf(pieces.get(i));
			if (position < count) return new int[] { i, position };
			position -= count;
		}
		// A position past the end throws here, where cwac-merge's getItem and getView return null.
		throw new IndexOutOfBoundsException();
	}

	public int getCount() {
		int total = 0;
		for (Object piece : pieces) total += countOf(piece);
		return total;
	}

	public Object getItem(int position) {
		int[] at = locate(position);
		Object piece = pieces.get(at[0]);
		return piece instanceof View ? piece : ((ListAdapter) piece).getItem(at[1]);
	}

	public long getItemId(int position) {
		// Returns the merged position, whereas cwac-merge asks the adapter holding the row for its
		// own getItemId.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		Object piece = pieces.get(at[0]);
		return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(at[1]);
	}

	@Override
	public int getViewTypeCount() {
		int types = 1;
		for (Object piece : pieces) if (piece instanceof ListAdapter) types += ((ListAdapter) piece).getViewTypeCount();
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		int offset = 0;
		for (int i = 0; i < at[0]; i++)
			if (pieces.get(i) instanceof ListAdapter) offset += ((ListAdapter) pieces.get(i)).getViewTypeCount();
		Object piece = pieces.get(at[0]);
		if (piece instanceof View) return IGNORE_ITEM_VIEW_TYPE;
		int type = ((ListAdapter) piece).getItemViewType(at[1]);
		return type < 0 ? type : offset + type;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		Object piece = pieces.get(at[0]);
		return piece instanceof View ? (View) piece : ((ListAdapter) piece).getView(at[1], convertView, parent);
	}
}
