package com.melrolia.filemanager.data;

/**
 * The names are stored as favorite types; each starts with Favorite.FAVORITE_TYPE_LOCAL.
 */
public enum LocalType {
    TYPE_LOCAL_INTERNAL, TYPE_LOCAL_SD_CARD, TYPE_LOCAL_USB;
}
