package com.Prileto.fullalbum.dnd;

/**
 * The fallback when no track info is available. It shows the same dialog with only the title and
 * file filled in.
 */
final class Audioplayer_1596905808_5b6e6c6e77$18 implements Runnable {
    final Audioplayer_1596905808_5b6e6c6e77 outer;
    final AudioItem item;

Audioplayer_1596905808_5b6e6c6e77$18(Audioplayer_1596905808_5b6e6c6e77 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1596905808_5b6e6c6e77.setTimedFingerprint(outer);
    Audioplayer_1596905808_5b6e6c6e77.hideScreen(outer);
    outer.infoTitle = item.title;
    // These are cleared explicitly so values from a previous track are not displayed.
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoFile = item.fileName;
    Audioplayer_1596905808_5b6e6c6e77.setLyricsDataSource(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
