/*
 * Translates paths between a client's view and local directories. map registers a client directory
 * with its local directory. toLocalPath picks the longest registered prefix of a client path.
 * toClientPath maps a local file back through the first matching entry. Both '/' and '\' count as
 * separators, so client paths of either style match. Every method is synchronized on the instance,
 * which guards the plain LinkedHashMap.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps paths as a client names them to paths on this machine. A client names a directory (its
 * report directory, say) that may not exist here; the agent keeps it in a local directory and
 * answers paths in the client's own terms.
 */
public class FileProxy {
    /**
     * Insertion order matters to toClientPath, which uses the first entry whose local directory
     * contains the file.
     */
    private final Map<String, File> directories = new LinkedHashMap<>();

    /** From now on, paths under clientDirectory lie under localDirectory. */
    public synchronized void map(String clientDirectory, File localDirectory) {
        // Trailing separators are stripped, so 'C:\rep\' and 'C:\rep' share one key. A
        // one-character path such as '/' is kept whole.
        directories.put(clientDirectory.length() > 1 ? clientDirectory.replaceAll("[/\\\\]+$", "") : clientDirectory,
                localDirectory.getAbsoluteFile());
    }

    /** The local path of a client path; a path outside every mapped directory is used as given. */
    public synchronized String toLocalPath(String clientPath) {
        String best = null;
        for (String directory : directories.keySet()) {
            // The longest match wins: with '/r' and '/r/a' mapped, '/r/a/x' goes under the local
            // directory of '/r/a'.
            if (isUnder(clientPath, directory) && (best == null || directory.length() > best.length())) {
                best = directory;
            }
        }
        if (best == null) {
            return clientPath;
        }
        // Strips the separators after the prefix, then turns backslashes into '/'. For example,
        // with '/r' mapped to /tmp/r, '/r/a\b.txt' becomes /tmp/r/a/b.txt.
        String rest = clientPath.substring(best.length()).replaceAll("^[/\\\\]+", "");
        return rest.isEmpty() ? directories.get(best).getPath() : new File(directories.get(best), rest.replace('\\', '/')).getPath();
    }

    /** The path under which the client knows a local file, in the separators of the client's directory. */
    public synchronized String toClientPath(File file) {
        String path = file.getAbsolutePath();
        for (Map.Entry<String, File> entry : directories.entrySet()) {
            String local = entry.getValue().getPath();
            if (isUnder(path, local)) {
                String client = entry.getKey();
                // The separator is a backslash only when the client directory has backslashes and
                // no slashes. So with 'C:\rep' mapped to /tmp/rep, /tmp/rep/a/b becomes
                // 'C:\rep\a\b'.
                String separator = client.contains("\\") && !client.contains("/") ? "\\" : "/";
                String rest = path.substring(local.length()).replaceAll("^[/\\\\]+", "");
                return rest.isEmpty() ? client : client + separator + rest.replace(File.separator, separator);
            }
        }
        return path;
    }

    /**
     * Needs a separator, or the end of the path, right after the prefix. So '/r' contains '/r' and
     * '/r/x' but not '/rx'.
     */
    private static boolean isUnder(String path, String directory) {
        return path.startsWith(directory)
                && (path.length() == directory.length() || "/\\".indexOf(path.charAt(directory.length())) >= 0);
    }
}
