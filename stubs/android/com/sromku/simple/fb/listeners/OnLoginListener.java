// Stand-in for Simple Facebook: login callbacks.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener extends OnThinkingListener {

    void onLogin();

    void onNotAcceptingPermissions(Permission.Type type);
}
