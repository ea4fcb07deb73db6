package com.Prileto.fullalbum.dnd;

import android.widget.Toast;

/**
 * Reports a failed info lookup by closing dialog 3 and showing a toast instead of dialog 2.
 */
final class Audioplayer_1596905808_5b6e6c6e77$19 implements Runnable {
    final AudioplayerActivity outer;

Audioplayer_1596905808_5b6e6c6e77$19(AudioplayerActivity activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
