/*
 * Full-screen Nokia canvas that hands painting, show/hide and key events to static Main methods,
 * exposing its latest instance through a static field.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCanvas
{
    public static MainCanvas instance;

    public MainCanvas ()
    {
        instance = this;
    }

    public void paint (Graphics g)
    {
        Main.syncFrame (g, getWidth (), getHeight ());
    }
    
    public void showNotify ()
    {
        Main.onShow ();
    }

    public void hideNotify ()
    {
        Main.pause ();
    }
    
    public void keyPressed (int code)
    {
        Main.pressKey (code);
    }
    
    public void keyReleased (int code)
    {
        Main.keyReleased (code);
    }
    
    public void repaintNow ()
    {
        repaint ();
        // Blocks until the queued paint has finished, so the frame is drawn before this method
        // returns.
        serviceRepaints ();
    }
}
