/*
 * MIDlet entry point that keeps one GameCore in a static field. The first startApp creates it and
 * starts its thread, each later startApp calls showNotify, and pauseApp calls hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IncaQ extends MIDlet
{
    protected static GameCore game;

    public void destroyApp(boolean unconditional)
    {
        this.notifyDestroyed();
    }

    protected void pauseApp()
    {
        IncaQ.game.hideNotify();
    }

    protected void startApp()
    {
        if (IncaQ.game != null)
        {
            IncaQ.game.showNotify();
            return;
        }

        Display display = Display.getDisplay(this);
        IncaQ.game = new GameCore(display, this);
        IncaQ.game.startThread();
        return;
    }
}
