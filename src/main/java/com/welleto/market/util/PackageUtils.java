package com.welleto.market.util;

import android.content.Context;

/**
 * Silent install and uninstall through "pm" run as root. 1 means success; any other value
 * (no root, no pm, pm refused) means the caller should use the system screens instead.
 */
public final class PackageUtils {

    public static final int SUCCEEDED = 1;
    public static final int FAILED = -1;

    public static int installSilent(Context context, String filePath) {
        return runPm("pm install -r " + quote(filePath));
    }

    public static int uninstallSilent(Context context, String packageName, boolean keepData) {
        return runPm("pm uninstall " + (keepData ? "-k " : "") + quote(packageName));
    }

    // pm prints "Success" when it has done the work.
    private static int runPm(String command) {
        ShellUtils.CommandResult rs = ShellUtils.execCommand(command, true);
        boolean ok = rs.result == 0 && rs.successMsg != null && rs.successMsg.contains("Success");
        return ok ? SUCCEEDED : FAILED;
    }

    private static String quote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
