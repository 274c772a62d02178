package com.melrolia.filemanager.myfavorite;

public class Favorite {
    /**
     * Prefix of every local favorite type (the LocalType names).
     */
    public static final String FAVORITE_TYPE_LOCAL = "TYPE_LOCAL";
}
