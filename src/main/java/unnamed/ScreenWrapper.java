package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ScreenWrapper extends Screen {
    public final Displayable displayable;

    public ScreenWrapper(Displayable d) {
        this.displayable = d;
    }

    public void paint(Graphics g) {
        // never painted: the wrapped Displayable is shown by UiWindowManager instead of the canvas
    }
}
