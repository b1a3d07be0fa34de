// Stand-in for a play-services internal interface that ll implements.
package com.google.android.gms.internal;

public interface md {
    void e();
}
