package com.Prileto.fullalbum.dnd;

/**
 * Holds the activity and the item so the download result can be routed back to both.
 */
final class Audioplayer_1596905808_5b6e6c6e77$16 implements PlaylistFetcher.DownloadCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

Audioplayer_1596905808_5b6e6c6e77$16(AudioplayerActivity activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    AudioplayerActivity.showDownloadResult(outer, item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only these two codes record the message for later display. All other status reports are
    // ignored.
    if ((code == PlaylistFetcher.MESSAGE_NOT_QUEUED) || (code == PlaylistFetcher.MESSAGE_DOWNLOAD_ERROR))
      outer.errorMessage = message;
  }
}
