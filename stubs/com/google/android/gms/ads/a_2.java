// Stand-in for the ad service's ad listener: a(int) failed to load, c() closed; both do nothing here.
package com.google.android.gms.ads;

public class a_2 {

    public void a(int errorCode) {
    }

    public void c() {
    }
}
