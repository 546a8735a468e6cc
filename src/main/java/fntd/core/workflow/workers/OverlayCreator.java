/*
 * Builds four overlays, keyed by name, from the trackspot property table. "TrackspotsValid" marks
 * only valid spots in yellow. "TrackspotsInvalid" marks all spots, with invalid ones in red. The
 * two "Tracks" overlays do the same for spots with a positive track number and label each mark
 * with that number. Each mark is a small circle tied to the spot's slice.
 */
package fntd.core.workflow.workers;

import fntd.core.display.Overlays;
import fntd.core.tracking.TrackspotResults;

import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;

// Overlays of trackspots and tracks, valid ones only or all with the invalid in red
public class OverlayCreator extends FNTDswingWorker {

    static final double RADIUS = 3; // of a trackspot mark (pixels)
    final TrackspotResults results;
    Overlays overlays = new Overlays();

    public OverlayCreator(TrackspotResults results) {
        this.results = results;
    }

    @Override
    protected Void doInBackground() {
        for (String key : new String[]{"TrackspotsValid", "TrackspotsInvalid", "TracksValid", "TracksInvalid"})
            overlays.put(key, new Overlay());
        double[][] p = results.getProperties();
        // The spot count is taken from the VALID column. With no spots the loop is skipped, so the
        // progress division never sees zero.
        int n = p[TrackspotResults.VALID].length;
        for (int i = 0; i < n; i++) {
            boolean valid = p[TrackspotResults.VALID][i] == 1;
            int track = (int) p[TrackspotResults.TRACK][i];
            if (valid)
                overlays.get("TrackspotsValid").add(mark(p, i, Color.yellow, null));
            overlays.get("TrackspotsInvalid").add(mark(p, i, valid ? Color.yellow : Color.red, null));
            // Track 0, which TrackProcessor gives every new spot, means the spot is not linked, so
            // it appears only in the spot overlays.
            if (track > 0) {
                if (valid)
                    overlays.get("TracksValid").add(mark(p, i, Color.yellow, String.valueOf(track)));
                overlays.get("TracksInvalid").add(mark(p, i, valid ? Color.yellow : Color.red, String.valueOf(track)));
            }
            setProgress(100 * (i + 1) / n);
        }
        return null;
    }

    static Roi mark(double[][] p, int i, Color color, String name) {
        // The bounding box is centred on the spot, e.g. a spot at (10, 20) gives a 6 by 6 box from
        // (7, 17).
        Roi roi = new OvalRoi(p[TrackspotResults.X][i] - RADIUS, p[TrackspotResults.Y][i] - RADIUS, 2 * RADIUS, 2 * RADIUS);
        // The slice number is set as the ROI position, so a mark appears only on its own slice.
        roi.setPosition((int) p[TrackspotResults.SLICE][i]);
        roi.setStrokeColor(color);
        // Spot marks get a null name; track marks carry the track number.
        roi.setName(name);
        return roi;
    }

    public Overlays getOverlays() {
        return overlays;
    }
}
