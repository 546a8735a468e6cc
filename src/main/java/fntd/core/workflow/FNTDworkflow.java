/*
 * Runs an FNTD image-analysis pipeline that pre-processes an image, subtracts its background into
 * a net image, detects track spots, links them into tracks and evaluates them, and it can also
 * load and save results. Each step builds a background worker, a progress communicator bound to it
 * and a listener. The listener's doneAction copies the worker's output into this object's shared
 * fields and sets a bit in the status mask. When doAll is true, each doneAction starts the next
 * step, giving the chain pre-process, background subtraction, tracking, linking, evaluation. A
 * WorkflowDialog is optional: with mainDialog null the chain runs headless, and callers poll
 * curActionIsFinished for the end.
 */
package fntd.core.workflow;

import fntd.core.display.Overlays;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.misc.ImageAdaptor;
import fntd.core.misc.ImageMaximumIntensityProjector;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.FNTDswingWorker;
import fntd.core.workflow.workers.ImagePreProcessor;
import fntd.core.workflow.workers.LinkProcessor;
import fntd.core.workflow.workers.OverlayCreator;
import fntd.core.workflow.workers.TrackEvaluator;
import fntd.core.workflow.workers.TrackProcessor;

import ij.ImagePlus;
import ij.io.SaveDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one sample's images, options, track data and results, plus the worker and listener that is
 * currently running; a new run of a step overwrites the previous worker reference.
 */
public class FNTDworkflow  {
    /**
     * Each flag is a distinct power of two, so they combine with |= and are tested with &. For
     * example, options plus an original image give 1|2 = 3, and a full headless chain then raises
     * this to 255.
     */
    public final static int WORKFLOW_STATUS_EMPTY = 0;
    public final static int WORKFLOW_STATUS_OPTIONS_PRESENT =                1;
    public final static int WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT =         2;
    public final static int WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT =        4;
    public final static int WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT =       8;
    public final static int WORKFLOW_STATUS_NET_IMAGE_PRESENT =              16;
    public final static int WORKFLOW_STATUS_TRACKED =                        32;
    public final static int WORKFLOW_STATUS_LINKED =                         64;
    public final static int WORKFLOW_STATUS_EVALUATED =                      128;
    /**
     * Bitmask of the flags above; every step checks it before running and sets its own bit only
     * when its worker is done.
     */
    int status = WORKFLOW_STATUS_EMPTY;
    String sampleID = "";
    
    //Options & Images
    FNTDoptions options = null;
    /**
     * The suffixed images are filled by the steps in order: processed by pre-processing,
     * background and net by background subtraction, restored by tracking; maxIntImg is derived
     * from rimg.
     */
    ImagePlus img = null; //originalImage
    ImagePlus pimg = null; //processedImage
    ImagePlus bimg = null; //backgroundImage
    ImagePlus nimg = null; //netImage
    ImagePlus rimg = null; //restoredImage
    ImagePlus maxIntImg = null; //maximum intensity image
    ImagePlus adpImg = null; // adapted image
    
    Overlays overlays = null;
    Overlays averagedImageOverlays = null;
    
    //Trackspots & Tracks
    FNTDtrackSpots ftAll;
    /**
     * ft holds the spots used for linking and evaluation and is replaced by the linked tracks once
     * linking is done; ftAll keeps every spot found by tracking.
     */
    FNTDtrackSpots ft;
    
    /**
     * All is built from ftAll after tracking; Raw and Tracks are rebuilt after linking when a
     * dialog exists; all four are replaced by the evaluator's output or by a loaded results file.
     */
    TrackspotResults dfTrackspotsAll;
    TrackspotResults dfTrackspotsRaw;
    TrackspotResults dfTrackspots;
    TrackResults dfTracks;
    
    //Dialogs
    WorkflowDialog mainDialog;
    ProgressCommunicator pc;
    TracksEditDialog ted;
    
    //SwingWorker
    ImagePreProcessor ipp;
    BackgroundSubtractor bs;
    TrackProcessor tp;
    LinkProcessor lp;
    OverlayCreator oc;
    TrackEvaluator te;
    
    //File reader/writer
    FNTDresultsReader rr;
    FNTDresultsWriter rw;
    
    //Do all subroutine
    boolean currentActionfinished = false;
    
    /**
     * Correction parameters set only by a completed evaluation or a loaded results file; they stay
     * null otherwise.
     */
    double[][]  parametersFOVcorr;
    double[][]  parametersSensCorr;
    
    //variables for batch processing
    int runno = 1;

    //Constructors

    public FNTDworkflow(String sampleID, FNTDoptions options, ImagePlus img) {
        this.sampleID = sampleID;
        this.img = img;
        // Builds its own FNTDoptions from the given one instead of storing the caller's object.
        this.options = new FNTDoptions(options);
        // No worker runs here; the caller starts the chain, for example with startWithoutGUI.
        this.status = WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT | WORKFLOW_STATUS_OPTIONS_PRESENT;
    }
    /**
     * Loads a saved results file on a background worker, so the constructor returns before loading
     * is done; RRPropertyChangeListener fills the fields and opens the dialog once the reader
     * finishes.
     */
    public FNTDworkflow(String filename, boolean startGUI, boolean fromImageJ){
        FNTDoutput.message("Loading results: " + filename, 0);
        rr = new FNTDresultsReader(filename);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Loading results...", mainDialog, rr);
        rr.addPropertyChangeListener(new RRPropertyChangeListener(startGUI, fromImageJ, mainDialog, this, pc, rr, false));
        rr.execute();
    }
    /**
     * Rebuilds a workflow from separate files. Each of the three reads has its own try, so a
     * failed read only leaves its own flag unset and the later reads still run.
     */
    public FNTDworkflow(String sampleID, String imageFilePath, String optionsFilePath, String resultsFilePath, boolean startGUI, boolean fromImageJ){
        this.sampleID = sampleID;
        
        // Start-up options are a bitmask too; each successful read below ORs in the view it
        // enables.
        int startUpOptions = fromImageJ ? WorkflowDialog.START_FROM_IMAGEJ : WorkflowDialog.START_NO_OPTIONS;
        
        try{
            FNTDoutput.message("### Reading image...", 0);
            nimg = OpenImage.open(imageFilePath);
            // The loaded image is treated as a net image, so only the net flag is set, even though
            // img refers to the same object.
            img = nimg;
            status |= WORKFLOW_STATUS_NET_IMAGE_PRESENT;
            startUpOptions |= WorkflowDialog.START_SHOW_NET_IMAGE;
        }catch(Exception ex){
            FNTDoutput.error("Cannot open image (wrong file name?).");
        }
        try{
            options = new FNTDoptions(optionsFilePath);
            status |= WORKFLOW_STATUS_OPTIONS_PRESENT;
        }catch(IOException ex){
            FNTDoutput.error("Cannot open options (wrong file name?).");
        }
        try{
            FNTDoutput.message("\n### Reading results...", 0);
            FNTDoutput.updateProgress(0);
            // The three tables share one base path with fixed suffixes; for example, a base path
            // of run1 reads run1_TrackspotsRaw.csv, run1_Trackspots.csv and run1_Tracks.csv.
            // Progress moves through 0, 0.33 and 0.66, one step per file.
            dfTrackspotsRaw = new TrackspotResults(resultsFilePath + "_TrackspotsRaw.csv", this.options);
            FNTDoutput.updateProgress(0.33);
            dfTrackspots = new TrackspotResults(resultsFilePath + "_Trackspots.csv", this.options);
            FNTDoutput.updateProgress(0.66);
            dfTracks = new TrackResults(resultsFilePath + "_Tracks.csv", this.options);
            startUpOptions |= WorkflowDialog.START_SHOW_TRACK_RESULTS;
            // Evaluated is set only if all three tables load; if a later table fails, the tables
            // read before it stay assigned without the flag.
            status |= WORKFLOW_STATUS_EVALUATED;
            FNTDoutput.finishProgress();
        }catch(Exception ex){
            FNTDoutput.error("Cannot open results (wrong file name or file(s) missing?).");
        }
        // Only opens the dialog when asked; otherwise the object just holds whatever was loaded.
        if (startGUI)
            try {
                startWithGUI(startUpOptions);
            } catch (InterruptedException ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }
    }
    
    //Helpers
    void createMaximumIntensityImage(){
        // Needs rimg, which only the tracking step sets, so this can run only after tracking
        // finishes.
        maxIntImg = ImageMaximumIntensityProjector.getImage(rimg);
        maxIntImg.setTitle(options.sampleOptions.shortDescription + " - max int image");
    }

    /**
     * Pushes the result tables into the dialog, copying each one only after its step's flag is
     * set. It dereferences mainDialog, so callers run it only when a dialog exists.
     */
    public void fillResultsTables(){
        if ((status & WORKFLOW_STATUS_TRACKED) != 0)
            mainDialog.trackspotsAllResults = dfTrackspotsAll.getResultsTable();
        if ((status & WORKFLOW_STATUS_LINKED) != 0)
            mainDialog.tracksResults = dfTracks.getResultsTable();
        if ((status & WORKFLOW_STATUS_EVALUATED) != 0){
            mainDialog.trackspotsRawResults = dfTrackspotsRaw.getResultsTable();
            mainDialog.trackspotsResults = dfTrackspots.getResultsTable();
        }
    }
    //Get-Methods
    public String getSampleID() {
        return sampleID;
    }
    public int getStatus(){
        return status;
    }
    public FNTDoptions getOptions(){
        return options;
    }
    /**
     * Replaces the options without touching the status bits.
     */
    public void setOptions(FNTDoptions newOptions){
        this.options = newOptions;
    }
    public ImagePlus getOriginalImage(){
        return img;
    }
    public ImagePlus getProcessedImage(){
        return pimg;
    }
    public ImagePlus getNetImage(){
        return nimg;
    }
    public ImagePlus getRestoredImage(){
        return rimg;
    }
    public ImagePlus getBackgroundImage(){
        return bimg;
    }
    public TrackspotResults getTrackspotResults(){
        return dfTrackspots;
    }
    public TrackspotResults getTrackspotResultsRaw(){
        return dfTrackspotsRaw;
    }
    public TrackspotResults getTrackspotResultsAll(){
        return dfTrackspotsAll;
    }
    
    public TrackResults getTrackResults(){
        return dfTracks;
    }
    
    //Workflow:
    //  1) process image
    public void startWithoutGUI() throws IOException, InterruptedException, Exception{
        // Clears the finished flag before starting, so curActionIsFinished stays false until the
        // evaluation listener runs with no dialog. Passing doAll as true chains every step from
        // here.
        currentActionfinished = false;
        runProcessImage(true);
    }
    
    //  1) start dialog
    public boolean startWithGUI(int wdStartOptions) throws InterruptedException{
        // The START_FROM_IMAGEJ bit is read from the same mask the dialog later processes.
        boolean fromImageJ = (wdStartOptions & WorkflowDialog.START_FROM_IMAGEJ) != 0;
        mainDialog = new WorkflowDialogFactory().workflowDialog(this, fromImageJ);
        
        // Each image is shown only if its flag is set; only the original image is shown with all
        // three display arguments set to true.
        if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0)
            mainDialog.displayOriginalImage(true, true, true);
        if ((status & WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0)
            mainDialog.displayBackgroundImage(true, false, false);
        if ((status & WORKFLOW_STATUS_NET_IMAGE_PRESENT) != 0)
            mainDialog.displayNetImage(true, false, false);
        
        // Must run after mainDialog is created, because fillResultsTables writes into it.
        fillResultsTables();
        //This hopefully brings the WorkflowDialog into focus...
        mainDialog.setVisible(true);
        
        // With tracking data present, start options are processed only after the overlays exist,
        // inside OCPropertyChangeListener; otherwise they are processed at once.
        if ((status & WORKFLOW_STATUS_TRACKED) != 0){
            oc = new OverlayCreator(dfTrackspotsRaw);
            pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog, oc);
            oc.addPropertyChangeListener(new OCPropertyChangeListener(true, wdStartOptions, mainDialog, this, pc, oc, false));
            oc.execute();
        } else mainDialog.processStartOptions(wdStartOptions);
        // Returns false on every path.
        return false;
    }
    
    //  . start dialog for batch processing
    public void doAllWithGUI(int wdStartOptions) throws InterruptedException, Exception{
        // Does the same as startWithoutGUI; the start-option mask is not read here.
        currentActionfinished = false;
        runProcessImage(true);
    }
    
    //  1)a process image
    public void runProcessImage(final boolean doAll){
        // These checks only log a warning or error; the worker below is built and started in every
        // case.
        if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0)
            FNTDoutput.warning("Previously processed image will be overriden.");
        if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) == 0)
            FNTDoutput.error("Cannot pre-process image: no (original) image present.");
        if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0)
            FNTDoutput.error("Cannot pre-process image: no options present.");
        
        // The listener holds doAll, so when it is true the finished pre-processing triggers
        // background subtraction, and so on down the chain.
        ipp = new ImagePreProcessor(img, options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...", mainDialog, ipp);
        ipp.addPropertyChangeListener(new IPPPropertyChangeListener(mainDialog, this, pc, ipp, doAll));
        ipp.execute();
    }
    
    //  2) subtract background (= to net image)
    public void runSubtractBackground(final ImagePlus theImage, final boolean doAll) throws InterruptedException{
        // Takes the image to work on as an argument; the pre-processing listener passes in the
        // processed image.
        bs = new BackgroundSubtractor(theImage, options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...", mainDialog, bs);
        bs.addPropertyChangeListener(new BSPropertyChangeListener(mainDialog, this, pc, bs, doAll));
        bs.execute();
    }
    
    // opt) create adapted image
    void createAdaptedImage(){
        // ImageAdaptor is given the whole workflow and reads what it needs from it; the result is
        // stored in adpImg and titled.
        ImageAdaptor ia = new ImageAdaptor(this);
        ia.run(false);
        adpImg = ia.getAdpImage();
        adpImg.setTitle(options.sampleOptions.shortDescription + " - adapted image");
    }
    
    //  3)a tracking
    public void runTracking(final boolean createOverlays, final boolean addOverlays, final boolean doAll)
            throws InterruptedException, Exception{
        if ((status & WORKFLOW_STATUS_TRACKED) != 0)
            FNTDoutput.warning("Overriding previous tracking data.");
        if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0)
            FNTDoutput.error("Cannot track: no processed image present");
        if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0)
            FNTDoutput.error("Cannot track: no options present");
        
        // Restored and maximum-intensity images belong to the previous tracking run, so their
        // windows are closed. A ticked checkbox is clicked off so the display pane matches the
        // closed window.
        if (mainDialog != null){
            if (mainDialog.rimgDisplay != null) {
                mainDialog.rimgDisplay.img.close();
                mainDialog.rimgDisplay = null;
                if (mainDialog.displayPane.restoredImageCheckBox.isSelected())
                    mainDialog.displayPane.restoredImageCheckBox.doClick();
            }
            if (mainDialog.maxIntImgDisplay != null) {
                mainDialog.maxIntImgDisplay.img.close();
                mainDialog.maxIntImgDisplay = null;
                if (mainDialog.displayPane.maxIntImgCheckBox.isSelected())
                    mainDialog.displayPane.maxIntImgCheckBox.doClick();
            }
        }
        // Dropped here; the tracking listener later sets a new rimg, and maxIntImg is rebuilt from
        // it in GUI mode.
        if (rimg != null) rimg = null;
        if (maxIntImg != null) maxIntImg = null;
        
        // Tracking runs on the net image, so background subtraction has to finish first.
        tp = new TrackProcessor(nimg, options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Identifying tracks...", mainDialog, tp);
        tp.addPropertyChangeListener(new TPPropertyChangeListener(createOverlays, addOverlays, mainDialog, this, pc, tp, doAll));
        tp.execute();
    }

    // 4) create overlays
    public void runOverlayCreation(final boolean addOverlays, final int startUpOptions, boolean doAll){
        // Only logs when nothing is tracked; the overlays are still built from dfTrackspotsRaw.
        if ((status & WORKFLOW_STATUS_TRACKED) == 0)
            FNTDoutput.error("No track information.");
        // This path builds overlays from the raw trackspot table, while the tracking listener
        // builds them from dfTrackspotsAll.
        oc = new OverlayCreator(dfTrackspotsRaw);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Creating overlays...", mainDialog, oc);
        oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, startUpOptions, mainDialog, this, pc, oc, doAll));
        oc.execute();
    }

    // 3)b linking
    public void runLinking(boolean createOverlays, boolean addOverlays, final boolean doAll) throws InterruptedException, Exception{
        if ((status & WORKFLOW_STATUS_LINKED) != 0)
            FNTDoutput.warning("Overriding previous linking data.");
        if ((status & WORKFLOW_STATUS_TRACKED) == 0)
            FNTDoutput.error("Cannot track: no trackspot present");
        if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0)
            FNTDoutput.error("Cannot track: no options present");

        // Linking consumes ft, the spots kept by tracking, not ftAll.
        lp = new LinkProcessor(ft, options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Linking tracks...", mainDialog, lp);
        lp.addPropertyChangeListener(new LPPropertyChangeListener(createOverlays, addOverlays, mainDialog, this, pc, lp, doAll));
        lp.execute();
    }

    // 3)c evaluation
    public void runEvaluation(final boolean doAll) throws InterruptedException, IOException{
        if ((status & WORKFLOW_STATUS_LINKED) == 0)
            FNTDoutput.error("No track data present, cannot evaluate.");
        if ((status & WORKFLOW_STATUS_EVALUATED) != 0)
            FNTDoutput.warning("Overriding previous tracking data.");
        
        // The evaluator needs the current trackspots and the processed, background and net images,
        // so every earlier step must have filled them.
        te = new TrackEvaluator(ft, options, pimg, bimg, nimg);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Evaluating tracks...", mainDialog, te);
        te.addPropertyChangeListener(new TEPropertyChangeListener(mainDialog, this, pc, te, doAll));
        te.execute();
    }
    
    //File Output
    public void runSaveResults(final boolean exitAfter){
        // The sample ID is the default name and .fntd the extension.
        SaveDialog sd = new SaveDialog("Save results file", getSampleID(), ".fntd");
        // Dialog was cancelled
        if (sd.getFileName() == null)
            return;
        // A null file name means the user cancelled; otherwise directory and name are joined into
        // an absolute path for the writer.
        String fullPath = Paths.get(sd.getDirectory(), sd.getFileName()).toAbsolutePath().toString();
        FNTDoutput.message("Saving options to: " + fullPath, 0);
        
        // The writer is given the whole workflow and reads the results to save from it.
        rw = new FNTDresultsWriter(this, fullPath);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Saving results...", mainDialog, rw);
        // With exitAfter true, the listener closes the dialog once the file is written.
        rw.addPropertyChangeListener(new RWPropertyChangeListener(exitAfter, mainDialog, this, pc, rw, false));
        rw.execute();
    }
    
    public FNTDtrackSpots getTrackspots(){
        return ft;
    }
    
    public FNTDtrackSpots getTrackspotsAll(){
        return ftAll;
    }
    
    //*********************************************
    //Inner classes, for better seperation of code
    //*********************************************
    class IPPPropertyChangeListener extends WorkflowProperyChangeListener{
        /**
         * On completion, stores the processed image and starts background subtraction on it. In
         * GUI mode this always continues to background subtraction, even without doAll; with no
         * dialog and no doAll the chain stops here.
         */
        public IPPPropertyChangeListener(final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
        }

        @Override
        public void doneAction(){
            // The flag is set before the next step starts, so later status checks see it.
            pimg = ipp.getProcessedImage();
            status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
            if (mainDialog != null || doAll){
                try{
                    runSubtractBackground(pimg, doAll);
                }catch(InterruptedException ex){
                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            } 
         }
    }
    
    /**
     * On completion, stores the net and background images and refreshes the dialog views. In batch
     * mode it then starts tracking.
     */
    class BSPropertyChangeListener extends WorkflowProperyChangeListener{
        public BSPropertyChangeListener(final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
        }
        
        @Override
        public void doneAction(){
            // getProcessedImage here returns the net image, the input that tracking reads.
            nimg = bs.getProcessedImage();
            bimg = bs.getBackgroundImage();

            status |= WORKFLOW_STATUS_NET_IMAGE_PRESENT;
            status |= WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT;
            
            // Creating the maximum-intensity display and ticking the net-image checkbox keep the
            // dialog in step with the new images.
            if (mainDialog != null){
                //Update GUI
                mainDialog.updateStatus();
                mainDialog.displayOriginalImage(true, false, false);
                mainDialog.displayBackgroundImage(true, false, false);
                mainDialog.displayNetImage(true, false, false);
                //Create max int img + display
                mainDialog.displayMaxIntImage(true, false, false);
                //Make net img checkbox in window is checked.
                if (!mainDialog.displayPane.netImageCheckBox.isSelected())
                    mainDialog.displayPane.netImageCheckBox.doClick();
            }
            if (doAll){
                try{
                    // Overlays are created and added only if a dialog exists, since they are drawn
                    // into its image windows.
                    wf.runTracking(wd != null, wd != null, doAll);
                }catch(Exception ex){
                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * On completion, stores the spot sets and restored image, builds the all-spots table and,
     * depending on mode, updates the dialog, builds overlays, or moves on to linking.
     */
    class TPPropertyChangeListener extends WorkflowProperyChangeListener{
        final boolean createOverlays;
        final boolean addOverlays;

        public TPPropertyChangeListener(final boolean createOverlays, final boolean addOverlays, final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
            this.createOverlays = createOverlays;
            this.addOverlays = addOverlays;
        }
        @Override
        public void doneAction(){
            ft = tp.getTrackspots();
            ftAll = tp.getAllTrackspots();
            rimg = tp.getRestoredImage();

            try {
                // The null arguments are passed in place of images, so the spots are tabulated
                // without image data at this stage.
                dfTrackspotsAll = new TrackspotResults(ftAll,options, null, null, null);
            } catch (InterruptedException ex) {
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Set even if building the table was interrupted, in which case dfTrackspotsAll keeps
            // its previous value.
            status |= WORKFLOW_STATUS_TRACKED;

            if (mainDialog != null){
                fillResultsTables();
                mainDialog.updateStatus();
            }
            
            // Interactive runs only: the maximum-intensity image is rebuilt from the new rimg,
            // then the net, restored and max-int views are ticked on. Each checkbox is clicked
            // only if unticked, because doClick toggles it.
            if (mainDialog != null && !doAll){
                createMaximumIntensityImage();

                if (!mainDialog.displayPane.netImageCheckBox.isSelected())
                    mainDialog.displayPane.netImageCheckBox.doClick();
                if (!mainDialog.displayPane.restoredImageCheckBox.isSelected())
                    mainDialog.displayPane.restoredImageCheckBox.doClick();
                if (!mainDialog.displayPane.maxIntImgCheckBox.isSelected())
                    mainDialog.displayPane.maxIntImgCheckBox.doClick();
            }
            
            // Interactive overlays show every found spot (dfTrackspotsAll). Start options are 0,
            // so the dialog's later processStartOptions call adds no extra views.
            if (createOverlays && !doAll){
                oc = new OverlayCreator(dfTrackspotsAll);
                pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog, oc);
                oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, 0, mainDialog, wf, pc, oc, doAll));
                oc.execute();
            } 
            // In batch mode linking follows directly and overlays are not built from this step's
            // table.
            if (doAll){
                try{
                    runLinking(createOverlays, addOverlays, doAll);
                }catch (InterruptedException | IOException ex){
                     Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }catch (Exception ex){
                     Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * On completion, stores the overlays and applies them to every open image display, then either
     * continues the batch chain or processes the dialog's start options.
     */
    class OCPropertyChangeListener extends WorkflowProperyChangeListener{
        final boolean addOverlays;
        final int startUpOptions;

        public OCPropertyChangeListener(final boolean addOverlays, final int startUpOptions, final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
            this.addOverlays = addOverlays;
            this.startUpOptions = startUpOptions;
        }
        @Override
        public void doneAction(){
            // Each display receives the same Overlays object together with the current trackspot
            // and invalid-track checkbox states; displays that are not open are skipped.
            overlays = oc.getOverlays();    
            if (addOverlays){
                //Add overlays to gui images
                if (mainDialog.imgDisplay != null)
                    mainDialog.imgDisplay.setOverlays(overlays, mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),
                                                                mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
                if (mainDialog.pimgDisplay != null)
                    mainDialog.pimgDisplay.setOverlays(overlays, mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),
                                                                mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
                if (mainDialog.bimgDisplay != null)
                    mainDialog.bimgDisplay.setOverlays(overlays, mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),
                                                                mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
                if (mainDialog.nimgDisplay != null)
                    mainDialog.nimgDisplay.setOverlays(overlays, mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),
                                                                mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
                if (mainDialog.rimgDisplay != null)
                    mainDialog.rimgDisplay.setOverlays(overlays, mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),
                                                                mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
                if (mainDialog.maxIntImgDisplay != null)
                    mainDialog.maxIntImgDisplay.setOverlays(overlays, mainDialog.displayPane.showTrackspotsCheckBox.isSelected(),
                                                                      mainDialog.displayPane.showInvalidTracksCheckBox.isSelected());
                
                // Overlay display is switched on only when it is off, because doClick toggles the
                // box.
                if (!mainDialog.displayPane.showOverlayCheckBox.isSelected())
                    mainDialog.displayPane.showOverlayCheckBox.doClick();
                
                // Before linking there are no tracks to show, so trackspots and invalid tracks are
                // switched on to make the spots visible.
                if ((status & WORKFLOW_STATUS_LINKED) == 0 && ! mainDialog.displayPane.showTrackspotsCheckBox.isSelected()) 
                    mainDialog.displayPane.showTrackspotsCheckBox.doClick();
                if ((status & WORKFLOW_STATUS_LINKED) == 0 && ! mainDialog.displayPane.showInvalidTracksCheckBox.isSelected()) 
                    mainDialog.displayPane.showInvalidTracksCheckBox.doClick();
            }
            // Do NOT overide start options
            if (doAll){
                // The start options are processed only after the overlays exist, so any view they
                // open already has overlays; that branch uses mainDialog, so it requires a dialog.
                try{
                    runEvaluation(doAll); //Enough information present, that this call will not open a dialog
                }catch (InterruptedException | IOException ex){
                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else mainDialog.processStartOptions(startUpOptions); //Process options AFTER overlays have been added(!)
        }
    }

    /**
     * On completion, stores the linked tracks, rebuilds the result tables when a dialog exists,
     * sets the linked flag, builds overlays if asked, and in batch mode starts evaluation.
     */
    class LPPropertyChangeListener extends WorkflowProperyChangeListener{
        final boolean createOverlays;
        final boolean addOverlays;
        
        public LPPropertyChangeListener(final boolean createOverlays, final boolean addOverlays, final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
            this.createOverlays = createOverlays;
            this.addOverlays = addOverlays;
        }
        
        @Override
        public void doneAction(){
            // ft now holds linked tracks, which the evaluation step reads.
            ft = lp.getResultingTracks();
            if (mainDialog != null){
                try{
                    // Tables are rebuilt only with a dialog; in headless runs dfTrackspotsRaw and
                    // dfTracks wait for the evaluator's output.
                    dfTrackspotsRaw = new TrackspotResults(ft, options, null, null, null);
                    // The track table is built from a second TrackspotResults derived from the raw
                    // table with the flag true.
                    dfTracks = new TrackResults(new TrackspotResults(dfTrackspotsRaw,true),options);
                    fillResultsTables();
                    mainDialog.updateStatus();
                }catch (InterruptedException ex){
                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            status |= WORKFLOW_STATUS_LINKED;

            if (mainDialog != null && !doAll && !mainDialog.displayPane.netImageCheckBox.isSelected())
                mainDialog.displayPane.netImageCheckBox.doClick();

            // Overlays use the fresh raw table. The overlay listener gets doAll false, so
            // evaluation is started only once, from this listener.
            if (createOverlays){
                oc = new OverlayCreator(dfTrackspotsRaw);
                pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog, oc);
                oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, 0, mainDialog, wf, pc, oc, false)); // the linking starts the evaluation itself
                oc.execute();
            }
            if (doAll){
                try{
                    runEvaluation(doAll); //Enough information present, that this call will not open a dialog
                }catch (InterruptedException | IOException ex){
                Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    class TEPropertyChangeListener extends WorkflowProperyChangeListener{
        public TEPropertyChangeListener(final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
        }
        
        @Override
        public void doneAction(){
            // The evaluator's three tables replace whatever tracking or linking had stored.
            status |= WORKFLOW_STATUS_EVALUATED;
            dfTrackspotsRaw = te.getdfTrackspotsRaw();
            dfTrackspots = te.getdfTrackspots();
            dfTracks = te.getdfTracks();
            
            // The correction parameters come only from here or from a loaded file, and are later
            // saved with the results.
            parametersFOVcorr = te.getParametersFOVcorr();
            parametersSensCorr = te.getParametersSensCorr();
            
            // With no dialog, this is the end of the batch chain, so setting currentActionfinished
            // lets a headless caller see that all steps are done.
            if (mainDialog != null){
                fillResultsTables();
                mainDialog.updateStatus();
                mainDialog.displayPane.trackResultsCheckBox.doClick();
            } else
                currentActionfinished = true;
        }
    }
    
    /**
     * Rebuilds the whole workflow state from the results reader, then opens the dialog if asked.
     */
    public class RRPropertyChangeListener extends WorkflowProperyChangeListener{
        boolean startGUI;
        int startUpOptions;
        public RRPropertyChangeListener(final boolean startGUI, final boolean fromImageJ, final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
            this.startGUI = startGUI;
            // Start options begin from the ImageJ or no-option base and gain a bit for each part
            // found in the file.
            startUpOptions = fromImageJ ? WorkflowDialog.START_FROM_IMAGEJ : WorkflowDialog.START_NO_OPTIONS;
        }
        @Override
        public void doneAction(){
            // Status is rebuilt from scratch, so flags from earlier work on this object are
            // dropped.
            status = WORKFLOW_STATUS_EMPTY;
            sampleID = rr.getSampleID();
            
            // Image status 0 stores the image as the original, and 1 stores it as the net image
            // while selecting the processed-image view; any other value loads no image.
            switch (rr.getImageStatus()){
                case 0:
                    img = rr.getImage();
                    status |= WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
                    startUpOptions |= WorkflowDialog.START_SHOW_ORIGINAL_IMAGE;
                    break;
                case 1:
                    nimg = rr.getImage();
                    status |= WORKFLOW_STATUS_NET_IMAGE_PRESENT;
                    startUpOptions |= WorkflowDialog.START_SHOW_PROCESSED_IMAGE;
                    break;
                default:
                    break;
            }
            // Options may be absent from the file; then the options flag stays unset.
            options = rr.getOptions();
            if (options != null)
                status |= WORKFLOW_STATUS_OPTIONS_PRESENT;
            // The all-spots set is read only when trackspots exist, and only then is the tracked
            // flag set.
            ft = rr.getTrackspots();
            if (ft != null){
                status |= WORKFLOW_STATUS_TRACKED;
                startUpOptions |= WorkflowDialog.START_SHOW_TRACKS;
                ftAll = rr.getTrackspotsAll();
            }
            // All four tables are copied even if some are null; only the three checked below
            // decide the evaluated flag.
            dfTrackspotsAll = rr.getTrackspotsResultsAll();
            dfTrackspotsRaw = rr.getTrackspotsResultsRaw();
            dfTrackspots = rr.getTrackspotsResults();
            dfTracks = rr.getTracksResults();
            
            parametersFOVcorr = rr.getParametersFOVcorr();
            parametersSensCorr = rr.getParametersSensCorr();
            
            // Example: a file with trackspots and all three tables gets linked and evaluated; the
            // same tables without trackspots get only evaluated.
            if (dfTrackspotsRaw != null && dfTrackspots != null && dfTracks != null){
                // without trackspots (saved from the open-from-files start) neither tracked nor linked
                status |= (ft != null ? WORKFLOW_STATUS_LINKED : 0) | WORKFLOW_STATUS_EVALUATED;
                startUpOptions |= (WorkflowDialog.START_SHOW_TRACK_RESULTS | WorkflowDialog.START_SHOW_TRACKS);
            }
            // Runs on the listener callback after loading, so the dialog opens only once the data
            // is in place.
            if (startGUI)
                try {
                    startWithGUI(startUpOptions);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
    }
    
    /**
     * Closes the dialog after saving when exitAfter was requested; otherwise it leaves the dialog
     * open.
     */
    public class RWPropertyChangeListener extends WorkflowProperyChangeListener{
        boolean exitAfter;
        boolean fromImageJ;
        public RWPropertyChangeListener(final boolean exitAfter, final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc, final FNTDswingWorker sw, final boolean doAll){
            super(wd, wf, pc, sw, doAll);
            this.exitAfter = exitAfter;
            this.fromImageJ = fromImageJ;
        }
        @Override
        public void doneAction(){
            // Uses the dialog handed to the listener, so exitAfter requires a dialog.
            if (exitAfter)
                wd.dispose();
        }    
    }
    
    /**
     * Becomes true only when evaluation finishes without a dialog, and is reset to false by
     * startWithoutGUI and doAllWithGUI.
     */
    public boolean curActionIsFinished(){
        return currentActionfinished;
    }
    
    /**
     * Null until an evaluation finishes or a results file supplies the parameters.
     */
    public double[][] getParametersFOVcorr(){
        return parametersFOVcorr;
    }
    
    public double[][] getParametersSensCorr(){
        return parametersSensCorr;
    }

}
