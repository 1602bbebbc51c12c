/*
 * Base for shop list adapters. It holds shops and their categories, serves rows by position, and
 * works out where each category section starts. Subclasses supply the row views and read
 * mCategoryNameMap and mSectionIndices, both computed once in the constructor from the lists as
 * given.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.ralvotro.cozycozy.common.Category;
import com.ralvotro.cozycozy.common.ShopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseShopAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;

	protected List<Category> categories;
	protected List<ShopInfo> shopInfoList;
	protected HashMap<String, String> mCategoryNameMap;
	protected int[] mSectionIndices;
	protected String TAG = "ShopListAdapter";
	protected boolean isFavorite = false;

	public BaseShopAdapter(Context c, List<Category> categories,
						   List<ShopInfo> shopInfo) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		this.categories = categories;
		shopInfoList = shopInfo;
		mCategoryNameMap = createCategoryNameMap();
		mSectionIndices = getSectionIndices();
	}

	/**
	 * isFavorite is set before getSectionIndices runs, because that method reads it. The other
	 * constructor leaves it false.
	 */
	public BaseShopAdapter(Context c, List<Category> categories,
						   List<ShopInfo> shopInfo, boolean isFavorite) {
		mContext = c;
		this.isFavorite = isFavorite;
		mInflater = LayoutInflater.from(mContext);
		this.categories = categories;
		shopInfoList = shopInfo;
		mCategoryNameMap = createCategoryNameMap();
		mSectionIndices = getSectionIndices();
	}

	@Override
	public int getCount() {
		return shopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return shopInfoList.get(position);
	}

	/**
	 * Maps category id to display name. If an id repeats, the last name wins.
	 */
	private HashMap<String, String> createCategoryNameMap() {
		HashMap<String, String> hash = new HashMap<String, String>();
		for (Category cate : categories) {
			hash.put(cate.categoryId, cate.category);
		}
		return hash;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/* お気に入り表示時はセクションを1つにまとめる */
	private int[] getSectionIndices() {
		// Starts a new section wherever categoryId differs from the row before, so the list is
		// expected to be grouped by category. For example, ids a, a, b, b, a give {0, 2, 4}. An
		// empty list gives no sections, and favorite mode gives the single section {0}.
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		if (shopInfoList.size() == 0) {
			return new int[0];
		}
		if (isFavorite) {
			return new int[]{0};
		}
		String lastCategory = shopInfoList.get(0).categoryId;
		sectionIndices.add(0);
		for (int i = 1; i < shopInfoList.size(); i++) {
			if (!shopInfoList.get(i).categoryId.equals(lastCategory)) {
				lastCategory = shopInfoList.get(i).categoryId;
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
}
