/*
 * Abstract base for screen controllers: subclasses fill the screen field in prepareScreen, which
 * getScreen runs on every call, and react to commands in onCommand. When a session ends, the
 * controller shows its screen again. Response and status callbacks do nothing unless a subclass
 * overrides them.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public abstract class Controller  implements SessionListener, Callback{
    public MainController game;
    public SessionListener parent;
    public int state;
    public Screen screen;
    public Command okCommand;
    public Command cancelCommand;

    public Controller( MainController game, SessionListener listener) {
        try {
            this.state = 0;
            this.game = game;
            this.parent = listener;
        } catch (Exception e) {
            DebugLog.log(e.toString());
        }
    }

    public void handle(int id, String text, Response response, Object object) throws Exception {

    }

    public void onStatus(String text, int currentPos, int maxLen, boolean maxLenUnknown) {

    }

    public void onSessionEnd(){
        UiWindowManager.show(getScreen());
    }

    public abstract void onCommand(Command command, Item item, ItemList list);

    /**
     * Rebuilds the screen on each call, so prepareScreen must assign screen or a stale or null
     * value is returned.
     */
    public final Screen getScreen() {
        prepareScreen();
        return this.screen;
    }

    public Command[] getCommands(Item item,ItemList list){
        return null;
    }

    /**
     * The error alert gets parent as its listener.
     */
    public final void showError() { Prompt.showAlert(LocalizedStrings.getString(9), AlertType.ERROR, this.parent); }

    public abstract void prepareScreen();

    public final void onResult(String text, int id, Response response, Object data) {
    }

}
