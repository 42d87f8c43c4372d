/*
 * Records microphone audio into a per-device file, uploads a recorded file, and relays the upload
 * result. One shared static MediaRecorder is created by startRecord and torn down by stopRecord; a
 * new recording first stops any earlier one. uploadAudio sends the file to the server and reports
 * progress to the Handler given through setHandler, which must therefore be set first. On success
 * it forwards the server's JSON reply, as an intercom command, to the device over the messaging
 * channel.
 */
package com.belberex.hp.util.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.belberex.hp.core.ApiConfig;
import com.belberex.hp.signalling.service.ConnecMethod;
import com.belberex.hp.signalling.utils.Constant;
import com.belberex.hp.signalling.utils.OpenFireManager;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.file.FileHandler;
import com.belberex.hp.util.http.DownloadAudioFilesCallBack;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordUtil {
    /**
     * Read inside the upload callbacks with no null check, so setHandler must be called before
     * uploadAudio.
     */
    private static Handler mHandler;
    /**
     * Non-null only between a startRecord and the next stopRecord.
     */
    public static MediaRecorder mediaRecorder;

    public static String startRecord(String deviceId) {
        //1,设置录音输入源,从麦克风录音 
        String dirPath = O2obUtil.getIntercomAudioDirPath();
        String mRecordFileName = O2obUtil.getIntercomAudioFileName(deviceId);
        File file = new File(dirPath, mRecordFileName);
        String mRecordFilePath = file.getAbsolutePath();

        // Stops and releases any recorder left from an earlier call, so only one recorder holds
        // the microphone at a time.
        if (mediaRecorder != null) {
            stopRecord();
        }

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        //2,设置输出格式  
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        //3,设置语音编码格式 
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

        //设置音频文件存储路径  
        //4,准备录制 
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        // The file path is returned in every case, including when prepare fails and nothing is
        // recorded.
        try {
            file.createNewFile();
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            //准备失败（如存储不可用）时不录音，释放录音器
            mediaRecorder.release();
            mediaRecorder = null;
            return mRecordFilePath;
        }
        //5,开始录制 
        mediaRecorder.start();
        
        return mRecordFilePath;
    }

    //停止录音  
    public static void stopRecord() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                //刚开始录音就停止时没有录到数据，stop()会抛出异常，录音器仍要释放
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
    
    public static void uploadAudio(String audioPath, String deviceId){
        uploadFeedAudioFile(audioPath, deviceId);
    }
    
    private static void  uploadFeedAudioFile(String audioPath, final String deviceId) {
        File file = new File(audioPath);
        // Only the file name, not its directory, goes into the query, followed by the auth
        // parameters.
        String pUrl = ApiConfig.getInstance().getBaseUrl() + "audio?method=uploadVoiceAudio&audioFileName=" + file.getName()
                + O2obUtil.getAuthParam();
        
        // Messages go to the handler as 401 before sending, 402 when statusCode is 0 and 403
        // otherwise.
        FileHandler.executeUploadRequest(null, pUrl, file, false, null, new DownloadAudioFilesCallBack() {

            @Override
            public void onPreExecute() {
                Message msg = mHandler.obtainMessage();
                msg.what = 401;
                msg.obj = "正在发送";
                mHandler.sendMessage(msg);
            }

            @Override
            public void onPostExecute(String result) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    // optInt yields 0 when statusCode is missing or not a number, so a reply
                    // without statusCode counts as success.
                    if (jobj.optInt("statusCode") == 0) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 402;
                        msg.obj = "发送成功!";
                        mHandler.sendMessage(msg);
                        // With statusCode removed, the rest of the server reply becomes the
                        // intercom command payload sent to deviceId.
                        jobj.remove("statusCode");
                        OpenFireManager.sendMsg(deviceId, ConnecMethod.packageCommand(Constant.TYPE_INTERCOM, jobj));
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 403;
                        msg.obj = "发送失败!";
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    
    public static void setHandler(Handler handler) {
        mHandler = handler;
    }
}
