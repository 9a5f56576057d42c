package com.rennelin.djmalaysiafullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A RecyclerView with a grid of at least two columns, added to the screen at the given width. */
    private ColumnGridLayoutManager grid(int width) {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        return layoutManager;
    }

    @Test
    public void gridColumnCountFollowsItsWidth() {
        // The reference width of 720 at a minimum of 2 asks for columns 360 wide.
        assertEquals(720, DisplayUtils.getReferenceGridWidth(activity));
        ColumnGridLayoutManager narrow = grid(1080);
        ColumnGridLayoutManager wide = grid(2160);
        // Attached but not laid out: no width yet, so the minimum.
        assertEquals(2, narrow.getSpanCount());
        assertEquals(2, wide.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, narrow.getSpanCount());
        assertEquals(6, wide.getSpanCount());
        // Attached again, it keeps the count its width gives.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        content.removeView(view);
        content.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, narrow.getSpanCount());
    }

    @Test
    public void checkboxPreferenceWrapsItsTitleAndToggles() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A very long preference title that cannot fit on one line of a narrow screen");
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(preference.getLayoutResource(), null);
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // The title may take as many lines as it needs, where the standard layout gives it one.
        assertTrue(((TextView) view.findViewById(android.R.id.title)).getMaxLines() > 1);

        assertFalse(preference.isChecked());
        view.performClick();
        assertTrue(preference.isChecked());
    }
}
