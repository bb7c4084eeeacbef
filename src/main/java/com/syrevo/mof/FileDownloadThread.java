/*
 * Downloads one byte range of a URL into a local file on its own thread, and resumes from what the
 * file already holds. The bytes to fetch start at startPosition plus the current file length.
 * run() asks for them with an HTTP Range header and appends them until curPosition passes
 * endPosition. The volatile finished and downloadSize fields are written here and polled from
 * another thread, as MultiThreadDownload does.
 */
package com.syrevo.mof;

import android.util.Log;

import com.dornetor.sdk.pgbase.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件下载线程
 *
 */
public class FileDownloadThread extends Thread
{
	/** 缓冲区大小 */
	private static final int BUFFER_SIZE = 1024;

	/** 下载数据的网络地址 */
	private URL url;

	/** 要保存的文件名，包含完整路径 */
	private File file;

	/**
	 * Absolute index in the remote file of this range's first byte.
	 */
	private long startPosition;

	/**
	 * Index of the range's last byte, inclusive.
	 */
	private long endPosition;

	/**
	 * Absolute index of the next byte expected from the stream.
	 */
	private long curPosition;

	/** 判断该线程是否执行完成 */
	private volatile boolean finished = false;

	/**
	 * Bytes of this range on disk; it starts at the existing file length so a resumed part counts
	 * what it already had.
	 */
	private volatile long downloadSize = 0;
	
	public FileDownloadThread(URL url, File file, long startPosition, long endPosition)
	{
		super();
		this.url = url;
		this.file = file;
		this.startPosition = startPosition;
		this.curPosition = startPosition;
		this.endPosition = endPosition;
	}

	@Override
	public void run()
	{
	
			byte[] buf = new byte[BUFFER_SIZE];
			RandomAccessFile fos = null;
			BufferedInputStream bis = null;
			try
	{
		URLConnection con = url.openConnection();
		con.setAllowUserInteraction(true);
		// With startPosition 500 and 120 bytes already saved, the request starts at byte 620 and
		// curPosition moves there.
		long resumePosition = file.length() + startPosition;
		Log.i("download", "已下载文件大小:" + file.length() + " point地址:" + resumePosition);
		downloadSize = file.length();
		curPosition = resumePosition;
		// 跳过已经下载的内容
		if((file.length() + startPosition) <= endPosition)
		{
			// URLConnection takes request properties only before it connects, so this must come
			// before getInputStream.
			con.setRequestProperty("Range", "bytes=" + (startPosition + file.length()) + "-" + endPosition);
			fos = new RandomAccessFile(file, "rw");

			// Appends after the bytes already saved, matching the Range start.
			fos.seek(file.length());

			bis = new BufferedInputStream(con.getInputStream());

			// 开始循环以流的形式读写文件
			while (curPosition <= endPosition)
			{
				int len = bis.read(buf, 0, BUFFER_SIZE);
				if (len == -1)
				{
					// The stream ended before the range did.
					throw new EOFException();
				}
				fos.write(buf, 0, len);
				curPosition = curPosition + len;
				if (curPosition > endPosition)
				{

					// Counts only the bytes up to endPosition. With curPosition at 900 before the
					// read, len 100 and endPosition 999, curPosition becomes 1000 and this adds
					// 100 - 1 + 1 = 100.
					downloadSize += len - (curPosition - endPosition) + 1;
				}
				else
				{

					downloadSize += len;
				}

			}

			// Set only after the loop ends normally; an IOException leaves it false, so a dead
			// thread with finished false reads as a failure.
			this.finished = true;
			bis.close();
			fos.close();
		}
		else
		{
			// Nothing is fetched when file length plus start already passes endPosition.
			this.finished = true;
		}

	}
		catch (IOException e)
		{
			// The error is only printed; the thread then ends with finished still false.
			System.out.println(getName() + " Error:" + e.getMessage());
		}
		finally
		{
			// Closes the streams on the failure path too.
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(fos);
		}
	
	}

	public boolean isFinished()
	{
		return finished;
	}

	public long getDownloadSize()
	{
		return downloadSize;
	}

	
}
