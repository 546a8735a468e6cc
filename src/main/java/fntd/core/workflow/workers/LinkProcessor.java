/*
 * Links trackspots of consecutive slices into numbered tracks. It scans slices 1 to the highest
 * slice. Each spot takes the track of the nearest still unclaimed spot of the slice before, or a
 * new number counted up from 1. It counts spots per track and then marks every spot of a too-short
 * track invalid. Results are read with getResultingTracks after the run.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.FNTDtrackSpots.Trackspot;

import java.util.ArrayList;
import java.util.HashMap;

// Links trackspots of consecutive slices into tracks; tracks shorter than minTrackLength become invalid
public class LinkProcessor extends FNTDswingWorker {

    final FNTDtrackSpots ft;
    final FNTDoptions o;
    FNTDtrackSpots tracks;

    public LinkProcessor(FNTDtrackSpots ft, FNTDoptions o) {
        this.ft = ft;
        this.o = o;
    }

    @Override
    protected Void doInBackground() {
        tracks = new FNTDtrackSpots(ft);
        int lastSlice = 0;
        for (Trackspot s : tracks.spots)
            lastSlice = Math.max(lastSlice, s.slice);
        HashMap<Integer, Integer> lengths = new HashMap<>();
        ArrayList<Trackspot> before = new ArrayList<>();
        int nextTrack = 1;
        // A slice with no spots empties the before list, so spots in the next slice start new
        // tracks.
        for (int z = 1; z <= lastSlice; z++) {
            ArrayList<Trackspot> current = new ArrayList<>();
            for (Trackspot s : tracks.spots) {
                if (s.slice != z)
                    continue;
                // nearest spot of the slice before within the link distance, each joined once
                Trackspot nearest = null;
                // Starting at linkDistance admits only spots with d <= linkDistance. Because the
                // test uses <=, the later of two equally near spots wins.
                double distance = o.linkDistance;
                for (Trackspot b : before) {
                    double d = Math.hypot(s.x - b.x, s.y - b.y);
                    if (d <= distance) {
                        nearest = b;
                        distance = d;
                    }
                }
                if (nearest != null) {
                    // Removing the claimed spot lets each earlier spot continue at most one track.
                    // Spots earlier in the list get first choice.
                    before.remove(nearest);
                    s.track = nearest.track;
                } else
                    s.track = nextTrack++;
                lengths.merge(s.track, 1, Integer::sum);
                current.add(s);
            }
            before = current;
            setProgress(100 * z / lastSlice);
        }
        // Length is counted in spots, e.g. with minTrackLength 3, both spots of a two-spot track
        // become invalid.
        for (Trackspot s : tracks.spots)
            if (lengths.get(s.track) < o.minTrackLength)
                s.valid = false;
        return null;
    }

    public FNTDtrackSpots getResultingTracks() {
        return tracks;
    }
}
