package com.melrolia.netstorage;

/**
 * What CreateFolderDialog does with the name it asks for.
 */
public enum Constants {
	NEWFOLDER_CREATE, NEWFOLDER_RENAME
}
