package com.teltatra.analytics.core.upload;

/**
 * The upload strategy a StatModule may be told of; there is nothing in it yet.
 */
public class UploadConfig {
}
