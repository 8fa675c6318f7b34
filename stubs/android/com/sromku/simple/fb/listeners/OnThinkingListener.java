// Stand-in for Simple Facebook: told when a request starts.
package com.sromku.simple.fb.listeners;

public interface OnThinkingListener extends OnErrorListener {

    void onThinking();
}
