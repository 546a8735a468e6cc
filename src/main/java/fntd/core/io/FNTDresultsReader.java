/*
 * Reads a results file back on a worker thread and hands its parts out through getters.
 * doInBackground wraps the file in GZIP and Java deserialization and reads the parts in one fixed
 * order. That order has to match the order in which they were written. Each getter returns null,
 * or 0 for the image status, until the worker has finished, so callers wait on get() first. A
 * refused class or a read failure ends the read with an exception, which get() rethrows wrapped in
 * an ExecutionException. Progress goes to 50 once the image part is read and to 100 at the end.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

// Reads a results file that FNTDresultsWriter wrote; a class that the writer doesn't write is refused before it is made
public class FNTDresultsReader extends FNTDswingWorker {

    /**
     * These are the names the class check admits: arrays of bytes and doubles in the JVM's own
     * notation, plus the result types. Strings and values read with readInt carry no class
     * descriptor, so they need no entry. A type added to the written file must be added here, or
     * reading that file fails.
     */
    static final List<String> CLASSES = Arrays.asList("[B", "[D", "[[D", "java.util.ArrayList",
            FNTDoptions.class.getName(), FNTDoptions.SampleOptions.class.getName(), FNTDtrackSpots.class.getName(),
            FNTDtrackSpots.Trackspot.class.getName(), TrackspotResults.class.getName(), TrackResults.class.getName());

    final String path;
    String sampleID;
    int imageStatus;
    ImagePlus image;
    FNTDoptions options;
    FNTDtrackSpots trackspots, trackspotsAll;
    TrackspotResults trackspotsResultsAll, trackspotsResultsRaw, trackspotsResults;
    TrackResults tracksResults;
    double[][] parametersFOVcorr, parametersSensCorr;

    public FNTDresultsReader(String path) {
        this.path = path;
    }

    @Override
    protected Void doInBackground() throws Exception {
        // try-with-resources closes the whole chain of streams, down to the file, even when a read
        // or the class check throws.
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(path))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // resolveClass runs for each class descriptor before any instance of that class is
                // built. A name missing from CLASSES therefore stops the read at that point.
                if (!CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "not a class of a results file");
                return super.resolveClass(desc);
            }
        }) {
            sampleID = (String) in.readObject();
            imageStatus = in.readInt();
            // The image bytes are in the stream only when the status is below 2. For a status of 2
            // or more, the next object is the options and image stays null.
            if (imageStatus < 2)
                image = new Opener().deserialize((byte[]) in.readObject());
            // The midpoint is reported after the image is read. The objects read after it are
            // taken as cheap by comparison.
            setProgress(50);
            options = (FNTDoptions) in.readObject();
            trackspots = (FNTDtrackSpots) in.readObject();
            trackspotsAll = (FNTDtrackSpots) in.readObject();
            trackspotsResultsAll = (TrackspotResults) in.readObject();
            trackspotsResultsRaw = (TrackspotResults) in.readObject();
            trackspotsResults = (TrackspotResults) in.readObject();
            tracksResults = (TrackResults) in.readObject();
            parametersFOVcorr = (double[][]) in.readObject();
            parametersSensCorr = (double[][]) in.readObject();
        }
        // Progress reaches 100 only when every part has been read. Any exception skips this line.
        setProgress(100);
        return null;
    }

    public String getSampleID() {
        return sampleID;
    }

    public int getImageStatus() {
        return imageStatus;
    }

    public ImagePlus getImage() {
        return image;
    }

    public FNTDoptions getOptions() {
        return options;
    }

    public FNTDtrackSpots getTrackspots() {
        return trackspots;
    }

    public FNTDtrackSpots getTrackspotsAll() {
        return trackspotsAll;
    }

    public TrackspotResults getTrackspotsResultsAll() {
        return trackspotsResultsAll;
    }

    public TrackspotResults getTrackspotsResultsRaw() {
        return trackspotsResultsRaw;
    }

    public TrackspotResults getTrackspotsResults() {
        return trackspotsResults;
    }

    public TrackResults getTracksResults() {
        return tracksResults;
    }

    public double[][] getParametersFOVcorr() {
        return parametersFOVcorr;
    }

    public double[][] getParametersSensCorr() {
        return parametersSensCorr;
    }
}
