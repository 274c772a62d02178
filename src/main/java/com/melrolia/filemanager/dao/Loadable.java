/*
 * Generic contract for loading a value by a numeric id through a ContentResolver.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;

public interface Loadable<T> {
	T load(ContentResolver cr, long id);
}
