// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
    private DirectUtils()
    {
    }

    /**
     * Returns the DirectGraphics that draws through the given Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
