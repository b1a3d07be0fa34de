// Stand-in for a play-services internal helper that ll creates as a field.
package com.google.android.gms.internal;

public class ls {
}
