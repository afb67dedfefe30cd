/*
 * Enumerates the kinds of resource a sync configuration can target.
 */
package com.fenvetro.dxsync.api;

public enum ResourceType {
    MGNL_FILE,
    GROOVY_CLASS,
    GROOVY_SCRIPT,
    DMS_FILE,
    DMS_ZIP,
    RESOURCE_JS,
    RESOURCE_PROCESSED_JS,
    RESOURCE_CSS,
    RESOURCE_PROCESSED_CSS,
    TEMPLATE,
}
