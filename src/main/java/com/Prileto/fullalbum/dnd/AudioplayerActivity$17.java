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
        AudioplayerActivity audioplayer = this.outer;
        AudioItem audioItem = this.audioItem;
        audioplayer.trackInfoTitle = audioItem.title;
        // Without trackInfo, artist, album and genre are blanked so values from an earlier item do
        // not show.
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoGenre = trackInfo.genre;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoGenre = "";
        }
        // The comment is always cleared; title and path always come from the audio item.
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoPath = audioItem.path;
        AudioplayerActivity.buildTrackInfoText(audioplayer);
        this.outer.showingTrackInfo = true;
        AudioplayerActivity.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
