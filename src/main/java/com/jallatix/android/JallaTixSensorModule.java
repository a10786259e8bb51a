/*
 * Keeps a compass heading in degrees from the accelerometer and magnetic field sensors. Building
 * the singleton registers one listener on both sensors through JallaTixAppInfo.sAppContext, so
 * JallaTixAppInfo.initJallaTixInfo must have run first. Each reading recomputes a rotation matrix
 * and orientation, and getDirection returns the latest heading as text. The static destroy, called
 * from JallaTixCoreManager.destroy, and finalize both unregister the listener.
 */
package com.jallatix.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/*****************************************
 * 罗盘伪模块
 * 
 */
class JallaTixSensorModule {

    /************************************
     * 应该用单例模式
     */
    private static JallaTixSensorModule ourInstance;

    public static JallaTixSensorModule getInstance() {
        if (ourInstance == null) {
            ourInstance = new JallaTixSensorModule();
        }
        return ourInstance;
    }

    /************************************
     * SDK销毁时注销监听，静态单例不会被gc
     */
    static void destroy() {
        if (ourInstance != null) {
            SensorManager sm = (SensorManager) JallaTixAppInfo.sAppContext.getSystemService(Context.SENSOR_SERVICE);
            // Removes the listener from both sensors and clears the singleton, so the next
            // getInstance registers again.
            sm.unregisterListener(ourInstance.mSensorEventListener);
            ourInstance = null;
        }
    }
    
    /************************************
     * 重力传感器
     */
    private float[] mAccelerometerValues = new float[3];
    /********************************
     * 地磁场传感器
     */
    private float[] mMagneticFieldValues = new float[3];
    /********************************
     * 方位角
     */
    private float[] mValues = new float[3];
    /****************************
     * 罗盘指向方向
     */
    private int mDirection;

    /*****************************
     * 旋转矩阵
     */
    private float[] mRotate = new float[9];

    private JallaTixSensorModule() {
    	try{
	    	// Any exception, such as a null sAppContext, is swallowed and leaves the instance
	    	// without registrations.
	    	SensorManager sm = (SensorManager) JallaTixAppInfo.sAppContext.getSystemService(Context.SENSOR_SERVICE);
	
	        //返回加速度传感器
	        Sensor sensorGra = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        //注册监听函数
	        boolean success = sm.registerListener(mSensorEventListener,
	                        sensorGra, SensorManager.SENSOR_DELAY_UI);
	        Sensor sensorMag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	        // success is true only when both registrations report success; otherwise the listener
	        // is removed from every sensor, so no partial registration remains.
	        success &= sm.registerListener(mSensorEventListener,
	                        sensorMag, SensorManager.SENSOR_DELAY_UI);
	        if (!success) {
	            sm.unregisterListener(mSensorEventListener);
	        }
    	}catch(Exception e){
    		
    	}
    }

    /**
     * Field initializers run before the constructor body, so the listener already exists when the
     * constructor registers it, even though it is declared below.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    mAccelerometerValues = event.values;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagneticFieldValues = event.values;
                    break;
            }

            // When no rotation matrix can be computed, the heading keeps its previous value.
            // Before a sensor reports, its array holds zeros.
            if(SensorManager.getRotationMatrix(mRotate, null, mAccelerometerValues, mMagneticFieldValues)){
                SensorManager.getOrientation(mRotate, mValues);

                // Azimuth in radians becomes degrees, and the cast truncates toward zero.
                // Negatives are shifted into 0–359, e.g. -1.5708 rad gives -90 and then 270.
                mDirection = (int) Math.toDegrees(mValues[0]);
                if (mDirection < 0) {
                    mDirection += 360;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        	
        }
    };

    /**********************************
     * 在虚拟机gc时调用unregisterListener关闭监听
     */
    @Override
    protected void finalize() throws Throwable {
    	try{
	        SensorManager sm = (SensorManager) JallaTixAppInfo.sAppContext.getSystemService(Context.SENSOR_SERVICE);
	        sm.unregisterListener(mSensorEventListener);
    	}catch(Exception e){
    		
    	}

        super.finalize();
    }

    /******************************
     * 暴露的方位角接口属性
     */
    public String getDirection(){
        // Returns "0" until the first successful computation.
        return String.valueOf(mDirection);
    }
}
