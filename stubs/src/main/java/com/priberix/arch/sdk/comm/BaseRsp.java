package com.priberix.arch.sdk.comm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/** Stand-in for the arch SDK's BaseRsp (code, data, encrypt): only the members the DMG SDK calls. */
public class BaseRsp<T> {

    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    private int code;
    private T data;
    private boolean encrypt;

    public BaseRsp() {
    }

    public BaseRsp(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
    public boolean isEncrypt() { return encrypt; }
    public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }

    @JSONField(serialize = false)
    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public static <T> BaseRsp<T> success(T data) {
        return new BaseRsp<>(SUCCESS, data);
    }

    public static BaseRsp<String> fail(String msg) {
        return new BaseRsp<>(FAIL, msg);
    }

    public static BaseRsp<String> exception(Throwable t) {
        return new BaseRsp<>(FAIL, String.valueOf(t));
    }

    /** Parses {code, data, encrypt}; data is kept as text (JSON text when it is an object or array). */
    public static BaseRsp<String> fromJson(String json) {
        JSONObject obj;
        try {
            obj = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return fail("not a BaseRsp JSON: " + json);
        }
        if (obj == null) {
            return fail("empty response");
        }
        BaseRsp<String> rsp = new BaseRsp<>();
        rsp.setCode(obj.getIntValue("code"));
        rsp.setEncrypt(obj.getBooleanValue("encrypt"));
        Object d = obj.get("data");
        if (d == null || d instanceof String) {
            rsp.setData((String) d);
        } else {
            rsp.setData(JSON.toJSONString(d));
        }
        return rsp;
    }

    @Override
    public String toString() {
        return "BaseRsp{code=" + code + ", encrypt=" + encrypt + ", data=" + data + "}";
    }
}
