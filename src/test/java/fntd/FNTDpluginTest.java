/*
 * Runs the plugin's entry points the way ImageJ would: the workflow command on the current image,
 * the batch run, the load command, and the results reader's class check. ImageJ dialogs are
 * answered through withMacroOptions, which restores the thread's name and clears the options even
 * when the action throws. Windows are counted before and after each command, so windows that other
 * tests left open don't change the result.
 */
package fntd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.core.io.FNTDresultsReader;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.io.FileSaver;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

// The start: the Plugins > FNTD commands (needs a display) and the batch start
public class FNTDpluginTest {

    /**
     * The options file that ships with the plugin. Both the batch run and the workflow command
     * read it.
     */
    static final String OPTIONS = "src/main/resources/sample-options.properties";

    /**
     * Only showing frames with the workflow's title are counted. A closed window, or any other
     * window, leaves the count unchanged.
     */
    static long workflowWindows() {
        return Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("FNTD Main Workflow") && f.isShowing()).count();
    }

    public interface Action {
        void run() throws Exception;
    }

    // ImageJ answers its dialogs from macro options only on a macro's thread
    public static void withMacroOptions(String options, Action action) throws Exception {
        String name = Thread.currentThread().getName();
        // ImageJ recognises a macro thread by the "Run$_" prefix on its name. The old name is kept
        // so it can be restored in the finally block.
        Thread.currentThread().setName("Run$_" + name);
        Macro.setOptions(Thread.currentThread(), options);
        try {
            action.run();
        } finally {
            // Clearing the options keeps a later dialog on this thread from reading stale answers.
            Macro.setOptions(Thread.currentThread(), null);
            Thread.currentThread().setName(name);
        }
    }

    static void runCommand(String arg, String macroOptions) throws Exception {
        withMacroOptions(macroOptions, () -> new FNTDplugin().run(arg));
    }

    @Test
    public void workflowCommandOpensTheWindowOnTheActiveImageOnlyWithReadableOptions() throws Exception {
        ImagePlus img = SyntheticStack.create();
        WindowManager.setTempCurrentImage(img);
        long before = workflowWindows();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The error message is read from standard output, so output is captured here. The finally
        // block restores it even if the command throws.
        System.setOut(new PrintStream(log, true));
        try {
            // The "-missing" suffix names a file that doesn't exist, so the options can't be read
            // and no window may open.
            runCommand("", "options=" + OPTIONS + "-missing");
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("Error: Cannot read options"));
        assertEquals(before, workflowWindows());

        runCommand("", "options=" + OPTIONS);
        assertEquals(before + 1, workflowWindows());
        assertNotNull(img.getWindow());
    }

    @Test
    public void batchWritesTheTracksPutInAndTheLoadCommandBringsThemBack() throws Exception {
        File dir = Files.createTempDirectory("fntd").toFile();
        String image = new File(dir, "stack.tif").getPath(), results = new File(dir, "stack.fntd").getPath();
        new FileSaver(SyntheticStack.create()).saveAsTiffStack(image);
        // The batch run writes the .fntd results and, next to the image, the tracks table ending
        // in "_Tracks.csv".
        FNTDplugin.runBatch(image, OPTIONS, results);
        assertTrue(new File(dir, "stack_Tracks.csv").exists());

        FNTDresultsReader rr = new FNTDresultsReader(results);
        // run() does the work on this thread. get() then rethrows anything it threw.
        rr.run();
        rr.get();
        double[][] tracks = rr.getTracksResults().getProperties();
        assertEquals(6, tracks[0].length);
        // Only tracks lasting 3 or more slices are checked. For these 8-slice tracks the mean x is
        // the start plus 3.5 shifts, the mean of the offsets 0 to 7. For example, {20, 20, 1, 1,
        // 8} is expected near x 23.5, y 20.
        for (int[] t : SyntheticStack.TRACKS)
            if (t[4] - t[3] >= 2)
                assertTrue(found(tracks, t[0] + t[2] * 3.5, t[1]));
        double[] valid = rr.getTrackspotsResultsRaw().getProperties()[TrackspotResults.VALID];
        // The two short tracks have 2 spots each (slices 1–2 and 4–5), so exactly 4 spots are
        // invalid.
        assertEquals(4, Arrays.stream(valid).filter(v -> v == 0).count());

        // a file holding a class that a results file never holds: refused as such
        File other = new File(dir, "other.fntd");
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(other)))) {
            out.writeObject("sample");
            // The status of 2 means no image bytes follow. The string and the int pass the check,
            // and the Properties object is read where the options are expected and is refused.
            out.writeInt(2);
            out.writeObject(new Properties());
        }
        FNTDresultsReader refused = new FNTDresultsReader(other.getPath());
        refused.run();
        try {
            // The worker's exception comes back wrapped, so the InvalidClassException is its
            // cause.
            refused.get();
            fail();
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause() instanceof InvalidClassException);
        }

        long before = workflowWindows();
        runCommand("load", "load=" + results);
        // The load command opens its window later. The loop polls every 100 ms, for at most about
        // 10 s.
        for (int i = 0; i < 100 && workflowWindows() == before; i++)
            Thread.sleep(100);
        assertEquals(before + 1, workflowWindows());
    }

    /**
     * Matches a track whose rows 4 and 5 lie within 1 pixel of x and y and whose row 1 holds
     * exactly 8.
     */
    static boolean found(double[][] tracks, double x, double y) {
        for (int i = 0; i < tracks[0].length; i++)
            if (Math.abs(tracks[4][i] - x) < 1 && Math.abs(tracks[5][i] - y) < 1 && tracks[1][i] == 8)
                return true;
        return false;
    }
}
