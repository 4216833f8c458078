/*
 * Stand-in for the repackaged Gson's exception (see Gson.java beside it): thrown when the JSON to
 * parse is not well formed or does not fit the class.
 */
package com.xigu.gson;

public class JsonSyntaxException extends RuntimeException {

    public JsonSyntaxException(Throwable cause) {
        super(cause);
    }
}
