package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;

import com.melmetro.android.game.yopuzzleKidsTurn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoPuzzleTest {

    @Test
    public void startsOnTheGameSelectPage() {
        YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
        View select = activity.findViewById(R.id.game_gallery);
        assertTrue(select.isShown());
        assertEquals(8, ((Gallery) select).getAdapter().getCount());
        assertEquals(3, activity.getResources().getStringArray(R.array.game_mode).length);
        assertTrue(activity.findViewById(R.id.RbKidMode).isShown());
    }
}
