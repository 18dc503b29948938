/*
 * Shows several adapters as one list, each section led by a disabled header row holding its title.
 * Every position-based method walks the sections in insertion order and takes local position 0 as
 * the header and 1..n as the section's rows. Before moving on to the next section, it subtracts
 * that section's size (its rows plus one). View types are header type 0, followed by each
 * section's own types shifted into a separate range, so a recycled view never crosses sections.
 * Example: sections of 2 and 3 rows give 7 positions, and position 3 is the second header.
 */
package com.prilaria.android.mcc.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prilaria.android.mcc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of titled sections: each section is a header row (not enabled) followed by the rows of its
 * own adapter. Building it needs no Looper, so it can be filled on a worker thread.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private final Context m_context;
	private final int m_headerLayoutRes;
	/**
	 * Parallel lists: index i holds section i's title and adapter, and only addSection keeps them
	 * in step.
	 */
	private final List<String> m_headers = new ArrayList<String>();
	private final List<ListAdapter> m_sections = new ArrayList<ListAdapter>();

	/**
	 * @param headerLayoutRes the header row layout: a TextView, or a layout holding R.id.list_header_title
	 */
	public SeparatedListAdapter(Context context, int headerLayoutRes) {
		m_context = context;
		m_headerLayoutRes = headerLayoutRes;
	}

	public void addSection(String header, ListAdapter adapter) {
		m_headers.add(header);
		m_sections.add(adapter);
	}

	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : m_sections) {
			// Plus one for the header, so a section with no rows still shows its title.
			count += adapter.getCount() + 1;
		}
		return count;
	}

	/**
	 * The section adapter's item, or null for a header row.
	 */
	public Object getItem(int position) {
		for (ListAdapter adapter : m_sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return null;
			}
			if (position < size) {
				// Example with sections of 2 and 3 rows: position 4 is past the first section
				// (size 3), becomes 1 in the second, and maps to that section's item 0.
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (ListAdapter adapter : m_sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (ListAdapter adapter : m_sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				int sectionType = adapter.getItemViewType(position - 1);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted; others are
				// offset, so if the first section has 2 types, the second section's type 0 becomes
				// 3.
				return (sectionType < 0) ? sectionType : type + sectionType;
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter adapter : m_sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return false;
			}
			if (position < size) {
				return adapter.isEnabled(position - 1);
			}
			position -= size;
		}
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int section = 0; section < m_sections.size(); section++) {
			ListAdapter adapter = m_sections.get(section);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return getHeaderView(m_headers.get(section), convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private View getHeaderView(String header, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(m_context).inflate(m_headerLayoutRes, parent, false);
		}
		// The header layout is either a TextView itself or a layout holding the title id; if it is
		// neither, the view comes back without its text set.
		TextView title = (view instanceof TextView) ? (TextView) view : (TextView) view.findViewById(R.id.list_header_title);
		if (title != null) {
			title.setText(header);
		}
		return view;
	}
}
