package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public int interval;

    public void onKeyPressed(int keyCode) {

    }

    public void onKeyRepeated(int keyCode) {

    }

    public abstract void paint(Graphics g);

    public final void repaint2() {
        UiWindowManager.getLeasedCanvas().repaint();
    }

    public final int getWidth4() {
        return UiWindowManager.getLeasedCanvas().getWidth();
    }

    public final int getHeight4() {
        return UiWindowManager.getLeasedCanvas().getHeight();
    }

    public void onTick() {

    }

    public final boolean isShown2() {
        return UiWindowManager.getLeasedCanvas().isShown();
    }
}
