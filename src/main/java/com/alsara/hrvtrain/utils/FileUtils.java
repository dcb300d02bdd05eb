/*
 * Persistence helpers under the app's internal files directory. A text file can be written in a
 * subdirectory, and any object can be saved and loaded with Java serialization. Every method
 * catches all exceptions, so failure shows up only as a null result or a missing file.
 */
package com.alsara.hrvtrain.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

    /**
     * Creates one directory level if it is missing, then writes the file fresh, replacing any
     * earlier contents. It returns the file, or null if anything throws.
     */
    public static File writeFileOnInternalStorage(Context context,String dirName, String fileName, String sBody){

        File parentFile = new File(context.getFilesDir(), dirName);
        if (!parentFile.exists()) {
            parentFile.mkdir();
        }
        try {
            File file = new File(parentFile, fileName);
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(sBody);
                writer.flush();
            }

            return file;
        } catch (Exception e) {}
        return null;
    }

    public static void writeTempObject(Context context, String fileName, Object object){
        // The name is joined straight onto the directory path with no separator, so it must carry
        // its own leading separator to land inside that directory. Write errors are dropped
        // silently.
        try(FileOutputStream fileOutputStream = new FileOutputStream(context.getFilesDir() + fileName);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)){
            objectOutputStream.writeObject(object);
        }catch(Exception e){}
    }

    /**
     * Reads back what writeTempObject stored under the same name. A missing file or any read
     * failure gives null, and the caller has to cast the result.
     */
    public static Object readTempObject(Context context, String fileName){
        Object object = null;

        try(FileInputStream fileInputStream = new FileInputStream(context.getFilesDir() + fileName);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)){
            object = objectInputStream.readObject();
        }catch(Exception e){}

        return object;
    }

}
