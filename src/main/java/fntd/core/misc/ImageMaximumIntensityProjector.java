/*
 * Returns the maximum-intensity Z projection of a stack.
 */
package fntd.core.misc;

import ij.ImagePlus;
import ij.plugin.ZProjector;

public class ImageMaximumIntensityProjector {

    public static ImagePlus getImage(ImagePlus img) {
        return ZProjector.run(img, "max");
    }
}
