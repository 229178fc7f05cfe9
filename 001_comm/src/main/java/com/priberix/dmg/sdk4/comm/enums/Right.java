/*
 * Maps numeric access codes 1 to 4 to write, read, both and none, each with a Chinese label.
 */
package com.priberix.dmg.sdk4.comm.enums;

public enum Right {

    WRITE(1, "写"),
    READ(2, "读"),
    BOTH(3, "读写"),
    NONE(4, "无");

    private Integer code;
    private String msg;

    private Right(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Scans every constant comparing boxed codes with equals, so a null code never matches and
     * throws IllegalArgumentException, as does 5.
     */
    public static Right getTypeByCode(Integer code) {
        Right retVal = null;
        for (Right right : Right.values()) {
            if (right.getCode().equals(code)) {
                retVal = right;
            }
        }
        if (retVal == null) {
            throw new IllegalArgumentException("No Right related to code " + code);
        }
        return retVal;
    }
    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Unlike getTypeByCode, any value other than 1 to 3, such as 0, 4 or 99, falls back to NONE
     * instead of throwing.
     */
    public static Right convert(int right){
        switch (right){
            case 1:
                return Right.WRITE;
            case 2:
                return Right.READ;
            case 3:
                return Right.BOTH;
            default:
                return Right.NONE;
        }
    }
}
