package fntd;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

// A stack with known tracks: Gaussian spots moving along straight lines through the slices, on a sloping
// background, dimmer away from the centre and with depth (what the FOV and sensitivity corrections undo)
public class SyntheticStack {

    static final int SIZE = 96, SLICES = 8;
    // x, y at slice 1, shift in x per slice, first and last slice; the last two are too short to be valid
    static final int[][] TRACKS = {{20, 20, 1, 1, 8}, {48, 20, 0, 1, 8}, {75, 22, -1, 1, 8}, {20, 48, 1, 1, 8},
                                   {48, 48, 0, 1, 8}, {76, 50, -1, 1, 8}, {30, 78, 0, 1, 2}, {66, 76, 0, 4, 5}};

    public static ImagePlus create() {
        ImageStack stack = new ImageStack(SIZE, SIZE);
        for (int z = 1; z <= SLICES; z++) {
            ShortProcessor ip = new ShortProcessor(SIZE, SIZE);
            for (int y = 0; y < SIZE; y++)
                for (int x = 0; x < SIZE; x++) {
                    // The background rises 0.3 per pixel in x, from 20 at x = 0 to 48.5 at x = 95.
                    double v = 20 + 0.3 * x;
                    for (int[] t : TRACKS)
                        if (z >= t[3] && z <= t[4]) {
                            double dx = x - t[0] - t[2] * (z - 1), dy = y - t[1];
                            // r2 uses the track's starting point. For (48,48) it is 0, giving full
                            // brightness. For (20,20) it is 1568, a factor of about 0.74.
                            double r2 = Math.pow(t[0] - SIZE / 2.0, 2) + Math.pow(t[1] - SIZE / 2.0, 2);
                            // Depth dims the spot by 4% per slice, to 0.72 at slice 8. The divisor
                            // 4.5 is 2 sigma² for a sigma of 1.5 pixels.
                            v += 200 * (1 - r2 / 6000) * (1 - 0.04 * (z - 1)) * Math.exp(-(dx * dx + dy * dy) / 4.5);
                        }
                    // The peak of about 250 fits well within 16 bits.
                    ip.set(x, y, (int) Math.round(v));
                }
            stack.addSlice(ip);
        }
        return new ImagePlus("synthetic", stack);
    }
}
