/*
 * A WorkManager job that checks each enabled saved search for new results and posts one
 * notification per search that found any. doWork calls runCheck, which returns quietly when there
 * is no network or the time falls inside quiet hours. After that, checkAllSearches walks the
 * enabled searches within a three-minute budget. For each location, fetchResults posts the query
 * and buildSortedResults reduces the response to "updated#___#title" lines ordered by that number.
 * buildSummary then compares those lines with the stored highest number to count new items. The
 * highest numbers are written back into the search's paramValues, and the collected messages
 * become notifications only after every search has been checked.
 */
package talmelia.pro.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchParams;
import talmelia.pro.library.commons.SettingsManager;
import talmelia.pro.library.listing.Listing;

public class cProBackgroundWorker extends Worker{

	public cProBackgroundWorker(Context context, WorkerParameters params) {
		super(context, params);
	}
	
	/**
	 * Reports success even when runCheck returns early, so WorkManager sees no failure to retry.
	 */
	@Override 
	public Result doWork(){
        Context gContext = getApplicationContext();
        runCheck(gContext);
        return Result.success();
    }
    @Override
    public void onStopped(){

    }
    
	
	/**
	 * A network that is still connecting counts as available, so a check can start before the
	 * connection is complete.
	 */
	public boolean isNetworkAvailable(Context gContext) {
		ConnectivityManager cm = (ConnectivityManager) gContext.getSystemService(Context.CONNECTIVITY_SERVICE);		    
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Posts a notification tagged with the search title that reopens the main screen on its alerts
	 * view. From Android O on, sound, vibration and lights come from the "notifier_channel"
	 * channel. Android ignores later changes to those settings on a channel that already exists.
	 * On older versions the same settings are applied to the notification directly.
	 */
	private void showNotification(Context context, String searchTitle, String message){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(context, MainScreen_Integrated.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

		//pass intent which view to show
		intent.setData(Uri.parse("startAlertsView"));
		intent.putExtra("startAlertsView", "1");
        PendingIntent pendingIntent = null;
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and its extras are replaced on each call. Android 12 and later require
        // FLAG_IMMUTABLE (or FLAG_MUTABLE) as well.
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		/* ==== set notification settings ==== */
		SettingsManager.loadNotifications(context);
		NotificationManager notManag =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// On API 26 and later, the channel must exist before notify is called. Its id has to
			// match the channel id passed to the builder below.
			int api = android.os.Build.VERSION.SDK_INT;
			if (api  >= android.os.Build.VERSION_CODES.O) {
					// Create the NotificationChannel object.
					CharSequence channelName = "cPro Notifier";
					int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel notifierChannel = new NotificationChannel("notifier_channel", channelName, importance);
					notifierChannel.setDescription("New cPro search matches.");
					notifierChannel.setLightColor(Color.WHITE);
					notifierChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
					notifierChannel.enableVibration(AppUtils.notificationVibrate);
					notifierChannel.enableLights(AppUtils.notificationLed);
					// Set notification sound, if enabled
					if(AppUtils.notificationSound == true){
						Uri path = null;
						int imsg = 0; // defaults
						// A custom sound is used only when the setting names an .mp3 file present
						// as a raw resource. For example, "chime.mp3" is looked up as raw "chime".
						// getIdentifier returns 0 when the resource is absent, and then no custom
						// sound is set on the channel.
						if(AppUtils.notificationSoundFile.contains(".mp3")){
							imsg = context.getResources()
									.getIdentifier(AppUtils.notificationSoundFile.replace(".mp3", ""), "raw", context.getPackageName());
							if(imsg > 0){
								path = Uri.parse("android.resource://" + context.getPackageName() + "/" + imsg);
								//set channel notification sound
								AudioAttributes audioAttributes = new AudioAttributes.Builder()
										.setUsage(AudioAttributes.USAGE_NOTIFICATION)
										.build();
								notifierChannel.setSound(path, audioAttributes);
							}
						}
					}
					// Create the channel
					notManag.createNotificationChannel(notifierChannel);
				}
		int icon = DrawableIds.cpro_header_icon;
		NotificationCompat.Builder builder = null;
		// NotificationCompat ignores the channel id on versions before O.
		builder = new NotificationCompat.Builder( context, "notifier_channel")
			.setContentTitle(searchTitle)
			.setContentText(message)
			.setSmallIcon(icon)
			.setContentIntent( pendingIntent)
			.setAutoCancel(true)
			.setWhen( System.currentTimeMillis() );
		Notification notification = builder.build();

		//Add the notification effects before Android O
		if(api < android.os.Build.VERSION_CODES.O) {
			if (AppUtils.notificationVibrate == true) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (AppUtils.notificationLed == true) {
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			}
			if (AppUtils.notificationSound == true) {
				int imsg = 0; // defaults
				if (AppUtils.notificationSoundFile.contains(".mp3")) {
					imsg = context.getResources()
							.getIdentifier(AppUtils.notificationSoundFile.replace(".mp3", ""), "raw", context.getPackageName());
				}
				if (imsg <= 0) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + imsg);
				}
			}
		}
		// Each search title is used as the tag, so every search gets its own notification.
		notificationManager.notify(searchTitle, NotificationIds.notifierId, notification);
	}
	/**
	 * Takes "-:-" separated "number#___#title" lines and returns
	 * "newCount-####-highestId-####-title1-####-title2", with at most two titles taken from new
	 * lines. Example: newestId 100 and "105#___#Bike-:-90#___#Lamp" give "1-####-105-####-Bike".
	 * With no new titles the string ends in "-####-", and the caller's split drops that empty
	 * tail.
	 */
	public String buildSummary(int newestId, String curResults){
		String results[] = curResults.split("-:-");
		if(results.length > 0){
			int highestId = tagNewItems(results, newestId);
			ArrayList<String> uniqueTitles = new ArrayList<String>();
			int newCount = 0;
			for(int i = 0; i < results.length; i++){
				// tagNewItems has just appended the _new_ or _old_ marker to each entry in place.
				if(results[i].contains("#___#" + "_new_")){
					newCount += 1;
					String parts[] = results[i].split("#___#");
					if(uniqueTitles.size() < 2){
				    	if(parts.length > 1){
				    		// Keeps letters, digits, $, comma, hyphen, parentheses and space.
				    		// Because '#' is removed, a title can never contain the "-####-"
				    		// separator.
				    		uniqueTitles.add(parts[1].replaceAll("[^a-zA-Z0-9$,\\-() ]", ""));
				    	}
				    }
				}
			}
		    return "" + newCount + "-####-" + highestId + "-####-" + StringUtils.join(uniqueTitles, "-####-");
		}
		return "";
	}
	/**
	 * Appends "#___#_new_" or "#___#_old_" to each entry in place and returns the highest number
	 * seen. An entry is new only when both its number and lastHighId are positive and its number
	 * is larger. On a first run the stored value is -1, so nothing is new but the highest number
	 * is still returned to be saved. A number that cannot be parsed counts as -1.
	 */
	private int tagNewItems(String[] results, int lastHighId){
	    int highestId = -1;
	    for(int j = 0; j < results.length; j++){
	    	String friendlyResult = results[j];
	    	String idStr = friendlyResult.split("#___#")[0];
	    	int id = AppUtils.parseIntInRange(idStr, -1, -1, Integer.MAX_VALUE);
		    if(id > 0 && lastHighId > 0 && id > lastHighId){
		    	results[j] += "#___#" + "_new_";
		    } else{
		    	results[j] += "#___#" + "_old_";
		    }
		    if(highestId < id){
		    	highestId = id;
		    }
	    }
	    return highestId;
	}
	/**
	 * Splits the response on "#^$=-_" and keeps only chunks starting with {". It strips their
	 * outer braces and builds a Listing from each. Each item becomes
	 * "updated#___#postingId#___#title", and the list is sorted by the updated value, highest
	 * first. The result joins "updated#___#title" pairs with "-:-", and it is empty when no chunk
	 * parses.
	 */
	private String buildSortedResults(String curResults){
		ArrayList<String> sortedItems = new ArrayList<String>();
		String results[] = curResults.split("#\\^\\$=-_");
		for(int j = 0; j < results.length; j++){
		    String curLine = results[j];
		    if(curLine.startsWith("{\"")){
		    	curLine = curLine.replaceAll("^\\{", ""); // strip first character
		    	curLine = curLine.replaceAll("\\}$", ""); // strip closing brace
		    	Listing curItem = new Listing(curLine);
		    	// fromHtml turns markup and entities in the title into plain text before
		    	// buildSummary filters its characters.
		    	String compareKey = "" + curItem.updated + "#___#" + curItem.postingId + "#___#" + AppUtils.fromHtml(curItem.title).toString();
		    	sortedItems.add(compareKey);
		    }
		}
		Collections.sort( sortedItems, new Comparator<String>() {
		    @Override
			public int compare( final String lhs,final String rhs ) {
		    	String aParts[] = lhs.split("#___#");
		    	String bParts[] = rhs.split("#___#");
		    	int idA = 0;
		    	int idB = 0;
		    	// split drops trailing empty strings, so an empty title leaves only two parts.
		    	// Such an item sorts as 0 and is dropped at the filtering step below.
		    	idA = aParts.length < 3 ? 0 : AppUtils.parseIntInRange(aParts[0], 0, 0, Integer.MAX_VALUE);
		    	idB = bParts.length < 3 ? 0 : AppUtils.parseIntInRange(bParts[0], 0, 0, Integer.MAX_VALUE);
		    	// reverse compare so high values are first
		    	return idB - idA;
		    }
		} );
		ArrayList<String> finalItems = new ArrayList<String>();
		for(int t = 0; t < sortedItems.size(); t ++){
			String parts[] = sortedItems.get(t).split("#___#");
			if(parts.length >= 3){
				finalItems.add(parts[0] + "#___#" + parts[2]); // keep first key and title
			}
		}
		
		return StringUtils.join(finalItems, "-:-");
	}
	
	/**
	 * Selects location cLoc on the shared params and rebuilds them, adding the default params,
	 * before the POST. Because of this, the params reflect only the last location fetched.
	 */
	private String fetchResults(SearchParams mSearchParams, int cLoc, Context gContext){
	    String searchResults = "";		
	    mSearchParams.getLocation(cLoc);
	    mSearchParams.refreshParams();
	    AppUtils.addDefaultParams(mSearchParams.params, gContext);
	    String baseSearchUrl = AppUtils.searchUrl;

	    String localResults = HttpHelper.sendRequest("POST", baseSearchUrl, mSearchParams.params, false);
	    searchResults = buildSortedResults(localResults);
	    return searchResults;
	}
	private void runCheck(Context context){
			if(isNetworkAvailable(context) == false){
				return; // silently exit as background task - don't show any error messages
			}
			// Settings are loaded before doNotDisturb and silenceTimes are read.
			SettingsManager.loadNotifications(context);
			// check if we are in quiet hours
			if(AppUtils.doNotDisturb){
				boolean inQuietTime = isInQuietHours(context);
				if(inQuietTime){
					return;
				}
			}
			checkAllSearches(context);
	}

	
	/**
	 * Expects "HH:MM-HH:MM", with hour 24 read as 0. Example for "22:00-07:00": start is 1320 and
	 * end is 420 minutes. At 06:00 (360, not past the end) the wrapped range means quiet. At 23:30
	 * (1410) it is quiet because it is past the start. At 12:00 (720) it is not quiet. Equal start
	 * and end, such as "08:00-08:00", count as quiet all day.
	 */
	private boolean isInQuietHours(Context gContext){
		if(AppUtils.silenceTimes.contains(":") && AppUtils.silenceTimes.contains("-")){
			String quietTimeRange = AppUtils.silenceTimes;
			String quietParts[] = quietTimeRange.split("-");
			if(quietParts.length != 2){
				return false; // invalid quiet mode range
			}else{
				String startTimes[] = quietParts[0].split(":");
				String endTimes[] = quietParts[1].split(":");
				int startHour = 0;
				int startMin = 0;
				int endHour = 0;
				int endMin = 0;
				try{
					startHour = Integer.parseInt(startTimes[0]);
					endHour = Integer.parseInt(endTimes[0]);
					startMin = Integer.parseInt(startTimes[1]);
					endMin = Integer.parseInt(endTimes[1]);
					if(startHour == 24){
						startHour = 0;						
					}
					if(endHour == 24){
						endHour = 0;
					}
				}
				catch(Exception exc){
					// keep the values parsed so far
				}
				java.util.Date now = new java.util.Date(System.currentTimeMillis());
				// The current hour and minute come from the device's default time zone.
				int currentHour = now.getHours();
				int currentMinute = now.getMinutes();
				int startTotalMins = startMin + ((startHour) * 60);
				int endTotalMins = endMin + ((endHour) * 60);
				int nowTotalMins = currentMinute + ((currentHour) * 60);
				boolean inQuietMode = false;
				if(nowTotalMins <= endTotalMins){ // not past the end time today
					if((startTotalMins <= endTotalMins && startTotalMins <= nowTotalMins) || endTotalMins <= startTotalMins){
						inQuietMode = true;
					}
				}else{ // past the end time, only a range wrapping around midnight applies
					if(endTotalMins <= startTotalMins && startTotalMins <= nowTotalMins){
						inQuietMode = true;
					}
				}
				return inQuietMode;
			}
		}else{
			return false; // invalid format, no colon or range separator
		}
	}
	/**
	 * Loads the saved searches, then checks each enabled one by index until three minutes have
	 * passed. For each search it fetches every location (at most 10), counts new items against the
	 * stored highest numbers, raises those numbers, and saves when anything changed. Messages for
	 * searches with new items are collected, and the notifications are posted only after the loop
	 * ends.
	 */
	private void checkAllSearches(Context gContext){
		SettingsManager.ensureLoaded(gContext);
		ArrayList<String> enabledList = new ArrayList<String>();
        // Indices are stored as strings and parsed back. An index outside the current list is
        // skipped at the bounds check below.
        for(int eth = 0; eth < AppUtils.savedSearches.size(); eth ++){
			if(AppUtils.savedSearches.get(eth).enabled){
				enabledList.add("" + eth);
			}
		}
		if(enabledList.size() == 0){
			return; // exit silently, don't show a message
		}else{
            // Seconds since the epoch, cast to int. Searches reached after 180 s are skipped, but
            // a search already in progress finishes all its locations.
            int maxTime = (int)(System.currentTimeMillis()/1000) + 180 ; // setting a limit at 3 minutes
        	ArrayList<String> messageList = new ArrayList<String>();
        	for(int thth = 0; thth < enabledList.size(); thth ++){
        	    if((int)(System.currentTimeMillis()/1000) < maxTime){
                    boolean shouldSave = false;
                    int savedId = AppUtils.parseIntInRange(enabledList.get(thth), -1, -1, Integer.MAX_VALUE);
                    if( (savedId < 0) || (savedId >= AppUtils.savedSearches.size()) ){
                        continue; // go to next search
                    }
                    SearchParams mSearchParams = new SearchParams(AppUtils.savedSearches.get(savedId).id);
                    String searchParams = AppUtils.savedSearches.get(savedId).paramValues;
                    // paramValues holds one highest number per location, joined by ":". If the
                    // count does not match getLocationCount, every entry resets to -1. Each
                    // location is then treated as first seen, and nothing counts as new this
                    // round.
                    String rawRoots[] = searchParams.split(":"); // root node-ids
                     int maxLoc = mSearchParams.getLocationCount();
                    int rootIds[] = new int[maxLoc];
                    for(int i = 0; i < rootIds.length; i ++){
                        rootIds[i] = -1;
                        if(rawRoots.length == maxLoc){
                        	rootIds[i] = AppUtils.parseIntInRange(rawRoots[i], -1, -1, Integer.MAX_VALUE);
                        }
                    }
                    String messageStr = "";
                    String messageStr1 = "";
                    boolean notify = false;
                    boolean rootsChanged = false;
                    int newItems = 0;
                    // Locations past the tenth are never fetched, and their stored numbers are
                    // written back unchanged.
                    for(int cLoc = 0; (cLoc < maxLoc) && (cLoc < 10); cLoc ++){
                         mSearchParams.selectLocation(cLoc);
                         String curResults = fetchResults(mSearchParams, cLoc, gContext);
                         if(curResults.length() > 0){
                            // rootIds[cLoc] is the highest number saved for this location on the
                            // previous run.
                            String customizedContent = buildSummary(rootIds[cLoc], curResults);
                            String contentParts[] = customizedContent.split("-####-");
                            if(contentParts.length >= 2){
                                int newCount = AppUtils.parseIntInRange(contentParts[0], 0, 0, 100);
                                if(newCount > 0){
                                    newItems += newCount;
                                    notify = true;
                                    shouldSave = true;
                                }
                                int newestId = AppUtils.parseIntInRange(contentParts[1], -1, -1, Integer.MAX_VALUE);
                                // The stored number only ever rises, so an older result never
                                // lowers the baseline.
                                if((newestId > 0) && (newestId > rootIds[cLoc])){
                                    rootIds[cLoc] = newestId;
                                    rootsChanged = true;
                                    shouldSave = true;
                                }
                                // Adds to newMatchCount rather than replacing it. lastCheckedTime
                                // is set for each location that returned a summary with at least
                                // two parts.
                                AppUtils.savedSearches.get(savedId).newMatchCount += newCount;
                                AppUtils.savedSearches.get(savedId).lastCheckedTime = System.currentTimeMillis();
                                // messageStr keeps the first non-empty first title across
                                // locations, and messageStr1 the first non-empty second title.
                                if(contentParts.length >= 3){
                                    if(messageStr.length() == 0){
                                        if(contentParts[2].length() > 0){
                                            messageStr = contentParts[2];
                                        }
                                    }
                                }
                                if(contentParts.length >= 4){
                                    if(messageStr1.length() == 0){
                                        if(contentParts[3].length() > 0){
                                            messageStr1 = contentParts[3];
                                        }
                                    }
                                }
                            } // else invalid, don't do anything
                         }
                    } // end for(cLoc)
                     // Writes the numbers back in location order, for example "-1:412:-1", for the
                     // next run to compare against.
                     if(rootsChanged){
                         String nodeIdsCSV = "";
                         ArrayList<String> nodeIds = new ArrayList<String>();
                         for(int jj = 0; jj < rootIds.length; jj ++){
                             nodeIds.add("" + rootIds[jj]);
                         }
                         nodeIdsCSV = StringUtils.join(nodeIds, ":");
                         AppUtils.savedSearches.get(savedId).paramValues = nodeIdsCSV;
                     }
                     // Example: titles "Bike" and "Lamp" with 5 new items give "5 new: " then a
                     // space then "Bike, Lamp, ...". More than 100 items show "100+ new:" instead
                     // of the count.
                     if( notify == true ){
						 AppUtils.savedSearches.get(savedId).updateCount = AppUtils.savedSearches.get(savedId).updateCount + 1;
                         String body = messageStr;
                         if("".equals(body)){
             				body = "";
             			}
             			if(!("".equals(messageStr1))){
             				if(!("".equals(body))){
             					body += ", ";
             				}
             				body += messageStr1;
             			}
             			if((newItems > 2) && (!"".equals(body))){
             				body += ", ...";
             			}
                         String headline = AppUtils.savedSearches.get(savedId).title;
                         String newSubtitle = (newItems <= 100) ? newItems + " new: " : "100+ new:";
                         messageStr = newSubtitle + " " + body;
                         // Headline and message are joined with "-////-" and split apart again
                         // when the notifications are posted.
                         messageList.add("" + headline + "-////-" + messageStr);
                     }
                    // Saves once per search that found new items or raised a stored number.
                    if(shouldSave){
                        SettingsManager.saveSavedSearches(gContext);
                    }

        	    } // end if, check for timeout
        	} // end for
            
        	// now build notification
        	for(int mThem = 0; mThem < messageList.size(); mThem ++){
        		// Notifications are posted only after every search has been checked, one per
        		// search, each tagged by its title.
        		String parts[] = messageList.get(mThem).split("-////-");
        		showNotification(gContext, parts[0], parts[1]);
        	}
        		
		} // end else [listlen > 0]
	}


}
