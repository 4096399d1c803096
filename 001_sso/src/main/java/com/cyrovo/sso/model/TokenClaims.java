/*
 * A raw map of token claims, with a getter that returns T_USER_ID as a String, or null when
 * absent.
 */
package com.cyrovo.sso.model;

import java.util.HashMap;

public class TokenClaims extends HashMap {
    
    public final String getUserId() {
        
        if (this.get("T_USER_ID") == null)
            return null;
        
        return (String)this.get("T_USER_ID");
    }
}
