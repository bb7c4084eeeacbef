package com.syrevo.mof;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.lib.Cocos2dxUtils;

/**
 * 多线程下载类
 *
 */

public class MultiThreadDownload extends Thread{
	
	private Context mContext;
	
	private long fileSize;
	
	private long downloadedSize;
	
	private long blockSize;

	private int threadNum = 1;
	
	/** 文件保存地址 */
	private String savePath;
	
	/** 实际文件名 */
	String fileName;
	
	
	private long downloadPercent = 0;
	
	private long downloadSpeed = 0;
	
	private long usedTime = 0;
	
	private boolean completed = false;
	
	private long startTime;
	private long curTime;
	
	String urlStr;
	String threadNo;
		
	private Handler mHandler;
	
	public MultiThreadDownload(Context context, String URL, String savePath, String fileName, Handler handler) {
		mContext = context;
		urlStr = URL;
		this.savePath = savePath;
		this.fileName = fileName;
		mHandler = handler;
	}
	public void setmDownloadType(int mDownloadType) {
		
	}

	/**
	 * Splits the file into threadNum ranges and starts one thread per range. It polls every 3 s
	 * until all threads report finished, then joins the parts and sends what = 4 with the file's path
	 * to the handler. A failed thread ends the download with no message.
	 */
	@Override
	public void run() {
		FileDownloadThread[] fds = new FileDownloadThread[threadNum];
		try
		{
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			// 读取下载文件总大小
	        fileSize = conn.getContentLength();
	        if (fileSize <= 0) {
	        	throw new IOException("no content length");
	        }
	        
            // 计算每条线程下载的数据长度
            blockSize = fileSize / threadNum;
            
            File[] file = new File[threadNum];
            
            for (int i = 0; i < threadNum; i++) {
            	
            	// With more than one thread each range is saved to its own part file, joined at the end.
            	file[i] = new File(savePath + fileName + (threadNum > 1 ? ".part" + i : ""));
            	
            	// With fileSize 1000 and 2 threads, thread 0 gets 0-499 and thread 1 gets
            	// 500-999; the last range always ends at fileSize - 1.
            	FileDownloadThread fdt = new FileDownloadThread(url, file[i], 
            			i * blockSize, ((i + 1 != threadNum) ? (i + 1) * blockSize : fileSize) - 1);
            	fdt.setName("Thread" + i);
            	fdt.start();
            	fds[i] = fdt;
            }
            
            startTime = System.currentTimeMillis();
            
            boolean finished = false;
            
            while (!finished)
            {
                // Totals are rebuilt from the threads on every pass.
                downloadedSize = 0;
                finished = true;
                // 下载未完成
                // 遍历每条下载线程
                for (int i = 0; i < fds.length; i++)
                {
                    downloadedSize += fds[i].getDownloadSize();
                    // A thread that ended unfinished failed, and the download with it.
                    if (!fds[i].isAlive() && !fds[i].isFinished())
                    {
                        throw new IOException(fds[i].getName() + " failed");
                    }
                    // 只要有一条下载线程没有完成，就是为“未完成”状态
                    if (!fds[i].isFinished())
                    {
                        finished = false;
                    }
                }
                downloadPercent=downloadedSize*100/fileSize;
                
                
                curTime=System.currentTimeMillis();
                usedTime=(int)((curTime-startTime)/1000);
                // A floor of one second keeps the speed division from dividing by zero.
                if(usedTime==0)
                	usedTime=1;
                // KB per second: 3145728 bytes over 3 s gives 1024.
                downloadSpeed=(downloadedSize/usedTime/1024);
       
               Thread.sleep(3000);
            }
            
            if (threadNum > 1) {
            	Cocos2dxUtils.joinFiles(file, savePath + fileName);
            }
            completed=true;
            
            Message msg=new Message(); 
            msg.what=mof.HANDLER_INSTALL_APK; 
            msg.obj=savePath + fileName;
            mHandler.sendMessage(msg);

            
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public long getDownloadPercent() {
		return downloadPercent;
	}

	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	/**
	 * Must be called before start(), because run reads threadNum only once.
	 */
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public boolean isCompleted() {
		return completed;
	}
	
}
