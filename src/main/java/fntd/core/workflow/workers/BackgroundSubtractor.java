/*
 * Computes, slice by slice, a rolling-ball background and a net image equal to each slice less its
 * background. Both are float stacks built from copies, so the input image is never changed.
 * Results are read through the getters after doInBackground has run, and progress goes from 0 to
 * 100 over the slices.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.BackgroundSubtracter;
import ij.process.Blitter;
import ij.process.ImageProcessor;

// Rolling-ball background of each slice, and the net image (image less background)
public class BackgroundSubtractor extends FNTDswingWorker {

    final ImagePlus img;
    final FNTDoptions o;
    ImagePlus bimg;
    ImagePlus nimg;

    public BackgroundSubtractor(ImagePlus img, FNTDoptions o) {
        this.img = img;
        this.o = o;
    }

    @Override
    protected Void doInBackground() {
        ImageStack stack = img.getStack();
        ImageStack background = new ImageStack(img.getWidth(), img.getHeight());
        ImageStack net = new ImageStack(img.getWidth(), img.getHeight());
        BackgroundSubtracter subtracter = new BackgroundSubtracter();
        for (int z = 1; z <= stack.getSize(); z++) {
            // Working on a float copy leaves the input stack untouched and lets the net values
            // fall below zero without clipping.
            ImageProcessor b = stack.getProcessor(z).duplicate().convertToFloat();
            // With createBackground true, b is replaced by the background itself rather than by
            // the subtracted image; the radius comes from the options in pixels.
            subtracter.rollingBallBackground(b, o.backgroundRadius, true, false, false, false, false);
            ImageProcessor n = stack.getProcessor(z).duplicate().convertToFloat();
            // Subtracting the background from a fresh copy of the slice gives the net slice, pixel
            // by pixel.
            n.copyBits(b, 0, 0, Blitter.SUBTRACT);
            background.addSlice(b);
            net.addSlice(n);
            // Multiplying before dividing keeps integer precision: slice 3 of 7 gives 300 / 7 =
            // 42, where 3 / 7 * 100 would give 0.
            setProgress(100 * z / stack.getSize());
        }
        // Both titles start with the options' short description, so windows from different samples
        // can be told apart.
        bimg = new ImagePlus(o.sampleOptions.shortDescription + " - background image", background);
        nimg = new ImagePlus(o.sampleOptions.shortDescription + " - net image", net);
        return null;
    }

    public ImagePlus getBackgroundImage() {
        return bimg;
    }

    public ImagePlus getProcessedImage() {
        return nimg;
    }
}
