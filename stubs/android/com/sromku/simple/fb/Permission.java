// Stand-in for Simple Facebook: the Facebook permissions the app asks for.
package com.sromku.simple.fb;

public enum Permission {
    PUBLISH_ACTION("publish_actions", Type.PUBLISH),
    USER_FRIENDS("user_friends", Type.READ);

    public enum Type {
        READ,
        PUBLISH
    }

    private final String value;
    private final Type type;

    Permission(String value, Type type) {
        this.value = value;
        this.type = type;
    }
}
