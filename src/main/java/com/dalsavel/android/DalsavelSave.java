/*
 * Keeps the local save.txt in sync with a Google Play Games snapshot named by saveName. Each time
 * the API client connects, a background task opens or creates the snapshot and resolves conflicts
 * by passing both versions to the game's native merge. On the first load it also merges the cloud
 * data into the game, then it overwrites the snapshot with the local file and commits. The
 * isLoading and pendingUpload flags serialize syncs, so uploads requested during a sync collapse
 * into one more sync after it. hasRemoveAds reads the same local file with only a Context.
 */
package com.dalsavel.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DalsavelSave {
	private static final String TAG = "DalsavelSave";
	
	private final DalsavelActivity mActivity;
	private final GoogleApiClient mGoogleApiClient;
	private final String mSaveName;
	
	/**
	 * Stays true until the first successful open, and gates the one-time merge of cloud data into
	 * the game.
	 */
	private boolean isFirstLoad;
	private boolean pendingUpload;
	private boolean isLoading;
	
	// How many times we should retry on resolve snapshot conflicts
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	public DalsavelSave(final DalsavelActivity activity, String saveName, GoogleApiClient googleApiClient) {
		mActivity = activity;
		mGoogleApiClient = googleApiClient;
		mSaveName = saveName;
				
		isFirstLoad = true;
		pendingUpload = false;
		// Starts true so that uploads requested before the first connection are deferred until the
		// initial sync finishes.
		isLoading = true;
		
		// Register a connection callback to load cloud save when connection is ready
		Log.i(TAG, "registerConnectionCallbacks");
		mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {
			}
			
			@Override
			public void onConnected(Bundle connectionHint) {
				// Load cloud save at the very beginning (when user starts the game)
				Log.i(TAG, "onConnected");
				// Every connection, including reconnections after a suspension, triggers a full
				// sync.
				doCloudSave();
			}
		});
	}
	
	private void doCloudSave() {
		isLoading = true;
		pendingUpload = false;
		Log.i(TAG, "uploadCloudSave");
		
		// The await() calls block, so the snapshot work runs in an AsyncTask's background thread;
		// onPostExecute runs back on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// If the client is not connected, nothing is synced, but isLoading is still
					// cleared in onPostExecute.
					if (mGoogleApiClient.isConnected()) {
						
						// Open the snapshot, create if necessary
						Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGoogleApiClient, mSaveName, true).await();
						
						// Commit modification
						processSnapshotOpenResult(result, 0);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error saving game", e);
				}
				
				return null;
			}
			
			// Clears the loading flag and then replays at most one deferred upload, however many
			// uploadCloudSave calls arrived during this sync.
			protected void onPostExecute(Void v) {
				isLoading = false;
				if (pendingUpload) {
					uploadCloudSave();
				}
			}
		}.execute();
	}
	
	/**
	 * Null, empty or unreadable contents all yield an empty string; bytes are decoded with the
	 * platform default charset.
	 */
	private static String extractString(Snapshot snapshot) {
		try {
			byte[] data = snapshot.getSnapshotContents().readFully();
			if (data == null || data.length == 0) {
				return "";
			}
			Log.i(TAG, "Save of size " + new String(data).length());
			return new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

    /**
     * Parses save.txt as JSON and returns its removedAds flag. A missing file, a read error,
     * invalid JSON or an absent key all give false.
     */
    public static boolean hasRemoveAds(Context context) {
        String saveDir = context.getFilesDir().getAbsolutePath();

        File saveFile = new File(saveDir, "save.txt");

        BufferedReader reader = null;

        StringBuilder datax = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(saveFile));
            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    datax.append(line);
                    datax.append('\n');
                }
                JSONObject jsonSave;
                try {
                    jsonSave = new JSONObject(datax.toString());
                    Log.i(TAG, "hasRemovedAds: " + jsonSave.optBoolean("removedAds", false));
                    return jsonSave.optBoolean("removedAds", false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            try {
                reader.close();
            }
            catch (Exception e) { }
        }

        return false;
    }
	
	private void processSnapshotOpenResult(
	    Snapshots.OpenSnapshotResult result, int retryCount) {
		// A conflict leaves the snapshot unwritten here: the game merges both versions, the opened
		// one is chosen, and the resolve result goes through this method again.
		if (result.getConflictId() != null) {
			// There was a conflict that cannot be resolved automatically
			Log.w(TAG, "Snapshot conflict found");
			
			// Resolve the conflict in favour of the opened snapshot
			Snapshot opened = result.getSnapshot();
			Snapshot conflicting = result.getConflictingSnapshot();
			
			String openedContent = extractString(opened);
			String conflictingContent = extractString(conflicting);
			
			// Let the game merge both versions so no save data is lost
			mActivity.native_merge_save_conflict(openedContent);
			mActivity.native_merge_save_conflict(conflictingContent);
			
			Snapshots.OpenSnapshotResult resolveResult =
                Games.Snapshots.resolveConflict(mGoogleApiClient,
					result.getConflictId(), opened).await();
				
			// recursively attempt again
			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
				processSnapshotOpenResult(resolveResult, retryCount+1);
			} else {
				// failed, give up
				Log.e(TAG, "Could not resolve snapshot conflicts");
			}
			// Returning here means the write and commit happen only in the nested call that gets a
			// conflict-free result.
			return;
		}

		if (!result.getStatus().isSuccess()) {
			// There was a problem loading the save
			Log.e(TAG, "Error while loading: " +
			    result.getStatus().getStatusCode());
			return;
		}

		// After the optional first-load merge, the snapshot is fully overwritten with the local
		// save file, so the game's merged state must already be saved locally for it to reach the
		// cloud.
		Snapshot snapshot = result.getSnapshot();

		// Load initial save when GPS online, merging from local save if needed
		if (isFirstLoad) {
			Log.w(TAG, "Load initial save");
			mActivity.native_merge_save_conflict(extractString(snapshot));
			isFirstLoad = false;
		}
		
		// Get local save
		String saveStr = loadSave();

		// Write the new save data to the snapshot
		snapshot.getSnapshotContents().writeBytes(saveStr.getBytes());

		// Create the change operation
		SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
        .setDescription("Modified data at: " + Calendar.getInstance().getTime())
        .build();

		// Commit the operation
		Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange).await();

		if (!commitResult.getStatus().isSuccess()) {
			// There was a problem saving the snapshot.
			Log.e(TAG, "Error while committing: " +
			    commitResult.getStatus().getStatusCode());
		} else {
			// The save has been committed to the cloud.
			Log.i(TAG, "Save commit successful");
		}
	}

	/**
	 * Reads the whole file into a buffer sized by its length; a missing file yields an empty
	 * string.
	 */
	public String loadSave() {
		String saveDir = mActivity.getFilesDir().getAbsolutePath();
		
		File saveFile = new File(saveDir, "save.txt");
		
		int size = (int) saveFile.length();
		byte[] bytes = new byte[size];
		FileInputStream in = null;
		String content = null;
		
		try {
			in = new FileInputStream(saveFile);
			in.read(bytes); 
			content = new String(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try { 
				if (in != null) {
					in.close(); 
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return content;
	}

	public void uploadCloudSave() {
		// While a sync is running the request is only recorded, and onPostExecute starts a fresh
		// sync once the current one ends.
		if (isLoading) {
			pendingUpload = true;
			return;
		}
		
		doCloudSave();
	}
}
