/*
 * Lets the user flip the validity of the spots of one track ID, then rebuilds the results the way
 * linking does. The trackspot table is rebuilt from the spots. The track table is rebuilt from the
 * valid spots only. The results tables are refreshed, the track results window is redrawn if its
 * box is ticked, and overlay creation runs again.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots.Trackspot;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

// Flips the validity of a track's spots, then refreshes the results and the overlays
public class TracksEditDialog extends JDialog {

    final FNTDworkflow wf;
    JTextField trackField = new JTextField(6);
    JButton toggleButton = new JButton("Toggle valid");

    public TracksEditDialog(final FNTDworkflow wf) {
        super(wf.mainDialog, "Edit tracks");
        this.wf = wf;
        setLayout(new FlowLayout());
        add(new JLabel("Track ID"));
        add(trackField);
        add(toggleButton);
        // Text that is not an integer is logged as an error and changes nothing.
        toggleButton.addActionListener(e -> {
            try {
                toggleValid(Integer.parseInt(trackField.getText().trim()));
            } catch (NumberFormatException | InterruptedException ex) {
                FNTDoutput.error("Cannot toggle track " + trackField.getText() + ": " + ex);
            }
        });
        pack();
        setLocationRelativeTo(wf.mainDialog);
    }

    void toggleValid(int track) throws InterruptedException {
        // Each spot is flipped on its own, so a track with some valid and some invalid spots stays
        // mixed with the roles swapped. An ID that matches no spot flips nothing, but the results
        // are still rebuilt.
        for (Trackspot s : wf.getTrackspots().spots)
            if (s.track == track)
                s.valid = !s.valid;
        // as the linking does
        wf.dfTrackspotsRaw = new TrackspotResults(wf.ft, wf.options, null, null, null);
        // Tracks are built from valid spots only, so a track whose spots all turned invalid drops
        // out of the track table, and one turned valid comes back.
        wf.dfTracks = new TrackResults(new TrackspotResults(wf.dfTrackspotsRaw, true), wf.options);
        wf.fillResultsTables();
        // The track results window is redrawn only when its check box shows it is open.
        if (wf.mainDialog.displayPane.trackResultsCheckBox.isSelected())
            wf.mainDialog.displayTrackResults(true);
        wf.runOverlayCreation(true, 0, false);
    }
}
