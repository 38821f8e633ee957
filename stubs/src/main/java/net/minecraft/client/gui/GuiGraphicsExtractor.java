// Stand-in for Minecraft's GuiGraphicsExtractor: records the texts a screen draws, with their
// positions, so the stand-in host can print them. Fills are not recorded. As in the game, a text
// whose colour has no alpha is not drawn, and a frame can be blurred only once.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(8);
    private final List<DrawnText> texts = new ArrayList<>();
    private boolean blurred;

    public record DrawnText(String text, int x, int y, int width) {
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, Component text, int x, int y, int color) {
        record(font, text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        record(font, text.text(), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String value = text.getString();
        record(font, value, x - font.width(value) / 2, y, color);
    }

    /** The screen background's blur; the game refuses a second one in the same frame. */
    public void blurBeforeThisStratum() {
        if (blurred) {
            throw new IllegalStateException("Can only blur once per frame");
        }
        blurred = true;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    /** What was drawn, in drawing order. */
    public List<DrawnText> texts() {
        return texts;
    }

    private void record(Font font, String text, int x, int y, int color) {
        if (text == null || text.isBlank() || color >>> 24 == 0) {
            return;
        }
        Vector2f position = pose.transformPosition(x, y, new Vector2f());
        texts.add(new DrawnText(text, Math.round(position.x), Math.round(position.y), font.width(text)));
    }
}
