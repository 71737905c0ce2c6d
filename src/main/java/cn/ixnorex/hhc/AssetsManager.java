/*
 * Handles files copied out of the APK assets. The doc files go to the doc directory, and the
 * runtime files listed in assets.list go to the runtime directory. manufactorChanged and
 * timeStampChanged compare the first line of a bundled file with the copy made earlier. That tells
 * callers whether copyDocs or copyAssets needs to run again. copyFile is the shared stream copier,
 * and deleteDirectory clears the doc directory before it is refilled.
 */
package cn.ixnorex.hhc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/*
 * 负责“读取”Assets，copyDocs()将asset中doc/下的说明文档拷到文档目录
 * manufactorChanged()通过对比asset中的manufactor文件来检查是否需要重新拷贝到指定目录
 * copyAssets()按assets.list中列出的目录和文件，将asset拷到运行目录
 */
public final class AssetsManager {

	private static final String TAG = "AssetsManager";

	/**
	 * Works depth first, so each subdirectory is emptied before File.delete is called on it, since
	 * that call only removes empty directories. If deleteSelf is false, dir itself is kept but
	 * left empty.
	 */
	public static void deleteDirectory(File dir, boolean deleteSelf) {
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a directory or cannot be read, and then the loop is
		// skipped.
		if (files != null)
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file, true);
				} else {
					file.delete();
				}
			}
		if (deleteSelf) {
			dir.delete();
		}
	}

	/**
	 * Copies in chunks of up to 1024 bytes until end of stream. Both streams are closed even when
	 * the copy throws, so the caller gives up ownership of them.
	 */
	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Returns true when the doc copy is missing or its first line differs from the asset
	 * doc/manufactor. Only the first line is compared.
	 */
	public static boolean manufactorChanged() {
		// Defaults to true, so any exception caught below still reports a change and the docs get
		// copied again.
		boolean changed = true;

		BufferedReader oldM = null, newM = null;
		try {
			File oldManufactor = new File(HhcApp.getDocDir(), "manufactor");

			if (!oldManufactor.exists()) {
				return changed;
			}

			newM = new BufferedReader(new InputStreamReader(HhcApp
					.getInstance().getAssets().open("doc/manufactor")));
			oldM = new BufferedReader(new FileReader(oldManufactor));
			String newMS = newM.readLine();
			String oldMS = oldM.readLine();

			if (newMS.equals(oldMS)) {
				changed = false;
			} else {
				changed = true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				newM.close();
				oldM.close();
			} catch (Exception t) {
				t.printStackTrace();
			}
		}

		return changed;
	}

	/**
	 * Wipes the doc directory first, so files not copied below are lost. Each copy fails on its
	 * own without stopping the rest. Paths are built by plain concatenation, so docDir must end
	 * with a separator.
	 */
	public static void copyDocs() {
		String docDir = HhcApp.getDocDir();
		deleteDirectory(new File(docDir), true);
		try {
			// The directory was just removed above, so it must be created again before any
			// FileOutputStream can open inside it.
			new File(docDir).mkdirs();
			copyFile(
					HhcApp.getInstance().getAssets().open("doc/manufactor"),
					new FileOutputStream(docDir + "manufactor", false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getWelcomeName()), new FileOutputStream(docDir
					+ HhcApp.getWelcomeName(), false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getVerInfoName()), new FileOutputStream(docDir
					+ HhcApp.getVerInfoName(), false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getWifiManualCnName()), new FileOutputStream(docDir
					+ HhcApp.getWifiManualCnName(), false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getWifiManualEnName()), new FileOutputStream(docDir
					+ HhcApp.getWifiManualEnName(), false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getUsbManualCnName()), new FileOutputStream(docDir
					+ HhcApp.getUsbManualCnName(), false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getUsbManualEnName()), new FileOutputStream(docDir
					+ HhcApp.getUsbManualEnName(), false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getAd1Name()), new FileOutputStream(docDir
					+ HhcApp.getAd1Name(), false));
		} catch (Exception e) {
		}
		try {
			copyFile(HhcApp.getInstance().getAssets()
					.open("doc/" + HhcApp.getAd2Name()), new FileOutputStream(docDir
					+ HhcApp.getAd2Name(), false));
		} catch (Exception e) {
		}
	}

	/**
	 * Works like manufactorChanged, but compares the asset "timestamp" with the copy in the
	 * runtime directory. A missing copy or any read error gives true.
	 */
	public static boolean timeStampChanged() {
		boolean changed = true;

		BufferedReader oldT = null, newT = null;
		try {
			File oldTimeStamp = new File(HhcApp.getRuntimeDir(), "timestamp");

			if (!oldTimeStamp.exists()) {
				return changed;
			}

			newT = new BufferedReader(new InputStreamReader(HhcApp.getInstance()
					.getAssets().open("timestamp")));
			oldT = new BufferedReader(new FileReader(oldTimeStamp));
			String newTS = newT.readLine();
			String oldTS = oldT.readLine();
			if (newTS.equals(oldTS)) {
				changed = false;
			} else {
				changed = true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				newT.close();
				oldT.close();
			} catch (Exception t) {
				t.printStackTrace();
			}
		}

		return changed;
	}

	/**
	 * Each line of assets.list starts with a one-character kind, then one separator character,
	 * then a path relative to the assets root. For example, "d lib" creates runtimeDir/lib, and "f
	 * lib/a.bin" copies asset lib/a.bin to runtimeDir/lib/a.bin. Lines of any other kind are
	 * ignored.
	 */
	public static void copyAssets() {
		String runtimeDir = HhcApp.getRuntimeDir();
		BufferedReader buf = null;
		try {
			buf = new BufferedReader(new InputStreamReader(
					HhcApp.getInstance().getAssets().open("assets.list")));
			String line;
			// The try wraps the whole loop, so the first failing copy stops all later entries. A
			// directory line must therefore come before the files inside it, because
			// FileOutputStream does not create parent directories.
			while ((line = buf.readLine()) != null) {
				if (line.charAt(0) == 'd') {
					new File(runtimeDir + "/" + line.substring(2)).mkdirs();
				} else if (line.charAt(0) == 'f') {
					copyFile(
							HhcApp.getInstance().getAssets()
									.open(line.substring(2)), new FileOutputStream(
									runtimeDir + "/" + line.substring(2), false));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				buf.close();
			} catch (Exception t) {
				t.printStackTrace();
			}
		}
	}

}
