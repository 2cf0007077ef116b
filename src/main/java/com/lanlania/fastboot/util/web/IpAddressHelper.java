package com.lanlania.fastboot.util.web;

import javax.servlet.http.HttpServletRequest;

public final class IpAddressHelper {

    private IpAddressHelper() {
    }

    /**
     * The client's address: the first one of X-Forwarded-For where a proxy set it, else the remote address.
     */
    public static String getRemoteHost(HttpServletRequest request) {
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (forwardedFor != null && !forwardedFor.trim().isEmpty()) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
