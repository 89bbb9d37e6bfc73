/*
 * Holds one list row's storage path and display name, both unchanged after construction. The path
 * keeps an '@' between subfolder and file name, and OpenPdf splits on it.
 */
package com.sollenia.cbsesolutionsclass8maths.model;

/**
 * One solution PDF in the list: where it is stored ("/subfolder@/file") and the name shown.
 */
public class Chapter {

    private String filePath;
    private String fileDisplayName;

    public Chapter(String filePath, String fileDisplayName) {
        this.filePath = filePath;
        this.fileDisplayName = fileDisplayName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileDisplayName() {
        return fileDisplayName;
    }
}
