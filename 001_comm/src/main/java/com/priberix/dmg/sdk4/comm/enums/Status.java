/*
 * Maps code 1 to ENABLED and 2 to DISABLED, each with a Chinese label.
 */
package com.priberix.dmg.sdk4.comm.enums;

public enum Status {

    ENABLED(1, "已启用"),
    DISABLED(2, "已禁用");

    private int code;
    private String msg;

    Status(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }


    /**
     * An instance method, so it is called on some existing constant; it returns the constant whose
     * int code matches and throws IllegalArgumentException for anything else, e.g. 3.
     */
    public Status getTypeByCode(int code) {
        Status retVal = null;
        for (Status status : Status.values()) {
            if (status.getCode() == code) {
                retVal = status;
            }
        }
        if (retVal == null) {
            throw new IllegalArgumentException("No Status related to code " + code);
        }
        return retVal;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

}
