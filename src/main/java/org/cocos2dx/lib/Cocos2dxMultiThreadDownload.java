/*
 * Drives a whole-file download on its own thread, then verifies and installs the result. run reads
 * the content length, splits it into threadNum ranges, starts one Cocos2dxFileDownloadThread per
 * range and polls them once a second, reporting percent and speed to native code; at 100 percent
 * it joins the part files, checks the APK's MD5 against the expected value and starts installation
 * or shows an error dialog. setThreadNum must be called before start, because run sizes everything
 * from threadNum.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Cocos2dxMultiThreadDownload extends Thread {
	public static final String TAG = "Cocos2dxMultiThreadDownload";
	private static final int BUFFER_SIZE = 1024;
	/** 线程数 **/
	private int threadNum = 1;
	/** 下载路径 **/
	String urlStr;
	/** 文件名 **/
	String fileName;
	/** 线程名 **/
	String threadNo;
	/** 文件大小 **/
	private long fileSize;
	/** 每条线程下载的大小 **/
	private long blockSize;
	private long startTime;
	private long curTime;
	private long usedTime; // 下载用了多长时间
	
	private long downloadPercent; // 下载百分比
	private long downloadSpeed;   // 下载速度
	/**已下载的总大小**/
	private long downloadedSize; // 已下载的总大小
	
	private boolean completed = false;
	private Context mContext;
	private String savePath;

	private String mFileMD5;
	private String error_dialog_title;
	private String error_dialog_file_no_have;
	private String error_dialog_client_md5_server_no_match;
	private String error_dialog_get_md5_error;
	private String error_dialog_download_error_malformed;
	private String error_dialog_download_error_interrupted;
	private String error_dialog_download_error_io;

	 /**
     *  多线程下载
     * @param context          上下文
     * @param URL
     * @param fileMD5		               文件的MD5值
     * @param savePath
     * @param fileName
     */
	public Cocos2dxMultiThreadDownload(Context context, String URL, String fileMD5, String savePath,
			String fileName) {
		// Error texts are resolved once here from the context's resources, so context must be
		// non-null; run only passes these strings to Cocos2dxHelper.showErrorDialog.
		this.mContext = context;
		this.urlStr = URL;
		this.mFileMD5 = fileMD5;
		this.savePath = savePath;
		this.fileName = fileName;

		error_dialog_title = context.getResources()
				.getText(R.string.error_dialog_title).toString();
		error_dialog_file_no_have = context.getResources()
				.getText(R.string.error_dialog_file_no_have).toString();
		error_dialog_client_md5_server_no_match = context.getResources()
				.getText(R.string.error_dialog_client_md5_server_no_match)
				.toString();
		error_dialog_get_md5_error = context.getResources()
				.getText(R.string.error_dialog_get_md5_error).toString();
		error_dialog_download_error_malformed = context.getResources()
				.getText(R.string.error_dialog_download_error_malformed)
				.toString();
		error_dialog_download_error_interrupted = context.getResources()
				.getText(R.string.error_dialog_download_error_interrupted)
				.toString();
		error_dialog_download_error_io = context.getResources()
				.getText(R.string.error_dialog_download_error_io).toString();
	}

	@Override
	public void run() {
		Cocos2dxFileDownloadThread[] fds = new Cocos2dxFileDownloadThread[threadNum]; // 多线程的下载
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();

			// 获得文件的长度
			fileSize = conn.getContentLength();
			// getContentLength returns -1 when the length is unknown, which leads to the I/O error
			// dialog.
			if (fileSize <= 0) { // 没有文件长度就无法分块下载
				throw new IOException("no content length");
			}
			// 获取每个线程下载的块大小
			blockSize = fileSize / threadNum;

			File[] file = new File[threadNum];
			for (int i = 0; i < threadNum; i++) {

				// 分别向每个线程分配一个任务要下载的文件
				file[i] = new File(savePath + fileName + (threadNum > 1 ? ".part" + i : "")); // 多个线程时每块存入自己的文件，下载完后合并
				// 分别启动线程下载文件的不同分块
				Cocos2dxFileDownloadThread fdt = new Cocos2dxFileDownloadThread(
						url,
						file[i],
						// 上次下载的起点
						i * blockSize,
						// 终点(含)：下一块的起点-1，最后一块到文件末尾
						((i + 1) != threadNum ? (i + 1) * blockSize : fileSize) - 1);
				fdt.setName("Thread" + i);
				fdt.start();
				fds[i] = fdt;
			}

			boolean finished = false;
			startTime = System.currentTimeMillis();
			while (!finished) {// 循环判断所有线程是否完成下载
				// Recomputed from zero on each pass as the sum of every thread's count, so bytes a
				// resumed range already had are included.
				downloadedSize = 0;
				finished = true;

				for (int i = 0; i < fds.length; i++) {
					// Returning here leaves completed false while the other range threads keep
					// running.
					if (!fds[i].isAlive() && !fds[i].isFinished()) { // 线程下载出错已结束，它已显示错误
						return;
					}
					if (!fds[i].isFinished()) { // 所有线程，只要有一个没有下载完毕，最终就是false
						finished = false;
					}
					downloadedSize += fds[i].getDownloadSize(); // 当前线程的已经下载的总的大小
				}
				Log.i(TAG, "下载的总大小：" + downloadedSize + " 文件的总大小：" + fileSize);

				// Integer percent: 512000 of 1024000 bytes gives 50.
				downloadPercent = downloadedSize*100/fileSize;
				curTime = System.currentTimeMillis();
				// Whole seconds since polling began, raised to at least 1 to avoid dividing by
				// zero; speed is bytes per second divided by 1024, so 2048000 bytes after 4 s
				// gives 500 KB/s.
				usedTime = (int) ((curTime - startTime) / 1000);
				if (usedTime == 0) {
					usedTime = 1;
				}
				downloadSpeed = (downloadedSize / usedTime) / 1024;
				Cocos2dxNativeInterface.nativeDownloadPercent(downloadPercent, downloadSpeed);

				Thread.sleep(1 * 1000);// 每秒向native层通知一次下载进度

				// Checked after the sleep, so verification starts about a second after the count
				// reaches the file size, and setting finished makes this branch run only once.
				if (downloadPercent >= 100) {
					finished = true;
					if (threadNum > 1) {
						Cocos2dxUtils.joinFiles(file, this.savePath + fileName);
					}
					// This local shadows the savePath field: the MD5 check, the install and the
					// deletion all use the APK path from Cocos2dxUtils.getAPKPath, not the joined
					// download path.
					String savePath = Cocos2dxUtils.getAPKPath() + "mof.apk";
					String fileMD5 = Cocos2dxUtils.getFileMD5(savePath, "MD5");
					if (fileMD5 != null) {
						// The comparison is case-sensitive, and mFileMD5 must be non-null.
						if (mFileMD5.equals(fileMD5)) {
							boolean isInstall = Cocos2dxUtils.installNormal(
									Cocos2dxActivity.getContext(), savePath);
							if (!isInstall) {
								String mFile_dialog_title = Cocos2dxActivity
										.getContext().getResources()
										.getText(R.string.error_dialog_title)
										.toString();
								Cocos2dxHelper.showErrorDialog(
										mFile_dialog_title,
										error_dialog_file_no_have);
							}

						} else {
							Cocos2dxHelper.showErrorDialog(error_dialog_title,
									error_dialog_client_md5_server_no_match);
							String filePath = Cocos2dxUtils.getAPKPath()
									+ "mof.apk";
							Cocos2dxUtils.deleteFile(filePath);
						}
					} else {
						Cocos2dxHelper.showErrorDialog(error_dialog_title,
								error_dialog_get_md5_error);
					}
				}
			}
			// Reached only when the polling loop ends normally, including after a failed MD5 check
			// or install; the early return and the catch blocks leave completed false.
			completed = true;
		} catch (MalformedURLException e) {
			Cocos2dxHelper.showErrorDialog(error_dialog_title,
					error_dialog_download_error_malformed);
		} catch (IOException e) {
			Cocos2dxHelper.showErrorDialog(error_dialog_title,
					error_dialog_download_error_io);
		} catch (InterruptedException e) {
			Cocos2dxHelper.showErrorDialog(error_dialog_title,
					error_dialog_download_error_interrupted);
		}
	}

	/**
	 * @return 下载百分比
	 */
	public long getDownloadPercent() {
		return downloadPercent;
	}
	
	/**
	 * @return 下载速度（单位：KB/s）
	 */
	public long getDownloadSpeed(){
		return downloadSpeed;
	}
	
    /**
     * 设置下载线程数量
	 * @param threadNum 线程数
     */
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}
	
    /**
     * 下载是否完成
     */
	public boolean isCompleted() {
		return completed;
	}
}
