package com.Prileto.fullalbum.dnd;

/**
 * The fallback when no track info is available. It shows the same dialog with only the title and
 * file filled in.
 */
final class Audioplayer_1596905808_5b6e6c6e77$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

Audioplayer_1596905808_5b6e6c6e77$18(AudioplayerActivity activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTimeout(outer);
    AudioplayerActivity.removeTrackInfoDialog(outer);
    outer.trackInfoTitle = item.title;
    // These are cleared explicitly so values from a previous track are not displayed.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoGenre = "";
    outer.trackInfoComment = "";
    outer.trackInfoPath = item.path;
    AudioplayerActivity.buildTrackInfoText(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
