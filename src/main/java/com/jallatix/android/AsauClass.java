/*
 * Keeps one shared AsauClass that holds the application context and hands out DexClass wrappers.
 * Each wrapper loads a class by name through the loader that loaded AsauClass itself. A DexClass
 * remembers the loaded class and one target instance, set by newInstance or setInstance. Every
 * field read and method call is made against that instance. getNewInstance replaces the shared
 * object, while getInstance keeps the first one.
 */
package com.jallatix.android;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class AsauClass {
	
	/**
	 * 内部函数帮助类，不建议在广告API中使用
	 * 
	 */
	
	private static AsauClass instance;

	/**
	 * Creates the shared object on first use; later calls ignore their context argument.
	 */
	public static synchronized AsauClass getInstance(Context context) {
		if (instance == null)
			instance = new AsauClass(context);
		return instance;
	}

	public static synchronized AsauClass getNewInstance(Context context) {
		instance = new AsauClass(context);
		return instance;
	}

	private DexClassLoader mDexClassLoader;
	private static Context mContext = null;

	private AsauClass(Context context) {
		// Keeping the application context rather than the passed one stops this static field from
		// holding on to an Activity.
		mContext = context.getApplicationContext();
	}

	public DexClass getCoreClass(String coreName) throws Exception {
		// The DexClass constructor loads the class eagerly, so an unknown name throws
		// ClassNotFoundException right here.
		return new DexClass(coreName, this.getClass().getClassLoader());
	}

	/**
	 * 
	 * 内部类，不建议在广告API中随意使用
	 */
	public class DexClass {
		private String mName = null;
		private Class<?> mClazz = null;
		private Object mInstance = null;
		private ClassLoader mClassLoader = null;

		public DexClass(String name, ClassLoader classLoader) throws ClassNotFoundException {
			mName = name;
			mClassLoader = classLoader;
			getDexClass();
		}

		public Class<?> getDexClass() throws ClassNotFoundException {
			if (mClazz == null)
				mClazz = mClassLoader.loadClass(mName);
			return mClazz;
		}

		public void setInstance(Object instance) {
			mInstance = instance;
		}

		public boolean hasInstance() {
			if (mInstance != null)
				return true;
			return false;
		}

		/**
		 * Matches the constructor exactly by parameterTypes, including a non-public one. If the
		 * constructor itself throws, the exception is printed and the previous mInstance is
		 * returned, which is null on the first call.
		 */
		public Object newInstance(Class<?>[] parameterTypes, Object[] parameters) throws IllegalAccessException,
				InstantiationException, NoSuchMethodException, ClassNotFoundException {
			try {
				Class<?> clazz = getDexClass();
				Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
				constructor.setAccessible(true);
				mInstance = constructor.newInstance(parameters);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return mInstance;
		}

		public boolean hasField(String fieldName) {
			try {
				getDexClass().getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				return false;
			} catch (SecurityException e) {
				return false;
			} catch (ClassNotFoundException e) {
				return false;
			}
			return true;
		}

		public boolean hasMethod(String methodName, Class<?>[] parameterTypes) {
			Method method = null;
			try {
				method = getDexClass().getDeclaredMethod(methodName, parameterTypes);
			} catch (ClassNotFoundException e) {

			} catch (SecurityException e) {

			} catch (NoSuchMethodException e) {

			}
			if (method != null)
				return true;
			return false;
		}

		public Object getDeclaredFieldValue(String fieldName) throws ClassNotFoundException,
				NoSuchFieldException, IllegalAccessException {
			// Reads the field from mInstance. For a static field the instance argument is ignored,
			// so this also works before an instance exists.
			return getDexClass().getDeclaredField(fieldName).get(mInstance);
		}

		public int getStaticFieldValueInt(String fieldName) throws ClassNotFoundException,
				NoSuchFieldException, IllegalAccessException {
			// Passing null as the target means only static int fields can be read here.
			return getDexClass().getDeclaredField(fieldName).getInt(null);
		}

		public int getFieldValueInt(String fieldName) throws ClassNotFoundException,
				NoSuchFieldException, IllegalAccessException {
			if (mInstance == null) {
				throw new IllegalAccessException("No [" + mName + "] instance for field ["
						+ fieldName + "].");
			}
			return getDexClass().getDeclaredField(fieldName).getInt(mInstance);
		}


		/**
		 * Searches the loaded class first and then each superclass in turn, so an inherited
		 * private method is found too and the first match wins. If nothing matches, it throws
		 * NoSuchMethodError instead of returning null.
		 */
		public Method getDeclaredMethod(String methodName, Class<?>... parameterTypes) throws NoSuchMethodError {
			Class<?> clazz = mClazz;
			while (clazz != null) {
				try {
					return clazz.getDeclaredMethod(methodName, parameterTypes);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
				}
				clazz = clazz.getSuperclass();
			}
			throw new NoSuchMethodError(mClazz.getName() + "No Such " + methodName + " Method");
		}


		public Object invoke(Method method, Object... parameters) throws IllegalAccessException, InvocationTargetException {
			if(method == null){
				return null;
			}
			method.setAccessible(true);
			// With no instance yet, only a static method can run; an instance method called on
			// null throws NullPointerException.
			return method.invoke(mInstance, parameters);
		}

		public Object invoke(String methodName, Class<?>[] parameterTypes, Object... parameters) throws IllegalAccessException,
				InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
			//获取到本类及父类中的方法，包括私有方法
			Method method = getDeclaredMethod(methodName, parameterTypes);
			if(method == null){
				return null;
			}
			return invoke(method, parameters);
		}
	}
}
