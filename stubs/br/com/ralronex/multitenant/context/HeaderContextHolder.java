// Stand-in for the multitenant library's holder of the current thread's headers.
package br.com.ralronex.multitenant.context;

import java.util.Map;

public class HeaderContextHolder {

  private static final ThreadLocal<Map<String, String>> HEADERS = new ThreadLocal<>();

  public static Map<String, String> getHeaders() {
    return HEADERS.get();
  }

  public static void setHeaders(Map<String, String> headers) {
    HEADERS.set(headers);
  }
}
