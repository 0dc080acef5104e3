/*
 * Supplies the rows of a list dialog as plain text views, one per string in the given array, sized
 * from the activity's density and coloured by its initial mode.
 */
package com.cyratia.share.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class ActionListAdapter extends BaseAdapter {
	final FileExplorerActivity activity;
	final String[] items;

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		// A row is built and styled only when no recycled view is given; a recycled row keeps its
		// earlier styling and only gets new text. Modes 2 and 4 use dark grey text, any other mode
		// light grey.
		if (convertView == null) {
			tv = new TextView(activity);
			tv.setTextSize(20);
			int pad = activity.density * 7;
			tv.setPadding(pad, pad, pad, pad);
			if (activity.initialMode == 2 ||
			    activity.initialMode == 4)
			{
					tv.setTextColor(0xFF555555);
			} else {
					tv.setTextColor(0xFFCCCCCC);
			}
		} else {
			tv = (TextView) convertView;
		}
		tv.setText(items[position]);

		return tv;
	}

	ActionListAdapter(FileExplorerActivity a, String[] i) {
		activity = a;
		items = i;
	}
}
