// Stand-in for a play-services internal marker annotation put on ll.
package com.google.android.gms.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface bit {
}
