package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Keeps a TextPaint configured from a TextAppearance and caches the measured text width until it
 * is marked dirty.
 */
public class TextDrawHelper {

    private float cachedTextWidth;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean textWidthDirty = true;
    /**
     * A weak reference, so the helper does not keep its owner alive. Every use checks for null.
     */
    private WeakReference<TextHelperCallback> callbackRef = new WeakReference<>(null);

    private TextAppearance textAppearance;

    private final TextAppearanceFontCallback fontCallback =
            new TextAppearanceFontCallback() {
                @Override
                public void onFontRetrievalFailed(int fontResId) {
                    // A failed load may leave a different typeface on the paint, so the width is
                    // remeasured and the owner notified.
                    textWidthDirty = true;
                    TextHelperCallback delegate = callbackRef.get();
                    if (delegate != null) {
                        delegate.onTextChanged();
                    }
                }

                @Override
                public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
                    // Synchronous results are skipped. Only a font arriving later needs a
                    // remeasure and a callback.
                    if (fontResolvedSynchronously) {
                        return;
                    }
                    textWidthDirty = true;
                    TextHelperCallback delegate = callbackRef.get();
                    if (delegate != null) {
                        delegate.onTextChanged();
                    }
                }
            };

    private float measureText(CharSequence text) {
        if (text == null) {
            // Null text measures as zero width.
            return 0;
        }
        return textPaint.measureText(text, 0, text.length());
    }

    public TextDrawHelper(TextHelperCallback callback) {
        setCallback(callback);
    }

    public TextAppearance getTextAppearance() {
        return textAppearance;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /** Calculates the text width lazily based on the text value. */
    public float getTextWidth(String text) {
        // The cache ignores the argument. A different string returns the old width until
        // setTextWidthDirty(true) or a new appearance marks it dirty.
        if (!textWidthDirty) {
            return cachedTextWidth;
        }

        float textWidth = measureText(text);
        this.cachedTextWidth = textWidth;
        textWidthDirty = false;
        return textWidth;
    }

    public void setCallback(TextHelperCallback delegate) {
        callbackRef = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance textAppearance, Context context) {
        // Identity comparison: passing the same instance again does nothing, not even notify the
        // callback.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                // Measure state is applied before draw state, and both use the same paint.
                textAppearance.updateMeasureState(context, textPaint, fontCallback);
                TextHelperCallback delegate = callbackRef.get();
                if (delegate != null) {
                    // This is just used to grab and keep around the text color state, which will
                    // be updated by the updateDrawState call below
                    textPaint.drawableState = delegate.getState();
                }

                textAppearance.updateDrawState(context, textPaint, fontCallback);
                textWidthDirty = true;
            }
            // The callback is notified even when the appearance is set to null. In that case the
            // paint keeps its previous settings.
            TextHelperCallback delegate = callbackRef.get();
            if (delegate != null) {
                delegate.onTextChanged();
                delegate.onStateChange(delegate.getState());
            }
        }
    }

    public void setTextWidthDirty(boolean textWidthDirty) {
        this.textWidthDirty = textWidthDirty;
    }

    public void updateDrawState(Context context) {
        // Requires a non-null text appearance to have been set first.
        textAppearance.updateDrawState(context, textPaint, fontCallback);
    }

    /**
     * Interface which allows the external view to react to text layout and state changes triggered
     * by this helper.
     */
    public interface TextHelperCallback {
        /** Indicates that the text layout parameters have changed. */
        void onTextChanged();

        /** Indicates that the view's drawable state has changed and should be updated. */
        boolean onStateChange(int[] state);

        /** Returns the current Drawable state of the view. */
        int[] getState();
    }
}
