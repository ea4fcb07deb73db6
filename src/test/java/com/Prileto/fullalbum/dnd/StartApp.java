package com.Prileto.fullalbum.dnd;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as the launcher would and prints what the screen lists. Not a test:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        host.await(() -> list.getChildCount() > 0);
        System.out.println("Playlist status: " + PlaylistManager.readStatus(activity));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.track_title);
            TextView status = (TextView) list.getChildAt(i).findViewById(R.id.track_status);
            System.out.println((i + 1) + ". " + title.getText() + "  " + status.getText());
        }
    }
}
