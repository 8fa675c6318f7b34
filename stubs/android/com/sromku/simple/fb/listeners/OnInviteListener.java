// Stand-in for Simple Facebook: invite dialog callbacks.
package com.sromku.simple.fb.listeners;

import java.util.List;

public interface OnInviteListener extends OnErrorListener {

    void onComplete(List<String> invitedFriends, String requestId);

    void onCancel();
}
