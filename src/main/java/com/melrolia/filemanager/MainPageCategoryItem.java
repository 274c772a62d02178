/*
 * Holds one row of the main page list, which MainPageRecyAdapter reads to pick a layout and fill
 * it. categoryType takes one of the six layout constants below and becomes the row's view type.
 * Each constructor fills the payload for one layout: a name and icon for a grid cell, a
 * SpinnerListItem for a storage card, ApkUsageStats with a slot index for a source entry, or a
 * title for a header. categoryType, itemType, the storage item, the usage stats, the slot and the
 * category name are set only by constructors.
 */
package com.melrolia.filemanager;

import com.melrolia.filemanager.data.SpinnerListItem;

public class MainPageCategoryItem{
	/**
	 * Category kinds kept in itemType; they are separate from the layout codes below, which go in
	 * categoryType.
	 */
	public static final int ITEM_TYPE_IMAGE = 1;
	public static final int ITEM_TYPE_VIDEO = 2;
	public static final int ITEM_TYPE_AUDIO = 3;
	public static final int ITEM_TYPE_DOC = 4;
	public static final int ITEM_TYPE_ZIP = 5;
	public static final int ITEM_TYPE_APK = 6;
	public static final int ITEM_TYPE_FAVORITE = 7;
	public static final int ITEM_TYPE_BLUE_TOOTH = 8;
	public static final int ITEM_TYPE_DOWNLOAD = 9;
	public static final int ITEM_TYPE_STORAGE = 10;
	/**
	 * Layout codes kept in categoryType and returned as the adapter's view type; 3 and 4 are
	 * headers and both get the title layout.
	 */
	public final static int Grid_Type=0;
	public final static int Grid_Space_Type=5;
	public final static int Storage_Type=1;
	public final static int Source_Type=2;
	public final static int Storage_Title_Type=3;
	public final static int Source_Title_Type=4;
	int categoryType;
	int itemType;
	/**
	 * Number of files in the category; it stays 0 until one of the adapter's refresh methods sets
	 * it.
	 */
	int count = 0;
	int icon;
	SpinnerListItem mSpinnerListItem;
	String categoryName;
	String title;
	/**
	 * When true, the adapter greys out the storage card, disables it and hides its usage figures.
	 */
	boolean isDummyStorage;

	ApkUsageStats apkUsageStats;

	/**
	 * Slot of a source entry; the adapter gives 0, 1 and 2 the first, middle and last padding.
	 */
	int apkUsagePosition;



	public MainPageCategoryItem(int categoryType, int itemType) {
		this.categoryType = categoryType;
		this.itemType = itemType;
	}

	public MainPageCategoryItem(int categoryType, int itemType,
								String categoryName, int icon) {
		this.categoryType = categoryType;
		this.itemType = itemType;
		this.categoryName = categoryName;
		this.icon = icon;
	}

	public MainPageCategoryItem(int categoryType, int itemType,
								SpinnerListItem mSpinnerListItem) {
		this.categoryType = categoryType;
		this.itemType = itemType;
		this.mSpinnerListItem = mSpinnerListItem;
	}

	public MainPageCategoryItem(int categoryType, int itemType,
								ApkUsageStats apkUsageStats,int apkUsagePosition) {
		this.categoryType = categoryType;
		this.itemType = itemType;
		this.apkUsageStats = apkUsageStats;
		this.apkUsagePosition = apkUsagePosition;
	}

	public MainPageCategoryItem(int categoryType, int itemType,String title) {
		this.categoryType = categoryType;
		this.itemType = itemType;
		this.title = title;
	}

	public boolean isDummyStorage() {
		return isDummyStorage;
	}

	public void setDummyStorage(boolean isDummyStorage) {
		this.isDummyStorage = isDummyStorage;
	}

	public int getCount() {
		return count;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public int getIcon() {
		return icon;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public int getItemType() {
		return itemType;
	}

	public SpinnerListItem getSpinnerListItem() {
		return mSpinnerListItem;
	}

	public void setTitle(String title){this.title = title;}

	public String getTitle(){return this.title;}

	public ApkUsageStats getApkUsageStats(){
		return apkUsageStats;
	}

	public int getApkUsagePosition(){
		return apkUsagePosition;
	}




}
