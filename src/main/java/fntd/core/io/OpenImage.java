/*
 * Opens an image file through ImageJ, turning a null result into an IOException.
 */
package fntd.core.io;

import ij.IJ;
import ij.ImagePlus;

import java.io.IOException;

public class OpenImage {

    public static ImagePlus open(String path) throws IOException {
        ImagePlus img = IJ.openImage(path);
        if (img == null)
            throw new IOException("Cannot open image: " + path);
        return img;
    }
}
