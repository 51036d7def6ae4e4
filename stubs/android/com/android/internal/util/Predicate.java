// Stand-in for com.android.internal.util.Predicate, which older Android frameworks held and
// Android 15's framework jar no longer does; ACRA 4.9.2 filters the lines it reads with it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
