/*
 * Joins the part ids of several PartManagers into one sequence, fixed at construction, and sends
 * each part's shake and package requests to the manager that holds it. The current position moves
 * only through nextPartId.
 */
package partmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of all managers in list order, with the part being sent now.
 */
public class UpdatePartQueue {
    private final List<PartManager> managers;
    private final List<Byte> ids = new ArrayList<>();
    /**
     * Index into ids; starts at the first part.
     */
    private int current = 0;

    public UpdatePartQueue(List<PartManager> managers) {
        this.managers = managers;
        for (PartManager manager : managers) {
            ids.addAll(manager.getPartIds());
        }
    }

    public byte getCurrentPartId() {
        return ids.get(current);
    }

    /**
     * Makes the part after partId the current one and returns its id.
     */
    public byte nextPartId(byte partId) {
        // Counts from the given id, not from current: an unknown id gives index 0, and the last id
        // runs past the end and throws.
        current = ids.indexOf(partId) + 1;
        return ids.get(current);
    }

    public boolean isLastPart(byte partId) {
        // An unknown id gives -1, which counts as last only when the queue is empty.
        return ids.indexOf(partId) == ids.size() - 1;
    }

    public byte[] getShakeData(byte partId) {
        return managerOf(partId).getShakeData(partId);
    }

    public int getPackageCount(byte partId) {
        return managerOf(partId).getPackageCount(partId);
    }

    public byte[] getPackageData(byte partId, int index) {
        return managerOf(partId).getPackageData(partId, index);
    }

    /**
     * Empties the managers' part lists too, so the managers are cleared along with the queue.
     */
    public void release() {
        for (PartManager manager : managers) {
            manager.release();
        }
        ids.clear();
    }

    private PartManager managerOf(byte partId) {
        for (PartManager manager : managers) {
            // When an id is in more than one manager, the first manager in list order wins.
            if (manager.getPartIds().contains(partId)) {
                return manager;
            }
        }
        throw new IllegalArgumentException("no part " + partId);
    }
}
