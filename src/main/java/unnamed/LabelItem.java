/*
 * Non-editable list item that draws one line of text in one of two layouts, chosen by the factory
 * that built it. One layout is an image row with an icon, a highlight fill and an optional mood
 * icon. The other is a header line that may show a contact's state and mood icons beside a display
 * name. The truncated string is cached in renderedText and reused on later paints until setText or
 * a mood change clears it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelItem extends Item {
    private String text;
    private String renderedText = null;
    private int width;
    private int height;
    private int mode;
    private Font font;
    public int iconId;
    private int lastIconId;
    private boolean header;

    public final void paint( Graphics g, boolean focused ) {
        // Mode 101 is set by createImageItem and 102 by createTextItem; any other value paints
        // nothing.
        switch (mode)  {
            case 101:
                paintNormal(g, focused);
                return;
            case 102:
                paintHeader(g, focused);
                return;
        }

    }

    public final void setFocused(boolean b) {

    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Header-style item in the large list font, with width and height left at 0. When header is
     * true the text is shown as given; otherwise it is treated as a contact key whose state, mood
     * and display name are looked up on paint.
     */
    public static final LabelItem createTextItem( ItemList owner, String text, boolean header) {
        LabelItem item = new LabelItem();
        item.enabled = false;
        item.active = true;
        item.visible = false;
        item.owner = owner;
        item.text = text;
        item.font = ItemList.fontLarge;
        item.mode = 102;
        item.hidden = false;
        item.header = header;
        return item;
    }

    public static final LabelItem createImageItem( ItemList owner, String text, int iconId, int width) {
        LabelItem item = new LabelItem();
        item.mode = 101;
        item.iconId = iconId;
        item.text = text;
        item.width = width;
        Image icon = MiscUtils.getImage(iconId);
        // Row height fits the taller of the body font plus 4 pixels of padding and the icon. For
        // example, a 14-pixel font with a 24-pixel icon gives 24, and no icon gives 18.
        item.height = Math.max(AppConfig.getBodyFont().getHeight() + 4, icon == null ? 0 : icon.getHeight());
        item.owner = owner;
        item.enabled = false;
        return item;
    }

    /**
     * With render true the text is drawn exactly as given, without truncation. With false the
     * cache is cleared, so the next paint truncates the text to the available width.
     */
    public final void setText(String text, boolean render) {
        this.text = text;
        if(render) {
            renderedText = text;
        } else {
            renderedText = null;
        }
    }

    public final void paintNormal(Graphics g, boolean focused) {
        int clipWidth = g.getClipWidth();
        int textX = 0;
        Image icon = null;
        if (this.iconId >= 0) {
            icon = MiscUtils.getImage(this.iconId);
        }

        if(this.renderedText == null) {
            // Truncation leaves room for the icon and its 2-pixel gap. For example, a 176-pixel
            // clip with a 16-pixel icon allows 158 pixels of text.
            this.renderedText = ItemList.truncateText(AppConfig.getBodyFont(), this.text, clipWidth - (icon == null ? 0 : icon.getWidth() + 2));
        }

        boolean skinned = AppConfig.isModeThree();

        if(skinned) {
            if( focused ) {
               g.setColor( 0xFFEB87);
            } else {
               g.setColor( 0xD1D1D1);
            }
            g.fillRect(0, 0, width, this.height);
            if(icon != null) {
                 // Anchor 20 is TOP|LEFT. The icon is centred vertically in the row, and the text
                 // starts 2 pixels after it.
                 g.drawImage(icon, textX, (this.height - icon.getHeight()) / 2, 20);
                 textX += 2 + icon.getWidth();
            }

        } else {
            if( focused ) {
               g.setColor( 0xFF);
            } else {
               g.setColor( 0xE0E0E0);
            }

            g.fillRect(0, 0,width, this.height);
            if(icon != null) {
                 g.drawImage(icon, textX, (this.height - icon.getHeight()) / 2, 20);
                 textX += 2 + icon.getWidth();
            }
        }

        if (this.text == null) {
            this.text = "";
        }

        if ( focused == true && skinned == false ) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x80);
        }
        g.setFont(AppConfig.getBodyFont());
        g.drawString(this.renderedText, textX, 2, 20);

        Image moodIcon;
        int moodIndex = AppConfig.getConfigInt((short)129);
        // The mood index comes from config entry 129 and is used only when it is above 0 and
        // inside the mood icon table. The icon is placed 6 pixels after the end of the drawn text.
        if(moodIndex > 0 && moodIndex < ContactList.moodIconIds.length) {
          if((moodIcon = MiscUtils.getImage(ContactList.moodIconIds[moodIndex])) != null) {
              Font font = AppConfig.getBodyFont();
              g.drawImage(moodIcon, textX + font.stringWidth(this.renderedText) + 6, (this.height - moodIcon.getHeight()) / 2, 20);
          }
        }
    }

    public final void paintHeader(Graphics g, boolean focused) {
        DebugLog.log("paintTextOverHeader() - " + this.text.toString());
        int textX = 12;
        int iconWidth = 0;
        int moodWidth = 0;
        int iconState;

        // When header is set, the contact lookup is short-circuited and no state or mood icon is
        // drawn.
        if(this.header || (iconState = MainController.instance.session.contactList.getIconState(this.text)) == -1) {
            iconState = -1;
        } else {
            // icon
            Image stateIcon = MiscUtils.getImage(iconState);
            iconWidth = stateIcon.getWidth() >> 1;
            // The state icon is centred on x 12, and the text moves right by half the icon width
            // plus 2. For example, a 16-pixel icon is drawn at x 4 and the text starts at 22.
            // Anchor 36 is BOTTOM|LEFT, so the icon is drawn above the current origin.
            g.drawImage(stateIcon, textX - iconWidth, -4, 36);

            // mood
            textX += iconWidth + 2;
            int moodIconId = -1;
            if((moodIconId = MainController.instance.session.contactList.getMoodIconId(this.text)) != -1) {
                Image moodImage = MiscUtils.getImage(moodIconId);
                if(!ItemList.hasOverlay()) {
                     g.drawImage(moodImage, g.getClipWidth() - moodImage.getWidth() - 2, -5, 36);
                }
                moodWidth = moodImage.getWidth() + 2;
            }

            // check mood
            if(this.lastIconId != moodIconId) {
                // A different mood icon changes the width left for the name, so the cached
                // truncation is dropped and rebuilt below.
                this.renderedText = null;
            }
            this.lastIconId = moodIconId;
        }

        if(this.renderedText == null) {
            String displayName;
            if(this.header) {
                displayName = this.text;
            } else {
				displayName = MainController.instance.session.contactList.getDisplayName(this.text);
            }

            if(!MiscUtils.isEmpty(displayName)) {
                displayName = AppConfig.stripDomain(displayName);
            }

            // With an overlay present the mood icon is not drawn, but 16 pixels are still reserved
            // at the right.
            if(ItemList.hasOverlay()) moodWidth = 16;
            this.renderedText = ItemList.truncateText(this.font, displayName.toString(), g.getClipWidth() - textX - moodWidth);
        }

        g.setColor(0xFFFFFF);
        g.setFont(this.font);
        g.drawString(this.renderedText, textX, -3, 36);
    }

}
