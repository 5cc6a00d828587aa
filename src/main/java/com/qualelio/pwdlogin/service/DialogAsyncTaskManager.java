/*
 * Runs one HTTP request off the UI thread through an AsyncTask, shows an optional dialog while it
 * runs, and hands the response text to callbacks. The GET path can poll: it repeats the request up
 * to queryCnt times, waits querySleep seconds between tries, and stops early once the JSON field
 * "status_code" is "0". The response goes first to the progress listener through publishProgress.
 * After the optional afterSleep delay, the dialog is dismissed and the result listener receives
 * the same string. The delay and count setters must be called before a request starts, because the
 * background thread reads these fields when it runs.
 */
package com.qualelio.pwdlogin.service;

import android.app.Dialog;
import android.os.AsyncTask;

import com.qualelio.pwdlogin.common.Util;

import java.util.Map;

public class DialogAsyncTaskManager {
	private AsyncTaskListener listener = null;
	private AsyncTaskProgressListener progressListener = null;
	private Dialog progressDialog = null;
	/**
	 * Holds the task started most recently, so cancelAsyncTask can reach it; each request call
	 * replaces it.
	 */
	private AsyncTask<Object, String, String> customTask = null;
	private boolean isPost = false;
	
	/**
	 * A value of -1 means unset and skips that step; any other value is in seconds and is
	 * multiplied by 1000 for Thread.sleep.
	 */
	private int beforeSleep = -1;
	private int afterSleep = -1;
	private int querySleep = -1;
	private int queryCnt = -1;
	
	/**
	 * 初始化，设置事件监听器
	 * @param progressDialog
	 * @param listener
	 */
	public DialogAsyncTaskManager(Dialog progressDialog, AsyncTaskListener listener) {
		this.progressDialog = progressDialog;
		this.listener = listener;
	}
	
	/**
	 * 用来更新进度的
	 * @param progressListener
	 */
	public void setProgressListener(AsyncTaskProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * 异步任务开始多久后执行（秒为单位）
	 * @param beforeSleep
	 */
	public void setBeforeSleep(int beforeSleep) {
		this.beforeSleep = beforeSleep;
	}
	
	/**
	 * 异步任务结束多久后返回（秒为单位）
	 * @param afterSleep
	 */
	public void setAfterSleep(int afterSleep) {
		this.afterSleep = afterSleep;
	}
	
	/**
	 * 异步任务查询间隔多长时间（秒为单位）
	 * @param querySleep
	 */
	public void setQuerySleep(int querySleep) {
		this.querySleep = querySleep;
	}
	
	/**
	 * 异步任务查询次数，只在查询时有效
	 * @param queryCnt
	 */
	public void setQueryCnt(int queryCnt) {
		this.queryCnt = queryCnt;
	}
	
	/**
	 * GET 请求接口
	 * @param url
	 * @param query
	 */
	public void getHttpRequest(String url, String query) {
		// A fresh task is created for every call, because an AsyncTask instance can execute only
		// once.
		customTask = new customAsynTask();
		customTask.execute(url, query);
	}
	
	/**
	 * POST 请求接口
	 * @param url
	 * @param params
	 */
	public void postHttpRequest(String url, Map<String, String> params) {
		isPost = true;
		customTask = new customAsynTask();
		customTask.execute(url, params);
	}
	
	/**
	 * 取消AsyncTask
	 */
	public void cancelAsyncTask() {
		if (customTask != null) {
			// cancel(true) interrupts the background thread. After a cancel, AsyncTask calls
			// onCancelled instead of onPostExecute, so listener.result is not called.
			customTask.cancel(true);
		}
	}
	
	private class customAsynTask extends AsyncTask<Object, String, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
		
		@Override
		protected String doInBackground(Object... params) {
			// Stays empty when an exception is thrown before any response arrives, so the listener
			// then receives "".
			String json = "";
			try {
				if (beforeSleep != -1) {
					Thread.sleep(beforeSleep * 1000);	//休眠多久才开始执行
				}
				
				String url = (String) params[0];
				
				if (isPost) {
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) params[1];
				} else {
					String query = (String) params[1];
					// 设置了查询次数时循环查询，直到 status_code 为 0 或次数用完
					if (queryCnt != -1) {
						// Example: with queryCnt 3 and querySleep 2, at most three requests are
						// sent, with a 2-second wait after each non-zero status, including the
						// third. json keeps the last response.
						for (int i = queryCnt; i > 0; i--) {
							json = Util.httpGet(url, query);
							String status_code = Util.doJson(json, "status_code");
							if ("0".equals(status_code)) {
								break;
							}
							Thread.sleep(querySleep * 1000);
						}
					} else {
						json = Util.httpGet(url, query);
					}
					// Delivers json to onProgressUpdate on the UI thread before the afterSleep
					// wait, so the progress listener sees the result while the dialog is still up.
					publishProgress(json);	//返回用户结果
					if (afterSleep != -1) {
						Thread.sleep(afterSleep * 1000);	//休眠多久才关闭
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if (progressListener != null) {
				// The boolean returned by updateProgress is ignored.
				progressListener.updateProgress(values[0]);
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Checks isShowing so that a dialog the user already closed is not dismissed again.
			if (progressDialog !=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (listener != null) {
				listener.result(result);
			}
		}
	}
	
	public interface AsyncTaskListener{
		public void result(String json);
	}
	
	public interface AsyncTaskProgressListener{
		public boolean updateProgress(String value);
	}
}
