/*
 * Loads the category order as a "#"-joined string from UserDetailStore, or MainActivity's default,
 * shows it as a list and on each tap swaps the tapped entry with the one above, writes the new
 * order back and sets "order_dirty" to "true".
 */
package com.ralbezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Orders the category tabs: a tap moves a category up one place. Each change stores the order and
 * marks it changed ("order_dirty"), so MainActivity rebuilds its tabs.
 */
public class SettingsActivity extends AppCompatActivity {

    private ArrayList<String> order;
    private ArrayAdapter<String> adapter;
    private UserDetailStore userDetailStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userDetailStore = new UserDetailStore(this);
        String categoryOrderStr = userDetailStore.getUserDetails().get(UserDetailStore.CATEGORY_ORDER);
        if (categoryOrderStr == null) {
            categoryOrderStr = MainActivity.getDefaultOrder();
        }
        // For example "A#B#C" becomes [A, B, C]; copying into an ArrayList makes it mutable so
        // entries can be swapped.
        order = new ArrayList<>(Arrays.asList(categoryOrderStr.split("#")));

        ListView list = new ListView(this);
        // The adapter wraps this same list, so swapping in order plus notifyDataSetChanged
        // refreshes the rows.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, order);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                moveUp(position);
            }
        });
        setContentView(list);
    }

    void moveUp(int position) {
        // The top entry can't move up, and nothing is stored then.
        if (position == 0) {
            return;
        }
        // Example: tapping position 2 of [A, B, C] gives [A, C, B], stored as "A#C#B".
        Collections.swap(order, position, position - 1);
        adapter.notifyDataSetChanged();
        userDetailStore.addUserDetail(UserDetailStore.CATEGORY_ORDER, TextUtils.join("#", order));
        userDetailStore.addUserDetail("order_dirty", "true");
    }
}
