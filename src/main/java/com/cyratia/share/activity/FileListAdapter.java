/*
 * Renders each File in the explorer list as a row of an icon and a single-line name, reusing
 * recycled rows. Files get the activity's file icon, with white or grey text depending on whether
 * they match the accepted extensions. Folders get the folder icon and pale yellow text. All sizes
 * scale with the activity's density.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class FileListAdapter extends ArrayAdapter<File> {
  private Context context;
  private List   items;

  final FileExplorerActivity activity;

  public FileListAdapter(FileExplorerActivity a, Context context, ArrayList<File> objects) {
    super(context, android.R.layout.simple_list_item_1, objects);
		activity = a;
    this.context = context;
    this.items = objects;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    File file = (File) items.get(position);
    String name = file.getName();
    boolean isFile = file.isFile();
	LinearLayout layout;
	ImageView icon;
	TextView content;

	// A recycled row must be one built below, with the icon at child 0 and the text at child 1.
	if (convertView != null) {
		layout = (LinearLayout) convertView;
		icon = (ImageView) layout.getChildAt(0);
		content = (TextView) layout.getChildAt(1);
	} else {
		// With density 3, pad is 15, so the icon is 135 by 135 pixels and the name text starts 30
		// pixels after it.
		int pad = activity.density * 5;
		layout = new LinearLayout(context);
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		icon.setPadding(pad, pad, pad, pad);
		content = new TextView(context);
		content.setSingleLine(true);
		content.setTextSize(18);
		content.setTextColor(Color.WHITE);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(2*pad, 0, 0, 0);

		layout.addView(icon, new LinearLayout.LayoutParams(9*pad, 9*pad));
		LinearLayout.LayoutParams params =
			new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1 lets the name take all the width left after the icon.
		params.weight = 1;
		params.gravity = Gravity.CENTER_VERTICAL;
		layout.addView(content, params);
	}

	content.setText(name);

    if (isFile) {
		int icon_res_id = activity.getFileIconResId();
		// A resource id of 0 or less leaves the icon untouched, so a recycled row can keep its
		// previous image.
		if (icon_res_id > 0) icon.setImageResource(icon_res_id);

		// check if file matches any extension
		if (activity.fileExtensions.length == 0 || FileExplorerActivity.acceptsFile(activity, file)) {
			content.setTextColor(Color.WHITE);
		} else {
			content.setTextColor(0xFF777777);
		}
    } else {
		int icon_res_id = activity.getIconResId();
		if (icon_res_id > 0) icon.setImageResource(icon_res_id);

		content.setTextColor(0xFFFFFFB0);
    }

    return layout;
  }
}
