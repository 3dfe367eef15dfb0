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
        Display2.getLeasedCanvas().repaint();
    }

    public final int getWidth4() {
        return Display2.getLeasedCanvas().getWidth();
    }

    public final int getHeight4() {
        return Display2.getLeasedCanvas().getHeight();
    }

    public void onTick() {

    }

    public final boolean isShown2() {
        return Display2.getLeasedCanvas().isShown();
    }
}
