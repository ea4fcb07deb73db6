package com.Prileto.fullalbum.dnd;

/**
 * Fills the activity's info fields from the lookup result and then shows the info dialog.
 */
final class Audioplayer_1596905808_5b6e6c6e77$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

Audioplayer_1596905808_5b6e6c6e77$17(AudioplayerActivity activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed first so it does not stay under dialog 2.
    outer.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTimeout(outer);
    outer.trackInfoTitle = item.title;
    // With no info, artist, album and genre are blanked so values from an earlier track never show.
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoGenre = info.genre;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoGenre = "";
    }
    outer.trackInfoComment = "";
    outer.trackInfoPath = item.path;
    AudioplayerActivity.buildTrackInfoText(outer);
    outer.showingTrackInfo = true;
    AudioplayerActivity.removeTrackInfoDialog(outer);
    // All fields are set before this call so the dialog is built from this track.
    outer.showDialog(2);
  }
}
