package com.melrolia.filemanager;

import com.melrolia.filemanager.SourceCategoryFragment.CusViewHolder;

import java.util.ArrayList;

/**
 * One file type of a source folder: its type (1 photo, 2 video, 3 audio, 4 doc, 5 zip, 6 apk),
 * its file count and the files shown for it.
 */
public class SourceCategoryItem {
	private final int mType;
	private int mCount;
	private ArrayList<CusViewHolder> mFileList = new ArrayList<CusViewHolder>();

	public SourceCategoryItem(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public ArrayList<CusViewHolder> getFileList() {
		return mFileList;
	}

	public void setFileList(ArrayList<CusViewHolder> fileList) {
		mFileList = fileList;
	}
}
