package com.ralbezo.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void firstStartStoresDefaultsOpensOnboardingAndListsTopStories() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Map<String, String> details = new UserDetailStore(activity).getUserDetails();
        assertEquals(MainActivity.getDefaultOrder(), details.get("category_order"));
        assertEquals("true", details.get("showlogin"));
        assertEquals("false", details.get("showonboarding"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Onboarding.class.getName(), started.getComponent().getClassName());

        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(8, tabs.getChildCount());
        assertEquals("Top Stories", ((TextView) tabs.getChildAt(0)).getText().toString());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.pager).findViewById(R.id.timeline_recycler);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 8);
    }
}
