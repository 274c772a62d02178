package com.melrolia.filemanager.filescanner;

/**
 * A queued media DB change. An UPDATE comes as an (old, new) pair of items.
 */
public class UpdateItem {
	public enum DbOpType {
		INSERT, UPDATE, DELETE
	}

	final String path;
	final DbOpType dbOpType;
	final boolean isDirectory;

	public UpdateItem(String path, DbOpType dbOpType, boolean isDirectory) {
		this.path = path;
		this.dbOpType = dbOpType;
		this.isDirectory = isDirectory;
	}
}
