package com.lorvaza.sfxclashroyale;

/**
 * Hands stream info for the item given at construction to initiatePlay. Error HTML is kept only
 * for codes -3 and -1.
 */
final class DownloadCallback implements DownloadTask.DownloadListener
{

    final Audio137460 audio;
    final AudioItem item;

    DownloadCallback(Audio137460 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        audio.initiatePlay(item, streamInfo);
    }

    @Override
    public final void onError(String errorHtml, int errorCode)
    {
        switch (errorCode)
        {
        // Any other code leaves lastErrorHtml unchanged.
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        audio.lastErrorHtml = errorHtml;
    }
}
