package com.mivevo.lagubugiselektonoffline;

import android.widget.Toast;

final class Audio609906$19 implements Runnable {

	final Audio609906 owner;

	Audio609906$19(Audio609906 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
