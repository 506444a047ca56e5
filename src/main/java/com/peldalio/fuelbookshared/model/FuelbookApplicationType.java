package com.peldalio.fuelbookshared.model;

/**
 * Which app a request comes from: the fuel app, the white-label quick app or the manager app. The
 * header value is sent as "tmappid".
 */
public enum FuelbookApplicationType {
    NORMAL("normal"),
    QUICK("quick"),
    MANAGER("manager");

    private final String _headerValue;

    FuelbookApplicationType(String headerValue) {
        _headerValue = headerValue;
    }

    public String getHeaderValue() {
        return _headerValue;
    }
}
