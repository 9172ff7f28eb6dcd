/*
 * Tests how AuthorizationFilter matches transactions in a search and how it parses and formats
 * Authorization headers and authentication challenges. The parse methods build AuthorizationUtils
 * objects and the format methods write them back, so round trips show how input is normalised.
 * Parameter syntax errors are recorded on the parsed result rather than thrown.
 */
package com.xk72.charles.gui.session;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.lib.AuthorizationUtils.*;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.TestExchanges;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class AuthorizationFilterTest {

    @Test
    void filterMatchesTextWholeStatusOrSummary() throws Exception {
        // A GET to /Shop/cart?id=7 answered with 404 and a 32 by 16 PNG, so the URL, the status
        // and the image summary can each be matched.
        Transaction t = TestExchanges.record("GET", "http://127.0.0.1:8080/Shop/cart?id=7", null, null, 404, "image/png",
                TransactionSummaryTest.image("png", 32, 16));
        // URL text matches ignoring case.
        assertTrue(new AuthorizationFilter("shop/CART").accept(t));
        // The status must match as a whole: the pattern "40." covers 404, but "40" does not.
        assertTrue(new AuthorizationFilter("40.").accept(t));
        assertFalse(new AuthorizationFilter("40").accept(t));
        // The summary 32x16 matches on a part.
        assertTrue(new AuthorizationFilter("32x1").accept(t));
        assertFalse(new AuthorizationFilter("nothing").accept(t));
        assertTrue(new AuthorizationFilter("cart").accept(new EditableTransaction(t)));
        // A Host is not a transaction and is rejected even by ".*".
        assertFalse(new AuthorizationFilter(".*").accept(new Host("http", "127.0.0.1", 8080)));
    }

    /**
     * Parses then formats, giving the normal form of a header.
     */
    static String reformat(String header) throws ParseException {
        return AuthorizationFilter.formatAuthorization(AuthorizationFilter.parseAuthorization(header));
    }

    @Test
    void parsesAndFormatsAuthorizationAndChallenges() throws Exception {
        HttpFields headers = new HttpFields();
        headers.setField("Authorization", "Basic Ym9iOmE6Yg==");
        BasicAuthorization basic = (BasicAuthorization) AuthorizationFilter.parseAuthorization(headers);
        assertEquals("bob", basic.getUserId());
        // Credentials split at the first colon, so the password keeps its own colon.
        assertEquals("a:b", basic.getPassword());
        assertEquals("Basic Ym9iOmE6Yg==", AuthorizationFilter.formatAuthorization(basic));

        // The scheme is capitalised, a missing space after a comma is allowed, escaped quotes are
        // kept, the bare token nc is quoted on output, and stale with no value becomes stale="".
        assertEquals("Digest username=\"bob\", realm=\"a \\\"b\\\"\", nc=\"00000001\", stale=\"\"",
                reformat("digest username=\"bob\", realm=\"a \\\"b\\\"\",nc=00000001, stale"));
        assertEquals("Bearer abc==", reformat("Bearer abc=="));
        assertEquals("NTLM TlRMTVNTUAABAAAAB4IIAA==", reformat("NTLM TlRMTVNTUAABAAAAB4IIAA=="));
        // Undecodable Basic credentials give null, but a Basic header with no credentials at all
        // throws.
        assertNull(AuthorizationFilter.parseAuthorization("Basic not*base64"));
        assertThrows(ParseException.class, () -> AuthorizationFilter.parseAuthorization("Basic"));

        assertEquals("Basic realm=\"Intranet\"", AuthorizationFilter.formatChallenge(AuthorizationFilter.parseChallenge("Basic realm=\"Intranet\"")));
        // NTLM and Bearer challenges parse as unsupported, while an unknown scheme throws.
        assertInstanceOf(UnsupportedChallenge.class, AuthorizationFilter.parseChallenge("ntlm"));
        assertInstanceOf(UnsupportedChallenge.class, AuthorizationFilter.parseChallenge("Bearer realm=\"x\""));
        assertThrows(ParseException.class, () -> AuthorizationFilter.parseChallenge("Other"));
        // An empty realm formats as the scheme and a space, with no realm parameter.
        assertEquals("Basic ", AuthorizationFilter.formatChallenge(AuthorizationFilter.createBasicChallenge("")));
    }

    @Test
    void parameterSyntaxErrorsAreKeptOnTheResult() {
        // a missing comma stops the parse, keeping what came before
        GenericAuthorization a = AuthorizationFilter.parseGenericAuthorization("Digest", "a=1 b=2");
        assertNotNull(a.getParseException());
        // Only a=1, read before the missing comma, is kept.
        assertEquals(1, a.getParameters().size());
        // an unterminated quote or an empty value fails
        assertNotNull(AuthorizationFilter.parseGenericAuthorization("Digest", "a=\"open").getParseException());
        assertNotNull(AuthorizationFilter.parseGenericAuthorization("Digest", "a=, b=1").getParseException());
        // empty list elements and an empty name are skipped
        GenericAuthorization b = AuthorizationFilter.parseGenericAuthorization("OAuth", " , a=1,, ,b=\"\",");
        assertNull(b.getParseException());
        assertEquals(2, b.getParameters().size());
        // A quoted empty value is allowed, unlike the bare empty value rejected above.
        assertEquals("", b.getParameters().get(1).getValue());
        // With no parameters, only the scheme is written.
        assertEquals("Digest", AuthorizationFilter.formatAuthorization(AuthorizationFilter.parseGenericAuthorization("Digest", "")));
    }

}
