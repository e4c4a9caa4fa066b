/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. Only what SpriteDrawer calls:
 * getDirectGraphics, whose drawImage turns each manipulation flag into the matching MIDP 2.0 drawRegion transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics
    {
        private final Graphics g;

        Direct(Graphics g)
        {
            this.g = g;
        }

        public void drawImage(Image image, int x, int y, int anchor, int manipulation)
        {
            int transform;
            switch (manipulation)
            {
                case 8192 : // FLIP_HORIZONTAL
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case 16384 : // FLIP_VERTICAL
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 180 : // ROTATE_180
                    transform = Sprite.TRANS_ROT180;
                    break;
                default :
                    transform = Sprite.TRANS_NONE;
                    break;
            }
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }
}
