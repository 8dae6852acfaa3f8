/*
 * Holds the version constant read by MainActivity and Net. The class cannot be instantiated.
 */
package com.velvinia.tv;

/** Version mirror used in user agents and the menu title. */
final class BuildConfigLite {
    static final String VERSION = "1.0.0";
    private BuildConfigLite() {}
}
