/*
 * Listens to the microphone for a fixed number of seconds and reports, through the callback
 * context, whether the summed FFT magnitude of a read buffer reached a threshold. startRecording
 * launches two threads. The first reads 16-bit mono PCM at 44100 Hz, transforms each buffer's
 * largest power-of-two prefix and posts the magnitude arrays to a Handler. The second ends the
 * session when the duration elapses. Both the Handler and the timeout send a status only while the
 * shared volatile recording flag is still set; each clears the flag before sending and then
 * releases the AudioRecord.
 */
package com.cydenia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.cydenia.plugin.CorePlugin;
import com.cydenia.plugin.CydeNiaCallbackContext;

import java.util.ArrayList;

/**
 * FFT音频录制
 */
public final class FftAudioRecorder {
	private static int sampleRate = 44100;
    private AudioRecord audioRecord;
    private int bufferSize;
    private int durationSeconds;
    private int threshold;
    private volatile boolean recording = false;
    private boolean thresholdReached = false;
    private ArrayList<short[]> rawBuffers =new ArrayList<short[]>();
    private ArrayList<int[]> spectrumBuffers = new ArrayList<int[]>();
    private CydeNiaCallbackContext callbackContext ;
    
    // FFT算法用到的复数数据类型
    static final class Complex { 
    	public double real;	
    	public double imag;
    	public Complex(){ 
    		this.real = 0.0; 
    		this.imag = 0.0;
    	}
    	public Complex(double r) { 
    		this.real = r; 
    		this.imag = 0.0; 
    	}
	}
    
    /**
     * @param durationSeconds 录取时间
     * @param threshold 音频触发的阀值
     * @param callbackContext 回调对象，录取时间结束后回调callback
     */
    public FftAudioRecorder(int durationSeconds,double threshold,CydeNiaCallbackContext callbackContext){
    	this.durationSeconds = durationSeconds;
    	//不达到某个数量级，中间微小数值就会被视为0，不能实现判别是否符合达到要求
    	this.threshold = (int)(threshold * 10000000);
    	this.callbackContext = callbackContext;
		// The same minimum size is used both as the AudioRecord buffer and as the number of
		// samples requested per read.
		bufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
			sampleRate, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

	/**
	 * 开始录音
	 */
	public final synchronized void startRecording(){
		// The flag is set before the threads start, so the read loop runs at once and the timeout
		// sees a session that is still active.
		recording = true;
		new RecordingThread().start();
		new TimeoutThread().start();
	}
	
	/**
	 * 停止录音
	 */
	private synchronized void stopRecording(){
		// Only the first call during a recording stops the recorder. Errors from stop are
		// swallowed, so release still goes on to free the recorder.
		if(audioRecord != null && recording){
			recording = false;
    		try {
				audioRecord.stop();
			} catch (Exception e) {
			}
		}		
	}

	/**
	 * 释放资源
	 */
	public final synchronized void release(){
		// After the first call audioRecord is null, so repeated calls do nothing.
		stopRecording();
		if(audioRecord != null){
			try {
				audioRecord.release();
			} catch (Exception e) {
			}
			audioRecord = null;
		}
	}
	
	/**
	 * FFT
	 * @param fftSampleArray 复数数组，结果写回其中
	 * @param pointCount 要进行FFT的点数
	 */
	public static void fft(Complex[] fftSampleArray,int pointCount)
	{		
        // Works in place as a radix-2 decimation-in-time FFT. pointCount must be a power of two
        // and no larger than the array. The samples are first put into bit-reversed order, then
        // log2(pointCount) butterfly stages combine them.
        Complex u, t;
        u = new Complex();
        t = new Complex();

        int nextpow2 = pointCount; // 将要进行FFT的点数
        int i, le, windex, M;

        int nv2 = nextpow2 / 2; // 用于变址运算
        int nm1 = nextpow2 - 2; // 变址运算的上限
        int k, l, le2, j;
        Complex tt = null;

        // 点数不足2时无需计算
        if (nextpow2 < 2) {
            return;
        }

        // /////////////////////////////////////////////////////////////////
        // 计算蝶形运算的级数
        // ///////////////////////////////////////////////////////////////////
        M = 1;
        // Counts the stages as log2 of the point count. Example: with 1024 points, power halves
        // nine times before it reaches 1, so M ends at 10.
        int power = nextpow2;
        while ((power /= 2) != 1) {
            ++M;
        }
        

        // ///////////////////////////////////////////////////////////////////
        // 倒序重排
        // ///////////////////////////////////////////////////////////////////
        {
            // Bit-reversal: j tracks the reversed index of i, and swapping only when i < j
            // exchanges each pair once. With 8 points, index 1 (001) swaps with 4 (100), and 3
            // (011) swaps with 6 (110).
            j = nv2;
            for (i = 1; i <= nm1; i++) {
                if (i < j) {
                    tt = fftSampleArray[j];
                    fftSampleArray[j] = fftSampleArray[i];
                    fftSampleArray[i] = tt;
                }
                k = nv2;
                while (j >= k) {
                    j = j - k;
                    k = k / 2;
                }
                j = j + k;
            }
        }

        // ///////////////////////////////////////////////////////////////////
        // 循环计算
        // ///////////////////////////////////////////////////////////////////
        {
            for (l = 1; l <= M; l++) { // 第l级蝶形
                int i1 = 0;
                le = (int) Math.pow(2.0, l);
                le2 = le / 2;
                for (j = 0; j < le2; j++) {
                    windex = j;
                    // The twiddle factor for offset j is e^(-2πi·j/le). Example: in stage 2 (le =
                    // 4), offset j = 1 gives u = cos(π/2) − i·sin(π/2) = −i.
                    float angle = (float) (2 * Math.PI / (double) le);
                    u.real = +Math.cos(windex * angle);
                    u.imag = -1 * Math.sin(windex * angle);
                    // Each butterfly sets x[i] to x[i] + u·x[i+le2] and x[i+le2] to x[i] −
                    // u·x[i+le2]. It writes fresh Complex objects, so no array slot shares an
                    // object with another.
                    for (i = j; i < nextpow2; i = i + le) { // 碟形运算
                        i1 = i + le2;
                        // 复数的乘法及加减法直接在循环中处理
                        Complex a = fftSampleArray[i1];
                        Complex mulTmp1 = new Complex();
                        mulTmp1.real = u.real * a.real - u.imag * a.imag;
                        mulTmp1.imag = u.real * a.imag + u.imag * a.real;
                        t = mulTmp1;
                        a = fftSampleArray[i];
                        Complex mulTmp2 = new Complex();
                        mulTmp2.real = a.real - t.real;
                        mulTmp2.imag = a.imag - t.imag;
                        fftSampleArray[i1] = mulTmp2;
                        Complex mulTmp3 = new Complex();
                        mulTmp3.real = fftSampleArray[i].real + t.real;
                        mulTmp3.imag = fftSampleArray[i].imag + t.imag;
                        fftSampleArray[i] = mulTmp3;
                    }
                }
            }
        }
	}
	
	final class RecordingThread extends Thread {
		public final void run() {
			try {
				short[] inSamples = new short[bufferSize];
				int resultCount = 0;
				audioRecord.startRecording();
				while (recording){
					resultCount = audioRecord.read(inSamples, 0, bufferSize);
					synchronized (rawBuffers) {
						rawBuffers.add(inSamples);
					}
					//取不大于读取数的最大2的整次幂
					int pow2 = 1;
					while(pow2 <= resultCount){
						pow2 = pow2 << 1;
					}
					int size = pow2 >> 1;
					short[] small = new short[size];
					System.arraycopy(inSamples, 0, small, 0, size);

					Complex[] fftSampleArray = new Complex[size];
					int[] magnitudes = new int[size];
					for(int i=0; i<size; i++){
						fftSampleArray[i] = new Complex(small[i]);
					}
					fft(fftSampleArray,small.length);
					// Each bin's magnitude is rounded to an int; the Handler sums these and
					// compares the sum with the threshold.
					double magnitude = 0;
					for (int i=0; i<size; i++) {
						//由实部和虚部计算数值，再四舍五入取整数
						magnitude = Math.sqrt(fftSampleArray[i].real * fftSampleArray[i].real + fftSampleArray[i].imag * fftSampleArray[i].imag);
						magnitudes[i] = (int)Math.round(magnitude);
					}
					synchronized (spectrumBuffers) {
						spectrumBuffers.add(magnitudes);
					}
					
					// On every pass each stored spectrum is posted again, not only the newest one,
					// because spectrumBuffers is not cleared here.
					int[] array;
					for(int i=0; i<spectrumBuffers.size(); i++){
						array = spectrumBuffers.get(i);
						Message msg = resultHandler.obtainMessage(0, array);   
						resultHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				// The error result is sent only if the session was still recording when reading or
				// the transform threw; the recorder is released either way.
				if(recording) callbackContext.sendResult(CorePlugin.ERROR_RESULT);
				release();
			}
		}
	}
	
	/**
	 * 超时线程，当到指定时间没达到阀值是，调用停止动作，返回result
	 */
	final class TimeoutThread extends Thread {
		public final void run() {
			try {
				// Sleeps for the whole duration. If the threshold path has already cleared the
				// flag, nothing is sent here.
				sleep(durationSeconds * 1000);
				if(recording) {
					recording = false;
					// Status 1 carries thresholdReached, which is still false here unless the
					// Handler set it.
					callbackContext.sendStatus(1, thresholdReached);
					release();
				}
			} catch (Exception e) {
			}
		}
	}


    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that constructs the recorder, and that thread must have one.
     */
    private Handler resultHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
        	switch(msg.what){
		    	case 0:
		    		int[] array = (int[])msg.obj;
		    		int sum = 0;
		    		for(int i=0; i<array.length; i++){
		    			sum += array[i];
		    		}
		    		// Fires once per session. The flag is cleared before reporting, so messages
		    		// already queued after that are ignored.
		    		if(recording && sum >= threshold){
		    			thresholdReached = true;
		    			recording = false;
						callbackContext.sendStatus(1, thresholdReached);
		    			release();
		    		}
		    		break;
		    	default:
		    		break;
		    }
           	
        }
    };
}
