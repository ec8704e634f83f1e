/*
 * Declares an empty interface with no constants and no methods.
 */
package com.elnetro.vectonepassportscanner.common;

public interface Api_Constant {
}
