package com.alsara.hrvtrain.utils;

import java.util.Random;

public class StringUtils {
    public static boolean checkEmailSyntax(String email){

        if(!email.contains("@")){
            return false;
        }

        if(email.indexOf("@") != email.lastIndexOf("@")){
            return false;
        }

        if(email.indexOf("@") < 1){
            return false;
        }

        if(email.indexOf("@") == email.length()-1){
            return false;
        }

        return true;
    }

    /**
     * The length is drawn from minLength to maxLength inclusive, and each character comes from
     * codes 97 to 122, the lowercase letters a to z.
     */
    public static String randomString(int minLength, int maxLength) {

        int targetStringLength = (new Random()).nextInt(maxLength - minLength + 1) + minLength;

        Random random = new Random();
        StringBuilder buffer = new StringBuilder(targetStringLength);
        for (int i = 0; i < targetStringLength; i++) {
            int randomLimitedInt = 97 + (int)(random.nextFloat() * (122 - 97 + 1));
            buffer.append((char) randomLimitedInt);
        }
        return buffer.toString();
    }
}
