package com.Prileto.fullalbum.dnd;

/**
 * Shows dialog 2 with track info for one item after closing dialog 3.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override // com.Prileto.fullalbum.dnd.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(this.outer);
        outer.trackInfoTitle = audioItem.title;
        // Without trackInfo, artist, album and genre are blanked so values from an earlier item do
        // not show.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        // The comment is always cleared; title and path always come from the audio item.
        outer.trackInfoComment = "";
        outer.trackInfoPath = audioItem.path;
        AudioplayerActivity.buildTrackInfoText(outer);
        this.outer.showingTrackInfo = true;
        AudioplayerActivity.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
