/*
 * Date helpers built on java.util.Calendar in the default time zone. getCurrentMs supplies the
 * app's "now", switching to a stored fake date in test mode. getMsPassed and getTimePassed build
 * on it to give Spanish "time ago" text through msAsString. dayFromJan012020 turns a moment into a
 * day count so that days can be subtracted. currentExerciseWeek combines that count with the
 * stored first-usage time and dayOfWeekStartingMonday to number Monday-based weeks.
 */
package com.alsara.hrvtrain.utils;

import android.content.Context;

import com.alsara.hrvtrain.handlers.PreferencesHandler;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String getTimePassed(Context context, long dateMs){
        return msAsString(getMsPassed(context, dateMs));
    }

    /**
     * Uses getCurrentMs, so in test mode the elapsed time is measured from the stored fake date
     * rather than the clock.
     */
    public static long getMsPassed(Context context, long dateMs){
        return getCurrentMs(context) - dateMs;
    }

    /**
     * Starts from now and overwrites only year, month and day with the stored birth date, so the
     * time of day stays the current one. Whole years come from dividing by fixed 365-day years and
     * flooring.
     */
    public static int yearsOld(Context context){
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        birthDate.set(Calendar.YEAR, PreferencesHandler.getUserBirthDateYear(context));
        birthDate.set(Calendar.MONTH, PreferencesHandler.getUserBirthDateMonth(context));
        birthDate.set(Calendar.DAY_OF_MONTH, PreferencesHandler.getUserBirthDateDay(context));

        return (int)Math.floor((today.getTimeInMillis() - birthDate.getTimeInMillis())/((double)365*24*60*60*1000));
    }

    /**
     * Each unit is truncated from the one before it, and the largest non-zero unit picks the text.
     * Months are 30-day blocks and years are 365-day blocks, so 45 days gives "hace un mes" and
     * 400 days gives "hace un año". Under one minute, and any negative input, gives "ahora mismo".
     */
    public static String msAsString(long milliseconds){
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long months = days / 30;
        long years = days / 365;

        if(years > 0){
            if(years == 1){
                return "hace un año";
            }else{
                return String.format("hace %d años", years);
            }
        }else if(months > 0){
            if(months == 1){
                return "hace un mes";
            }else{
                return String.format("hace %d meses", months);
            }
        }else if(days > 0){
            if(days == 1){
                return "hace un día";
            }else{
                return String.format("hace %d días", days);
            }
        }else if(hours > 0){
            if(hours == 1){
                return "hace una hora";
            }else{
                return String.format("hace %d horas", hours);
            }
        }else if(minutes > 0){
            if(minutes == 1){
                return "hace un minuto";
            }else{
                return String.format("hace %d minutos", minutes);
            }
        }else{
            return "ahora mismo";
        }
    }

    /**
     * Day number in the default time zone. 2020 counts 366 days and each later year 365, plus one
     * day for each leap year from 2024 once it has ended. 1 Mar 2021 gives 366 + 60 = 426. Years
     * before 2020 add nothing, so earlier dates give only their day of year.
     */
    public static int dayFromJan012020(long ms){
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTimeInMillis(ms);

        int currentYear = otherCalendar.get(Calendar.YEAR);

        int days = 0;
        if(currentYear > 2020){
            days = (currentYear - 2021)*365 + 366;
        }

        //add the leap days of the years since 2021
        if(currentYear > 2024){
            days += (currentYear - 2021) / 4;
        }

        days += otherCalendar.get(Calendar.DAY_OF_YEAR);

        return days;
    }

    /**
     * Central source of "now": in test mode it returns the stored fake date instead of the clock,
     * so the day and week helpers follow that date.
     */
    public static long getCurrentMs(Context context){
        if(PreferencesHandler.getTestMode(context)){
            return PreferencesHandler.getFakeDateMs(context);
        }else{
            return new Date().getTime();
        }
    }

    /**
     * Builds 1 Jan 2020 at 10:00 in the default zone; seconds and milliseconds keep the values of
     * the moment it is called.
     */
    public static Calendar fakeExperimentStart(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2020);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        return calendar;
    }

    /**
     * Week 1 runs from first use up to the Sunday that ends that Monday-based week. Example: first
     * use on a Wednesday with day number 10 moves firstDayApp to 14. Days 14 and earlier give 1,
     * days 15 to 21 give 2, and day 22 gives 3.
     */
    public static int currentExerciseWeek(Context context, long today){
        int dayToday = dayFromJan012020(today);

        long firstAppUsage = PreferencesHandler.getFirstAppUsage(context);
        int firstDayApp = dayFromJan012020(firstAppUsage);
        Calendar firstAppDate = Calendar.getInstance();
        firstAppDate.setTimeInMillis(firstAppUsage);

        //move to the last day of the week of the first app usage
        firstDayApp += 7 - dayOfWeekStartingMonday(firstAppDate.get(Calendar.DAY_OF_WEEK));

        return (int)Math.ceil(((double)(dayToday - firstDayApp))/7)+1;
    }

    /**
     * Turns Calendar's numbering (SUNDAY = 1, MONDAY = 2, and so on) into Monday = 1 up to Sunday
     * = 7.
     */
    public static int dayOfWeekStartingMonday(int dayOfWeekSunday){
        if(dayOfWeekSunday == Calendar.SUNDAY){
            return 7;
        }else{
            return dayOfWeekSunday - 1;
        }
    }
}
