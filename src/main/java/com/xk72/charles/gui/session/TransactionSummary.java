/*
 * Builds and caches a short text summary of a transaction: RPC method names from an AMF request,
 * the "method" field of a JSON request, image dimensions, or SWF frame size, version and frame
 * rate from the response. getSummary checks a weak cache keyed by transaction before calling
 * computeSummary, which reads the transaction while holding the transaction's own lock.
 */
package com.xk72.charles.gui.session;

import com.xk72.amf.AMFObjectFactory;
import com.xk72.amf.rpc.AMFMethod;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.lib.ImageInfo;
import com.xk72.charles.gui.transaction.viewers.json.JSONContent;
import com.xk72.charles.lib.HeaderUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.json.ParsedJSONObject;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.swfx.swf.SWFMovie;

public final class TransactionSummary {

  /**
   * Weak keys let entries disappear once a transaction is no longer referenced elsewhere; every
   * access locks the map itself.
   */
  private static WeakHashMap<Transaction, Object> summaryCache = new WeakHashMap<>();

  public static Object getSummary(Transaction transaction) {
    synchronized(summaryCache) {
      if(summaryCache.containsKey(transaction)) {
        return summaryCache.get(transaction);
      }
    }
    // Computed outside the cache lock, so two threads may both compute and the later put replaces
    // the earlier one. Null results are not stored and are recomputed on every call.
    Object summary = computeSummary(transaction);
    if(summary != null) {
      synchronized(summaryCache) {
        summaryCache.put(transaction, summary);
      }
    }
    return summary;
  }

  private static Object computeSummary(Transaction transaction) {
    synchronized(transaction) {
      try {
        Fields reqHeader = transaction.getRequestHeader();
        // Request checks come first, so a JSON request with a "method" field is summarised by that
        // field even when the response is an image.
        if(reqHeader != null && transaction.hasRequestBody()) {
          String contentType = HeaderUtils.getContentType(reqHeader, true, transaction.getPath());
          if(contentType != null && (contentType.equals("application/x-amf") || contentType.equals("application/x-amf3-object"))) {
            AMFObjectFactory amfObjectFactory = new AMFObjectFactory();
            AMFRPC.AMFMethodList methodList = AMFRPC.getMethodList(transaction,
                AMFRPC.readMessage(transaction.getDecodedRequestBody(), amfObjectFactory), null);
            StringBuffer sb = new StringBuffer();
            // Names are joined with ", ". An AMF message with no methods yields an empty string
            // rather than falling through to the response.
            for(AMFMethod m : methodList) {
              if(sb.length() > 0) {
                sb.append(", ");
              }
              sb.append(m.getName());
            }
            return sb.toString();
          } else if(JSONContent.isJSON(contentType, reqHeader, null)) {
            String contentStr = HeaderUtils.decodeText(reqHeader, transaction.getDecodedRequestBody());
            try {
              JSONObject json = new ParsedJSONObject(contentStr);
              // org.json's getString throws JSONException when "method" is missing, so such
              // requests fall through to the response checks.
              return json.getString("method");
            } catch(JSONException e) {
              // bad request data
            }
          }
        }
        Fields respHeader = transaction.getResponseHeader();
        if(respHeader != null && transaction.hasResponseBody()) {
          String contentType = HeaderUtils.getContentType(respHeader, false, transaction.getPath());
          boolean isSwf = false;
          if(contentType != null) {
            if(contentType.startsWith("image/")) {
              ImageInfo imageInfo = new ImageInfo();
              imageInfo.read(transaction.getDecodedResponseBodyStream());
              // An unreadable image falls through to the SWF check instead of returning.
              if(imageInfo.isValid()) {
                return imageInfo.getWidth() + "x" + imageInfo.getHeight();
              }
            }
            if(contentType.equals("application/x-shockwave-flash")) {
              isSwf = true;
            }
          }
          if(!isSwf) {
            isSwf = SWFMovie.isSWF(transaction.getDecodedResponseBodyStream());
          }
          if(isSwf) {
            // build a swf object to get basic stats; the frame size is given in twips (1/20 pixel)
            SWFMovie swf = new SWFMovie();
            swf.read(transaction.getDecodedResponseBodyStream());
            // A width of 11000 and a height of 8000 give "550x400", followed by " v", the version,
            // a space, the rate and "fps".
            return (swf.getFrameSize().getWidth() / 20) + "x" + (swf.getFrameSize().getHeight() / 20) + " v" + swf.getVersion() + " " + swf.getFrameRate() + "fps";
          }
        }
      } catch(IOException e) {
        // unexpected
      }
      return null;
    }
  }

}
