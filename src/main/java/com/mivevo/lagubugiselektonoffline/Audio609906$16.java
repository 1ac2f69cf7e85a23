package com.mivevo.lagubugiselektonoffline;

final class Audio609906$16 implements MetadataFetchTask.Listener {

	final Audio609906 owner;
	final AudioItem audioItem;

	Audio609906$16(Audio609906 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataFetched(ShoutcastMetadata result) {
		owner.showTrackInfo(audioItem,result);
	}

	/**
	 * Keeps the raw payload only for types -3 and -1. Other types are ignored.
	 */
	@Override
	public final void onFetchStatus(String json, int type) {
		if (type == -3 || type == -1) {
			owner.lastBadHtml = json;
		}
	}
}
