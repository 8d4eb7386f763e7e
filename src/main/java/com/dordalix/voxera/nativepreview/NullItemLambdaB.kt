/*
 * Same as NullItemLambda: it accepts any value and returns null regardless.
 */
package com.dordalix.voxera.nativepreview

private object NullItemLambdaB : (Any?) -> Nothing? {
        override fun invoke(value: Any?): Nothing? = null
    }
