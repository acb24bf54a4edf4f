/*
 * Binds each row of a two-track playlist through the adapter's own create and bind calls and
 * checks each row's title, description and play marker.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    @Test
    public void bindsARowForEachTrackNumberingTheUntitled() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        // As the expected rows show, the second and third arrays hold the titles and descriptions,
        // and the second track has both empty.
        Playlist playlist = new Playlist.PlaylistExpander("list", "Tracks").addTracks(
                new String[] {"a.wav", "b.wav"}, new String[] {"Tone A", ""},
                new String[] {"First", ""}, new String[] {"asset", "asset"}).build();
        // Makes the second track current and paused, which must put the play marker on its row
        // only.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        TrackListAdapter adapter = new TrackListAdapter(context, null, null, playlist,
                R.layout.audio_list_row_audio625281);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder, with a new FrameLayout as parent and view type 0.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
            adapter.onBindViewHolder(holder, i);
            View row = holder.itemView;
            TextView description = row.findViewById(R.id.description);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + description.getText()
                    + "|" + (description.getVisibility() == View.VISIBLE)
                    + "|" + (row.findViewById(R.id.play_marker).getVisibility() == View.VISIBLE));
        }
        // An empty title becomes "Track" with the 1-based position (index 1 gives "Track 2"), and
        // an empty description hides its view.
        assertEquals(List.of("Tone A|First|true|false", "Track 2||false|true"), rows);
    }
}
