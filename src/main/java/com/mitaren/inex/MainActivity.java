/*
 * Builds the drawer, its ActionBarDrawerToggle and a RecyclerView of NavigationAdapter rows. Every
 * row tap goes through selectRow, which either replaces the fragment in container_body and sets
 * the title, or starts another activity. For signed-out users, selectRow sends some rows to
 * SignUpActivity instead. onResume and sign-out both redraw the drawer so the header and badges
 * follow the account.
 */
package com.mitaren.inex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.mitaren.inex.adapter.NavigationAdapter;
import com.mitaren.inex.app.App;

/**
 * The drawer and the screen chosen in it. Drawer position 0 is the header; positions 1 to 9 are
 * the rows of nav_drawer_titles, and NavigationAdapter keeps badges on positions 4 and 5.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationAdapter navigationAdapter;
    /**
     * Drawer titles indexed by position - 1, because drawer position 0 is the header.
     */
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.action_open_drawer, R.string.action_close_drawer);
        // Registered as the drawer listener so the home indicator follows the drawer as it opens
        // and closes.
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titles = getResources().getStringArray(R.array.nav_drawer_titles);
        navigationAdapter = new NavigationAdapter(titles, getResources().obtainTypedArray(R.array.nav_drawer_icons), this);

        RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(navigationAdapter);
        drawerList.addOnItemTouchListener(new CategoryFragment.RecyclerItemClickListener(this, drawerList,
                new CategoryFragment.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps on the header are ignored and leave the drawer open.
                if (position > 0) {
                    drawerLayout.closeDrawers();
                    selectRow(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Only on first creation; after recreation the fragment manager restores the fragment in
        // container_body, and selecting again would replace it.
        if (savedInstanceState == null) {
            selectRow(1);
        }
    }

    void selectRow(int position) {
        // Signed out, the rows that belong to an account open sign-up, as the lists' taps do.
        if (App.getInstance().getAccountId() == 0 && (position == 5 || position == 7 || position == 8)) {
            startActivityForResult(new Intent(this, SignUpActivity.class), 101);
            return;
        }
        // Rows 1, 2, 3 and 6 replace the content and set the title; rows 4, 5, 7 and 8 start
        // activities and leave the title and content as they were. Positions outside 1 to 9 do
        // nothing.
        switch (position) {
            case 1:
                showScreen(new StreamFragment(), position);
                break;
            case 2:
                showScreen(new PopularFragment(), position);
                break;
            case 3:
                showScreen(new CategoriesFragment(), position);
                break;
            case 4:
                startActivity(new Intent(this, ToInstallActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case 6:
                showScreen(new SearchResultsFragment(), position);
                break;
            case 7:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case 8:
                startActivity(new Intent(this, SupportActivity.class));
                break;
            case 9:
                // Sign-out clears the account, reloads it from preferences, redraws the header and
                // badges, and shows the stream under titles[0] rather than row 9's title.
                App.getInstance().clearAccount();
                App.getInstance().loadAccountFromPreferences();
                navigationAdapter.notifyDataSetChanged();
                showScreen(new StreamFragment(), 1);
                break;
        }
    }

    private void showScreen(Fragment fragment, int position) {
        // Position 3 gives titles[2]; callers pass only 1 to 9.
        setTitle(titles[position - 1]);
        // Not added to the back stack, so Back leaves the activity instead of stepping through
        // earlier screens.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The header and the badges follow the account, which sign-up and the server change.
        navigationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the restored drawer state is known, so the indicator matches an open or
        // closed drawer.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items fall
        // through.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
