/*
 * Orders activity records by their minDate field, ascending, with an in-place quicksort that
 * compares the integers CityActivityDateController.calculateDate gives for each date string. sort
 * stores the caller's list in contentList and reorders it directly, so the list returned is the
 * same object that was passed in.
 */
package tw.com.ralvobex.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * @note         sort data of activity
 */

public class DateQuickSort {
    List<Map<String, String>> contentList = new ArrayList<Map<String, String>>();
    CityActivityDateController adc = new CityActivityDateController();
    private int number;

    /**
     * sort the data according active date
     */
    public List<Map<String, String>> sort(List<Map<String, String>> values) {
        // Null or empty input comes back unchanged, with no sorting.
        if (values == null || values.isEmpty()) {
            return values;
        }

        this.contentList = values;
        number = contentList.size();
        quicksort(0, number - 1);
        return contentList;
    }


    private void quicksort(int low, int high) {
        int i = low;
        int j = high;
        int pivot = adc.calculateDate((contentList.get((high - low) / 2 + low).get("minDate")));

        // Partition step: i stops at a record not below the pivot, j at one not above it, and the
        // pair is swapped; records with equal dates may change their order.
        while (i <= j) {
            while (adc.calculateDate((contentList.get(i).get("minDate"))) < pivot) {
                i++;
            }
            while (adc.calculateDate((contentList.get(j).get("minDate"))) > pivot) {
                j--;
            }

            if (i <= j) {
                exchange(i, j);
                i++;
                j--;
            }
        }

        if (low < j) {
            quicksort(low, j);
        }
        if (i < high) {
            quicksort(i, high);
        }
    }

    private void exchange(int first, int second) {
        Collections.swap(contentList, first, second);
    }
}
