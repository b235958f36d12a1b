/*
 * Builds a single TEXT element through ViewUtils.createFullscreenView and checks that its text and
 * the colours from its style reach the TextView and its GradientDrawable background.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.fullscreen.ButtonColors;
import com.elvovia.ad.internal.ad.fullscreen.ElementContent;
import com.elvovia.ad.internal.ad.fullscreen.ElementKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenElementsTest {
    @Test
    public void aTextElementShowsItsTextInItsColours() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ElementContent element = new ElementContent();
        element.kind = ElementKind.TEXT;
        element.text = "Watch again";
        element.style = new ButtonColors();
        // Colours are given as six hex digits without #; matching Color.RED (0xFFFF0000) and
        // Color.GREEN requires them to come out fully opaque.
        element.style.textColor = "FF0000";
        element.style.backgroundColor = "00FF00";
        element.style.borderColor = "0000FF";

        // For a TEXT element the result must be a TextView, or this cast fails.
        TextView view = (TextView) ViewUtils.createFullscreenView(activity, null, element);

        assertEquals("Watch again", view.getText().toString());
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertEquals(Color.GREEN, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
    }
}
