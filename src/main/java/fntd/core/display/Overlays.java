package fntd.core.display;

import ij.gui.Overlay;

import java.util.HashMap;

// The tracking overlays, by DisplayPane's key: TrackspotsValid, TrackspotsInvalid, TracksValid, TracksInvalid
public class Overlays extends HashMap<String, Overlay> {
}
