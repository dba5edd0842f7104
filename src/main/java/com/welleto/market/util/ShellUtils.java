package com.welleto.market.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs shell commands through "su" (as root) or "sh" and reports the exit code and output.
 */
public final class ShellUtils {

    /** seconds a command may run before it is stopped and counts as failed */
    private static final long TIMEOUT = 180;
    /** the root check is shorter, so a su waiting for a password does not hold the caller long */
    private static final long ROOT_CHECK_TIMEOUT = 20;

    /** Exit code (-1 when the shell could not be run or timed out) and the output. */
    public static class CommandResult {
        public final int result;
        public final String successMsg;
        public final String errorMsg;

        CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * True when "su" runs and finds the device's "pm" (the tool the silent install and uninstall
     * run): root without it cannot do that work, so the callers use the system screens instead.
     */
    public static boolean checkRootPermission() {
        return execCommand("command -v pm", true, ROOT_CHECK_TIMEOUT).result == 0;
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(command, isRoot, TIMEOUT);
    }

    /** The output is read after the exit, so it must fit in the pipe (a few KB here). */
    private static CommandResult execCommand(String command, boolean isRoot, long timeoutSeconds) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\nexit\n");
            os.flush();
            os.close();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                return new CommandResult(-1, null, "timed out");
            }
            return new CommandResult(process.exitValue(), read(process.getInputStream()),
                    read(process.getErrorStream()));
        } catch (IOException e) {
            return new CommandResult(-1, null, e.toString());
        } catch (InterruptedException e) {
            return new CommandResult(-1, null, e.toString());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString().trim();
    }
}
