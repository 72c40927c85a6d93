/*
 * Downloads a URL into a file inside a given folder, and decodes image files at reduced size.
 * Background downloads go to a single-thread executor, so they run one at a time in the order they
 * were submitted; each then reports an absolute path or null to its listener. The file name is
 * checked against the folder before any connection is opened, and a failed download deletes
 * whatever partial file it wrote. One shared instance is created eagerly and returned by
 * getInstance.
 */
package com.alrano.android.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.module.AppModuleControllerBase;
import com.alrano.android.re.AppWakeLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton used to download media.
 */
public class AppMediaDownloader {

	/**
	 * Called on the executor's worker thread, not on the thread that queued the download.
	 */
	public interface AppMediaDownloaderListener {
		void onCompleted(String result);
	}
	
	private static AppMediaDownloader instance = new AppMediaDownloader();
	private static final int POOL_SIZE = 1;
	
	/**
	 * With one thread, a download queued behind a slow one waits until that one times out or
	 * finishes.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with a
	 * power-of-two sample size that keeps both sides at least 70. For example, 600x400 halves to
	 * 300x200 and then 150x100, but 75x50 is rejected, so the sample size is 4. Returns null on an
	 * IOException or if decoding fails.
	 */
	public Bitmap decodeImageFile(File imageFile) {
		Bitmap bitmap = null;
		
		try {
			
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(imageFile)) {
				BitmapFactory.decodeStream(in, null, bounds);
			}
			
			int currentWidth = bounds.outWidth;
		    int currentHeight = bounds.outHeight;
		    
		    int outSample = 1;

			while (true) {
				// If the bounds pass fails, outWidth is -1, -1/2 is 0, and the loop stops with
				// sample size 1.
				if (currentWidth / 2 < 70 || currentHeight / 2 < 70) {
					break;
		        }
		        currentWidth /= 2;
		        currentHeight /= 2;
		        outSample *= 2;
		    }

		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = outSample;
		    // The file is reopened because the bounds pass consumed the first stream.
		    try (FileInputStream in = new FileInputStream(imageFile)) {
		    	bitmap = BitmapFactory.decodeStream(in, null, options);
		    }
		    
		} catch (IOException e) {
			AppLog.e("AlraNo", AppWakeLock.unscramble("") + e);
		}
	    
	    return bitmap;
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and links. The trailing separator stops
	 * "/a/b" from accepting "/a/bc". A name such as "../x", "" or "." yields false.
	 */
	private static boolean isInsideFolder(String path, String filename) {
		try {
			String base = new File(path, ".").getCanonicalPath();
			String target = new File(path, filename).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Copies in 2048-byte chunks until end of stream and leaves both streams open for the caller
	 * to close.
	 */
	private void copyStream(InputStream from, OutputStream to) throws IOException {
		byte[] buffer = new byte[2048];
		
		while (true) {
			int bytesRead = from.read(buffer);
	
			if (bytesRead == -1) {
				break;
	        }
			
			to.write(buffer, 0, bytesRead);
		}
	}
	
	/**
	 * Downloads a URL into a file.
	 * 
	 * @return Returns the file if successful, or null if failed.
	 */
	public File downloadFile(String url, String path, String filename) {
		URL localUrl = null;
		
		// Make sure we have a valid URL.
		try {
			localUrl = new URL(url);
		} catch (MalformedURLException e) {
			AppLog.e("AlraNo", AppModuleControllerBase.unscramble("") + e);
			return null;
		}
		
		// Make sure the file stays inside the target folder.
		if (!isInsideFolder(path, filename)) {
			AppLog.e("AlraNo", "Invalid file name: " + filename);
			return null;
		}
		
		// Attempt to connect.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)localUrl.openConnection();
		} catch (IOException e) {
			AppLog.e("AlraNo", AppWakeLock.unscramble("") + e);
			return null;
		}
		
		// Set HTTP parameters.
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(5000);
		connection.setInstanceFollowRedirects(true);
		
		File localFile = null;
		
		// Attempt to download.
		try {
			localFile = new File(path, filename);
			
			// The output file is created or truncated before the connection's input is opened, so
			// a failed request still leaves an empty file, which the catch removes.
			try (FileOutputStream localOutputStream = new FileOutputStream(localFile);
					InputStream in = connection.getInputStream()) {
				copyStream(in, localOutputStream);
			}
		} catch (IOException e) {
			AppLog.e("AlraNo", AppModuleControllerBase.unscramble("") + e);
			
			if (localFile != null) {
				localFile.delete();
			}
			
			localFile = null;
		} finally {
			// Runs after every download attempt, whether it succeeded or failed.
			connection.disconnect();
		}
		
		return localFile;
	}

	/**
	 * Downloads a file on a background thread.
	 */
	@SuppressLint("NewApi")
	public boolean downloadFileInBackground(final String url, final String path, final String filename, final AppMediaDownloaderListener listener) {
		Runnable backgroundTask = new Runnable() {
			@Override
			public void run() {
				File downloadedFile = downloadFile(url, path, filename);
				
				if (downloadedFile == null) {
					AppLog.e("AlraNo", AppJSInterface.unscramble("") + url);
					listener.onCompleted(null);
				} else {
					AppLog.d("AlraNo", AppFileEncryption.unscramble("") + url);
					
					// Make the downloaded file readable by all users.
					if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && downloadedFile.exists() ) {
						// Passing false for ownerOnly grants read permission to every user, not
						// only the owner.
						downloadedFile.setReadable(true, false);
					}
					
					listener.onCompleted(downloadedFile.getAbsolutePath());
				}
			}};
		
		executor.submit(backgroundTask);
		
		// True only means the task was queued; the result arrives through the listener.
		return true;
	}
	
	public static AppMediaDownloader getInstance() {
		return instance;
	}
    
    private AppMediaDownloader() {
    	
    }

}
