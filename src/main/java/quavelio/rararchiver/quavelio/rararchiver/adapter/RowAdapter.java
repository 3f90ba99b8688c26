/*
 * Binds a list of file and folder rows to a list view, inflating one row layout per item and
 * reusing rows through a holder kept in each view's tag. getCount and getView work together so
 * that an empty list still shows a single placeholder row. A file with an extension gets the icon
 * of the first activity that answers a view intent for that extension's MIME type, and a folder
 * gets a folder icon. Checkbox clicks write the checked state back into the shared row list.
 */
package quavelio.rararchiver.quavelio.rararchiver.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quavelio.rararchiver.R;
import quavelio.rararchiver.quavelio.rararchiver.item.RowItem;

public class RowAdapter extends BaseAdapter implements OnClickListener {

	// Declare Variables
	private Activity activity;
	private ArrayList<RowItem> data;
	private LayoutInflater inflater = null;

	/**
	 * Holds the item bound by the latest getView call and is overwritten for every row.
	 */
	RowItem tempValues = null;

	public RowAdapter(Activity act, ArrayList<RowItem> rows) {

		activity = act;
		data = rows;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	// Always at least one row, so an empty list can show "No Data"
	public int getCount() {
		return data.size() > 0 ? data.size() : 1;
	}

	/**
	 * Returns the position itself, not the row item.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView fileName;
		public TextView lastModified;
		public ImageView icon;
		public CheckBox selected;
		public TextView id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		final ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child views are looked up once and cached in the tag.
		if (convertView == null) {

			vi = inflater.inflate(R.layout.row, null);
			holder = new ViewHolder();
			holder.fileName = vi.findViewById(R.id.row_text);
			holder.lastModified = vi.findViewById(R.id.date);

			holder.id = vi.findViewById(R.id.id);

			holder.icon = vi.findViewById(R.id.icon);
			holder.selected = vi.findViewById(R.id.selected);

			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		// With an empty list getCount still reports 1, so position 0 lands here and shows the
		// placeholder without a checkbox.
		if (data.size() <= 0) {
			holder.fileName.setText("No Data");
			holder.lastModified.setText("");
			holder.icon.setImageResource(R.drawable.file);
			holder.selected.setVisibility(View.GONE);

		} else {
			tempValues = data.get(position);

			File file = new File(tempValues.getPath());

			// Setting all values in listview
			holder.fileName.setText(tempValues.getName());
			holder.lastModified.setText(tempValues.getModifiedDate());

			holder.id.setText(tempValues.getId() + "");

			if (tempValues.isFile()) {

				try {

					// Splits on dots and uses the last piece, so "report.tar.gz" gives "gz"; a
					// name with no dot gives one piece and falls back to the file icon.
					String[] extension = file.getName().split("[.]");
					if (extension.length > 1) {

						// Use the icon of the first app that can open this file type
						MimeTypeMap myMime = MimeTypeMap.getSingleton();
						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						String mimeType = myMime
								.getMimeTypeFromExtension(extension[extension.length - 1]);
						newIntent.setDataAndType(Uri.fromFile(file), mimeType);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PackageManager pm = activity.getPackageManager();
						List<ResolveInfo> resInfo = pm.queryIntentActivities(
								newIntent, 0);

						// Only the first matching app's icon is used; with no match the file icon stays.
						holder.icon.setImageResource(R.drawable.file);
						for (ResolveInfo ri : resInfo) {

							Drawable icon = ri.loadIcon(activity
									.getPackageManager());
							holder.icon.setImageDrawable(icon);
							break;
						}

					} else {
						holder.icon.setImageResource(R.drawable.file);
					}

				} catch (Exception e) {
					// Any failure while resolving the type or loading the icon leaves the generic
					// file icon.
					holder.icon.setImageResource(R.drawable.file);
				}

			} else {
				holder.icon.setImageResource(R.drawable.folder);
			}
			// The "../" parent entry cannot be selected, so its checkbox is hidden.
			if (tempValues.getName().equalsIgnoreCase("../")) {
				holder.selected.setVisibility(View.GONE);
			} else {
				holder.selected.setVisibility(View.VISIBLE);
			}
			// This is set on every bind because a recycled view keeps the previous row's checked
			// state.
			holder.selected.setChecked(tempValues.isChecked());
			holder.selected.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The index comes from the row's id text rather than a captured position, so
					// each item's id must equal its position in data.
					int id = Integer.valueOf(holder.id.getText().toString());
					RowItem rowItem = data.get(id);
					rowItem.setChecked(holder.selected.isChecked());

					data.set(id, rowItem);
				}
			});

		}

		return vi;
	}

	/**
	 * Has no body, so clicks routed to the adapter itself do nothing.
	 */
	public void onClick(View v) {

	}

}
