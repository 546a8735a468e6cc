/*
 * Builds a corrected copy of the workflow's net image. Each pixel is multiplied by the
 * evaluation's correction factor for its slice and its squared distance from the image centre. The
 * net image itself stays unchanged.
 */
package fntd.core.misc;

import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.workers.TrackEvaluator;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

// The net image with the FOV and sensitivity corrections of the evaluation applied to each pixel
public class ImageAdaptor {

    final FNTDworkflow wf;
    ImagePlus adpImg;

    public ImageAdaptor(FNTDworkflow wf) {
        this.wf = wf;
    }

    public void run(boolean show) {
        ImagePlus nimg = wf.getNetImage();
        ImageStack adapted = new ImageStack(nimg.getWidth(), nimg.getHeight());
        for (int z = 1; z <= nimg.getStackSize(); z++) {
            // A float copy of each slice keeps the net image unchanged and holds fractional
            // corrected values without rounding or clipping.
            ImageProcessor ip = nimg.getStack().getProcessor(z).duplicate().convertToFloat();
            for (int y = 0; y < ip.getHeight(); y++)
                for (int x = 0; x < ip.getWidth(); x++)
                    ip.putPixelValue(x, y, ip.getPixelValue(x, y) * TrackEvaluator.correction(wf.getParametersFOVcorr(),
                            wf.getParametersSensCorr(), TrackEvaluator.squaredDistanceFromCentre(nimg, x, y), z));
            // Slices are numbered from 1, as ImageStack requires, and that same number z is the
            // slice given to the correction.
            adapted.addSlice(ip);
        }
        adpImg = new ImagePlus(nimg.getTitle(), adapted);
        if (show)
            adpImg.show();
    }

    public ImagePlus getAdpImage() {
        return adpImg;
    }
}
