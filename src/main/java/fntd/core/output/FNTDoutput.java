package fntd.core.output;

import ij.IJ;

// Messages go to ImageJ's log (standard output when ImageJ isn't running), progress to ImageJ's bar
public class FNTDoutput {

    public static void message(String text, int level) {
        IJ.log(text);
    }

    public static void warning(String text) {
        IJ.log("Warning: " + text);
    }

    public static void error(String text) {
        IJ.log("Error: " + text);
    }

    public static void updateProgress(double progress) {
        IJ.showProgress(progress);
    }

    public static void finishProgress() {
        IJ.showProgress(1.0);
    }
}
