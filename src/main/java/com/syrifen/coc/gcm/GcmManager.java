/*
 * Holds the GCM sender and API keys, a lazily created shared GcmHelper, and two helpers that push
 * a HOLD or UNHOLD state to a set of registration ids. Each send builds a GcmRequest stamped with
 * System.currentTimeMillis() and runs it on the parallel AsyncTask executor, so sends do not queue
 * behind other tasks.
 */
package com.syrifen.coc.gcm;

import android.content.Context;
import android.support.v4.os.AsyncTaskCompat;

import com.syrifen.coc.gcm.GcmRequest.CollapseKey;
import com.syrifen.coc.gcm.GcmRequest.Data;
import com.syrifen.coc.gcm.GcmRequest.Data.State;
import com.syrifen.lib.google.gcm.GcmHelper;

import java.util.Collection;

public class GcmManager {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";	
	public static final String API_KEY = "YOUR_GCM_API_KEY";
	
	private static GcmHelper sGcmHelper;
	
	/**
	 * The holder class loads on the first call, which creates the helper exactly once; the static
	 * field then caches it.
	 */
	public static GcmHelper get() {
		if(sGcmHelper == null)
			sGcmHelper = SingletonHolder.holder;
		
		return sGcmHelper;
	}
	
	
	public static void sendHold(Context context, Collection<String> ids) {
		// Null or empty ids send nothing and start no task.
		if(ids == null || ids.isEmpty())
			return;
		
		GcmRequest request = new GcmRequest(context, ids, CollapseKey.UPDATE_STATE, new Data(State.HOLD, System.currentTimeMillis()));
		AsyncTaskCompat.executeParallel(request, new String[]{});
	}
	
	
	/**
	 * Same as sendHold but with State.UNHOLD.
	 */
	public static void sendUnhold(Context context, Collection<String> ids) {
		if(ids == null || ids.isEmpty())
			return;
		
		GcmRequest request = new GcmRequest(context, ids, CollapseKey.UPDATE_STATE, new Data(State.UNHOLD, System.currentTimeMillis()));
		AsyncTaskCompat.executeParallel(request, new String[]{});
	}
	
	private static final class SingletonHolder {
		private static final GcmHelper holder = new GcmHelper(SENDER_ID);
	}
}
