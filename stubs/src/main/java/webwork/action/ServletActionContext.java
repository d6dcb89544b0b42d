/*
 * Stands in for the host type webwork.action.ServletActionContext so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package webwork.action;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import webwork.multipart.MultiPartRequestWrapper;

/** The request, response and multipart request of the current thread. */
public class ServletActionContext {

    /**
     * The stub keeps these in its own thread locals, filled by register; WebWork itself stores
     * them in the thread's ActionContext.
     */
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();
    private static final ThreadLocal<MultiPartRequestWrapper> MULTIPART = new ThreadLocal<>();

    /** Set-up: the current thread's request context; nulls clear it. */
    public static void register(HttpServletRequest request, HttpServletResponse response,
            MultiPartRequestWrapper multiPartRequest) {
        set(REQUEST, request);
        set(RESPONSE, response);
        set(MULTIPART, multiPartRequest);
    }

    private static <T> void set(ThreadLocal<T> local, T value) {
        if (value == null) {
            local.remove();
        } else {
            local.set(value);
        }
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    /** Null unless the current request is a multipart request. */
    public static MultiPartRequestWrapper getMultiPartRequest() {
        return MULTIPART.get();
    }
}
