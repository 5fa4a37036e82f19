package com.calnodor.viewer.file.txt.format.docReader;

/**
 * Holds one document item. The runtime class of content depends on type.
 */
public class DocumentElement {

    private final Type type;
    private final Object content; // Content can be List<TextRun>, List<List<String>>, or byte[]
    /**
     * Both ratios stay 0 unless the four-argument constructor is used. Only their quotient Y/X is
     * used for display.
     */
    private float aspectRatioX;    // Aspect ratio X for images
    private float aspectRatioY;    // Aspect ratio Y for images

    // Constructor for text and table elements
    public DocumentElement(Type type, Object content) {
        this.type = type;
        this.content = content;
    }

    // Constructor for image elements
    public DocumentElement(Type type, Object content, float aspectRatioX, float aspectRatioY) {
        this.type = type;
        this.content = content;
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public float getAspectRatioX() {
        return aspectRatioX;
    }

    public float getAspectRatioY() {
        return aspectRatioY;
    }

    public Object getContent() {
        return content;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        PARAGRAPH, TABLE, IMAGE
    }
}
