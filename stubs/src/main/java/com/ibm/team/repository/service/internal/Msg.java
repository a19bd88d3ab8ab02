// Stand-in for the host platform: builds debug log messages from a text and a value.
package com.ibm.team.repository.service.internal;

public final class Msg {

    private Msg() {
    }

    public static String create(String text, Object value) {
        return text + value;
    }
}
