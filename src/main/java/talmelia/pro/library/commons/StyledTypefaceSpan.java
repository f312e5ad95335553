/*
 * Text span that draws and measures its text with a given Typeface instead of looking one up by
 * family name, faking bold and italic when that typeface lacks a style the paint already had.
 */
package talmelia.pro.library.commons;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan
{
    private final Typeface typeface;

    public StyledTypefaceSpan(String name, Typeface typeface) {
        super(name);
        this.typeface = typeface;
    }

    // fakes bold/italic styles the old typeface had but the new one lacks
    private static void applyTypeface(Paint paint, Typeface tf)
    {
        Typeface old = paint.getTypeface();
        int oldStyle = (old == null) ? 0 : old.getStyle();
        // Keeps the styles the old typeface had that the new one lacks; for example, old
        // BOLD_ITALIC with new BOLD leaves only ITALIC, so only skew is applied.
        int fakeStyle = oldStyle & ~tf.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing and measuring apply the same typeface, so measured widths match the drawn text.
        applyTypeface(paint, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

}
