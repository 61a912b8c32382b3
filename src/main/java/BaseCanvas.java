/*
 * Static drawing helpers for the game's canvas. setClip wraps Graphics.setClip, and drawImage2
 * uses Nokia's DirectGraphics to draw an image anchored at its top-left, optionally mirrored
 * horizontally.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends FullCanvas
{
    static void setClip(Graphics gr, int x, int y, int w, int h)
    {
        gr.setClip(x, y, w, h);
    }

    public static void drawImage2(Graphics gr, Image what, int x, int y, boolean flipH)
    {
        DirectGraphics dc = DirectUtils.getDirectGraphics(gr);
        int v = 0;

        // horizontal flip
        if (flipH)
            v = DirectGraphics.FLIP_HORIZONTAL;

        dc.drawImage(what, x, y, Graphics.TOP | Graphics.LEFT, v);
    }
}
