package com.aldemex.freeonlinemusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that paints a scrim drawable over the system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrimDrawable; // A drawable to paint over the Layout and give the inset areas

    private Rect insets; // The insets messured by Android
    public interface InsetsCallback
    {
    }

    private InsetsCallback insetsCallback; // The callback set through setOnInsetsCallback()

    private Rect scrimBounds = new Rect(); // Rectangle dimensions to draw the scrim background

    // Constructor and Initialization
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle)
    {

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (array == null)
        {
            return;
        }

        scrimDrawable = array.getDrawable(0); // First attribute of the styleable
        array.recycle();

        setWillNotDraw(true);
    }

    // Overridden Rendering Methods
    @Override
    public void draw(Canvas canvas)
    {
        // The children are drawn first so the scrim lands on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Nothing is painted before fitSystemWindows has stored insets.
        if (insets != null && scrimDrawable != null)
        {
            // Cache the current canvas
            int restore = canvas.save();

            canvas.translate(getScrollX(), getScrollY()); // Translate to the current scroll position
            // Top
            scrimBounds.set(0, 0, width, insets.top); // Top insets part
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height); // Bottom insets part
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom); // Left insets path (between top and bottom)
            // The side strips span only between the top and bottom strips, so corners are not
            // painted twice. For a 1080x1920 view with top 63 and bottom 126, the left strip
            // covers y 63 to 1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restore the previous canvas
            canvas.restoreToCount(restore);
        }
    }

    // Overridden Inset Methods
    @Override
    protected boolean fitSystemWindows(Rect insets)
    { // The insets are calculated and coming as a Rect, save in a local rect object
        // The copy keeps the stored insets independent of later changes to the argument.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not passed on to the children.
        return true; // We've accepted the insets
    }

    // Overridden LinearLayout Methods
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrimDrawable != null)
        {
            // Lets the drawable invalidate this view when it changes. The callback is cleared on
            // detach so the drawable holds no reference to the detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }

    // Set the Callback
    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
