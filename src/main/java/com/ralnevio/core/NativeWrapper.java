/*
 * Bridges Java to the native "AndroidSdk" library through a lazily created singleton.
 * initNativeWrapper loads the library and prepares a "Regula" folder under the app's external
 * files directory. It copies db.dat and resource.dat from assets on the first run, after an app
 * version increase, or when a file is missing. If any of that throws, no instance is kept and a
 * later call may retry. Public wrappers forward to the native methods, most of them turning native
 * failures into a logged null. Native code calls back into Java through
 * RequestResponseTransceiver, which invokes a send(Object) method on the object given to SetSender
 * by reflection.
 */
package com.ralnevio.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;

import com.ralnevio.core.utils.RegulaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper to provide native functionality
 */
@Keep
public class NativeWrapper {

    public static final String RESOURCES_FOLDER_NAME = "Regula";

    /**
     * Stays null until init succeeds, and getNativeWrapper returns it without checking, so callers
     * must initialize first.
     */
    private static NativeWrapper instance = null;

    private String dbDat = "db.dat";
    private String resourceDat = "resource.dat";

    private final static String DEBUG = "NativeWrapper";

    private static native String process(Context context, int command, byte[] buffer, String name);

    private static native String processImgContainer(Context context, int command, ImageResult[] array, String str, byte[] buffer);

    private static native Bitmap getImageResults(Context context);

    private static native  Bitmap[] getDocumentImages(Context context);

    private static native ImageResult[] getRichDocumentImages(Context context);

    private native String readRfid(String json);

    private native void setSender(RequestResponseTransceiver sender);

    private native void clearPKDCertificates();

    private native void addPKDCertificates(PKDCertificate[] certificates);

    public static NativeWrapper getNativeWrapper() {
        return instance;
    }

    public static NativeWrapper initNativeWrapper(Context context) {
        // A null context or an existing instance skips creation, so repeated calls return the same
        // object.
        if (instance == null && context != null) {
            instance = new NativeWrapper();
            // A failed init discards the instance, so a later call with a context starts over.
            if (!instance.init(context))
                instance = null;
        }
        return instance;
    }

    public String rootFilePath;

    private boolean init(Context context) {
        try {
            // Loading sits inside the Throwable catch because a missing library raises
            // UnsatisfiedLinkError, which is an Error rather than an Exception.
            System.loadLibrary("AndroidSdk");
            RegulaLog.d(DEBUG,"AndroidSdk loaded");
            File resourceFolder = new File(context.getExternalFilesDir(null), RESOURCES_FOLDER_NAME);
            rootFilePath = resourceFolder.getPath();
            File dbFile = new File(rootFilePath + "/" + dbDat);
            File faceSdkFile = new File(rootFilePath + "/" + resourceDat);

            // isNeedToRewriteDB is evaluated first on every init, so the stored version code is
            // updated even when db.dat is missing.
            if (isNeedToRewriteDB(context) || !dbFile.exists()) {
                loadExternalResources(context, resourceFolder, rootFilePath);
            } else if (!faceSdkFile.exists()) {
                RegulaLog.d(DEBUG, "Copying resource.dat file");
                copyFileAsset(context, RESOURCES_FOLDER_NAME + "/" + resourceDat);
            }
            RegulaLog.d(DEBUG,"Native wrapper created v.5.2.3424");
        } catch (Throwable e) {
            RegulaLog.d(DEBUG,"NativeWrapper creating failed!");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null when the native call throws anything, Errors included, and logs the command
     * that failed.
     */
    public String Process(Context context, int command, byte[] buffer, String name) {
        String result = null;
        try {
            result = process(context, command, buffer, name);
        } catch (Throwable e) {
            RegulaLog.d(DEBUG,"Failed on command:" + command);
            e.printStackTrace();
            return result;
        }
        return result;
    }

    public String Process(Context context, int command, ImageResult[] array, String json, byte[] imgData) {
        String result = null;
        try {
            result = processImgContainer(context, command, array, json, imgData);
        } catch (Throwable e) {
            RegulaLog.d(DEBUG,"Failed on command:" + command);
            e.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * Only Exceptions are caught here; Errors from native code propagate to the caller.
     */
    public Bitmap GetImageResults(Context context) {
        try {
            return getImageResults(context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap[] GetDocumentImages(Context context) {
        try {
            return getDocumentImages(context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns document images as ImageResult[]
     */
    public ImageResult[] GetRichDocumentImages(Context context) {
        // Follows the same null-on-Exception rule as the other image getters.
        ImageResult[] ir = null;
        try {
            ir = getRichDocumentImages(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ir;
    }

    /**
     * Connect with RFID chip if possible
     */
    public String ReadRFID(String json) {
        // Unlike Process, this wrapper does not catch exceptions.
        return readRfid(json);
    }

    public void SetSender(Object sender) {
        // Accepts any object. The send method is looked up on each call, so an object without
        // send(Object) fails only when native code first sends, not here.
        setSender(new RequestResponseTransceiver(sender));
    }

    /**
     * Imports PKD certificates
     */
    public void AddPKDCertificates(PKDCertificate[] certificates) {
        addPKDCertificates(certificates);
    }

    /**
     * Removes imported PKD certificates
     */
    public void ClearPKDCertificates() {
        clearPKDCertificates();
    }

    /**
     * Deletes the "update" subfolder's direct children and then the folder, plus any old db.dat
     * and resource.dat, before copying fresh ones from assets. Other files in the folder remain.
     */
    private void loadExternalResources(Context context, File resourceFolder, String path) {
        if (path == null) {
            return;
        }
        if (resourceFolder.exists()) {
            RegulaLog.d(DEBUG, "Folder already exists");
            File[] files = resourceFolder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (file.getName().equals("update")) {
                            for (File f : file.listFiles()) {
                                f.delete();
                            }
                            file.delete();
                        }
                    } else if (file.getName().equals(dbDat) || file.getName().equals(resourceDat)) {
                        RegulaLog.d(DEBUG, "Deleting old support files");
                        file.delete();
                    }
                }
            }
        } else {
            RegulaLog.d(DEBUG, "Creating resources folder");
            // The folder must exist before copying, because copyFileAsset opens files inside it
            // without creating it.
            resourceFolder.mkdirs();
        }
        RegulaLog.d(DEBUG, "Copying db.dat file");
        copyFileAsset(context, RESOURCES_FOLDER_NAME + "/" + dbDat);
        RegulaLog.d(DEBUG, "Copying resource.dat file");
        copyFileAsset(context, RESOURCES_FOLDER_NAME + "/" + resourceDat);
        RegulaLog.d(DEBUG, "Support files copied to: " + path);
    }

    private boolean isNeedToRewriteDB(Context context) {
        // Stays 0 if the package lookup fails, in which case no rewrite is reported.
        int versioncode = 0;
        try {
            versioncode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int currentCode = PreferenceManager.getDefaultSharedPreferences(context).getInt("version_code", 0);
        // The current code is saved before returning, so true comes only on the first call after
        // an increase. For example, stored 5 and installed 6 gives true and stores 6; the next
        // call compares 6 > 6 and gives false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("version_code", versioncode).apply();
        return versioncode > currentCode;
    }

    /**
     * Recursively copies an asset folder. A path with entries is created as a directory and each
     * child is copied. A path that lists nothing is treated as a file through the IOException
     * branch.
     */
    private void copyAsset(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets == null || assets.length == 0) {
                throw new IOException();
            } else {
                File f = new File(context.getExternalFilesDir(null), path);
                f.mkdirs();
                for (String asset : assets) {
                    copyAsset(context, path + "/" + asset);
                }
            }
        } catch (IOException e) {
            copyFileAsset(context, path);
        }
    }

    private void copyFileAsset(Context context, String path) {
        File file = new File(context.getExternalFilesDir(null), path);
        // Overwrites any existing file. The target folder must already exist. Both streams are
        // closed whether or not the copy succeeds.
        try (InputStream in = context.getAssets().open(path);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            // Reads 1 KB chunks until read returns -1 at the end of the stream.
            int len = in.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
        } catch (IOException e) {
            // A failed copy is only printed, and init still succeeds, possibly with a partial or
            // absent file.
            e.printStackTrace();
        }
    }

    @Keep
    private class RequestResponseTransceiver {
        Object callback;

        RequestResponseTransceiver(Object callback) {
            this.callback = callback;
        }

        RequestResponse send(RequestResponse request) {
            // The result is cast to RequestResponse, so a callback returning another type throws
            // ClassCastException, while a callback that throws yields null.
            return (RequestResponse) executeCallback(callback, getExecutionCallbackMethod(callback, "send", Object.class),
                    request);
        }
    }

    private Method getExecutionCallbackMethod(Object obj, String methodName, Class<?>... parameterTypes) {
        try {
            // getDeclaredMethod sees only methods declared directly on the object's own class, so
            // a send inherited from a superclass is not found.
            Class<?> cls = Class.forName(obj.getClass().getName());
            // get the specified method with a unique method name and parameter list
            Method method = cls.getDeclaredMethod(methodName, parameterTypes);
            // the sender's class is package-private elsewhere: its public send() needs this
            method.setAccessible(true);
            return method;
        } catch (ClassNotFoundException e) {
            // Lookup failures are rethrown as NullPointerException with a descriptive message.
            throw new NullPointerException("Make sure that class '" + obj.getClass().getName() + "' is exist");
        } catch (NoSuchMethodException e) {
            throw new NullPointerException("Make sure that called method '" + methodName + "' is implemented");
        }
    }

    private Object executeCallback(Object callbackObject, Method executionMethod, Object... params) {
        Object res = null;
        try {
            // An exception thrown inside the callback arrives wrapped in
            // InvocationTargetException; it is logged and null is returned.
            res = executionMethod.invoke(callbackObject, params);
        } catch (IllegalAccessException e) {
            RegulaLog.d(DEBUG, "callback method has not been called: " + e.getMessage());
        } catch (InvocationTargetException e) {
            RegulaLog.d(DEBUG, "callback method has not been called: "+ e.getMessage());
        }
        return res;
    }

    public  void setEnableLogs(boolean isEnableLog){
        // The flag is static, so it switches logging for every user of RegulaLog in the process.
        RegulaLog.isEnableLog = isEnableLog;
    }
}
