package com.melrolia.filemanager;

/**
 * Type of FavoriteSelectActivity's unused tab spinner adapter field.
 */
public class TabSpinnerAdapter {
}
