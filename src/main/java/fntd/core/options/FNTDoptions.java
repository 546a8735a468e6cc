package fntd.core.options;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

// Workflow options, read from a java.util.Properties file; a key left out keeps its default
public class FNTDoptions implements Serializable {

    public SampleOptions sampleOptions = new SampleOptions();
    public double medianRadius = 1;       // pre-processing median filter (pixels)
    public double backgroundRadius = 15;  // rolling ball (pixels)
    public double spotSigma = 1;          // Gaussian blur before trackspot search (pixels)
    public double prominence = 20;        // prominence of a trackspot maximum
    public double minSpotIntensity = 40;  // least intensity of a valid trackspot
    public double linkDistance = 3;       // largest distance of linked spots in consecutive slices (pixels)
    public int minTrackLength = 3;        // least number of spots of a valid track

    public static class SampleOptions implements Serializable {
        public String shortDescription = "";
    }

    public FNTDoptions(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        sampleOptions.shortDescription = p.getProperty("shortDescription", sampleOptions.shortDescription);
        medianRadius = get(p, "medianRadius", medianRadius);
        backgroundRadius = get(p, "backgroundRadius", backgroundRadius);
        spotSigma = get(p, "spotSigma", spotSigma);
        prominence = get(p, "prominence", prominence);
        minSpotIntensity = get(p, "minSpotIntensity", minSpotIntensity);
        linkDistance = get(p, "linkDistance", linkDistance);
        minTrackLength = (int) get(p, "minTrackLength", minTrackLength);
    }

    public FNTDoptions(FNTDoptions o) {
        sampleOptions.shortDescription = o.sampleOptions.shortDescription;
        medianRadius = o.medianRadius;
        backgroundRadius = o.backgroundRadius;
        spotSigma = o.spotSigma;
        prominence = o.prominence;
        minSpotIntensity = o.minSpotIntensity;
        linkDistance = o.linkDistance;
        minTrackLength = o.minTrackLength;
    }

    static double get(Properties p, String key, double defaultValue) throws IOException {
        String value = p.getProperty(key);
        try {
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            throw new IOException("Option " + key + " is not a number: " + value);
        }
    }
}
