/*
 * Writes a workflow's state as a GZIP-compressed Java serialization stream, then writes each
 * results table that exists as a CSV file beside it. The stream holds, in order: sample ID, an
 * image status int, the serialized image bytes when an image is present, then the options,
 * trackspots and all results objects. Any reader must read in exactly this order. Progress reaches
 * 50 after the image and 100 when the CSV files are written.
 */
package fntd.core.io;

import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.measure.ResultsTable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

// Writes a results file (.fntd: GZIP'd Java serialization), and beside it the results tables as CSV
public class FNTDresultsWriter extends FNTDswingWorker {

    final FNTDworkflow wf;
    final String path;

    public FNTDresultsWriter(FNTDworkflow wf, String path) {
        this.wf = wf;
        this.path = path;
    }

    @Override
    protected Void doInBackground() throws IOException {
        // image status 0: original image, 1: net image, else none
        int imageStatus = (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 ? 0
                        : (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_NET_IMAGE_PRESENT) != 0 ? 1 : 2;
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(path)))) {
            out.writeObject(wf.getSampleID());
            out.writeInt(imageStatus);
            if (imageStatus < 2) {
                ImagePlus img = imageStatus == 0 ? wf.getOriginalImage() : wf.getNetImage();
                // FileSaver.serialize() turns the image into a TIFF byte array, so the image
                // travels as bytes in the stream.
                out.writeObject(new FileSaver(img).serialize());
            }
            setProgress(50);
            out.writeObject(wf.getOptions());
            out.writeObject(wf.getTrackspots());
            out.writeObject(wf.getTrackspotsAll());
            out.writeObject(wf.getTrackspotResultsAll());
            out.writeObject(wf.getTrackspotResultsRaw());
            out.writeObject(wf.getTrackspotResults());
            out.writeObject(wf.getTrackResults());
            out.writeObject(wf.getParametersFOVcorr());
            out.writeObject(wf.getParametersSensCorr());
        }
        // The CSV names come from the path less ".fntd", for example "run.fntd" gives
        // "run_Tracks.csv"; another extension stays in the name, as "run.dat_Tracks.csv".
        String base = path.endsWith(".fntd") ? path.substring(0, path.length() - 5) : path;
        if (wf.getTrackspotResultsRaw() != null)
            saveCsv(wf.getTrackspotResultsRaw().getResultsTable(), base + "_TrackspotsRaw.csv");
        if (wf.getTrackspotResults() != null)
            saveCsv(wf.getTrackspotResults().getResultsTable(), base + "_Trackspots.csv");
        if (wf.getTrackResults() != null)
            saveCsv(wf.getTrackResults().getResultsTable(), base + "_Tracks.csv");
        setProgress(100);
        return null;
    }

    /**
     * ResultsTable.save reports failure by returning false; this turns that into an IOException,
     * so the worker ends with an error.
     */
    static void saveCsv(ResultsTable table, String csvPath) throws IOException {
        if (!table.save(csvPath))
            throw new IOException("Cannot write " + csvPath);
    }
}
