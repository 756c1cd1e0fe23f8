// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /**
     * @return the elements of the first list that the second holds too, in the first list's order
     */
    public static List intersection(List pList1, List pList2) {
        List vResult = new ArrayList();
        for (int i = 0; i < pList1.size(); i++) {
            if (pList2.contains(pList1.get(i))) {
                vResult.add(pList1.get(i));
            }
        }
        return vResult;
    }

    /**
     * @return the first list, then the elements that only the second holds
     */
    public static List union(List pList1, List pList2) {
        List vResult = new ArrayList(pList1);
        for (int i = 0; i < pList2.size(); i++) {
            if (!pList1.contains(pList2.get(i))) {
                vResult.add(pList2.get(i));
            }
        }
        return vResult;
    }
}
