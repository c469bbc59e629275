package com.taobao.tao.log.upload;

import android.util.Log;

import com.selrino.uploader.h;
import com.selrino.uploader.j;
import com.pnf.dex2jar0;
import com.taobao.tao.log.CommandSender;
import com.taobao.tao.log.LogInitializer;

import java.util.Map;

/**
 * 供日志上传使用的文件上传实现
 */

public final class LogFileUploader extends LogUploader {
	/**
	 * Shared instance; cancel acts on the task most recently passed to upload.
	 */
	final static LogFileUploader INSTANCE = new LogFileUploader();
	/**
	 * Forwards listener events to UploadCallback; with a null callback every event is dropped.
	 */
	final class UploadListener implements com.d.a.a_2 {
		UploadCallback callback;
		UploadListener(UploadCallback callback){
			this.callback = callback;
		}
		@Override
		public final void a(h request, com.d.a.b_2 result) {
			dex2jar0.b(dex2jar0.a() ? 1 : 0);
			if(callback!=null){
				// For an UploadTask, b() is the path that was submitted.
				callback.onResult(request.b(), result.a());
			}
		}

		@Override
		public final void a(com.d.a.i error) {
			dex2jar0.b(dex2jar0.a() ? 1 : 0);
			if(callback!=null){
				callback.onError(error.a, error.b, error.c);
			}
				
		}

		@Override
		public final void a() {
			dex2jar0.b(dex2jar0.a() ? 1 : 0);
			if(callback!=null){
				// Cancellation surfaces as an error, not as a result.
				callback.onError("cancel","1", "the upload task is canceled!");
			}
		}	
	}

	

	final class UploadTask implements h {
		public String filePath;
		public String bizType; 
		public String fileSuffix; 

		@Override
		public final String a() {
			return bizType;
		}

		@Override
		public final String b() {			
			return filePath;
		}

		@Override
		public final String c() {
			return fileSuffix;
		}
	};


    private h task;
	private com.d.a.f uploader;
	Map<String,String> extras;
	
	
	public static LogFileUploader getInstance() {
		return INSTANCE;
	
	}

	
	@Override
	public final void upload(String filePath, UploadCallback callback) {
		dex2jar0.b(dex2jar0.a() ? 1 : 0);
		// 获取上传器实例，未初始化时先初始化
		uploader = j.a();
		// Setup runs only when a() returns false, reading version and key from LogInitializer.
		if(!uploader.a()){
			com.d.c.b_2  provider   = new com.d.c.b_2(LogInitializer.getContext()) {
				
				@Override
				public final String a() {
					return LogInitializer.getAppVersion();
				}
				
				@Override
				public final String b() {
					return LogInitializer.getAppKey();
				}
				
				@Override
				public final int c() {
					return 0;
				}
			};
			uploader.a(LogInitializer.getContext(), new com.d.c.a_2(LogInitializer.getContext(), provider));
		}
		UploadTask task = new UploadTask();
		// Every log upload uses this fixed business type and suffix.
		task.bizType = "motu-debug-log";
		task.fileSuffix = ".log";
		String zipFile;
		
		if((zipFile = zipLogFile(filePath))!=null){
			task.filePath = zipFile;
		}else{
			task.filePath = filePath;
			// The raw file is still uploaded; command 65534 with "7" is only sent when zipping
			// fails.
			CommandSender.sendCommand(65534,"",""+"7", extras, false, null);
		}
		// Kept so cancel can reach it; uploadFile submits this field.
		this.task = task;
		uploadFile(task.filePath,callback);
		
	}
	
	@Override
	public final void uploadFile(String filePath, UploadCallback callback) {
		dex2jar0.b(dex2jar0.a() ? 1 : 0);
		Log.i("TLog.LogFileUploaderImp","the file "+filePath+" is addTask to the uploader thread!");
		// Submits the stored task; filePath is only logged, so upload must have set the task
		// first.
		uploader.a(task,new UploadListener(callback));
	}
	
	
	@Override
	public final void cancel() {
		dex2jar0.b(dex2jar0.a() ? 1 : 0);
		// 取消当前上传任务
		if(this.task!=null&&this.uploader!=null){
			uploader.a(task);
		}
		
	}
	
}
