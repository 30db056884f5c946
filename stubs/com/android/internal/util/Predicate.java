// Stand-in for a hidden interface of older Android, gone from SDK 35, that ACRA 4.9.2 calls.
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
