/*
 * Sorts lists of places in place by one of several orders. Each order is a comparator that puts
 * sponsored places first and null entries last before it applies its own key. Every public method
 * goes through sortBy, which logs the sort and calls Collections.sort. If that throws
 * IllegalArgumentException, sortBy runs the sort again with a quicksort that picks random pivots.
 * Any other failure is logged, and the list stays as it was when the error occurred.
 */
package com.solvirio.topplaces.Util;

import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.Place;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Place comparator implementations.
 *
 */
public final class PlaceComparators {
    private final static String TAG = PlaceComparators.class.getSimpleName();

    /**
     * Sorts by prominence, then by rating.
     *
     * @param toSort
     */
    public static void sortByProminence(List<Place> toSort) {
        sortBy("prominence", toSort, PlaceComparatorProminence.INSTANCE);
    }

    public static void sortAlphabetically(List<Place> toSort) {
        sortBy("name", toSort, PlaceComparatorAlphabetical.INSTANCE);
    }

    public static void sortByRatings(List<Place> toSort) {
        sortBy("ratings", toSort, PlaceComparatorRating.INSTANCE);
    }

    public static void sortByDistance(List<Place> toSort, double cLAt, double cLng) {
        sortBy("distance", toSort, new PlaceComparatorDistance(cLAt, cLng));
    }

    public static void sortByPriceLow(List<Place> toSort) {
        sortBy("price low", toSort, PlaceComparatorPriceLow.INSTANCE);
    }

    /**
     * High-to-low order comes from reversing a low-to-high comparator, whose null and sponsored
     * branches are written the other way round so that after reversal they still come last and
     * first.
     */
    public static void sortByPriceHigh(List<Place> toSort) {
        sortBy("price high", toSort, PlaceComparatorPriceHigh2.REVERSED);
    }

    public static void sortByDate(List<Place> toSort) {
        sortBy("date", toSort, PlaceComparatorDate.INSTANCE);
    }

    private static void sortBy(String descr, List<Place> toSort, Comparator<Place> comparator) {
        try {
            SmartLog.d(TAG, "sorting by " + descr + " (" + toSort.size() + " places)");
            Collections.sort(toSort, comparator);
        } catch (IllegalArgumentException iae) {
            SmartLog.w(TAG, "handled error while sorting by " + descr + ": " + iae);
            // Collections.sort throws IllegalArgumentException when it finds that a comparator
            // breaks its contract; QuickSort makes no such check, so it finishes with some order.
            QuickSort.sort(toSort, comparator);
        } catch (Throwable th) {
            SmartLog.e(TAG, th, "sorting by " + descr + ": " + th);
        }
    }

    private final static class PlaceComparatorProminence implements Comparator<Place> {
        static final Comparator<Place> INSTANCE = new PlaceComparatorProminence();
        @Override
        public int compare(Place lhs, Place rhs) {
            if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else {
                if (lhs.isSponsored && !rhs.isSponsored) {
                    return -1;
                } else if (rhs.isSponsored && !lhs.isSponsored) {
                    return 1;
                } else {
                    double lRating = lhs.getRating();
                    double rRating = rhs.getRating();
                    // A place with rating 0 goes after a rated one whatever their prominence. When
                    // prominence ties, Double.compare gets its arguments swapped so the higher
                    // rating comes first: lhs 4.5 and rhs 3.0 give compare(3.0, 4.5) = -1, so lhs
                    // comes first.
                    if (lRating == 0 && rRating != 0) {
                        return 1;
                    } else if (rRating == 0 && lRating != 0) {
                        return -1;
                    } else {
                        // compare prominence
                        int res = Utils.compare(lhs.getProminence(), rhs.getProminence());
                        // try rating instead
                        return res == 0 ? Double.compare(rRating, lRating) : res;
                    }

                }
            }
        }
    }

    private final static class PlaceComparatorAlphabetical implements Comparator<Place> {
        static final Comparator<Place> INSTANCE = new PlaceComparatorAlphabetical();

        @Override
        public int compare(Place lhs, Place rhs) {
            if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else try {
                if (lhs.isSponsored && !rhs.isSponsored) {
                    return -1;
                } else if (rhs.isSponsored && !lhs.isSponsored) {
                    return 1;
                } else {
                    final String ls = lhs.getName();
                    // Names are compared without case, so "cafe" and "Cafe" tie.
                    final String rs = rhs.getName();
                    // Sort nulls to end
                    return ls == null ? 1 : rs == null ? -1 : ls.compareToIgnoreCase(rs);
                }

            } catch (Throwable th) {
                // An exception from a getter counts as a tie and does not stop the sort.
                SmartLog.e(TAG, th, "PlaceComparatorAlphabetical: " + th);
                return 0;
            }
        }
    }

    private final static class PlaceComparatorRating implements Comparator<Place> {
        static final Comparator<Place> INSTANCE = new PlaceComparatorRating();

        @Override
        public int compare(Place lhs, Place rhs) {
            if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else if (lhs.isSponsored && !rhs.isSponsored) {
                return -1;
            } else if (rhs.isSponsored && !lhs.isSponsored) {
                return 1;
            } else {
                // The arguments are swapped so higher ratings come first, e.g. 4.8 before 4.1.
                return Double.compare(rhs.getRating(), lhs.getRating());
            }
        }
    }

    private final static class PlaceComparatorDistance implements Comparator<Place> {
        private final double cLat, cLng;

        PlaceComparatorDistance(double clat, double clng) {
            cLat = clat;
            cLng = clng;
        }

        @Override
        public int compare(Place lhs, Place rhs) {
            if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else if (lhs.isSponsored && !rhs.isSponsored) {
                return -1;
            } else if (rhs.isSponsored && !lhs.isSponsored) {
                return 1;
            }
            // Every comparison measures from the same centre given to the constructor, and
            // ascending order puts the nearest place first.
            final double thisDist = lhs.getDistance(cLat, cLng);
            final double rhsDist = rhs.getDistance(cLat, cLng);
            return Double.compare(thisDist, rhsDist);
        }
    }

    private final static class PlaceComparatorPriceLow implements Comparator<Place> {
        static final Comparator<Place> INSTANCE = new PlaceComparatorPriceLow();

        @Override
        public int compare(Place lhs, Place rhs) {
            if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else {
                try {
                    if (lhs.isSponsored && !rhs.isSponsored) {
                        return -1;
                    } else if (rhs.isSponsored && !lhs.isSponsored) {
                        return 1;
                    } else {
                        // When only rhs is 999, the second branch returns -1, so 2 vs 999 puts lhs
                        // first. When lhs is 999 and rhs is a known level, lpl < rpl is false, and
                        // the result comes from Utils.compare(999, rpl).
                        final int lpl = lhs.getPriceLevel();
                        final int rpl = rhs.getPriceLevel();
                        // 999 marks an unknown price level
                        return lpl == 999 && lpl < rpl ? 1 :
                                rpl == 999 && lpl != 999 ? -1 :
                                        Utils.compare(lpl, rpl);
                    }
                } catch (Throwable th) {
                    SmartLog.e(TAG, th, "PlaceComparatorPriceLow: " + th);
                    return 0;
                }
            }
        }
    }

    private final static class PlaceComparatorPriceHigh2 implements Comparator<Place> {
        static final Comparator<Place> INSTANCE = new PlaceComparatorPriceHigh2();
        static final Comparator<Place> REVERSED = Collections.reverseOrder(INSTANCE);

        @Override
        public int compare(Place lhs, Place rhs) {
            if (lhs == null) {
                return -1;
            } else if (rhs == null) {
                return 1;
            } else {
                try {
                    if (lhs.isSponsored && !rhs.isSponsored) {
                        return 1;
                    } else if (rhs.isSponsored && !lhs.isSponsored) {
                        return -1;
                    } else {
                        // Through REVERSED, a call compare(a, b) arrives here as compare(b, a).
                        // With a at 999 and b at 3, lpl is 3 and rpl is 999, so the result is
                        // Utils.compare(999, 3) and a is placed after b. Two known levels keep
                        // their plain order here, and the reversal turns that into highest first.
                        final int lpl = lhs.getPriceLevel();
                        final int rpl = rhs.getPriceLevel();
                        // Reversed for sorting, so an unknown price level (999) goes last.
                        return lpl == 999 || rpl == 999 ? Utils.compare(rpl, lpl) :
                                Utils.compare(lpl, rpl);
                    }
                } catch (Throwable th) {
                    SmartLog.e(TAG, th, "PlaceComparatorPriceHigh2: " + th);
                    return 0;
                }
            }
        }
    }

    /**
     * A comparator sorting places by ident, highest first.
     */
    private final static class PlaceComparatorDate implements Comparator<Place> {
        static final Comparator<Place> INSTANCE = new PlaceComparatorDate();


        @Override
        public int compare(Place lhs, Place rhs) {
            if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else {
                try {
                    // The swapped arguments give descending ident order, and a getter failure
                    // counts as a tie.
                    return Utils.compare(rhs.getIdent(), lhs.getIdent());
                } catch (Throwable th) {
                    SmartLog.e(TAG, th, "PlaceComparatorDate: " + th);
                    return 0;
                }
            }
        }
    }

    /**
     * Fallback sorter with no contract checks. It reads and writes the list through get and set,
     * so it is cheap only on random-access lists.
     */
    private static final class QuickSort {
        private static final Random RND = new Random();

        public static <E> void sort(List<E> list, Comparator<? super E> cmp) {
            try {
                // An empty list gives hi = -1, so qsort does nothing. A thrown error, such as a
                // stack overflow from deep recursion, is logged and leaves the list partly sorted.
                qsort(list, 0, list.size() - 1, cmp);
            } catch (Throwable th) {
                SmartLog.e(TAG, th, "QuickSort: " + th);
            }
        }

        private static <E> void qsort(List<E> list, int lo, int hi, Comparator<? super E> cmp) {
            if (hi > lo) {
                int i = partition(list, lo, hi, cmp);
                qsort(list, lo, i - 1, cmp);
                qsort(list, i + 1, hi, cmp);
            }
        }

        private static <E> void swap(List<E> list, int i, int j) {
            // list.set returns the value it replaced, so the old element at i is written to j in
            // one expression; [a, b] with i=0 and j=1 becomes [b, a].
            list.set(j, list.set(i, list.get(j)));
        }

        private static <E> int partition(List<E> list, int lo, int hi, Comparator<? super E> cmp) {
            // Lomuto partition around a random pivot that is first moved to hi. Elements that
            // compare <= the pivot are moved in front of index s, then the pivot is swapped into
            // s, its final place. For [3, 1, 2] with pivot 2, the 1 moves to the front, s ends at
            // 1, and the list becomes [1, 2, 3].
            int p = (RND.nextInt(hi - lo + 1)) + lo;
            E pv = list.get(p);
            swap(list, p, hi);
            int s = lo;
            for (int i = lo; i < hi; i++) {
                if (cmp.compare(list.get(i), pv) <= 0) {
                    swap(list, s++, i);
                }
            }
            swap(list, s, hi);
            return s;
        }
    }

}
