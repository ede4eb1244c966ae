/*
 * Plain holder for a request's URL, HTTP method code and parameters, with setters that return the
 * builder so calls can chain; it sends and builds nothing itself.
 */
package com.rensavo.wurrd.util;

public class RequestBuilder {
    private String m_url;
    private int    m_method;
    private Object m_parameters;

    public int getMethod() {
        return m_method;
    }

    public RequestBuilder setMethod(int method) {
        m_method = method;

        return this;
    }

    public Object getParameters() {
        return m_parameters;
    }

    public RequestBuilder setParameters(Object parameters) {
        m_parameters = parameters;

        return this;
    }

    public String getUrl() {
        return m_url;
    }

    public RequestBuilder setUrl(String url) {
        m_url = url;

        return this;
    }

    /**
     * Aliases of Volley's method codes, so a value given to setMethod can be passed straight into
     * a Volley request.
     */
    public interface Method {
        int GET     = com.android.volley.Request.Method.GET;
        int POST    = com.android.volley.Request.Method.POST;
        int PUT     = com.android.volley.Request.Method.PUT;
        int DELETE  = com.android.volley.Request.Method.DELETE;
        int HEAD    = com.android.volley.Request.Method.HEAD;
        int OPTIONS = com.android.volley.Request.Method.OPTIONS;
        int TRACE   = com.android.volley.Request.Method.TRACE;
        int PATCH   = com.android.volley.Request.Method.PATCH;
    }
}
