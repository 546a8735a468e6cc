/*
 * Starts the FNTD workflow in three ways: as an ImageJ plugin command, from the command line with
 * a window, or as a batch run with no window. run() either loads a saved results file or builds a
 * workflow from the active image and an options file picked in a dialog, then opens its workflow
 * window. main() dispatches on its arguments to a results load, runBatch or a four-path workflow.
 * runBatch starts the workflow, polls until it reports its current action finished, and only then
 * writes the .fntd file and its CSV tables.
 */
package fntd;

import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.IJ;
import ij.ImagePlus;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

// The start: ImageJ's Plugins > FNTD commands, and the standalone and batch starts
public class FNTDplugin implements PlugIn {

    // "": the workflow on the active image; "load": a results file
    @Override
    public void run(String arg) {
        // The "load" command asks for a results file; a cancelled dialog gives a null path, which
        // is logged as an error and ends the command.
        if (arg.equals("load")) {
            String path = new OpenDialog("Load FNTD results").getPath();
            if (path == null)
                FNTDoutput.error("No results file chosen.");
            else
                new FNTDworkflow(path, true, true);
            return;
        }
        // The image's title goes where runBatch passes the image's file name.
        ImagePlus img = IJ.getImage();
        String path = new OpenDialog("Options file").getPath();
        if (path == null) {
            FNTDoutput.error("No options file chosen.");
            return;
        }
        // Reading the options can fail with an IOException, for example on a value that is not a
        // number; that is logged and no workflow window opens.
        try {
            new FNTDworkflow(img.getTitle(), new FNTDoptions(path), img).startWithGUI(WorkflowDialog.START_FROM_IMAGEJ);
        } catch (IOException | InterruptedException ex) {
            FNTDoutput.error("Cannot read options " + path + ": " + ex.getMessage());
        }
    }

    // the whole workflow without a window: results of image with options written to results (.fntd)
    public static void runBatch(String image, String options, String results) throws Exception {
        FNTDworkflow wf = new FNTDworkflow(new File(image).getName(), new FNTDoptions(options), OpenImage.open(image));
        // The loop below polls every 100 ms until the workflow reports its current action
        // finished, so the results are complete before they are written.
        wf.startWithoutGUI();
        while (!wf.curActionIsFinished())
            Thread.sleep(100);
        FNTDresultsWriter rw = new FNTDresultsWriter(wf, results);
        // run() does the writing on this thread rather than on a worker thread; get() then
        // surfaces any failure of the write as an exception out of runBatch.
        rw.run();
        rw.get();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            // With one argument, the argument is taken as a results file to load.
            new FNTDworkflow(args[0], true, false);
            // the results load in the background: keep running until their window shows
            while (Arrays.stream(Frame.getFrames()).noneMatch(Frame::isShowing))
                Thread.sleep(100);
        } else if (args.length == 4 && args[0].equals("--batch")) {
            // The batch run ends the JVM with System.exit(0) after writing, even if AWT or ImageJ
            // threads are still alive.
            runBatch(args[1], args[2], args[3]);
            FNTDoutput.message("Results written to " + args[3], 0);
            System.exit(0);
        } else if (args.length == 4)
            new FNTDworkflow(args[0], args[1], args[2], args[3], true, false);
        else
            System.err.println("Usage: FILE.fntd | SAMPLE IMAGE OPTIONS RESULTS | --batch IMAGE OPTIONS OUT.fntd");
    }
}
