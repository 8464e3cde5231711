/*
 * Formats video metadata for display: author lists, dates and run times. getRealName maps
 * comma-separated account names to display names through a table built on first use, and joins
 * them into an English list. formatRuntime splits a count of seconds into hours, minutes and
 * seconds for a string resource, and getRuntime wraps one or two such values in another resource.
 */
package com.elvizo.unofficial.gbvb.android.helpers;

import android.content.Context;

import com.elvizo.unofficial.gbvb.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VideoDetailsUtils
{
   /**
    * This is filled by the first getRealName call and then reused by every later call.
    */
   private static Map<String, String> mRealNameMap = null;

   public static String getRealName(String apiName)
   {
      if(mRealNameMap == null)
      {
         mRealNameMap = new HashMap<String,String>();
         mRealNameMap.put("abauman", "Andy Bauman");
         mRealNameMap.put("alex", "Alex Navarro");
         mRealNameMap.put("brad", "Brad Shoemaker");
         mRealNameMap.put("drewbert", "Drew Scanlon");
         mRealNameMap.put("jeff", "Jeff Gerstmann");
         mRealNameMap.put("patrickklepek", "Patrick Klepek");
         mRealNameMap.put("ryan", "Ryan Davis");
         mRealNameMap.put("staff", "Giant Bomb Staff");
         mRealNameMap.put("vinny", "Vinny Caravella");
         mRealNameMap.put("steve_ramirez", "Steve Ramirez");
         mRealNameMap.put("babylonian", "Nick Robinson");
         mRealNameMap.put("glentennis", "Ben Pack");
         mRealNameMap.put("marino", "Brad Lynch");
         mRealNameMap.put("joeyf", "Joey Fameli");
         mRealNameMap.put("tatum", "Mike Tatum");
         mRealNameMap.put("mattbodega", "Matt Kessler");
         mRealNameMap.put("perryvandell", "Perry Vandell");
         mRealNameMap.put("bradnicholson", "Brad Nicholson");
         mRealNameMap.put("thomasd", "Thomas Darnell");
         mRealNameMap.put("undeadpool", "Corey Schroeder");
         mRealNameMap.put("danielcomfort", "Daniel Comfort");
         mRealNameMap.put("ethan", "Ethan Lance");
         mRealNameMap.put("snide", "Dave Snider");
      }

      if(apiName == null)
      {
         apiName = "";
      }

      // Each comma-separated part is trimmed and swapped for its display name when known; unknown
      // names are kept as trimmed. A null input becomes "", which splits to a single empty part
      // and returns "".
      String names[] = apiName.split(",");
      for(int i = 0; i < names.length; i++)
      {
         String name = names[i].trim();

         if(mRealNameMap.containsKey(name))
         {
            name = mRealNameMap.get(name);
         }

         names[i] = name;
      }

      // Join with commas, using " and " before the last name
      int length = names.length;
      // This starting value survives only when split returns no parts, as for the input ",", whose
      // empty pieces are all dropped; the raw input is then returned.
      String joinedNames = apiName;

      if(length > 0)
      {
         joinedNames = names[0];
         // Example: "a, b,c" starts as "a", the loop adds ", b", and the last part adds " and c",
         // giving "a, b and c". A single name is returned alone.
         for(int i = 1; i < length - 1; i++)
         {
            joinedNames += ", " + names[i];
         }

         if(length > 1)
         {
            joinedNames += " and " + names[length-1];
         }
      }

      return joinedNames;
   }

   public static String getDateString(Date date)
   {
      return SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault()).format(date);
   }

   public static String formatRuntime(Context ctx, int runtime)
   {
      int minutes = 0;
      int seconds = 0;

      // Example: 3725 seconds gives 5 seconds and 62 remaining minutes, so 2 minutes and 1 hour,
      // passed to the format as (1, 2, 5).
      seconds = runtime % 60; // Get seconds
      runtime = (runtime - seconds)/60; // Get rid of seconds
      minutes = runtime % 60; // Get minutes
      runtime = (runtime - minutes)/60; // Get rid of minutes leaving hours

      return ctx.getString(R.string.video_runtime_format, runtime, minutes, seconds);
   }

   public static String getRuntime(Context ctx, int progress, int duration)
   {
      String runtime;
      // Once progress is above zero the text shows elapsed and total time separated by " / ";
      // otherwise it shows only the duration.
      if(progress > 0)
      {
         runtime = formatRuntime(ctx, progress) + " / " + formatRuntime(ctx, duration);
         runtime = ctx.getString(R.string.video_runtime, runtime);
      }
      else
      {
         runtime = formatRuntime(ctx, duration);
         runtime = ctx.getString(R.string.video_runtime, runtime);
      }

      return runtime;
   }
}
