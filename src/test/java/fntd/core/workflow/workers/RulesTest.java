/*
 * Tests linking, the valid-only copy of trackspot results and the evaluation's arithmetic on small
 * hand-made inputs, with no display. Workers are run on the test thread with run(), and get()
 * rethrows any failure.
 */
package fntd.core.workflow.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.FNTDtrackSpots.Trackspot;
import fntd.core.tracking.TrackspotResults;

import org.junit.Test;

// The rules that linking and evaluation rest on
public class RulesTest {

    /**
     * Each triple gives x, y and slice. The other constructor values are the same for every spot,
     * and each spot starts out valid.
     */
    static FNTDtrackSpots spots(double[]... xySlice) {
        FNTDtrackSpots ft = new FNTDtrackSpots();
        for (double[] s : xySlice)
            ft.spots.add(new Trackspot(s[0], s[1], (int) s[2], 100, 0, true));
        return ft;
    }

    @Test
    public void linkingJoinsTheNearestSpotOnceWithinTheDistanceAndInvalidatesShortTracks() throws Exception {
        FNTDoptions o = new FNTDoptions("src/main/resources/sample-options.properties");
        // The two values the test relies on are set explicitly, so changing the options file can't
        // change the expected tracks.
        o.linkDistance = 3;
        o.minTrackLength = 3;
        FNTDtrackSpots ft = spots(new double[]{10, 10, 1}, new double[]{13, 10, 1}, new double[]{12, 10, 2},
                                  new double[]{13, 12, 2}, new double[]{12, 7, 3}, new double[]{10, 16, 3});
        LinkProcessor lp = new LinkProcessor(ft, o);
        lp.run();
        lp.get();
        int[] track = lp.getResultingTracks().spots.stream().mapToInt(s -> s.track).toArray();
        // (12,10) joins the nearer (13,10); (13,12) can't join it again and (10,10) is too far;
        // (12,7) at 3 joins (12,10); (10,16) at 5 from (13,12) doesn't
        assertArrayEquals(new int[]{1, 2, 2, 3, 2, 4}, track);
        boolean[] valid = new boolean[6];
        for (int i = 0; i < 6; i++)
            valid[i] = lp.getResultingTracks().spots.get(i).valid;
        // With a minimum length of 3, only track 2, made of spots 1, 2 and 4, is valid. Tracks 1,
        // 3 and 4 have one spot each.
        assertEquals("[false, true, true, false, true, false]", java.util.Arrays.toString(valid));
        // The linker works on its own copy, so the input's track numbers stay 0.
        assertEquals(0, ft.spots.get(0).track); // the input stays unlinked
    }

    @Test
    public void validOnlyCopyKeepsTheValidRows() throws Exception {
        FNTDtrackSpots ft = spots(new double[]{1, 1, 1}, new double[]{2, 2, 1}, new double[]{3, 3, 2});
        ft.spots.get(1).valid = false;
        TrackspotResults all = new TrackspotResults(ft, null, null, null, null);
        // Spot 1 is invalid, so the valid-only X row keeps the x of spots 0 and 2, {1, 3}.
        assertArrayEquals(new double[]{1, 3}, new TrackspotResults(all, true).getProperties()[TrackspotResults.X], 0);
        assertEquals(3, new TrackspotResults(all, false).getProperties()[TrackspotResults.X].length);
    }

    @Test
    public void correctionsBringIntensitiesToThoseAtTheCentreOfTheFirstSlice() {
        double[][] fov = {{200, -0.01}}, sens = {{210, -10}};
        // At r² 0 and slice 1 both fits give 200, since 210 − 10·1 = 200, so the factor is 1.
        assertEquals(1, TrackEvaluator.correction(fov, sens, 0, 1), 1e-12);
        // (200 − 9) · (210 − 50) / 200 = 191 · 160 / 200 = 152.8. The correction must scale this
        // back to 200.
        double net = (200 - 0.01 * 900) * (210 - 10 * 5) / 200.0;  // at r^2 = 900, slice 5
        assertEquals(200, net * TrackEvaluator.correction(fov, sens, 900, 5), 1e-9);
        // The points (0, 3), (1, 5) and (2, 7) lie on y = 3 + 2x, so the result is the intercept
        // followed by the slope.
        assertArrayEquals(new double[]{3, 2}, TrackEvaluator.straightLine(new double[]{0, 1, 2}, new double[]{3, 5, 7}), 1e-9);
    }
}
