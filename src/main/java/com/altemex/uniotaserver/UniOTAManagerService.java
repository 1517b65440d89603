/*
 * Checks a server for a newer build and downloads that build to a local file, reporting progress
 * and results to one registered listener through events, results and numeric error codes.
 * checkVersion signs the request and hands it to a CheckVersionThread, which posts a form and
 * turns the JSON reply into NOT_NEED_UPDATE, NEED_UPDATE or an error. startDownloadTask starts a
 * DownLoadThread, which can resume from the bytes already on disk with an HTTP Range request and
 * verifies the finished file by MD5. The volatile flags ondownload and onCheckVersion refuse a
 * second request of the same kind while one is running, and stopDownloadTask ends a download by
 * clearing the thread's own flag.
 */
package com.altemex.uniotaserver;

import com.altemex.uniotaserver.client.DownLoadTaskInfo;
import com.altemex.uniotaserver.client.DownLoadTaskInfoResult;
import com.altemex.uniotaserver.client.UniOTAError;
import com.altemex.uniotaserver.client.UniOTAErrorCode;
import com.altemex.uniotaserver.client.UniOTAEvent;
import com.altemex.uniotaserver.client.UniOTAEvent.Event;
import com.altemex.uniotaserver.client.UniOTAManagerListener;
import com.altemex.uniotaserver.client.UniOTAResult;
import com.altemex.uniotaserver.client.VersionInfo;
import com.altemex.uniotaserver.client.VersionInfoResult;
import com.altemex.uniotaserver.utils.HttpClientUtil;
import com.altemex.uniotaserver.utils.LogUtil;
import com.altemex.uniotaserver.utils.MD5Util;
import com.altemex.uniotaserver.utils.SignatureUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UniOTAManagerService implements UniOTAManagerInterface {
	private static final String TAG = "UniOTAManagerService";
	private UniOTAManagerListener mListener;
	private static CheckVersionThread mCheckVersionThread = null;
	private static DownLoadThread mDownLoadThread = null;
	/**
	 * Written by the worker threads and read by the calling thread, hence volatile; ondownload
	 * stays true until the download thread's run method ends, not just until stopDownloadTask is
	 * called.
	 */
	private volatile boolean ondownload = false;
	private volatile boolean onCheckVersion = false;
	private DownLoadTaskInfo taskInfo;
	/**
	 * Expected size in bytes; zero or below means unknown, which makes the download thread spend
	 * one pass reading the server's content length.
	 */
	private long fileSize = -1;
	private long downFileSize = 0l;
	/**
	 * Counts connection passes of the current DownLoadThread; with a limit of 2, a size-lookup
	 * pass leaves exactly one pass for the real download.
	 */
	private int mDownloadTimes = 0;
	private int mMaxDownloadTimes = 2;
	/**
	 * Expected checksum, copied from the task just before the file is written and compared with
	 * the file's MD5 by case-sensitive string equality.
	 */
	private String md5 = "";

	/**
	 * Only key 1000 is handled; any other key is ignored without an error.
	 */
	@Override
	public void setOption(int key, Object value) {
		// 1000: debug switch
		if (key == 1000) {
			// A value that is not a Boolean, or null, fails the cast or the unboxing and is only
			// logged, leaving the debug switch unchanged.
			try {
				LogUtil.debug = (Boolean) value;
			} catch (Exception e) {
				LogUtil.E(TAG, "set debug switch error!");
			}

		}
	}

	@Override
	public void setListener(UniOTAManagerListener listener) {
		this.mListener = listener;
	}

	/**
	 * Returns at once; the reply arrives later through the listener. Error 1101 is reported when a
	 * check is already running or when signing or starting the thread throws.
	 */
	@Override
	public void checkVersion(VersionInfo info) {
		boolean checkversionError = false;
		try {
			if (!onCheckVersion) {
				// The timestamp is in whole seconds and is set before the signature is built from
				// the same object.
				info.setTimeStamp(System.currentTimeMillis() / 1000 + "");
				info.setSignature(SignatureUtil.buildOtaSignature(info));
				mCheckVersionThread = null;
				mCheckVersionThread = new CheckVersionThread();
				mCheckVersionThread.setVersionInfo(info);
				mCheckVersionThread.start();
			} else {
				checkversionError = true;
			}
		} catch (Exception e) {
			checkversionError = true;
		} finally {
			if (mListener != null && checkversionError) {
				mListener.onError(new UniOTAError(
						1101,
						UniOTAErrorCode
								.errorCode2String(1101),
						System.currentTimeMillis()));
			}
		}
	}

	/**
	 * Synchronized so two callers cannot both pass the ondownload test; a call made while a
	 * download runs gets error 3001.
	 */
	@Override
	public synchronized void startDownloadTask(DownLoadTaskInfo taskInfo) {

		boolean disdownloading = false;
		try {
			this.taskInfo = taskInfo;
			if (!ondownload) {
				mDownLoadThread = null;
				mDownLoadThread = new DownLoadThread();
				// Set before start() so a second call that arrives before run() begins is already
				// refused.
				ondownload = true;
				mDownLoadThread.start();

			} else {
				LogUtil.E(TAG, "start error task is running---");
				disdownloading = true;
			}
		} catch (Exception e) {
			disdownloading = true;
		} finally {
			if (mListener != null && disdownloading) {
				mListener.onError(new UniOTAError(
						3001,
						UniOTAErrorCode
								.errorCode2String(3001),
						System.currentTimeMillis()));
			}
		}
	}

	/**
	 * Error 3002 is reported when no download is running; a successful stop ends the read loop and
	 * the thread then reports PAUSE_DOWNLOAD.
	 */
	@Override
	public void stopDownloadTask(DownLoadTaskInfo taskInfo) {
		boolean disStopdown = false;
		try {
			if (ondownload && mDownLoadThread != null) {
				// Only sets a flag; the thread finishes its current read, and ondownload stays
				// true until it exits, so an immediate restart may still get 3001.
				mDownLoadThread.stopDownLoad();
				mDownLoadThread = null;
			} else {
				LogUtil.E(TAG, "stop error task is already stoped---");
				disStopdown = true;
			}
		} catch (Exception e) {
			disStopdown = true;
		} finally {
			if (mListener != null && disStopdown) {
				mListener.onError(new UniOTAError(
						3002,
						UniOTAErrorCode
								.errorCode2String(3002),
						System.currentTimeMillis()));
			}
		}
	}

	/**
	 * Runs one version check on its own thread; setVersionInfo must be called before start,
	 * otherwise run returns without contacting the server.
	 */
	class CheckVersionThread extends Thread {
		private VersionInfo versionInfo;

		public void setVersionInfo(VersionInfo versionInfo) {
			this.versionInfo = versionInfo;

		}

		@Override
		public void run() {
			onCheckVersion = true;

			if (versionInfo == null) {
				return;
			}
			String result = "";
			try {
				// Posts the signed form fields with a 5000 ms timeout; the helper's reply of "-1"
				// is treated as failure.
				result = HttpClientUtil.submitPostData(
						versionInfo.getVersionCheckUrl(), getVersionInfoParams(),
						5000);
				// A failed post is reported as error 1100.
				if (result.equals("-1")) {
					if (mListener != null) {
						mListener
								.onError(new UniOTAError(
										1100,
										UniOTAErrorCode
												.errorCode2String(3000),
										System.currentTimeMillis()));
					}
				} else {
					JSONObject jsonObject = new JSONObject(result);
					// The casts require costTime to be a JSON integer and message and returnCode
					// to be strings; any other type throws and ends in error 1102.
					int costTime = (Integer) jsonObject.get("costTime");
					String message = (String) jsonObject.get("message");
					String returnCode = (String) jsonObject.get("returnCode");
					LogUtil.D(TAG, "returnCode = " + returnCode);
					VersionInfoResult mVersionInfoResult = null;
					// "0000" means no update: the event is sent first, then a result carrying only
					// costTime, message and code 0, with empty strings and size 0.
					if (returnCode.equals("0000")) {
						if (mListener != null) {
							mListener.onEvent(Event.NOT_NEED_UPDATE,
									new UniOTAEvent(Event.NOT_NEED_UPDATE,
											System.currentTimeMillis()));
						}

						UniOTAResult mUniOTAResult = new UniOTAResult();
						int returnCodes = Integer.valueOf(returnCode);
						mVersionInfoResult = new VersionInfoResult(costTime,
								message, returnCodes, "", 0, "", "", "", "");
						mUniOTAResult.setVersionInfoResult(mVersionInfoResult);
						mListener.onResult(mUniOTAResult);

					} else if (returnCode.equals("0001")) {
						if (mListener != null) {
							mListener.onEvent(Event.NEED_UPDATE,
									new UniOTAEvent(Event.NEED_UPDATE,
											System.currentTimeMillis()));
						}

						// "0001" means an update exists; all six fields of the nested result
						// object are required, and a missing one throws and ends in error 1102.
						JSONObject mJSONObject = (JSONObject) jsonObject
								.get("result");
						String downloadUrl = mJSONObject.getString("downloadUrl");

						String fileSize = mJSONObject.getString("fileSize");
						String version = mJSONObject.getString("version");
						String md5 = mJSONObject.getString("md5");
						String releaseNote = mJSONObject.getString("releaseNote");
						String updateType = mJSONObject.getString("updateType");

						UniOTAResult mUniOTAResult = new UniOTAResult();
						int returnCodes = Integer.valueOf(returnCode);
						// fileSize arrives as a string, so for example "1048576" becomes 1048576L;
						// text that is not a number throws and ends in error 1102.
						long filesize = Long.valueOf(fileSize);

						mVersionInfoResult = new VersionInfoResult(costTime,
								message, returnCodes, downloadUrl, filesize,
								version, md5, releaseNote, updateType);
						mUniOTAResult.setVersionInfoResult(mVersionInfoResult);

						mListener.onResult(mUniOTAResult);

					} else {
						if (mListener != null) {
							// Any other return code is passed on as its numeric value, for example
							// "1203" becomes error 1203; a code that is not a number throws and is
							// reported as 1102.
							int errorCode = Integer.valueOf(returnCode);
							mListener.onError(new UniOTAError(
									errorCode,
									UniOTAErrorCode.errorCode2String(errorCode),
									System.currentTimeMillis()));
						}
					}
				}
			} catch (Exception e) {
				// Covers malformed JSON, missing keys, wrong types and number parsing.
				if (mListener != null) {
					mListener
							.onError(new UniOTAError(
									1102,
									UniOTAErrorCode
											.errorCode2String(1102),
									System.currentTimeMillis()));
				}
			} finally {
				// Cleared in finally so the next checkVersion call is accepted after both success
				// and failure.
				onCheckVersion = false;
			}
			LogUtil.D(TAG, "---CheckversionResult---" + result);
		}

		/**
		 * Builds the ten form fields, including the timestamp and signature set in checkVersion.
		 */
		private Map<String, String> getVersionInfoParams() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", versionInfo.getAppkey());
			params.put("osType", versionInfo.getOSType());
			params.put("version", versionInfo.getVersionInfo());
			params.put("timestamp", versionInfo.getTimeStamp());
			params.put("udid", versionInfo.getUdid());
			params.put("channelCode", versionInfo.getChannelCode());
			params.put("pkgName", versionInfo.getPkgName());
			params.put("hardwareType", versionInfo.getHardwareType());
			params.put("gps", versionInfo.getGps());
			params.put("signature", versionInfo.getSignature());
			return params;
		}

	}

	/**
	 * Downloads taskInfo's file in at most two passes, resuming from the local file's length and
	 * verifying the result by MD5; each pass closes its connection, stream and file before the
	 * next.
	 */
	class DownLoadThread extends Thread {

		private URL url;
		private HttpURLConnection urlConn;
		private RandomAccessFile localFile;
		private int progress = -1;
		private long urlfilesize = 0l;
		private volatile boolean isdownloading = true;
		private boolean needGetFileLength = false;
		private boolean alreadyGetFileLength = false;
		private InputStream inputStream;

		/**
		 * Resets the shared pass counter, so each new task starts with its full pass budget.
		 */
		public DownLoadThread() {
			mDownloadTimes = 0;
		}

		public void stopDownLoad() {
			LogUtil.D(TAG, "---stopDownLoad---");
			isdownloading = false;
		}

		@Override
		public void run() {

			LogUtil.D(TAG, "---DownLoader run begin ---");
			ondownload = true;

			// Trace with an unknown size: pass 1 reads the content length, say 5000, into
			// fileSize; pass 2 downloads. With a known size, pass 1 downloads and sets the counter
			// to the limit, so the loop ends.
			while (mDownloadTimes < mMaxDownloadTimes) {
				boolean startdownloaderror = false;
				mDownloadTimes++;
				try {

					if (taskInfo == null) {
						if (mListener != null) {
							mListener
									.onError(new UniOTAError(
											3003,
											UniOTAErrorCode
													.errorCode2String(3003),
											System.currentTimeMillis()));
						}
						break;
					}
					url = new URL(taskInfo.getFileDownloadUrl());
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setConnectTimeout(5000);
					urlConn.setReadTimeout(10000);

					// urlfilesize is still 0 until a length has been read from the server, so only
					// then is the task's size used.
					if (urlfilesize <= 0) {
						fileSize = taskInfo.getFileSize();
					}
					if (fileSize <= 0) {
						needGetFileLength = true;
					}
					// a pass that only fetches the content length is followed by a download pass
					if (needGetFileLength && !alreadyGetFileLength) {
						// Reading the content length opens the connection and returns -1 when the
						// server sends none; this connection is discarded at the end of the pass.
						urlfilesize = urlConn.getContentLength();
						if (urlfilesize > 0) {
							fileSize = urlfilesize;
						}
						needGetFileLength = false;
						alreadyGetFileLength = true;
					} else {
						// This is the final pass whatever happens below, so an exception from here
						// on is not retried.
						mDownloadTimes = mMaxDownloadTimes;
						if (fileSize <= 0) {
							mListener
									.onError(new UniOTAError(
											3006,
											UniOTAErrorCode
													.errorCode2String(3006),
											System.currentTimeMillis()));
						} else {

							md5 = taskInfo.getMd5();

							mkdirs(taskInfo.getSaveFilePath() + "/"
									+ taskInfo.getSavefileName());

							File mSavefile = new File(taskInfo.getSaveFilePath()
									+ "/" + taskInfo.getSavefileName());
							// "rwd" mode writes each chunk to storage synchronously, so the bytes
							// on disk match downFileSize if the process dies.
							localFile = new RandomAccessFile(mSavefile, "rwd");

							// The existing file length is the resume offset; a missing file is
							// created empty, giving 0 and START_DOWNLOAD instead of
							// RESUME_DOWNLOAD.
							downFileSize = localFile.length();
							LogUtil.D(TAG, "downFileSize = " + downFileSize
									+ ", fileSize = " + fileSize);
							// Example: fileSize 5000 and 2048 bytes on disk seeks to 2048 and
							// requests "bytes=2048-".
							if (downFileSize < fileSize) {

								if (downFileSize == 0) {
									mListener
											.onEvent(
													Event.START_DOWNLOAD,
													new UniOTAEvent(
															Event.START_DOWNLOAD,
															System.currentTimeMillis()));
								} else {
									mListener
											.onEvent(
													Event.RESUME_DOWNLOAD,
													new UniOTAEvent(
															Event.RESUME_DOWNLOAD,
															System.currentTimeMillis()));
								}

								// The Range header must be set before getInputStream opens the
								// connection.
								localFile.seek(downFileSize);
								urlConn.setRequestProperty("Range", "bytes="
										+ downFileSize + "-");
								LogUtil.D(TAG, "Range bytes = " + downFileSize);
								// Opening the stream sends the request, so the response code read
								// on the next line belongs to this ranged request.
								inputStream = urlConn.getInputStream();
								// A server that ignores the range sends the whole file again
								if (urlConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
									// Truncating to zero also moves the file pointer back to 0, so
									// the full body is written from the start and the count
									// restarts.
									localFile.setLength(0);
									downFileSize = 0;
								}

								byte[] buffer = new byte[4 * 1024];
								int offset = 0;

								// The stop flag is checked after each read, so the chunk read when
								// a stop arrives is not written.
								while ((offset = inputStream.read(buffer)) != -1
										&& isdownloading) {

									localFile.write(buffer, 0, offset);
									downFileSize += offset;

									if (mListener != null) {
										mListener.onEvent(
												Event.DOWNLOAD_PROGRESS,
												new UniOTAEvent(
														Event.DOWNLOAD_PROGRESS,
														System.currentTimeMillis(),
														fileSize, downFileSize));
									}
								}

								// Reaching here with the flag still set means the stream hit its
								// end, so the whole file is hashed.
								if (isdownloading) {
									String mDownFileMd5 = MD5Util
											.generateFileMD5(taskInfo
													.getSaveFilePath()
													+ "/"
													+ taskInfo.getSavefileName());
									LogUtil.D(TAG, "mMd5 = " + md5
											+ ", mDownFileMd5 = " + mDownFileMd5);
									// A match reports the saved path and name as the result, then
									// END_DOWNLOAD.
									if (mDownFileMd5.equals(md5)) {

										UniOTAResult mUniOTAResult = new UniOTAResult();
										DownLoadTaskInfoResult mLoadTaskInfoResult = new DownLoadTaskInfoResult(
												taskInfo.getSaveFilePath(),
												taskInfo.getSavefileName());

										mUniOTAResult
												.setTaskInfoResult(mLoadTaskInfoResult);
										mListener.onResult(mUniOTAResult);

										mListener
												.onEvent(
														Event.END_DOWNLOAD,
														new UniOTAEvent(
																Event.END_DOWNLOAD,
																System.currentTimeMillis()));

									} else {

										// A mismatched file is deleted so the next attempt starts
										// from zero rather than resuming corrupt bytes.
										new File(taskInfo.getSaveFilePath() + "/" + taskInfo.getSavefileName()).delete();
										mListener
												.onError(new UniOTAError(
														3005,
														UniOTAErrorCode
																.errorCode2String(3005),
														System.currentTimeMillis()));
									}

								} else {
									// A stopped download keeps its partial file, so the next start
									// resumes from its length.
									mListener
											.onEvent(
													Event.PAUSE_DOWNLOAD,
													new UniOTAEvent(
															Event.PAUSE_DOWNLOAD,
															System.currentTimeMillis()));
								}

							} else if (!MD5Util.generateFileMD5(mSavefile.getPath()).equals(md5)) {
								// The file is already at least fileSize bytes but its checksum
								// differs, so it is removed and 3005 is reported; a match gives
								// ALREADY_DOWNLOAD.
								mSavefile.delete();
								mListener.onError(new UniOTAError(3005,
										UniOTAErrorCode.errorCode2String(3005),
										System.currentTimeMillis()));
							} else {
								if (mListener != null) {
									mListener
											.onEvent(
													Event.ALREADY_DOWNLOAD,
													new UniOTAEvent(
															Event.ALREADY_DOWNLOAD,
															System.currentTimeMillis()));
								}
							}
						}
					}

				} catch (Exception e) {
					// Any I/O, URL or file failure in the pass ends as error 3004.
					startdownloaderror = true;
					e.printStackTrace();
				} finally {
					if (mListener != null && startdownloaderror) {
						mListener
								.onError(new UniOTAError(
										3004,
										UniOTAErrorCode
												.errorCode2String(3004),
										System.currentTimeMillis()));
					}
				}
				// Each resource is closed in its own try so one failure does not leave the others
				// open.
				try {
					if (urlConn != null) {

						urlConn.disconnect();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				try {
					if (localFile != null) {
						localFile.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Cleared only when the thread ends, which is what lets startDownloadTask accept a new
			// task.
			ondownload = false;
			LogUtil.D(TAG, "---DownLoader run end ---");
		}
	}

	/**
	 * Creates the directories before the last '/', so "/data/ota/update.zip" creates "/data/ota";
	 * a path without '/' creates nothing.
	 */
	private void mkdirs(String path) {
		if (path == null)
			return;
		int end = path.lastIndexOf('/');
		if (end >= 0) {
			File file = new File(path.substring(0, end));
			file.mkdirs();
		}
	}
}
