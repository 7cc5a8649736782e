/*
 * Saves, reads and deletes small text files by name in the app's private files directory, building
 * each File from getFilesDir and the given name. I/O errors are only printed, so callers learn of
 * them only through a null read or a false delete.
 */
package it.csystem.android.pess.elios;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

public class FileCache {

    private Context m_context;

    public FileCache(Context context){
        m_context = context;
    }

    /**
     * Overwrites the whole file each time; a failed write leaves the caller unaware.
     */
    public void AddOrUpdate(String filename, String fileContent){
        File file = new File(m_context.getFilesDir(), filename);
        try (FileWriter writer = new FileWriter(file)){
            writer.write(fileContent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without separators, so a file holding "a", newline, "b" reads back as "ab";
     * a missing file throws FileNotFoundException, which is caught here and returns null.
     */
    public String GetContent(String filename){
        File file = new File(m_context.getFilesDir(), filename);
        try (Scanner reader = new Scanner(file)){

            StringBuilder content = new StringBuilder();

            while(reader.hasNextLine()){
                String line = reader.nextLine();
                content.append(line);
            }
            return content.toString();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A file that does not exist counts as deleted and returns true.
     */
    public boolean Delete(String filename){
        if (Exists(filename)) {
            File file = new File(m_context.getFilesDir(), filename);
            return file.delete();
        }

        return true;
    }

    /**
     * Names come from the same private directory; a failed delete makes the result false but the
     * loop still tries every other file, and an empty directory returns true.
     */
    public boolean DeleteAllExcept(List<String> except){
        String[] files = m_context.fileList();
        boolean result = true;

        for (String file : files) {
            if (!except.contains(file))
                result &= Delete(file);
        }
        return result;
    }

    public boolean Exists(String filename){
        File file = new File(m_context.getFilesDir(), filename);
        return  file.exists();
    }

}
