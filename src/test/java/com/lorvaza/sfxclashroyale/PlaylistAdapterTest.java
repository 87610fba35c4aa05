/*
 * Binds a two-track playlist through PlaylistAdapter into a RecyclerView on a test screen, then
 * lays it out by hand so the rows exist. The test checks the titles and description bound into the
 * rows, that only the playlist's current index is activated, and that a tap and a long press reach
 * the two listeners with the right row positions.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Positions recorded by the tap listener; the long press positions go to menus.
     */
    private final List<Integer> taps = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    @Test
    public void bindsTitlesMarksTheCurrentRowAndReportsTapAndLongPress() {
        // The test screen serves only as the host of R.id.recycler.
        AndromoActivityTest.TestScreen screen = Robolectric.setupActivity(AndromoActivityTest.TestScreen.class);
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .addTracks(new String[]{"horn.mp3", "bell.mp3"}, new String[]{"Horn", "Bell"},
                        new String[]{"", "A bell"}, new String[]{"asset", "asset"})
                .build();
        // Makes the second row the current one, which must be the only activated row.
        playlist.setCurrentIndex(1);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        recycler.setAdapter(new PlaylistAdapter(screen, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                assertNotNull(menu);
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio130308));
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows even though
        // no window draws it. Both short rows fit, so children 0 and 1 exist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.getChildAt(0), second = recycler.getChildAt(1);
        assertEquals("Horn", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Bell", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A bell", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());

        // A click must reach only the item click listener, with position 0. A long press must
        // reach only the context menu listener, with position 1 and a non-null menu.
        first.performClick();
        second.performLongClick();
        assertEquals(List.of(0), taps);
        assertEquals(List.of(1), menus);
    }
}
