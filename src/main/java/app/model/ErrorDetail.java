package app.model;

import java.io.Serializable;

public class ErrorDetail implements Serializable {
    /**
     * A plain holder that starts with code 0 and empty text. Nothing here parses or checks it.
     */
    private int errorCode = 0;
    private String errorText = "";

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
