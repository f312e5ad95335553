/*
 * Holds a posting's name, description, photo list and suffix text; the constructor copies
 * posting_id into name, and the other fields keep their empty initial values.
 */
package talmelia.pro.library.listing;

import java.util.ArrayList;

public class Posting {
public enum Status{ regular, flagged, deleted, expired };

public String name = "";
public String description = "";
public ArrayList<String> photos = new ArrayList<String>();
public String imageFileSuffixes = "";

public Posting(String center_id, String posting_id, String user_id, String category, String sub_category, int updated, String status){
    Status initialStatus = Status.regular;
    name = posting_id;
    }
    }
