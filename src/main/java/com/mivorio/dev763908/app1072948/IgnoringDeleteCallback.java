/*
 * A delete-result callback that holds the service and path it is given but does nothing with the
 * result.
 */
package com.mivorio.dev763908.app1072948;

import com.mivorio.dev763908.app1072948.FileDeleteTask.DeleteResultCallback;

final class IgnoringDeleteCallback implements DeleteResultCallback {
	final AudioCacheService service;
	final String path;
	IgnoringDeleteCallback(AudioCacheService s,String p) {
		service = s;
		path = p;
	}
	@Override
	public final void onResult(boolean deleted) {
	}
}
