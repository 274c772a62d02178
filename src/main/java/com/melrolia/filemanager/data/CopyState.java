package com.melrolia.filemanager.data;

/**
 * The pending paste mode chosen before the destination picker runs.
 */
public enum CopyState {
    NORMAL, COPY, MOVE, DOWNLOAD, UPLOAD;
}
