/*
 * Keeps a scrollable screen of Item objects in a doubly linked list, lays them out in rows, paints
 * them with a soft-key command strip, and turns key presses into selection moves, scrolling or
 * commands. Display order starts at headItem and follows each item's previous link toward
 * lastItem. Items from anchorItem to lastItem are pinned above the soft keys, while enabled items
 * are shifted by scrollOffset inside the viewTop..viewBottom band. Edits set needsLayout, and
 * layout() then recomputes positions lazily from paint and key handling; resetState() drops the
 * cached soft-key mapping, so rebuildCommands() rebuilds it from the selected item, the listener
 * and commandList. Theme colors, fonts, the standard commands built once by initialize(), and an
 * overlay chain painted over whichever list is painting are static and shared by every list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemList extends Screen implements Callback {
    /**
     * Cap on itemCount; append() drops items past it, and canFit and evictItems measure against
     * it.
     */
    public static final int LIMIT = 300;

    // Layout/scroll state
    public int itemCount;
    /**
     * First item in display order; paint, layout and key handling walk from here along previous
     * links.
     */
    public Item headItem;
    /**
     * Last item in display order, where plain appends are linked; its next link points back toward
     * headItem.
     */
    public Item lastItem;
    /**
     * First disabled item of style 1 that was appended; it and every item after it form the
     * bottom-pinned region, and enabled items appended later are linked just before it.
     */
    public Item anchorItem;
    /**
     * Item that is offered keys first and supplies item commands; setSelectedItem only stores
     * active items here.
     */
    public Item selectedItem;
    /**
     * Item queued by setCurrentItem for a clipped repaint; paint clears it after use.
     */
    public Item popupItem;
    /**
     * Receives the commands the selected item does not handle and contributes commands of its own
     * to the soft keys.
     */
    public Callback listener;
    /**
     * Side length in pixels of the scroll arrows, set to 9 by initialize().
     */
    public static int scrollBarWidth;
    /**
     * Pixels moved by one scroll step: the default font height, read once by initialize().
     */
    public static int lineHeight;
    /**
     * First enabled item appended; its posY becomes viewTop, and eviction starts from it.
     */
    public Item firstFocusable;

    /**
     * Set by every edit and by resetState(); layout() returns at once while it is false.
     */
    public boolean needsLayout;
    /**
     * Top and bottom of the scrolling band in screen pixels, computed by layout(); viewTop is -1
     * until the first layout.
     */
    public int viewTop;
    public int viewBottom;
    /**
     * Pixels by which enabled items are drawn above their laid-out posY.
     */
    public int scrollOffset;
    /**
     * True when the last scrolling item reaches below viewBottom; it makes paint draw the down
     * arrow.
     */
    public boolean hasMoreBelow;
    /**
     * Set by ensureScroll; a clipped paint cannot show a new scroll position, so paint clears this
     * flag and asks for a full repaint.
     */
    public boolean scrollPending;
    /**
     * When true, moving past either end of the list selects the first active item found from the
     * other end.
     */
    public boolean wrapAround;
    /**
     * When true, layout centers each row horizontally and the scrolling block vertically in any
     * spare height.
     */
    public boolean centerItems;

    // Command strip state
    private Command primaryCommand;
    /**
     * Shown on the right soft key unless the selected item has a default command of its own.
     */
    private Command defaultCommand;
    /**
     * Commands added through addCommand; rebuildCommands gathers them after item and listener
     * commands.
     */
    private Vector commandList;
    /**
     * Command list cached by the last full rebuildCommands(); null means the mapping must be
     * rebuilt, and options menu entries hold indexes into it.
     */
    private Vector currentCommands;
    /**
     * Soft-key slots filled by rebuildCommands(), read by paint and onKeyPressed.
     */
    private Command leftCommand;
    private Command middleCommand;
    private Command rightCommand;
    /**
     * Options menu built by onKeyPressed; onCommand sets it back to null.
     */
    private ItemList nestedList;
    /**
     * Priority for the next command this list creates; it starts at 1 and rises with each one.
     */
    private int nextCommandId;
    /**
     * Set once rebuildCommands has mapped the soft keys and cleared by resetState; paint takes its
     * clipped path only while this is set.
     */
    private boolean dirty;

    private boolean timeoutPending;
    /**
     * Deadline, in System.currentTimeMillis() terms, for sending timeoutCommand; 0 means no
     * timeout.
     */
    private long timeoutAt;

    /**
     * Overlay chain shared by every list, linked through previous from head to tail and painted
     * over the current list.
     */
    private static Item overlayHead = null;
    private static Item overlayTail = null;

    /**
     * Guards initialize() so that fonts and standard commands are built only once.
     */
    private static boolean initialized = false;
    private static int defaultBackgroundImageId = 0;
    private static int defaultTitleImageId = -1;
    private static String ellipsis = "...";
    /**
     * Set by setMarquee; makes truncateText keep a piece of the end of the text after the
     * ellipsis.
     */
    private static boolean showTail = false;

    /**
     * Image drawn centered behind the items; -1 draws none.
     */
    public int imageId = -1;

    // ---------------------------------------------------------------------
    // Standard commands & theme colors
    // ---------------------------------------------------------------------
    public static Command optionsCommand;
    /**
     * Standard commands built once by initialize() and shared by all lists; optionsCommand opens
     * the options menu, and selectCommand and backCommand drive that menu.
     */
    public static Command selectCommand;
    public static Command backCommand;
    public static Command exitCommand;
    public static Command okCommand;
    public static Command stopCommand;
    public static Command nextCommand;
    public static Command prevCommand;
    public static Command acceptCommand;
    public static Command startCommand;
    public static Command doneCommand;
    public static Command clearCommand;
    public static Command timeoutCommand;

    /**
     * Theme colors shared by every list and replaced together by setColors(); selectionColor fills
     * the body background and the outer part of the scroll arrows.
     */
    public static int backgroundColor = 0;
    public static int selectionColor = 0xFFFFFF;
    public static int borderColor = 0xFFFFFF;
    public static int titleColor = 0;
    public static int dividerColor = 14737632;       // 0xE0E0E0
    public static int shadowColor = 0;
    public static int scrollColor = 0xFFFFFF;
    public static int scrollTrackColor = 10855845;   // 0xA5A5A5
    public static int arrowColor = 0xFFFFFF;
    public static int scrollArrowColor = 3355443;    // 0x333333
    public static int tintColor = 128;
    public static int disabledColor = 14737632;      // 0xE0E0E0
    public static int darkColor = 2105599;           // 0x2020FF
    public static int scrollBarColor = 8421504;      // 0x808080
    public int foregroundColor = defaultColor;

    public static int defaultColor = 0;

    // ---------------------------------------------------------------------
    // Fonts
    // ---------------------------------------------------------------------
    public static Font fontLarge;
    /**
     * Fonts shared by every list; initialize() sets all of them to the device default when
     * defaultFont is still null, itemFont draws the side soft-key labels and softKeyFont the
     * middle one.
     */
    public static Font itemFont;
    public static Font fontPlain;
    public static Font softKeyFont;
    public static Font defaultFont;
    public static Font fontSmall;
    public static Font fontBold;
    public static Font fontHeader;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------
    public ItemList() {
        // Sets only the layout defaults; this constructor neither runs initialize() nor creates
        // commandList or a listener.
        needsLayout = true;
        viewTop = -1;
        scrollOffset = 0;
        itemCount = 0;
        wrapAround = false;
        centerItems = true;
    }

    public ItemList(Callback cb) {
        this(cb, defaultTitleImageId, defaultBackgroundImageId);
    }

    public ItemList(Callback cb, int imageIndex) {
        this(cb, imageIndex, defaultBackgroundImageId);
    }

    /**
     * Runs the shared initialize() once, then, when imageIndex is not -1, appends an image item so
     * it becomes the first item; backgroundImageId is drawn behind the items, and command
     * priorities start fresh for each list.
     */
    public ItemList(Callback cb, int imageIndex, int backgroundImageId) {
        needsLayout = true;
        viewTop = -1;
        scrollOffset = 0;
        itemCount = 0;
        wrapAround = false;
        centerItems = true;
        if (!initialized) {
            initialize();
        }
        listener = cb;
        imageId = backgroundImageId;
        if (imageIndex != -1) {
            append(FormItem.createImageItem(this, imageIndex, null, false));
        }
        commandList = new Vector();
        nextCommandId = 1;
    }

    // ---------------------------------------------------------------------
    // List editing
    // ---------------------------------------------------------------------

    public final void reset() {
        // Forgets every item and the background image; itemCount returns to 0, but scrollOffset
        // and the commands are kept.
        itemCount = 0;
        headItem = null;
        lastItem = null;
        selectedItem = null;
        anchorItem = null;
        firstFocusable = null;
        imageId = -1;
    }

    public final void clearImage() {
        imageId = -1;
    }

    /**
     * A null array is ignored; each element goes through append(), so elements beyond LIMIT are
     * dropped one by one.
     */
    public final void appendAll(Item[] items) {
        if (items == null) return;
        for (int i = 0; i < items.length; i++) {
            append(items[i]);
        }
    }

    /**
     * Links the item in display order: the first item starts the list, enabled items appended
     * while an anchor exists go just before the anchor so the bottom-pinned region stays last, and
     * every other item is linked after lastItem. The first active item appended becomes the
     * selection and resets the soft-key mapping, because the soft keys depend on the selected
     * item.
     */
    public final void append(Item item) {
        if (itemCount >= LIMIT) {
            DebugLog.log("UIFO.append: MAX items reached");
            return;
        }

        // Only the first disabled style-1 item becomes the anchor, and only the first enabled item
        // becomes firstFocusable; one item can't fill both roles.
        if (anchorItem == null && !item.enabled && item.style == 1) {
            anchorItem = item;
        } else if (firstFocusable == null && item.enabled) {
            firstFocusable = item;
        }

        if (lastItem == null) {
            lastItem = item;
            headItem = item;
        } else if (item.enabled && anchorItem != null) {
            Item nxt = anchorItem.next;
            // The anchor has nothing before it, so it is headItem, and the new item becomes the
            // head in front of it.
            if (nxt == null) {
                item.previous = headItem;
                headItem.next = item;
                headItem = item;
            } else {
                nxt.previous = item;
                item.next = nxt;
                item.previous = anchorItem;
                anchorItem.next = item;
            }
        } else {
            lastItem.previous = item;
            item.next = lastItem;
            lastItem = item;
        }

        itemCount++;
        // A wrapped item sets the inherited interval to its spacing; onTick then refreshes its
        // focus state on each tick.
        if (item.wrapped) super.interval = item.spacing;
        if (selectedItem == null && item.active) {
            selectedItem = item;
            resetState();
        }
        itemChanged(item);
    }

    /**
     * Walks row steps from headItem along previous links, so row 0 is headItem, and returns null
     * when the list is shorter. The replacement takes over the old item's links and its head,
     * last, anchor and firstFocusable roles where its enabled flag fits; the old item is returned
     * with its links unchanged, and itemCount stays the same.
     */
    public final Item replaceAt(int row, Item replacement) {
        int count = 0;
        Item cur = headItem;
        while (count != row && cur != null) {
            cur = cur.previous;
            count++;
        }
        if (cur == null) return null;

        Item old = cur;
        replacement.next = old.next;
        replacement.previous = old.previous;
        if (old.next != null) old.next.previous = replacement;
        if (old.previous != null) old.previous.next = replacement;
        if (old == headItem) headItem = replacement;
        if (old == lastItem) lastItem = replacement;
        if (old == anchorItem && !replacement.enabled) anchorItem = replacement;
        if (old == firstFocusable && replacement.enabled) firstFocusable = replacement;
        return old;
    }

    /**
     * Unlinks the item and hands its roles to its neighbours: headItem and the anchor move to the
     * item after it in display order, lastItem moves to the one before it, and the selection
     * prefers the item after it. firstFocusable moves on only if that following item is enabled.
     * The neighbour, or headItem when there is none, is then marked changed and queued for
     * repaint.
     */
    public final void remove(Item item) {
        Item nextHint = null;
        if (item.previous != null) {
            item.previous.next = item.next;
            nextHint = item.previous;
        }
        if (item.next != null) {
            item.next.previous = item.previous;
            nextHint = item.next;
        }

        if (anchorItem == item) anchorItem = item.previous;
        if (headItem == item) headItem = item.previous;
        if (firstFocusable == item) {
            if (item.previous != null && item.previous.enabled) {
                firstFocusable = item.previous;
            } else {
                firstFocusable = null;
            }
        }
        if (lastItem == item) lastItem = item.next;

        if (selectedItem == item) {
            if (item.previous != null) selectedItem = item.previous;
            else selectedItem = item.next;
        }

        item.previous = null;
        item.next = null;

        // An item with no neighbours leaves headItem null, so nothing is repainted here.
        if (nextHint == null) nextHint = headItem;
        if (nextHint != null) {
            itemChanged(nextHint);
            setCurrentItem(nextHint, false);
        }
    }

    // ---------------------------------------------------------------------
    // Paging (evicting old items)
    // ---------------------------------------------------------------------

    public final boolean canFit(int deltaItems) {
        // Example: with LIMIT 300 and itemCount 290, canFit(10) is true and canFit(11) is false.
        if (itemCount + deltaItems <= LIMIT) return true;
        return false;
    }

    /**
     * Drops items from the front of the scrolling region to make room for deltaItems more. need is
     * the overflow: itemCount 298 with deltaItems 5 gives need 3. After dropping need items, it
     * keeps dropping to the end of that row and then relinks through restoreAfterEvict; shift sums
     * the heights of the dropped rows so scrollOffset can shrink by the same amount.
     */
    public final void evictItems(int deltaItems) {
        // Without an enabled item there is nothing scrollable to drop.
        if (firstFocusable == null) return;

        int need = itemCount + deltaItems - LIMIT;

        Item cur = firstFocusable;
        int shift = 0;
        int heightAccum = 0;
        int walked;

        // Drop the requested number of items from the start of the scrollable region
        for (walked = 0; walked < need; walked++) {
            int h = cur.getHeight();
            // heightAccum tracks the tallest item of the row being dropped; a row-ending item
            // restarts it from its own height.
            if (h > heightAccum || cur.endsRow) heightAccum = h;

            // A hidden or row-ending item closes a row, so that row's height is added to shift.
            if (cur.hidden || cur.endsRow) {
                shift += heightAccum;
                heightAccum = 0;
            }

            cur = cur.previous;
            // The end of the list or a non-scrolling item stops the loop early; the for counter
            // has not yet counted the item just dropped, hence walked + 1.
            if (cur == null || !cur.enabled) {
                itemCount -= walked + 1;
                restoreAfterEvict(cur, shift);
                return;
            }
        }

        // Keep dropping until the current row ends
        while (!cur.hidden && !cur.endsRow) {
            // Stops at the first hidden or row-ending item; heights here are only gathered into
            // heightAccum.
            int h = cur.getHeight();
            if (h > heightAccum) heightAccum = h;
            cur = cur.previous;
            walked++;
            if (cur == null || !cur.enabled) {
                itemCount -= walked;
                restoreAfterEvict(cur, shift);
                return;
            }
        }

        // A hidden item closes the dropped row, so it is dropped too and the row height is added;
        // a row-ending item stays and becomes the new first item.
        if (cur.hidden) {
            shift += heightAccum;
            cur = cur.previous;
            walked++;
            if (cur == null || !cur.enabled) {
                itemCount -= walked;
                restoreAfterEvict(cur, shift);
                return;
            }
        }

        itemCount -= walked;
        restoreAfterEvict(cur, shift);
    }

    // Unlinks the evicted items before newFirst and moves the scroll offset up by their height
    private void restoreAfterEvict(Item newFirst, int removedHeight) {
        // When the scrolling region started the list, newFirst becomes headItem; otherwise the
        // item before the old first one is linked straight to newFirst, and a null newFirst ends
        // the list there. Example: scrollOffset 120 with removedHeight 80 leaves 40, while
        // removedHeight 120 or 150 resets it to 0.
        if (headItem == firstFocusable) {
            headItem = newFirst;
        }
        Item oldFirst = firstFocusable;
        if (oldFirst.next != null) oldFirst.next.previous = newFirst;
        if (newFirst != null) {
            newFirst.next = oldFirst.next;
        } else {
            lastItem = oldFirst.next;
        }
        firstFocusable = newFirst;

        if (removedHeight < scrollOffset) {
            scrollOffset -= removedHeight;
        } else {
            scrollOffset = 0;
        }
        itemChanged(headItem);
    }

    // ---------------------------------------------------------------------
    // Selection & navigation
    // ---------------------------------------------------------------------

    public final void setSelectedItem(Item item) {
        // Ignores null and non-active items; the soft keys are not remapped here.
        if (item == null || !item.active) return;
        selectedItem = item;
    }

    public final void ensureItemVisible(Item item) {
        // Only enabled items scroll, so other items are ignored; layout runs first so that posY is
        // current.
        if (item == null || !item.enabled) return;
        layout(getWidth(), getHeight());
        ensureScroll(item.posY, item.posY + item.getHeight());
    }

    /**
     * A delay of 0 cancels the timeout; any other value sets the inherited interval to 500 and a
     * deadline delayMillis from now, which onTick checks.
     */
    public final void setTimeout(int delayMillis) {
        if (delayMillis == 0) {
            timeoutAt = 0L;
        } else {
            super.interval = 500;
            timeoutAt = System.currentTimeMillis() + delayMillis;
        }
    }

    // ---------------------------------------------------------------------
    // Command strip API (addCommand / setDefaultCommand / addSecondaryCommand ...)
    // ---------------------------------------------------------------------

    public final Command addCommand(Command cmd) {
        // resetState makes the next paint or key press remap the soft keys, so the new command
        // shows up there.
        commandList.addElement(cmd);
        resetState();
        return cmd;
    }

    /**
     * The right soft key shows this command unless the selected item has a default of its own; in
     * that case this command is added to the options menu instead.
     */
    public final Command setDefaultCommand(Command cmd) {
        defaultCommand = cmd;
        resetState();
        return cmd;
    }

    /**
     * These factories only build a command with this list's next priority; none of them adds it to
     * commandList.
     */
    public final Command newCommand(String label) {
        return createCommand(label, Command.SCREEN);
    }

    /**
     * cmdIndex is a LocalizedStrings id, and the string found there is used as the label.
     */
    public final Command addStandardCommand(int cmdIndex) {
        return commandById(cmdIndex, Command.SCREEN);
    }

    public final Command addSecondaryCommand(String label) {
        return createCommand(label, Command.ITEM);
    }

    public final Command addSecondaryById(int cmdIndex) {
        return commandById(cmdIndex, Command.ITEM);
    }

    public final Command addHelpCommand(int cmdIndex) {
        return commandById(cmdIndex, Command.BACK);
    }

    /**
     * The middle soft key shows this command, but pressing it runs the first gathered command when
     * there is one.
     */
    public final void setPrimaryCommand(Command cmd) {
        primaryCommand = cmd;
        resetState();
    }

    // ---------------------------------------------------------------------
    // Screen hooks
    // ---------------------------------------------------------------------

    public final void paint(Graphics gr) {
        // Takes one of two paths. The clipped path repaints only popupItem; it runs when an item
        // is queued, the clip is smaller than the screen, layout is current and the soft keys are
        // mapped. Otherwise the whole body, the items, the soft-key labels, the scroll arrows and
        // the overlays are redrawn.
        int w = getWidth();
        int h = getHeight();

        boolean partial = popupItem != null && (
                gr.getClipWidth() < w || gr.getClipHeight() < h
        ) && !needsLayout && dirty;

        // A pending scroll can't be honored in a clipped draw; request a full repaint instead
        if (partial && scrollPending) {
            scrollPending = false;
            repaint();
            return;
        }

        if (partial) {
            if (isVisible(popupItem, w, h)) {
                int cx = gr.getClipX();
                int cy = gr.getClipY();

                // For a scrolling item the redraw covers the view band; for any other item it
                // covers the incoming clip.
                int top = popupItem.enabled ? viewTop : cy;
                int clipH = popupItem.enabled ? viewBottom - viewTop : gr.getClipHeight();

                // Items whose isFocusable() returns true get their area refilled and the
                // background image redrawn under them first.
                if (popupItem.isFocusable()) {
                    gr.setColor(selectionColor);
                    gr.fillRect(gr.getClipX(), top, popupItem.getWidth(), clipH);
                    // Anchor 3 is HCENTER | VCENTER, which centers the background image on the
                    // screen.
                    if (imageId != -1) {
                        gr.drawImage(MiscUtils.getImage(imageId), w / 2, h / 2, 3);
                    }
                }

                gr.clipRect(gr.getClipX(), top, gr.getClipWidth(), clipH);
                // Items paint relative to their own origin; here the origin is moved to the corner
                // of the clip.
                gr.translate(cx, cy);
                popupItem.paint(gr, selectedItem == popupItem);
            }
            popupItem = null;
        } else {
            // Full repaint of the body
            gr.setClip(0, 0, w, h);
            applySelectionColor(gr);
            gr.fillRect(0, 0, w, h);

            applyBackgroundColor(gr);
            if (imageId != -1) {
                gr.drawImage(MiscUtils.getImage(imageId), w / 2, h / 2, 3);
            }

            // With no items, only the background is drawn.
            if (itemCount <= 0) return;

            layout(w, h);

            // Paint base items
            Item cur = headItem;
            int x = 0, y = 0;
            while (cur != null) {
                boolean focusable = cur.enabled;
                x = cur.posX;
                // Only enabled items move with scrollOffset; other items stay at their laid-out
                // position.
                y = focusable ? cur.posY - scrollOffset : cur.posY;

                if (!isVisible(cur, w, h)) {
                    cur = cur.previous;
                    continue;
                }

                // clipRect intersects with the current clip, so scrolling items stay inside the
                // view band, one pixel past viewBottom included, while fixed items reset the clip
                // to the whole screen.
                if (focusable) {
                    gr.clipRect(0, viewTop, w, viewBottom - viewTop + 1);
                } else {
                    gr.setClip(0, 0, w, h);
                }

                gr.translate(x, y);
                cur.paint(gr, selectedItem == cur);
                gr.translate(-x, -y);

                cur = cur.previous;
            }

            // Paint command strip (bottom hints)
            gr.setClip(0, 0, w, h);
            Font prevFont = gr.getFont();
            gr.setFont(itemFont);
            gr.setColor(foregroundColor);

            // Maps the soft keys if the cached mapping was dropped; the labels below read the
            // slots it fills.
            rebuildCommands(false);

            // Anchors 36, 40 and 33 combine BOTTOM with LEFT, RIGHT and HCENTER, which places the
            // labels at the bottom corners and the bottom center.
            if (leftCommand != null) {
                gr.drawString(leftCommand.getLabel(), 1, gr.getClipHeight() - 1, 36);
            }
            if (rightCommand != null) {
                gr.drawString(rightCommand.getLabel(), gr.getClipWidth() - 1, gr.getClipHeight() - 1, 40);
            }
            gr.setFont(softKeyFont);
            if (middleCommand != null) {
                gr.drawString(middleCommand.getLabel(), gr.getClipWidth() / 2, gr.getClipHeight() - 1, 33);
            }
            gr.setFont(prevFont);

            // Scroll arrows
            x = w - scrollBarWidth - 2;
            y = 0;
            // Both arrows sit scrollBarWidth + 2 pixels in from the right edge: the up arrow just
            // under viewTop when the content is scrolled, the down arrow just above viewBottom
            // when more lies below.
            if (scrollOffset > 0) {
                drawScrollArrow(gr, x, viewTop + 2, true);
            }
            if (hasMoreBelow) {
                drawScrollArrow(gr, x, viewBottom - scrollBarWidth - 2, false);
            }

            // Overlay items on top
            gr.translate(0 - gr.getTranslateX(), 0 - gr.getTranslateY());
            gr.setClip(0, 0, w, h);

            // The translation reset above puts overlays in screen coordinates; following previous
            // from overlayHead paints them in the order they were added, so later overlays cover
            // earlier ones.
            Item ov = overlayHead;
            while (ov != null) {
                gr.setColor(65280);
                int ox = ov.posX;
                int oy = ov.posY;

                // Negative coordinates count from the right or bottom edge: posX -4 on a 176-pixel
                // screen with a 40-pixel item gives ox 132, which leaves 4 pixels on the right.
                if (ox < 0) ox = ox + w - ov.getWidth();
                if (oy < 0) oy = oy + h - ov.getHeight();

                gr.translate(ox, oy);
                ov.paint(gr, selectedItem == ov);
                gr.translate(-ox, -oy);
                ov = ov.previous;
            }
        }

        popupItem = null;
    }

    /**
     * An item is skipped when it starts to the right of or below the screen, or, if it is enabled,
     * when the scroll-adjusted tests against viewTop and viewBottom place it outside the band.
     */
    private boolean isVisible(Item it, int w, int h) {
        int x = it.posX;
        int y = it.enabled ? it.posY - scrollOffset : it.posY;

        return (it.enabled && (it.posY + it.getHeight() - scrollOffset < viewTop
                || y - scrollOffset > viewBottom) || x > w || y > h) ? false : true;
    }

    /**
     * Offers the key in stages, each only if the stage before did not consume it: first the
     * selected item, then the soft-key commands, then the first non-active scrollable item, then
     * navigation. Codes -6, -7 and -5 pick the left, right and middle slots, -20 also picks the
     * right slot, and 10000 opens the options menu.
     */
    public final void onKeyPressed(int keyCode) {
        // Bubble to focused item first
        boolean consumed = false;
        if (selectedItem != null) {
            consumed = selectedItem.isKeyAccepted(keyCode);
        }
        if (!consumed) {
            Command cmd = null;
            // Forced so that currentCommands is built even where the fast path would apply; the
            // primary redirect and the options menu both read it.
            rebuildCommands(true);

            if (keyCode == -6) {
                cmd = leftCommand;
            } else if (keyCode == -7) {
                cmd = rightCommand;
            } else if (keyCode == -5) {
                cmd = middleCommand;
            } else if (keyCode == 10000) {
                cmd = optionsCommand;
            } else if (keyCode == 10000) {
                cmd = defaultCommand;
            } else if (keyCode == -20) {
                cmd = rightCommand;
            }

            if (primaryCommand != null && cmd == primaryCommand && currentCommands.size() > 0) {
                cmd = commandAt(currentCommands, 0);
            }

            if (cmd != null) {
                consumed = true;
                // The options menu is a nested ItemList with this list as its listener; each
                // entry's label holds its index in currentCommands so that onCommand can find the
                // command again.
                if (cmd == optionsCommand) {
                    nestedList = new ItemList(this);
                    nestedList.centerItems = false;
                    nestedList.wrapAround = true;
                    nestedList.append(FormItem.createTitle(nestedList, optionsCommand.getLabel()));
                    rebuildCommands(true);
                    nestedList.addCommand(selectCommand);
                    nestedList.setDefaultCommand(backCommand);

                    for (int i = 0; i < currentCommands.size(); i++) {
                        Command cm = commandAt(currentCommands, i);
                        FormItem entry;
                        String lbl = null;

                        // The long label is used when it is not empty.
                        if (!MiscUtils.isEmpty(cm.getLongLabel())) {
                            lbl = cm.getLongLabel();
                        } else {
                            lbl = cm.getLabel();
                        }
                        entry = FormItem.createSimpleOption(nestedList, lbl);
                        entry.label = String.valueOf(i);
                        nestedList.append(entry);
                        if (i == 0)
                            nestedList.setSelectedItem(entry);
                    }
                    UiWindowManager.show(nestedList);
                } else {
                    performCommand(cmd);
                }
            }
        }

        // Let non-focusable scrollable items try the key
        if (!consumed) {
            // Only the first non-active scrollable item gets the key, whether it consumes it or
            // not.
            for (Item cur = headItem; cur != null; cur = cur.previous) {
                if (!cur.active && cur.scrollable) {
                    consumed = cur.isKeyAccepted(keyCode);
                    break;
                }
            }
        }

        // Default navigation
        if (!consumed) {
            Item oldSelected = selectedItem;
            Item target = selectedItem;
            boolean moved = false;

            // -1 and -3 move toward headItem through next links and scroll up; -2 and -4 move
            // toward lastItem through previous links and scroll down.
            switch (keyCode) {
                case -4:
                case -3:
                case -2:
                case -1:
                    target = neighbour(keyCode, selectedItem);
                    // Walks the candidates in the key's direction: an active item is selected, and
                    // an enabled non-active item scrolls the view by one line if it lies outside
                    // the band; the walk ends at the first change.
                    while (target != null) {
                        if (target.enabled) {
                            if (target.active) {
                                selectedItem = target;
                                moved = true;
                            } else if (keyCode == -3 || keyCode == -1) {
                                moved = scrollAdjust(true, target.posY);
                            } else {
                                moved = scrollAdjust(false, target.posY + target.getHeight());
                            }
                            if (moved) break;
                        } else if (target.active) {
                            selectedItem = target;
                            moved = true;
                            break;
                        }
                        target = neighbour(keyCode, target);
                    }

                    // No candidate changed anything, so the scrolling items are scanned for one
                    // outside the band: upward from the last scrolling item, or downward from
                    // headItem.
                    if (!moved) {
                        if (keyCode == -3 || keyCode == -1) {
                            target = anchorItem != null ? anchorItem.next : lastItem;
                            while (target != null) {
                                if (target.enabled && scrollAdjust(true, target.posY)) {
                                    moved = true;
                                    break;
                                }
                                target = neighbour(keyCode, target);
                            }
                        } else {
                            target = headItem;
                            while (target != null) {
                                if (target.enabled && scrollAdjust(false, target.posY + target.getHeight())) {
                                    moved = true;
                                    break;
                                }
                                target = neighbour(keyCode, target);
                            }
                        }
                    }

                    // With wrapAround, running off one end restarts from the other end, resetting
                    // the scroll when going down, and selects the first active item found.
                    if (target == null && wrapAround) {
                        if (keyCode == -3 || keyCode == -1) {
                            target = lastItem;
                        } else {
                            target = headItem;
                            scrollOffset = 0;
                        }
                        while (target != null) {
                            if (target.active) {
                                selectedItem = target;
                                moved = true;
                                break;
                            }
                            target = neighbour(keyCode, target);
                        }
                    }
                    break;
                default:
                    break;
            }

            // The focus callbacks run only when the selection actually changed.
            if (oldSelected != selectedItem && selectedItem != null) {
                selectedItem.onFocusGained(keyCode);
                oldSelected.onFocusLost(keyCode);
            }

            // A move changes the selection or the scroll, so the scroll flag and the soft-key
            // mapping are refreshed before the repaint.
            if (moved) {
                updateScrollFlag();
                resetState();
                repaint();
                return;
            }

            if (timeoutPending) {
                performCommand(timeoutCommand);
            }
        }
    }

    /**
     * Scrolls by one lineHeight when posY lies outside the band and reports whether it did. Up
     * example: viewTop 20, scrollOffset 30, lineHeight 12 and posY 40 give 10 < 20, so
     * scrollOffset becomes 18. Going down, the offset is then limited so the last scrolling item's
     * bottom stays at viewBottom: bottom 250, viewBottom 200 and offset 40 + 12 = 52 give 198 <
     * 200, so the offset becomes 50.
     */
    private boolean scrollAdjust(boolean up, int posY) {
        if (up) {
            if (posY - scrollOffset < viewTop) {
                // An item at exactly viewTop marks the top of the content, so the offset snaps to
                // 0.
                scrollOffset = posY == viewTop ? 0 : scrollOffset - lineHeight;
                return true;
            }
        } else {
            if (posY - scrollOffset > viewBottom) {
                scrollOffset += lineHeight;
                Item cur = anchorItem == null ? lastItem : anchorItem.next;
                int bottom = cur.posY + cur.getHeight();
                if (bottom - scrollOffset < viewBottom) {
                    scrollOffset = bottom - viewBottom;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * For -3 and -4 this returns the adjacent item through next or previous. For -1 and -2 it
     * steps that way and keeps going while the following item is active, the current one does not
     * end a row, and the current one still lies at or beyond the start item's row or x position;
     * this aims at an item in the adjacent row. It returns null when there is no item in that
     * direction.
     */
    public final Item neighbour(int direction, Item item) {
        if (item == null) return null;
        Item result = null;

        if (-3 == direction && item.next != null) {
            return item.next;
        }

        if (-1 == direction && item.next != null) {
            result = item.next;
            while (result.next != null && result.next.active
                    && !result.endsRow
                    && (result.posY >= item.posY || result.posX > item.posX)) {
                result = result.next;
            }
            return result;
        }

        if (-4 == direction && item.previous != null) {
            return item.previous;
        }

        if (-2 == direction && item.previous != null) {
            result = item.previous;
            while (result.previous != null && result.previous.active
                    && !result.endsRow
                    && (result.posY <= item.posY || result.posX < item.posX)) {
                result = result.previous;
            }
        }
        return result;
    }

    /**
     * The selected item may take the repeat; otherwise a repeat acts as another press.
     */
    public final void onKeyRepeated(int keyCode) {
        boolean consumed = false;
        if (selectedItem != null) {
            consumed = selectedItem.isRepeatAccepted(keyCode);
        }
        if (!consumed) {
            onKeyPressed(keyCode);
        }
    }

    /**
     * The last scrolling item is the one before the anchor, or lastItem when there is no anchor;
     * if its bottom, after scrolling, lies past viewBottom, there is more content below.
     */
    public final void updateScrollFlag() {
        hasMoreBelow = false;
        Item anchor = lastItem;
        if (anchorItem != null) {
            anchor = anchorItem.next;
        }
        if (anchor != null
                && anchor.posY + anchor.getHeight() - scrollOffset > viewBottom) {
            hasMoreBelow = true;
        }
    }

    /**
     * Wrapped items get their focus state refreshed on every tick; once timeoutAt has passed,
     * timeoutCommand is sent.
     */
    public final void onTick() {
        for (Item it = headItem; it != null; it = it.previous) {
            if (it.wrapped) {
                it.setFocused(selectedItem == it);
            }
        }
        if (timeoutAt != 0L && System.currentTimeMillis() > timeoutAt) {
            DebugLog.log("UIFO.pulse TimeOutCommand sent");
            performCommand(timeoutCommand);
        }
    }

    /**
     * Called back by the options menu: Select runs the command whose index the entry label holds,
     * and any other command shows this list again. The index is valid only while currentCommands
     * is still the vector the menu was built from.
     */
    public final void onCommand(Command cmd, Item item, ItemList source) {
        if (source == nestedList && cmd == selectCommand) {
            int idx = Integer.parseInt(item.label);
            performCommand(commandAt(currentCommands, idx));
        } else {
            UiWindowManager.show(this);
        }
        rebuildCommands(false);
        nestedList = null;
    }

    /**
     * Returns null, so this list adds no commands to a nested list's soft keys; copyInto ignores
     * the null.
     */
    public final Command[] getCommands(Item item, ItemList source) {
        return null;
    }

    /**
     * Only sets the flag; positions are recomputed at the next paint or layout call.
     */
    public final void itemChanged(Item item) {
        needsLayout = true;
    }

    /**
     * Queues the item for paint's clipped path. With invalidate, the soft keys and the layout are
     * reset as well, which blocks that path until they are rebuilt.
     */
    public final void setCurrentItem(Item item, boolean invalidate) {
        if (invalidate) {
            resetState();
        }
        popupItem = item;
        int end = 0;

        if (needsLayout) {
            end = getHeight();
        } else {
            end = popupItem.getHeight();
        }
        end = 0;
        repaint();
    }

    /**
     * Scrolls so that top and bottom fall inside the band; when the range is taller than the band,
     * the bottom test runs last and wins. Example: viewTop 20, viewBottom 200, offset 0, top 300
     * and bottom 340 give an offset of 140.
     */
    public final void ensureScroll(int top, int bottom) {
        if (top - scrollOffset < viewTop) {
            scrollOffset = top - viewTop;
            scrollPending = true;
        }
        if (bottom - scrollOffset > viewBottom) {
            scrollOffset = bottom - viewBottom;
            scrollPending = true;
        }
        // A pending scroll also makes paint give up any clipped repaint in favor of a full one.
        if (scrollPending) {
            updateScrollFlag();
            repaint();
        }
    }

    /**
     * The selected item gets the command first; if it handles it, the item is redrawn with the
     * soft keys reset, and this list is shown again if the options menu was built. Otherwise the
     * listener receives the command together with the selected item.
     */
    public final void performCommand(Command cmd) {
        if (selectedItem != null && selectedItem.handleCommand(cmd)) {
            setCurrentItem(selectedItem, true);
            if (nestedList != null) {
                UiWindowManager.show(this);
            }
        } else {
            listener.onCommand(cmd, selectedItem, this);
        }
    }

    // ---------------------------------------------------------------------
    // Theming helpers
    // ---------------------------------------------------------------------

    public final void applySelectionColor(Graphics gr) {
        // paint uses this color to fill the body background and the outer part of the arrows.
        gr.setColor(selectionColor);
    }

    public final void applyBackgroundColor(Graphics gr) {
        gr.setColor(backgroundColor);
    }

    /**
     * Draws an outer triangle of side scrollBarWidth in selectionColor, then an inner one inset by
     * 2 pixels in scrollArrowColor. Example, an up arrow at (160, 22) with width 9: the outer
     * triangle is (164,22), (160,31), (169,31) and the inner one is (164,24), (162,29), (167,29).
     */
    private void drawScrollArrow(Graphics gr, int x, int y, boolean up) {
        int half = scrollBarWidth >> 1;
        applySelectionColor(gr);

        int x1, x2, x3, y1, y2, y3;

        if (up) {
            x1 = x + half;
            y1 = y;
            x2 = x;
            y2 = y + scrollBarWidth;
            x3 = x + scrollBarWidth;
            y3 = y + scrollBarWidth;
        } else {
            x1 = x;
            y1 = y;
            x2 = x + scrollBarWidth;
            y2 = y;
            x3 = x + half;
            y3 = y + scrollBarWidth;
        }

        gr.fillTriangle(x1, y1, x2, y2, x3, y3);

        if (up) {
            y1 += 2;
            y3 -= 2;
            y2 = y3;
            x2 += 2;
            x3 -= 2;
        } else {
            y2 += 2;
            y1 = y2;
            y3 -= 2;
            x1 += 2;
            x2 -= 2;
        }

        gr.setColor(scrollArrowColor);
        fillArrow(gr, x1, y1, x2, y2, x3, y3);
    }

    public final void fillArrow(Graphics gr, int x1, int y1, int x2, int y2, int x3, int y3) {
        gr.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // ---------------------------------------------------------------------
    // Layout engine
    // ---------------------------------------------------------------------

    public final boolean layout(int w, int h) {
        // Recomputes every item position when needsLayout is set, and returns whether it did so.
        // The order is: map the soft keys to size the bottom strip, stack the anchor region upward
        // from that strip, flow the items before the anchor into rows, then derive the view band
        // and, if set, center the rows and the scrolling block.
        if (!needsLayout) return false;

        int x = 0;
        int y = 0;
        viewBottom = 0;
        viewTop = -1;

        // The soft keys decide how tall the reserved strip is, so they must be mapped first.
        rebuildCommands(false);

        // Reserve bottom strip for command soft keys
        int reserved = 3;
        if (middleCommand != null) {
            int softKeyH = softKeyFont.getHeight();
            int itemH = itemFont.getHeight();
            reserved = 3 + (softKeyH > itemH ? softKeyH : itemH);
        } else if (leftCommand != null || rightCommand != null) {
            reserved = 3 + itemFont.getHeight();
        }

        // Bottom anchor region: position backwards from the bottom
        if (anchorItem != null) {
            // The anchor region is stacked bottom-up from lastItem: with h 220, a 19-pixel strip
            // and items 20 and then 30 high, lastItem gets posY 181 and the item before it 151.
            Item scan = lastItem;
            int by = h - reserved;
            while (scan != anchorItem.next) {
                by -= scan.getHeight();
                scan.posX = 0;
                scan.posY = by;
                scan = scan.next;
            }
        }

        // Main pass: walk down the list assigning positions
        Item cur = headItem;
        int lineH = 0;
        // Overlay items keep their own positions; a row-ending item takes the full width, and no
        // item counts as wider than the screen.
        while (cur != anchorItem) {
            if (!cur.overlay) {
                int itemW = cur.endsRow ? w : cur.getWidth();
                if (itemW > w) itemW = w;

                // The item does not fit after what is already on the row, so it starts a new row;
                // the item before it is flagged hidden so later passes treat it as the end of that
                // row.
                if (x + itemW > w) {
                    y += cur.next.getHeight();
                    x = 0;
                    cur.next.hidden = true;
                }

                cur.posX = x;
                cur.posY = y;

                // A row ends at a row-ending or hidden item or at the last item, and y then
                // advances by the row's tallest height. Example: on a width of 176, three 80-wide
                // items 20 high place the first two at x 0 and 80, and the third wraps to y 20.
                if (cur.endsRow || cur.hidden || cur.previous == null) {
                    if (cur.getHeight() > lineH) lineH = cur.getHeight();
                    y += lineH;
                    x = 0;
                    lineH = 0;
                } else {
                    x += itemW;
                    if (cur.getHeight() > lineH) lineH = cur.getHeight();
                }
            }
            cur = cur.previous;
        }

        // View bounds and centering pass
        if (firstFocusable != null) {
            // The band runs from the first scrolling item down to just above the anchor region, or
            // to the soft-key strip when there is no anchor.
            viewTop = firstFocusable.posY;
            viewBottom = anchorItem != null
                    ? anchorItem.posY - 1
                    : getHeight() - reserved;

            // Rows from firstFocusable on are centered: rowEnd is the last item sharing the row's
            // posY, and every item up to it moves right by half the spare width. Example: on a
            // width of 176, a row spanning 0 to 120 shifts each of its items by 28.
            if (centerItems) {
                cur = firstFocusable;
                while (cur != anchorItem) {
                    if (!cur.endsRow) {
                        int baseX = cur.posX;
                        Item rowEnd = cur;
                        while (rowEnd != anchorItem
                                && !rowEnd.hidden
                                && rowEnd.previous != null
                                && rowEnd.posY == rowEnd.previous.posY) {
                            rowEnd = rowEnd.previous;
                        }
                        int rowW = Math.min(rowEnd.posX + rowEnd.getWidth(), w) - baseX;
                        int off = (w - rowW) / 2;

                        Item shifted = cur;
                        while (shifted != rowEnd.previous) {
                            shifted.posX += off;
                            shifted = shifted.previous;
                        }
                        cur = rowEnd.previous;
                    } else {
                        cur = cur.previous;
                    }
                }

                // Spare height below the content is split, pushing the scrolling items and
                // viewBottom down by half of it: height 220, a 19-pixel strip and content ending
                // at 150 leave 51, so the items move down 25.
                int contentBottom = anchorItem != null ? anchorItem.posY - 1
                        : lastItem.posY + lastItem.getHeight();
                int freeH = getHeight() - reserved - contentBottom;
                if (freeH < 0) freeH = 0;

                if (freeH > 0) {
                    int voff = freeH / 2;
                    viewBottom += voff;
                    cur = firstFocusable;
                    while (cur != anchorItem) {
                        cur.posY += voff;
                        cur = cur.previous;
                    }
                }
            }
        }

        // With no enabled item, viewTop is still -1 from the start of the pass, so it is clamped
        // to 0.
        if (viewTop < 0) viewTop = 0;
        updateScrollFlag();
        needsLayout = false;
        return true;
    }

    // ---------------------------------------------------------------------
    // Internal command strip helpers
    // ---------------------------------------------------------------------

    private static Command commandAt(Vector v, int index) {
        return (Command) v.elementAt(index);
    }

    private Command commandById(int strid, int type) {
        return createCommand(LocalizedStrings.getString(strid), type);
    }

    /**
     * Each list numbers its own commands from 1, so priorities follow the order of creation.
     */
    private Command createCommand(String label, int type) {
        return new Command(label, type, nextCommandId++);
    }

    /**
     * Drops the soft-key mapping and the cached command list so that the next rebuildCommands
     * recomputes them, clears dirty to block the clipped paint until then, and forces a layout
     * because the strip height depends on the soft keys.
     */
    private void resetState() {
        middleCommand = null;
        rightCommand = null;
        leftCommand = null;
        dirty = false;
        currentCommands = null;
        needsLayout = true;
    }

    /**
     * Maps commands onto the middle (-5), right (-7) and left (-6) soft keys; unless forced, a
     * cached currentCommands is reused as it is.
     */
    private void rebuildCommands(boolean force) {
        if (!force && currentCommands != null) return;

        Command[] itemCommands = null;
        Command itemDefault = null;
        Command primary = null;
        Command optionsSlot = null;
        Command defaultSlot = null;

        int pendingSlots = 0;
        currentCommands = null;

        if (selectedItem != null) {
            itemCommands = selectedItem.getCommands();
            itemDefault = selectedItem.getDefaultCommand();
        }

        if (primaryCommand == null) pendingSlots++;

        // Fast path, taken when a primary command exists, commandList is not empty and the item
        // has no default: the left key opens the options menu and the right key gets
        // defaultCommand. currentCommands stays null on this path, so the next unforced call maps
        // the keys again.
        if (!force && pendingSlots == 0 && commandList.size() > 0 && itemDefault == null) {
            // Fast path: options menu on the left soft key
            optionsSlot = optionsCommand;
            defaultSlot = defaultCommand;
            primary = primaryCommand;
        } else {
            // Gathers the item's commands, then the listener's commands for the selected item (or
            // for no item), then commandList.
            currentCommands = new Vector();

            if (selectedItem != null) {
                copyInto(itemCommands, currentCommands, true);
                if (listener != null) {
                    copyInto(listener.getCommands(selectedItem, this), currentCommands, true);
                }
            } else if (listener != null) {
                copyInto(listener.getCommands(null, this), currentCommands, true);
            }

            for (int k = 0; k < commandList.size(); k++) {
                currentCommands.addElement(commandList.elementAt(k));
            }

            pendingSlots = currentCommands.size();
            int idx = 0;

            // Without a primary command, the first gathered command takes the middle key. Example:
            // gathered A, B and C with no primary give middle A and the options menu on the left;
            // with only A and B, the left key shows B directly.
            if (pendingSlots > 0) {
                if (primaryCommand == null) {
                    primary = commandAt(currentCommands, 0);
                    idx++;
                } else {
                    primary = primaryCommand;
                }
            }

            if (pendingSlots - idx > 1) {
                optionsSlot = optionsCommand;
            } else if (pendingSlots - idx == 1) {
                optionsSlot = commandAt(currentCommands, idx);
            }

            // An item default takes the right key, and the list's own default is added to
            // currentCommands so that the options menu still offers it.
            if (itemDefault != null) {
                defaultSlot = itemDefault;
                currentCommands.addElement(defaultCommand);
            } else {
                defaultSlot = defaultCommand;
            }
        }

        setSoftKey(primary, -5);
        setSoftKey(defaultSlot, -7);
        setSoftKey(optionsSlot, -6);
        // Marks the mapping as current, which allows paint's clipped path.
        dirty = true;
    }

    private void setSoftKey(Command cmd, int softKey) {
        if (softKey == -6) {
            leftCommand = cmd;
        } else if (softKey == -5) {
            middleCommand = cmd;
        } else if (softKey == -7) {
            rightCommand = cmd;
        }
    }

    /**
     * A null source adds nothing; null entries are skipped when skipNulls is set.
     */
    private void copyInto(Object[] src, Vector dst, boolean skipNulls) {
        if (src == null) return;
        for (int i = 0; i < src.length; i++) {
            if (skipNulls && src[i] == null) continue;
            dst.addElement(src[i]);
        }
    }

    // ---------------------------------------------------------------------
    // Statics: overlay stack, defaults, theme
    // ---------------------------------------------------------------------

    public static final void setDefaultBackgroundImageId(int imageId) {
        defaultBackgroundImageId = imageId;
    }

    /**
     * Only items flagged as overlay are accepted, and an item already in the chain is not added
     * twice; new items are linked after overlayTail, so they paint last.
     */
    public static final void addOverlay(Item item) {
        DebugLog.log("Adding Overlay Item: " + item.posX + ", isOL: " + item.overlay);
        if (!item.overlay) return;

        Item cur;
        if (overlayHead == null) {
            overlayHead = item;
            overlayTail = item;
            overlayTail.previous = null;
            return;
        }

        cur = overlayHead;
        while (cur != null) {
            if (cur == item) return;
            cur = cur.previous;
        }

        overlayTail.previous = item;
        item.next = overlayTail;
        overlayTail = item;
    }

    /**
     * Unlinks the item from the overlay chain, moves the head or tail to its neighbour when
     * needed, and clears the item's links.
     */
    public static final void removeOverlay(Item item) {
        if (overlayHead == item) {
            overlayHead = item.previous;
        }
        if (overlayTail == item) {
            overlayTail = item.next;
        }
        if (item.previous != null) {
            item.previous.next = item.next;
        }
        if (item.next != null) {
            item.next.previous = item.previous;
        }
        item.previous = null;
        item.next = null;
    }

    public static final boolean hasOverlay() {
        if (overlayHead != null) return true;
        return false;
    }

    public static final void setDefaultTitleImageId(int imageId) {
        defaultTitleImageId = imageId;
    }

    /**
     * Replaces the theme shared by every list; the new colors apply from the next paint on.
     */
    public static final void setColors(int background, int selection, int scrollArrow, int tint, int disabled,
                                       int dark, int scrollBar, int border, int title, int divider,
                                       int shadow, int extraColor1, int extraColor2, int scroll, int scrollTrack) {
        backgroundColor = background;
        selectionColor = selection;
        scrollArrowColor = scrollArrow;
        tintColor = tint;
        disabledColor = disabled;
        darkColor = dark;
        scrollBarColor = scrollBar;
        borderColor = border;
        titleColor = title;
        dividerColor = divider;
        shadowColor = shadow;
        scrollColor = scroll;
        scrollTrackColor = scrollTrack;
    }

    /**
     * Replaces the shared fonts; lineHeight is read from defaultFont only in initialize(), so it
     * keeps its first value.
     */
    public static final void setFonts(Font base, Font plain, Font large, Font item, Font softKey, Font small,
                                      Font bold, Font header, Font extraFont) {
        defaultFont = base;
        fontPlain = plain;
        fontLarge = large;
        itemFont = item;
        softKeyFont = softKey;
        fontSmall = small;
        fontBold = bold;
        fontHeader = header;
    }

    public static final void setMarquee(boolean b) {
        showTail = b;
    }

    /**
     * Returns the text unchanged when it fits maxWidth; otherwise it shortens the text and adds
     * the ellipsis. With showTail, a piece from the end grows until it is at least a quarter of
     * maxWidth wide and goes after the ellipsis; the head before it is then cut until head plus
     * suffix is narrower than maxWidth.
     */
    public static final String truncateText(Font font, String text, int maxWidth) {
        int w = font.stringWidth(text);
        if (w <= maxWidth) return text;

        int len = text.length() - 1;
        String suffix = ellipsis;

        if (showTail) {
            int avail = maxWidth / 4;
            String tail = text.substring(len);
            w = font.stringWidth(tail);

            // Example: maxWidth 80 gives avail 20, so characters are taken from the end until
            // their width reaches 20 or the start of the text is reached.
            while (len > 0 && w < avail) {
                len--;
                tail = text.substring(len);
                w = font.stringWidth(tail);
            }
            suffix = new StringBuffer().append(ellipsis).append(tail).toString();
        }

        w = font.stringWidth(suffix);
        String head = text.substring(0, len);
        // The head shrinks one character at a time; len 0 stops the loop, which leaves only the
        // suffix.
        while (len > 0 && font.stringWidth(head) + w >= maxWidth) {
            len--;
            head = head.substring(0, len);
        }
        return new StringBuffer().append(head).append(suffix).toString();
    }

    /**
     * Synchronized and guarded by initialized, so the shared fonts and standard commands are built
     * only once. The fonts fall back to the device default only when none were set through
     * setFonts, the standard command labels come from LocalizedStrings ids, and lineHeight is
     * taken from defaultFont here.
     */
    public static final synchronized void initialize() {
        if (!initialized) {
            if (defaultFont == null) {
                Font f = Font.getDefaultFont();
                defaultFont = f;
                fontHeader = f;
                fontBold = f;
                fontSmall = f;
                fontPlain = f;
                fontLarge = f;
                itemFont = f;
                softKeyFont = f;
            }

            acceptCommand = new Command(LocalizedStrings.getString(102), Command.SCREEN, 1);
            startCommand = new Command(LocalizedStrings.getString(103), Command.SCREEN, 1);
            clearCommand = new Command(LocalizedStrings.getString(104), Command.BACK, 1);
            doneCommand = new Command(LocalizedStrings.getString(36), Command.SCREEN, 1);
            nextCommand = new Command(LocalizedStrings.getString(1077), Command.SCREEN, 1);
            prevCommand = new Command(LocalizedStrings.getString(1078), Command.SCREEN, 1);
            selectCommand = new Command(LocalizedStrings.getString(36), Command.OK, 1);
            stopCommand = new Command(LocalizedStrings.getString(30), Command.EXIT, 9);
            okCommand = new Command(LocalizedStrings.getString(33), Command.OK, 1);
            optionsCommand = new Command(LocalizedStrings.getString(1051), Command.SCREEN, 1);
            backCommand = new Command(LocalizedStrings.getString(29), Command.BACK, 1);
            exitCommand = new Command(LocalizedStrings.getString(31), Command.EXIT, 14);
            // timeoutCommand has an empty label; in this class it is only passed to
            // performCommand, by onTick and onKeyPressed.
            timeoutCommand = new Command("", Command.SCREEN, 1);

            scrollBarWidth = 9;
            lineHeight = defaultFont.getHeight();
            initialized = true;
        }
    }
}
