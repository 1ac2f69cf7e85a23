package com.mivevo.lagubugiselektonoffline;

final class Audio609906$16 implements StreamMetadataTask.Listener {

	final Audio609906 owner;
	final AudioItem audioItem;

	Audio609906$16(Audio609906 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata result) {
		owner.showTrackInfo(audioItem,result);
	}

	/**
	 * Keeps the failing stream address only for types -3 and -1. Other types are ignored.
	 */
	@Override
	public final void onError(String json, int type) {
		if (type == -3 || type == -1) {
			owner.lastBadHtml = json;
		}
	}
}
