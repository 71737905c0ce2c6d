package cn.ixnorex.hhc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Files of the vendor's update server, under HhcApp.getUpdateUrl().
 */
final class Repo {
	private static final String TAG = Repo.class.getSimpleName();
	private static final int TIMEOUT = 5000;

	/**
	 * The text of a file, from the doc folder when local, otherwise from the update server; null
	 * when it can't be had.
	 */
	static String getFileContent(boolean local, String name) {
		InputStream in = null;
		try {
			in = local ? new FileInputStream(HhcApp.getDocDir() + name) : open(HhcApp.getUpdateUrl() + name);
			return in == null ? null : new String(readAll(in), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		} finally {
			// Runs on every path, including the returns inside try.
			close(in);
		}
	}

	/**
	 * Saves the file at url to path; a failed download leaves path as it was.
	 */
	static boolean downloadFileAndSave(String url, String path) {
		// The copy goes to path + ".part" and is renamed only when complete, so an interrupted
		// download never leaves half a file at path.
		File tmp = new File(path + ".part");
		InputStream in = null;
		try {
			in = open(url);
			if (in == null) {
				return false;
			}
			// Creates the target folder on the first download.
			tmp.getParentFile().mkdirs();
			AssetsManager.copyFile(in, new FileOutputStream(tmp));
			return tmp.renameTo(new File(path));
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			// Removes the partial file only; path itself is untouched.
			tmp.delete();
			return false;
		} finally {
			close(in);
		}
	}

	/** The body of a GET that answered 200, or null. */
	private static InputStream open(String url) throws IOException {
		// 5000 ms applies both to connecting and to each read, so a stalled server fails after
		// about 5 s per wait.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Redirects and errors alike count as failure; only 200 yields a body.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			return null;
		}
		return connection.getInputStream();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AssetsManager.copyFile(in, out);
		return out.toByteArray();
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}
}
