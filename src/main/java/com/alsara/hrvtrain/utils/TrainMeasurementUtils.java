/*
 * Training rules over a list of TrainingDone entries that are read in stored order and expected to
 * be in date order. Stars and weekly counts take only entries from Monday up to the reference
 * day's weekday, and from less than 7 days back. increaseLevel combines the star count with
 * starsForUpgrade and alreadyIncreasedLevel to decide a level-up. The two mapping methods
 * translate between level, recommendation and intensity code.
 */
package com.alsara.hrvtrain.utils;

import android.content.Context;

import com.alsara.hrvtrain.handlers.PreferencesHandler;
import com.alsara.hrvtrain.model.TrainingDone;

import java.util.ArrayList;
import java.util.Calendar;

public class TrainMeasurementUtils {

    public static int getStars(Context context, ArrayList<TrainingDone> trainingsDone, long referenceDate){
        int stars = 0;
        int lastStarDay = -1;

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(referenceDate);

        int today = DateUtils.dayFromJan012020(todayCal.getTimeInMillis());

        int todayDayOfWeek = DateUtils.dayOfWeekStartingMonday(todayCal.get(Calendar.DAY_OF_WEEK));

        for(TrainingDone trainingDone:trainingsDone){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(trainingDone.getDateMs());
            int day = DateUtils.dayFromJan012020(cal.getTimeInMillis());
            int currentDayOfWeek = DateUtils.dayOfWeekStartingMonday(cal.get(Calendar.DAY_OF_WEEK));

            // Less than 7 days back and a weekday no later than today's means the same
            // Monday-based week. Example: on a Wednesday, last Thursday (weekday 4 > 3) is
            // skipped, while Monday two days ago counts.
            if((today - day) < 7){
                if(currentDayOfWeek > todayDayOfWeek) continue;

                // lastStarDay keeps only the last starred day, so same-day high entries count once
                // when they sit next to each other in the list.
                if(day != lastStarDay){
                    if(trainingDone.getIntensity() == TrainingDone.HIGH_TRAIN_INTENSITY){
                        stars++;
                        lastStarDay = day;
                    }
                }
            }

        }

        return stars;
    }

    public static boolean alreadyTrainedToday(Context context, ArrayList<TrainingDone> trainingsDone){

        int today = DateUtils.dayFromJan012020(DateUtils.getCurrentMs(context));

        // Looks only at the last entry, which is taken as the most recent.
        if(trainingsDone.size()-1 >= 0){
            TrainingDone lastTraining = trainingsDone.get(trainingsDone.size()-1);

            int lastTrainingDay = DateUtils.dayFromJan012020(lastTraining.getDateMs());

            if(today - lastTrainingDay == 0){
                return true;
            }
        }

        return false;
    }

    /**
     * Same week window as getStars, but it uses the current time and counts every entry, including
     * several on one day. With onlyHigh set, only high-intensity entries count.
     */
    public static int getAllTrainingsThisWeek(Context context, ArrayList<TrainingDone> trainingsDone, boolean onlyHigh){
        int trainingsDoneThisWeek = 0;

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(DateUtils.getCurrentMs(context));

        int today = DateUtils.dayFromJan012020(todayCal.getTimeInMillis());

        int todayDayOfWeek = DateUtils.dayOfWeekStartingMonday(todayCal.get(Calendar.DAY_OF_WEEK));

        for(TrainingDone trainingDone:trainingsDone){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(trainingDone.getDateMs());
            int day = DateUtils.dayFromJan012020(cal.getTimeInMillis());
            int currentDayOfWeek = DateUtils.dayOfWeekStartingMonday(cal.get(Calendar.DAY_OF_WEEK));

            if((today - day) < 7){
                if(currentDayOfWeek > todayDayOfWeek) continue;
                if(onlyHigh && trainingDone.getIntensity() != TrainingDone.HIGH_TRAIN_INTENSITY) continue;
                trainingsDoneThisWeek++;
            }

        }

        return trainingsDoneThisWeek;
    }

    /**
     * Index 0 holds yesterday's intensity and index 1 holds the day before's, with NO_TRAIN where
     * none exists. The walk goes from the end of the list and passes over today's entries. It
     * stops at the first entry more than two days old. When one day has several entries, the one
     * earliest in the list is written last and wins.
     */
    public static ArrayList<Integer> lastTwoTrainingSessions(Context context, ArrayList<TrainingDone> trainingsDone){
        ArrayList<Integer> lastSessions = new ArrayList<Integer>();
        lastSessions.add(TrainingDone.NO_TRAIN);
        lastSessions.add(TrainingDone.NO_TRAIN);

        int todayDay = DateUtils.dayFromJan012020(DateUtils.getCurrentMs(context));

        for(int i = trainingsDone.size()-1; i >= 0; i--){
            TrainingDone trainingDone = trainingsDone.get(i);
            int day = DateUtils.dayFromJan012020(trainingDone.getDateMs());

            if(todayDay - day == 1){
                lastSessions.set(0, trainingDone.getIntensity());
            }else if(todayDay - day== 2){
                lastSessions.set(1, trainingDone.getIntensity());
            }else if(todayDay - day > 2){
                return lastSessions;
            }
        }

        return lastSessions;
    }

    public static boolean increaseLevel(Context context,
                                        ArrayList<TrainingDone> trainingsDoneList,
                                        long referenceDate, long correctedSystemTime, int currentLevel){
        // Level 33 never rises. Otherwise the week's stars must reach the level's need, and no
        // increase may already have happened this week.
        if(currentLevel == 33){
            return false;
        }
        return getStars(context, trainingsDoneList, referenceDate) >= starsForUpgrade(currentLevel) && !alreadyIncreasedLevel(context, referenceDate, correctedSystemTime);
    }

    /**
     * Levels up to 20 need 2 stars, levels 21 to 28 need 3, and levels above 28 need 4.
     */
    public static int starsForUpgrade(int currentLevel){
        int starsNeeded = 2;

        if(currentLevel > 28){
            starsNeeded = 4;
        }else if(currentLevel > 20){
            starsNeeded = 3;
        }

        return starsNeeded;
    }

    /**
     * Reads correctedSystemTime as the time of the last increase. Seven days or more later gives
     * false, and one day or less gives true. In between, the result is true when the reference
     * weekday is later than the start weekday, so both fall in one Monday-based week. Example:
     * start Friday, reference the next Tuesday, gives 2 > 5, which is false.
     */
    public static boolean alreadyIncreasedLevel(Context context, long referenceMs, long correctedSystemTime){
        if(referenceMs - correctedSystemTime >= 7*24*60*60*1000){
            return false;
        }else if(referenceMs - correctedSystemTime <= 24*60*60*1000){
            return true;
        }else{
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(correctedSystemTime);

            Calendar currentTime = Calendar.getInstance();
            currentTime.setTimeInMillis(referenceMs);

            return DateUtils.dayOfWeekStartingMonday(currentTime.get(Calendar.DAY_OF_WEEK)) > DateUtils.dayOfWeekStartingMonday(startTime.get(Calendar.DAY_OF_WEEK));
        }
    }

    /**
     * Unlike removeFutureHrvs, this compares exact milliseconds, so later entries on the reference
     * day are also removed.
     */
    public static void removeFutureTrainings(Context context, long referenceDate){
        ArrayList<TrainingDone> trainingsDone = PreferencesHandler.getTrainingsDone(context);
        ArrayList<TrainingDone> trainingsDoneFiltered = new ArrayList<TrainingDone>();

        for(TrainingDone trainingDone:trainingsDone){
            if(trainingDone.getDateMs() <= referenceDate){
                trainingsDoneFiltered.add(trainingDone);
            }
        }

        PreferencesHandler.saveTrainingsDone(context, trainingsDoneFiltered);
    }

    /**
     * Recommendation 1 maps to intensity 1 to 3 and recommendation 2 to intensity 2 to 6, rising
     * at the level thresholds. Any other recommendation gives 0.
     */
    public static int getIntensityForLevelAndRecommendation(int currentLevel, int recommendation){
        if(recommendation == 1){
            if(currentLevel < 13){
                return 1;
            }else if(currentLevel < 25){
                return 2;
            }else{
                return 3;
            }
        }else if(recommendation == 2){
            if(currentLevel < 5){
                return 2;
            }else if(currentLevel < 9){
                return 3;
            }else if(currentLevel < 15){
                return 4;
            }else if(currentLevel < 25){
                return 5;
            }else{
                return 6;
            }
        }else{
            return 0;
        }
    }

    /**
     * Intensity 1 always gives 1. Intensities 2 to 5 give 2 below levels 5, 9, 13 and 25 in turn,
     * and 1 otherwise. Any other value, including 0 and 6, gives 2. Example: intensity 3 at level
     * 7 gives 2.
     */
    public static int getRecommendationFromLevelAndIntensity(int currentLevel, int trainIntensity){
        int recommendation = 1;

        if(trainIntensity == 1){
            recommendation = 1;
        }else if(trainIntensity == 2){
            if(currentLevel < 5){
                recommendation = 2;
            }else{
                recommendation = 1;
            }
        }else if(trainIntensity == 3){
            if(currentLevel < 9){
                recommendation = 2;
            }else{
                recommendation = 1;
            }
        }else if(trainIntensity == 4){
            if(currentLevel < 13){
                recommendation = 2;
            }else{
                recommendation = 1;
            }
        }else if(trainIntensity == 5){
            if(currentLevel < 25){
                recommendation = 2;
            }else{
                recommendation = 1;
            }
        }else{
            recommendation = 2;
        }

        return recommendation;
    }

    /**
     * Splits at level 20, as starsForUpgrade does: 3 up to level 20 and 4 above it.
     */
    public static int recommendedTrainingsPerWeek(int currentLevel){
        return currentLevel > 20?4:3;
    }
}
