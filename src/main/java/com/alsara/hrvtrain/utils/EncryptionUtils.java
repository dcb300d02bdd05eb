/*
 * Reversible text scrambling with no key. Encoding writes each character as a three-digit decimal
 * code and inserts random letters a to f. Decoding deletes every a to f and reads the digits back
 * three at a time.
 */
package com.alsara.hrvtrain.utils;

public class EncryptionUtils {

    public static String hrvEncodeData(String data){
        String response = "";
        for(int i = 0; i < data.length(); i++){
            response += String.format("%03d", ord(data.substring(i, i+1)));
        }

        //mezclar aleatoriamente
        int responseLength = response.length();
        // Enough letters are inserted to make the total length even. Example: "A" becomes "065"
        // (length 3), gets one letter and ends at length 4.
        int randomReplaces = (int) Math.ceil(responseLength/3);
        if((randomReplaces + responseLength)%2!=0){
            randomReplaces += 1;
        }

        for(int i = 0; i < randomReplaces; i++){
            // At step i the string is responseLength + i long, so the position ranges over 0 to
            // its length minus 1 and a letter is never appended after the last digit.
            int rndposition = (int)Math.round(Math.random()*(responseLength + i - 1));
            int rndletter = (int)Math.round(Math.random()*5);

            String replacementLetter = "abcdef".substring(rndletter, rndletter+1);

            response = response.substring(0, rndposition) + replacementLetter + response.substring(rndposition);
        }

        return response;
    }

    public static String hrvDecodeData(String data){
        String response = "";

        // Only digits remain after this, so the three-digit groups line up again whatever letters
        // were inserted.
        String dataFiltered = data.replaceAll("a|b|c|d|e|f", "");

        for(int i = 0; i < dataFiltered.length(); i=i+3){
            int n = Integer.parseInt(dataFiltered.substring(i, i+3));
            response += Character.toString((char)n);
        }

        return response;
    }

    public static int ord(String s) {
        char c = s.charAt(0);
        return c;
    }
}
