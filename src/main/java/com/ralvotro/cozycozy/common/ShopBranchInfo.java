package com.ralvotro.cozycozy.common;

import java.io.Serializable;

/**
 * ブランチ情報を格納するクラス
 *
 */
public class ShopBranchInfo implements Serializable {

	//ブランチID
	public String branchId;
	//ブランチ名称
	public String name;
	//ブランチの所在地
	public String address;
	//ブランチの画像
	public String image;
	//サムネイル画像のURL
	public String thumbUrl;
	//サムネイル画像の表示幅
	public int thumbWidth;
	//サムネイル画像の表示高さ
	public int thumbHeight;
}
