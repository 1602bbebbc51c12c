/*
 * Binds shops to rows under sticky headers and maps between rows and sections for the list's fast
 * index. Header ids come from getSectionForPosition, so all rows in one section share a header.
 * Both section methods read mSectionIndices, the first row of each section, which the search
 * expects in ascending order; that array, the shop list and the category map are inherited from
 * BaseShopAdapter.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Category;
import com.ralvotro.cozycozy.common.ShopInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Shop rows under sticky category headers, one section per run of the same categoryId. The row
 * position is the index in the given shop list.
 */
public class ShopListAdapter extends BaseShopAdapter implements StickyListHeadersAdapter, SectionIndexer {

	/**
	 * Black until setTextColor is called; a new colour reaches only rows bound after the change.
	 */
	private int mTextColor = Color.BLACK;

	public ShopListAdapter(Context c, List<Category> categories, List<ShopInfo> shopInfo) {
		super(c, categories, shopInfo);
	}

	/** Colour of the row texts. */
	public void setTextColor(int color) {
		mTextColor = color;
	}

	class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView address;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.shop_list_item, parent, false);
			holder.thumb = (ImageView) convertView.findViewById(R.id.shop_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.shop_name);
			holder.address = (TextView) convertView.findViewById(R.id.shop_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both texts take the colour on every bind, so a recycled row shows the current colour.
		ShopInfo info = shopInfoList.get(position);
		holder.name.setText(info.shop);
		holder.name.setTextColor(mTextColor);
		holder.address.setText(info.address);
		holder.address.setTextColor(mTextColor);
		Picasso.with(mContext)
				.load(info.thumbUrl)
				.placeholder(R.drawable.loading_spinner)
				.into(holder.thumb);

		return convertView;
	}

	class HeaderViewHolder {
		TextView text;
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
		// A categoryId missing from the map gives an empty header.
		String categoryId = shopInfoList.get(position).categoryId;
		String headerText = mCategoryNameMap.containsKey(categoryId) ? mCategoryNameMap.get(categoryId) : "";
		holder.text.setText(headerText);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// headers are grouped by section
		return getSectionForPosition(position);
	}

	@Override
	public int getPositionForSection(int section) {
		// With no sections, every section maps to row 0.
		if (mSectionIndices.length == 0) {
			return 0;
		}
		// Out-of-range sections are clamped: with starts {0, 3, 7}, section 5 gives row 7 and
		// section -1 gives row 0.
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// the last section starting at or before position
		for (int i = 0; i < mSectionIndices.length; i++) {
			// The first start past position ends the search: with starts {0, 3, 7}, position 5
			// stops at 7 and returns section 1, position 9 falls through to section 2, and a
			// position before the first start returns -1.
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		// The section labels are the categories in list order, so the fast index shows each
		// Category's toString().
		return categories.toArray();
	}
}
