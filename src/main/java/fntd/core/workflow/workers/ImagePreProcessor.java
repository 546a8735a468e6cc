/*
 * Builds a median-filtered 32-bit copy of the input stack, one slice at a time, and keeps it in
 * pimg. Each slice is duplicated before it is converted and filtered, so the input stack is not
 * altered. getProcessedImage returns null until doInBackground has finished.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.RankFilters;
import ij.process.ImageProcessor;

// Pre-processing: a 32-bit copy of the image, median-filtered slice by slice
public class ImagePreProcessor extends FNTDswingWorker {

    final ImagePlus img;
    final FNTDoptions o;
    ImagePlus pimg;

    public ImagePreProcessor(ImagePlus img, FNTDoptions o) {
        this.img = img;
        this.o = o;
    }

    @Override
    protected Void doInBackground() {
        ImageStack stack = img.getStack();
        ImageStack processed = new ImageStack(img.getWidth(), img.getHeight());
        RankFilters filter = new RankFilters();
        for (int z = 1; z <= stack.getSize(); z++) {
            // Duplicating first means the in-place rank filter writes into a new processor, even
            // when convertToFloat hands back the same float processor.
            ImageProcessor ip = stack.getProcessor(z).duplicate().convertToFloat();
            filter.rank(ip, o.medianRadius, RankFilters.MEDIAN);
            processed.addSlice(ip);
            // Integer progress, e.g. slice 1 of 4 gives 25 and slice 4 gives 100.
            setProgress(100 * z / stack.getSize());
        }
        pimg = new ImagePlus(o.sampleOptions.shortDescription + " - processed image", processed);
        return null;
    }

    public ImagePlus getProcessedImage() {
        return pimg;
    }
}
