/*
 * Base class for list entries. Each item links to its owner list and to neighbouring items through
 * previous and next, carries layout and state flags, and leaves sizing, focus handling and
 * painting to subclasses. The non-abstract hooks return null or false, or do nothing, so a
 * subclass only overrides what it supports.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Item {
    public short code;
    public String label;
    public boolean visible;
    public boolean enabled;
    public short style;
    public boolean active;
    public boolean endsRow;
    public boolean hidden;
    public int spacing;
    public boolean wrapped;
    public boolean scrollable;
    public ItemList owner;
    public Item previous;
    public Item next;
    public int posX;
    public int posY;
    public boolean overlay;
    public boolean dirty;
    public String[] options;
    public int priority;

    public Item() {
        this.priority = 0;
        this.visible = true;
        this.enabled = true;
        this.style = 0;
        this.active = true;
        this.endsRow = false;
        this.hidden = false;
        this.spacing = 1000;
        this.wrapped = false;
        this.scrollable = false;
        this.dirty = false;
        this.options = null;
    }

    public Command getDefaultCommand() {
        return null;
    }

    public boolean isKeyAccepted(int keyCode) {
       return false;
    }

    public boolean handleCommand(Command command) {
        return false;
    }

    /**
     * Items are focusable unless a subclass overrides this. The other query hooks default to
     * refusing keys, repeats and commands.
     */
    public boolean isFocusable() {
        return true;
    }

    public abstract void setFocused(boolean focused);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void paint(Graphics g, boolean focused);

    public Command[] getCommands(){
        return null;
    }

    public void onFocusGained(int keyCode) {

    }

    public void onFocusLost(int keyCode) {

    }

    public boolean isRepeatAccepted(int keyCode) {
        return false;
    }
}
