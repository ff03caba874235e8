/*
 * Resolves the library's resources by name at run time with getIdentifier in the application's
 * package; WiCommon's context must be set, and an unknown name gives 0.
 */
package com.wiyun.common;

import android.content.Context;

/**
 * Looks up the resources of the library by name in the application's resources.
 */
public class Res {
    public static int l(String name) {
        return get(name, "layout");
    }

    public static int id(String name) {
        return get(name, "id");
    }

    private static int get(String name, String type) {
        Context ctx = WiCommon.getContext();
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
