/*
 * Reads and writes whole text files named <name>.txt in a BatchTime folder under external storage,
 * reporting the outcome in a Bundle instead of throwing. A read result carries the text under
 * "data" or a message under "error", and a write result carries "ok" set to true or an "error"
 * message.
 */
package com.jalvifen.simpletime.interfaces;

import android.os.Bundle;
import android.os.Environment;

import com.jalvifen.simpletime.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileManager {

    public static Bundle readTextFile(String fileName){

        Bundle result = new Bundle();

        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BatchTime";
        File file = new File(filePath, fileName + ".txt");
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));
            String line;

            // readLine drops line terminators, so each line gets a '\n' back; line endings come
            // back as '\n' and non-empty text always ends with one.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            result.putString("data", text.toString());
        }
        catch (IOException e) {
            result.putString("error", e.getMessage());
        }
        finally {
            // Closes the reader when an exception skipped the close above; closing it again after
            // success has no effect.
            if (br != null) {
                try { br.close(); } catch (IOException ignored) { }
            }
        }
        return result;
    }

    public static Bundle writeTextFile(String file, String theDoc){

        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BatchTime";
        Bundle result = new Bundle();
        FileWriter forw = null;
        File doc = null;

        // Leading and trailing spaces are trimmed from the name before the path is built.
        String path = filePath  + "/" + file.trim() + ".txt";
        doc = new File(path);

        if(!doc.exists())
        {
            try {
                // Creates the file only when missing; a failure, such as a folder that does not
                // exist, returns the exception message.
                doc.createNewFile();
            }
            catch(Exception e) {
                result.putString("error", e.getMessage());
                return result;
            }

            if(!doc.exists())
            {
                result.putString("error", "file not exist");
                return result;
            }
        }

        try {
            // FileWriter opened without the append flag truncates the file, so append writes the
            // new text over any old contents.
            forw = new FileWriter(doc);
            forw.append(theDoc);
            forw.flush();
            forw.close();
            result.putBoolean("ok", true);
            return result;
        }
        catch(Exception e) {
            CommonUtils.logError("FileManager createTextFile ex: " + e.getMessage());
            result.putString("error", e.getMessage());
            return result;
        }
        finally {
            if (forw != null) {
                try { forw.close(); } catch (IOException ignored) { }
            }
        }
    }

}
