/*
 * Callback pair for work that signals its start and its string result.
 */
package com.belberex.hp.util.http;

public interface DownloadAudioFilesCallBack {
  public void onPreExecute();

  public void onPostExecute(String result);
	
}
