/*
 * Supplies the metric label names in the fixed order that DmgLabels.toLabels and MetricHolder's
 * value arrays follow, plus helpers that extend the seven base names.
 */
package com.priberix.dmg.sdk4.comm.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LabelHelper {

    public static String[] labels() {
        return labelList().toArray(new String[0]);
    }

    public static String[] appendMoreLabels(String ...moreLabels) {
        List<String> labels = labelList();
        labels.addAll(Arrays.asList(moreLabels));
        return labels.toArray(new String[0]);
    }

    public static String[] toArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /**
     * Builds a new mutable list on each call, which appendMoreLabels relies on when it adds names
     * after the seven base ones.
     */
    public static List<String> labelList() {
        List<String> labels = new ArrayList<String>();
        labels.add("project_code".intern());
        labels.add("app_code".intern());
        labels.add("instance_id".intern());
        labels.add("cluster_code".intern());
        labels.add("zone_code".intern());
        labels.add("flow_group_code".intern());
        labels.add("topic".intern());
        return labels;
    }

    public static void main(String[] args) {
        // Prints the eight names of the send-failure set, ending with error.
        String[] labels = LabelHelper.appendMoreLabels("error");
        for (String l : labels) {
            System.out.println(l);
        }
    }
}
