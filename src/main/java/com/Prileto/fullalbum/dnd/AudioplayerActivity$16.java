package com.Prileto.fullalbum.dnd;

/**
 * Download callback for one audio item; results are passed back to the activity through
 * showDownloadResult.
 */
final class AudioplayerActivity$16 implements PlaylistFetcher.DownloadCallback {
    final AudioplayerActivity outer;
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override // com.Prileto.fullalbum.dnd.PlaylistFetcher.DownloadCallback
    public final void onResult(DownloadResult fetchResult) {
        AudioplayerActivity.showDownloadResult(this.outer, this.audioItem, fetchResult);
    }

    @Override // com.Prileto.fullalbum.dnd.PlaylistFetcher.DownloadCallback
    public final void onMessage(String str, int i) {
        // Only codes -3 and -1 store the message as the activity's error text; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            outer.errorMessage = str;
        }
    }
}
