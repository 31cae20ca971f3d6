/*
 * Tests custom views under Robolectric. Each scrim layout gets a red insetForeground attribute and
 * 10-pixel system window insets, then is measured, laid out and drawn into a 100x100 bitmap.
 * Sampled pixels must show red in every inset strip and the blue child in the middle. A second
 * test expects ScrollingTextView to still report focus after its focus is cleared and its window
 * loses focus.
 */
package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest
{
    /**
     * Returns five colours sampled after one full inset, measure, layout and draw pass; every
     * sample lies 5 pixels from an edge or at the centre.
     */
    private static int[] paint(ViewGroup layout, Rect insets)
    {
        View content = new View(layout.getContext());
        content.setBackgroundColor(Color.BLUE);
        layout.addView(content, new ViewGroup.LayoutParams(100, 100));
        // Insets are dispatched before measure, layout and draw so that the layout has them when
        // it paints its strips.
        layout.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setSystemWindowInsets(android.graphics.Insets.of(insets)).build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // top strip, bottom strip, left strip, right strip, content
        return new int[]{bitmap.getPixel(50, 5), bitmap.getPixel(50, 95), bitmap.getPixel(5, 50),
                bitmap.getPixel(95, 50), bitmap.getPixel(50, 50)};
    }

    @Test
    public void scrimLayoutsPaintInsetForegroundOverInsetsOnly()
    {
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        android.content.Context context = RuntimeEnvironment.getApplication();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)};
        for (ViewGroup layout : layouts)
        {
            int[] pixels = paint(layout, new Rect(10, 10, 10, 10));
            // Indices 0 to 3 are the four strips in the order paint returns them, and index 4 is
            // the centre.
            for (int i = 0; i < 4; i++)
            {
                assertEquals(layout.getClass().getSimpleName() + " strip " + i, Color.RED, pixels[i]);
            }
            assertEquals(layout.getClass().getSimpleName() + " content", Color.BLUE, pixels[4]);
        }
    }

    @Test
    public void scrollingTextViewStaysFocusedAfterFocusLoss()
    {
        ScrollingTextView view = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // Without this, requestFocus would do nothing and the assertion would test nothing.
        view.setFocusable(true);
        view.requestFocus();
        view.clearFocus();
        // Simulates the window losing focus after clearFocus, which the view must survive.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}
