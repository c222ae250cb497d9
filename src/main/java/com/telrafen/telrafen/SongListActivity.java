/*
 * Lists the files in the download directory, sorted case-insensitively, and opens
 * PlayerScreenActivity with the tapped file's name. The action-bar title comes from the last
 * fetched organization. When the directory can't be listed, a download hint is shown instead; when
 * it is empty, neither a list nor the hint appears. StableArrayAdapter gives each row an id taken
 * from its sorted position.
 */
package com.telrafen.telrafen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SongListActivity extends AppCompatActivity {
    GetShowResponse.Organization organization;
    GetShowResponse.Show show;
    ArrayList<String> names;
    ArrayList<GetShowResponse.Song> arrayOfSongs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        organization = NetworkHelper.getLastFetchedOrganization(this);

        if (organization != null) {
            // Only the first show is read, matching PlayerScreenActivity.
            show = organization.organizationShows.get(0);
            arrayOfSongs = show.songs;
        }

        // The title comes from the first show of the last fetched organization; without one, the
        // activity keeps its label.
        SpannableString ss = new SpannableString(show != null ? show.showName : getTitle());
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(ss);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        final WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark status and navigation bar icons
        windowInsetsController.setAppearanceLightStatusBars(true);
        windowInsetsController.setAppearanceLightNavigationBars(true);

        // The layout is inflated a second time here, and the insets listener and view lookups
        // below bind to this second inflation.
        setContentView(R.layout.activity_song_list);

        // Pads the first child of the content frame by the system-bar insets so the list stays
        // clear of the transparent bars; returning CONSUMED stops them reaching its children.
        ViewCompat.setOnApplyWindowInsetsListener(((ViewGroup)findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content)).getChildAt(0), (View v, WindowInsetsCompat insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // list() returns null for an unreadable or missing directory, which shows the hint; an
        // empty array shows nothing at all.
        String[] fileList = NetworkHelper.getDirectory(this).list();
        if (fileList != null) {
            if (fileList.length == 0) {
                Log.d("mtpit", "The directory is empty");
            } else for (String name : fileList) {
                Log.d("mtpit", name);
            }
            if (fileList.length > 0) {
                names = new ArrayList<>();
                Collections.addAll(names, fileList);
                // Sorted exactly as PlayerScreenActivity sorts the same listing, so the tapped
                // name sits at the index that the previous and next buttons step through.
                Collections.sort(names, String::compareToIgnoreCase);

                final ListView listview = findViewById(R.id.listView2);
                final StableArrayAdapter adapter = new StableArrayAdapter(this,
                        android.R.layout.simple_list_item_1, names);
                listview.setAdapter(adapter);

                listview.setOnItemClickListener((parent, view, position, id) ->
                {
                    final String item = (String) parent.getItemAtPosition(position);
                    Intent intent = new Intent(SongListActivity.this, PlayerScreenActivity.class);
                    // Only the name is passed; PlayerScreenActivity rebuilds the full path and
                    // finds its position from it.
                    intent.putExtra("fileName", item);
                    startActivity(intent);
                });
            }
        } else {
            TextView downloadSongsTextView = findViewById(R.id.download_songs_textview);
            downloadSongsTextView.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Maps each name to its position at construction as the row id, so ids follow the name and not
     * the row. hasStableIds reports that to the ListView.
     */
    private static class StableArrayAdapter extends ArrayAdapter<String> {

        final HashMap<String, Integer> mIdMap = new HashMap<>();

        StableArrayAdapter(Context context, int textViewResourceId,
                           List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                // With names [a, b] this maps a to 0 and b to 1. A repeated name would keep its
                // last index, but names from one directory listing are distinct.
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // Looks up the row's name and unboxes its stored index.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
