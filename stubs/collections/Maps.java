// Stand-in for the Kotlin runtime's map helpers: a map of the pairs, in their order.
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair;

public final class Maps {
    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
