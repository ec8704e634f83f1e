/*
 * Forwards document-processing, RFID, data-sender and PKD certificate calls to the core's
 * NativeWrapper through reflection. The constructor runs the core's static
 * initNativeWrapper(Context) and copies its rootFilePath. Each later call fetches the live
 * instance through the static getNativeWrapper(), finds the target method by name and exact
 * parameter types with getExecutionCallbackMethod, and invokes it through executeCallback.
 * Arguments whose types belong to the core, such as image results and certificates, are first
 * converted into arrays of the core's own classes so the looked-up signature matches.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Talks to the core library only through reflection, so this class compiles without it. Every call
 * resolves com.ralnevio.core.NativeWrapper by name at run time, and a missing or mismatched core
 * shows up as a NullPointerException with a message.
 */
class CoreWrapper {

    @Keep
    public interface DataTransceiver {
        RequestResponseData send(RequestResponseData data);
    }

    /**
     * Untyped counterpart handed to the core, which sees only Object, so SetSender looks the core
     * method up with an Object parameter.
     */
    @Keep
    interface DataTransceiverWrapper {
        @SuppressWarnings("UnusedDeclaration")
        Object send(Object data_wrapper);
    }

    /**
     * Copied from the core's public rootFilePath field during construction; on a fresh instance it
     * is always null when the constructor checks it, so the read always happens.
     */
    String rootFilePath;

    CoreWrapper(Context context) {
        Class<?> nativeWrapperClass = null;
        boolean initializeCore = true;
        try {
            nativeWrapperClass = Class.forName("com.ralnevio.core.NativeWrapper");
        } catch (ClassNotFoundException e1) {
            throw new NullPointerException(
                    "Core API is absent. You should include Core API to your project.");
        }
        Object nativeWrapper = null;

        try {
            // A static method, so invoke gets a null receiver.
            Method m = nativeWrapperClass.getMethod("initNativeWrapper",
                    new Class[]{Context.class});
            nativeWrapper = m.invoke(null, new Object[]{context});
            // This NullPointerException is not among the catches below, so it escapes with its own
            // message rather than the version-mismatch one.
            if (nativeWrapper == null) {
                throw new NullPointerException("Core was not initialized.");
            }
            if (rootFilePath == null) {
                Field f = nativeWrapperClass.getField("rootFilePath");
                rootFilePath = (String) f.get(nativeWrapper);
            }
        } catch (IllegalArgumentException e) {
            initializeCore = false;
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            initializeCore = false;
            RegulaLog.d(e);
        } catch (InvocationTargetException e) {
            initializeCore = false;
            RegulaLog.d(e);
        } catch (SecurityException e) {
            initializeCore = false;
            RegulaLog.d(e);
        } catch (NoSuchMethodException e) {
            initializeCore = false;
            RegulaLog.d(e);
        } catch (NoSuchFieldException e) {
            initializeCore = false;
            RegulaLog.d(e);
        }
        if (!initializeCore) {
            throw new NullPointerException("API and Core versions are not compatible");
        }
    }

    /**
     * Fetches the core instance on each call instead of caching it. Success returns at once; any
     * reflection failure is logged and falls through to the version-mismatch NullPointerException.
     */
    private Object getNativeWrapper() {
        Class<?> nativeWrapperClass = null;
        try {
            nativeWrapperClass = Class.forName("com.ralnevio.core.NativeWrapper");
        } catch (ClassNotFoundException e1) {
            throw new NullPointerException(
                    "Core API is absent. You should include Core API to your project.");
        }

        try {
            Method m = nativeWrapperClass.getMethod("getNativeWrapper");
            return m.invoke(null);
        } catch (IllegalArgumentException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        } catch (SecurityException e) {
            RegulaLog.d(e);
        } catch (NoSuchMethodException e) {
            RegulaLog.d(e);
        }
        throw new NullPointerException("API and Core versions are not compatible");
    }

    /**
     * Swallows every failure and only logs it, so callers never see an error from toggling logs.
     */
    public void setEnableLogs(boolean enable) {
        try {
            Method m = Class.forName(getNativeWrapper().getClass().getName())
                    .getDeclaredMethod("setEnableLogs", boolean.class);
            executeCallback(getNativeWrapper(), m,
                    enable);
        } catch (ClassNotFoundException e) {
            RegulaLog.d(e);
        } catch (NoSuchMethodException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        } catch (InvocationTargetException e) {
            RegulaLog.d(e);
        }
    }

    /**
     * The int command is boxed into the Object array and unboxed by Method.invoke. Lookup needs
     * the exact signature (Context, int, byte[], String), and the core's return value is cast
     * straight to String.
     */
    String Process(Context context, int command, byte[] buffer, String opts)
            throws InvocationTargetException, IllegalAccessException {
        Object[] args = new Object[]{context, command, buffer, opts};
        Method method = getExecutionCallbackMethod(getNativeWrapper(), "Process", Context.class, int.class, byte[].class, String.class);
        return (String) executeCallback(getNativeWrapper(), method, args);
    }

    String Process(int command, byte[] buffer, String opts)
            throws InvocationTargetException, IllegalAccessException {
        // Passes a null Context so the same four-argument core overload is used.
        return Process(null, command, buffer, opts);
    }

    String Process(int command, @NonNull CoreImageData[] imageData, String opts, byte[] fileData)
            throws InvocationTargetException, IllegalAccessException {

        // The array's runtime component type is the core's image-result class, so
        // typedImageData.getClass() matches the core's parameter type exactly. For three images
        // this is a length-3 array of that class; an empty input still sends a zero-length array.
        Object[] typedImageData = (Object[]) Array.newInstance(
                CoreImageData.getImageResultClass(), imageData.length);

        for (int i = 0; i < imageData.length; i++) {
            Array.set(typedImageData, i, imageData[i].getImageResult());
        }

        // The Context slot is null here, and the file bytes go in the fifth position.
        Object[] args = new Object[]{null, command, typedImageData, opts, fileData};
        Method method = getExecutionCallbackMethod(getNativeWrapper(), "Process", Context.class, int.class, typedImageData.getClass(), String.class, byte[].class);
        return (String) executeCallback(getNativeWrapper(), method, args);
    }

    CoreImageData[] GetRichDocumentImages()
            throws InvocationTargetException, IllegalAccessException {
        // The (Context) null cast makes varargs build a one-element array holding null; a bare
        // null would be taken as the whole argument array and the call would have no arguments.
        Object[] typedImageData = (Object[]) executeCallback(getNativeWrapper(),
                this.getExecutionCallbackMethod(getNativeWrapper(), "GetRichDocumentImages", Context.class),
                (Context) null);

        // A null from the core is returned as null; otherwise each raw core result is wrapped in a
        // new CoreImageData, keeping its order.
        if (typedImageData != null) {
            CoreImageData[] imageData = (CoreImageData[]) Array.newInstance(CoreImageData.class, typedImageData.length);
            for (int i = 0; i < typedImageData.length; i++) {
                CoreImageData imageUnit = new CoreImageData();
                imageUnit.setImageResult(typedImageData[i]);
                Array.set(imageData, i, imageUnit);
            }
            return imageData;
        }

        return null;
    }

    String ReadRFID(String opts)
            throws InvocationTargetException, IllegalAccessException {
        Object[] args = new Object[]{opts};
        Method method = getExecutionCallbackMethod(getNativeWrapper(), "ReadRFID", String.class);
        return (String) executeCallback(getNativeWrapper(), method, args);
    }

    /**
     * The adapter wraps each raw core object in a RequestResponseData, passes it to the caller's
     * sender, and unwraps the reply for the core. The sender is captured, so every later send from
     * the core reaches it.
     */
    void SetSender(DataTransceiver sender) throws InvocationTargetException, IllegalAccessException {
        DataTransceiverWrapper wrapper = new DataTransceiverWrapper()
        {
            public Object send(Object data_wrapper) {
                RequestResponseData data = new RequestResponseData();
                data.setRequestResponse(data_wrapper);
                data = sender.send(data);
                return data.getRequestResponse();
            }

        };
        Object[] args = new Object[]{wrapper};
        Method method = getExecutionCallbackMethod(getNativeWrapper(), "SetSender", Object.class);
        executeCallback(getNativeWrapper(), method, args);
    }

    /**
     * Builds an array of the core's certificate class, one converted element per list entry; an
     * empty list still sends a zero-length array.
     */
    void AddPKDCertificates(@NonNull List<PKDCertificate> certificates) throws InvocationTargetException, IllegalAccessException {
        Object[] coreCertificates = (Object[]) Array.newInstance(getCorePKDCertificateClass(), certificates.size());
        for (int i = 0; i < certificates.size(); i++) {
            Array.set(coreCertificates, i, convertPKDCertificateToCoreObject(certificates.get(i)));
        }

        // The array is wrapped in its own Object[1]. Passed directly, the Object[] would be spread
        // as the varargs themselves, and each certificate would become a separate argument.
        Object[] args = new Object[1];
        args[0] = coreCertificates;

        Method method = getExecutionCallbackMethod(getNativeWrapper(), "AddPKDCertificates", coreCertificates.getClass());
        executeCallback(getNativeWrapper(), method, args);
    }

    void ClearPKDCertificates() throws InvocationTargetException, IllegalAccessException {
        Method method = getExecutionCallbackMethod(getNativeWrapper(), "ClearPKDCertificates");
        executeCallback(getNativeWrapper(), method);
    }

    /**
     * getDeclaredMethod looks only at the runtime class itself, not its superclasses, and needs
     * exact parameter types. Lookup failures become NullPointerExceptions whose messages name the
     * class or method.
     */
    private Method getExecutionCallbackMethod(Object obj, String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> objectClass = Class.forName(obj.getClass().getName());
            return objectClass.getDeclaredMethod(methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
            throw new NullPointerException("Make sure that class '" +
                    obj.getClass().getName() + "' is exist");
        } catch (NoSuchMethodException e) {
            throw new NullPointerException("Make sure that called method '" +
                    methodName + "' is implemented");
        }
    }

    /**
     * Method.invoke returns null for void core methods. Both checked exceptions are logged and
     * then rethrown unchanged to the caller.
     */
    private Object executeCallback(Object obj, Method m, Object... args) throws IllegalAccessException, InvocationTargetException {
        Object output = null;
        try {
            output = m.invoke(obj, args);
            return output;
        } catch (IllegalAccessException e) {
            RegulaLog.e("callback method has not been called: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e1) {
            RegulaLog.e("callback method has not been called: " + e1.getMessage());
            throw e1;
        }
    }

    /**
     * Returns null, after logging, when the core certificate class can't be loaded.
     */
    static Class getCorePKDCertificateClass() {
        Class<?> pkdCertificateClass = null;
        try {
            pkdCertificateClass = Class.forName("com.ralnevio.core.PKDCertificate");
        } catch (ClassNotFoundException e1) {
            RegulaLog.d(e1);
        }

        return pkdCertificateClass;
    }

    /**
     * Creates the core certificate through its no-argument constructor, then copies each public
     * non-final field of the API object, inherited ones included, into the core field of the same
     * name. Values are assigned as they are, so matching fields need compatible types. Fields the
     * core lacks are logged and skipped, and a failed instantiation returns null.
     */
    static Object convertPKDCertificateToCoreObject(PKDCertificate certificate) {
        Object coreCertificate = null;
        try {
            coreCertificate = getCorePKDCertificateClass().newInstance();
        } catch (InstantiationException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }

        if (coreCertificate != null) {
            Field[] fields = certificate.getClass().getFields();
            for (Field field : fields) {
                if (!Modifier.isFinal(field.getModifiers())) {
                    try {
                        getCorePKDCertificateClass().getField(field.getName()).set(coreCertificate, field.get(certificate));
                    } catch (IllegalAccessException e) {
                        RegulaLog.d(e);
                    } catch (NoSuchFieldException e) {
                        RegulaLog.d(e);
                    }
                }
            }
        }

        return coreCertificate;
    }
}
