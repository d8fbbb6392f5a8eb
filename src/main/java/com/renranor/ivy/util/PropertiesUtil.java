/*
 * Keeps small string settings in a properties file named by PROPS_FILE, resolved against the
 * working directory. Every method reloads the whole file on each call, and store and remove then
 * rewrite it whole, so a change is on disk when they return. append builds on read and store to
 * keep a short list of distinct values under one key, joined by FS, newest first.
 */
package com.renranor.ivy.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Used to store information about a customer's use of this software.
 */
public class PropertiesUtil {
    
    public static final String CODE_KEY = "key";
    public static final String PROPS_FILE = "decf";

    public static final String USES_KEY = "uses";
    public static final String GENRE_KEY = "genre";
    public static final String FADE_KEY = "fade";
    public static final String FORMAT_KEY = "format";
    public static final String ARTIST_KEY = "artist";
    /**
     * Separator between list entries; String.split treats it as a regular expression in which both
     * characters are literal.
     */
    public static final String FS = "~;"; // field separator
    /**
     * append keeps at most this many earlier entries, so a list holds up to six values.
     */
    private static final int MAX_SIZE = 5;
        
    // remove a configuration entry
    public static void remove(String key) {
      Properties p = new Properties();
      
      FileInputStream in;
      try {
              in = new FileInputStream(PROPS_FILE);
              // On a read failure the trace is printed and the set stays empty, so the file is
              // then rewritten without any entries.
              p.load(in);
              in.close();
      } catch (IOException e) {
              e.printStackTrace();
      }
      p.remove(key);
      FileOutputStream out = null;
      try {
              out = new FileOutputStream(PROPS_FILE);
              p.store(out, null);
              out.close();
      } catch (Exception e) {
              if (out != null) {
                try {
                  out.close();
                }
                catch(IOException ex) {
                  ex.printStackTrace();
                }
              }
              e.printStackTrace();
      }
    }
  
    public static void store(String thisKey, String thisValue) {
      Properties p = new Properties();
      
      FileInputStream in;
      try {
              in = new FileInputStream(PROPS_FILE);
              p.load(in);
              in.close();
      } catch (IOException e) {
              // a missing or unreadable file starts an empty set
      }
      // The value is re-encoded through the platform default charset before it is stored.
      p.put(thisKey, new String(thisValue.getBytes()));
      FileOutputStream out = null;
      try {
              out = new FileOutputStream(PROPS_FILE);
              p.store(out, null);
              out.close();
      } catch (Exception e) {
              if (out != null) {
                try {
                  out.close();
                }
                catch(IOException ex) {
                  // curtains. nowhere to go.
                  ex.printStackTrace();
                }
              }
              e.printStackTrace();
      }
    }

    public static String read(String key) {
      FileInputStream in = null;
      try {
              in = new FileInputStream(PROPS_FILE);
              Properties p = new Properties();
              p.load(in);
              in.close();
              // Returns null when the key is absent; the catch below also returns null when the
              // file is missing or unreadable.
              return p.getProperty(key);
      } catch (Exception e) {
              if (in != null) {
                try {
                  in.close();
                }
                catch(IOException ex) {
                  // curtains. nowhere to go.
                }
              }
              return null;
      }
    }
    /**
     * 
     * @param thisValue
     * @param propertiesKey
     * @return true if updated; false if the value was null or empty, or was
     * a duplicate entry
     */
    public static boolean append(String thisValue, String propertiesKey) {
      String existingValue = "";
      if (thisValue == null || thisValue.isEmpty()) return false;
      
      String retrievedValue = read(propertiesKey);
      
      if (retrievedValue != null) { // earlier entries exist
        // Checks every stored entry, so a value already anywhere in the list is not added again.
        String[] split = retrievedValue.split(FS);
        for (String s : split) {
          if (thisValue.equals(s)) {
            // already stored
            return false;
          }
        }
        
        int size;
        // Keeps only the first MAX_SIZE entries, which are the newest, dropping older values from
        // the end.
        if (split.length > MAX_SIZE) {
          size = MAX_SIZE;
        }
        else {
          size = split.length;
        }
        
        for (int i = 0; i < size; i++) {
          existingValue += FS;
          existingValue += split[i];
        }
      }
      
      // The new value goes first: with a~;b stored, appending c stores c~;a~;b; with six entries
      // stored, only the first five are kept behind the new value, so the oldest is dropped.
      store(propertiesKey, thisValue + existingValue);
      return true;
    }
}
