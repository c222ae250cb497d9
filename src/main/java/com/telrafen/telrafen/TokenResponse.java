/*
 * Plain holder for a token reply: success and result flags, status code, error and message.
 */
package com.telrafen.telrafen;

public class TokenResponse {
    public boolean success;
    int statusCode;
    public boolean result;
    String error;
    public String message;
}
