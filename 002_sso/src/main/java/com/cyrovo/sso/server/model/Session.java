/*
 * Holds a Gson-parsed JSON object as a map and reads its T_USER_ID entry.
 */
package com.cyrovo.sso.server.model;

import java.util.HashMap;

public class Session extends HashMap {

    public final String getUserId() {
        if (this.get("T_USER_ID") == null) return null;
        return (String) this.get("T_USER_ID");
    }
}
