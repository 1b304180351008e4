package com.jaldeza.ruler.modal;

/**
 * One saved measurement: width and height as decimal strings in the unit named by dimensions
 * ("cm", "mm" or "in").
 */
public class Measurement {
    private final String width;
    private final String height;
    private final String dimensions;

    /**
     * Nothing is checked: every value, null included, is kept as given and handed back unchanged.
     */
    public Measurement(String width, String height, String dimensions) {
        this.width = width;
        this.height = height;
        this.dimensions = dimensions;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getDimensions() {
        return dimensions;
    }
}
