/*
 * A fetch callback bound to one AudioItem: a result goes back to its Audio625299 along with that
 * item, and on failure the URL is kept only for codes -3 and -1.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625299Finder implements TrackInfoFetcher.ResultListener
{
    final Audio625299 audio;
    final AudioItem item;
    
    Audio625299Finder(Audio625299 av, AudioItem ai)
    {
        audio = av;
        item = ai;
    }

    @Override
    public final void onResult(TrackInfo2 ti2)
    {
        audio.handleTrackInfoResult(item, ti2);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only these failure codes remember the URL
        if (code == -3 || code == -1)
        {
            audio.lastFailedUrl = url;
        }
    }

}
