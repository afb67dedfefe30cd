/*
 * Module version handler that adds no extra install tasks, returning an empty list to the default
 * handler.
 */
package com.fenvetro.dxsync.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;

import java.util.ArrayList;
import java.util.List;

public class SyncModuleVersionHandler extends DefaultModuleVersionHandler {

    @Override
    protected List getExtraInstallTasks(InstallContext installContext) {
        List installTasks = new ArrayList();
        return installTasks;
    }
}
