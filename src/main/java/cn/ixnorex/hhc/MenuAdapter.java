/*
 * Adapts the engine's menu rows for a ListView. update() pulls the current items from HhcNative
 * into the shared list and notifies the view. getView fills a recycled or newly inflated row,
 * hides empty fields and colours a side block by item kind.
 */
package cn.ixnorex.hhc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Rows of the engine's current menu. update() refills the list it was given, so its owner keeps
 * seeing the rows that are shown.
 */
class MenuAdapter extends BaseAdapter {
	/**
	 * Shared with the owner and never replaced, so the owner's list and the shown rows are the
	 * same object.
	 */
	private final List<DdMenuItem> mItems;
	private final LayoutInflater mInflater;

	MenuAdapter(List<DdMenuItem> items, Context context) {
		mItems = items;
		mInflater = LayoutInflater.from(context);
	}

	public void update() {
		mItems.clear();
		// A null result leaves the list empty, so the view shows no rows.
		DdMenuItem[] items = HhcNative.getMenuItems();
		if (items != null) {
			Collections.addAll(mItems, items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : mInflater.inflate(R.layout.menu_item, parent, false);
		DdMenuItem item = mItems.get(position);

		((TextView) row.findViewById(R.id.label)).setText(item.label);
		// Value and unit are joined with a space, e.g. "4.00" and "mA" give "4.00 mA"; with no
		// value the field is hidden even if a unit exists.
		setText((TextView) row.findViewById(R.id.value), item.value == null ? null
				: item.unit == null ? item.value : item.value + " " + item.unit);
		setText((TextView) row.findViewById(R.id.help), item.help);
		row.findViewById(R.id.color_id).setBackgroundResource(blockColor(item));

		return row;
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		// Visibility is set both ways on every call, so a recycled row that hid a field shows it
		// again for an item that has text.
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	// item type 0: menu, 1: variable, 2: bit variable, 3: method; handling 1 is writable
	private static int blockColor(DdMenuItem item) {
		switch (item.type) {
		case 0:
			return R.color.menu_item_menu_block;
		case 1:
			return item.handling == 1 ? R.color.menu_item_var_block : R.color.menu_item_var_block_ro;
		case 2:
			return R.color.menu_item_bitvar_block;
		default:
			return R.color.menu_item_method_block;
		}
	}
}
