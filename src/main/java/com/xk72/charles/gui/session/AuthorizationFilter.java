/*
 * Filters session transactions with a case-insensitive regex and holds static helpers that parse
 * and format HTTP Authorization and authenticate-challenge header values. accept unwraps editable
 * transactions to their source, then matchesTransaction tries the transaction text, the status
 * code and the summary from TransactionSummary in turn. Parsing splits a header at its first space
 * into scheme and value. Basic values are Base64-decoded into user and password, while other
 * values are tokenised by BNFParser into name/value parameters, with parse failures recorded on
 * the result rather than thrown. The format methods turn those objects back into header text.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.lib.AuthorizationUtils.Authorization;
import com.xk72.charles.lib.AuthorizationUtils.BasicAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.Challenge;
import com.xk72.charles.lib.AuthorizationUtils.GenericAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.GenericChallenge;
import com.xk72.charles.lib.AuthorizationUtils.NameValue;
import com.xk72.charles.lib.AuthorizationUtils.UnsupportedAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.UnsupportedChallenge;
import com.xk72.charles.lib.BNFParser;
import com.xk72.charles.lib.BNFParser.BNFParseException;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeFilter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

public class AuthorizationFilter
  implements ModelNodeFilter {

  private String regex;
  private Pattern pattern;

  public AuthorizationFilter(String regex) {
    this.regex = regex;
    // Compiled once with CASE_INSENSITIVE, so every match in matchesTransaction ignores case.
    this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
  }

  private String getRegex() {
    return regex;
  }

  @Override
  public final boolean accept(ModelNode modelNode) {
    if(modelNode instanceof Transaction) {
      return matchesTransaction((Transaction) modelNode);
    } else if(modelNode instanceof EditableTransaction) {
      return matchesTransaction(((EditableTransaction) modelNode).getSource());
    } else {
      // Nodes that are neither kind of transaction are never accepted.
      return false;
    }
  }

  private boolean matchesTransaction(Transaction transaction) {
    // find() accepts a match anywhere in the text, so a pattern like "api" hits any transaction
    // whose string form contains it in any case.
    if(pattern.matcher(transaction.toString()).find()) {
      return true;
    } else {
      // Statuses of zero or below are skipped. matches() needs the whole number to match, so "40."
      // accepts 404 but "4" does not.
      if(transaction.getResponseStatus() > 0) {
        if(pattern.matcher(String.valueOf(transaction.getResponseStatus())).matches()) {
          return true;
        }
      }
      // The summary, such as image dimensions or RPC method names, is computed and cached by
      // TransactionSummary and may be null.
      Object summary = TransactionSummary.getSummary(transaction);
      if(summary != null) {
        if(pattern.matcher(summary.toString()).find()) {
          return true;
        }
      }
    }
    return false;
  }

  public AuthorizationFilter() {
  }

  /**
   * Scheme names are compared case-insensitively, but known schemes are stored with these
   * spellings, so "DIGEST" parses with scheme "Digest".
   */
  private static final String DIGEST_AUTHORIZATION = "Digest";
  private static final String OAUTH_AUTHORIZATION = "OAuth";
  private static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate";
  private static final String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";
  private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
  private static final String BASIC_AUTHORIZATION = "Basic";
  private static final String NTLM_AUTHORIZATION = "NTLM";
  private static final String NEGOTIATE_AUTHORIZATION = "Negotiate";
  private static final String AUTHORIZATION_HEADER = "Authorization";

  public static Authorization parseAuthorization(Fields headers)
      throws ParseException {

    // Returns null when there is no Authorization header; a present but malformed value still
    // throws.
    String authHeader = headers.get(AUTHORIZATION_HEADER);
    if(authHeader != null) {
      return parseAuthorization(authHeader);
    } else {
      return null;
    }
  }

  /**
   * Attempts to parse a value extracted from an Authorization header. If the Authorization type is known, a
   * proper Authorization object will be returned; otherwise a generic Authorization will be returned, or an
   * UnsupportedAuthorization if its parameters cannot be parsed. Basic returns a BasicAuthorization object,
   * or null if its value is not valid Base64.
   *
   * @param header an authorization header string e.g. Basic adpabcde
   * @return a proper Authorization for the header
   */
  public static Authorization parseAuthorization(String header)
      throws ParseException {
    if(header != null) {
      header = header.trim();

      // Splits at the first space after trimming, so "Digest realm=x, nonce=y" gives scheme
      // "Digest" and value "realm=x, nonce=y". A bare scheme like "NTLM" has no space and throws
      // here.
      int sep = header.indexOf(' ');
      if(sep == -1) {
        throw new ParseException("Failed to parse authentication header: " + header, 0);
      }
      String scheme = header.substring(0, sep);
      String value = header.substring(sep + 1);

      if(scheme.equalsIgnoreCase(BASIC_AUTHORIZATION)) {
        return parseBasicAuthorization(value);
      } else if(scheme.equalsIgnoreCase(DIGEST_AUTHORIZATION)) {
        return parseGenericAuthorization(DIGEST_AUTHORIZATION, value);
      } else if(scheme.equalsIgnoreCase(OAUTH_AUTHORIZATION)) {
        return parseGenericAuthorization(OAUTH_AUTHORIZATION, value);
      } else {
        // not a known authentication scheme, so try to parse it as a generic authorization
        GenericAuthorization generic = parseGenericAuthorization(scheme, value);
        if(generic.getParseException() == null) {
          return generic;
        } else {
          return new UnsupportedAuthorization(scheme, value);
        }
      }
    } else {
      throw new NullPointerException("Authentication header was null");
    }
  }

  public static String formatAuthorization(Authorization authorization) {
    // Basic is rebuilt from user and password rather than from the stored encoded value.
    if(authorization instanceof BasicAuthorization) {
      return formatBasicAuthorization((BasicAuthorization) authorization);
    } else if(authorization instanceof GenericAuthorization) {
      GenericAuthorization generic = (GenericAuthorization) authorization;
      List<NameValue> parameters = generic.getParameters();
      // With parsed parameters, every value is re-quoted by formatParameters. Otherwise the raw
      // value is echoed, and an empty or null value leaves just the scheme.
      if(parameters != null) {
        return generic.getScheme() + " " + formatParameters(parameters);
      } else {
        if(generic.getValue() != null && generic.getValue().length() > 0) {
          return generic.getScheme() + " " + generic.getValue();
        } else {
          return generic.getScheme();
        }
      }
    } else {
      throw new IllegalArgumentException("Unsupported Authorization: " + authorization.getClass().getName());
    }
  }

  public static Challenge parseChallenge(String header)
      throws ParseException {
    if(header != null) {
      header = header.trim();

      // Unlike parseAuthorization, a header without a space is allowed here, but only for NTLM and
      // Negotiate, which keep the header's own casing as their scheme.
      int sep = header.indexOf(' ');
      if(sep != -1) {
        String scheme = header.substring(0, sep);
        String value = header.substring(sep + 1);
        // Basic, Digest and OAuth challenges are parsed into parameters; any other scheme with a
        // value is wrapped unparsed as unsupported.
        if(scheme.equalsIgnoreCase(BASIC_AUTHORIZATION)) {
          return parseGenericChallenge(BASIC_AUTHORIZATION, value);
        } else if(scheme.equalsIgnoreCase(DIGEST_AUTHORIZATION)) {
          return parseGenericChallenge(DIGEST_AUTHORIZATION, value);
        } else if(scheme.equalsIgnoreCase(OAUTH_AUTHORIZATION)) {
          return parseGenericChallenge(OAUTH_AUTHORIZATION, value);
        } else {
          return createUnsupportedChallenge(scheme, value);
        }
      } else {
        // special case challenges without parameters
        if(header.equalsIgnoreCase(NTLM_AUTHORIZATION)) {
          return createUnsupportedChallenge(header, null);
        } else if(header.equalsIgnoreCase(NEGOTIATE_AUTHORIZATION)) {
          return createUnsupportedChallenge(header, null);
        } else {
          throw new ParseException("Failed to parse authentication challenge header: " + header, 0);
        }
      }
    } else {
      throw new NullPointerException("Authentication challenge header was null");
    }
  }

  public static String formatChallenge(Challenge challenge) {
    // Only GenericChallenge can be formatted, and each of its parameter values is quoted.
    if(challenge instanceof GenericChallenge) {
      GenericChallenge generic = (GenericChallenge) challenge;
      return generic.getScheme() + " " + formatParameters(generic.getParameters());
    } else {
      throw new IllegalArgumentException("Unsupported Challenge: " + challenge.getClass().getName());
    }
  }

  public static Authorization parseBasicAuthorization(String header) {
    byte[] decoded;
    try {
      // java.util.Base64's basic decoder throws IllegalArgumentException on characters outside the
      // Base64 alphabet, including whitespace, and that case maps to a null result.
      decoded = Base64.getDecoder().decode(header);
    } catch(IllegalArgumentException e) {
      // not a valid base64 string
      return null;
    }
    String credentials = new String(decoded);
    // Splits at the first colon, so "alice:a:b" gives user "alice" and password "a:b". With no
    // colon, the whole string is the user and the password is null.
    int sep = credentials.indexOf(':');
    if(sep != -1) {
      String userId = credentials.substring(0, sep);
      String password = credentials.substring(sep + 1);
      // The original encoded value is kept alongside the decoded parts.
      return new BasicAuthorization(header, userId, password);
    } else {
      return new BasicAuthorization(header, credentials, null);
    }
  }

  private static String formatBasicAuthorization(BasicAuthorization basicAuth) {
    // Joins user and password with a colon and Base64-encodes the UTF-8 bytes; for example, user
    // "u" and password "p" encode "u:p".
    final String str = basicAuth.getUserId() + ':' + basicAuth.getPassword();
    try {
      return BASIC_AUTHORIZATION + ' ' + Base64.getEncoder().encodeToString(str.getBytes("UTF-8"));
    } catch(UnsupportedEncodingException e) {
      // won't happen
      throw new IllegalStateException(e);
    }
  }

  /**
   * Unlike parseAuthorization, these two never return UnsupportedAuthorization; a parse failure is
   * only recorded on the result.
   */
  public static Authorization parseDigestAuthorization(String header) {
    return parseGenericAuthorization(DIGEST_AUTHORIZATION, header);
  }

  public static Authorization parseOAuthAuthorization(String header) {
    return parseGenericAuthorization(OAUTH_AUTHORIZATION, header);
  }

  public static GenericAuthorization parseGenericAuthorization(String scheme, String header) {
    // The raw value is stored first, so it survives a parse failure.
    GenericAuthorization authorization = new GenericAuthorization(scheme, header);

    BNFParser parser = new BNFParser(header);

    try {
      // Each pass reads a token name. With "=", the following value becomes its parameter. A bare
      // non-empty token is kept with an empty value, and an empty token adds nothing. The loop
      // runs while nextParameter reports another parameter.
      do {
        String name = parser.parseToken();
        if(parser.consume("=")) {
          String value = parser.parseValue();
          authorization.addParameter(name, value);
        } else{
          if(name.length() > 0) {
            authorization.addParameter(name, "");
          }
        }
      } while(parser.nextParameter());
    } catch(BNFParseException e) {
      // A parse error ends the loop. Parameters added before it stay on the object, and the error
      // is stored for callers to check.
      authorization.setParseException(e);
    }

    return authorization;
  }

  private static String formatParameters(List<NameValue> parameters) {
    // Joins parameters with ", " and always double-quotes values, escaping embedded quotes. A
    // parameter n with value a"b becomes n="a\"b". An empty list gives an empty string.
    StringBuffer paramsStr = new StringBuffer();
    for(NameValue p : parameters) {
      if(paramsStr.length() > 0) {
        paramsStr.append(", ");
      }
      paramsStr.append(p.getName());
      paramsStr.append('=');
      paramsStr.append('"');
      paramsStr.append(StringUtils.replace(p.getValue(), "\"", "\\\""));
      paramsStr.append('"');
    }
    return paramsStr.toString();
  }

  /**
   * Gives the same output as the GenericAuthorization branch of formatAuthorization.
   */
  private static String formatGenericAuthorization(GenericAuthorization generic) {
    List<NameValue> parameters = generic.getParameters();
    if(parameters != null) {
      return generic.getScheme() + " " + formatParameters(parameters);
    } else {
      if(generic.getValue() != null && generic.getValue().length() > 0) {
        return generic.getScheme() + " " + generic.getValue();
      } else {
        return generic.getScheme();
      }
    }
  }

  /**
   * Uses the same fallback as the unknown-scheme branch of parseAuthorization, applied to any
   * scheme. A Basic scheme here is parsed as parameters, not Base64-decoded.
   */
  public static Authorization createAuthorization(String scheme, String value) {
    GenericAuthorization generic = parseGenericAuthorization(scheme, value);
    if(generic.getParseException() == null) {
      return generic;
    } else {
      return new UnsupportedAuthorization(scheme, value);
    }
  }

  /**
   * The argument is parsed as a parameter list, so a realm parameter appears only if it is given
   * in name=value form.
   */
  public static Challenge createBasicChallenge(String realm) {
    return parseGenericChallenge(BASIC_AUTHORIZATION, realm);
  }

  public static Challenge createDigestChallenge(String parameters) {
    return parseGenericChallenge(DIGEST_AUTHORIZATION, parameters);
  }

  public static Challenge createOAuthChallenge(String parameters) {
    return parseGenericChallenge(OAUTH_AUTHORIZATION, parameters);
  }

  /**
   * Uses the same token loop as parseGenericAuthorization; a parse failure is stored on the
   * challenge and the challenge is still returned.
   */
  public static Challenge parseGenericChallenge(String scheme, String challenge) {
    GenericChallenge challengeObject = new GenericChallenge(scheme, challenge);
    BNFParser parser = new BNFParser(challenge);
    try {
      do {
        String name = parser.parseToken();
        if(parser.consume("=")) {
          String value = parser.parseValue();
          challengeObject.addParameter(name, value);
        } else{
          if(name.length() > 0) {
            challengeObject.addParameter(name, "");
          }
        }
      } while(parser.nextParameter());
    } catch(BNFParseException e) {
      challengeObject.setParseException(e);
    }

    return challengeObject;
  }

  /**
   * Produces the same text as formatChallenge without the type check.
   */
  private static String formatGenericChallenge(GenericChallenge challenge) {
    return challenge.getScheme() + " " + formatParameters(challenge.getParameters());
  }

  /**
   * The value is kept unparsed and is null for the NTLM and Negotiate challenges built by
   * parseChallenge.
   */
  public static Challenge createUnsupportedChallenge(String scheme, String challenge) {
    return new UnsupportedChallenge(scheme, challenge);
  }

}
