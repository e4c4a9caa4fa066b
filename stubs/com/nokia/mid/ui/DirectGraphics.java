/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. Only what SpriteDrawer calls:
 * drawing a whole image flipped or rotated. The drawing itself is done by DirectUtils on MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Draws the whole image at (x, y) with the anchor, turned by the manipulation (8192 flip horizontal, 16384 flip vertical, 180 rotate). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
