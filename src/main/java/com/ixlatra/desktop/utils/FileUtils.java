package com.ixlatra.desktop.utils;

import com.renrilin.os.file.RemotePath;

import org.eclipse.swt.graphics.Image;

/**
 * Names and icons of the files the desktop shows.
 */
public class FileUtils {

    /**
     * Paths longer than this are shortened in the middle.
     */
    private static final int MAX_PATH_LENGTH = 60;

    /**
     * Keeps the start and the end of a long path, e.g. "/Users/sam/.../Photos/2009".
     */
    public static String getAbbreviatedPath(String path) {
        if (path == null || path.length() <= MAX_PATH_LENGTH) {
            return path;
        }
        int keep = (MAX_PATH_LENGTH - 3) / 2;
        return path.substring(0, keep) + "..." + path.substring(path.length() - keep);
    }

    /**
     * The last part of the path.
     */
    public static String getFileName(String path) {
        String p = path;
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
            p = p.substring(0, p.length() - 1);
        }
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return i >= 0 && i < p.length() - 1 ? p.substring(i + 1) : p;
    }

    public static Image getFolderIcon(String path, boolean symlink) {
        return CPImage.getImage(symlink ? "icon_folder_link" : "icon_folder");
    }

    public static Image getFileIcon(String path, boolean symlink) {
        return CPImage.getImage(symlink ? "icon_file_link" : "icon_file");
    }

    public static Image getIcon(RemotePath path) {
        if (path.isVolume()) {
            return CPImage.getImage("icon_drive");
        }
        return path.isDirectory() ? getFolderIcon(path.getName(), path.isAlias()) : getFileIcon(path.getName(), path.isAlias());
    }
}
