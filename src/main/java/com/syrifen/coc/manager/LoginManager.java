/*
 * Runs one sign-in session to Play Games services and keeps a saved-game snapshot in step with
 * this device's GCM registration. onStart connects the client, and once connected doConnected
 * opens or creates Snapshot-0. doLoad parses the snapshot into mSaveData and copies it to
 * SaveManager, and then GCM registration adds this device's id. When that changes the data,
 * doUpdate writes the snapshot back on a background thread. The success and failure branches shown
 * end in doFinish, which stores the outcome in SettingsManager and calls Callback; the host
 * activity must forward onStart, onStop and onActivityResult so that a sign-in resolution can
 * reconnect.
 */
package com.syrifen.coc.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots.CommitSnapshotResult;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;
import com.google.android.gms.plus.Plus;
import com.syrifen.coc.R;
import com.syrifen.coc.dto.SaveData;
import com.syrifen.coc.gcm.GcmManager;
import com.syrifen.lib.google.game.GameUtils;
import com.syrifen.lib.google.gcm.GcmHelper.OnRegisterListener;
import com.syrifen.lib.google.service.ServiceHelper;
import com.syrifen.lib.message.ToastLib;
import com.syrifen.lib.util.InfoLib;
import com.syrifen.lib.util.LogLib;

import java.io.IOException;

public class LoginManager {

	private static final String TAG = LoginManager.class.getSimpleName();

	public interface Callback {
		public void onResult();
	}

	/**
	 * Request code for the sign-in resolution activity; handleActivityResult only consumes results
	 * carrying it.
	 */
	private static final int RC_SIGN_IN = 9001;

	/**
	 * Turned into the snapshot name, so 0 gives Snapshot-0 for both loading and updating.
	 */
	private static final int APP_STATE_KEY = 0;

	private Activity activity;

	private Callback callback;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * True while a resolution activity is running; further connection failures are ignored until
	 * handleActivityResult clears it.
	 */
	private boolean mResolvingConnectionFailure = false;

	private ProgressDialog mProgressDialog;
	private ProgressDialog mLoadingDialog = null;

	/**
	 * Non-cancelable dialog covering the whole session from onStart until doFinish or onStop;
	 * mProgressDialog shows the messages of the load and update steps on top of it.
	 */
	private Dialog mProgress;

	/**
	 * Reset to an empty SaveData on each connection and replaced by the snapshot contents after a
	 * successful load. onRegister then changes it, and doUpdate serialises it.
	 */
	private SaveData mSaveData;

	private ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks() {

		@Override
		public void onConnectionSuspended(int cause) {
			Log.d(TAG,  "onConnectionSuspended() called. Cause: "+cause);
			// Reconnects straight away; a successful reconnect runs doConnected again from the
			// start.
			mGoogleApiClient.connect();
		}
		
		@Override
		public void onConnected(Bundle connectionHint) {
			Log.d(TAG, "onConnected");

			doConnected();
		}
	};

	private OnConnectionFailedListener onConnectionFailedListener = new OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);

			if (mResolvingConnectionFailure) {
				// already resolving
				Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
				return;
			}

			// The returned flag is stored so that failures reported while the resolution activity
			// is open are skipped.
			mResolvingConnectionFailure = GameUtils.resolveConnectionFailure(activity, mGoogleApiClient,
				connectionResult, RC_SIGN_IN, activity.getString(R.string.dialog_google_signin_other_error));
			// Without a resolution the login has failed.
			if (!mResolvingConnectionFailure) {
				doFinish(false);
			}
		}
	};

	private OnRegisterListener onRegisterListener = new OnRegisterListener() {
		@Override
		public void onRegister(String registrationId) {
			Log.d(TAG, "onRegister >>> registrationId : " + registrationId);

			// The device UUID is the name paired with the registration id, both locally and in the
			// snapshot.
			String deviceName = InfoLib.getUUID(activity);

			// Stored locally first, so SaveManager.getSaveData can merge it later even if the
			// snapshot write fails.
			SaveManager.get(activity).setGcmInfo(deviceName, registrationId);

			if (mSaveData != null) {
				boolean isRegister = mSaveData.setRegistrationId(deviceName, registrationId);

				// A true result means the snapshot needs rewriting; false finishes as a success
				// without writing.
				if (isRegister) {
					doUpdate();
				} else {
					doFinish(true);
				}

			} else {
				doFinish(false);
			}
		}

		@Override
		public void onFailure() {
			doFinish(false);
		}
	};

	public LoginManager(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;

		// Without Play services the client stays null; onStart then finishes the login as failed and
		// onStop skips disconnecting.
		if (ServiceHelper.get().checkPlayServices(this.activity)) {
			this.mGoogleApiClient = new Builder(this.activity)
			.addConnectionCallbacks(this.mConnectionCallbacks)
			.addOnConnectionFailedListener(this.onConnectionFailedListener)
			.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
			.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
			.build();
		}
	}

	/**
	 * The blocking dialog goes up before connecting because the result arrives later, through
	 * mConnectionCallbacks or onConnectionFailedListener.
	 */
	public void onStart() {
		showProgress(this.activity);

		if (this.mGoogleApiClient != null) {
			this.mGoogleApiClient.connect();
		} else {
			doFinish(false);
		}
	}

	public void onStop() {
		dismissProgress();

		if (this.mLoadingDialog != null) {
			this.mLoadingDialog.dismiss();
			this.mLoadingDialog = null;
		}

		if (this.mGoogleApiClient != null) {
			this.mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Clears the resolving flag on either outcome. RESULT_OK retries the connection, which reaches
	 * onConnected on success, and anything else shows an error and fails the login. Returns true
	 * only for RC_SIGN_IN, so the caller knows the result was consumed.
	 */
	public boolean handleActivityResult(int requestCode, int actualResponseCode, Intent data) {
		boolean result = false;

		switch(requestCode) {
		case RC_SIGN_IN:
			this.mResolvingConnectionFailure = false;
			if (actualResponseCode == Activity.RESULT_OK) {
				this.mGoogleApiClient.connect();
			} else {
				GameUtils.showActivityResultError(this.activity, requestCode, actualResponseCode,
						R.string.dialog_google_signin_other_error);

				doFinish(false);
			}

			result = true;
			break;
		}

		return result;
	}

	private void doRegistrationGCM() {
		GcmManager.get().register(this.activity, this.onRegisterListener);
	}

	private void doConnected() {
		// Starting from a fresh SaveData keeps data from an earlier connection out of this
		// session.
		this.mSaveData = new SaveData();

		String snapshotName = makeSnapshotName(APP_STATE_KEY);

		// Registration starts only after the snapshot has loaded, so onRegister works on the cloud
		// data.
		doLoad(snapshotName, new ResultCallback<OpenSnapshotResult>() {
			@Override
			public void onResult(OpenSnapshotResult openSnapshotResult) {
				Status status = openSnapshotResult.getStatus();
				if (status.isSuccess()) {
					doRegistrationGCM();
				}
			}
		});
	}

	private void doUpdate() {
		final String snapshotName = makeSnapshotName(APP_STATE_KEY);
		// Serialised on the main thread before the task starts, so later changes to mSaveData do
		// not reach this write.
		final byte[] data = this.mSaveData.toBytes();

		AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog(R.string.dialog_google_updating);
			}

			// Both calls use await, which blocks, so they run here off the main thread; open
			// passes false because doLoad has already created the snapshot.
			@Override
			protected Boolean doInBackground(Void... params) {
				// Open the existing snapshot without creating it
				OpenSnapshotResult open = Games.Snapshots.open(mGoogleApiClient,
						snapshotName, false).await();

				if (!open.getStatus().isSuccess()) {
					Log.w(TAG, "Could not open Snapshot for update.");
					return false;
				}

				Snapshot snapshot = open.getSnapshot();
				snapshot.getSnapshotContents().writeBytes(data);

				// EMPTY_CHANGE commits the new contents while leaving the snapshot metadata as it
				// was.
				CommitSnapshotResult commit = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot,
						SnapshotMetadataChange.EMPTY_CHANGE).await();

				if (!commit.getStatus().isSuccess()) {
					Log.w(TAG, "Failed to commit Snapshot.");
					return false;
				}

				// No failures
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				ToastLib.d(activity, result ? "Saved" : "[Error] Failed to save");

				dismissProgressDialog();
				// The write outcome becomes the login outcome.
				doFinish(result);
			}
		};

		updateTask.execute();
	}

	/**
	 * Opens with create set to true, so the snapshot is created when it does not exist yet. On
	 * success the contents replace mSaveData and the local copy in SaveManager before
	 * resultCallback runs; on failure resultCallback is skipped.
	 */
	private void doLoad(String snapshotName, final ResultCallback<OpenSnapshotResult> resultCallback) {
		PendingResult<OpenSnapshotResult> pendingResult = Games.Snapshots.open(this.mGoogleApiClient,
				snapshotName, true);

		showProgressDialog(R.string.dialog_google_loading);

		ResultCallback<OpenSnapshotResult> callback = new ResultCallback<OpenSnapshotResult>() {
			@Override
			public void onResult(OpenSnapshotResult openSnapshotResult) {
				boolean result = openSnapshotResult.getStatus().isSuccess();

				ToastLib.d(activity, result ? "Loaded" : "[Error] Failed to load");

				if (result) {
					// If reading throws, the login fails, so nothing overwrites the stored data.
					byte[] data = new byte[]{};
					try {
						data = openSnapshotResult.getSnapshot().getSnapshotContents().readFully();
					} catch (IOException e) {
						ToastLib.d(activity, e.getMessage());
						e.printStackTrace();
						dismissProgressDialog();
						doFinish(false);
						return;
					}

					mSaveData = new SaveData(data);

					Log.d(TAG, "doLoad >>> SaveData. : " + TextUtils.join(",", mSaveData.getRegistrationIds()));

					// Every successful load overwrites the locally saved copy with the cloud
					// contents.
					SaveManager.get(activity).save(mSaveData.toString());

					displaySnapshotMetadata(openSnapshotResult.getSnapshot().getMetadata());

					if (resultCallback != null) {
						resultCallback.onResult(openSnapshotResult);
					}
				} else {
					doFinish(false);
				}

				// Dismissed whether or not the load succeeded; on failure resultCallback is not
				// called and the login finishes as failed.
				dismissProgressDialog();
			}
		};

		pendingResult.setResultCallback(callback);
	}

	/**
	 * Callback.onResult carries no outcome, so listeners read it back through
	 * SettingsManager.isGoogleLogin. Only mProgress is dismissed here; mProgressDialog is closed
	 * by the step that showed it.
	 */
	private void doFinish(boolean isSuccess) {
		dismissProgress();

		SettingsManager.get(this.activity).setGoogleLogin(isSuccess);

		if (this.callback != null) {
			this.callback.onResult();
		}
	}

	/**
	 * doConnected and doUpdate both call this with APP_STATE_KEY, so they address the same
	 * snapshot.
	 */
	private String makeSnapshotName(int appStateKey) {
		return "Snapshot-" + String.valueOf(appStateKey);
	}

	/**
	 * Only logs the metadata; nothing is shown on screen.
	 */
	private void displaySnapshotMetadata(SnapshotMetadata metadata) {
		String metadataStr = ("Source: "
				+ "Saved Games\nDescription: " + metadata.getDescription()
				+ "\nName: " + metadata.getUniqueName()
				+ "\nLast Modified: " + metadata.getLastModifiedTimestamp()
				+ "\nPlayed Time: " + metadata.getPlayedTime()
				+ "\nCover Image URL: " + metadata.getCoverImageUrl());

		LogLib.d(TAG,  "displaySnapshotMetadata >>> metadataStr : " + metadataStr);
	}
	
	/**
	 * Created once and reused; only the message changes between the load and update steps.
	 */
	private void showProgressDialog(String msg) {
		if (this.mProgressDialog == null) {
			this.mProgressDialog = new ProgressDialog(this.activity);
			this.mProgressDialog.setIndeterminate(true);
		}

		this.mProgressDialog.setMessage(msg);
		this.mProgressDialog.show();
	}

	private void showProgressDialog(int resId) {
		showProgressDialog(this.activity.getString(resId));
	}

	private void dismissProgressDialog() {
		if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
			this.mProgressDialog.dismiss();
		}
	}

	private void showProgress(Context context) {
		// Any earlier dialog is closed before the reference is replaced, so a repeated onStart
		// does not leave one showing.
		dismissProgress();

		mProgress = new Dialog(context, R.style.Progress);
		mProgress.setCancelable(false);

		View layout = LayoutInflater.from(context).inflate(R.layout.view_dialog_progress, null, false);

		mProgress.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mProgress.show();
	}

	private void dismissProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

}
