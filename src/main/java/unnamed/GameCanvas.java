/*
 * Full-screen canvas that passes painting, key presses and key repeats to the current Screen, and
 * drives that screen's periodic onTick from a java.util.Timer. setScreen is the switch point: it
 * cancels the old timer before installing the new screen, so only the current screen is ticked.
 * After each screen paint, the debug overlay is drawn on top in untranslated canvas coordinates.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public Screen screen;
    public Timer timer;
    private boolean painting;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        if(this.screen == null || painting) {
            return;
        }

        try {
            this.screen.paint(g);
            int translateX = 0;
            int translateY = 0;

            if(g.getTranslateX() != 0) {
                translateX = -g.getTranslateX();
            }

            if(g.getTranslateY() != 0) {
                translateY = -g.getTranslateY();
            }

            // Translating by the negated current offset moves the origin back to the canvas
            // corner. For example, an offset left at (5, -10) gets translate(-5, 10), so the
            // overlay is placed relative to the whole canvas.
            g.translate(translateX, translateY);
            DebugLog.drawOverlay(g, this.getWidth(),this.getHeight());

        } catch (Throwable e) {
            DebugLog.logException("UILC: paint", e);
        } finally {
            painting = false;
        }
    }

    public final void sizeChanged(int width, int height) {
    }

    public final void keyPressed(int code) {
        if (this.screen != null) {
            this.screen.onKeyPressed(code);
        }
    }

    public final void keyRepeated(int code) {
        if (this.screen != null) {
            this.screen.onKeyRepeated(code);
        }
    }
    public final void setScreen(Screen screen) {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.screen = screen;
        // A screen with interval 0 or less gets no timer. Otherwise interval is used in
        // milliseconds as both the first delay and the period, and onTick runs on the timer's own
        // thread, not the UI event thread.
        if (this.screen != null && this.screen.interval > 0) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                public final void run() {
                    screen.onTick();
                }
            }, (long) this.screen.interval, (long) this.screen.interval);
        }
    }
}
