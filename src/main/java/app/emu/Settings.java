/*
 * Keeps application properties in one shared instance that can be backed by a file. getInstance
 * creates an empty in-memory store on first use. init attaches a file path and loads that file's
 * values. After init, setProperty writes the whole store back to the file each time a value
 * changes.
 */
package app.emu;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Single shared Properties store. Both constructors are private, so the only instance in use is the
 * one held in instance.
 */
public final class Settings
{
  static Settings instance;
  Properties properties;
  String filePath;

  private Settings()
  {
    this.properties= new Properties();
  }

  private Settings(String path)
  {
    this.properties= new Properties();
    this.filePath= path;

    // If the file cannot be opened or read, the exception is dropped and the properties stay
    // empty.
    try (FileInputStream fileInputStream= new FileInputStream(path))
    {
      this.properties.load(fileInputStream);
    }
    catch (Exception e)
    {
    }
  }

  private void setFilePath(String path)
  {
    this.filePath= path;
  }

  public String getProperty(String key, String defaultValue)
  {
    return this.properties.getProperty(key, defaultValue);
  }

  public void setProperty(String key, String value)
  {
    String current= instance.getProperty(key, null);
    // If the stored value equals the new one, nothing is set and the file is not rewritten.
    if ((current == null) || (value == null) || (!current.equals(value)))
    {
      this.properties.setProperty(key, value);

      if (this.filePath != null)
      {
        try (FileOutputStream outputStream= new FileOutputStream(this.filePath))
        {
          // Write failures are ignored, so the in-memory value changes even when the file does
          // not.
          this.properties.store(outputStream, "");
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  public static Settings getInstance()
  {
    if (instance == null)
    {
      instance= new Settings();
    }

    return instance;
  }

  /**
   * If settings already exist, the path changes and the file's values are loaded over them.
   */
  public static void init(String path)
  {
    if (instance != null)
    {
      instance.setFilePath(path);
      // Keys found in the file replace existing values. Keys held only in memory are kept.
      instance.properties.putAll(new Settings(path).properties);
    }
    else
    {
      instance= new Settings(path);
    }
  }
}
