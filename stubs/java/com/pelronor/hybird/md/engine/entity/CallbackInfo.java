/* Stand-in for the MD hybrid engine's type (the engine can't be had); not the real engine. */
package com.pelronor.hybird.md.engine.entity;

public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
