package com.melrolia.zip;

import java.io.File;

import net.lingala.zip4j.model.FileHeader;

/**
 * An archive entry. The path has File.getPath form, with no trailing separator; two tags are equal
 * when their paths are.
 */
public class ZipTag {
    private final String name;
    private final String path;
    private final boolean isDir;

    public ZipTag(FileHeader header) {
        File f = new File(header.getFileName());
        name = f.getName();
        path = f.getPath();
        isDir = header.isDirectory();
    }

    public ZipTag(String name, String path, boolean isDir) {
        this.name = name;
        this.path = path;
        this.isDir = isDir;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDir() {
        return isDir;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZipTag && path.equals(((ZipTag) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
