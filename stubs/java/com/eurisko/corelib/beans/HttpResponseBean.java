/*
 * Stand-in for com.eurisko.corelib (the maker's private library, which cannot be had),
 * written from this app's callers.
 */
package com.eurisko.corelib.beans;

/**
 * The answer of one HTTP call: the status code and the body text.
 * The body is never null: an empty string stands for no body.
 */
public class HttpResponseBean {

    private int status;
    private String response = "";

    public HttpResponseBean() {
    }

    public HttpResponseBean(int status, String response) {
        this.status = status;
        setResponse(response);
    }

    /**
     * @return the HTTP status code, or 0 when no answer came (no connection, time-out)
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the body of the answer (the error body for a status of 400 and up), never null
     */
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response == null ? "" : response;
    }
}
