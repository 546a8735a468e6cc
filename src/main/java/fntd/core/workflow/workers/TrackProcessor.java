/*
 * Finds trackspots as local maxima of each slice of the net image after Gaussian smoothing, and
 * keeps the smoothed slices as the restored image. Each maximum becomes a spot with its smoothed
 * intensity, its slice and track 0. It counts as valid only if that intensity reaches
 * minSpotIntensity. all holds every spot, and valid holds the same objects that passed the test.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.FNTDtrackSpots.Trackspot;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.MaximumFinder;
import ij.process.ImageProcessor;

import java.awt.Polygon;

// Trackspots: the local maxima of each slice of the restored (blurred) net image
public class TrackProcessor extends FNTDswingWorker {

    final ImagePlus nimg;
    final FNTDoptions o;
    ImagePlus rimg;
    FNTDtrackSpots all = new FNTDtrackSpots();
    FNTDtrackSpots valid = new FNTDtrackSpots();

    public TrackProcessor(ImagePlus nimg, FNTDoptions o) {
        this.nimg = nimg;
        this.o = o;
    }

    @Override
    protected Void doInBackground() {
        ImageStack stack = nimg.getStack();
        ImageStack restored = new ImageStack(nimg.getWidth(), nimg.getHeight());
        for (int z = 1; z <= stack.getSize(); z++) {
            ImageProcessor r = stack.getProcessor(z).duplicate().convertToFloat();
            // A new blur on a float copy per slice leaves the net image unchanged. Maxima are then
            // found on the smoothed values.
            new GaussianBlur().blurGaussian(r, o.spotSigma);
            restored.addSlice(r);
            // The false argument is excludeOnEdges, so maxima at the image border are kept.
            Polygon maxima = new MaximumFinder().getMaxima(r, o.prominence, false);
            for (int i = 0; i < maxima.npoints; i++) {
                double intensity = r.getPixelValue(maxima.xpoints[i], maxima.ypoints[i]);
                // Track 0 marks the spot as not linked; LinkProcessor assigns track numbers later.
                all.spots.add(new Trackspot(maxima.xpoints[i], maxima.ypoints[i], z, intensity, 0,
                                            intensity >= o.minSpotIntensity));
            }
            setProgress(100 * z / stack.getSize());
        }
        // The valid collection shares the spot objects of all; it does not copy them.
        for (Trackspot s : all.spots)
            if (s.valid)
                valid.spots.add(s);
        rimg = new ImagePlus(o.sampleOptions.shortDescription + " - restored image", restored);
        return null;
    }

    public ImagePlus getRestoredImage() {
        return rimg;
    }

    public FNTDtrackSpots getAllTrackspots() {
        return all;
    }

    public FNTDtrackSpots getTrackspots() {
        return valid;
    }
}
