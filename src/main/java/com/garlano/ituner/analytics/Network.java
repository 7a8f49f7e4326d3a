/*
 * Names one analytics backend each; the declaration order gives their ordinals.
 */
package com.garlano.ituner.analytics;

/**
 * The analytics networks AnalyticsManager can forward to, one adapter each.
 */
public enum Network {
    GoogleAnalytics,
    AGCrossSelling,
    Amazon
}
