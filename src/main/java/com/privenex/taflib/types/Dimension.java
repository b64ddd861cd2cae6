package com.privenex.taflib.types;

/**
 * Mutable width and height in pixels.
 */
public class Dimension {
    public int width;
    public int height;

    /**
     * Both fields start at 0; set them directly.
     */
    public Dimension() {
    }
}
