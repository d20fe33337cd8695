package com.torrelia.miaoji.http.model;

/**
 * The server's envelope: {"code":200,"msg":"ok","data":...}; code 200 means success.
 */
public class HttpData<T> {

    private int code;
    private String msg;
    private T data;

    public T getData() {
        return data;
    }
}
