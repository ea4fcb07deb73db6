package com.Prileto.fullalbum.dnd;

/**
 * Used when no track info is available: dialog 2 shows only the item's title and path, and the
 * other fields are blank.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(this.outer);
        AudioplayerActivity.removeTrackInfoDialog(this.outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoPath = audioItem.path;
        AudioplayerActivity.buildTrackInfoText(outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
