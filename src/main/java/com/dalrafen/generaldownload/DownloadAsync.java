/*
 * Downloads a list of URLs one after another into files under a fixed directory, and keeps a byte
 * offset per file in a SQLite table so an interrupted file can resume. doInBackground starts a
 * timer and hands one DownRunnabble to the static executor. That runnable does all network and
 * file work and posts messages to mHandler, which forwards them to the DownloadInterface callbacks
 * on the Handler's thread. Each timer tick only sets progressFlag; the worker sees it, publishes
 * the progress array and saves the offset. When a list ends, its URLs leave the task table and any
 * pending tasks start a new round. Otherwise COMPLETE clears finished records, stops the timer and
 * resets the static singleton state.
 */
package com.dalrafen.generaldownload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通用下载模块  通过异步的方式实现，但自己维护数据库操作<br>
 * 通过回调的方式实现业务 <br>
 * 通过定时器间隔时间 发送更新进度指令 <br>
 * 通过task数据库来实现增量下载 多次点击不会重复提交任务，只有上一次任务，全部完成才能提交下一轮任务 通过retrun 异步任务是否提交成功
 * 
 */
public class DownloadAsync extends AsyncTask<String, Integer, String> {

	// 下载文件路径
	public static String path = Environment.getExternalStorageDirectory()
			.getPath()
			+ "/trest";
	/**
	 * Set true by executeUrls and cleared by COMPLETE or Destory; while true, getInstance builds
	 * no new instance.
	 */
	public static boolean asyncStartedFlag = false;
	/**
	 * Singleton kept by getInstance; the COMPLETE handler nulls it.
	 */
	private static DownloadAsync mAsync = null;

	/**
	 * 单任务模式开关
	 */
	private static boolean singleMode = true;

	/**
	 * Message codes 1 to 7, used as Message.what between the worker thread and mHandler.
	 */
	private static final int START = 1;
	private static final int PROGRESS = START + 1;
	private static final int CURRENTCOMPLETE = START + 2;
	private static final int COMPLETE = START + 3;
	private static final int ERROR = START + 4;
	private static final int TIMER = START + 5;
	private static final int CONTINUE = START + 6;

	private static final String TAG = "Async";

	// 暂停 相应数字序号任务
	private static boolean[] paused;

	/**
	 * Length of the current URL list; onProgressUpdate loops over it.
	 */
	private int mainUrlCount = 0;
	private int currentFinish = 0;
	// 定时器触发时，progressFlag 置为true
	private boolean progressFlag = false;

	private DownloadInterface mInterface;
	private int TimerInterval;
	private Context mContext;

	/**
	 * Percent per URL index, 0 to 100; PROGRESS hands this same array object to the callback, not
	 * a copy.
	 */
	private Integer[] progress;
	// 依据任务数量确定完成状态
	private boolean[] finished;

	// Hanlder fo msg not runnable do not use .post(runnable)
	private Handler mHandler = new Handler() {
		// Handler() binds to the looper of the thread that constructed this task, so every
		// callback below runs on that thread, not the worker.
		public void handleMessage(android.os.Message msg) {// handle msg
			switch (msg.what) {
			case START:
				// obj is the URL string sent just before the file is opened.
				mInterface.startDownload(msg.obj.toString());
				break;
			case PROGRESS:
				mInterface.publishProgress(progress);
				break;
			case CURRENTCOMPLETE:
				// 当前文件完成
				if (msg.obj != null) {
					// obj is the MD5 hex, or null when no file could be hashed (for example the
					// request failed before a target was set), in which case no callback is made.
					mInterface.currentDownloadComplete(msg.obj.toString());
				}
				break;
			case COMPLETE:
				// 任务必须全部完成后才清空任务表；
				delAll();
				// 同上，定时器不关会持续发消息到这个地方
				mTimer.stopTimer();
				// Clearing mAsync and asyncStartedFlag is what lets getInstance create a fresh
				// instance afterwards.
				mAsync = null;
				asyncStartedFlag = false;
				mInterface.finallyDownloadComplete("接口:终于全部下载完成了");
				// 移除一个运行中任务
				executor.remove(mRun);

				break;
			case ERROR:
				mInterface.downloadError(msg.obj.toString());
				break;
			case TIMER:
				// The worker reads this flag in its read loop and clears it after saving progress,
				// so progress goes out at most once per tick.
				progressFlag = true;
				break;
			case CONTINUE:
				// 当前一轮任务下载完成了，可以继续下一轮任务
				mInterface.currentListDownloadComplete("接口:当前url列表结束下载");
				break;
			default:
				break;
			}
		};
	};

	private DownloadDBHelper downloadDbHelper;

	private TaskDBHelper taskDBHelper;
	private DownRunnabble mRun;
	private DownloadTimer mTimer;

	/**
	 * Constructors methods LifeCylce： 1. onPreExecute 2. doInBackground
	 * 3.onProgressUpdate 4.onPostExecute
	 * 
	 * @param timerInterval
	 *            进度条刷新间隔
	 */
	public DownloadAsync(Context context, int timerInterval,
			DownloadInterface downloadInterface) {

		super();

		mContext = context;
		TimerInterval = timerInterval;
		mInterface = downloadInterface;

		// The task table helper exists from construction, so addTask, getTask and findTask work
		// before execute; the download table helper is made only in startDownloading.
		taskDBHelper = new TaskDBHelper(mContext);
	}

	public static DownloadAsync getInstance(Context context, int timerInterval,
			DownloadInterface downloadInterface) {

		// A new instance comes back only when none exists, no run is active and the interface is
		// non-null; an instance created but not yet executed also makes later calls return null.
		if (mAsync == null && !asyncStartedFlag) {
			if (downloadInterface != null) {
				LogUtil.e(TAG, "new mAsync");
				mAsync = new DownloadAsync(context, timerInterval,
						downloadInterface);

				return mAsync;
			} else {
				LogUtil.e(TAG, "Interface Null");
				return null;
			}
		} else {
			LogUtil.e(TAG, "alreadyStarted");
		}
		return null;

	}

	@Override
	protected String doInBackground(String... params) {

		startDownloading(params);

		// Returns as soon as the runnable is queued, so onPostExecute runs while the download is
		// still going on a pool thread.
		return "ok";
	}

	private String startDownloading(String... url) {

		downloadDbHelper = new DownloadDBHelper(mContext);

		// Constructing the runnable already sizes the arrays and sets asyncStartedFlag, before the
		// executor runs it.
		mRun = new DownRunnabble(url);
		// 创建定时器 定时设置进度
		mTimer = new DownloadTimer(mHandler, TIMER, TimerInterval);
		// The timer posts TIMER to mHandler every TimerInterval until COMPLETE stops it.
		mTimer.startTimer();

		// Both branches submit the same runnable; the mode only changes the log line.
		if (singleMode) {
			LogUtil.i(TAG, "单任务模式");
			// 镶嵌成新线程执行
			executor.execute(mRun);

		} else {

			// 镶嵌成新线程执行
			executor.execute(mRun);

		}
		return null;
	}

	/**
	 * not ui thread ，do not update ui
	 */
	private class DownRunnabble implements Runnable {

		/**
		 * The list being worked on; replaced by executeUrls when a new round starts.
		 */
		private String[] urls;

		public DownRunnabble(String[] urls) {

			executeUrls(urls);

		}

		/**
		 * count bounds the loop, finishsum counts down once per processed URL and reaches 0 at the
		 * end of the list, and j is the loop cursor.
		 */
		private int count;
		private int finishsum;
		int j = 0;

		private void executeUrls(String[] urls) {

			// Resets the cursor and replaces the static paused array, so pause positions always
			// refer to the current list.
			j = 0;
			this.urls = urls;
			int i = urls.length;

			// 标记任务已经开始
			asyncStartedFlag = true;
			// 执行的任务书数量
			mainUrlCount = i;

			LogUtil.i(TAG, "任务数量：" + mainUrlCount);

			// 以任务数量确定 下载文件数量的boolean状态
			finished = new boolean[i];
			// 以任务数量确定 暂停状态的多少，有多少个正在下载的文件就有多少状态
			paused = new boolean[i];
			// 以任务数量确定 进度数组状态的多少，有多少个正在下载的文件就有多少数组数字
			progress = new Integer[i];

			count = i;
			finishsum = i;

			// This loop variable shadows the field j, which stays at the 0 set above.
			for (int j = 0; j < i; j++) {
				progress[j] = 0;
				finished[j] = false;
			}
		}

		@Override
		public void run() {

			// j drives the loop and is raised at the top; i indexes the arrays and is raised at
			// the bottom. For two URLs: j=1,i=0 then j=2,i=1; if a new round of three loads,
			// executeUrls sets j=0 and i=-1 so the final i++ gives 0.
			int i = j;

			while (j < count) {

				j++;

				String threadname = Thread.currentThread().getName();

				LogUtil.i(TAG, i + "|" + threadname + ".start!");

				int curSize = 0;
				int length = 0;

				currentFinish = i;
				String strUrl = urls[i];
				String name = "";
				String fileName = "";
				String appid = "";

				// record the breakpoint location，进度要从curSize开始
				int downloadedLength = 0;
				HttpURLConnection conn = null;
				InputStream inStream = null;
				RandomAccessFile randomFile = null;
				File file = null;
				try {
					URL url = new URL(strUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setAllowUserInteraction(true);
					conn.setRequestMethod("GET");
					// Reads time out after 5 s without data; connecting may take up to 30 s.
					conn.setReadTimeout(5 * 1000);
					conn.setConnectTimeout(30 * 1000);
					conn.setRequestProperty("Accept-Language", "zh-CN");
					conn.setRequestProperty("Charset", "UTF-8");
					// downloadedLength is still 0 here (the record is looked up by the name that
					// only the response gives), so the request asks for the whole file; the bytes
					// before a stored resume offset are read past below.
					conn.setRequestProperty("Range", "bytes=" + downloadedLength
							+ "-");

					// Inside the inner class this locks the runnable, not the DownloadAsync that
					// the database methods lock.
					synchronized (this) {

						// Reading a header sends the request; the response decides the file name
						// and length.
						if (conn.getHeaderField("Content-Disposition") != null) {
							if (!conn.getHeaderField("Content-Disposition")
									.equals("")) {
								// The header bytes are taken as ISO-8859-1 and decoded again as
								// GBK. For attachment; filename="a.apk" the value after the first
								// '=' is "a.apk" and fileName becomes /a.apk; for filename=a.apk;
								// x=1 it is also /a.apk. A header without '=' throws, which the
								// last catch reports as ERROR.
								String fullName = new String(conn
										.getHeaderField("Content-Disposition")
										.getBytes("ISO-8859-1"), "GBK");
								// 以：下载文件名作为 任务名称; a quoted name ends at its last quote, an
								// unquoted one at the next ';' or the end
								String value = fullName.split("=", 2)[1].trim();
								fileName = "/"
										+ (value.startsWith("\"") ? value.substring(1,
												value.lastIndexOf("\"")) : value.split(";")[0].trim());
								LogUtil.i(TAG, "Content-Disposition:"
										+ fileName);
								name = fileName;
								appid = fileName;
							}
						} else {
							// 以：下载文件名作为 任务名称
							fileName = strUrl.substring(strUrl.lastIndexOf('/'));
							LogUtil.i(TAG, "substring：" + fileName);
							name = fileName;
							appid = fileName;
						}

						if (conn.getHeaderField("Content-Length") != null) {
							if (!conn.getHeaderField("Content-Length").equals(
									"")) {
								// A non-numeric value throws NumberFormatException, handled by the
								// generic catch; without the header getContentLength gives -1 when
								// the length is unknown.
								length = Integer.parseInt(new String(conn
										.getHeaderField("Content-Length")
										.getBytes("ISO-8859-1"), "GBK").trim());
								LogUtil.i(TAG, "Content-Length:" + length);
							}

						} else {
							length = conn.getContentLength();
							LogUtil.i(TAG, "getContentLength:" + length);

						}

					}

					// The record is keyed by URL plus the name just derived, so the same URL under
					// a different name counts as a new file.
					int downstatus = getSql(strUrl, name);
					/**
					 * 下载状态 -1 数据库中无记录，第一次任务 0 未完成的下载记录，可以从已下载的位置继续
					 * 1 已经完成下载，属于重复任务
					 */
					if (downstatus == -1) {
						// 下载数据库录入
						saveDownloading(name, appid, strUrl, path, fileName,
								downloadedLength, length, 0);
					} else if (downstatus == 0) {
						// 从已经下载的位置开始
						downloadedLength = getDownloadedLength(strUrl, name);
					} else if (downstatus == 1) {
						// 已经下载完成进入finally，发送完成msg
						LogUtil.e(TAG, "Repetitive task, break ");
						// Marking it finished skips the read loop, but the file is still opened,
						// START is sent and the finally block still reports the file done.
						finished[i] = true;
					}

					inStream = conn.getInputStream();
					File dir = new File(path);
					if (!dir.exists()) {
						LogUtil.e(TAG, "目录不存在，已经创建");
						dir.mkdirs();
					}

					// A name such as /../x resolves outside path and is rejected with an
					// IOException, which the catch turns into an ERROR message.
					File target = new File(path + fileName);
					if (!isInsideDir(dir, target)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					file = target;

					// arg1 carries the index, but the handler uses only obj.
					mHandler.sendMessage(Message.obtain(null, START, i, 0,
							strUrl));

					// 已经有下载，拼接 还没下载 创建
					randomFile = new RandomAccessFile(file, "rw");
					// A resumed download writes from the stored offset on; the stream starts at
					// byte 0, so its first downloadedLength bytes are read past.
					randomFile.seek(downloadedLength);

					// 100 KB read buffer, also used for skipping.
					byte[] buffer = new byte[1024 * 100];
					curSize = downloadedLength;
					int skip = downloadedLength;
					// For a stored offset of 250000 this reads 102400, 102400 and 45200 bytes and
					// discards them; an early end of stream stops the skip.
					while (skip > 0) {
						int len = inStream.read(buffer, 0, Math.min(buffer.length, skip));
						if (len == -1) {
							break;
						}
						skip -= len;
					}

					// cancel() after the result reached the main thread runs no onCancelled, so
					// isCancelled() is checked as well
					while (!finished[i] && !isCancelled()) {

						// this thread and start the process after 500
						// milliseconds to check the status of the paused
						while (paused[i] && !isCancelled()) {
							// A paused download polls every 500 ms; cancelling ends the wait, and
							// an interrupt leaves through the InterruptedException catch.
							Thread.sleep(500);
						}

						int len = inStream.read(buffer);
						if (len == -1) {
							LogUtil.e(TAG, "break!!");
							break;
						}
						// write data into the file
						randomFile.write(buffer, 0, len);
						curSize += len;

						// length is the whole response, as the request starts at byte 0, so a
						// complete file ends here; with length -1 this never matches and the -1
						// read ends the loop.
						if (curSize == length) {
							LogUtil.e(TAG, "长度相等,下载完成，break!");
							break;
						}

						if (progressFlag) {

							// 因为进度表的基础单位是int型，很有可能0%-1%之间频繁跳动，如果频繁写数据库，可能读取
							// 存在问题
							synchronized (this) {
								LogUtil.i(TAG,
										threadname + "|" + name + "@-"
												+ (int) (curSize * 100.0F / length));
								// For curSize 512000 of length 1024000 this gives 50.
								progress[i] = (int) (curSize * 100.0F / length);
								sendMessage(PROGRESS, null);
							}
							// 只在定时器触发时记录下载位置
							updateDownloading(curSize, name, strUrl);
							progressFlag = false;

						}
					}

					// finished[i] 已为 true（取消或重复任务）时不更新完成状态
					if (!finished[i] && !isCancelled()) {
						finished[i] = true;
						LogUtil.i(TAG, "deleteSql:" + name);
						setStatusComplete(strUrl, name);
					}
					// Closed here on success; the finally block closes them again.
					inStream.close();
					randomFile.close();
					conn.disconnect();

				} catch (MalformedURLException e) {
					// Each catch saves the bytes reached as the resume offset and reports the
					// exception text; the finally block below still runs the completion steps.
					LogUtil.e(TAG, e.toString());
					updateDownloading(curSize, name, strUrl);
					sendMessage(ERROR, e.toString());

				} catch (IOException e) {
					LogUtil.e(TAG, e.toString());
					updateDownloading(curSize, name, strUrl);
					sendMessage(ERROR, e.toString());

				} catch (InterruptedException e) {
					LogUtil.e(TAG, e.toString());
					updateDownloading(curSize, name, strUrl);
					sendMessage(ERROR, e.toString());
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
					updateDownloading(curSize, name, strUrl);
					sendMessage(ERROR, e.toString());
				} finally {

					// file is null when the failure came before the target was set; getFileMD5
					// then returns null, so both the log and CURRENTCOMPLETE carry null.
					LogUtil.i(TAG, "md5:" + getFileMD5(file));

					// 当前文件完成
					sendMessage(CURRENTCOMPLETE, getFileMD5(file));
					LogUtil.i(TAG, "do finally" + name);
					synchronized (this) {
						// Set to 100 whatever the outcome, including errors and cancellation.
						progress[i] = 100;
						sendMessage(PROGRESS, null);
					}
					// Only the handles that were opened are released; a failure before
					// getInputStream leaves just the connection.
					if (inStream != null) {
						try {
							inStream.close();
							if (randomFile != null) {
								randomFile.close();
							}
							if (conn != null) {
								conn.disconnect();
							}
						} catch (IOException e) {
							LogUtil.e(TAG, e.toString());
						}
					} else if (conn != null) {
						conn.disconnect();
					}


					// 结束一个线程
					finishsum--;
					// 所有任务线程结束 结束跳转 ，结束所有任务
					if (finishsum == 0) {
						// delect task
						delTask(urls);
						// The whole finished list is removed from the task table, including URLs
						// that ended in error.
						LogUtil.e(TAG, "delete task");
						// CONTINUE tells the callback one list is done before the next list, if
						// any, is loaded.
						sendMessage(CONTINUE, null);
						// check new task
						if (getTask() != null) {
							// The local urls shadows the field; executeUrls then stores it as the
							// new field value.
							String[] urls = getTask();
							LogUtil.e(TAG, "还有任务 继续下载");
							// 以新的任务列表重新初始化状态
							executeUrls(urls);
							// 循环会加1。这里就变成 0
							i = -1;
						} else {
							LogUtil.e(TAG, "task列表为空，任务完成");

							LogUtil.e(TAG, "结束，mAsync回收");
							// No pending tasks remain: j now equals count, so the loop exits after
							// this iteration.
							sendMessage(COMPLETE, null);
						}

					}

				}
				// Advances the array index; after a new round was loaded this takes i from -1 to
				// 0.
				i++;
			}


		}

	}

	public static void pause(int position) {
		// Positions start at 1, so pause(1) stops index 0; before any run has set up paused this
		// throws NullPointerException, and a position outside the list throws
		// ArrayIndexOutOfBoundsException.
		paused[position - 1] = true;
	}

	public static void continued(int position) {
		// Same 1-based position as pause; the worker resumes on its next 500 ms check.
		paused[position - 1] = false;
	}

	@Override
	protected void onCancelled() {
		// finished is null when the task is cancelled before its run set up the list
		int finished_size = finished == null ? 0 : finished.length;
		// Marking every entry finished ends the read loop and skips setStatusComplete, so the
		// stored record stays at status 0 for a later resume.
		for (int i = 0; i < finished_size; i++) {
			finished[i] = true;
		}
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {

		// Runs soon after doInBackground returns, not when the files are done.
		LogUtil.i("finish", "ok");

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// For each URL index it posts a PROGRESS message with the first value, or the first two,
		// as args; the handler ignores the args and forwards the progress array.
		for (int i = 0; i < mainUrlCount; i++) {
			LogUtil.i(TAG, "values[" + i + "]====" + values[i]);
			if (mainUrlCount == 1) {
				mHandler.sendMessage(Message.obtain(null, PROGRESS, values[0],
						0));
			} else {
				mHandler.sendMessage(Message.obtain(null, PROGRESS, values[0],
						values[1]));
			}
		}
		super.onProgressUpdate(values);
	}

	/**
	 * get Length of file by url
	 * 
	 * @param url
	 * @return
	 */
	@SuppressWarnings("unused")
	@Deprecated
	private int getContentLength(String url) {
		// Opens a connection only to read the length; returns 0 on a bad URL or I/O failure, and
		// getContentLength gives -1 when no length is sent.
		try {
			URL fileurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) fileurl
					.openConnection();
			return conn.getContentLength();
		} catch (MalformedURLException e) {
			LogUtil.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * get the downloaded lenght through the urlstring
	 * 
	 * @param urlstring
	 */
	private int getDownloadedLength(String urlstring, String name) {
		synchronized (this) {
			// Returns 0 when no row matches; with several matching rows the last one read wins.
			int downloadedLength = 0;
			SQLiteDatabase db = downloadDbHelper.getReadableDatabase();
			String sql = "SELECT downloadBytes FROM fileDownloading WHERE downloadUrl=? AND name=?";
			Cursor cursor = db.rawQuery(sql, new String[] { urlstring, name });

			while (cursor.moveToNext()) {

				downloadedLength = cursor.getInt(0);
			}
			cursor.close();
			db.close();
			return downloadedLength;
		}
	}

	/**
	 * get the downloadStatus through the urlstring
	 * 
	 * @param urlstring
	 */
	private int getSql(String urlstring, String name) {
		synchronized (this) {
			// Returns -1 when no row matches, else the last row's status: 0 still in progress, 1
			// finished.
			int downloadStatus = 0;
			SQLiteDatabase db = downloadDbHelper.getReadableDatabase();
			String sql = "SELECT downloadStatus FROM fileDownloading WHERE downloadUrl=? AND name=?";
			Cursor cursor = db.rawQuery(sql, new String[] { urlstring, name });

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					downloadStatus = cursor.getInt(0);
				}
				cursor.close();
				db.close();
				return downloadStatus;
			} else {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
				return -1;
			}
		}
	}

	/**
	 * save downloading information to database
	 * 
	 * @param url
	 *            :download url
	 * @param totallength
	 *            :length of file
	 */
	private void saveDownloading(String name, String appid, String url,
			String savepath, String savename, int downloadlength,
			int totallength, int isdownloading) {
		synchronized (this) {

			// The appid argument goes into the musicId column; run inserts each new file with 0
			// bytes and status 0.
			SQLiteDatabase db = downloadDbHelper.getWritableDatabase();
			db.beginTransaction();

			try {
				String sql = "INSERT INTO fileDownloading(name, musicId, downloadUrl, savePath, fileName, downloadBytes, totalBytes, downloadStatus) values(?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] { name, appid, url, savepath,
						savename, downloadlength, totallength, isdownloading });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * update downloading progress
	 * 
	 * @param downloadlength
	 * @param urlstring
	 */

	private void updateDownloading(int downloadlength, String name,
			String urlstring) {
		synchronized (this) {
			SQLiteDatabase db = downloadDbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				String sql = "UPDATE fileDownloading SET downloadBytes=? WHERE name=? AND downloadUrl=?";
				// The offset is bound as a string; SQLite applies the column's affinity.
				Object[] bindArgs = { downloadlength + "", name, urlstring };
				db.execSQL(sql, bindArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * delete the record of the given url and name from database
	 * 
	 * @param urlstring
	 * @param name
	 */
	@SuppressWarnings("unused")
	@Deprecated
	private void deleteDownloading(String urlstring, String name) {

		synchronized (this) {
			SQLiteDatabase db = downloadDbHelper.getWritableDatabase();
			// Removes the record whatever its status.
			String sql = "DELETE FROM fileDownloading WHERE downloadUrl=? AND name=?";
			db.execSQL(sql, new Object[] { urlstring, name });
			db.close();

		}
	}

	private void delAll() {
		synchronized (this) {
			SQLiteDatabase db = downloadDbHelper.getWritableDatabase();

			// Only finished records go, so unfinished ones keep their offsets for a later resume.
			String sql = "DELETE FROM fileDownloading WHERE downloadStatus=1";

			db.execSQL(sql);
			db.close();

		}
	}

	/**
	 * mark the download record as completed, downloadStatus = 1
	 * 
	 * @param urlstring
	 * @param name
	 */
	private void setStatusComplete(String urlstring, String name) {
		synchronized (this) {
			SQLiteDatabase db = downloadDbHelper.getWritableDatabase();
			db.beginTransaction();

			try {
				String sql = "UPDATE fileDownloading SET downloadStatus=? WHERE name=? AND downloadUrl=?";
				// Status 1 makes getSql report the URL and name as finished, so a later run skips
				// the read loop.
				Object[] bindArgs = { 1, name, urlstring };
				db.execSQL(sql, bindArgs);
				db.setTransactionSuccessful();

			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 设置单任务模式
	 * 
	 * @param bl
	 */
	public static void setSingleMode(boolean bl) {
		singleMode = bl;
	}

	public static void Destory() {

		// Only resets the two static fields; a running worker and its timer continue.
		asyncStartedFlag = false;
		if (mAsync != null) {
			mAsync = null;
		}
	}

	/**
	 * module for task list
	 * 
	 */
	public void addTask(String... urls) {

		synchronized (this) {

			SQLiteDatabase db = taskDBHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Each URL is inserted with status 0 in one transaction, with no duplicate check;
				// findTask lets callers check first.
				String sql = "INSERT INTO taskDownloading(taskUrl,taskStatus) values(?,?)";
				for (String url : urls) {

					db.execSQL(sql, new Object[] { url, 0 });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void delTask(String... urls) {
		synchronized (this) {
			SQLiteDatabase db = taskDBHelper.getWritableDatabase();
			String sql = "DELETE FROM taskDownloading WHERE taskUrl=?";
			for (String url : urls) {
				// Deletes every row with each URL, whatever its status.
				db.execSQL(sql, new Object[] { url });
			}
			db.close();
		}
	}

	public String[] getTask() {
		synchronized (this) {
			SQLiteDatabase db = taskDBHelper.getReadableDatabase();
			String sql = "SELECT taskUrl FROM taskDownloading WHERE taskStatus=0 ";

			Cursor cursor = db.rawQuery(sql, null);
			// Stays null, not an empty array, when nothing is pending; run relies on that null to
			// end.
			String[] url = null;
			if (cursor != null && cursor.getCount() > 0) {
				LogUtil.i(TAG, "task count:" + cursor.getCount());
				url = new String[cursor.getCount()];
				int i = 0;
				while (cursor.moveToNext()) {
					url[i] = cursor.getString(0);
					i++;
				}
				cursor.close();
				db.close();
				return url;
			} else {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
				return url;
			}
		}
	}

	/**
	 * if downloadlist have then return true, else no have return false
	 * 
	 * @param url
	 * @return
	 */
	public boolean findTask(String url) {
		synchronized (this) {
			// True when any row has this URL, whatever its taskStatus.
			boolean flag = true;
			SQLiteDatabase db = taskDBHelper.getReadableDatabase();
			String sql = "SELECT _id FROM taskDownloading WHERE taskUrl=?";
			Cursor cursor = db.rawQuery(sql, new String[] { url });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				db.close();
				flag = true;

			} else {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
				flag = false;
			}

			return flag;

		}

	}

	private void sendMessage(int what, Object objectValue) {

		// arg1 and arg2 stay 0; only what and obj are carried.
		mHandler.sendMessage(Message.obtain(null, what, objectValue));
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The separator is appended so that a base of /sd/trest does not accept /sd/trestX/f.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}


	private static String getFileMD5(File file) {
		// A missing file returns null here; a null file passes this test, and the FileInputStream
		// constructor then throws, which the catch turns into null.
		if (file != null && !file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, buffer.length)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		// BigInteger drops leading zeros, so a digest starting with 0x0a yields 31 hex digits, not
		// 32.
		return bigInt.toString(16);
	}

	/**
	 * 下载线程池定义
	 */
	public static ThreadPoolExecutor executor = new ThreadPoolExecutor(
			// 核心线程数
			1,
			// 最大线程数
			3,
			// 空闲线程的存活时间
			1,
			// 存活时间的单位
			TimeUnit.SECONDS,
			// 队列最多同时排序的任务数据
			new LinkedBlockingQueue<Runnable>(2),
			new ThreadFactory() {
				// Numbers pool threads from 1. The pool runs one thread at first, queues the next
				// two runnables, adds threads up to three when the queue is full, and rejects
				// further runnables with RejectedExecutionException.
				private final AtomicInteger mCount = new AtomicInteger(1);

				public Thread newThread(Runnable r) {
					LogUtil.e(TAG, "new Thread");
					return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
				}
			});
}
