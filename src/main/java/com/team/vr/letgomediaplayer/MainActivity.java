/*
 * Shows the channel names from resources as a list and opens GetLink for the tapped one; a
 * separate button opens the Policy screen. onCreate also stores the application context in a
 * static field that other code reads through getAppContext.
 */
package com.team.vr.letgomediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The channel list. Choosing a channel hands its entry to GetLink as intent data, with the
 * channel name as GetLink.CHANNEL_EXTRA.
 */
public class MainActivity extends Activity {

    /**
     * Stays null until the first onCreate runs, so readers that come earlier get null.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else in the screen so the context is available as soon as the list
        // can be tapped.
        appContext = getApplicationContext();
        setContentView(R.layout.main);

        // The two arrays pair by index, so position i of names goes with entry i of links; they
        // must keep the same length and order, or a tap can pass the wrong entry or go out of
        // bounds.
        final String[] names = getResources().getStringArray(R.array.channel_names);
        final String[] links = getResources().getStringArray(R.array.channel_links);
        ListView channels = findViewById(R.id.channels);
        channels.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        channels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, GetLink.class);
                // The raw entry, bars and flags included, travels as intent data; GetLink parses
                // it.
                intent.setData(Uri.parse(links[position]));
                intent.putExtra(GetLink.CHANNEL_EXTRA, names[position]);
                startActivity(intent);
            }
        });

        findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Policy.class));
            }
        });
    }
}
