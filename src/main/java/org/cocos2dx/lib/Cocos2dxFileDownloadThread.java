/*
 * Downloads one inclusive byte range of a URL into its own file, resuming from whatever the file
 * already holds. run asks for only the missing bytes with an HTTP Range header and appends until
 * the range end is passed; the volatile finished and downloadSize fields let another thread poll
 * progress meanwhile. On an I/O failure it shows an error dialog and ends with finished still
 * false.
 */
package org.cocos2dx.lib;

import android.content.res.Resources;

import com.dornetor.sdk.pgbase.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class Cocos2dxFileDownloadThread extends Thread {
	private static final int BUFFER_SIZE = 1024;
	private URL url;
	private File file;
	private long startPosition; // 开始位置
	private long endPosition; // 结束位置(含)
	private long curPosition; // 当前位置
	private volatile boolean finished = false; // 是否下载完毕
	private volatile long downloadSize = 0; // 该线程已下载的大小

	public Cocos2dxFileDownloadThread(URL url, File file, long startPosition,
			long endPosition) {
		this.url = url;
		this.file = file;
		this.startPosition = startPosition;
		this.curPosition = startPosition;
		this.endPosition = endPosition;
	}

	@Override
	public void run() {
		BufferedInputStream bis = null;
		RandomAccessFile fos = null; // 注意本例中使用RandomAccessFile
		byte[] buf = new byte[BUFFER_SIZE];
		URLConnection con = null;
		try {
			con = url.openConnection();
			con.setAllowUserInteraction(true);

			// The file holds only this range, so its length is the bytes already fetched: for
			// range 0-999 and a 400-byte file, the request becomes bytes=400-999 and writing
			// resumes at offset 400.
			long tmpPosition = startPosition + file.length();
			downloadSize = file.length();
			curPosition = tmpPosition;

			// 判断是否已经下载完毕了
			if (downloadSize + startPosition > endPosition) {// 已经下载完毕了
				finished = true;
			} else {// 没有下载完毕
				// 设置当前线程下载的起点 ，起点=上次下载的起点+上次下载的大小
				con.setRequestProperty("Range", "bytes=" + tmpPosition + "-"
						+ endPosition);

				// 近行存储文件定位，从哪开始写,上次下载中断了，就接着下载
				fos = new RandomAccessFile(file, "rw");
				fos.seek(downloadSize);// 文件也要移到指点的位置

				bis = new BufferedInputStream(con.getInputStream());// 获取远程资源的输入流

				while (curPosition <= endPosition) {
					int len = bis.read(buf, 0, BUFFER_SIZE);
					if (len == -1) { // 数据没有读完流就结束了
						throw new EOFException();
					}
					fos.write(buf, 0, len);
					curPosition = curPosition + len;

					// The last read can pass the range end, so only bytes up to endPosition are
					// counted: with curPosition 900, len 200 and endPosition 999 it adds 200 -
					// (1100 - 999) + 1 = 100.
					if (curPosition > endPosition) {
						downloadSize = downloadSize + len
								- (curPosition - endPosition) + 1;
					} else {
						downloadSize = downloadSize + len;
					}
				}
				finished = true;
				bis.close();
				fos.close();
			}
		} catch (IOException e) {
			Resources Res = Cocos2dxGLSurfaceView.getInstance().getContext()
					.getResources();
			String dialogTitle = Res.getText(R.string.error_dialog_title)
					.toString();
			String dialogMsg = Res
					.getText(R.string.error_dialog_download_error).toString();
			Cocos2dxHelper.showErrorDialog(dialogTitle, dialogMsg);
		} finally {
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * 下载是否完成
	 * 
	 * @return
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * 获取已经下载的文件大小
	 * 
	 * @return
	 */
	public long getDownloadSize() {
		return downloadSize;
	}

}
