/*
 * One entry per address in a concurrent map, so a worker can remove its own entry from a pool
 * thread while other threads read the map.
 */
package downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The running downloads by address
public class TaskStatusMap {
    public final Map<String, DownloadWorker> tasks = new ConcurrentHashMap<>();

    public static class Holder {
        public static final TaskStatusMap INSTANCE = new TaskStatusMap();
    }
}
