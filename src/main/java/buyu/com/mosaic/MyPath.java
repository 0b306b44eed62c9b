/*
 * Extends Path so that a stroke's shape carries its mode flag and width with it.
 */
package buyu.com.mosaic;

import android.graphics.Path;

/**
 * A stroke: true for a brush (mosaic or blur), false for the eraser, with its width in bitmap pixels.
 */
public class MyPath extends Path {
    public boolean touchOrEraser;
    public int size;
}
