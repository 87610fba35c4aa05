package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio141683TrackInfoErrorRunnable implements Runnable
{
    final /* synthetic */ Audio141683 this$0;
    
    Audio141683TrackInfoErrorRunnable(Audio141683 this$0)
    {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
