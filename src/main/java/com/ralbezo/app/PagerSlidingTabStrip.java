/*
 * Builds a horizontal row of TextView tabs from a ViewPager's adapter and keeps the highlight in
 * step with the pager both ways: a tab tap sets the pager's page, and the pager's page-selected
 * event calls selectTab, which recolors the tabs and scrolls the chosen one into view. The tabs
 * reflect the adapter only as it was when setViewPager ran; a later change needs another call.
 */
package com.ralbezo.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page of a ViewPager, each with the adapter's icon (when it is
 * an IconTitleProvider) above the page title. A tap shows its page; the current tab is marked.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface IconTitleProvider {
        // May return null, and the tab then shows its title alone
        Drawable getPageIconDrawable(int position);
    }

    private final LinearLayout tabsContainer;
    private ViewPager pager;
    /**
     * Kept as a field so setViewPager can detach it from a previous pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill the viewport so the tab row stretches to the strip's width when the tabs are
        // narrower than it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Builds one tab per page of the pager's current adapter
    public void setViewPager(ViewPager viewPager) {
        // Without removing it, a pager set earlier would keep moving the highlight.
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(pageListener);

        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 8 dp converted to pixels, for example 16 px on a screen with density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // The pager needs its adapter set before this call, since its count and titles are read
        // here.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(Color.WHITE);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            Drawable icon = null;
            if (adapter instanceof IconTitleProvider) {
                icon = ((IconTitleProvider) adapter).getPageIconDrawable(i);
            }
            // The icon goes above the text; a null icon leaves the title alone.
            tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a different page this fires onPageSelected, which in turn moves the
                    // highlight.
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab);
        }
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setBackgroundColor(i == position
                    ? ContextCompat.getColor(getContext(), R.color.tab_selected) : Color.TRANSPARENT);
        }
        // getChildAt gives null for a position out of range, as with an empty adapter, so the
        // scroll is skipped then; otherwise the tab's left edge is scrolled to the strip's start.
        View selected = tabsContainer.getChildAt(position);
        if (selected != null) {
            smoothScrollTo(selected.getLeft(), 0);
        }
    }
}
