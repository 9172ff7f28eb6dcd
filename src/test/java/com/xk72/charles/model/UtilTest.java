/*
 * Checks that URL normalization writes in the default port for http, https, ws and wss when none
 * is given, and keeps an explicit port as it is. A recorded transaction's URL gets the same port
 * treatment through urlOf, while its toString keeps the URL without the port.
 */
package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void urlsGetTheProtocolDefaultPort() throws Exception {
        assertEquals("http://127.0.0.1:80/a/b?c=d", Util.normalize("http://127.0.0.1/a/b?c=d"));
        assertEquals("https://localhost:443/", Util.normalize("https://localhost"));
        assertEquals("ws://localhost:8080/x", Util.normalize("ws://localhost:8080/x"));
        assertEquals("wss://localhost:443/", Util.normalize("wss://localhost"));
        assertEquals("http://localhost:80/p", Util.withDefaultPort(new URL("http://localhost/p")).toString());
        assertEquals("https://localhost:8443/p", Util.withDefaultPort(new URL("https://localhost:8443/p")).toString());
        Transaction t = TestExchanges.record("GET", "https://127.0.0.1/x?y", null, null, 200, null, null);
        assertEquals("https://127.0.0.1:443/x?y", Util.urlOf(t));
        assertEquals("https://127.0.0.1/x?y", t.toString());
    }

}
