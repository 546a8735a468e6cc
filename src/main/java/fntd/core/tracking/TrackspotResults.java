/*
 * Tabulates trackspots as a column-major array, properties[column][row], and shares its helpers
 * with TrackResults. Rows are filled from the spots and the processed, background and net images,
 * or read from a CSV file by column name. A table can also be copied with only its valid rows.
 * resultsTable turns either kind of array into an ImageJ ResultsTable. The index constants must
 * match the positions in COLUMNS.
 */
package fntd.core.tracking;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots.Trackspot;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

// A row per trackspot
public class TrackspotResults implements Serializable {

    static final String[] COLUMNS = {"Trackspot", "Track", "X", "Y", "Slice", "Intensity",
                                     "Processed", "Background", "Net", "Corrected", "Valid"};
    public static final int TRACK = 1, X = 2, Y = 3, SLICE = 4, NET = 8, CORRECTED = 9, VALID = 10;

    double[][] properties; // [column][row]

    public TrackspotResults(FNTDtrackSpots ft, FNTDoptions o, ImagePlus pimg, ImagePlus bimg, ImagePlus nimg)
            throws InterruptedException {
        // Rows follow the order of ft.spots, and each spot's ID is its row index plus 1.
        properties = new double[COLUMNS.length][ft.spots.size()];
        for (int i = 0; i < ft.spots.size(); i++) {
            Trackspot s = ft.spots.get(i);
            double net = pixelValue(nimg, s);
            // Corrected starts equal to Net; the evaluation step is where any correction of it
            // would be applied.
            setRow(properties, i, i + 1, s.track, s.x, s.y, s.slice, s.intensity,
                   pixelValue(pimg, s), pixelValue(bimg, s), net, net, s.valid ? 1 : 0);
        }
    }

    public TrackspotResults(String csvPath, FNTDoptions o) throws IOException {
        properties = readColumns(csvPath, COLUMNS);
    }

    /**
     * With validOnly, only rows whose Valid is exactly 1 are kept, in their original order;
     * without it, every row is copied.
     */
    public TrackspotResults(TrackspotResults source, boolean validOnly) {
        ArrayList<Integer> rows = new ArrayList<>();
        for (int i = 0; i < source.properties[VALID].length; i++)
            if (!validOnly || source.properties[VALID][i] == 1)
                rows.add(i);
        properties = new double[COLUMNS.length][rows.size()];
        for (int j = 0; j < COLUMNS.length; j++)
            for (int i = 0; i < rows.size(); i++)
                properties[j][i] = source.properties[j][rows.get(i)];
    }

    public static String getColumnName(int j) {
        return COLUMNS[j];
    }

    public double[][] getProperties() {
        return properties;
    }

    public ResultsTable getResultsTable() {
        return resultsTable(properties, COLUMNS);
    }

    static double pixelValue(ImagePlus img, Trackspot s) {
        // Coordinates are truncated, for example x 10.7 reads pixel 10. A null image gives NaN, so
        // tables built without images carry NaN in the Processed, Background, Net and Corrected
        // columns.
        return img == null ? Double.NaN : img.getStack().getProcessor(s.slice).getPixelValue((int) s.x, (int) s.y);
    }

    /**
     * Values fill columns 0, 1, 2 and on in argument order, so callers must pass them in COLUMNS
     * order.
     */
    static void setRow(double[][] properties, int i, double... row) {
        for (int j = 0; j < row.length; j++)
            properties[j][i] = row[j];
    }

    static ResultsTable resultsTable(double[][] properties, String[] columns) {
        ResultsTable rt = new ResultsTable();
        // The row count comes from column 0; with no rows, the result is an empty table.
        for (int i = 0; i < properties[0].length; i++) {
            rt.incrementCounter();
            for (int j = 0; j < columns.length; j++)
                rt.addValue(columns[j], properties[j][i]);
        }
        return rt;
    }

    /**
     * Every named column must exist in the file, and the first one missing ends in an IOException
     * that names it.
     */
    static double[][] readColumns(String csvPath, String[] columns) throws IOException {
        ResultsTable rt = ResultsTable.open(csvPath);
        double[][] properties = new double[columns.length][];
        for (int j = 0; j < columns.length; j++) {
            properties[j] = rt.getColumn(columns[j]);
            if (properties[j] == null)
                throw new IOException("Column " + columns[j] + " missing in " + csvPath);
        }
        return properties;
    }
}
