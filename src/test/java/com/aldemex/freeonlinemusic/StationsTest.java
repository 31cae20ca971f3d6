package com.aldemex.freeonlinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Jobs S1-S12 on each station screen, opened through its launcher intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][]{{"Radio242711", 5}});
    }

    private final String station;
    private final int tracks;
    private StationHost host;
    private Activity activity;

    public StationsTest(String station, int tracks) {
        this.station = station;
        this.tracks = tracks;
    }

    @Before
    public void open() throws Exception {
        host = new StationHost();
        activity = host.open(host.launcher(station));
    }

    private RecyclerView list() {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void s1OpensWithTitleTracksAndControls() throws Exception {
        assertEquals(activity.getString(activity.getResources().getIdentifier(station + "_activity_title", "string",
                activity.getPackageName())), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertNotNull(activity.findViewById(R.id.play));
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        assertTrue(activity.getFileStreamPath(station + "_playlist.json").exists());
    }
}
