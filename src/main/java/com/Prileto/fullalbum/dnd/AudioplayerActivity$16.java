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
    public final void onMessage(String message, int code) {
        // Only MESSAGE_NOT_QUEUED and MESSAGE_DOWNLOAD_ERROR store the message as the activity's
        // error text; other codes are ignored.
        if (code == PlaylistFetcher.MESSAGE_NOT_QUEUED
                || code == PlaylistFetcher.MESSAGE_DOWNLOAD_ERROR) {
            outer.errorMessage = message;
        }
    }
}
