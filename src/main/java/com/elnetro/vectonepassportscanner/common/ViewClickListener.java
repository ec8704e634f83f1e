/*
 * Lets a view pass a logout action to its implementer.
 */
package com.elnetro.vectonepassportscanner.common;

public interface ViewClickListener {
    void logout();
}
