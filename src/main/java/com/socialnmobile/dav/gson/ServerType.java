/*
 * Wraps one of the TYPE_ codes; ServerTypeHandler returns it, while the client methods pass the
 * bare int.
 */
package com.socialnmobile.dav.gson;

public class ServerType {

    public static final int TYPE_COMMON = 0;
    public static final int TYPE_NEXTCLOUD = 1;
    public static final int TYPE_OWNCLOUD = 2;
    public static final int TYPE_NGINX = 3;
    public static final int TYPE_YANDEX = 4;

    /**
     * Public and mutable, so whoever holds the object can change the code.
     */
    public int serverType;

    public ServerType(int serverType) {
        this.serverType = serverType;
    }
}
