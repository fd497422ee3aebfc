/*
 * Records microphone audio as AMR-NB into a file on external storage, and hands back that file's
 * path when recording stops. startRecording builds and starts a MediaRecorder and keeps it in
 * recorder, along with the file path; stopRecording stops and releases it, then returns the path.
 * The two methods share recorder and filePath, so stopRecording must follow a successful
 * startRecording for its path to mean a finished recording.
 */
package com.evletix.chat.talk;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.evletix.chat.utils.FileUtil;

import java.io.File;

/**
 * 语音的录制管理器
 */
public final class VoiceRecorder {
    // ------------------------------------------------------------------------
    // Member variables

    private String filePath = null;
    public MediaRecorder recorder = null;

    // ------------------------------------------------------------------------
    // Public interfaces

    /**
     * 开始录音
     * @param sampleDir
     * @param sampleFileName
     * @return
     */
    public boolean startRecording(String sampleDir, String sampleFileName)
    {
        String state = Environment.getExternalStorageState();
        // Nothing is recorded unless external storage is mounted; false is returned before any
        // recorder is made.
        if (!state.equals(Environment.MEDIA_MOUNTED))
        {
            return false;
        }

        // While a recorder is already held, the call returns true without starting another one or
        // changing filePath.
        if (recorder == null)
        {
            try
            {
                // MediaRecorder needs its source, format and encoder set before setOutputFile,
                // prepare and start, so this order must be kept.
                recorder = new MediaRecorder();
                // 麦克风
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // 输出格式
                recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                // 保存文件的编码方式
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                // The directory and an empty file are made before the recorder is pointed at the
                // path.
                FileUtil.createDirectory(sampleDir);
                filePath = sampleDir + File.separator + sampleFileName;

                File file = new File(filePath);
                if (!file.exists())
                {
                    file.createNewFile();
                }

                recorder.setOutputFile(filePath);
                recorder.prepare();
                recorder.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i("SoundMeter", e.toString());
                // Any failure while setting up or starting returns false.
                return false;
            }
        }

        return true;
    }

    /**
     * 录音停止
     * @return
     */
    public String stopRecording()
    {
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // A failed stop clears filePath, so this call returns null instead of the path.
                filePath = null;
            }

            try
            {
                // There is a 200 ms pause after stopping, before reset and release.
                Thread.sleep(200);

                recorder.reset();
                recorder.release();
                // Clearing the field lets the next startRecording build a new recorder.
                recorder = null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                recorder = null;
            }
        }
        // Returns the last path even when no recorder was held.
        return filePath;
    }
}
