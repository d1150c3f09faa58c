package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * Custom implementation of the {@link LinearLayoutCompat} layout that has a configurable and
 * optional foreground drawable which will be drawn on top of
 * the children.
 */
public class ForegroundLayout extends LinearLayoutCompat {

    private Drawable foreground;

    /**
     * Scratch rectangles reused on each recalculation so draw() allocates nothing. layoutBounds is
     * the area the gravity works within, and drawBounds receives the resulting drawable bounds.
     */
    private final Rect layoutBounds = new Rect();
    private final Rect drawBounds = new Rect();

    private int foregroundGravity = Gravity.FILL;

    protected boolean foregroundInsidePadding = true;

    /**
     * Set by onSizeChanged, and by onLayout when the layout changed. draw() recomputes the
     * foreground bounds only while this is set, then clears it.
     */
    boolean boundsChanged = false;

    public ForegroundLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                context, attrs, R.styleable.ForegroundLinearLayout, defStyle, 0 /* defStyleRes */);

        // The attribute value wins; otherwise FILL stays. Unlike setForegroundGravity, no START or
        // TOP default is added here.
        this.foregroundGravity = a.getInt(
                R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);

        Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            // Only a non-null drawable goes through setForeground, so without the attribute the
            // willNotDraw flag is left as the superclass set it.
            setForeground(d);
        }

        foregroundInsidePadding = a.getBoolean(
                R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);

        a.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the children first, so the foreground lands on top of them.
        super.draw(canvas);

        if (foreground != null) {
            final Drawable foreground = this.foreground;

            if (boundsChanged) {
                boundsChanged = false;
                final Rect selfBounds = layoutBounds;
                final Rect overlayBounds = drawBounds;

                // The size comes from the frame, so the bounds are relative to this view's own
                // origin.
                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                if (foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(),
                            w - getPaddingRight(), h - getPaddingBottom());
                }

                // With FILL the result covers all of selfBounds. Other gravities place the
                // intrinsic width and height inside it.
                Gravity.apply(
                        foregroundGravity, foreground.getIntrinsicWidth(),
                        foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            foreground.draw(canvas);
        }
    }

    @TargetApi(21)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        if (foreground != null) {
            // setHotspot exists only from API 21, which is why the method is annotated. It lets a
            // touch-following foreground track the touch point.
            foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (foreground != null && foreground.isStateful()) {
            // Keeps pressed and focused looks of the foreground in step with this view.
            foreground.setState(getDrawableState());
        }
    }

    /**
     * Returns the drawable used as the foreground of this layout. The
     * foreground drawable, if non-null, is always drawn on top of the children.
     *
     * @return A Drawable or null if no foreground was set.
     */
    @Override
    public Drawable getForeground() {
        return foreground;
    }

    /**
     * Returns the gravity used to position or stretch the foreground drawable
     * in this layout.
     *
     * @return the gravity.
     *
     * @see #setForegroundGravity(int)
     */
    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // OR-ing keeps a pending true from onSizeChanged when a later layout pass reports no
        // change.
        boundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        boundsChanged = true;
    }

    /**
     * Supply a Drawable that is to be rendered on top of all of the child
     * views in the layout.
     *
     * @param drawable The Drawable to be drawn on top of the children.
     *
     * @see #getForeground()
     */
    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing: no relayout and no invalidate.
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                // Detach the old drawable so it no longer invalidates or schedules frames on this
                // view.
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }

            this.foreground = drawable;

            if (drawable != null) {
                // Without this the view may skip draw() altogether, and the foreground would never
                // appear.
                setWillNotDraw(false);
                drawable.setCallback(this);

                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }

                if (foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }

            requestLayout();
            invalidate();
        }
    }

    /**
     * Describes how the foreground is positioned. A missing horizontal or vertical
     * gravity defaults to START or TOP.
     *
     * @param gravity See {@link android.view.Gravity}
     *
     * @see #getForegroundGravity()
     */
    @Override
    public void setForegroundGravity(int gravity) {
        // The comparison runs before the START and TOP defaults are added, so a value missing
        // those bits still counts as a change.
        if (foregroundGravity != gravity) {
            // Default to start when no horizontal gravity is given.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            // Default to top when no vertical gravity is given.
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            foregroundGravity = gravity;

            if (foregroundGravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }

            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations and scheduled frames coming from the foreground drawable
        // would be ignored.
        return super.verifyDrawable(who) || who == foreground;
    }
}
