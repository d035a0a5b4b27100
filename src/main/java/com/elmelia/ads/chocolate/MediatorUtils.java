/*
 * Provides null-tolerant readers for a Mediator's partner fields, and picks the auction winner.
 * selectWinner sorts the caller's list in place by priority and then by yield. It then takes the
 * leading run of mediators that have an ad and share the top priority and yield. A tie within that
 * run is broken at random, and the chosen mediator is marked WON.
 */
package com.elmelia.ads.chocolate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

class MediatorUtils {

    /**
     * A missing mediator or partner reads as yield 0. The readers below return null for the type
     * and name and -1 for the priority in the same case.
     */
    static float getYield(Mediator m) {
        if (m == null || m.mPartner == null) {
            return 0;
        }
        return m.mPartner.getYield();
    }

    static String getType(Mediator m) {
        if (m == null || m.mPartner == null) {
            return null;
        }
        return m.mPartner.getType();
    }

    static String getPartnerName(Mediator m) {
        if (m == null || m.mPartner == null) {
            return null;
        }
        return m.mPartner.getPartnerName();
    }

    static int getPriority(Mediator m) {
        if (m == null || m.mPartner == null) {
            return -1;
        }
        return m.mPartner.getPriority();
    }

    static LVDOConstants.BlockReason getLVDOAdStatus(Mediator m) {
        if (m == null) {
            return null;
        }
        return m.getLVDOAdStatus();
    }

    /**
     * Reorders the caller's list in place. The comparator reads mPartner directly, so every
     * element needs a non-null mediator with a partner.
     */
    static void sortMediators(List<Mediator> mediators) {
        Collections.sort(mediators, new Comparator<Mediator>() {
            @Override
            public int compare(Mediator o1, Mediator o2) {
                return compareMediators(o1, o2);
            }

            /*
             * compare two mediators based on priority and yield.
             * priority comparison is ascending order. (lower value is higher priority)
             * yield comparison is descending order. (higher value is higher priority)
             */
            public int compareMediators(Mediator o1, Mediator o2) {
                // Priority sorts ascending: priorities 1 and 3 give -2, so priority 1 sorts first.
                // On equal priority, yields 2.0 and 1.5 place the 2.0 mediator first.
                int priorityDiff = o1.mPartner.getPriority() - o2.mPartner.getPriority();
                if (priorityDiff == 0) {
                    return Float.compare(o2.mPartner.getYield(), o1.mPartner.getYield());
                }
                return priorityDiff;
            }
        });
    }

    static Mediator selectWinner(List<Mediator> harmonizedList) {
        if (harmonizedList == null || harmonizedList.isEmpty()) {
            return null;
        }

        // The caller sees its list in the new order after this returns.
        sortMediators(harmonizedList); //Sort 1. Priority 2. yield

        //select winner from list
        Mediator winner = selectFuzzyBest(harmonizedList);

        if (winner != null) {
            // Only the chosen mediator has its status set; the others keep theirs.
            winner.setLVDOAdStatus(LVDOConstants.BlockReason.WON);
        }

        return winner;
    }

    private static Mediator selectFuzzyBest(List<Mediator> list) {

        // A single mediator is returned only when it has an ad.
        if (list.size() == 1) {
            return list.get(0).hasAd() ? list.get(0) : null;
        }

        List<Mediator> groupedList = new ArrayList<>(list.size());

        // The -100 pair marks that no group has been started yet.
        float yield = -100f;
        int priority = -100;
        Mediator mediator;
        for (int i = 0; i < list.size(); i++) {
            mediator = list.get(i);

            // A mediator without an ad is skipped and does not end the group. For example, with
            // sorted entries A(p1, y2, no ad), B(p1, y2), C(p1, y2) and D(p1, y1), the group is B
            // and C, and D stops the loop.
            if (!mediator.hasAd()) {
                continue;
            }

            if (yield == -100f && priority == -100) {
                yield = MediatorUtils.getYield(mediator);
                priority = MediatorUtils.getPriority(mediator);
                groupedList.add(mediator);
            } else {
                if (yield == MediatorUtils.getYield(mediator) && priority == MediatorUtils.getPriority(mediator)) {
                    groupedList.add(mediator);
                } else {
                    // The list is sorted, so equal priority and yield sit next to each other, and
                    // the first mismatch ends the group.
                    break;
                }
            }
        }

        if (groupedList.size() > 1) {
            // generate bounded by grouped list only
            int index = new Random().nextInt(groupedList.size());
            ChocolateLogger.d("MediatorUtils", "fuzzyBest index: " + index + " of " + groupedList.size() + " in group. total mediators: " + list.size());
            return groupedList.get(index);
        } else if (groupedList.size() == 1) {
            return groupedList.get(0);
        }

        // Reached only when no mediator in the list has an ad.
        return null;
    }

}
