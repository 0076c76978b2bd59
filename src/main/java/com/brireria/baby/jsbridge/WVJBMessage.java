/*
 * Plain holder for one bridge message: its ids, handler name and payloads.
 */
package com.brireria.baby.jsbridge;

public class WVJBMessage {
    public String responseId;
    public String callbackId;
    public Object data;
    public String handlerName;
    public Object responseData;
}
