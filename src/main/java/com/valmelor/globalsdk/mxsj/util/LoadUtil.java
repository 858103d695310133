/*
 * Downloads a list of resource paths from the CDN into the target directory one after another on
 * the calling thread, then tells the launch handler to start the game. load resets the counters,
 * sums the expected bytes with getTotalSize, and passes each path that resolves inside the target
 * directory to loadRes. Failed downloads get two more tries. loadRes updates the static byte and
 * speed counters, which loadProgress turns into handler messages, and adds each finished path to
 * strContent, which is flushed to md5.txt. All state is static, so two loads must not run at once.
 */
package com.valmelor.globalsdk.mxsj.util;

import android.os.Bundle;
import android.os.Message;

import com.valmelor.globalsdk.mxsj.cons.GameCons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadUtil {
	private static long totalSize = 0;
	private static String totalSizeMB;
	private static int totalNum = 0;
	private static int loadedNum = 0;
	private static long loadLength = 0;
	/**
	 * Bytes read since the shown speed was last refreshed; it carries over across files and is
	 * cleared only when the speed text is recomputed.
	 */
	private static int secondSize = 0;
	private static String secondSizeShow = "100KB/S";
	private static long speedStartMillis;
	/**
	 * Time of the last md5.txt flush from loadRes; it sets the three-second spacing between
	 * flushes.
	 */
	private static long md5WriteMillis;
	private static DecimalFormat speedFormat ;
	private static boolean backgroundUpdate = false;
	/**
	 * Lines of finished paths not yet written to md5.txt, each ending in CRLF.
	 */
	private static String strContent;

	public static void load(List loadurlList, boolean backgroundUpdate) {
		// 进入游戏资源读取
		String eventName = "load_res_0";
		// Sent through appTrack, so this event is reported at most once per stored preference.
		ThinkingAnalyticsMgr.appTrack(eventName, "", GameCons.getServerTime());

		LoadUtil.backgroundUpdate = backgroundUpdate;
		loadedNum = 0;
		loadLength = 0;
		totalNum = loadurlList.size();
		// With an empty list nothing is downloaded and the start message goes out at once.
		if (totalNum == 0) {
			gameStart();
		} else {
			secondSizeShow = "100KB/S";

			totalSize = getTotalSize(loadurlList);
			System.out.println("总大小byte：" + totalSize);

			DecimalFormat df = new DecimalFormat("0.0");
			speedFormat = new DecimalFormat("0");
			// Bytes shown as megabytes with one decimal: for example, 5,242,880 bytes gives "5.0".
			totalSizeMB = df.format(totalSize / (Math.pow(2, 20)));
			speedStartMillis = System.currentTimeMillis();
			md5WriteMillis = System.currentTimeMillis();

			strContent = "";
			System.out.println("总大小M：" + totalSizeMB);
			for (int i = 0; i < totalNum; i++) {
				String dirpath = CommonUtil.getTargetDir();
				String loadurl = (String) loadurlList.get(i);

				// 本地路径去掉 "?" 之后的版本参数
				String[] filepathList = loadurl.split("\\?");
				// The query is dropped only from the local path. For example, "res/a.png?v=ab" is
				// saved as targetDir + "res/a.png", but loadRes still requests the full URL with
				// its query.
				dirpath = dirpath + filepathList[0];

				// A path that resolves outside the target directory, for example through ".."
				// segments, is not downloaded. It keeps is == true, so it still counts as loaded.
				boolean inside = isInsideDir(CommonUtil.getTargetDir(), dirpath);
				boolean is = true;
				if (inside) {
					File dir = new File(CommonUtil.getFileDirByUrl(dirpath));
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// loadRes appends to the file, so any old copy must be removed first. Each retry
					// deletes again the part a failed try wrote.
					CommonUtil.deleteFile(dirpath);

					is = LoadUtil.loadRes(loadurl, dirpath);
				} else {
					System.out.println("放弃这个资源了loadurl：" + loadurl);
				}
				int loadNum = 0;
				// Up to three tries in all. Each failure sleeps one second; loadNum 1 and 2 retry,
				// and loadNum 3 gives up and marks the resource done.
				while (is == false) {
					try {
						Thread.currentThread().sleep(1000);
					} catch (Exception e) {

					}
					loadNum++;
					if (loadNum >= 3) {
						System.out.println("放弃这个资源了loadurl：" + loadurl);
						is = true;
					} else {
						System.out.println("一直加载loadurl：" + loadurl + "  loadNum: " + loadNum);
						CommonUtil.deleteFile(dirpath);
						is = LoadUtil.loadRes(loadurl, dirpath);
					}
				}
				// is is always true once the retry loop ends, so every entry counts, and the test
				// below passes only on the last entry.
				if (is) {
					loadedNum++;

					if (loadedNum >= totalNum) {
						// The remainder that the three-second flush in loadRes did not write is
						// saved before the start message.
						if (strContent != "") {
							TxtUtil.writeTxtToFile(strContent, CommonUtil.getTargetDir(), "md5.txt");
							strContent = "";
						}

						gameStart();
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Adding the separator
	 * stops a sibling such as "/data/res2" from matching the base "/data/res". If resolution
	 * fails, the path is treated as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns false on a non-200 reply or any exception so that the caller retries. loadLength is
	 * reset only when load starts, so bytes from failed tries still count toward progress.
	 */
	private static boolean loadRes(String loadurl, String dirpath) {
		boolean is = true;
		File myCaptureFile = new File(dirpath);
		InputStream inStream = null;
		FileOutputStream outStream = null;
		HttpURLConnection conn = null;
		try {
			// The whole loadurl, including any query, is appended to the CDN prefix.
			URL url = new URL((GameCons.CDN) + loadurl);

			conn = (HttpURLConnection) url.openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inStream = conn.getInputStream();

				// Opened in append mode, so the caller must delete any earlier copy first.
				outStream = new FileOutputStream(myCaptureFile, true);
				byte[] buffer = new byte[4096];
				int len;
				MessageDigest md = MessageDigest.getInstance("MD5");
				while ((len = inStream.read(buffer)) != -1) {
					loadLength = loadLength + len;
					secondSize += len;
					// Once a second or more has passed, the bytes read since the last refresh are
					// shown in kilobytes. For example, 153,600 bytes gives "150KB/S".
					if (System.currentTimeMillis() - speedStartMillis >= 1000) {
						secondSizeShow = speedFormat.format(secondSize / 1024.0) + "KB/S";
						secondSize = 0;
						speedStartMillis = System.currentTimeMillis();
					}
					outStream.write(buffer, 0, len);
					// A progress message is sent after every chunk of up to 4096 bytes.
					loadProgress(loadLength, totalSize, totalSizeMB, secondSizeShow);
					md.update(buffer, 0, len);
				}

				// Padded to 32 hex digits: BigInteger drops leading zeros, and the hash must match
				// the one in the URL.
				String md5 = String.format("%032x", new BigInteger(1, md.digest()));
				// Paths containing "js/" are recorded as requested. Other paths are recorded as
				// requested if they contain the computed hash. Otherwise the text before the first
				// "=" is rejoined with the hash, so "a.png?v=old" becomes "a.png?v=" followed by
				// the computed hash.
				if (loadurl.indexOf("js/") != -1) {
					strContent = strContent + loadurl + "\r\n";
				} else {
					if (loadurl.indexOf(md5) != -1) {
						strContent = strContent + loadurl + "\r\n";
					} else {
						String[] resUrl = loadurl.split("=");

						loadurl = resUrl[0] + "=" + md5;
						strContent = strContent + loadurl + "\r\n";
					}
				}

				// md5.txt is written at most once every three seconds here, and strContent is
				// cleared after each write.
				if (System.currentTimeMillis() - md5WriteMillis >= 3000) {
					md5WriteMillis = System.currentTimeMillis();
					TxtUtil.writeTxtToFile(strContent, CommonUtil.getTargetDir(), "md5.txt");
					strContent = "";
				}
			} else {
				is = false;
			}

		}catch (Exception e) {
			is = false;
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (inStream != null) {
					inStream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return is;
	}

	/**
	 * Sums the "size" of every entry in the remote "resources" array whose "url" equals a
	 * requested path exactly. Entries without "size" add nothing. If parsing fails, the total
	 * reached so far is returned, which is 0 when the JSON itself cannot be read.
	 */
	private static long getTotalSize(List loadurlList) {
		long size = 0;
		// This local holds the count of requested paths and hides the static field of the same
		// name.
		long totalSize = loadurlList.size();
		try {
			JSONObject defaultJson = new JSONObject(CommonUtil.remoteDefaultDataSB.toString());
			JSONArray defaultJSONArray = defaultJson.getJSONArray("resources");
			int defaultLength = defaultJSONArray.length();
			for (int i = 0; i < totalSize; i++) {
				String loadurl = (String) loadurlList.get(i);

				for (int j = 0; j < defaultLength; j++) {
					JSONObject resJson = (JSONObject) defaultJSONArray.get(j);
					if (resJson.getString("url").equals(loadurl)) {
						if (resJson.has("size")) {
							size = size + resJson.getLong("size");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	private static void loadProgress(long loadsize, long totalSize, String totalSizeMB, String secondSizeShow) {
		// Clamped so that bytes from retried downloads cannot push the percentage above 100.
		if (loadsize > totalSize) {
			loadsize = totalSize;
		}

		// For example, 1,572,864 of 5,242,880 bytes gives 30.0.
		double loadPercent = loadsize * 100.0 / totalSize;

		loadPercent = CommonUtil.formatDouble(loadPercent, 1);
		String timeStr = "";
		if (!secondSizeShow.equals("")) {
			timeStr = loadPercent + "%  "+totalSizeMB+"MB  " +secondSizeShow;
		} else {
			timeStr = loadPercent + "%  "+totalSizeMB+"MB" ;
		}

		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "progress");
		bundle.putString("progress", timeStr);
		bundle.putInt("progressValue", (int)loadPercent);
		message.setData(bundle);
		if(CommonUtil.LaunchHandler != null){
			CommonUtil.LaunchHandler.sendMessage(message);
		}
			// The 5, 10 and 50 events go through appTrack, so each is reported only once even
			// though many chunks may land on the same whole percent.
			if((int)loadPercent == 5){
				String eventName = "load_res_5";
				ThinkingAnalyticsMgr.appTrack(eventName, "", GameCons.getServerTime());
			}else if((int)loadPercent == 10){
				String eventName = "load_res_10";
				ThinkingAnalyticsMgr.appTrack(eventName, "", GameCons.getServerTime());
			}else if((int)loadPercent == 50){
				String eventName = "load_res_50";
				ThinkingAnalyticsMgr.appTrack(eventName, "", GameCons.getServerTime());
			}
	}

	/**
	 * Sends a labelled step percentage to the launch handler. For example, index 3, maxNum 4 and
	 * name "x" give "x...75.0%" with progressValue 75.
	 */
	public static void loadStepProgress(int index, int maxNum, String name) {

		double loadPercent = index * 100.0 / maxNum;

		loadPercent = CommonUtil.formatDouble(loadPercent, 1);

		String timeStr =name+"..." + loadPercent + "%";

		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "progress");
		bundle.putString("progress", timeStr);
		bundle.putInt("progressValue", (int)loadPercent);
		message.setData(bundle);
		if(CommonUtil.LaunchHandler != null){
			CommonUtil.LaunchHandler.sendMessage(message);
		}
	}
	
	/**
	 * Returns true when path contains any entry followed by ".png". A path containing "show_"
	 * always returns false, and an empty array returns false.
	 */
	public static boolean hasRes(String emojis[], String path){
		if(path.contains("show_")){
			return false;
		}

		boolean isHas = false;
		for(int i = 0;i < emojis.length;i++){
			if(path.contains(emojis[i] + ".png")){
				isHas = true;
				break;
			}else{
				isHas = false;
			}
		}
		return isHas;
	}

	/**
	 * Returns true only if some entry equals loadurl exactly, so version queries must match too.
	 */
	public static boolean hasUrl(List reslist, String loadurl){
		boolean isHas = false;
		int num = reslist.size();
		for(int i =0;i< num;i++){
			String resloadurl = (String) reslist.get(i);
			if(loadurl.equals(resloadurl)){
				isHas = true;
				break;
			}
		}

		return isHas;
	}

	/**
	 * Always sends "startGame" to the launch handler. For a background update it also sends
	 * "backgroundUpdateOver" to BackgroundUpdateUtil's handler, if that handler is set.
	 */
	private static void gameStart(){

		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "startGame");
		message.setData(bundle);
		if(CommonUtil.LaunchHandler != null){
			CommonUtil.LaunchHandler.sendMessage(message);
		}

		if(backgroundUpdate){
			if(BackgroundUpdateUtil.LaunchHandler != null){
				Message BackgroundUpdatemessage = new Message();
				Bundle BackgroundUpdatebundle = new Bundle();
				BackgroundUpdatebundle.putString("cmd", "backgroundUpdateOver");
				BackgroundUpdatemessage.setData(BackgroundUpdatebundle);
				BackgroundUpdateUtil.LaunchHandler.sendMessage(BackgroundUpdatemessage);
			}

		}
	}

}
