/*
 * Holds the trackspots of a stack as one list; the copy constructor copies each spot deeply.
 */
package fntd.core.tracking;

import java.io.Serializable;
import java.util.ArrayList;

// The trackspots of an image stack
public class FNTDtrackSpots implements Serializable {

    public final ArrayList<Trackspot> spots = new ArrayList<>();

    /**
     * One spot: its position, its 1-based slice, its intensity, its track ID and whether it counts
     * as valid.
     */
    public static class Trackspot implements Serializable {
        public double x, y, intensity;
        public int slice;
        public int track;      // track ID, 0: not linked
        public boolean valid;

        public Trackspot(double x, double y, int slice, double intensity, int track, boolean valid) {
            this.x = x;
            this.y = y;
            this.slice = slice;
            this.intensity = intensity;
            this.track = track;
            this.valid = valid;
        }
    }

    public FNTDtrackSpots() {
    }

    /**
     * Each spot is copied field by field, so flipping valid in the copy leaves the source's spots
     * unchanged.
     */
    public FNTDtrackSpots(FNTDtrackSpots source) {
        for (Trackspot s : source.spots)
            spots.add(new Trackspot(s.x, s.y, s.slice, s.intensity, s.track, s.valid));
    }
}
