// Stand-in for a play-services internal listener type that ll's a(lk) accepts.
package com.google.android.gms.internal;

public interface lk {
}
