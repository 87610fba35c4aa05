package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio141681TrackInfoErrorRunnable
  implements Runnable
{
  final Audio141681 this$0;

  Audio141681TrackInfoErrorRunnable(Audio141681 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
