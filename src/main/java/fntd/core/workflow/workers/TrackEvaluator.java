/*
 * Builds trackspot results from the processed, b and net images. Straight lines are fitted to the
 * net intensity of valid spots, once against squared distance from the image centre and once
 * against slice. Every spot's net intensity is then multiplied by the resulting correction factor,
 * and track results are built from the corrected spots. Progress is reported at 30, 60 and 100.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.measure.CurveFitter;

import java.util.Arrays;

// Intensities of the trackspots, field-of-view (FOV) and sensitivity corrections, track results
public class TrackEvaluator extends FNTDswingWorker {

    final FNTDtrackSpots ft;
    final FNTDoptions o;
    final ImagePlus pimg, bimg, nimg;
    TrackspotResults dfTrackspotsRaw, dfTrackspots;
    TrackResults dfTracks;
    /**
     * Each holds a single row of intercept and slope; correction reads only row 0.
     */
    double[][] parametersFOVcorr, parametersSensCorr;

    public TrackEvaluator(FNTDtrackSpots ft, FNTDoptions o, ImagePlus pimg, ImagePlus bimg, ImagePlus nimg) {
        this.ft = ft;
        this.o = o;
        this.pimg = pimg;
        this.bimg = bimg;
        this.nimg = nimg;
    }

    @Override
    protected Void doInBackground() throws InterruptedException {
        dfTrackspotsRaw = new TrackspotResults(ft, o, pimg, bimg, nimg);
        setProgress(30);
        double[][] p = dfTrackspotsRaw.getProperties();
        int n = 0;
        // The arrays are sized for all spots. n counts only the valid ones, and copyOf trims each
        // array to that count.
        double[] r2 = new double[p[0].length], z = new double[r2.length], net = new double[r2.length];
        for (int i = 0; i < r2.length; i++)
            if (p[TrackspotResults.VALID][i] == 1) {
                r2[n] = squaredDistanceFromCentre(nimg, p[TrackspotResults.X][i], p[TrackspotResults.Y][i]);
                z[n] = p[TrackspotResults.SLICE][i];
                net[n++] = p[TrackspotResults.NET][i];
            }
        // Net = a + b r^2 and Net = c + d z
        parametersFOVcorr = new double[][]{straightLine(Arrays.copyOf(r2, n), Arrays.copyOf(net, n))};
        parametersSensCorr = new double[][]{straightLine(Arrays.copyOf(z, n), Arrays.copyOf(net, n))};
        setProgress(60);
        dfTrackspots = new TrackspotResults(dfTrackspotsRaw, false);
        double[][] c = dfTrackspots.getProperties();
        // The correction is applied to every spot, invalid ones included, though the fits used
        // only valid spots.
        for (int i = 0; i < r2.length; i++)
            c[TrackspotResults.CORRECTED][i] = c[TrackspotResults.NET][i] * correction(parametersFOVcorr, parametersSensCorr,
                    squaredDistanceFromCentre(nimg, c[TrackspotResults.X][i], c[TrackspotResults.Y][i]), c[TrackspotResults.SLICE][i]);
        dfTracks = new TrackResults(new TrackspotResults(dfTrackspots, true), o);
        setProgress(100);
        return null;
    }

    static double[] straightLine(double[] x, double[] y) {
        CurveFitter fitter = new CurveFitter(x, y);
        fitter.doFit(CurveFitter.STRAIGHT_LINE);
        // CurveFitter's params array can hold more than the fitted values, so only intercept and
        // slope are kept.
        return Arrays.copyOf(fitter.getParams(), 2);
    }

    public static double squaredDistanceFromCentre(ImagePlus img, double x, double y) {
        // The centre is at the half-width and half-height, e.g. 256 for a width of 512.
        double dx = x - img.getWidth() / 2.0, dy = y - img.getHeight() / 2.0;
        return dx * dx + dy * dy;
    }

    // factor that brings an intensity at r^2 and slice z to that at the centre and slice 1
    public static double correction(double[][] fov, double[][] sens, double r2, double z) {
        double a = fov[0][0], b = fov[0][1], c = sens[0][0], d = sens[0][1];
        // Example: a=100 and b=-0.001 with r2=10000 give 100/90 ≈ 1.11. c=100 and d=-2 at z=6 give
        // 98/88 ≈ 1.11. At r2=0 and z=1 the factor is 1.
        return a / (a + b * r2) * (c + d) / (c + d * z);
    }

    public TrackspotResults getdfTrackspotsRaw() {
        return dfTrackspotsRaw;
    }

    public TrackspotResults getdfTrackspots() {
        return dfTrackspots;
    }

    public TrackResults getdfTracks() {
        return dfTracks;
    }

    public double[][] getParametersFOVcorr() {
        return parametersFOVcorr;
    }

    public double[][] getParametersSensCorr() {
        return parametersSensCorr;
    }
}
