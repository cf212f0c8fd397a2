package com.zenvozo.web_utils.json;

/**
 * Marks a model class whose fields travel as JSON.
 */
public interface JData {
}
