/*
 * Plain holder for one listed file's name, path and type label. The name and path may be
 * reassigned later, while the type is fixed when the item is built.
 */
package com.calnodor.viewer.file.txt.format.otherFormats;

/**
 * One listed file: its name, its absolute path and its type label.
 */
public class FileItem {
    private String fileName;
    private String filePath;
    private final String fileType;

    public FileItem(String fileName, String filePath, String fileType) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }
}
