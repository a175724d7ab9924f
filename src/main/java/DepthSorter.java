/**
 * Sorts faces by depth (getPriority) nearest first, so that drawing
 * from the last element back paints far faces first. CLDC has no Arrays.sort.
 */
public final class DepthSorter {

    public static void sort(TriangleRenderer[] faces) {
        int n = faces.length;
        int[] keys = new int[n];
        for (int i = 0; i < n; i++) {
            // A null face takes the smallest key, so all nulls gather at the front of the sorted
            // array.
            keys[i] = faces[i] == null ? Integer.MIN_VALUE : faces[i].getPriority();
        }
        // Shell sort with the 3h+1 gaps
        int gap = 1;
        // Gaps run 1, 4, 13, 40...; for n = 100 the sort starts at gap 40.
        while (gap < n / 3) {
            gap = gap * 3 + 1;
        }
        for (; gap > 0; gap /= 3) {
            for (int i = gap; i < n; i++) {
                int key = keys[i];
                TriangleRenderer face = faces[i];
                int j = i;
                for (; j >= gap && keys[j - gap] > key; j -= gap) {
                    keys[j] = keys[j - gap];
                    faces[j] = faces[j - gap];
                }
                keys[j] = key;
                faces[j] = face;
            }
        }
    }
}
