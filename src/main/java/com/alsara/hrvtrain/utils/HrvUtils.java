/*
 * Heart-rate-variability math and checks on the stored measures. Beat intervals pass through
 * detectErrors, then filterIntervals, then consecutiveDistances, then computeHrvRmssd to give an
 * RMSSD value. hrvProgressionValid compares the last week's stored RMSSD with the four weeks
 * before it. removeFutureHrvs drops measures after a given day.
 */
package com.alsara.hrvtrain.utils;

import android.content.Context;

import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.HrvMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HrvUtils {

    /**
     * Returns false when today has no value, which is stored as -1. Otherwise, the sort leaves the
     * newest day at index 0 and the oldest at the end, and histories spanning 14 days or less are
     * accepted outright.
     */
    public static boolean hrvProgressionValid(Context context){
        int todayHrvValue = PreferencesHandler.getTodayHrvValue(context);
        ArrayList<HrvMeasure> hrvValueList = PreferencesHandler.getHrvValueList(context);

        //faltan medidas hoy
        if(todayHrvValue == -1){
            return false;
        }

        Collections.sort(hrvValueList, new Comparator<HrvMeasure>() {
            @Override
            public int compare(HrvMeasure a, HrvMeasure b) {
                if(a.getDay() == b.getDay()){
                    return 0;
                }else if(a.getDay() < b.getDay()){
                    return 1;
                }else{
                    return -1;
                }
            }
        });

        //se actualiza desde el primero que se hizo
        int firstUsageDay = hrvValueList.get(hrvValueList.size() - 1).getDay();
        int lastUsageDay = hrvValueList.get(0).getDay();

        //errores de las primeras dos semanas
        if(lastUsageDay - firstUsageDay <= 14){
            return true;
        }

        //calcular media y desviacion 7
        double mean_7 = 0;
        double mean_7_items = 0;
        double std_7 = 0;
        double std_7_items = 0;

        //calcular media y desviacion 35
        double mean_35 = 0;
        double mean_35_items = 0;

        // Days 0 to 6 before the newest form the recent week. Days 7 to 34 form the baseline, and
        // anything older is ignored.
        for(HrvMeasure hrvMeasure:hrvValueList){
            if(lastUsageDay - hrvMeasure.getDay() < 7){
                mean_7_items++;
                mean_7 += hrvMeasure.getRMSSD();
            }else if(lastUsageDay - hrvMeasure.getDay() < 35){
                mean_35_items++;
                mean_35 += hrvMeasure.getRMSSD();
            }
        }

        mean_7 = mean_7_items == 0? 0:mean_7/mean_7_items;
        mean_35 = mean_35_items == 0? 0:mean_35/mean_35_items;

        // The spread is the population standard deviation of the baseline around the baseline
        // mean, even though the variable is named for the week.
        for(HrvMeasure hrvMeasure:hrvValueList) {
            if (lastUsageDay - hrvMeasure.getDay() >= 7 && lastUsageDay - hrvMeasure.getDay() < 35) {
                std_7_items++;
                std_7 += Math.pow(hrvMeasure.getRMSSD() - mean_35, 2);
            }
        }

        std_7 = std_7_items == 0? 0:std_7/std_7_items;
        std_7 = Math.sqrt(std_7);

        // Options 0 to 3 scale the band to 1, 0.75, 0.5 or 0.25 of the spread, and any other
        // option keeps 0.25. Example: baseline mean 50, spread 8, option 2 gives a band of 46 to
        // 54, so a recent mean of 55 returns false.
        double stdDiscount = 0.25;
        switch(PreferencesHandler.getStdRangeOption(context)){
            case 0:
                stdDiscount = 1;
                break;
            case 1:
                stdDiscount = 0.75;
                break;
            case 2:
                stdDiscount = 0.5;
                break;
            case 3:
                stdDiscount = 0.25;
                break;
        }
        std_7 = std_7 * stdDiscount;

        if(mean_7 > mean_35 + std_7){
            return false;
        }

        if(mean_7 < mean_35 - std_7){
            return false;
        }

        return true;
    }

    /**
     * Keeps measures whose day number is on or before the reference day and saves the shortened
     * list back.
     */
    public static void removeFutureHrvs(Context context, long referenceDate){
        ArrayList<HrvMeasure> hrvMeasures = PreferencesHandler.getHrvValueList(context);
        ArrayList<HrvMeasure> hrvMeasuresFiltered = new ArrayList<HrvMeasure>();

        int dayTrainingDone = DateUtils.dayFromJan012020(referenceDate);

        for(HrvMeasure hrvMeasure:hrvMeasures){
            if(hrvMeasure.getDay() <= dayTrainingDone){
                hrvMeasuresFiltered.add(hrvMeasure);
            }
        }

        PreferencesHandler.saveHrvValueList(context, hrvMeasuresFiltered);
    }

    /**
     * Example: 30 years gives round(211 - 19.2) = 192, and 70 years gives round(208 - 49) = 159.
     */
    public static int computeMaxHr(int birthYears){
        if(birthYears >= 65){
            return (int)Math.round(208-0.70*birthYears);
        }else{
            return (int)Math.round(211 - 0.64*birthYears);
        }
    }

    //detector de errores:
    //marcar intervalos que se alejan mucho de la media
    //es decir Ii/media > 1.5 o < 0.7
    public static ArrayList<Integer> detectErrors(ArrayList<Integer> intervals, float mean){
        // Returns one flag per interval, in the same order. Example with mean 800: 1250 has ratio
        // 1.5625 and 550 has ratio 0.6875, so both get 1.
        ArrayList<Integer> erroresInfo = new ArrayList<Integer>();

        for(int i = 0; i < intervals.size(); i++){
            //factor de error: 0 si no hay error, 1 si hay.
            int factor_de_error = 0;

            double ratio = intervals.get(i).floatValue() / mean;

            if(ratio > 1.5){
                factor_de_error = 1;
            }else if(ratio < 0.7){
                factor_de_error = 1;
            }

            erroresInfo.add(factor_de_error);
        }

        return erroresInfo;
    }

    /**
     * Uses the flags by index, so erroresInfo must be at least as long as intervals.
     */
    public static ArrayList<Integer> filterIntervals(ArrayList<Integer> intervals, ArrayList<Integer> erroresInfo){
        ArrayList<Integer> filteredIntervalos = new ArrayList<Integer>();

        for(int i = 0; i < intervals.size(); i++){
            if(erroresInfo.get(i) == 0){
                filteredIntervalos.add(intervals.get(i));
            }
        }

        return filteredIntervalos;
    }

    /**
     * Returns n - 1 signed differences of neighbouring intervals, and an empty list for zero or
     * one interval.
     */
    public static ArrayList<Long> consecutiveDistances(ArrayList<Integer> filteredIntervalos){
        ArrayList<Long> filteredDeltas = new ArrayList<Long>();

        for(int i = 1; i < filteredIntervalos.size(); i++){
            long distance = filteredIntervalos.get(i) - filteredIntervalos.get(i-1);
            filteredDeltas.add(distance);
        }

        return filteredDeltas;
    }

    public static double computeHrvRmssdFromIntervals(ArrayList<Integer> intervals, boolean testMode){
        //definido como la raiz cuadrada del promedio de los cuadrados de las diferencias entre intervalos adyacentes
        ArrayList<Long> distances;
        ArrayList<Integer> erroresInfo;
        // The mean includes every interval, outliers too, because it is taken before filtering.
        float mean = MathUtils.mean(intervals);

        // Test mode flags nothing, so every interval is kept.
        if(testMode){
            erroresInfo = new ArrayList<Integer>();
            for(int i = 0; i < intervals.size(); i++){
                erroresInfo.add(0);
            }
        }else{
            erroresInfo = detectErrors(intervals, mean);
        }

        intervals = filterIntervals(intervals, erroresInfo);

        distances = consecutiveDistances(intervals);

        return computeHrvRmssd(distances, 2, 98);
    }

    /**
     * lower and upper are percentages of the sorted absolute differences, and indices from
     * ceil(size*lower/100) up to ceil(size*upper/100) inclusive are kept. Example: 100 differences
     * with 2 and 98 keep indices 2 to 98, dropping the two smallest and the largest. An empty list
     * returns 0.
     */
    public static double computeHrvRmssd(ArrayList<Long> filteredDeltas, int lower, int upper){
        ArrayList<Long> absDistances = new ArrayList<Long>();

        //tomar valor absoluto
        for(long delta:filteredDeltas){
            absDistances.add(Math.abs(delta));
        }

        //ordenar y tomar el percentil lower-upper para quitar outliers
        Collections.sort(absDistances);

        int lowerIndex = (int)Math.ceil(absDistances.size()*lower/((double)100));
        int upperIndex = (int)Math.ceil(absDistances.size()*upper/((double)100));

        double rmssd = 0;
        double rmssd_terms = 0;

        for(int i = 0; i < absDistances.size(); i++){
            if(i >= lowerIndex && i <= upperIndex){
                rmssd += Math.pow(absDistances.get(i), 2);
                rmssd_terms++;
            }
        }

        rmssd = rmssd_terms == 0? 0 : rmssd/rmssd_terms;
        rmssd = Math.sqrt(rmssd);

        return rmssd;
    }


}
