/*
 * Models one form element whose kind is chosen by the inherited code field: plain and styled text,
 * title banners, keypad text fields, choice lists, images and animations, a gauge, dropdown rows,
 * nested groups and link rows. Static factory methods build each kind by setting code and the
 * inherited flags, and most entry points (paint, setFocused, isKeyAccepted, isFocusable,
 * recalcSize) branch on code. Sizes are measured lazily: width and height hold -2 until recalcSize
 * runs, and getMeasuredWidth or getMeasuredHeight triggers it. Text fields do multi-tap keypad
 * entry with case modes, track the caret both as an index and as a pixel x, and can hand editing
 * to a full-screen TextBox. Nested groups keep child FormItems in a doubly linked list sorted by
 * sortKey, lay them out in recalcSize and paint them row by row, reporting changes through
 * owner.setCurrentItem and owner.itemChanged.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener only for the TextBox opened by openTextBox; commandAction ignores
 * events while no editor is open.
 */
public final class FormItem extends Item implements CommandListener {
    /**
     * Label drawn above text fields and choice lists; for text fields it also becomes the TextBox
     * title, with an empty title used when it is null.
     */
    public String caption;
    public StringBuffer text;  // Text contents
    /**
     * Cleared by setText and setIcon so the next paint truncates the text again; a change of clip
     * width alone does not refresh it.
     */
    public String wrappedText = null; // Text truncated to the available width.
    /**
     * Set by createStyledText for styles 10, 11 and 12; paintTitle then draws a line along the
     * item's bottom edge.
     */
    public boolean underline = false;

    /**
     * Image slot passed to MiscUtils.getImage; paintRow treats -1 as no image, and -2 is only the
     * unset default.
     */
    public int imageIndex = -2;
    public Font labelFont = ItemList.defaultFont;
    public Font font = ItemList.defaultFont;
    /**
     * -2 marks the size as not yet measured; getMeasuredHeight and getMeasuredWidth then call
     * recalcSize, which sets both values and adds priority to each.
     */
    public int height = -2;
    public int width = -2;
    /**
     * Icons drawn left to right in front of a dropdown's text; element 0 is also copied into
     * imageIndex and decides whether any icon is drawn, with -1 meaning none.
     */
    public int[] imageIndices = null;
    /**
     * Whether a dropdown with options shows them below its text; opened in onFocusGained and
     * closed by setFlag(int), each followed by recalcSize.
     */
    public boolean dropdownOpen = false;

    /**
     * -1 keeps the normal text color; any value of 0 or above replaces it for the dropdown text.
     */
    public int highlightColor = -1;
    public int textColor = ItemList.backgroundColor; // Text label color.

    public int indent = 0;

    /**
     * Caret index into text, from 0 to text.length(); caretX is the caret's pixel x, starting at
     * the 6-pixel left inset, and every edit moves both together using font.charWidth.
     */
    public int caretPos = 0;
    public int caretX = 6;
    /**
     * Flipped by updateCaretBlink on each idle tick; typing and deleting set it false so a fresh
     * character is shown without the caret line.
     */
    public boolean caretVisible = true;
    /**
     * Position in the current key's character list during multi-tap; reset to 0 whenever a
     * different key or a non-character key arrives.
     */
    public int cycleIndex = 0;
    /**
     * -9999 matches no key code, so the very first press is never taken as a repeat of an earlier
     * one.
     */
    public int lastKey = -9999;
    /**
     * -1 until the first key; isRecentKey measures against it, and updateCaretBlink uses it for
     * the 30-second password idle check.
     */
    public long lastKeyTime = -1L;
    /**
     * Bit set tested with hasFlag, which needs every bit of the mask; TextField.PASSWORD and the
     * values 1, 2, 8, 131072, 262144 and 524288 are checked, with 524288 marking text that the
     * next key empties.
     */
    public int inputFlags;
    /**
     * Row of caseModes in use: 0 Abc, 1 abc, 2 ABC, 3 digits; getKeyChars returns lowercase
     * letters only in mode 1.
     */
    public int inputMode;
    /**
     * 0 after setMode(false), so that the next sentence-ending character before the caret switches
     * back to Abc; -1 when no such switch is pending.
     */
    public int modePending;
	/**
	 * Kept between 1 and 999 by setMaxLength; addCharTo and setTextAndCaret never let text grow
	 * past it.
	 */
	public int maxLength = 50;
	/**
	 * Non-null only while the TextBox opened by openTextBox is on screen; commandAction resets it
	 * to null.
	 */
	public TextBox editor;
	/**
	 * Extra text drawn after the content in paintRoundedTextField; hintScroll shifts content and
	 * hint left in pixels, hintEndX is the hint's right edge and fieldWidth the box width, both
	 * written during paint, so the key handlers read values from the previous frame.
	 */
	public String hint;
	public int hintScroll;
	public int hintEndX;
	public int fieldWidth;
	
    /**
     * Multi-tap characters per keypad digit, indexed by keyCode - '0'; the last entry of each list
     * is the digit itself.
     */
    public static final char[][] keyChars = {{' ', '0'}, {'.', ',', '\'', '-', '?', '!', '1', '@', ':', '/', '_'}, {'a',
            'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'},{'p',
            'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};

    /**
     * Returned by getKeyChars for '*', so that key inserts a single space through the multi-tap
     * branch.
     */
    public static char[] spaceChars = {' '};

    // Per key: character indices for the normal (null = all), restricted and numeric modes.
    public static final int[][][] keyMap = { {null, {1}, {1}}, // 0
            {null, {0, 3, 6, 7, 8, 10}, { 6	}}, // 1 .,'-?!1@:/_
            {null, {0, 1, 2, 3},        { 3	}}, // 2 abc2
            {null, {0, 1, 2, 3},        { 3	}}, // 3 def3
            {null, {0, 1, 2, 3},        { 3	}}, // 4 ghi4
            {null, {0, 1, 2, 3},        { 3	}}, // 5 jkl5
            {null, {0, 1, 2, 3},        { 3	}}, // 6 mno6
            {null, {0, 1, 2, 3, 4},     { 4	}}, // 7 pqrs7
            {null, {0, 1, 2, 3},        { 3	}}, // 8 tuv8
            {null, {0, 1, 2, 3, 4},     { 4	}} // 9 wxyz9
    };

    /**
     * Labels drawn in the mode indicator of a focused text field; the row index is inputMode, and
     * caseModeCount (4) is where cycleMode wraps back to 0.
     */
    public static final char[][] caseModes = {{'A', 'b', 'c'}, {'a', 'b', 'c'}, {'A', 'B', 'C'}, {'1', '2', '3'}};
    public static final int caseModeCount    = caseModes != null    ? caseModes.length   : 0;

    /**
     * ChoiceGroup.MULTIPLE lets each row toggle on its own; any other value keeps at most one row
     * selected through handleCommand and setSelected.
     */
    public int choiceType;
    public String[] choiceLabels;
    /**
     * Optional icon per choice row; null or a shorter array leaves the remaining rows without an
     * icon.
     */
    public int[] choiceImages;
    /**
     * One flag per entry of choiceLabels; its length is what getChoiceCount reports and what the
     * index checks use.
     */
    public boolean[] selected;
    /**
     * Focused row of a choice list, moved by handleNavigate and kept between 0 and selected.length
     * - 1.
     */
    public int focusIndex = 0;
    public int layout = 1; // Image anchor: 1 centered, 8 right, otherwise left.
    public int alignment = 1; // Text anchor: 1 centered, 8 right, otherwise left.
    /**
     * When not empty, recalcSize measures the image found by this name instead of imageIndex, and
     * paintImageBox skips drawing the indexed icon.
     */
    public String imageName;
    /**
     * Forces a 30 by 30 size in both recalcSize and paintImageBox.
     */
    public boolean compact;
    /**
     * Animation strip settings: recalcSize divides the image width by frameCount to get one
     * frame's width, and advanceFrame jumps back to loopStart when frameIndex reaches frameCount -
     * loopLength.
     */
    public int frameCount = 1;
    public int loopStart = 0;
    public int loopLength = 0;
    public int frameIndex = 0;
	/**
	 * Set by endAnimation(true); advanceFrame then stops jumping back and clears hidden once the
	 * last frame is reached.
	 */
	private boolean looping = false;
    /**
     * Called by handleAction with command, this item and owner when key -5 reaches a code 7 item.
     */
    public Callback commandHandler;
    public Command command;
    /**
     * Gauge value, clamped to 0 through 100 by setLevel; paintGauge fills that percentage of the
     * bar.
     */
    public short level = 0;
    /**
     * Marquee state for dropdowns built with scrolling: scrollOffset is a character index into
     * text, scrollStep is +1 or -1, and scrollActive records whether the previous tick was
     * focused.
     */
    private boolean scrolling = false;
    private boolean scrollActive = false;
    private int scrollStep = 1;

    private int scrollOffset = 0;

    /**
     * Children of a nested group (code 14), linked through nextOption and prevOption in sortKey
     * order; focusedOption null means the group's own header row has focus.
     */
    public FormItem firstOption;
    public FormItem lastOption;
    public FormItem focusedOption;
    public FormItem nextOption;

    public FormItem prevOption;
    private int childIndex;
    /**
     * Whether a nested group shows its children; toggled by handleCommand and read by recalcSize,
     * paintNested, getCommands and navigation.
     */
    private boolean open;
    /**
     * Header images of a nested group; paintNested copies one of them into imageIndex before each
     * paint, so a group's imageIndex reflects the last paint.
     */
    private int imageOff;
    private int imageOn;
    /**
     * Height of a nested group's header row alone, taken by recalcSize as the larger of font
     * height and either header image, plus 2.
     */
    private int rowHeight;
    public String sortKey; // Option sort key
    /**
     * Set for nested groups; an open group with no children then paints the placeholder text, and
     * recalcSize doubles its height to make room for it.
     */
    private boolean titled;
    /**
     * Handed to addSortedOption as its allowDuplicates argument; the order itself is always
     * ascending by String.compareTo.
     */
    private boolean ascending;
    /**
     * Makes paintImageBox cover an unfocused box with a semi-transparent white layer.
     */
    public boolean translucent = false;

    /**
     * Extra icon drawn after a link row's text (code 15) by paintRow; -1 means none.
     */
    private int icon = -1;

    public FormItem() {
    }

    /**
     * Dispatches on code; codes without their own case, such as 0, 10, 11, 12 and 15, are drawn by
     * paintTitle. The painters take the clip width of g as the width available to the item.
     */
    public final void paint(Graphics g, boolean focused) {
        switch (code) {
            case 1:
                paintLabel(g, focused);
                return;
            case 2:
                paintTextField(g, focused);
                return;
            case 3:
                paintRoundedTextField(g, focused);
                return;
            case 5:
                paintChoiceList(g, focused);
                return;
            case 6:
                paintImageBox(g, focused);
                return;
            case 7:
                paintImage(g, focused);
                return;
            case 8:
                paintGauge(g, focused);
                return;
            case 9:
                paintDropdown(g, focused);
                return;
            case 14:
                paintNested(g, focused);
                return;
            default:
                paintTitle(g, focused);
                return;
        }
	}

    /**
     * Advances time-driven state for the kinds that have any: caret blink for text fields, the
     * next animation frame for image boxes and marquee text for dropdowns; other kinds do nothing.
     */
    public final void setFocused(boolean focused) 
	{
        switch (code) {
            case 2:
            case 3:
                updateCaretBlink(focused);
                return;
            case 6:
                advanceFrame(focused);
                return;
            case 9:
                updateScroll(focused);
                break;
            default:
                break;
        }
    }

    public final int getWidth() 
    {
        return getMeasuredWidth();
    }

    /**
     * The first call computes both dimensions through recalcSize; later calls return the stored
     * value until recalcSize runs again.
     */
    public final int getMeasuredWidth() 
    {
        if(width == -2) 
		{
            recalcSize();
        }
        return width;
    }

    public final int getHeight() 
    {
        return getMeasuredHeight();
    }

    public final int getMeasuredHeight() 
    {
        if(height == -2) 
		{
            recalcSize();
        }
        return height;
    }

    /**
     * Routes a key press to the handler for the item's kind and returns whether it was consumed;
     * kinds without a key handler return false.
     */
    public final boolean isKeyAccepted(int keyCode) 
	{
        if (code != 2 && code != 3) {
            if (code == 5) {
                return handleNavigate(keyCode);
            }
            if (code == 14) {
                return handleNestedNav(keyCode);
            }
            if (code == 7) {
                return handleAction(keyCode);
            }
            return false;
        }
        return handleKeyInput(keyCode, false);
    }

    /**
     * Only text fields react to held keys; the repeat flag makes handleKeyInput replace the letter
     * just typed with the key's digit.
     */
    public final boolean isRepeatAccepted(int keyCode) 
	{
        if (code != 2 && code != 3) {
            return false;
        }
        return handleKeyInput(keyCode, true);
	}

    /**
     * A multiple choice list offers startCommand when the focused row is already checked and
     * acceptCommand when not; a nested group offers prevCommand or nextCommand by open, but only
     * while its header row has focus.
     */
    public final Command[] getCommands() 
	{
        if(code == 5) {
            if(choiceType == ChoiceGroup.MULTIPLE) {
                if(selected[focusIndex]) {
                    return new Command[]{ItemList.startCommand};
                }
                return new Command[]{ItemList.acceptCommand};
            }
            return new Command[]{ItemList.doneCommand};
        }
        if(code == 14 && focusedOption == null) {
            if(open) {
                return new Command[]{ItemList.prevCommand};
            }
            return new Command[]{ItemList.nextCommand};
        }
        return null;
    }

    /**
     * Offers clearCommand only on text fields (code 2 or 3) that hold text, so an empty field has
     * no default command.
     */
    public final Command getDefaultCommand() 
	{
        if ((code != 2 && code != 3) || getText().length() <= 0) {
            return null;
        }
        return ItemList.clearCommand;
	}

    /**
     * Banners, text fields, image boxes and gauges are not focusable; every other kind is.
     */
    public final boolean isFocusable() 
	{
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
                return false;
            default:
                return true;
        }
	}

    /**
     * Entering with key -1 or -3, the keys handleNestedNav treats as moving up, lands on the last
     * child of an open group; any other key lands on the header row.
     */
    public final void onFocusGained(int keyCode) 
	{
        if ((keyCode == -1 || keyCode == -3) && open) {
            focusedOption = lastOption;
        } else {
            focusedOption = null;
        }
        // dirty and options come from Item; when both are set, a dropdown opens its option list on
        // focus and is measured again so its height includes the option rows.
        if(dirty && options != null) 
		{
            switch(code) {
                case 9:
                    dropdownOpen = true;
                    recalcSize();
                    owner.setCurrentItem(this, false);
                    break;
                default:
                    break;
            }
        }
        // Requests scrolling so that the newly focused part is in view.
        updateBounds();
    }

    /**
     * Asks the owner to bring into view the part of the item that has focus: the focused choice
     * row, the focused child or header of a group, or the whole item.
     */
    private void updateBounds() 
	{
        switch (code) {
            case 5: {
                // Worked example: label font height 12, row font height 14 and focusIndex 3 give
                // offset 2 + 14 + 3 * 16 = 64, so posY + 64 to posY + 92 is requested.
                int offset = 2 + (!MiscUtils.isEmpty(caption) ? labelFont.getHeight() + 2 : 0);
                offset += focusIndex * (font.getHeight() + 2);
                owner.ensureScroll(posY + offset, posY + offset + font.getHeight() * 2);
                return;
            }
            case 14:
                if (focusedOption == null) {
                    owner.ensureScroll(posY, posY + rowHeight);
                    return;
                }
                // A child's posY is relative to the group's top, set by recalcSize, so the group's
                // own posY is added.
                owner.ensureScroll(posY + focusedOption.posY, posY + focusedOption.posY + focusedOption.getHeight());
                return;
            default:
                // Items that are not enabled do not request scrolling.
                if (enabled) {
                    owner.ensureScroll(posY, posY + getHeight());
                }
                return;
        }
    }

    /**
     * Returns true when the command belongs to this item's kind, even if nothing changed; the
     * owner is told of a change only when a selection actually changed.
     */
    public final boolean handleCommand(Command command) 
	{
        boolean found = false;
        if(code == 5) {
            boolean changed = false;
            if(command == ItemList.acceptCommand || command == ItemList.startCommand ||
                    command == ItemList.doneCommand) {
                if(choiceType == ChoiceGroup.MULTIPLE) 
				{
                    selected[focusIndex] = !selected[focusIndex];
                    changed = true;
                } else 
				{
                    // A single choice changes only when the focused row was not selected; choosing
                    // the selected row again is consumed but reports no change.
                    if(selected[focusIndex] == false) 
					{
                        for(int a = 0; a < selected.length; a++) 
						{
                            selected[a] = false;
                        }
                        selected[focusIndex] = true;
                        changed = true;
                    }
                }
                if(changed) {
                    owner.setCurrentItem(this, changed);
                }
                found = true;
            }
        } else if(code == 14 && (command == ItemList.nextCommand || command == ItemList.prevCommand ||
                command == ItemList.selectCommand) && focusedOption == null) {
            // The header toggles only while it has focus; commands arriving while a child is
            // focused fall through and return false.
            open = !open;
            // recalcSize runs before itemChanged so the owner sees the new height that includes or
            // drops the child rows.
            recalcSize();
            owner.itemChanged(this);
            owner.setCurrentItem(this, true);
            found = true;
        }
        return found;
	}

    /**
     * Only okCommand copies the TextBox content back; both OK and back return the owner to the
     * screen and drop the editor.
     */
    public final void commandAction(Command command, Displayable displayable) 
	{
		if(editor != null) {
			if(command == ItemList.okCommand) {
				// setTextAndCaret cuts the text to maxLength and puts the caret at its end.
				setTextAndCaret(editor.getString());
			}
			UiWindowManager.show(owner);
			editor = null;
		}
	}

    /**
     * Builds a code 0 text item painted by paintTitle. A space is put in front of the text, so the
     * stored text is never empty; selectable becomes visible, which paintTitle needs before it
     * draws the focus highlight.
     */
    public static final FormItem createPlain(ItemList owner, String text, boolean selectable, boolean endsRow) 
	{
        final FormItem item = new FormItem();
        item.enabled = true;
        item.active = false;
        item.owner = owner;
        item.setText(new StringBuffer().append(' ').append(text).toString());
        item.code = 0;
        item.hidden = false;
        item.endsRow = endsRow;
        item.visible = selectable;
        return item;        
	}

    public static final FormItem createText(ItemList owner, String text, boolean selectable, boolean endsRow, int color,
            boolean bold, boolean indented) 
	{
        return createStyledText(owner, text, 0, selectable, endsRow, color, bold, indented);
	}

    /**
     * Types 10, 11 and 12 keep their code, pick a matching font and keep the underline; any other
     * type becomes code 0 in the default font without underline. Example: type 11 with bold true
     * gives fontHeader with Font.STYLE_BOLD added, keeping its face and size.
     */
    public static final FormItem createStyledText(ItemList owner, String text, int type, boolean selectable, boolean endsRow,
            int color, boolean bold, boolean indented) 
	{
        final FormItem item = createPlain(owner, text, selectable, endsRow);
        // A negative color keeps the default textColor.
        if (color >= 0) {
            item.textColor = color;
        }
        if (indented) {
            // 19 pixels are added to the left offset used by paintTitle.
            item.indent = 19;
        }
        item.underline = true;
        // Set the style.
        switch (type) {
            case 10:
                item.code = 10;
                item.font = ItemList.fontSmall;
                break;
            case 11:
                item.code = 11;
                item.font = ItemList.fontHeader;
                break;
            case 12:
                item.code = 12;
                item.font = ItemList.fontBold;
                break;
            default:
                item.code = 0;
                item.font = ItemList.defaultFont;
                item.underline = false;
                break;
        }
        if (bold) {
            final int fontStyle = item.font.getStyle() | Font.STYLE_BOLD;
            item.font = Font.getFont(item.font.getFace(), fontStyle, item.font.getSize());
        }
        return item;
    }

	/**
	 * Code 1 is painted by paintLabel as a tinted full-width band with the text centered and cut
	 * to fit; it is not focusable.
	 */
	public static final FormItem createTitle(ItemList owner, String text) 
	{
        final FormItem item = new FormItem();
        item.enabled = false;
        item.active = true;
        item.visible = false;
        item.owner = owner;
        item.setText(text);
		item.font = ItemList.fontLarge;
        item.code = 1;
        item.hidden = false;
        return item;
    }

    /**
     * text must not be null, because setTextAndCaret reads its length before anything else. The
     * field starts in abc mode (inputMode 1) with no input flags.
     */
    public static final FormItem createTextField(ItemList owner, String label, String text) 
	{
        final FormItem item = new FormItem();
        item.visible = true;
        item.enabled = true;
        item.active = true;
		item.owner = owner;
		item.caption = label;
		item.setTextAndCaret(text);
        item.code = 2;
        item.hidden = true;
        item.spacing = 700;
        item.inputMode = 1;
        return item;
	}

    public static final FormItem createTextFieldWithLimits(ItemList owner, String label,
	  String text, int flags, int maxBufLen) 
	{
		final FormItem item = FormItem.createTextField(owner, label, text);
		item.setFlags(flags);
		item.setMaxLength(maxBufLen);
		return item;
	}

    public final String getText() 
	{
		return text.toString();
	}

    public final void edit() 
	{
		openTextBox();
	}

    /**
     * cycleMode(true) picks the starting mode for the new flags: digits when 2, 8, 131072 or
     * 262144 is set, otherwise abc.
     */
    public final void setFlags(final int flags) 
	{
        inputFlags = flags;
        cycleMode(true);
    }

    /**
     * Example: 0 or 1500 become 999, 20 stays 20; the stored value is returned.
     */
    public final int setMaxLength(int length) 
	{
        // Force the characters limit between the accepted constraints.
        if ( length > 0 && length <= 999 ) {
            maxLength = length;
        } else {
            maxLength = 999;
        }
        return maxLength;
    }

    /**
     * Replaces the whole buffer; null gives an empty one. wrappedText is cleared so painters
     * truncate again, but caretPos and caretX are left unchanged and the length is not checked
     * against maxLength.
     */
    public final void setText(String newText) 
	{
        wrappedText = null;
        if(newText == null) 
		{
            text = new StringBuffer();
            return;
        }
        text = new StringBuffer(newText);
    }

    /**
     * Sets text and moves the caret to its end, cutting the text to maxLength first, then notifies
     * the owner with true.
     */
    public final void setTextAndCaret(String newText) 
	{
        if(newText.length() > maxLength) 
		{
            text = new StringBuffer(newText.substring(0, maxLength));
        } else 
		{
            setText(newText);
        }
        // The 6-pixel inset matches where the painters draw text. Example: "ab" with 7-pixel
        // letters gives caretX 20 and caretPos 2.
        caretX = 6 + (text.length() == 0 ? 0 : font.stringWidth(text.toString()));
        caretPos = text.length();
        owner.setCurrentItem(this, true);
    }

    /**
     * Sets the text like setText, then notifies the owner with false, unlike setTextAndCaret,
     * which passes true and also moves the caret.
     */
    public final void replaceText(String content) 
	{
        // Set replacement text
        setText(content);
        if(code == 14) 
		{
            wrappedText = null;
        }
        // Update UI.
        owner.setCurrentItem(this, false);
    }

    /**
     * Rejects a null items array; starts with no row selected and focus on row 0. The labels array
     * is kept by reference and selected gets one flag per label.
     */
    public static final FormItem createChoiceGroup(ItemList owner, String label, int mode, String[] items, int[] icons) 
	{
        if(items == null) 
		{
            throw new IllegalArgumentException("Illegal to create empty ChoiceGroup");
        }
        FormItem item = new FormItem();
        item.visible = true;
        item.enabled = true;
        item.active = true;
        item.owner = owner;
        item.caption = label;
        item.choiceType = mode;
        item.choiceLabels = items;
        item.choiceImages = icons;
        item.selected = new boolean[item.choiceLabels.length];
        item.code = 5;
        return item;
    }

    /**
     * Copies every flag into selection, which must be at least as long as the choice count, and
     * returns how many are set. Example: flags {true, false, true} gives 2.
     */
    public final int countSelected(boolean[] selection) 
	{
        int nSelected = 0;
        for(int a = 0; a < selected.length; a++) 
		{
            selection[a] = selected[a];
            if(selected[a] == true) 
			{
                nSelected++;
            }
        }
        return nSelected;
    }

    /**
     * Returns the first selected row, or -1 when none is.
     */
    public final int indexOfSelected() 
	{
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return i;    
            }
        }
        return -1;
    }

    public final String getChoice(int index) 
	{
        return choiceLabels[index];
    }

    /**
     * Copies the flags without enforcing single selection; selection must be at least as long as
     * the choice count.
     */
    public final void setSelectedFlags(boolean[] selection) 
	{
        for(int a = 0; a < selected.length; a++) 
		{
            selected[a] = selection[a];
        }
    }

    /**
     * Sets one row's flag; for single-choice groups it then clears every other row.
     */
    public final void setSelected(int nIndex, boolean bSelected) 
	{
        if(nIndex < 0 || nIndex >= selected.length) 
		{        
            // An out-of-range index with nothing selected selects row 0 instead.
            if(indexOfSelected() < 0) 
			{
                nIndex = 0;
                selected[0] = true;
            }
        } else 
		{
            selected[nIndex] = bSelected;
        }
        // Passing false for a valid nIndex in a single-choice group leaves no row selected.
        if(choiceType != ChoiceGroup.MULTIPLE) 
		{
            for(int a = 0; a < selected.length; a++) 
			{
                if(a != nIndex) 
				{
                    selected[a] = false;
                }
            }
        }
    }

    public final int getChoiceCount() 
	{
        return selected.length;
    }

	/**
	 * Overlay image with code 6 placed at the given x and y, left-aligned; it is not focusable and
	 * is marked wrapped and overlay.
	 */
	public static final FormItem createImageAt(ItemList owner, int imageIndex, String text, int x, int y) 
	{
		FormItem item = new FormItem();
		item.visible = false;
		item.enabled = false;
		item.active = false;
        item.owner = owner;
        item.imageIndex = imageIndex;
		item.setText(text);
        item.code = 6;
		item.wrapped = true;
		item.posX = x;
		item.posY = y;
		item.overlay = true;
		item.frameCount = 1;
        item.frameIndex = 0;
		item.layout = Graphics.LEFT;
        return item;
    }

	/**
	 * Centered code 6 image; enabled decides whether updateBounds requests scrolling for it.
	 */
	public static final FormItem createImageItem(ItemList owner, int imageIndex, String text, boolean enabled) 
	{
		FormItem item = new FormItem();
        item.visible = false;
        item.enabled = enabled;
        item.active = true;
        item.owner = owner;
        item.imageIndex = imageIndex;
        item.setText(text);
        item.code = 6;
		item.layout = Graphics.HCENTER;
        return item;
	}

	/**
	 * frameCount below 1 becomes 1, and frameIndex is only kept when there is more than one frame.
	 * Active images are centered and inactive ones left-aligned; recalcSize also narrows inactive
	 * images to one frame's width.
	 */
	public static final FormItem createImageWithLayout(ItemList owner, int imageIndex, String text, int frameIndex,
	  int frameCount, boolean active, boolean visible, boolean enabled) 
	{
		final FormItem item = createImageItem(owner, imageIndex, text, enabled);
		item.frameCount = frameCount < 1 ? 1 : frameCount;
		item.frameIndex = item.frameCount > 1 ? frameIndex : 0;
        item.active = active;
        item.visible = visible;
        if(active == true) 
		{
            item.layout = Graphics.HCENTER;
        } else 
		{
            item.layout = Graphics.LEFT;
        }
		return item;
	}

    // Either plays the animation once up to its last frame or stops it right away.
    public final void endAnimation(boolean playToEnd) 
	{
        // Worked example: frameCount 10 and loopLength 2 set frameIndex to 7; advanceFrame then
        // moves to 8 and 9, and at 9 (frameCount - 1) hidden is cleared.
        if (playToEnd) {
            frameIndex = frameCount - loopLength - 1;
            looping = true;
            return;
        }
        // Without playToEnd, hidden is cleared at once and the frame stays where it is.
        hidden = false;
    }

	/**
	 * initialValue is stored as given; only setLevel clamps it to 0 through 100.
	 */
	public static final FormItem createGauge(ItemList owner, short initialValue) 
	{
        FormItem item = new FormItem();
        item.visible = false;
        item.enabled = true;
        item.active = true;
        item.owner = owner;
        item.code = 8;
        item.level = initialValue;
		return item;
	}

    /**
     * Example: -5 is stored as 0 and 150 as 100; the owner is notified with false.
     */
    public final void setLevel(final short level) 
	{
        this.level = level;
        if(this.level < 0) 
		{
            this.level = 0;
        }
        if(this.level > 100)
        {
            this.level = 100;
        }
        owner.setCurrentItem(this, false);
    }

    /**
     * The option builders differ only in the icon list and the scrolling flag; -1 means no icon.
     */
    public static final FormItem createSimpleOption(ItemList owner, String text) 
	{
        return createDropdown(owner, text, new int[]{ -1 }, false);    
	}

    public static final FormItem createCheckOption(ItemList owner, String text, boolean scrolling) 
	{
        return createDropdown(owner, text, new int[]{-1}, scrolling);    
	}

    public static final FormItem createIndexOption(ItemList owner, String text, int imageIndex) 
	{
        return createDropdown(owner, text, new int[]{ imageIndex }, false);    
	}

	/**
	 * icons must hold at least one element, since imageIndex copies icons[0].
	 */
	public static final FormItem createDropdown(ItemList owner, String text, int[] icons, boolean scrolling) 
	{
		final FormItem item = new FormItem();
        item.visible = true;
        item.enabled = true;
        item.active = true;
        item.owner = owner;
        item.code = 9;
        item.text = new StringBuffer(text);
        item.imageIndices = icons;
        item.imageIndex = icons[0];
        // Scrolling items store hidden and a spacing of 200; updateScroll later raises spacing to
        // 250 and copies it into the owner's interval.
        if(scrolling) 
		{
            item.scrolling = scrolling;
            item.hidden = true;
            item.spacing = 200;
        }
        // A text of exactly "-" makes the item invisible, which recalcSize turns into a 250 by 5
        // separator that paintDropdown draws as a line.
        if(text.equals("-")) 
		{
            item.visible = false;    
        }
        return item;
	}

    /**
     * Code 14 group whose key is its sortKey within a parent list; ascending and open set how
     * children are kept and whether they start visible.
     */
    public static final FormItem createNestedGroup(ItemList owner, String text, int imageOn, int imageOff, String key,
            boolean ascending, boolean open) 
	{
        return createItem(owner, text, imageOn, imageOff, (short) 14, key, ascending, open);
	}

    /**
     * Code 15 row with address stored as its sortKey; findOption compares against label, not
     * against this key.
     */
    public static final FormItem createLink(ItemList owner, String text, int icon, String address) 
	{
        return createItem(owner, text, icon, -1, (short) 15, address, true, false);
	}

    /**
     * Starts from an option with imageOn as its icon, then changes the code; only groups (14) keep
     * the open and closed images and set titled and ascending.
     */
    private static FormItem createItem(ItemList owner, String text, int imageOn, int imageOff, short type, String key,
            boolean ascending, boolean open) 
	{
        final FormItem item = createIndexOption(owner, text, imageOn);
        item.code = type;
        item.sortKey = key;
        item.open = open;
        if(type == 14) {
            item.imageOn = imageOn;
            item.imageOff = imageOff;
            item.titled = true;
            item.ascending = ascending;
        }
        return item;
    }

    /**
     * Adds each option in batch mode, so recalcSize and the owner updates run once, and only when
     * at least one option was accepted; returns how many were.
     */
    public final int addOptions(FormItem[] options) 
	{
        int added = 0;
        // Run through options to add and add them.
        for(int a = 0; a < options.length; a++) {
            if(addChild(options[a], true)) {
                added++;
            }
        }
        // If some were added, update the node.
        if(added > 0) {
            recalcSize();
            owner.itemChanged(this);
            owner.setCurrentItem(this, false);
        }
        return added;
    }

    public final boolean addOption(FormItem option) 
	{
        return addChild(option, false);
    }

    /**
     * Applies to the focused child when there is one, otherwise to the item itself; on a group
     * header the value is replaced by imageOn or imageOff at the next paintNested.
     */
    public final void setImage(int imageIndex) 
	{
        if(focusedOption != null) {
            focusedOption.imageIndex = imageIndex;
            return;
        }
        this.imageIndex = imageIndex;
    }

    /**
     * Clears wrappedText because paintRow shortens the text by the icon's width plus 8.
     */
    public final void setIcon(int iconIndex) 
	{
        if(focusedOption != null) {
            focusedOption.icon = iconIndex;
            focusedOption.wrappedText = null;
            return;
        }
        icon = iconIndex;
        wrappedText = null;
    }

    /**
     * Inserts option into a group's sorted list and returns whether it was accepted; batch skips
     * the re-measure and owner updates so addOptions can do them once.
     */
    private boolean addChild(FormItem option, boolean batch) 
	{
        if(code != 14) 
		{
            return false;
        }
        boolean added;
        // Options are kept sorted by their key.
        if(firstOption == null) 
		{
            firstOption = option;
            lastOption = option;
            added = true;
        } else if(added = firstOption.addSortedOption(option, ascending)) 
		{
            // addSortedOption only links the option into the chain, so a new head or tail is found
            // here by its missing prevOption or nextOption. With ascending false, an option whose
            // key equals an existing key is refused.
            if(option.prevOption == null) 
			{
                firstOption = option;
            }
            if(option.nextOption == null) 
			{
                lastOption = option;
            }
        }
        // Single additions re-measure and notify right away; batch additions leave that to the
        // caller.
        if(!batch && added) 
		{
            recalcSize();
            owner.itemChanged(this);
			owner.setCurrentItem(this, false);
        }
        return added;
	}

    /**
     * Drops the list by clearing the three references only; the removed options keep their links
     * to each other, and no re-measure or owner update happens.
     */
    public final void clearOptions() 
	{
        firstOption = null;
        focusedOption = null;
        lastOption = null;
    }

    public final void removeOption(FormItem option) 
	{
        unlinkOption(option, true, false);
	}

    /**
     * Does nothing unless this is a group; head and tail move only when they point at the option,
     * and focus moves only when focus is true and the option had it.
     */
    private void unlinkOption(FormItem option, boolean focus, boolean batch) 
	{
        if(code != 14) 
		{
            return;
        }
        // Relink the neighbours of the removed option.
        if(option.nextOption != null) 
		{
            option.nextOption.prevOption = option.prevOption;
        } else if(lastOption == option) 
		{
            lastOption = option.prevOption;
        }
        if(option.prevOption != null) 
		{
            option.prevOption.nextOption = option.nextOption;
        } else if(firstOption == option) 
		{
            firstOption = option.nextOption;
        }
        // Move the focus to a neighbouring option.
        if(focus && focusedOption == option) 
		{
            // Focus goes to the following option, or to the preceding one when the removed option
            // was last; with a single option it becomes null and the header row gets focus.
            if(focusedOption.nextOption != null) 
			{
                focusedOption = focusedOption.nextOption;
            } else 
			{
                focusedOption = focusedOption.prevOption;
            }
        }
        // The option's own links are cleared last because the focus move above still reads them.
        option.nextOption = null;
        option.prevOption = null;
        if(!batch) 
		{
            recalcSize();
            owner.itemChanged(this);
            owner.setCurrentItem(this, false);
        }
	}

    public final void setFocusedOption(FormItem option) 
	{
        this.focusedOption = option;
        owner.setCurrentItem(this, false);
    }

    /**
     * Changes the key and moves the option to its new sorted place; recalcSize and setCurrentItem
     * follow, but itemChanged is not called.
     */
    public final void setOptionKey(FormItem option, String sortKey) 
	{
        setKeyAndSort(option, sortKey, false);
    }

    private void setKeyAndSort(FormItem option, String sortKey, boolean batch) 
	{
        // Set new key and resort.
        option.sortKey = sortKey;
        resortOption(option);
        if(!batch) 
		{
            recalcSize();
			owner.setCurrentItem(this, false);
        }
	}

    /**
     * Moves the option only when its new key breaks order with an immediate neighbour: it is
     * unlinked, then walked toward the head or tail. Example: keys a, c, e with c renamed to f: f
     * is greater than e, so the option is unlinked and e.insertSortedBackward appends it, making
     * it lastOption.
     */
    private void resortOption(FormItem option) 
	{
        if(option.prevOption != null && option.sortKey.compareTo(option.prevOption.sortKey) < 0) 
		{
            option.prevOption.nextOption = option.nextOption;
            if(option.nextOption != null) 
			{
                option.nextOption.prevOption = option.prevOption;
            }
            if(lastOption == option) 
			{
                lastOption = option.prevOption;
            }
            option.prevOption.insertSortedForward(option);
            if(option.prevOption == null) 
			{
                firstOption = option;
                return;
            }
        } else if(option.nextOption != null && option.sortKey.compareTo(option.nextOption.sortKey) > 0) 
		{
            option.nextOption.prevOption = option.prevOption;
            if(option.prevOption != null) 
			{
                option.prevOption.nextOption = option.nextOption;
            }
            if(firstOption == option) 
			{
                firstOption = option.nextOption;
            }
            option.nextOption.insertSortedBackward(option);
            if(option.nextOption == null) 
			{
                lastOption = option;
            }
        }
	}

    /**
     * Walks toward the head: the option goes right after the first node whose key is smaller, or
     * becomes the new head when there is none. resortOption calls it only when the option's key is
     * smaller than the starting node's, so the insertion point is always before that node and
     * nextOption exists there.
     */
    private void insertSortedForward(FormItem option) 
	{
        if(option.sortKey.compareTo(sortKey) > 0) 
		{
            // Found position to insert to
            option.nextOption = nextOption;
            option.prevOption = this;
            nextOption.prevOption = option;
            nextOption = option;
            return;
        }
        // Continue search.
        if(prevOption != null) 
		{
            prevOption.insertSortedForward(option);
            return;
        }
        option.nextOption = this;
        prevOption = option;
        option.prevOption = null;
	}

    /**
     * Mirror of insertSortedForward toward the tail: the option goes right before the first node
     * with a larger key, or is appended after the last node.
     */
    private void insertSortedBackward(FormItem option) 
	{
        if(option.sortKey.compareTo(sortKey) < 0) 
		{
            option.nextOption = this;
            option.prevOption = prevOption;
            prevOption.nextOption = option;
            prevOption = option;
            return;
        }
        if(nextOption != null) 
		{
            nextOption.insertSortedBackward(option);
            return;
        }
        option.nextOption = null;
        option.prevOption = this;
        nextOption = option;
	}

    /**
     * Empty string while the header row has focus.
     */
    public final String getFocusedLabel() 
	{
        if(focusedOption != null) 
		{
            return focusedOption.label;
        }
        return "";
    }

    /**
     * Linear search from the head; an option matches on an equal label or when
     * AppConfig.sameAddress accepts the pair, and null is returned when none matches. Recursion
     * depth grows with the number of options.
     */
    public final FormItem findOption(String address) 
	{
        return findOptionFrom(firstOption, address);
    }

    private FormItem findOptionFrom(FormItem option, String address) 
	{
        if(option == null) 
        {
            return null;
        }
        if(!option.label.equals(address) && !AppConfig.sameAddress(option.label, address)) 
        {
            return findOptionFrom(option.nextOption, address);
        }
        return option;
	}

	/**
	 * Walks forward from this node and links option in front of the first node with a larger key,
	 * or appends it at the end; returns false only for a refused duplicate. Example: keys b and d,
	 * inserting c: c is not below b, so the walk reaches d and c goes between them.
	 */
	public final boolean addSortedOption(FormItem option, boolean allowDuplicates) 
	{
        if(!allowDuplicates && option.sortKey.compareTo(sortKey) == 0)
        {
            return false;
        }
        // A key equal to this node's (with duplicates allowed) falls through, so a new option goes
        // after all existing options with the same key.
        if(option.sortKey.compareTo(sortKey) < 0) 
        {
            option.nextOption = this;
            option.prevOption = prevOption;
            if(prevOption != null) 
            {
                prevOption.nextOption = option;
            }
            prevOption = option;
            return true;
        }
        if(nextOption == null) 
        {
            option.nextOption = null;
            option.prevOption = this;
            nextOption = option;
            return true;
        }
        return nextOption.addSortedOption(option, allowDuplicates);
	}

    /**
     * Draws a single line of text at the top left; nothing is drawn when the text is empty.
     */
    public final void paintTitle(Graphics g, boolean focused)
    {
        // Active items start 6 pixels in, and indent adds 19 more for indented text.
        int offset = (active ? 6 : 0) + indent;
        if (text.length() > 0) {
            // The highlight needs both visible and focus; non-selectable text is always drawn in
            // textColor.
            if(visible && focused) 
			{
                g.setColor(ItemList.darkColor);
                g.fillRect(offset - 1, 0, getWidth() + 2, getHeight());
                g.setColor(ItemList.selectionColor);
            } else 
			{
                g.setColor(textColor);
            }
            g.setFont(font);
            g.drawString(text.toString(), offset, 0, Graphics.TOP | Graphics.LEFT);
            // The underline runs along the last pixel row, one pixel in from the text offset and
            // getWidth() - 2 long.
            if(underline) 
			{
                g.drawLine(offset + 1, getHeight() - 1, offset + 1 + (getWidth() - 2), getHeight() - 1);
            }
        }
	}

    /**
     * Draws a tinted band across the clip width with the text centered, 2 pixels from the top.
     */
    public final void paintLabel(Graphics g, boolean focused) 
    {
        if (text.length() > 0) {
            g.setColor(ItemList.tintColor);
            g.fillRect(0, 0, g.getClipWidth(), getHeight());
            g.setColor(ItemList.disabledColor);
            g.setFont(font);
            // Truncated to the clip width once and cached in wrappedText.
            if (wrappedText == null) {
                wrappedText = ItemList.truncateText(font, text.toString(), g.getClipWidth());
            }
            g.drawString(wrappedText, g.getClipWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Silently drops the character at maxLength. Example: caret 2 in "abd" inserting 'c' gives
     * "abcd", caretPos 3 and caretX grown by the width of 'c'.
     */
    public final void addCharTo(char c) 
	{
        if(text.length() >= maxLength) 
		{
            return;
        }
        if(caretPos == text.length()) 
		{
            text.append(c);
        } else 
		{
            text.insert(caretPos, c);
        }
        caretX += font.charWidth(c);
        caretPos++;
	}

    /**
     * Removes the character before the caret and moves caretX back by its width; returns false
     * when the caret is already at 0.
     */
    public final boolean deleteChar() 
	{
        if(caretPos > 0) 
		{
            caretPos--;
            caretX -= font.charWidth(text.charAt(caretPos));
            text.deleteCharAt(caretPos);
            return true;
        }
        return false;
    }

    /**
     * Password fields keep the caret where it is. At position 0 the caret wraps to the end, and
     * when text plus hint is wider than the box, hintScroll lines the hint's end up with the right
     * edge. Example: text 100 pixels, hint 40, fieldWidth 120 gives hintScroll 100 + 40 + 6 - 120
     * = 26.
     */
    public final void moveCaretLeft() 
	{
		if (hasFlag(TextField.PASSWORD)) {
            return;   // Don't move caret for password fields.
        }
		if(caretPos > 0) {
            caretPos--;
            caretX -= font.charWidth(text.charAt(caretPos));
            return;
		}
        if(text != null) {
            caretPos = text.length(); // Set text caret position to the end of the box
            final int width = (text == null ? 0 : font.stringWidth(text.toString()));
            caretX = 6 + width;
            if (!MiscUtils.isEmpty(hint) && width + font.stringWidth(hint) + 6 > fieldWidth) {
                hintScroll = width + font.stringWidth(hint) + 6 - fieldWidth;
            }
        }
	}

    /**
     * Steps one character right; at the end it wraps to position 0 and the 6-pixel inset. Password
     * fields keep the caret where it is.
     */
    public final void moveCaretRight() 
	{
        if (hasFlag(TextField.PASSWORD)) {
            return;   // Don't move caret for password fields.
        }
        if(caretPos < text.length()) {
            caretX += font.charWidth(text.charAt(caretPos));
            caretPos++;
            return;
		}
        caretPos = 0;
        caretX = 6;
	}

    /**
     * Chooses inputMode from the flags; init picks the starting mode, while false advances to the
     * next allowed mode as the '#' key does.
     */
    public final void cycleMode(boolean init) 
	{
        // Flags 2, 8 or 131072 force digits on every call.
        if (!hasFlag(2) && !hasFlag(8) && !hasFlag(131072)) {
            // With 262144 set the mode only toggles between digits and abc, starting from digits.
            if(hasFlag(262144)) {
                if (!init && inputMode == 3) {
                    inputMode = 1;
                } else {
                    inputMode = 3;    
                }
            } else if (!init) {
                // Example: from 1 (abc) the next mode is 2 (ABC), or 3 (digits) when flag 1 is
                // set; from 3 the index reaches caseModeCount and wraps to 0 (Abc).
                inputMode++;
                if (inputMode == caseModeCount) {
                    inputMode = 0;
                }
                if(hasFlag(1) && inputMode == 2) {
                    inputMode++; // Skip the ABC mode.
                }
            } else {
                inputMode = 1; // abc mode
            }
        } else {
            inputMode = 3; // Digits only.
        }
        // Any mode change cancels a pending switch back to Abc.
        modePending = -1;
    }

    /**
     * Returns whether the key was consumed. Digit keys and '*' go through the multi-tap branch,
     * all other keys through the editing and navigation switch. Both branches end by recording the
     * key and time for repeat detection and notifying the owner with whether the text changed.
     */
    public final boolean handleKeyInput(int keyCode, boolean repeat) 
	{
        // Key codes are not logged for password fields.
        if (!hasFlag(TextField.PASSWORD)) {
            DebugLog.log("TextField.keyPressedHandled: " + keyCode);
        }
        boolean modified = false;
        long time = System.currentTimeMillis();
        char[] keyChars;
        boolean handled;
        // getKeyChars yields a character list only for digits and '*'; null sends the key to the
        // switch below.
        if((keyChars = getKeyChars(keyCode - '0', false)) != null) 
		{
            // The first key after the field was marked for clearing empties it.
            if(hasFlag(524288)) {
                setFlag(524288, false);
                caretPos = 0;
                caretX = 6;
                text.setLength(0);
            }
            int[] charIndices = null;
            // '*' has no keyMap row; its single space is used as it is.
            if(keyCode != '*') {
                // Mode 3 uses the digit-only column, password fields and flag 1 the restricted
                // column, other fields the full list (null). Example: key '1' with flag 1 allows
                // indices 0, 3, 6, 7, 8, 10, that is . - 1 @ : _.
                if(inputMode == 3) {
                    charIndices = keyMap[keyCode - '0'][2];
                } else if(!hasFlag(1) && !hasFlag(TextField.PASSWORD)) {
                    charIndices = keyMap[keyCode - '0'][0];
                } else {
                    charIndices = keyMap[keyCode - '0'][1];
                }
            }
            int count = charIndices != null ? charIndices.length : keyChars.length;
            handled = true;
            // The same key again within one second, or held down, replaces the previous character
            // instead of adding one. Example: key '2' pressed three times quickly in abc mode
            // gives a, b, c; a fourth press gives '2' and a fifth 'a' again.
            if(count > 1 && lastKey == keyCode && (repeat || isRecentKey(time))) {
                // Same key again: replace the last character with the next one.
                deleteChar();
                // A held key replaces the letter just typed with the key's digit, since the
                // numeric column holds only the digit's index.
                if(repeat) {
                    cycleIndex = 0;
                    charIndices = keyMap[keyCode - '0'][2];
                    count = charIndices.length;
                } else {
                    cycleIndex++;
                    if(count == cycleIndex) {
                        cycleIndex = 0;
                    }
                }
            } else {
                // A new key starts at the first character and adjusts the case from the character
                // before the caret.
                cycleIndex = 0;
                // Adjust the case to the preceding character.
                if(text.length() > 0 && caretPos > 0) {
                    // In Abc mode any preceding character other than a space or a sentence-ending
                    // mark drops to abc, so only the first letter after such a mark is capital;
                    // after that switch, a sentence-ending mark before the caret brings Abc back.
                    // keyChars is fetched again because its case changed.
                    if(inputMode == 0) {
                        if(".!?\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd".indexOf(text.charAt(caretPos - 1)) == -1
                                && " ".indexOf(text.charAt(caretPos - 1)) == -1) {
                            setMode(false);
                            keyChars = getKeyChars(keyCode - '0', false);
                        }
                    } else if(modePending == 0 && ".!?\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd".indexOf(text.charAt(caretPos - 1)) > -1) {
                        setMode(true);
                        keyChars = getKeyChars(keyCode - '0', false);
                    }
                }
            }
            // Returns early without recording lastKey or lastKeyTime and without notifying the
            // owner.
            if(text.length() >= maxLength || count < 1) {
                return true;
            }
            // The chosen index goes through charIndices when a column applies. Example: numeric
            // mode and key '7': column {4} picks index 4 of row 7, the character '7'.
            addCharTo(charIndices != null ? keyChars[charIndices[cycleIndex]] : keyChars[cycleIndex]);
            modified = true;
            caretVisible = false;
        } else {
            handled = true;
            cycleIndex = 0; // Reset
            switch(keyCode) {
                case -8:
                // A marked field is emptied; otherwise one character is removed. Returns false
                // when nothing could be deleted, that is at caret 0 on an unmarked field.
                case -7:
					// Clear all characters or remove one and update display.
                    if(hasFlag(524288)) {
                        setFlag(524288, false);
                        caretPos = 0;
                        caretX = 6;
                        text.setLength(0);
                        modified = true;
                    } else {
                        modified = deleteChar();
                    }
                    handled = modified;
                    caretVisible = false;
                    break;
                case -4: // Right
					// With a hint and the caret at the end, Right first scrolls the hint left by
					// the width of its first character until its end fits the box; only then does
					// the caret wrap to the start and the scroll reset.
					if (!MiscUtils.isEmpty(hint) && caretPos >= text.length()) {
                        if (hintEndX > fieldWidth - 7) { // The text area's width, clip width - 12.
                            hintScroll += font.charWidth(hint.charAt(0));
                            break;
                        }
                        hintScroll = 0;
                        moveCaretRight();
                        break;
                    }
                    moveCaretRight();
					break;
                case -3: // Left
					// Left undoes hint scrolling while the caret lies within 12 pixels of the
					// scrolled edge, one first-character width at a time and never below 0;
					// otherwise the caret moves.
					if (!MiscUtils.isEmpty(hint) && hintScroll > 0 && caretX < hintScroll + 12) {
                        hintScroll -= font.charWidth(hint.charAt(0));
                        if (hintScroll < 0) {
                            hintScroll = 0;
                        }
                        break;
                    }
                    moveCaretLeft();
					break;
                case 35: // '#'
                    // '#' steps to the next allowed input mode.
                    cycleMode(false);
                    break;
				case 42: // '*'
                    openTextBox();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        // Recorded for every key that reaches here, so a multi-tap sequence breaks as soon as any
        // other key comes between.
        lastKeyTime = time;
        lastKey = keyCode;
        owner.setCurrentItem(this, modified);
        return handled;
	}

    /**
     * Draws the caption, the mode indicator when focused, the input box, the text scrolled so the
     * caret stays visible, and the caret line.
     */
    public final void paintTextField(Graphics g, boolean bFocused) 
	{
		if(caption != null) 
		{
            g.setColor(ItemList.backgroundColor);
            g.setFont(labelFont);
            g.drawString(caption, 6, 2, Graphics.TOP | Graphics.LEFT);
        }
        // y is the top of the input box, one caption line plus padding below the top.
        int y = 2 + (labelFont.getHeight() + 2);
        if(visible && bFocused) 
		{
            g.setColor(0xa5a5a5);
            char[] mode = caseModes[inputMode];
			int modeWidth = font.charsWidth(mode, 0, mode.length);
			// The indicator box ends 2 pixels from the right edge and sits just above the input
			// box.
			g.fillRect(g.getClipWidth() - modeWidth - 2, y - font.getHeight(), modeWidth, font.getHeight());
			g.setColor(0xffffff);
            g.drawChars(mode, 0, mode.length, g.getClipWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
		g.setFont(font);
		final int height = font.getHeight();
		g.setColor(ItemList.selectionColor);
		g.fillRect(2, y, g.getClipWidth() - 1 - 4, height + 4);
		g.setColor(ItemList.backgroundColor);
		g.drawRect(2, y, g.getClipWidth() - 1 - 4, height + 4);
        final int initX = g.getClipX();
        final int initY = g.getClipY();
		final int initWidth = g.getClipWidth();
		final int initHeight = g.getClipHeight();
		// Text drawing is clipped to the box interior, 6 pixels in on each side; the original clip
		// is restored at the end.
		g.clipRect(6, y + 2, g.getClipWidth() - 12, height);
        final int clipRight = g.getClipX() + g.getClipWidth() - 1;
		int x = caretX; // Default caret position unless set otherwise.
		if(text != null) 
		{
            String tx;
            if(hasFlag(TextField.PASSWORD) && text.length() > 0) 
			{
                StringBuffer masked = new StringBuffer(text.length());
                // Every character but the last is masked; the last one shows for one second after
                // a key while focused and the caret is hidden.
                for (int a = 0; a < text.length() - 1; a++) 
				{
                    masked.append('*');
                }
                // Briefly show the last typed character of a password.
                if(bFocused && !caretVisible && isRecentKey(System.currentTimeMillis())) 
				{
                    masked.append(text.charAt(text.length() - 1));
                } else 
				{
                    masked.append('*');
                }
                tx = masked.toString();
                x = 6 + font.stringWidth(tx);
            } else 
			{
                tx = text.toString();
            }
            // Only the line holding the caret is shown, from its start, and x becomes the caret's
            // offset within that line. Example: "ab\ncd" with caret 4 gives lineStart 3 and shows
            // "cd" with x = 6 + width of "c".
            if(tx.indexOf('\n') > -1) {
                int lineStart = tx.lastIndexOf('\n', caretPos - 1) + 1;
                x = 6 + font.stringWidth(tx.substring(lineStart, caretPos));
                tx = tx.substring(lineStart);
            }
            // Text wider than the box is shifted left by the overflow. Example: clipRight 170 and
            // x 200 draw the text at 6 - 30 = -24, keeping the caret end visible.
            if(x > clipRight) 
			{
                g.drawString(tx, 6 - (x - clipRight), y + 2, Graphics.TOP | Graphics.LEFT);
            } else 
			{
                g.drawString(tx, 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
		if (visible && bFocused && caretVisible) {
			final int top = y + 2;
            // The caret never goes past the right edge of the clipped box.
            final int caret = x > clipRight ? clipRight : x;
            g.drawLine(caret, top, caret, top + font.getHeight());
        }
		
		// Clean up and return
        g.setClip(initX, initY, initWidth, initHeight);
    }

    /**
     * Same layout as paintTextField, with rounded shapes, a hint after the text, horizontal hint
     * scrolling and the character before the caret drawn on its own so it can be highlighted after
     * a key.
     */
    public final void paintRoundedTextField(Graphics g, boolean bFocused) 
	{
		if(caption != null) 
		{
            g.setColor(ItemList.backgroundColor);
            g.setFont(labelFont);
            g.drawString(caption, 6, 2, Graphics.TOP | Graphics.LEFT);
        }
        int y = 2 + (labelFont.getHeight() + 2);
        if(visible && bFocused) 
		{
            final char[] mode = caseModes[inputMode];
			final int modeWidth = font.charsWidth(mode, 0, mode.length);
			g.setColor(ItemList.scrollTrackColor);
            g.fillRoundRect(g.getClipWidth() - modeWidth - 2, y - font.getHeight(), modeWidth, font.getHeight(), 2, 2);
            g.setColor(ItemList.arrowColor);
            g.drawChars(mode, 0, mode.length, g.getClipWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
		// Saved for the key handlers, so hint scrolling uses the box width from the last paint.
		fieldWidth = g.getClipWidth() - 1 - 4;
		g.setFont(font);
		final int height = font.getHeight();
		if(visible && bFocused) 
		{
			g.setColor(ItemList.borderColor);
		} else 
		{
			g.setColor(ItemList.dividerColor);
		}
		g.fillRoundRect(2, y, g.getClipWidth() - 1 - 4, height + 4, 2, 2);
		if(visible && bFocused) 
		{
			g.setColor(ItemList.titleColor);
		} else 
		{
			g.setColor(ItemList.shadowColor);
		}		
		g.drawRoundRect(2, y, g.getClipWidth() - 1 - 4, height + 4, 2, 2);
		g.setColor(ItemList.backgroundColor);
        final int initX = g.getClipX();
        final int initY = g.getClipY();
		final int initWidth = g.getClipWidth();
		final int initHeight = g.getClipHeight();
        // Taken before the clip is narrowed below, so it is the right edge of the whole item area.
        final int clipRight = g.getClipX() + g.getClipWidth() - 1;
		int x = caretX; // Default caret position unless set otherwise.
		if (text != null) 
		{
            String tx;
            if (hasFlag(TextField.PASSWORD) && text.length() > 0) {
                StringBuffer masked = new StringBuffer(text.length());
				// A field marked for clearing shows every character masked, even right after a
				// key.
				if (hasFlag(524288) && text.length() > 0) {
                    for (int a = 0; a < text.length(); a++) {
                        masked.append('*');
                    }
				} else if(bFocused && !caretVisible && isRecentKey(System.currentTimeMillis())) {
                    for (int a = 0; a < text.length() - 1; a++) {
                        masked.append('*');
                    }
                    masked.append(text.charAt(text.length() - 1));
                } else {
                    for (int a = 0; a < text.length(); a++) {
                        masked.append('*');
                    }
                }
				tx = masked.toString();
                x = 6 + font.stringWidth(tx);
			} else 
			{
                tx = text.toString();
            }
            // pos is the caret index within the line shown and is shifted with it when only the
            // caret's line is drawn.
            int pos = caretPos; // Caret index in the line shown.
            if(tx.indexOf('\n') > -1) {
                int lineStart = tx.lastIndexOf('\n', caretPos - 1) + 1;
                x = 6 + font.stringWidth(tx.substring(lineStart, caretPos));
                tx = tx.substring(lineStart);
                pos -= lineStart;
            }
			// scroll is the overflow of the caret past the right edge, 0 when it fits; it shifts
			// every piece drawn below.
			int scroll = 0; // Scroll amount
            if(x > clipRight) 
			{
                scroll = x - clipRight;
            }
            // Highlight the text that the next key will clear.
            if(hasFlag(524288)) 
			{
                // The marked text gets a background-colored fill capped at the box width, with the
                // text drawn over it in selectionColor.
                final int markWidth = Math.min(g.getClipWidth() - 1 - 4, font.stringWidth(tx));
                g.setColor(ItemList.backgroundColor);
                g.fillRect(6, y, markWidth, height + 4);
                g.setColor(ItemList.selectionColor);
            }
            g.clipRect(6, y + 2, g.getClipWidth() - 12, height);

			// Draw the part before the current position.
            if(pos - 1 >= 0) 
			{
                // Text before the caret minus its last character; that character is drawn on its
                // own below. Example: "abc" with pos 3 draws "ab" here, nothing after the caret,
                // and 'c' at 6 plus the width of "ab".
                g.drawString(tx.substring(0, pos - 1), 6 - scroll - hintScroll, y + 2,
                        Graphics.TOP | Graphics.LEFT);
			}

			// Draw the part after the current position.
            if (pos + 1 <= tx.length()) 
			{
                // Text from the caret on, placed after the width of everything before the caret.
                g.drawString(tx.substring(pos, tx.length()), 6 - scroll - hintScroll + font.stringWidth(
						tx.substring(0, pos)), y + 2, Graphics.TOP | Graphics.LEFT);
            }

			// Change color and draw the current character.
            if(isRecentKey(System.currentTimeMillis()) && bFocused && !hasFlag(524288)) 
			{
                // The character just typed stands out in scrollColor for one second after the key,
                // unless the field is marked.
                g.setColor(ItemList.scrollColor);
            }
            // Drawn only when there is a character before the caret, that is pos 1 or more.
            if(pos - 1 < tx.length() && pos - 1 >= 0) 
			{
                final int drawX = 6 - scroll - hintScroll + font.stringWidth(tx.substring(0, pos - 1));
                g.drawChar(tx.charAt(pos - 1), drawX, y + 2, Graphics.TOP | Graphics.LEFT);
            }
			// The hint follows the text directly, darker while focused.
			if (!MiscUtils.isEmpty(hint)) {
                if (bFocused) {
                    g.setColor(ItemList.shadowColor);
				} else {
					g.setColor(ItemList.backgroundColor);
				}
                g.drawString(hint, 6 - scroll - hintScroll + font.stringWidth(tx), y + 2,
                        Graphics.TOP | Graphics.LEFT);
                // Right end of text plus hint after scrolling; the Right key compares it with
                // fieldWidth - 7.
                hintEndX = 6 - scroll - hintScroll + font.stringWidth(new StringBuffer().append(tx).append(hint).toString());
            }
            g.setColor(ItemList.backgroundColor);
        }
		if(visible && bFocused && caretVisible && !hasFlag(524288)) 
		{
			final int top = y + 2;
            // The caret moves left with the hint scroll, like the text.
            final int caret = (x > clipRight ? clipRight : x) - hintScroll;
            g.drawLine(caret, top, caret, top + font.getHeight());
        }
        g.setClip(initX, initY, initWidth, initHeight);
    }

    /**
     * Runs through setFocused for text fields. The caret stops blinking for one second after each
     * key, so it stays hidden while typing; the case rule from handleKeyInput is also applied
     * here.
     */
    public final void updateCaretBlink(boolean bFocused) 
	{
        if (bFocused && !isRecentKey(System.currentTimeMillis())) {
            caretVisible = !caretVisible;
            // Adjust the case to the character before the caret.
            if (text.length() > 0 && caretPos > 0) {
                if(inputMode == 0) {
                    if(".!?\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd".indexOf(text.charAt(caretPos - 1)) == -1
                            && " ".indexOf(text.charAt(caretPos - 1)) == -1) {
                        setMode(false);
                    }
                } else if(modePending == 0 && ".!?\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd".indexOf(text.charAt(caretPos - 1)) > -1) {
                    setMode(true);
                }
            }

            // Update owner.
            owner.setCurrentItem(this, false);
        }
        // Mark an idle password field to be cleared by the next key.
        if(hasFlag(TextField.PASSWORD) && !hasFlag(524288) &&
                System.currentTimeMillis() - lastKeyTime > 30000L) 
		{        
            // lastKeyTime starts at -1, so a password field that has never had a key press is
            // marked on the first call; later, 30 seconds without a key marks it, and the next key
            // or delete empties it.
            setFlag(524288, true);
            owner.setCurrentItem(this, false);
        }
	}

	/**
	 * true selects Abc and cancels any pending switch; false selects abc and leaves a switch back
	 * to Abc pending.
	 */
	public final void setMode(boolean capitalize) 
	{
		if (capitalize) {
			inputMode = 0; // Abc mode
			modePending = -1;
			return;
		}
		inputMode = 1; // abc mode
		modePending = 0;
	}

    /**
     * Needs all bits of the mask; for a single-bit flag this is a plain bit test.
     */
    public final boolean hasFlag(final int flag) 
	{
		if((inputFlags & flag) == flag) 
		{
			return true;
		}
		return false;
    }
	
    /**
     * Clearing uses XOR, which flips the bits; the callers here only clear 524288 after hasFlag
     * has confirmed it is set.
     */
    public final void setFlag(final int flag, boolean hasFlag) 
    {
        if(hasFlag) 
        {
            inputFlags |= flag;
            return;
        }
        inputFlags ^= flag;
    }

    /**
     * iValue is keyCode - '0'. Digits return the key's list, lowercase in abc mode and as a new
     * uppercase copy in every other mode; '*' returns spaceChars; anything else returns null.
     */
    public final char[] getKeyChars(int iValue, boolean bChars) 
	{
        if(iValue >= 0 && iValue < FormItem.keyChars.length) 
		{
            if (inputMode == 1) {
                return FormItem.keyChars[iValue];
            }
            return toUpperChars(FormItem.keyChars[iValue], false);
        }
        if(iValue + '0' == '*') 
		{
            return spaceChars;
        }
        return null;
	}

    /**
     * True within one second of the last recorded key; this window drives multi-tap, the password
     * reveal, the caret pause and the character highlight.
     */
    public final boolean isRecentKey(long now) 
	{
		if (now - lastKeyTime < 1000L) 
		{
			return true;
		}
		return false;
    }

    /**
     * Returns a new array and leaves the input unchanged; every call in this class passes
     * firstOnly false, so all characters are uppercased.
     */
    public static final char[] toUpperChars(char[] chars, boolean firstOnly) 
	{
		int count = chars.length;
		char upper[] = new char[count];
		if(firstOnly) 
		{
			count = 1;
		}
		for(int i = 0; i < count; i++) 
		{
			upper[i] = Character.toUpperCase(chars[i]);
		}
		return upper;
	}

	/**
	 * The TextBox takes maxLength as its size and ANY as its constraint whatever inputFlags say;
	 * TextBox rejects text longer than its size. The result comes back through commandAction.
	 */
	public final void openTextBox() 
	{
		final String title = (caption != null ? caption : "");
		editor = new TextBox(title, text.toString(), maxLength, TextField.ANY);
		editor.addCommand(ItemList.okCommand);
		editor.addCommand(ItemList.backCommand);
		editor.setCommandListener(this);
		UiWindowManager.show(new ScreenWrapper(editor));
	}

    /**
     * Key -1 moves focus up a row and -2 down, each only within the list, so the ends do not wrap.
     * The owner is notified after every key, even one that moved nothing, but the return value
     * reports only a real move.
     */
    public final boolean handleNavigate(int keyCode) 
	{
        boolean changed = false;
        if(keyCode == -1) 
		{
            if(selected.length > 1 && focusIndex > 0) 
			{
                // Move backward.
                focusIndex--;
                updateBounds();
                changed = true;
            }
        } else if(keyCode == -2 && selected.length > 1 && focusIndex < selected.length - 1) 
		{
            // Move forward.
            focusIndex++;
            updateBounds();
            changed = true;
        }
        owner.setCurrentItem(this, true);
        return changed;
    }

    /**
     * Draws the caption, then one row per choice with a box for multiple choice or a circle
     * otherwise, an optional icon and the label, then check marks for selected rows.
     */
    public final void paintChoiceList(Graphics g, boolean bFocused) 
	{
        int y = 2;
        g.setColor(ItemList.backgroundColor);
        if(caption != null) 
		{
            g.setFont(labelFont);
            g.drawString(caption, 6, 2, Graphics.TOP | Graphics.LEFT);
            y = 2 + (labelFont.getHeight() + 2);
            g.setFont(font);
        }
        final int height = font.getHeight();
        // Box and circle size is font height minus 4. Example: font height 16 gives 12-pixel boxes
        // on 18-pixel rows (height + 2).
        final int boxSize = height - 4;
        for (int a = 0; a < choiceLabels.length; a++) 
		{
            // Paint background and text for appropriate mode first.
            if(visible && bFocused && focusIndex == a) 
			{
                // The focused row is inverted: a dark bar with a white box and a white label.
                g.setColor(ItemList.darkColor);
                g.fillRect(2, y, g.getClipWidth() - 1 - 4, height + 1);
                g.setColor(0xffffff);
                if(choiceType == ChoiceGroup.MULTIPLE) 
				{
                    g.fillRect(7, y + 2 + 1, boxSize, boxSize);
                    g.setColor(0);
                    g.drawRect(6, y + 2, boxSize, boxSize);
                } else 
				{
                    g.fillArc(6, y + 2, boxSize, boxSize, 0, 360);
                    g.setColor(0);
                    g.drawArc(6, y + 2, boxSize, boxSize, 0, 360);
                }
                Image icon = null;
                int iconInset = 0;
                // Icons are optional per row; the label is pushed right by the icon width plus 6.
                if(choiceImages != null && a < choiceImages.length) 
				{
                    icon = MiscUtils.getImage(choiceImages[a]);
                }
                if(icon != null) 
				{
                    iconInset = icon.getWidth() + 6;
                    g.drawImage(icon, 6 + height, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
                }
                g.setColor(0xffffff);
                g.drawString(choiceLabels[a], 6 + height + iconInset, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(ItemList.backgroundColor);
            } else 
			{
                if(choiceType == ChoiceGroup.MULTIPLE) 
				{
                    g.drawRect(6, y + 2, boxSize, boxSize);
                } else 
				{
                    g.drawArc(6, y + 2, boxSize, boxSize, 0, 360);
                }
                Image icon = null;
                int iconInset = 0;
                if(choiceImages != null && a < choiceImages.length) 
				{
                    icon = MiscUtils.getImage(choiceImages[a]);
                }
                if(icon != null) 
				{
                    iconInset = icon.getWidth() + 6;
                    g.drawImage(icon, 6 + height, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
                }
                g.drawString(choiceLabels[a], 6 + height + iconInset, y, Graphics.TOP | Graphics.LEFT);
            }
            // Paint check marks/fill the arc.
            if(selected[a]) 
			{
                // A checked multiple row gets an X across its box; a selected single row gets a
                // smaller filled dot inside its circle.
                int offsetY = y + 2;
                if(choiceType == ChoiceGroup.MULTIPLE) 
				{
                    g.drawLine(6, offsetY, 6 + boxSize, offsetY + boxSize);
                    g.drawLine(6, offsetY + boxSize, 6 + boxSize, offsetY);
                } else 
				{
                    g.fillArc(8, y + 2 + 2, boxSize - 3, boxSize - 3, 0, 360);
                }
            }
            y += height + 2;
        }
    }

    /**
     * Draws the indexed icon, a focus frame or translucent layer, and the text aligned by
     * alignment and centered vertically.
     */
    public final void paintImageBox(Graphics g, boolean bFocused) 
	{
        if (MiscUtils.isEmpty(imageName)) {
            MiscUtils.drawIcon(imageIndex, g, frameCount, frameIndex, layout, -1, -1);
        }
        int width = compact ? 30 : Math.min(getMeasuredWidth(), g.getClipWidth());
        int height = compact ? 30 : getMeasuredHeight();
        // recalcSize added priority to the measured size, so the focus frame subtracts it again.
        int padding = priority;
        if(bFocused) 
		{
            g.setColor(ItemList.darkColor);
            g.drawRect(0, 0, width - padding - 1, height - padding - 1);
        } else if (translucent) {
            // A full ARGB pixel array is built on every paint, and drawRGB with processAlpha true
            // blends it over what is beneath.
            int[] data = new int[width * height];
            for (int i = 0; i < data.length; i++) {
                data[i] = 0x54ffffff; // Semi-transparent white
            }
            g.drawRGB(data, 0, width, 0, 0, width, height, true);
        }
        if(text != null && text.length() > 0) 
		{
            int x = 6;
            if(alignment == Graphics.HCENTER) 
            {
                x = g.getClipWidth() / 2;
            } else if (alignment == Graphics.RIGHT) 
            {
                x = g.getClipWidth() - 6;
            }
            // The text is centered vertically within the box height.
            final int textY = (height - font.getHeight()) / 2;
            g.setColor(ItemList.backgroundColor);
            g.drawString(text.toString(), x, textY, alignment | Graphics.TOP);
        }
	}

    /**
     * Non-looping example: frameCount 8, loopStart 3 and loopLength 2 show frames 0 to 5, then
     * jump from 6 back to 3, so 3, 4, 5 repeat. With the defaults (0 and 0) every frame plays and
     * the index returns to 0.
     */
    public final void advanceFrame(boolean focused) 
	{
        frameIndex++;
		if (looping) {
            if (frameIndex >= frameCount - 1) {
                hidden = false;
            }
		} else if(frameIndex == frameCount - loopLength) {
            // Repeat the loop
            frameIndex = loopStart;
        }
        owner.setCurrentItem(this, false);
	}

    /**
     * Consumes only key -5 and only when a handler is set.
     */
    public final boolean handleAction(int keyCode) 
	{
        if (keyCode == -5 && commandHandler != null) {
            commandHandler.onCommand(command, this, owner);
            return true;
        }
        return false;
	}

    /**
     * Draws the image placed by layout, with text in the large font centered over it, and a double
     * focus frame when focused; nothing is drawn when the image is missing.
     */
    public final void paintImage(Graphics g, boolean bFocused) 
	{
		Image image = MiscUtils.getImage(imageIndex);
		if(image == null) {
            return;
        }
		int x = 0;
		if(layout == Graphics.HCENTER) {
			x = (g.getClipWidth() - image.getWidth()) >> 1;
		} else if (layout == Graphics.RIGHT) {
			x = g.getClipWidth() - image.getWidth();
		}
		// Paint the image graphic.
		g.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);
        if(text != null) {
            int textX = 6;
			if(layout == Graphics.HCENTER) {
                textX = g.getClipWidth() >> 1;
			} else if(layout == Graphics.RIGHT) {
                // For RIGHT the text is centered half the image width from the right edge, so it
                // sits over the image.
                textX = g.getClipWidth() - (image.getWidth() >> 1);
			}
            g.setFont(ItemList.fontLarge);
			int textY = (image.getHeight() - ItemList.fontLarge.getHeight()) >> 1;
            g.drawString(text.toString(), textX, textY, Graphics.TOP | Graphics.HCENTER);
        }
        if(bFocused) {
			// Draw the focus indicator.
			int frameX = (g.getClipWidth() - image.getWidth()) >> 1;
			// The two rectangles form a 2-pixel frame around the horizontally centered image
			// position.
			g.setColor(ItemList.darkColor);
            g.drawRect(frameX, 0, image.getWidth(), image.getHeight());
            g.drawRect(frameX - 1, -1, image.getWidth() + 2, image.getHeight() + 2);
        }
    }

    /**
     * Example: clip width 200 gives a 160-pixel bar starting at x 20, and level 25 fills 25 * 160
     * / 100 = 40 pixels.
     */
    public final void paintGauge(Graphics g, boolean bFocused) 
	{
        final int barWidth = g.getClipWidth() - 40;
		g.setColor(ItemList.selectionColor);
        g.fillRect(20, 5, barWidth, 10);
        g.setColor(ItemList.backgroundColor);
        g.drawRect(20, 5, barWidth, 10);
		g.fillRect(20, 5, level * barWidth / 100, 10);
    }

    /**
     * Closes an open dropdown's option list and measures it again; the counterpart of the opening
     * in onFocusGained.
     */
    public final void setFlag(final int keyCode) 
	{
        if(dirty && options != null) 
		{
            switch(code) {
                case 9:
                    dropdownOpen = false;
                    recalcSize();
                    owner.setCurrentItem(this, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a separator line, or a row with optional focus box, icons, text and, when open, the
     * option list below.
     */
    public final void paintDropdown(Graphics g, boolean bFocused) 
	{
        final int clipHeight = getMeasuredHeight();
        // Invisible dropdowns get a height of 5 plus priority in recalcSize; a measured height of
        // exactly 5 is drawn as a line.
        if(clipHeight == 5) 
		{
            // Separator line.
            g.setColor(0xe0e0e0);
            final int clipWidth = g.getClipWidth();
            g.drawLine(3, 3, clipWidth - 6, 3);
            return;
        }
        g.setFont(ItemList.fontPlain);
		int clipWidth = getMeasuredWidth();
		if(clipWidth > g.getClipWidth()) 
		{
			clipWidth = g.getClipWidth();
		}
        int x = 0;
        int textY = 0;
        if(bFocused) 
		{
			// AppConfig.isModeThree picks between a bordered box and a box with a one-pixel offset
			// shadow.
			if (AppConfig.isModeThree()) {
                g.setColor(ItemList.scrollBarColor);
                g.fillRect(0, 0, clipWidth, clipHeight);
                g.setColor(ItemList.darkColor);
                g.fillRect(1, 1, clipWidth - 1 - 1, clipHeight - 1 - 1);
            } else {
                g.setColor(ItemList.scrollBarColor);
                g.fillRect(1, 1, clipWidth, clipHeight);
                g.setColor(ItemList.darkColor);
                g.fillRect(0, 0, clipWidth - 1, clipHeight - 1);
            }
            g.setColor(ItemList.selectionColor);
        } else {
			g.setColor(ItemList.backgroundColor);
        }
        x += 2;    // Padding
        final int fontHeight = ItemList.fontPlain.getHeight();
		int imageHeight = 0;
		
        // With an icon taller than the font, icons and text sit at y 2; otherwise they start 2
        // plus half the height difference down. Every icon shares that y and x advances by each
        // width plus 2.
        if(imageIndices != null && imageIndices[0] != -1) 
		{
            final Image image = MiscUtils.getImage(imageIndices[0]);
			// Align to the text.
            if((imageHeight = image.getHeight()) > fontHeight) 
			{
				textY += 2;
            } else 
			{
                textY = 2 + (fontHeight - image.getHeight()) / 2;
            }
			// Draw each image across the width.
            for(int a = 0; a < imageIndices.length; a++) 
			{
                final Image icon = MiscUtils.getImage(imageIndices[a]);
                g.drawImage(icon, x, textY, Graphics.TOP | Graphics.LEFT);
                x += icon.getWidth() + 2;
            }
        }
        if(highlightColor >= 0) 
		{
            g.setColor(highlightColor);
        }
        // Cached, truncated to the width left after the icons.
        if(wrappedText == null) 
		{
            wrappedText = ItemList.truncateText(font, text.toString(), g.getClipWidth() - x);
        }
        // While the marquee is scrolled, text is drawn from scrollOffset characters in and uncut;
        // at offset 0 the cached truncated text is used.
        g.drawString(scrollOffset > 0 ? text.toString().substring(scrollOffset) : wrappedText, x, textY, Graphics.TOP | Graphics.LEFT);
		
		// Draw the options if dropdown is opened
        int rowY;
        // Option rows start below the taller of the icon and the text line.
        if(imageHeight > fontHeight) 
		{
            rowY = textY + imageHeight;
        } else 
		{
            rowY = textY + fontHeight;
        }
        // Each option gets one font-height row, truncated to the clip width.
        if(dropdownOpen && dirty && options != null) 
		{
            for(int a = 0; a < options.length; a++) 
			{
                final String option = options[a];
                g.drawString(ItemList.truncateText(font, option, g.getClipWidth()), x, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += fontHeight;
            }
        }
    }

    /**
     * Moves a scrolling dropdown's text one character per tick in a back-and-forth marquee while
     * focused; any other state resets to the start.
     */
    public final void updateScroll(boolean focused) 
	{
        // Needs wrappedText, so nothing scrolls before the first paint.
        if(scrolling && focused && wrappedText != null) 
		{
            // Spacing is raised to 250 once and copied into the owner's interval.
            if (spacing != 250) {
                spacing = 250;
                ((Screen) owner).interval = spacing;
            }
            // Scroll the text only if it doesn't fit.
            if(ItemList.fontPlain.stringWidth(text.toString()) < UiWindowManager.getCanvasWidth() - 4) 
			{
                // Text narrower than the canvas minus 4 never scrolls.
                scrollActive = focused;
                scrollStep = 1;
                scrollOffset = 0;
                return;
            }
            // Restart from the beginning if scrolling was inactive.
            if(!scrollActive) 
			{
                scrollStep = 1;
                scrollOffset = 0;
            }
            // Example: a long label advances one character per tick until the rest fits, then
            // steps back one per tick; when the offset would drop below 0 it restarts at 1 going
            // forward.
            scrollOffset += scrollStep;
            // Back at the beginning: scroll forward again.
            if(scrollOffset < 0) 
			{
                scrollStep = 1;
                scrollOffset = 1;
            }
            // The end is visible: scroll back.
            if(ItemList.fontPlain.stringWidth(text.toString().substring(scrollOffset))
                    < UiWindowManager.getCanvasWidth() - 4) 
			{
                scrollStep = -1;
            }
            scrollActive = focused;
            owner.setCurrentItem(this, true);
            return;
        }
        // Losing focus or lacking a cached text resets the marquee to the first character.
        scrollActive = focused;
        scrollStep = 1;
        scrollOffset = 0;
	}

    /**
     * Up keys (-1, -3) move to the previous child, then to the header, and are not consumed at the
     * header. Down keys (-2, -4) enter the first child of an open group or move to the next child;
     * at the last child, or on a closed or empty group, they return false.
     */
    public final boolean handleNestedNav(int keyCode) 
	{
        boolean navigated = false;
        boolean changed = false;
        FormItem option = focusedOption;
        if(keyCode == -1 || keyCode == -3) {
            // Move up
            if(focusedOption != null) {
                if(focusedOption.prevOption == null) {
                    focusedOption = null;
                } else {
                    focusedOption = focusedOption.prevOption;
                }
                navigated = true;
                changed = true;
            }    
        } else if(keyCode == -2 || keyCode == -4) {
            // Move down
            if(focusedOption == null) {
                if(open && firstOption != null) {
                    focusedOption = firstOption;
                    navigated = true;
                }
            } else if(focusedOption.nextOption != null) {
                focusedOption = focusedOption.nextOption;
                navigated = true;
            }
            changed = true;
        }
        // Update if the focus changed.
        if(focusedOption != option) {
            // Scrolling is requested only when the focus actually moved.
            updateBounds();
        }
        if(navigated) {
            owner.setCurrentItem(this, changed);
        }
        return navigated;
    }

    /**
     * Paints one list row at y and returns y plus the row height, so rows can be chained. Group
     * headers use rowHeight; options use the height set by the parent's recalcSize.
     */
    public final int paintRow(Graphics g, boolean bFocused, int y) 
	{
		int rowHeight = getRowHeight();
        g.setFont(ItemList.fontPlain);
		int clipWidth = Math.min(g.getClipWidth(), getMeasuredWidth());
        int x = 0;
        int iconWidth = 0;
        if(bFocused && focusedOption == null) 
		{
			if (AppConfig.isModeThree()) {
                g.setColor(ItemList.scrollBarColor);
                g.fillRect(0, y, clipWidth, rowHeight);
                g.setColor(ItemList.darkColor);
                g.fillRect(1, y + 1, clipWidth - 1 - 1, rowHeight - 1 - 1);
            } else {
				g.setColor(ItemList.scrollBarColor);
                g.fillRect(1, y + 1, clipWidth - 1, rowHeight - 1);
                g.setColor(ItemList.darkColor);
                g.fillRect(0, y, clipWidth - 1 - 1, rowHeight - 1 - 1);
            }
            g.setColor(ItemList.selectionColor);
		} else {
			g.setColor(ItemList.backgroundColor);
        }
        x += 2;    // Padding
		// The image is centered vertically and the text starts 6 pixels after it.
		if(imageIndex != -1) 
		{
            final Image image = MiscUtils.getImage(imageIndex);
            g.drawImage(image, 2, y + (rowHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            x = 2 + (image.getWidth() + 6);
        }
		Image image = null;
        // A link's icon reserves its width plus 8 when the text is truncated.
        if(code == 15 && icon != -1) 
		{
            image = MiscUtils.getImage(icon);
            iconWidth = image.getWidth() + 8;
        }
		// Cached; setText and setIcon clear it so the width is measured again.
		if(wrappedText == null) 
		{
            wrappedText = ItemList.truncateText(font, text.toString(), clipWidth - x - iconWidth);
        }
        g.drawString(wrappedText, x, y + (rowHeight - ItemList.fontPlain.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		// The link icon follows the text with a 4-pixel gap.
		int iconX = x + (ItemList.fontPlain.stringWidth(wrappedText) + 4);
		if(code == 15 && icon != -1) 
		{
            g.drawImage(image, iconX, y, Graphics.TOP | Graphics.LEFT);
        }
        return y + rowHeight;
	}

    /**
     * Draws the empty-group text 38 pixels in at y.
     */
    private void paintPlaceholder(Graphics g, int y) 
	{
        g.setFont(ItemList.fontPlain);
        final String text = LocalizedStrings.getString(107); // Empty indicator
        final int height = ItemList.fontPlain.getHeight();
		g.setColor(ItemList.backgroundColor);
		g.drawString(text, 38, y + (height - ItemList.fontPlain.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

    /**
     * Group headers use the header row height; options use their full height.
     */
    private int getRowHeight() 
	{
        final int rowHeight;
        if(code == 14) {
            rowHeight = this.rowHeight;
        } else {
            rowHeight = height;
        }
        return rowHeight;
	}

    /**
     * Picks the open or closed image before painting the header, because paintRow draws
     * imageIndex; children start right below the header row.
     */
    public final void paintNested(Graphics g, boolean bFocused) 
	{
        imageIndex = open ? imageOn : imageOff;
        int topY = paintRow(g, bFocused && focusedOption == null, 0);
        if(open) {
            if(firstOption != null) {
                paintChildren(firstOption, g, bFocused, topY);
                return;
            }
            if(titled) {
                paintPlaceholder(g, topY);
            }
        }
    }

    /**
     * Skips rows that end above the clip when the clip starts below the origin, paints each other
     * row with focus only on focusedOption, and stops once a row ends below the clip bottom.
     * Example: clip top 100, origin 0, 20-pixel rows from 30: rows at 30, 50 and 70 are skipped
     * and painting starts with the row at 90.
     */
    public final void paintChildren(FormItem option, Graphics g, boolean bFocused, int top) 
	{
        int translateY = g.getTranslateY();
        int clipY = g.getClipY();
        while(option != null) {
            // Skip rows above the visible area.
            if(clipY > translateY && top < clipY - option.getRowHeight()) {
                top += option.getRowHeight();
                option = option.nextOption;
                continue;
            }
            top = option.paintRow(g, bFocused && option == focusedOption, top);
            option = option.nextOption;
            if(top > g.getClipY() + g.getClipHeight()) {
                return;
            }
        }
    }

    /**
     * Recomputes width and height for the item's kind, starting from a width of 250, then adds
     * priority to both. For groups it also lays out every child, giving each a height, width and
     * posY relative to the group.
     */
    public final void recalcSize() 
	{
        width = 250;
        switch(code) {
            case 1:
                height = font.getHeight() + 4;
                break;
            case 2:
            case 3:
                // Example: label font 12 and font 14 give 36; the box runs from 16 to 34, leaving
                // 2 pixels below.
                height = 4 + labelFont.getHeight() + font.getHeight() + 6;
                break;
            case 5:
                if(MiscUtils.isEmpty(caption)) {
                    // Example: three rows in a 14-pixel font without caption give 2 + 3 * 16 = 50.
                    height = 2 + choiceLabels.length * (font.getHeight() + 2);
                    break;
                }
                height = 2 + labelFont.getHeight() + 2 + choiceLabels.length * (font.getHeight() + 2);
                break;
            case 6: {
                if(compact) {
                    width = 30;
                    height = 30;
                    break;
                }
                Image image;
                if(MiscUtils.isEmpty(imageName)) {
                    image = MiscUtils.getImage(imageIndex);
                } else {
                    image = MiscUtils.getImageByName(imageName);
                }
                if(image != null) {
                    height = image.getHeight();
                    // Example: a 120-pixel strip with 4 frames gives an inactive image a width of
                    // 30.
                    if(!active) {
                        width = image.getWidth() / frameCount;
                    }
                }
                break;
            }
            case 7: {
                final Image image = MiscUtils.getImage(imageIndex);
                if(image != null) {
                    height = image.getHeight();
                    if(!active) {
                        width = image.getWidth() / frameCount;
                    }
                }
                break;
            }
            case 8:
                height = 20;
                break;
            case 9:
                height = ItemList.fontPlain.getHeight() + 4;
                // A dirty dropdown keeps width 250; otherwise it takes the text width plus 4, and
                // an icon adds its width plus 2.
                if(!dirty) {
                    width = ItemList.fontPlain.stringWidth(text.toString()) + 4;
                }
                if(imageIndices != null && imageIndices[0] != -1) {
                    Image icon = MiscUtils.getImage(imageIndices[0]);
                    int iconHeight = icon.getHeight();
                    if(iconHeight > height) {
                        height = iconHeight + 4;
                    }
                    width += icon.getWidth() + 2;
                }
                // Open option lists add one font-height row per option.
                if(visible && dirty && options != null && dropdownOpen) {
                    height += ItemList.fontPlain.getHeight() * options.length;
                }
                // Invisible dropdowns become the 250 by 5 separator.
                if(!visible) {
                    width = 250;
                    height = 5;
                }
                break;
            case 14: {
                // Header height is font height plus 2, raised to either image's height plus 2 when
                // taller.
                rowHeight = ItemList.fontPlain.getHeight() + 2;
                int imageHeight;
                if(imageOff != -1 && (imageHeight = MiscUtils.getImage(imageOff).getHeight()) > rowHeight) {
                    rowHeight = imageHeight + 2;
                }
                if(imageOn != -1 && (imageHeight = MiscUtils.getImage(imageOn).getHeight()) > rowHeight) {
                    rowHeight = imageHeight + 2;
                }
                height = rowHeight;
                childIndex = 0;
                if(open) {
                    // Children are stacked below the header. Example: header 18, children of 18
                    // and 26 get posY 18 and 36, and the group height becomes 62.
                    for(FormItem option = firstOption; option != null; option = option.nextOption) {
                        option.childIndex = childIndex + 1;
                        int optionHeight = ItemList.fontPlain.getHeight() + 2;
                        int iconHeight;
                        if(option.imageIndex != -1
                                && (iconHeight = MiscUtils.getImage(option.imageIndex).getHeight()) > optionHeight) {
                            optionHeight = iconHeight + 2;
                        }
                        option.height = optionHeight;
                        option.width = 250;
                        option.posY = height;
                        height += optionHeight;
                    }
                    // An open group with no children doubles its height to fit the placeholder
                    // row.
                    if(titled && firstOption == null) {
                        height *= 2;
                    }
                }
                width = 250;
                break;
            }
            case 15:
                width = 250;
                height = ItemList.fontPlain.getHeight() + 2;
                break;
            default:
                height = font.getHeight();
                width = font.stringWidth(text.toString());
                break;
        }
        height += priority;
        width += priority;
	}

	/**
	 * Splits the text into lines, wraps each line to the owner's width in the default font and
	 * returns one text item per wrapped piece; returns null when the split yields null or no items
	 * result.
	 */
	public static final FormItem[] createWrappedItems(ItemList owner, String text, boolean selectable, boolean endsRow,
            int color, boolean bold, boolean indented) 
	{
        final Vector items = new Vector();
        String[] lines;
        if((lines = MiscUtils.split(text, '\n')) == null) 
		{
            return null;
        }
		for(int a = 0; a < lines.length; a++) 
		{
            int width = owner.getWidth();
            // Indented text loses 19 pixels of width, unless that would leave less than 1.
            if(indented && (width -= 19) < 1) 
			{
                width = owner.getWidth();
            }
            // Each wrapped piece becomes a createText item whose endsRow starts false.
            final Vector lineVector = MiscUtils.wrapText(lines[a], ItemList.defaultFont, width);
            final Object[] wrappedLines = new Object[lineVector.size()];
            lineVector.copyInto(wrappedLines);
            FormItem lastAdded = null;
            for(int b = 0; b < wrappedLines.length; b++) 
			{
                final FormItem item = createText(owner, (String) wrappedLines[b], selectable, false, color, bold,
						indented);
                items.addElement(item);
                if(b == wrappedLines.length - 1) 
				{
                    lastAdded = item;
                }
            }
            // Only the last piece of each line can end a row, and it is set only when endsRow is
            // true. Example: "a\nb" with endsRow true gives two items, each ending its row.
            if((a < lines.length - 1 || endsRow) && lastAdded != null) 
			{
				lastAdded.endsRow = endsRow;
			}
        }
        // The Vector is copied into a typed array for the caller.
        if(items.size() > 0) 
		{
            final FormItem[] result = new FormItem[items.size()];
            items.copyInto(result);
            return result;
        }
		return null;
	}
}
