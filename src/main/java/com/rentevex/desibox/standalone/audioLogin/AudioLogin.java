/*
 * Streams microphone audio into a native authentication library and passes its status strings back
 * to JavaScript. The "setup" action stores the callback, starts native auth and the capturer, and
 * keeps the callback open. Native code then reports through audioAuthResult, and the listener
 * turns each status into a kept-alive OK result. The capturer records 16-bit mono PCM at 44100 Hz
 * on its own thread and hands each full block to sendBuffer. onStop stops capture before closing
 * native auth, and onResume restarts both only after setup has stored a callback.
 */
package com.rentevex.desibox.standalone.audioLogin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioLogin extends CordovaPlugin{

  public interface  OnAudioAuthEventListener{
    void onEvent(String status);
  }


  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    // Each status becomes an OK result with keepCallback set, so the same JavaScript callback can
    // receive any number of later statuses through the context stored by setup.
    mAudioEventListener = new OnAudioAuthEventListener() {
      @Override
      public void onEvent(String status) {
        Log.i("Event received!: ", status);
        PluginResult result = new PluginResult(PluginResult.Status.OK, status);
        result.setKeepCallback(true);
        mCallbackContext.sendPluginResult(result);
      }
    };

    mAudioCapturer = new AudioCapturer();
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);
  }

  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);
    // Native auth and capture restart on resume because onStop released both, once setup started
    // them.
    if(mCallbackContext == null)
      return;
    initAudioAuth();
    mAudioCapturer.start();
  }

  @Override
  public void onStop() {
    super.onStop();
    // stop joins the capture thread first, so no sendBuffer call can run after closeAudioAuth.
    mAudioCapturer.stop();
    closeAudioAuth();
  }


  @Override
  public boolean execute(String action, JSONArray args,
                         CallbackContext callbackContext) {
    // "setup" is the only action handled; every other action falls through to false.
    if (action.equals("setup")) {
      try {
          return setup(args, callbackContext);
      } catch (JSONException e) {

      }
    }
    return false;
  }



  private native void initAudioAuth();
  private native void closeAudioAuth();
  private native void sendBuffer(short[] buffer, int size);

  //Called from cpp interface to return auth status to client
  public void audioAuthResult(String status){
    if (this.mAudioEventListener != null) {
      this.mAudioEventListener.onEvent(status);
    }
  }

  public boolean setup(JSONArray args, CallbackContext callbackContext) throws JSONException{
    mCallbackContext = callbackContext;
    initAudioAuth();
    mAudioCapturer.start();

    // NO_RESULT with keepCallback leaves the JavaScript callback pending, so statuses that arrive
    // later through audioAuthResult can still reach it.
    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "");
    result.setKeepCallback(true);
    mCallbackContext.sendPluginResult(result);
    return true;
  }


  private CallbackContext mCallbackContext;

  private OnAudioAuthEventListener mAudioEventListener;
  AudioRecord recorder = null;

  public class AudioCapturer implements Runnable{

    private AudioRecord audioRecorder = null;
    private int samplePerSec = 44100;
    private int bufferSize;
    private String LOG_TAG = "AudioCapturer";
    private Thread thread = null;
    /**
     * volatile because start and stop write it on the caller's thread while the capture thread's
     * loop reads it.
     */
    private volatile boolean isRecording = false;

    public void start(){
      // Repeated calls, such as setup followed by onResume, do nothing while capture is already
      // running.
      if(isRecording)
        return;
      bufferSize= AudioRecord.getMinBufferSize(samplePerSec, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if(bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR ){
        Log.e(LOG_TAG, "Unable to get minimum buffer size" );
        return;
      }
      // The recorder's internal buffer is ten times the reported minimum size in bytes.
      audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
          samplePerSec, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
          bufferSize * 10);

      if(audioRecorder == null || audioRecorder.getState() != AudioRecord.STATE_INITIALIZED){
        Log.e(LOG_TAG, "Unable to create AudioRecord instance" );
        audioRecorder.release();
        return;
      }

      Log.i(LOG_TAG, "Audio Recorder created");
      audioRecorder.startRecording();
      // The flag is set before the thread starts, so the loop condition in run holds on its first
      // check.
      isRecording = true;
      thread = new Thread(this);
      thread.start();

    }

    public void stop(){
      // Clearing the flag ends the run loop after its current block, and join waits for that
      // before the recorder is stopped and released.
      isRecording = false;
      try {
        if(thread != null)
          thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      if(audioRecorder != null){
        if(audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
          audioRecorder.stop();
        if(audioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
          audioRecorder.release();
      }

    }

    public boolean isRecording(){
      // Reports the recorder's own state rather than the isRecording flag.
      return audioRecorder != null && (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
    }

    @Override
    public void run() {
      // At 44100 Hz, one 4096-sample block holds about 93 ms of audio (4096 / 44100 ≈ 0.093 s).
      final int samplesPerBuffer = 4096;
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

      while(isRecording && (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)){
        short[] buffer = new short[samplesPerBuffer];
        // A short or failed read drops the block, so sendBuffer only ever receives complete
        // blocks.
        if(!readFully(buffer, 0, buffer.length))
          continue;
        sendBuffer(buffer, buffer.length);
      }

    }

    /**
     * Repeats read until length samples are filled. For example, a 4096-sample request that reads
     * 1024 and then 3072 ends with position 4096 and returns true. A missing recorder, or a read
     * that returns zero or a negative error code, returns false.
     */
    private boolean readFully(short[] audio, int offset, int length) {
      int delta;
      int position = offset;

      while (length > 0) {
        if(audioRecorder == null)
          return false;
        delta = audioRecorder.read(audio, position, length);
        if(delta <= 0)
          return false;


        length -= delta;
        position += delta;

      }
      return true;
    }

    @Override
    protected void finalize() throws Throwable {
      super.finalize();
      if(audioRecorder != null && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED){
        audioRecorder.stop();
        audioRecorder.release();
      }
      audioRecorder = null;
      thread = null;

    }
  }
  private AudioCapturer mAudioCapturer = null;

  static{
    // Loads libaudio-plugin.so when the class is initialized, so the native methods are bound
    // before any instance can call them.
    System.loadLibrary("audio-plugin");
  }

}
