/*
 * Holds the value types that parsed Authorization headers and authentication challenges become;
 * nothing here parses. An Authorization is either basic, with a decoded user id and password, or
 * generic, with a scheme, its raw value and name/value parameters added one at a time. Challenges
 * split the same way, into generic ones with parameters and unsupported ones with only a scheme. A
 * parse failure is stored on a generic object with setParseException, next to any parameters
 * already added, rather than thrown from it.
 */
package com.xk72.charles.lib;

import com.xk72.charles.lib.BNFParser.BNFParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed forms of Authorization and authentication-challenge headers.
 */
public final class AuthorizationUtils {

    /**
     * Private, so the class serves only as a holder for its nested types.
     */
    private AuthorizationUtils() {
    }

    public abstract static class Authorization {
    }

    public static class BasicAuthorization extends Authorization {
        private final String encoded;
        private final String userId;
        private final String password;

        /** The password is null when the decoded value has no colon. */
        public BasicAuthorization(String encoded, String userId, String password) {
            this.encoded = encoded;
            this.userId = userId;
            this.password = password;
        }

        public String getUserId() {
            return userId;
        }

        public String getPassword() {
            return password;
        }
    }

    public static class GenericAuthorization extends Authorization {
        private final String scheme;
        private final String value;
        /**
         * Created on the first addParameter, so it stays null for a header without parameters;
         * callers must check for null, unlike with GenericChallenge.
         */
        private List<NameValue> parameters;
        /**
         * Null unless setParseException recorded a failure.
         */
        private BNFParseException parseException;

        public GenericAuthorization(String scheme, String value) {
            this.scheme = scheme;
            this.value = value;
        }

        public void addParameter(String name, String value) {
            if (parameters == null) {
                parameters = new ArrayList<NameValue>();
            }
            // Pairs keep the order they were added in, and a repeated name becomes a second entry
            // rather than replacing the first.
            parameters.add(new NameValue(name, value));
        }

        /** Null when no parameter was parsed. */
        public List<NameValue> getParameters() {
            return parameters;
        }

        public String getScheme() {
            return scheme;
        }

        public String getValue() {
            return value;
        }

        public BNFParseException getParseException() {
            return parseException;
        }

        public void setParseException(BNFParseException parseException) {
            this.parseException = parseException;
        }
    }

    /** A scheme whose value is kept raw, e.g. "Bearer abc==" or "NTLM TlRM...". */
    public static class UnsupportedAuthorization extends GenericAuthorization {
        public UnsupportedAuthorization(String scheme, String value) {
            super(scheme, value);
        }
    }

    public abstract static class Challenge {
        private final String scheme;

        protected Challenge(String scheme, String challenge) {
            // Only the scheme is kept from the two arguments; getScheme is all this base exposes.
            this.scheme = scheme;
        }

        public String getScheme() {
            return scheme;
        }
    }

    public static class GenericChallenge extends Challenge {
        /**
         * Created with the object, so getParameters returns an empty list, not null, when nothing
         * was added; repeated names are kept in order.
         */
        private final List<NameValue> parameters = new ArrayList<NameValue>();
        private BNFParseException parseException;

        public GenericChallenge(String scheme, String challenge) {
            super(scheme, challenge);
        }

        public void addParameter(String name, String value) {
            parameters.add(new NameValue(name, value));
        }

        /** Never null. */
        public List<NameValue> getParameters() {
            return parameters;
        }

        public BNFParseException getParseException() {
            return parseException;
        }

        public void setParseException(BNFParseException parseException) {
            this.parseException = parseException;
        }
    }

    public static class UnsupportedChallenge extends Challenge {
        /**
         * Carries just the scheme, with no parameters or parse error.
         */
        public UnsupportedChallenge(String scheme, String challenge) {
            super(scheme, challenge);
        }
    }

    /**
     * An immutable pair; neither part is checked, so either may be null.
     */
    public static class NameValue {
        private final String name;
        private final String value;

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}
