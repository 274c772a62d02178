/*
 * Reads a zip archive's headers once through zip4j and answers folder-style listings over their
 * stored paths. The constructor checks the file, records the encryption flag and parses every
 * header into zipTagList. list, getAllSubFile and listRoot then work only on that list. They split
 * paths with java.io.File and create directory tags for path components that have no entry of
 * their own, skipping tags already collected.
 */
package com.melrolia.zip;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipVfs {
    
    private static final boolean DEBUG = true;

    /**
     * Filled once by the constructor in header order; the query methods only read it.
     */
    private final List<ZipTag> zipTagList;
    
    private boolean isEncrypted = false;

    public ZipVfs(File _zipFile) throws IOException {
        if (_zipFile == null) {
            throw new NullPointerException("");
        }
        
        if (!_zipFile.exists() || !_zipFile.canRead()) {
            throw new IOException("file not exist or can't be read");
        }

        ZipFile zipFile;
        // Any ZipException from opening or parsing reaches the caller as an IOException with a
        // generic message.
        try {
            zipFile = new ZipFile(_zipFile);
            isEncrypted = zipFile.isEncrypted();
            zipTagList = parse(zipFile);
        } catch (ZipException e) {
            e.printStackTrace();
            throw new IOException("bad format zip file");
        }
    }

    /**
     * A null header list, or any null header, fails the whole parse instead of skipping the entry.
     */
    public List<ZipTag> parse(ZipFile _zipFile) throws ZipException {
        List<ZipTag> zipTags = new LinkedList<ZipTag>();
        List fileHeadersList = _zipFile.getFileHeaders();
        if (fileHeadersList == null) {
            throw new ZipException("no zip entries");
        }
        
        FileHeader fileHeader;
        Iterator iter = fileHeadersList.iterator();
        while (iter.hasNext()) {
            fileHeader = (FileHeader) iter.next();
            if (fileHeader == null) {
                // bad format zip entry
                throw new ZipException("zip entry is null");
            }

            zipTags.add(new ZipTag(fileHeader));
        }

        return zipTags;

    }
    
    public boolean isEncrypted() {
        return isEncrypted;
    }

    public List<ZipTag> list(String path) {
        if (path == null) {
            throw new NullPointerException("");
        }
        
        // startsWith is a plain string test, so path "a" also keeps "ab/x"; the parent check below
        // drops such entries.
        List<ZipTag> filtedList = new LinkedList<ZipTag>();
        for (ZipTag i : zipTagList) {
            if (i.getPath().startsWith(path)) {
                filtedList.add(i);
            }
        }
        
        List<ZipTag> pathList = new LinkedList<ZipTag>();
        String p = null;
        for (ZipTag i : filtedList) {
            File f = new File(i.getPath());
            p = f.getPath();
            // File removes a trailing slash, so a directory entry "a/" matches path "a" and is not
            // listed as its own child.
            if (p.equals(path)) {
                continue;
            }
            
            // walk up to find the direct child of path; anything above the entry itself is a directory
            File tmp;
            int loop = 0;
            while (f != null) {
                tmp = f;
                f = f.getParentFile();
                if (f != null) {
                    if (f.getPath().equals(path)) {
                        // Trace for path "a": entry "a/c.txt" matches at loop 0 and keeps its own
                        // isDir flag; entry "a/b/c.txt" matches at loop 1 and yields ("b", "a/b",
                        // true), because any ancestor of an entry must be a directory.
                        ZipTag z = new ZipTag(tmp.getName(), tmp.getPath(), loop > 0 ? true : i.isDir());
                        // The contains check makes several entries under the same subfolder
                        // produce a single tag.
                        if (!pathList.contains(z)) {
                            pathList.add(z);
                        }
                    }
                }
                loop ++;
            }
        }
        return pathList;
    }

    /**
     *  Return every entry and intermediate directory of the entries whose path starts with path,
     *  excluding top-level names.
     */
    public List<ZipTag> getAllSubFile(String path) {
        if (path == null) {
            throw new NullPointerException("");
        }
        List<ZipTag> filtedList = new LinkedList<ZipTag>();
        for (ZipTag i : zipTagList) {
            if (i.getPath().startsWith(path)) {
                filtedList.add(i);
            }
        }
        List<ZipTag> pathList = new LinkedList<ZipTag>();
        String p = null;
        for (ZipTag i : filtedList) {
            File f = new File(i.getPath());
            p = f.getPath();
            if (p.equals(path)) {
                continue;
            }
            File tmp;
            int loop = 0;
            while (f != null) {
                Log.d("devtrace", "getting");
                tmp = f;
                f = f.getParentFile();
                if (f != null) {
                    // Unlike list, every component with a parent is added, whatever its depth; for
                    // "a/b/c.txt" this gives "a/b/c.txt" and "a/b" but not "a".
                    ZipTag z = new ZipTag(tmp.getName(), tmp.getPath(), loop > 0 ? true : i.isDir());
                    if (!pathList.contains(z)) {
                        pathList.add(z);
                    }
                }
                loop++;
            }
        }
        return pathList;
    }

    public List<ZipTag> listRoot() {
        List<ZipTag> rootList = new LinkedList<ZipTag>();

        for (ZipTag i : zipTagList) {
            ZipTag z;
            String path = i.getPath();
            // Trace: "a/b.txt" becomes the directory tag ("a", "a", true), while "x.txt" is copied
            // with its own name and isDir flag.
            if (isSub(path)) {
                File top = getTopFile(path);
                z = new ZipTag(top.getName(), top.getPath(), true);
            } else {
                z = new ZipTag(i.getName(), i.getPath(), i.isDir());
            }
            if (!rootList.contains(z)) {
                rootList.add(z);
            }
        }

        return rootList;

    }
    
    /**
     * Follows parents until none is left and returns the last non-null File, the first path
     * component: "a/b/c" gives "a".
     */
    private File getTopFile(String _path) {
        File f = new File(_path);
        File tmp = null;
        while (f != null) {
            tmp = f;
            f = f.getParentFile();
        }
        return tmp;
    }
    
    /**
     * True when the path has a parent component, i.e. the entry is not at the archive root.
     */
    private boolean isSub(String _path) {
        if (_path == null) {
            throw new NullPointerException("");
        }

        File f = new File(_path);

        if (f.getParentFile() == null) {
            return false;
        } else {
            return true;
        }
    }
}
