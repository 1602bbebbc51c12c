/*
 * Binds a list of shop branches to list rows, reusing recycled rows through a tagged holder and
 * loading each thumbnail with Picasso.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.ShopBranchInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Branch rows: name, address and thumbnail. The row position is the index in the given list.
 */
public class ShopBranchAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Kept as given, not copied, and read on every call, so the count and rows follow the list as
	 * it stands when the view asks.
	 */
	private List<ShopBranchInfo> mBranchList;

	public ShopBranchAdapter(Context c, List<ShopBranchInfo> branchList) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mBranchList = branchList;
	}

	@Override
	public int getCount() {
		return mBranchList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBranchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, so they are not stable across changes to the list.
		return position;
	}

	class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView address;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once; a recycled row gets them
		// back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.branch_item, parent, false);
			holder.thumb = (ImageView) convertView.findViewById(R.id.branch_thumb);
			holder.name = (TextView) convertView.findViewById(R.id.branch_name);
			holder.address = (TextView) convertView.findViewById(R.id.branch_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShopBranchInfo info = mBranchList.get(position);
		holder.name.setText(info.name);
		holder.address.setText(info.address);
		// Picasso shows the spinner until the image arrives and drops any earlier load aimed at
		// the same recycled ImageView, so a fast scroll does not show another row's picture.
		Picasso.with(mContext)
				.load(info.thumbUrl)
				.placeholder(R.drawable.loading_spinner)
				.into(holder.thumb);

		return convertView;
	}
}
