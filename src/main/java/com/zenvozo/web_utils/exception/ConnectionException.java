package com.zenvozo.web_utils.exception;

/**
 * A request failed because the device is offline.
 */
public class ConnectionException extends Exception {
}
