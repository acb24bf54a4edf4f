/*
 * Forwards a fetched track result for one item to the owner through access$3300. On error code -3
 * or -1 it keeps the error text in owner.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev763908.app1072948;

final class Audio625289$16 implements TrackFetcher.ResultListener
{
    final Audio625289 owner;
    final AudioItem item;

    Audio625289$16(final Audio625289 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2)
    {
        Audio625289.access$3300(owner, item, trackInfo2);
    }

    @Override
    public final void onError(final String s, final int i)
    {
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
