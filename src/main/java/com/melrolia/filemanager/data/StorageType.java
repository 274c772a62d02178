/*
 * Kinds of root an entry can have: local, cloud, favorite, recent, home.
 */
package com.melrolia.filemanager.data;

public enum StorageType {
    TYPE_LOCAL, TYPE_CLOUD, TYPE_FAVORITE, TYPE_RECENT, TYPE_HOME;
}
