/*
 * A TextView that sets its typeface from a font asset path read from its styled XML attributes.
 * Typefaces are kept in a static map keyed by that path, so every instance naming the same asset
 * reuses one Typeface instead of loading it again.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TypefaceTextView extends TextView {

    /**
     * Shared by all instances and created lazily by the first constructor call; its entries are
     * never removed.
     */
    private static Map<String, Typeface> fontCache;

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (fontCache == null)
            fontCache = new HashMap<>();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeIds.styleableAttrs);
        if (typedArray != null) {
            String typefaceAssetPath = typedArray.getString(AttributeIds.attrIndex);
            // Without the attribute, the view keeps its default typeface.
            if (typefaceAssetPath != null) {
                Typeface typeface = null;
                if (fontCache.containsKey(typefaceAssetPath))
                    typeface = fontCache.get(typefaceAssetPath);
                else {
                    AssetManager assets = context.getAssets();
                    typeface = Typeface.createFromAsset(assets, typefaceAssetPath);
                    fontCache.put(typefaceAssetPath, typeface);
                }
                setTypeface(typeface);
            }
            // The TypedArray is recycled once its value has been read.
            typedArray.recycle();
        }
    }

}
