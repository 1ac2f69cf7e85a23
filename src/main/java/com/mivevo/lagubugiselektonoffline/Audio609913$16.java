package com.mivevo.lagubugiselektonoffline;

final class Audio609913$16
  implements StreamMetadataTask.Listener
{
  final Audio609913 owner;
  final AudioItem item;

  Audio609913$16(Audio609913 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the failing stream address. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }
}
