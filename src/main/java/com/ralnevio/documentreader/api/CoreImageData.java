/*
 * Carries one image and its attributes to and from an image result class in the core library,
 * which is loaded by name through reflection. Public non-final fields are copied by matching names
 * in either direction. @Keep keeps those field names intact so the lookups still match after code
 * shrinking.
 */
package com.ralnevio.documentreader.api;

import androidx.annotation.Keep;

import com.ralnevio.common.utils.RegulaLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class CoreImageData {
    @Keep public byte[] imgBytes;
    @Keep public int type;
    @Keep public int light;
    @Keep public int pageIndex;
    @Keep public int exposure;

    @Keep public int width;
    @Keep public int height;

    /**
     * Throws a NullPointerException with a message when the core class is absent. Returns null
     * when it cannot be instantiated. Fields without a counterpart are logged and skipped.
     */
    Object getImageResult() {
        Class coreClass = null;
        try {
            coreClass = Class.forName("com.ralnevio.core.ImageResult");
        } catch (ClassNotFoundException e) {
            throw new NullPointerException("Core API is absent. You should include Core API to your project.");
        }

        Object imageResult = null;
        try {
            imageResult = coreClass.newInstance();
        } catch (InstantiationException e) {
            RegulaLog.d(e);
        } catch (IllegalAccessException e) {
            RegulaLog.d(e);
        }

        if(imageResult != null) {
            // getFields lists public fields only; final ones are skipped because reflection cannot
            // set them.
            for (final Field field : this.getClass().getFields()) {
                if(Modifier.isFinal(field.getModifiers()))
                    continue;

                try {
                    coreClass.getField(field.getName()).set(imageResult, field.get(this));
                } catch (IllegalAccessException e) {
                    RegulaLog.d(e);
                } catch (NoSuchFieldException e) {
                    RegulaLog.d(e);
                }
            }
        }

        return imageResult;
    }

    void setImageResult(Object imageResult) {
        // Reverse direction: fields of the given object that have no match here are logged and
        // skipped; a null argument throws.
        for (final Field field : imageResult.getClass().getFields()) {
            if(Modifier.isFinal(field.getModifiers()))
                continue;

            try {
                this.getClass().getField(field.getName()).set(this, field.get(imageResult));
            } catch (IllegalAccessException e) {
                RegulaLog.d(e);
            } catch (NoSuchFieldException e) {
                RegulaLog.d(e);
            }
        }
    }

    /**
     * Returns null when the core class is absent, where getImageResult throws instead.
     */
    static Class getImageResultClass() {
        Class coreClass = null;
        try {
            coreClass = Class.forName("com.ralnevio.core.ImageResult");
        } catch (ClassNotFoundException e) {
            RegulaLog.d(e);
        }
        return coreClass;
    }
}
