package com.dordero.android.pojoClass;

/**
 * POJO for handling validate user request
 */
public class ValidateUserRequest {
    /**
     * This is the only value the request carries. It has a setter but no getter.
     */
    private String username;
    public void setUsername(String username) {
        this.username = username;
    }
}
