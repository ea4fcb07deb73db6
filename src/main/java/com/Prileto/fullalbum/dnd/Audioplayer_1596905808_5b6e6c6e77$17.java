package com.Prileto.fullalbum.dnd;

/**
 * Fills the activity's info fields from the lookup result and then shows the info dialog.
 */
final class Audioplayer_1596905808_5b6e6c6e77$17 implements TrackInfoCallback {
    final Audioplayer_1596905808_5b6e6c6e77 outer;
    final AudioItem item;

Audioplayer_1596905808_5b6e6c6e77$17(Audioplayer_1596905808_5b6e6c6e77 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed first so it does not stay under dialog 2.
    outer.removeDialog(3);
    Audioplayer_1596905808_5b6e6c6e77.setTimedFingerprint(outer);
    outer.infoTitle = item.title;
    // With no info, artist, album and year are blanked so values from an earlier track never show.
    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoYear = info.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoFile = item.fileName;
    Audioplayer_1596905808_5b6e6c6e77.setLyricsDataSource(outer);
    outer.showingTrackInfo = true;
    Audioplayer_1596905808_5b6e6c6e77.hideScreen(outer);
    // All fields are set before this call so the dialog is built from this track.
    outer.showDialog(2);
  }
}
