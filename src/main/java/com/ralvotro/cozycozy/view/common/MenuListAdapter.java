/*
 * Feeds a sticky-header list of menu items grouped by category. Each row shows the name, the
 * price, the first line of the guide and a thumbnail loaded by Picasso, and each header shows the
 * category name. Section starts are computed once in the constructor. getHeaderId,
 * getSectionForPosition and getPositionForSection all read that array, so rows in one run of the
 * same category share one header.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Category;
import com.ralvotro.cozycozy.common.MenuInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MenuListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	private String TAG = "MenuListAdapter";
	private final Context mContext;
	private LayoutInflater mInflater;

	private List<Category> categories;
	private List<MenuInfo> menuInfoList;
	private HashMap<String, String> mCategoryNameMap;
	private int[] mSectionIndices;

	public MenuListAdapter(Context c, List<Category> categories,
						   List<MenuInfo> menuInfo) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		this.categories = categories;
		this.menuInfoList = menuInfo;
		mCategoryNameMap = createCategoryNameMap();
		mSectionIndices = getSectionIndices();
	}

	/**
	 * Maps category id to name, leaving out categories whose name is empty. Headers for those
	 * categories show an empty string.
	 */
	private HashMap<String, String> createCategoryNameMap() {
		HashMap<String, String> hash = new HashMap<String, String>();
		for (Category cate : categories) {
			String key = cate.categoryId;
			String val = cate.category;
			if(val.length() > 0) {
				hash.put(key, val);
			}
		}
		return hash;
	}

	/**
	 * A new section begins where categoryId changes from the previous row. For example, ids x, x,
	 * y give {0, 2}, and an empty list gives no sections.
	 */
	private int[] getSectionIndices() {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		if (menuInfoList.size() == 0) {
			return new int[0];
		}
		String lastCategory = menuInfoList.get(0).categoryId;
		sectionIndices.add(0);
		for (int i = 1; i < menuInfoList.size(); i++) {
			if (!menuInfoList.get(i).categoryId.equals(lastCategory)) {
				lastCategory = menuInfoList.get(i).categoryId;
				sectionIndices.add(i);
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		Log.d(TAG, "section count = " + sections.length);
		return sections;
	}


	@Override
	public int getCount() {
		return menuInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return menuInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView menuIcon;
		TextView name;
		TextView price;
		TextView guide;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.menu_list_item_layout, parent, false);

			// Creates a ViewHolder and store references to the children views
			holder.menuIcon = (ImageView) convertView.findViewById(R.id.menu_icon);
			holder.name = (TextView) convertView.findViewById(R.id.menuName);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.guide = (TextView) convertView.findViewById(R.id.guide);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the views.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(menuInfoList.get(position).menuName);
		String price = menuInfoList.get(position).price;
		holder.price.setText(price);
		// Only the first line of the guide is shown in the list
		String[] guideLines = menuInfoList.get(position).guide.split("\n");
		holder.guide.setText(guideLines[0]);
		// Shows the spinner drawable in the row's ImageView until the thumbnail has loaded.
		Picasso.with(mContext)
				.load(menuInfoList.get(position).thumbUrl)
				.placeholder(R.drawable.loading_spinner)
				.into(holder.menuIcon);

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.shop_list_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.headerText);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// header text is the category name of the item
		String headerText;
		// Uses the row's own category. A category missing from the map gives an empty header.
		String categoryId = menuInfoList.get(position).categoryId;
		if (mCategoryNameMap.containsKey(categoryId)) {
			headerText = mCategoryNameMap.get(categoryId);
		} else {
			headerText = "";
		}

		holder.text.setText(headerText);
		return convertView;
	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public long getHeaderId(int position) {
		// headers are grouped by section
		return getSectionForPosition(position);
	}

	@Override
	public int getPositionForSection(int section) {
		// Clamps out-of-range sections. With starts {0, 3, 7}, section 5 returns 7 and section -1
		// returns 0. With no sections it returns 0.
		if (mSectionIndices.length == 0) {
			return 0;
		}
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Finds the first section start beyond the position and returns the section before it.
		// With {0, 3, 7}, position 4 stops at 7 (i = 2) and returns 1. Position 9 finds none and
		// returns the last section, 2, and an empty array returns -1.
		for (int i = 0; i < mSectionIndices.length; i++) {
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		// Returns the categories, in their given order, as the section objects.
		return categories.toArray();
	}
}
