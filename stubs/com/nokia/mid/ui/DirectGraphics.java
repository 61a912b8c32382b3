/*
 * Stand-in for the Nokia UI API's DirectGraphics, which the device supplies. Only the call that
 * BaseCanvas makes: drawImage with a manipulation, where 8192 mirrors the image left to right.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
