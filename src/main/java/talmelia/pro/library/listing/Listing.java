/*
 * Turns one record line of quoted "key":"value" pairs into the public fields of a listing, then
 * derives the photo link, date text and summary from what was read. The constructor first sets
 * every string field to "" so the later length and prefix checks never see null. It splits the
 * line into pairs and matches each known key. Photo, date and summary values are worked out only
 * after the loop, because they depend on posting_id and updated, which can appear anywhere in the
 * line.
 */
package talmelia.pro.library.listing;

import talmelia.pro.library.commons.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Listing {
public enum Status{ regular, flagged, deleted, expired };

public String title;
public String text;
public String summary;
public String price;
public String postingId;
public String location;
public String category, subcategory;
public String userId, fullName;
public String photoUrl, photoServer;
/**
 * Count read from the part of photo_info before the colon; stays 0 when photo_info or posting_id
 * is absent.
 */
public int photoCount;
public String dateText;
/**
 * Seconds since the epoch; the date code multiplies it by 1000 to get milliseconds for Date.
 */
public int updated;
public boolean starred = false;
public boolean visible;
public boolean featured = false;
public boolean urgent = false;
/**
 * True when posting_id starts with "dt_", which selects the second photo URL form and leaves the
 * date text empty.
 */
public boolean dateTimePosting = false;
public int centerId = 0;
public String listingUrl;
public int count = 0;
public String extra;
public double latitude = 0.0;
public double longitude = 0.0;

public Listing(String line) {
    Status status = Status.regular;
    title = "";
    text = "";
    summary = "";
    price = "";
    postingId = "";
    location = "";
    category = "";
    subcategory = "";
    userId = "";
    fullName = "";
    photoUrl = "";
    dateText = "";
    photoCount = 0;
    photoServer = "";
    listingUrl = "";
    extra = "";
    String photoDetails = "";

    // the line holds "key":"value" pairs separated by ","
    line = line.trim();
    // After trimming, the outer quotes are stripped so splitting on "," leaves bare pairs; for
    // "title":"Bike","price":"50" the parts are title":"Bike and price":"50, and each splits on
    // ":" into a key and a value.
    line = line.replaceAll("^\"", "");
    line = line.replaceAll("\"$", "");
    String parts[] = line.split("\",\"");

    for(int i = 0; i < parts.length; i++){
        String fields[] = parts[i].split("\":\"");

        // A pair with an empty key or value, or with a value holding ":" (more than two pieces),
        // is skipped, so that field keeps its "" or 0 default.
        if (fields.length == 2 && fields[0].length() > 0 && fields[1].length() > 0) {

            if(fields[0].equals("center_id")){
                centerId = AppUtils.parseIntInRange(fields[1], 0, 0, Integer.MAX_VALUE);
                }
            else if (fields[0].equals("text")) {
                text = AppUtils.decodeField(fields[1]).replace("\\r", "\r").replace("\\n", "\n");
                }
            else if (fields[0].equals("title")) {
                title = AppUtils.decodeField(fields[1]);
                }
            else if (fields[0].equals("price")) {
                price = fields[1];
                }
            else if (fields[0].equals("location")) {
                location = AppUtils.decodeField(fields[1]);
                }
            else if (fields[0].equals("notes")) {
                AppUtils.decodeField(fields[1]);
                }
            else if (fields[0].equals("updated")) {
                updated = AppUtils.parseIntInRange(fields[1], 0, 0, Integer.MAX_VALUE);
                }
            else if (fields[0].equals("latitude")) {
                latitude = AppUtils.parseDoubleInRange(fields[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                }
            else if (fields[0].equals("longitude")) {
                longitude = AppUtils.parseDoubleInRange(fields[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                }
            else if (fields[0].equals("photo_info")) {
                photoDetails = fields[1];
                }
            else if (fields[0].equals("posting_id")) {
                postingId = fields[1];
                }
            else if (fields[0].equals("full_name")) {
                fullName = fields[1];
                }
            else if (fields[0].equals("user_id")) {
                userId = fields[1];
                }
            else if (fields[0].equals("listing_url")) {
                listingUrl = fields[1];
                }
            else if (fields[0].equals("categ")) {
                // A value such as A::B gives category A and subcategory B; any other number of
                // pieces leaves both empty.
                String categories[] = fields[1].split("::");
                if(categories.length == 2) {
                    category = categories[0];
                    subcategory = categories[1];
                    }
                }
            }
        }

    dateTimePosting = postingId.startsWith("dt_");

    photoCount = 0;
    photoServer = "";
    if(photoDetails.contains(":") && postingId.length() > 0){
        String photoParts[] = photoDetails.split(":");
        if(photoParts.length == 2 && photoParts[0].length() > 0 && photoParts[1].length() > 0){
            photoCount = AppUtils.parseIntInRange(photoParts[0], 0, 0, Integer.MAX_VALUE);
            if(photoCount > 0) {
                photoServer = photoParts[1];
                if(!dateTimePosting){
                    photoUrl = "http://" + photoServer + "/ph/" + postingId + "/1w";
                    }
                else{
                    // For dt_123456 the number is 123456, the folder is 123456 % 10000 padded to
                    // four digits, "3456" (42 would give "0042"), and the host comes from
                    // AppUtils.photoHost instead of from photo_info, while the photoServer field
                    // keeps the photo_info value.
                    String stringPostingId = postingId.replace("dt_","");
                    int postingIdNumber = AppUtils.parseIntInRange(stringPostingId, 0, 0, Integer.MAX_VALUE);
                    String folderId = String.format("%04d", postingIdNumber%10000);
                    String photoServer = AppUtils.photoHost(postingIdNumber);
                    photoUrl = "https://" + photoServer + "/ff/" + postingIdNumber + "/" + folderId;
                    }
                }
            }
        }

    String short_date = "";
    if(updated > 0 && !dateTimePosting){
        dateText = AppUtils.formatTimestamp(updated);
        SimpleDateFormat sf = new SimpleDateFormat("MMM d");
        // The long cast comes before the multiply so values above about 2.1 million seconds do not
        // overflow int; SimpleDateFormat uses the default locale and time zone.
        short_date = sf.format(new Date((long)updated * 1000));
        }
    else
        dateText = "";
    // Joins the short date and location with a bullet, uses whichever one is non-empty, or leaves
    // summary as "" when both are empty.
    if(location.length() > 0 && short_date.length() > 0)
        summary = short_date + " • " + location;
    else if(short_date.length() > 0)
        summary = short_date;
    else if(location.length() > 0)
        summary = location;
    }

}
