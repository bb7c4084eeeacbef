/*
 * Provides static file helpers for a downloaded package. createSDCardDir makes a directory under
 * external storage and records its path in a shared static field, which getAPKPath returns; until
 * createSDCardDir has run, getAPKPath returns null. getFileMD5 streams a file through a
 * MessageDigest into lowercase hex. joinFiles concatenates part files in array order and then
 * deletes them. installNormal hands an existing file to the system installer through an
 * ACTION_VIEW intent.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dornetor.sdk.pgbase.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Cocos2dxUtils {
	private static String sSDCardDir; // 外部存储上的游戏目录, 以分隔符结尾

	/**
	 * 在外部存储上创建游戏目录
	 * 
	 * @param dirName 目录名
	 */
	public static void createSDCardDir(String dirName) {
		File dir = new File(Environment.getExternalStorageDirectory(), dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The path is stored with a trailing separator so callers can append a file name directly:
		// a directory x/mof is recorded as x/mof/.
		sSDCardDir = dir.getPath() + File.separator;
	}

	/**
	 * @return apk的保存目录 (游戏目录, 以分隔符结尾)
	 */
	public static String getAPKPath() {
		return sSDCardDir;
	}

	/**
	 * 计算文件的摘要
	 * 
	 * @param filePath 文件路径
	 * @param algorithm 算法, 如 "MD5"
	 * @return 小写十六进制, 文件读取失败时为null
	 */
	public static String getFileMD5(String filePath, String algorithm) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			in = new FileInputStream(filePath);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
				// exactly two hex digits; byte -1 gives "ff", not "ffffffff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * 打开系统的安装界面安装apk
	 * 
	 * @return 文件不存在时为false
	 */
	public static boolean installNormal(Context context, String filePath) {
		File file = new File(filePath);
		if (!file.isFile()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when the given context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	/**
	 * 按顺序把分块文件合并到一个文件, 然后删除分块
	 */
	public static void joinFiles(File[] parts, String filePath) throws IOException {
		FileOutputStream out = new FileOutputStream(filePath);
		try {
			byte[] buffer = new byte[8192];
			for (File part : parts) {
				InputStream in = new FileInputStream(part);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
		// The parts are deleted only if every copy succeeded and the output closed without an
		// exception; an IOException leaves them on disk.
		for (File part : parts) {
			part.delete();
		}
	}

	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String filePath) {
		return new File(filePath).delete();
	}
}
