package com.ralnevio.documentreader.api.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawRectangleViewTest {
    @Test
    public void theFrameIsInsetAlikeOnEverySide() {
        DrawRectangleView view = new DrawRectangleView(RuntimeEnvironment.getApplication(), null);
        view.setStrokeWidth(10);
        view.drawRect(0, 0, 200, 200);
        // half the stroke and the spacing (16dp) inside each edge, grown back by half the stroke
        assertEquals(new Rect(16, 16, 184, 184), view.getClippingRect());
    }
}
