package com.mivevo.lagubugiselektonoffline;

import android.widget.Toast;

final class Audio609913$19
  implements Runnable
{
  final Audio609913 owner;

  Audio609913$19(Audio609913 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. The progress dialog is closed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
