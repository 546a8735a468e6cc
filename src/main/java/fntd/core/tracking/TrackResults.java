/*
 * Summarises a trackspot table into one row per track, or reads such rows back from a CSV file.
 * The spot rows are grouped by track ID, skipping ID 0, which marks an unlinked spot. Each group
 * gives a count, its slice range, the mean position and corrected intensity, and a validity flag.
 * The grouping uses a TreeMap, so rows come out in ascending track ID.
 */
package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import ij.measure.ResultsTable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

// A row per track (ID > 0) of a trackspot table
public class TrackResults implements Serializable {

    static final String[] COLUMNS = {"Track", "Spots", "FirstSlice", "LastSlice", "X", "Y", "Intensity", "Valid"};

    double[][] properties; // [column][row]

    public TrackResults(TrackspotResults trackspots, FNTDoptions o) {
        double[][] s = trackspots.getProperties();
        TreeMap<Integer, ArrayList<Integer>> tracks = new TreeMap<>();
        for (int i = 0; i < s[TrackspotResults.TRACK].length; i++) {
            int track = (int) s[TrackspotResults.TRACK][i];
            if (track > 0)
                tracks.computeIfAbsent(track, k -> new ArrayList<>()).add(i);
        }
        properties = new double[COLUMNS.length][tracks.size()];
        int row = 0;
        for (Map.Entry<Integer, ArrayList<Integer>> track : tracks.entrySet()) {
            // first starts at Double.MAX_VALUE and last at 0, so the first spot's slice sets both,
            // since slices are at least 1.
            double n = track.getValue().size(), first = Double.MAX_VALUE, last = 0, x = 0, y = 0, intensity = 0, valid = 1;
            for (int i : track.getValue()) {
                first = Math.min(first, s[TrackspotResults.SLICE][i]);
                last = Math.max(last, s[TrackspotResults.SLICE][i]);
                x += s[TrackspotResults.X][i];
                y += s[TrackspotResults.Y][i];
                intensity += s[TrackspotResults.CORRECTED][i];
                // A track is valid (1) only if each of its spots has Valid equal to 1; a single
                // invalid spot makes the whole track 0.
                if (s[TrackspotResults.VALID][i] != 1)
                    valid = 0;
            }
            // For example, track 7 with spots on slices 3, 4 and 5 at X 10, 11 and 12 gives Spots
            // 3, FirstSlice 3, LastSlice 5, X 11.
            TrackspotResults.setRow(properties, row++, track.getKey(), n, first, last, x / n, y / n, intensity / n, valid);
        }
    }

    public TrackResults(String csvPath, FNTDoptions o) throws IOException {
        // The columns are looked up by name, so their order in the CSV file does not matter; a
        // missing column ends in an IOException.
        properties = TrackspotResults.readColumns(csvPath, COLUMNS);
    }

    public static String getColumnName(int j) {
        return COLUMNS[j];
    }

    public double[][] getProperties() {
        return properties;
    }

    public ResultsTable getResultsTable() {
        return TrackspotResults.resultsTable(properties, COLUMNS);
    }
}
