/*
 * A TextView that acts as if it always has focus, so TextView behaviour that needs focus, such as
 * a marquee, keeps running; focus-loss events are dropped before they reach TextView.
 */
package com.aldemex.freeonlinemusic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // Always report focus so the text keeps scrolling
    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(
            boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Only gaining focus is passed on, so TextView never sees the view lose focus.
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Losing window focus is likewise swallowed.
        if (focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }
}
