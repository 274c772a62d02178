/*
 * Plain holder of two public ints, key and order, with no behaviour of its own.
 */
package com.melrolia.filemanager.search;

public class SortEntry {
	public int key;
	public int order;
}
