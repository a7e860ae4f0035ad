// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws images turned and mirrored, through MIDP 2.0's Graphics.drawRegion.
 */
public final class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_270 = 270;

    /**
     * MIDP transforms indexed by rotate 270 (4), then left-right (1) and top-bottom (2) mirror.
     * The mirrors apply after the turn, in the turned image's axes: a 270 degree turn
     * counter-clockwise is TRANS_ROT90, and mirroring it left-right gives TRANS_MIRROR_ROT270.
     */
    private static final int[] TRANSFORMS = {
        0, 2, 1, 3, 5, 4, 7, 6
    };

    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        // Only a turn of exactly 270 is read here; the ROTATE_90 and ROTATE_180 that Nokia's
        // DirectGraphics also takes draw unturned in this stub.
        int index = ((manipulation & 0xfff) == ROTATE_270 ? 4 : 0)
            | ((manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0)
            | ((manipulation & FLIP_VERTICAL) != 0 ? 2 : 0);
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[index], x, y, anchor);
    }
}
