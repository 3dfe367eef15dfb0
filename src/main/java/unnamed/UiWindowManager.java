/*
 * Routes a Screen to the MIDlet's Display: ordinary screens are drawn on one shared GameCanvas,
 * while a ScreenWrapper shows its own Displayable. setMidlet must run before show gets a non-null
 * screen, because show uses the static display it sets.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class UiWindowManager {
    private static MIDlet midlet;
    private static Display display;
    private static GameCanvas canvas;
    private static Screen current;

    public static final void setMidlet(MIDlet m) {
        midlet = m;
        display = Display.getDisplay(m);
        getLeasedCanvas();
    }

    /**
     * Creates the one canvas on first call and returns the same instance afterwards.
     */
    public static final GameCanvas getLeasedCanvas() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        return canvas;
    }

    public static final int getCanvasWidth() {
        return getLeasedCanvas().getWidth();
    }

    public static final Screen getCurrentScreen() {
        return current;
    }

    public static final synchronized void show(Screen s) {
        // A null screen clears the canvas's screen but leaves the Display unchanged.
        if (s == null) {
            if (canvas != null) {
                canvas.setScreen(null);
            }
            current = null;
            return;
        }
        if (s instanceof ScreenWrapper) {
            getLeasedCanvas().setScreen(null);
            current = s;
            display.setCurrent(((ScreenWrapper) s).displayable);
            return;
        }
        GameCanvas c = getLeasedCanvas();
        c.setScreen(s);
        current = s;
        // Switches the Display only when the canvas is not already current, then repaints so the
        // new screen gets drawn.
        if (display.getCurrent() != c) {
            display.setCurrent(c);
        }
        c.repaint();
    }
}
