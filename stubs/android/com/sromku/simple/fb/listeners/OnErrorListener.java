// Stand-in for Simple Facebook: error callbacks shared by the listeners.
package com.sromku.simple.fb.listeners;

public interface OnErrorListener {

    void onException(Throwable throwable);

    void onFail(String reason);
}
