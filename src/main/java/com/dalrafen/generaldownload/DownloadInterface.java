package com.dalrafen.generaldownload;

/**
 * Callback of a download run, implemented by the app that uses the library; every method is
 * called on the thread that created the DownloadAsync (the main thread)
 */
public interface DownloadInterface {

	/**
	 * A URL starts downloading
	 */
	void startDownload(String url);

	/**
	 * Percent done of each file of the current URL list
	 */
	void publishProgress(Integer[] progress);

	/**
	 * A file is done; md5 is its MD5 in hex
	 */
	void currentDownloadComplete(String md5);

	/**
	 * The current URL list has ended
	 */
	void currentListDownloadComplete(String msg);

	/**
	 * The list and every queued task have ended
	 */
	void finallyDownloadComplete(String msg);

	/**
	 * A URL could not be downloaded
	 */
	void downloadError(String error);
}
