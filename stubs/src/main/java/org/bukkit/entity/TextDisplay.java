/* Stand-in of the Paper server: a display of text. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import standin.Server;

/**
 * The text and line width are only kept to be printed by fields(); nothing wraps or draws the
 * text. The width is printed only when it differs from 200.
 */
public class TextDisplay extends Display {
    private Component text;
    private int lineWidth = 200;

    public TextDisplay() {
        super(EntityType.TEXT_DISPLAY);
    }

    public void text(Component text) {
        this.text = text;
    }

    public void setLineWidth(int width) {
        lineWidth = width;
    }

    @Override
    void fields(StringBuilder s) {
        if (text != null) {
            s.append(" text=").append(quote(Server.text(text, true)));
        }
        super.fields(s);
        if (lineWidth != 200) {
            s.append(" lineWidth=").append(lineWidth);
        }
    }
}
