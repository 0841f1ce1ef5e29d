package com.brivovex.mobile.android.gameday.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections: each takes one header row followed by its own adapter's rows.
 */
public abstract class SectionedAdapter extends BaseAdapter {

	protected final List<Section> sections = new ArrayList<Section>();

	/**
	 * A caption and the adapter of its rows.
	 */
	public static class Section {
		String caption;
		Adapter adapter;

		public Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public int getCount() {
		int count = 0;
		for (Section section : sections) {
			count += section.adapter.getCount() + 1;
		}
		return count;
	}

	/**
	 * The caption for a header row, else the item of the section's adapter.
	 */
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0) {
				return section.caption;
			}
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return section.adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
}
