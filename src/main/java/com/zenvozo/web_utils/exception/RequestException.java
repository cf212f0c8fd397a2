package com.zenvozo.web_utils.exception;

/**
 * A request reached the network but the server's answer could not be used.
 */
public class RequestException extends Exception {
}
