/*
 * Base class for what GameCanvas shows. It receives key and tick callbacks and paints itself,
 * while repaint, size and visibility come from the canvas that UiWindowManager provides.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    /**
     * Tick period in milliseconds, read only when the screen is passed to GameCanvas.setScreen. A
     * value of 0 or less means no ticks.
     */
    public int interval;

    public void onKeyPressed(int keyCode) {

    }

    public void onKeyRepeated(int keyCode) {

    }

    public abstract void paint(Graphics g);

    public final void repaint() {
        UiWindowManager.getLeasedCanvas().repaint();
    }

    public final int getWidth() {
        return UiWindowManager.getLeasedCanvas().getWidth();
    }

    public final int getHeight() {
        return UiWindowManager.getLeasedCanvas().getHeight();
    }

    public void onTick() {

    }

    public final boolean isShown() {
        return UiWindowManager.getLeasedCanvas().isShown();
    }
}
