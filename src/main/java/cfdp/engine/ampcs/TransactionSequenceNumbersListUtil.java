package cfdp.engine.ampcs;

import java.util.List;

/**
 * This enum provides utility methods that make working with ordered lists of transaction sequence numbers easier.
 */
public enum TransactionSequenceNumbersListUtil {
    INSTANCE;

    /**
     * This method sorts a given list of transaction sequence numbers using the Unsigned Long comparison rules into numerical order.
     * @param list The list to be sorted.
     */
    public void sort(List<List<Long>> list) {
        // Locking on the list keeps the sort from interleaving with other code that synchronizes
        // on the same list.
        synchronized (list) {
            list.sort((l1, l2) -> {
                // An element of size 1 is a single number and a larger element is a range [start,
                // end]; an empty element throws. All comparisons are unsigned.
                int firstComparison = Long.compareUnsigned(l1.get(0), l2.get(0));
                if (firstComparison != 0)
                    return firstComparison;

                // The first of both sequence numbers match, so sort on the second
                if(l1.size() > 1 && l2.size() > 1)
                    return Long.compareUnsigned(l1.get(1), l2.get(1));

                // One of the sequence numbers that have a common first component do so as a range
                if(l1.size() == 1 && l2.size() > 1)
                    return -1;  // The range comes after

                // Between a single number and a range with the same start, the single number sorts
                // first.
                if(l1.size() > 1 && l2.size() == 1)
                    return 1;

                // Both are single sequence numbers with the same value
                return 0;
            });
        }
    }

    /**
     * This method determines if a given number (single sequence number or range) in a list of sequence numbers (singles or ranges)
     * matches a given sequence number.
     * @param list The list of single and/or ranges of Unsigned Long transaction sequence numbers to be checked for a match.
     * @param num  The Unsigned Long transaction sequence number to be matched.
     * @return  True if the designated number matches any range or single sequence number, false otherwise.
     */
    public boolean matches(List<List<Long>> list, long num) {
        // Range bounds are inclusive, so [5, 9] matches both 5 and 9; only the first two values of
        // an element are read.
        for(List<Long> s : list) {
            // We use pairs to represent both
            if((s.size() == 1 && Long.compareUnsigned(s.get(0), num) == 0) || // a single sequence number or
                 (s.size() > 1 && Long.compareUnsigned(s.get(0), num) <= 0 && Long.compareUnsigned(s.get(1), num) >= 0)) { // a step within range
                return true;
            }
        }
        return false;
    }
}
