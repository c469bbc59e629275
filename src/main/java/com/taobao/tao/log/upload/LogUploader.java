/*
 * Base for log uploaders: upload() tries to zip the file first. It passes the zip path, or the
 * original path if zipping returned null, to the subclass's uploadFile. zipLogFile writes a
 * one-entry zip into a tmp folder under the log directory.
 */
package com.taobao.tao.log.upload;

import com.taobao.tao.log.LogInitializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Uploader for the TLog manager!
 */

public abstract class LogUploader {
	
	public void upload(String filePath,UploadCallback callback){
		String zipFile;
		if((zipFile = zipLogFile(filePath))!=null){
			uploadFile(zipFile,callback);
		}else{
			uploadFile(filePath,callback);
		}
		
	}

	public abstract void uploadFile(String filePath,UploadCallback callback) ;
	
	public abstract void cancel();
	
	
	/**
	 * Returns the zip's absolute path, or null when LogInitializer has no log directory or an
	 * IOException occurs, such as a missing source. For source '/x/a.txt' and log dir '/logs' the
	 * output is '/logs/tmp/a.txt.log', holding the entry 'a.txt', and it overwrites any existing
	 * file there.
	 */
	public static String zipLogFile(String filePath) {
		String result = null;
		File src = new File(filePath);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if(LogInitializer.getLogDir()==null){
				return null;
			}
			
			File tmpFile = new File(LogInitializer.getLogDir()+File.separator+"tmp");
					
			if(!tmpFile.exists()){
				tmpFile.mkdirs();
			}
			File file = new File(tmpFile.getAbsolutePath()+File.separator+src.getName()+".log");
			//压缩
			fis = new FileInputStream(src);
	        BufferedInputStream origin = new BufferedInputStream(fis);
	 
	        byte data[] = new byte[1024];
	        int count;
	 
	        fos = new FileOutputStream(file);
	        BufferedOutputStream buff = new BufferedOutputStream(fos);
	        ZipOutputStream out = new ZipOutputStream(buff);
	 
	        ZipEntry entry = new ZipEntry(src.getName());
	        out.putNextEntry(entry);
	        while ((count = origin.read(data)) != -1) {
	            out.write(data, 0, count);
	            out.flush();
	        }
	         origin.close();
	         out.close();
			
	         result = file.getAbsolutePath();
		} catch (IOException e) {	
			e.printStackTrace();
		} finally {
			// Closes the raw streams again in case an exception skipped the closes above.
			try { if (fis != null) fis.close(); } catch (IOException ignored) { }
			try { if (fos != null) fos.close(); } catch (IOException ignored) { }
		}
	
		return result;
	}
}
