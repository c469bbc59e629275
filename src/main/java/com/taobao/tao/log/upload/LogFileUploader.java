/*
 * Uploads a log file through a shared upload engine and reports back through an UploadCallback.
 * upload() gets the engine, initialises it on first use with app details from LogInitializer, zips
 * the file, stores the task and hands it to uploadFile. uploadFile submits that task with an
 * UploadListener wrapping the callback, and cancel() uses the same stored task and engine.
 */
package com.taobao.tao.log.upload;

import android.util.Log;

import com.ali.babasecurity.config.AppConfig;
import com.selrino.uploader.RequestInfo;
import com.selrino.uploader.StorageAdapter;
import com.selrino.uploader.UploadRequest;
import com.selrino.uploader.UploadResult;
import com.selrino.uploader.UploaderFactory;
import com.selrino.uploader.UploaderManager;
import com.d.c.DefaultComponents;
import com.d.c.DefaultEnvironment;
import com.taobao.tao.log.CommandSender;
import com.taobao.tao.log.LogInitializer;

import java.util.Map;

/**
 * 供日志上传使用的文件上传实现
 */

public final class LogFileUploader extends LogUploader {
	/**
	 * Single shared instance, so each new upload replaces the task that cancel() targets.
	 */
	final static LogFileUploader INSTANCE = new LogFileUploader();
	/**
	 * Passes engine events to the wrapped callback, and drops each event when the callback is
	 * null.
	 */
	final class UploadListener implements com.selrino.uploader.UploadListener {
		UploadCallback callback;
		UploadListener(UploadCallback callback){
			this.callback = callback;
		}
		@Override
		public final void onProgress(UploadRequest request, RequestInfo result) {
			if(callback!=null){
				// For an UploadTask, getFilePath() is the path that was submitted.
				callback.onResult(request.getFilePath(), result.getUrl());
			}
		}

		@Override
		public final void onFinish(UploadResult error) {
			if(callback!=null){
				callback.onError(error.code, error.message, error.requestId);
			}
				
		}

		@Override
		public final void onStart() {
			if(callback!=null){
				callback.onError("cancel","1", "the upload task is canceled!");
			}
		}	
	}

	

	/**
	 * Request handed to the engine: bizType is added to the upload URL as a query parameter, and
	 * getMimeType reports the file suffix, which upload() sets to '.log'.
	 */
	final class UploadTask implements UploadRequest {
		public String filePath;
		public String bizType; 
		public String fileSuffix; 

		@Override
		public final String getUploadUrl() {
			// The log upload endpoint comes from the one server setting; the engine posts there.
			return AppConfig.logUploadUrl() + "?bizType=" + bizType;
		}

		@Override
		public final String getFilePath() {			
			return filePath;
		}

		@Override
		public final String getMimeType() {
			return fileSuffix;
		}
	};


    private UploadRequest task;
	private UploaderManager uploader;
	/**
	 * Passed to CommandSender when the log file cannot be zipped.
	 */
	Map<String,String> extras;
	
	
	public static LogFileUploader getInstance() {
		return INSTANCE;
	
	}

	
	@Override
	public final void upload(String filePath, UploadCallback callback) {
		// 获取上传器实例，未初始化时先初始化
		uploader = UploaderFactory.getInstance();
		// Without the upload engine the upload fails through the callback instead of throwing.
		if(uploader==null){
			if(callback!=null){
				callback.onError("upload","4","the uploader is not available!");
			}
			return;
		}
		// Setup runs only when isReady() returns false, reading version and key from LogInitializer.
		if(!uploader.isReady()){
			StorageAdapter provider   = new DefaultEnvironment(LogInitializer.getContext()) {
				
				@Override
				public final String getAppVersion() {
					return LogInitializer.getAppVersion();
				}
				
				@Override
				public final String getAppKey() {
					return LogInitializer.getAppKey();
				}
				
				@Override
				public final int getVersion() {
					return 0;
				}
			};
			uploader.init(LogInitializer.getContext(), new DefaultComponents(LogInitializer.getContext(), provider));
		}
		UploadTask task = new UploadTask();
		task.bizType = "motu-debug-log";
		task.fileSuffix = ".log";
		String zipFile;
		
		// zipLogFile returns null when there is no log directory or writing the zip fails, and the
		// original path is then uploaded as is.
		if((zipFile = zipLogFile(filePath))!=null){
			task.filePath = zipFile;
		}else{
			task.filePath = filePath;
			CommandSender.sendCommand(65534,"",""+"7", extras, false, null);
		}
		// Stored before submitting because uploadFile reads this field rather than its argument.
		this.task = task;
		uploadFile(task.filePath,callback);
		
	}
	
	/**
	 * Submits the task stored by upload(), and filePath is only logged, so upload() must run first
	 * to set task and uploader.
	 */
	@Override
	public final void uploadFile(String filePath, UploadCallback callback) {
		Log.i("TLog.LogFileUploaderImp","the file "+filePath+" is addTask to the uploader thread!");
		uploader.uploadWithListener(task,new UploadListener(callback));
	}
	
	
	@Override
	public final void cancel() {
		// 取消当前上传任务
		if(this.task!=null&&this.uploader!=null){
			uploader.cancel(task);
		}
		
	}
	
}
