/*
 * Stand-in for the Nokia UI API's FullCanvas, which the device supplies: a Canvas that covers the
 * whole screen. Only what BaseCanvas needs.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
