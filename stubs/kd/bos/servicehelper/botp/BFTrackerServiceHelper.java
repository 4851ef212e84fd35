package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the platform's link tracker: answers from the link records a push leaves
 * (addLink). Entities that share a table share their links.
 */
public class BFTrackerServiceHelper {

    private static final List<Object[]> LINKS = new ArrayList<>();

    public static void addLink(String srcEntity, Long srcId, String tgtEntity, Long tgtId) {
        LINKS.add(new Object[] {srcEntity, srcId, tgtEntity, tgtId});
    }

    public static void clear() {
        LINKS.clear();
    }

    /** The source bills, by source entity, of the given bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return find(entity, ids, 2, 0);
    }

    /** The target bills, by target entity, of the given bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return find(entity, ids, 0, 2);
    }

    private static Map<String, HashSet<Long>> find(String entity, Long[] ids, int from, int to) {
        String table = EntityMetadataCache.getDataEntityType(entity).getTable();
        Map<String, HashSet<Long>> found = new HashMap<>();
        for (Object[] link : LINKS) {
            if (table.equals(EntityMetadataCache.getDataEntityType((String) link[from]).getTable())
                && Arrays.asList(ids).contains(link[from + 1])) {
                found.computeIfAbsent((String) link[to], k -> new HashSet<>()).add((Long) link[to + 1]);
            }
        }
        return found;
    }
}
