/*
 * Immutable credential pair, an id and a secret, flagged as an API key or not.
 */
package com.drarara.xdi.elasticsearch.common;

public record Authentication(boolean useApiKey, String id, String secret) {




}
