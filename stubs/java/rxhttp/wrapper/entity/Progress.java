/*
 * Stand-in for rxhttp's rxhttp.wrapper.entity.Progress, which no registry serves: the bytes done
 * and the total of a download, as RxHelper.download reports them.
 */
package rxhttp.wrapper.entity;

/**
 * Lacks rxhttp's getProgress, the whole percentage done.
 */
public class Progress {
    private final long currentSize;
    private final long totalSize;

    public Progress(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
