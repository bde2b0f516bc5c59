/*
 * Gives plugin code access to Unity's player class through reflection, so it needs no compile-time
 * dependency on it. The class, its static currentActivity field and its static UnitySendMessage
 * method are looked up once, when this class loads. context() and activity() both read that field,
 * and unitySendMessage invokes the method.
 */
package com.calrilin.unity3d;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityInterfaceGooglePlay {
	private static final String TAG = "MFGooglePlayBillingV3";
	
	private static final Class<?> mUnityPlayerClass;
	private static final Field mCurrentActivityField;
	private static final Method mUnitySendMessageMethod;
	
	static {
		// Any lookup failure is rethrown unchecked, so the first use of this class fails with
		// ExceptionInInitializerError instead of later calls failing one by one.
		try {
			mUnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			mCurrentActivityField = mUnityPlayerClass.getField("currentActivity");
			mUnitySendMessageMethod = mUnityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Context context() {
		try {
			// The field is static, so the object argument is ignored; the value is cast to
			// Context.
			return  (Context) mCurrentActivityField.get(mUnityPlayerClass);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Activity activity() {
		try {
			return (Activity) mCurrentActivityField.get(mUnityPlayerClass);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns false only when UnitySendMessage itself throws; other reflection errors are rethrown
	 * unchecked.
	 */
	public static boolean unitySendMessage(String gameObject, String methodName, String messageParam) {
		boolean success = true;
		try {
			mUnitySendMessageMethod.invoke(mUnityPlayerClass, gameObject, methodName, messageParam);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			String message = "UnityPlayer.UnitySendMessage to " + gameObject + "." + methodName
					+ " failed";
			if (e.getCause() instanceof UnsatisfiedLinkError) {
				message += " due to UnitySendMessage method not loaded";
			}
			Log.e(TAG, message, e);
			success = false;
		}
		return success;
	}
}
