/*
 * Binds shops to grid cells with a thumbnail and a name. The shop list, inflater and context come
 * from BaseShopAdapter, and recycled cells keep their child views in a tagged holder.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Category;
import com.ralvotro.cozycozy.common.ShopInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid cells of shops: thumbnail and name. The cell position is the index in the given shop list.
 */
public class ShopGridAdapter extends BaseShopAdapter {

	/**
	 * Fixed at construction; each bind sets it again on the name.
	 */
	private int mTextColor;

	public ShopGridAdapter(Context c, List<Category> categories, List<ShopInfo> shopInfo, int textColor) {
		super(c, categories, shopInfo);
		mTextColor = textColor;
	}

	class ViewHolder {
		ImageView thumb;
		TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.shop_grid_item, parent, false);
			holder.thumb = (ImageView) convertView.findViewById(R.id.shop_grid_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.shop_grid_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShopInfo info = shopInfoList.get(position);
		holder.name.setText(info.shop);
		holder.name.setTextColor(mTextColor);
		// Picasso shows the spinner while loading and replaces any earlier request for the
		// recycled thumbnail view.
		Picasso.with(mContext)
				.load(info.thumbUrl)
				.placeholder(R.drawable.loading_spinner)
				.into(holder.thumb);

		return convertView;
	}
}
