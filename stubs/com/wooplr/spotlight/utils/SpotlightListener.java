// Stand-in for the spotlight library's listener: told which hint the user clicked.
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String usageId);
}
