/*
 * Shows the signed-in user's offers as a list and lets them accept, reject or retract an offer,
 * make a new offer, or open related screens. LoadOffersTask posts encrypted account credentials
 * and keeps each response line that contains fieldSeparator in offerLines. OffersAdapter splits
 * those lines into fields to choose a row layout and fill it. Row buttons go through
 * dispatchOfferAction, which either starts another screen or stores selectedIndex and asks for
 * confirmation. onDialogResult maps the confirmed dialog code to AcceptOfferTask, RejectOfferTask
 * or RetractOfferTask, which on success edit offerLines and expandedIndexes and refresh the
 * adapter.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.FullWebView;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.Offer_Action;
import talmelia.pro.library.Offer_Details;
import talmelia.pro.library.Offer_cPro;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Offers extends FragmentActivity implements android.view.View.OnClickListener,
																  DialogResultListener
{
	/**
	 * Set only by openMainScreen; every task's onPostExecute returns at once when it is true, so
	 * no dialog or view change happens after the user has headed back to the main screen.
	 */
	boolean leaving = false;
	/**
	 * Starts true and is cleared by LoadOffersTask just before it calls hideLoadingOverlay, which
	 * does nothing while this is still true.
	 */
	boolean loaded = true;
	/**
	 * Decoded through AppUtils.decodeString, and only its first 16 characters are used as the AES
	 * key by every request task.
	 */
	String aesKeySource = "fk97X93acYO6HsI9QsXeDCw1FXqoXdzQRkkcWGx3UDO=";
	/**
	 * Decoded through AppUtils.decodeString; the UTF-8 bytes of the result are the CBC
	 * initialisation vector for every request.
	 */
	String ivSource = "dmN0dH8iJykgKGF4dCIpIQ==";
	OffersAdapter adapter;
	/**
	 * Separates the fields of one offer line. String.split reads it as a regex, but none of its
	 * characters has a special regex meaning, so it matches literally. Index 0 marks the buyer
	 * role when it equals "1", index 3 holds an epoch-seconds time, 5 the status, 6 the coin
	 * amount, 7 the listing URL, 8 the encoded title, 10 the image host and 11 oid.
	 */
	String fieldSeparator = "_=::-";
	/**
	 * Position of the offer awaiting confirmation or being processed; -1 means none. Set by
	 * dispatchOfferAction and cleared when a task finishes or a dialog is cancelled.
	 */
	int selectedIndex = -1;
	/**
	 * One raw line per offer, in list order. The adapter re-splits a line on every use, so editing
	 * a line here and calling notifyDataSetChanged is enough to change its row.
	 */
	ArrayList<String> offerLines = new ArrayList<String>();
	/**
	 * Keys are positions whose extra buttons are expanded; the values are unused. Keys must be
	 * shifted whenever a line is removed, or an expanded state would move onto the next offer.
	 */
	HashMap<Integer,Integer> expandedIndexes = new HashMap<Integer,Integer>();

	/**
	 * Fetches the offer list. The string parameter is an optional message shown after loading,
	 * which lets the accept and retract tasks reload the list and explain why.
	 */
	private class LoadOffersTask extends AsyncTask<String, Void, String> { //params,progress,result
		String resultMessage = "";
		boolean signedIn = false;
		ArrayList<String> loadedLines = new ArrayList<String>();
		@Override
		public void onPreExecute() {
			if (!AppUtils.requireSignIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers.")) {
				return;
			}
			signedIn = true;
		}
		@Override
		public String doInBackground(String... params) {
			String result = "";
			// Kept so that onPostExecute can show it as a second alert once the list is loaded; an
			// empty string shows nothing.
			resultMessage = params[0];
			if (signedIn) {
				// substring(0, 16) gives a 16-character key, which becomes a 128-bit AES key when
				// each character encodes to one UTF-8 byte.
				String aes_key = AppUtils.decodeString(aesKeySource, false).substring(0, 16);
				// The payload is the user id and the key joined by "~", encrypted, Base64-encoded,
				// passed through AppUtils.encodeField and sent as the single POST parameter "e".
				String e64 = AppUtils.account.userId + "~" + AppUtils.account.key;
				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString(ivSource, false).getBytes("UTF8"));
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes_key.getBytes("UTF8"), "AES"), ivSpec);
					e64 = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(e64.getBytes("UTF8")), Base64.DEFAULT));
					HashMap<String, String> param_list = new HashMap<String, String>();
					String url = "https://" + AppUtils.apiHost + "/o/ol.php";
					param_list.put("e", e64);
					// Any exception in this block, including a network failure, is swallowed. That
					// leaves result as it was, which fails the "offers:" prefix check.
					result = HttpHelper.sendRequest("POST", url, param_list, false);
					result = result.trim();

					// load offers into loadedLines
					String[] offer_lines = result.split("\n");
					for (String offer_line : offer_lines) {
						// Drops lines that lack the separator, such as blank lines or a header
						// line, so only offer records reach the adapter.
						if (offer_line.contains(fieldSeparator)) {
							loadedLines.add(offer_line);
						}
					}
				} catch (Exception e) {
				}
			}
			return result;
		}
		@Override
		public void onPostExecute(String result) {
			if (leaving) {
				return;
			}
			// Lines are appended, not replaced. The accept and retract tasks clear offerLines
			// before starting a reload so that rows are not duplicated.
			offerLines.addAll(loadedLines);
			if (!result.startsWith("offers:")) {
				// Dialog code 1 sends the user to the main screen once they confirm. Because of
				// the early return, the loading overlay is left in place on this path.
				showMessageAlert(1, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);
				return;
			}
			if (offerLines.size() > 0) {
				adapter.notifyDataSetChanged();
				((ListView)(findViewById(ViewIds.offersList))).setVisibility(View.VISIBLE);
				((Button)(findViewById(ViewIds.homeButton))).setVisibility(View.GONE);
				((TextView)(findViewById(ViewIds.noOffersText))).setVisibility(View.GONE);
				TextView eli = (TextView)(findViewById(ViewIds.offersHintText));
				// Moves the hint text to the bottom of the parent with a 20dp bottom margin once
				// there is at least one offer.
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rlp.setMargins(0, 0, 0, AppUtils.dpToPx(20f));
				eli.setLayoutParams(rlp);
				// With two or more offers the hint is hidden. The reject and retract tasks show it
				// again when the count drops below 2.
				if (offerLines.size() >= 2) {
					eli.setVisibility(View.GONE);
				}
			}
			// Must be cleared before hideLoadingOverlay, which returns early while loaded is true.
			loaded = false;
			hideLoadingOverlay();
			if (!"".equals(resultMessage)) {
				showMessageAlert(2, "", resultMessage, true, false);
			}
		}
	}

	/**
	 * Sends acceptance of the offer at selectedIndex. The index is copied in onPreExecute so that
	 * the background work has a stable value.
	 */
	private class AcceptOfferTask extends AsyncTask<Void, Void, String> { //params,progress,result
		int offerIndex = -1;
		@Override
		public void onPreExecute() {
			((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.VISIBLE);
			((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setBackgroundColor(Color.parseColor("#f5ffffff"));
			((TextView)(findViewById(ViewIds.loadingText))).setText("processing...");
			// Copying selectedIndex on the UI thread before the background step means a later tap
			// cannot change which offer is sent.
			offerIndex = selectedIndex;
			if (!AppUtils.requireSignIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers.")) {
				// An index of -1 makes doInBackground skip the request. The empty result then
				// takes the server-failure path, with its 2 second delay.
				offerIndex = -1;
				return;
			}
		}
		public String doInBackground(Void... dummy) {
			String result = "";
			if ((offerIndex >= 0) && (offerIndex < offerLines.size())) {
				String[] fields = offerLines.get(offerIndex).split(fieldSeparator);
				String pid = (fields.length >= 2) ? fields[1] : "";
				String oid = (fields.length >= 12) ? fields[11] : "";
				String aes_key = AppUtils.decodeString(aesKeySource, false).substring(0, 16);
				// Payload fields joined by "~": user id, key, oid, pid, "latitude,longitude" and
				// the encoded location name. Accepting needs a location, which dispatchOfferAction
				// checks before asking for confirmation.
				String e64 = AppUtils.account.userId + "~" + AppUtils.account.key + "~";
				e64 += oid + "~";
				e64 += pid + "~";
				e64 += AppUtils.deviceLatitude + "," + AppUtils.deviceLongitude + "~";
				e64 += AppUtils.encodeField(AppUtils.deviceLocationName);
				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString(ivSource, false).getBytes("UTF8"));
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes_key.getBytes("UTF8"), "AES"), ivSpec);
					e64 = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(e64.getBytes("UTF8")), Base64.DEFAULT));
					HashMap<String, String> param_list = new HashMap<String, String>();
					String url = "https://" + AppUtils.apiHost + "/o/ao.php";
					param_list.put("e", e64);
					result = HttpHelper.sendRequest("POST", url, param_list, false);
					result = result.trim();
				} catch (Exception e){}
			}
			if (!result.startsWith("offer_accepted:ok")) {
				// On any non-success result, the processing overlay stays visible for at least 2
				// seconds before the error alert appears.
				try {Thread.sleep(2000);}catch(Exception e){}
			}
			return result;
		}
		@Override
		public void onPostExecute(String result) {
			if (leaving) {
				return;
			}
			// The server reports that the offer was already accepted, so the list is cleared and
			// reloaded. LoadOffersTask shows the explanation after loading, and the overlay stays
			// up until then.
			if (result.startsWith("already accepted")) {
				offerLines.clear();
				adapter.notifyDataSetChanged();
				new LoadOffersTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"This offer has already been accepted."});
				return;
			}
			if (!result.startsWith("offer_accepted:ok")) {
				selectedIndex = -1;
				((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.GONE);
				showMessageAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);
				return;
			}else{
				// Rewrites the status field to "accepted" and joins the fields back together.
				// getViewType then returns 3, so getView inflates the accepted layout for this
				// row.
				String[] fields = offerLines.get(selectedIndex).split(fieldSeparator);
				fields[5] = "accepted";
				String offerLine = StringUtils.join(fields,fieldSeparator);
				offerLines.set(selectedIndex, offerLine);
				adapter.notifyDataSetChanged();
				selectedIndex = -1;
				((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.GONE);
				showMessageAlert(2, "", "Offer accepted. Please check your email for the next step instructions.", true, false);
			}
		}
	}

	/**
	 * Sends rejection of the offer at selectedIndex. The request payload is user id, key, oid and
	 * pid joined by "~".
	 */
	private class RejectOfferTask extends AsyncTask<Void, Void, String> { //params,progress,result
		int offerIndex = -1;
		@Override
		public void onPreExecute() {
			((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.VISIBLE);
			((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setBackgroundColor(Color.parseColor("#f5ffffff"));
			((TextView)(findViewById(ViewIds.loadingText))).setText("processing...");
			offerIndex = selectedIndex;
			if (!AppUtils.requireSignIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers.")) {
				offerIndex = -1;
				return;
			}
		}
		public String doInBackground(Void... dummy) {
			String result = "";
			if ((offerIndex >= 0) && (offerIndex < offerLines.size())) {
				String[] fields = offerLines.get(offerIndex).split(fieldSeparator);
				String pid = (fields.length >= 2) ? fields[1] : "";
				String oid = (fields.length >= 12) ? fields[11] : "";
				String aes_key = AppUtils.decodeString(aesKeySource, false).substring(0, 16);
				String e64 = AppUtils.account.userId + "~" + AppUtils.account.key + "~";
				e64 += oid + "~" + pid;
				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString(ivSource, false).getBytes("UTF8"));
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes_key.getBytes("UTF8"), "AES"), ivSpec);
					e64 = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(e64.getBytes("UTF8")), Base64.DEFAULT));
					HashMap<String, String> param_list = new HashMap<String, String>();
					String url = "https://" + AppUtils.apiHost + "/o/ro.php";
					param_list.put("e", e64);
					result = HttpHelper.sendRequest("POST", url, param_list, false);
					result = result.trim();
				} catch (Exception e){}
			}
			// Same 2 second pause as in AcceptOfferTask, keeping the overlay visible before the
			// failure alert.
			if (!result.startsWith("offer_rejected:ok")) {
				try {Thread.sleep(2000);}catch(Exception e){}
			}
			return result;
		}
		@Override
		public void onPostExecute(String result) {
			if (leaving) {
				return;
			}
			if (!result.startsWith("offer_rejected:ok")) {
				selectedIndex = -1;
				((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.GONE);
				showMessageAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);
				return;
			}else{
				// The bounds are checked again because the list may have changed while the request
				// ran. shiftExpandedIndexes must follow the remove so that expanded rows stay with
				// their offers.
				if ((offerIndex >= 0) && (offerIndex < offerLines.size())) {
					offerLines.remove(offerIndex);
					shiftExpandedIndexes(offerIndex);
					adapter.notifyDataSetChanged();
				}
				if (offerLines.size() == 0) {
					((TextView)(findViewById(ViewIds.noOffersText))).setVisibility(View.VISIBLE);
				}
				TextView eli = (TextView)(findViewById(ViewIds.offersHintText));
				// Restores the hint text that LoadOffersTask hid when there were two or more
				// offers.
				if (offerLines.size() < 2) {
					eli.setVisibility(View.VISIBLE);
				}
				((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.GONE);
				showMessageAlert(2, "", "Offer rejected.", true, false);
			}
		}
	}

	/**
	 * Withdraws one of the user's offers by oid. The payload is user id, key and oid joined by
	 * "~".
	 */
	private class RetractOfferTask extends AsyncTask<Void, Void, String> { //params,progress,result
		int offerIndex = -1;
		@Override
		public void onPreExecute() {
			((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.VISIBLE);
			((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setBackgroundColor(Color.parseColor("#f5ffffff"));
			((TextView)(findViewById(ViewIds.loadingText))).setText("processing...");
			offerIndex = selectedIndex;
			if (!AppUtils.requireSignIn(Offers.this, 1705, 1704, "Sign in to your cPro account to access offers.")) {
				offerIndex = -1;
				return;
			}
		}
		public String doInBackground(Void... dummy) {
			String result = "";
			if ((offerIndex >= 0) && (offerIndex < offerLines.size())) {
				String[] fields = offerLines.get(offerIndex).split(fieldSeparator);
				String oid = (fields.length >= 12) ? fields[11] : "";
				String aes_key = AppUtils.decodeString(aesKeySource, false).substring(0, 16);
				String e64 = AppUtils.account.userId + "~" + AppUtils.account.key + "~";
				e64 += oid;
				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.decodeString(ivSource, false).getBytes("UTF8"));
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes_key.getBytes("UTF8"), "AES"), ivSpec);
					e64 = AppUtils.encodeField(Base64.encodeToString(cipher.doFinal(e64.getBytes("UTF8")), Base64.DEFAULT));
					HashMap<String, String> param_list = new HashMap<String, String>();
					String url = "https://" + AppUtils.apiHost + "/o/ko.php";
					param_list.put("e", e64);
					result = HttpHelper.sendRequest("POST", url, param_list, false);
					result = result.trim();
				}catch (Exception e) {
				}
			}
			if (!result.startsWith("offer_retracted:ok")) {
				try {Thread.sleep(2000);}catch(Exception e){}
			}
			return result;
		}
		@Override
		public void onPostExecute(String result) {
			if (leaving) {
				return;
			}
			// The offer was accepted before it could be withdrawn, so the list is reloaded with an
			// explanation. selectedIndex is cleared first because positions change after the
			// reload.
			if (result.startsWith("already accepted")) {
				selectedIndex = -1;
				offerLines.clear();
				adapter.notifyDataSetChanged();
				new LoadOffersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"This offer cannot be retracted as it has been accepted by the seller."});
				return;
			}
			if (!result.startsWith("offer_retracted:ok")) {
				selectedIndex = -1;
				((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.GONE);
				showMessageAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);
				return;
			}else{
				if ((offerIndex >= 0) && (offerIndex < offerLines.size())) {
					offerLines.remove(offerIndex);
					shiftExpandedIndexes(offerIndex);
					adapter.notifyDataSetChanged();
				}
				if (offerLines.size() == 0) {
					((TextView)(findViewById(ViewIds.noOffersText))).setVisibility(View.VISIBLE);
				}
				TextView eli = (TextView)(findViewById(ViewIds.offersHintText));
				if (offerLines.size() < 2) {
					eli.setVisibility(View.VISIBLE);
				}
				((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.GONE);
				showMessageAlert(2, "", "Offer retracted.", true, false);
			}
		}
	}

	/**
	 * Binds offerLines to the list. The rows use the three layouts chosen by getViewType.
	 */
	public class OffersAdapter extends BaseAdapter{
	    @Override
	    public int getCount() {
	        return offerLines.size();
	    }
	    @Override
	    public Object getItem(int i) {
	        // No item objects are returned; every method here works from the position into
	        // offerLines.
	        return null;
	    }
	    @Override
	    public long getItemId(int i) {
	        return 0;
	    }
	    /**
	     * Returns 3 for any accepted offer, whatever the role; otherwise 2 when field 0 is "1",
	     * and 1 for everything else.
	     */
	    private int getViewType(int position) {
			String[] fields = offerLines.get(position).split(fieldSeparator);
			boolean is_buyer = "1".equals(fields[0]);
			String status = (fields.length >= 6) ? fields[5] : "";
			if (status.equals("accepted")) {
				return 3;
			} else if (is_buyer) {
				return 2;
			}
	    	return 1;
	    }
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			int vt = getViewType(position);
			int vh = vt;
			View row_view = view;

			// getViewTypeCount is not overridden, so ListView may pass a recycled row of another
			// layout. The tag holds the view type as a string, and a mismatch forces a new
			// inflation.
			if ((row_view == null) || !row_view.getTag().equals("" + vh)) {
				// Because the recycled view is dropped here, the tag is always set on a fresh view
				// before bindView runs.
				row_view = newView(position, viewGroup);
				row_view.setTag("" + vh);
			}
            bindView(position, row_view);
	    	return row_view;
		}
		private View newView(final int position, ViewGroup parent) {
			View v;
			int vt = getViewType(position);
			// Unknown types fall back to the seller layout, as does type 1.
			if (vt ==  1) {
				v = getLayoutInflater().inflate(LayoutIds.offerRowSeller, parent, false);
           } else if (vt ==  2) {
				v = getLayoutInflater().inflate(LayoutIds.offerRowBuyer, parent, false);
           } else if (vt ==  3) {
				v = getLayoutInflater().inflate(LayoutIds.offerRowAccepted, parent, false);
           }else{
				v = getLayoutInflater().inflate(LayoutIds.offerRowSeller, parent, false);
           }
		   return v;
		}
		private void bindView(final int position, View view) {
			String[] fields = offerLines.get(position).split(fieldSeparator);
			boolean is_buyer = "1".equals(fields[0]);
			String purchase_time = (fields.length >= 4) ? fields[3] : "";
			String status = (fields.length >= 6) ? fields[5] : "";
			String offer_amount = (fields.length >= 7) ? fields[6] : "";
			String title = (fields.length >= 9) ? AppUtils.decodeField(fields[8]) : "";
			
			TextView dehorre = (TextView)(view.findViewById(ViewIds.coinsText));
			TextView dohorte = (TextView)(view.findViewById(ViewIds.usdText));
			TextView dohorti = (TextView)(view.findViewById(ViewIds.titleText));
			TextView dehorti = (TextView)(view.findViewById(ViewIds.dateText));
			TextView dohorst = (TextView)(view.findViewById(ViewIds.statusText));
			RelativeLayout dohorsr = (RelativeLayout)(view.findViewById(ViewIds.statusBackground));
			// Shows the coin amount through AppUtils.formatCoins, then derives an approximate
			// dollar figure at 150 coins per dollar.
			dehorre.setText(AppUtils.formatCoins(offer_amount) + " cPro Coins");
			float cc_value = (float)AppUtils.parseIntInRange(offer_amount, 0, 0, Integer.MAX_VALUE);
			String usd_string = "" + (int)Math.floor(cc_value / 150f);
			String usd_string2 = "";
			// Below 10 dollars the figure is rounded to cents; at 10 or more it is floored to
			// whole dollars. 300 coins gives 2.0 and shows "2.0"; 50 coins gives 0.33; 1500 coins
			// gives 10 and shows "10".
			if ((cc_value/150f) < 10f) {
				usd_string2 = "" + (Math.round(((double)(cc_value/150f)) * 100.0) / 100.0);
			}else{
				usd_string2 = usd_string;
			}
			// Only a value below 100/150 gives "0.01". An amount that parses to 0 lands here, so
			// the row never shows a zero price.
			if (cc_value < (100f/150f)) {
				usd_string2 = "0.01";
			}
			dohorte.setText("approximately $" + usd_string2);
			dohorti.setText(AppUtils.fromHtml(title));
			String offer_date_text = "";

			if (!status.equals("accepted")) {
				offer_date_text = formatOfferDate(purchase_time, false);
			}else{
				// For accepted offers the date shown is field 3 plus 21 days (1814400 seconds),
				// printed in the short form with the "expires" prefix.
				int expiry_int = AppUtils.parseIntInRange(purchase_time, 0, 0, Integer.MAX_VALUE) + (21*24*3600);
				offer_date_text = "expires " + formatOfferDate("" + expiry_int, true);
			}
			dehorti.setText(AppUtils.fromHtml(offer_date_text));

			String label_text = "";
			String label_color = "";
			// "ini_offer" gets a green "active" label and "accepted" a blue one. Any other status
			// shows a blank grey label.
			if (status.equals("ini_offer")) {
				label_text = "active";
				label_color = "#55cc55";
			}else if (status.equals("accepted")) {
				label_text = "accepted";
				label_color = "#0000bb";
			}else{
				label_text = " ";
				label_color = "#cccccc";
			}
			dohorst.setText(label_text);
			dohorsr.setBackgroundColor(Color.parseColor(label_color));

			// add button listeners. But make sure the button exists in the layout first
			if (view.findViewById(ViewIds.acceptButton) != null) {
				((Button)(view.findViewById(ViewIds.acceptButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 6, view);
					}
			    });
			}
			if (view.findViewById(ViewIds.rejectButton) != null) {
				((Button)(view.findViewById(ViewIds.rejectButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 7, view);
					}
				});
			}
			if (view.findViewById(ViewIds.retractButton) != null) {
				((Button)(view.findViewById(ViewIds.retractButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 8, view);
					}
				});
			}
			if (view.findViewById(ViewIds.optionsButton) != null) {
				((Button)(view.findViewById(ViewIds.optionsButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 2, view);
					}
				});
			}
			if (view.findViewById(ViewIds.reofferButton) != null) {
				((Button)(view.findViewById(ViewIds.reofferButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 3, view);
					}
				});
			}
			if (view.findViewById(ViewIds.viewListingButton) != null) {
				((Button)(view.findViewById(ViewIds.viewListingButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 4, view);
					}
				});
			}
			// listingButton and viewListingButton both map to action 4, so either one opens the
			// listing.
			if (view.findViewById(ViewIds.listingButton) != null) {
				((Button)(view.findViewById(ViewIds.listingButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 4, view);
					}
				});
			}
			if (view.findViewById(ViewIds.detailsButton) != null) {
				((Button)(view.findViewById(ViewIds.detailsButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 5, view);
					}
				});
			}
			if (view.findViewById(ViewIds.buyCoinsButton) != null) {
				((Button)(view.findViewById(ViewIds.buyCoinsButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 9, view);
					}
				});
			}
			if (view.findViewById(ViewIds.meetButton) != null) {
				((Button)(view.findViewById(ViewIds.meetButton))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchOfferAction(position, 10, view);
					}
				});
			}

			// Runs after the listeners are set so that a recycled row also gets the show or hide
			// state stored in expandedIndexes for this position.
			updateActionButtons(view, position);
		}
	}

	/**
	 * Rebuilds the expanded map after a removal. Keys below the removed index stay, keys above it
	 * drop by one, and the removed key is discarded; for example {0, 2, 5} with 2 removed becomes
	 * {0, 4}.
	 */
	private void shiftExpandedIndexes(int removedIndex) {
		HashMap<Integer,Integer> shifted = new HashMap<Integer,Integer>();
		for (Integer key : expandedIndexes.keySet()) {
			if (key < removedIndex) {
				shifted.put(key, expandedIndexes.get(key));
			}else if (key > removedIndex) {
				shifted.put(key - 1, expandedIndexes.get(key));
			}
		}
		expandedIndexes = shifted;
	}

	/**
	 * Action codes: 2 toggles the extra buttons, 3 starts a new offer, 4 opens the listing, 5
	 * opens details, 6, 7 and 8 ask to accept, reject or retract, 9 opens the coin purchase page
	 * and 10 opens the meeting screen.
	 */
	private void dispatchOfferAction(int position, int action, View view) {
		if (action == 2) {
			// Toggling changes only this row's view directly, without notifyDataSetChanged. The
			// map keeps the state for when the row is bound again.
			if (expandedIndexes.containsKey(position)) {
				expandedIndexes.remove(position);
			}else{
				expandedIndexes.put(position, 1);
			}
			updateActionButtons(view, position);
		}else if (action == 4) {
			openListing(position);
		}else if (action == 3) {
			openCproOffer(position);
		}else if (action == 5) {
			openOfferDetails(position);
		}else if (action == 6) {
			selectedIndex = position;
			// Without a known location, the location alert (code 333) is shown instead of the
			// accept prompt. The user has to tap accept again once a location is available.
			if (!AppUtils.hasLocation()) {
				selectedIndex = position;
				showAlert(333, "", LayoutIds.locationAlert, false, false);
			}else{
				showMessageAlert(11, "", "Would you like to accept this offer?", true, true);
			}
		}else if (action == 7) {
			selectedIndex = position;
			// Codes 11, 12 and 13 are the confirmation dialogs that onDialogResult turns into the
			// accept, reject and retract tasks.
			showMessageAlert(12, "", "Would you like to reject this offer?", true, true);
		}else if (action == 8) {
			selectedIndex = position;
			showMessageAlert(13, "", "Would you like to retract this offer?", true, true);
		}else if (action == 9) {
			openPurchasePage();
		}else if (action == 10) {
			openOfferAction(position);
		}
	}

	/**
	 * Only "ini_offer" and "accepted" rows are changed. For an active offer, the options button
	 * shows while the row is collapsed and the re-offer, listing and details buttons show while it
	 * is expanded.
	 */
	private void updateActionButtons(View view, int position) {
		if (view == null) {
			return;
		}
		String[] fields = offerLines.get(position).split(fieldSeparator);
		String status = (fields.length >= 6) ? fields[5] : "";
		boolean is_buyer = "1".equals(fields[0]);
		if (status.equals("ini_offer")) {
			if (view.findViewById(ViewIds.optionsButton) != null) {
				((Button)view.findViewById(ViewIds.optionsButton)).setVisibility(expandedIndexes.containsKey(position) ? View.GONE : View.VISIBLE);
			}
			if (view.findViewById(ViewIds.reofferButton) != null) {
				((Button)view.findViewById(ViewIds.reofferButton)).setVisibility(expandedIndexes.containsKey(position) ? View.VISIBLE : View.GONE);
			}
			if (view.findViewById(ViewIds.viewListingButton) != null) {
				((Button)view.findViewById(ViewIds.viewListingButton)).setVisibility(expandedIndexes.containsKey(position) ? View.VISIBLE : View.GONE);
			}
			if (view.findViewById(ViewIds.detailsButton) != null) {
				((Button)view.findViewById(ViewIds.detailsButton)).setVisibility(expandedIndexes.containsKey(position) ? View.VISIBLE : View.GONE);
			}
		}else if (status.equals("accepted")) {
			if (view.findViewById(ViewIds.meetButton) != null) {
				((Button)view.findViewById(ViewIds.meetButton)).setText(is_buyer ? "meet & buy" : "meet & sell");
			}
		}
	}

	private String formatOfferDate(String ut, boolean short_one) {
		// A missing or unparsable time comes back as 0 here and is shown as an empty string, not
		// as the epoch start.
		long epoch_seconds = AppUtils.parseLongInRange(ut, 0, 0, Long.MAX_VALUE);
		if (epoch_seconds == 0) {
			return "";
		}
		Date date_obj = new Date(epoch_seconds * 1000);
		// Both formatters use the device's default locale and time zone. The long form wraps the
		// HH:mm time in <b> tags, which the caller renders through AppUtils.fromHtml.
		SimpleDateFormat formatter_date = new SimpleDateFormat("MMM d, yyyy");
		SimpleDateFormat formatter_time = new SimpleDateFormat("HH:mm");
		
		String date_out = short_one ? formatter_date.format(date_obj) : formatter_date.format(date_obj) + " <b>" + formatter_time.format(date_obj) + "</b>";
		
		return date_out;
	}

	/**
	 * Opens the listing for this offer. It parses field 7 and returns without action unless both a
	 * user part and a posting part are found.
	 */
	private void openListing(int position) {
		String[] fields = offerLines.get(position).split(fieldSeparator);
		String listingUrl = (fields.length >= 8) ? fields[7] : "";
		String user_id = "";
		String posting_id = "";
		String[] parts = listingUrl.split(".shopboard.example");
		if (parts.length == 2) {
			String[] subparts = parts[0].split("\\/\\/s");
			user_id = (subparts.length == 2) ? subparts[1] : "";
			subparts = parts[1].split("\\/l\\/");
			posting_id = (subparts.length == 2) ? subparts[1].replaceAll("\\/$",""): "";
		}
		if ("".equals(posting_id) || "".equals(user_id)) {
			return;
		}
		// The listing screen reads its list from the shared AppUtils.listingIds. Here it is set to
		// a single posting id, and iListing 0 selects that entry.
		AppUtils.listingIds = new ArrayList<String>(Arrays.asList(posting_id));
		Intent listing_intent = new Intent(Offers.this, CProListingDisplay.class);
		listing_intent.putExtra("iListing", 0);
		listing_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(listing_intent, 9011);
	}

	/**
	 * Opens a new offer for the same listing. It uses the same URL parsing as openListing and
	 * passes the other party's id, name, photo URL, title and image host, with re_offer set to
	 * "1".
	 */
	private void openCproOffer(int position) {
		String[] fields = offerLines.get(position).split(fieldSeparator);
		String listingUrl = (fields.length >= 8) ? fields[7] : "";
		String user_id = "";
		String posting_id = "";
		String[] parts = listingUrl.split(".shopboard.example");
		if (parts.length == 2) {
			String[] subparts = parts[0].split("\\/\\/s");
			user_id = (subparts.length == 2) ? subparts[1] : "";
			subparts = parts[1].split("\\/l\\/");
			posting_id = (subparts.length == 2) ? subparts[1].replaceAll("\\/$",""): "";
		}
		if ("".equals(posting_id) || "".equals(user_id)) {
			return;
		}
		String opid = (fields.length >= 2) ? fields[1] : "";
		String opfn = (fields.length >= 3) ? AppUtils.decodeField(fields[2]) : "";
		String title = (fields.length >= 9) ? AppUtils.decodeField(fields[8]) : "";
		String img_server_ip = (fields.length >= 11) ? fields[10] : "";
		String posters_photo_url = buildPhotoUrl(img_server_ip, AppUtils.parseIntInRange(opid, 0, 0, Integer.MAX_VALUE));

		Intent offer_details_intent = new Intent(Offers.this, Offer_cPro.class);
		offer_details_intent.putExtra("posters_photo_url", posters_photo_url);
		offer_details_intent.putExtra("posters_first_name", opfn);
		offer_details_intent.putExtra("poster_id", opid);
		offer_details_intent.putExtra("posting_id", posting_id);
		offer_details_intent.putExtra("short_title", title);
		offer_details_intent.putExtra("cat_subcat", "sss::sss");
		offer_details_intent.putExtra("listing_url", listingUrl);
		offer_details_intent.putExtra("img_server_ip", img_server_ip);
		offer_details_intent.putExtra("re_offer", "1");
		startActivity(offer_details_intent);
	}

	/**
	 * Opens the detail screen for this offer with the parsed price, oid, title, the other party's
	 * data and the buyer flag as "1" or "0". A listing URL that cannot be parsed leaves the tap
	 * with no effect.
	 */
	private void openOfferDetails(int position) {
		String[] fields = offerLines.get(position).split(fieldSeparator);
		String listingUrl = (fields.length >= 8) ? fields[7] : "";
		String user_id = "";
		String posting_id = "";
		String[] parts = listingUrl.split(".shopboard.example");
		if (parts.length == 2) {
			String[] subparts = parts[0].split("\\/\\/s");
			user_id = (subparts.length == 2) ? subparts[1] : "";
			subparts = parts[1].split("\\/l\\/");
			posting_id = (subparts.length == 2) ? subparts[1].replaceAll("\\/$",""): "";
		}
		if ("".equals(posting_id) || "".equals(user_id)) {
			return;
		}
		boolean is_buyer = "1".equals(fields[0]);
		String opid = (fields.length >= 2) ? fields[1] : "";
		String opfn = (fields.length >= 3) ? AppUtils.decodeField(fields[2]) : "";
		String img_server_ip = (fields.length >= 11) ? fields[10] : "";
		String title = (fields.length >= 9) ? AppUtils.decodeField(fields[8]) : "";
		String offer_amount = (fields.length >= 7) ? fields[6] : "";
		String offerId = (fields.length >= 12) ? fields[11] : "";
		String posters_photo_url = buildPhotoUrl(img_server_ip, AppUtils.parseIntInRange(opid, 0, 0, Integer.MAX_VALUE));
		Intent offer_details_intent = new Intent(Offers.this, Offer_Details.class);
		offer_details_intent.putExtra("posters_photo_url", posters_photo_url);
		offer_details_intent.putExtra("posters_first_name", opfn);
		offer_details_intent.putExtra("poster_id", opid);
		offer_details_intent.putExtra("price", offer_amount);
		offer_details_intent.putExtra("offerId", offerId);
		offer_details_intent.putExtra("title", title);
		offer_details_intent.putExtra("isBuyer", is_buyer ? "1" : "0");
		startActivity(offer_details_intent);

	}

	private void openOfferAction(int position) {
		// The whole raw line is passed so that Offer_Action can split the fields itself.
		String offerRecord = offerLines.get(position); 
		Intent offer_details_intent = new Intent(Offers.this, Offer_Action.class);
		offer_details_intent.putExtra("offerRecord", offerRecord); 
		startActivity(offer_details_intent);
	}

	/**
	 * Shows a dialog built from a layout resource. The tag "alert:" plus the code is how
	 * onDialogResult later recognises which dialog answered.
	 */
	private void showAlert(int code, String title, int message, boolean allowCancel, boolean showResponse) {
		DialogFragment alert_v4 = AlertDialogFragment.newViewAlert(title, message, allowCancel, showResponse);
		try {
			// commitAllowingStateLoss lets the dialog be added from a task's onPostExecute even
			// after the activity state is saved; any failure to add it is ignored.
			getSupportFragmentManager().beginTransaction().add(alert_v4, "alert:" + code).commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	/**
	 * Same as showAlert, but with a text message in place of a layout.
	 */
	private void showMessageAlert(int code, String title, String message, boolean allowCancel, boolean showResponse) {
		DialogFragment alert_v4 = AlertDialogFragment.newAlertWithFlags(title, message, allowCancel, showResponse);
		try {
			getSupportFragmentManager().beginTransaction().add(alert_v4, "alert:" + code).commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDialogResult(String dialogTag, boolean isCancelled, CharSequence inputText) {
		if (!isCancelled && dialogTag.startsWith("alert:")) {
			int dialogCode = -1;
			try {
				// Gets the code back from the "alert:" tag; a tag that does not parse leaves -1,
				// which is ignored.
				dialogCode = Integer.parseInt(dialogTag.split(":")[1]);
			} catch (Exception e) {
			}
			if (dialogCode >= 0) {
				if (dialogCode == 1) {
					openMainScreen();
				}else if (dialogCode == 333) {
					// Code 333 is the location alert. A device position check is always broadcast,
					// and location settings open only when the embedded settings button produced
					// the result.
					sendBroadcast(new Intent("CheckDevicePosition"));
					if(inputText.toString().equals("embeddedButton:" + ViewIds.locationSettingsButton)){
						startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
					}
				}else if (dialogCode == 11) {
					new AcceptOfferTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
				}else if (dialogCode == 12) {
					new RejectOfferTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
				}else if (dialogCode == 13) {
					new RetractOfferTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}else if (isCancelled && dialogTag.startsWith("alert:")) {
			int dialogCode = -1;
			try {
				dialogCode = Integer.parseInt(dialogTag.split(":")[1]);
			} catch (Exception e) {
			}
			if (dialogCode >= 0) {
				// Cancelling the accept or reject prompt forgets the selected offer.
				if ((dialogCode == 11) || (dialogCode == 12)) {
					selectedIndex = -1;
				}
			}
		}
	}

    /**
     * Builds the photo folder from the id and its last four digits padded to four places, so
     * 123456 gives "123456/3456" and 42 gives "42/0042". An empty host gives an empty URL.
     */
    public String buildPhotoUrl(String img_server_ip, int upi) {
		if ((img_server_ip.length() == 0) || (upi < 0)) {
			return "";
		}
		String up_folder = "" + upi;
		up_folder += "/" + String.format("%04d", (upi%10000));
		return "http://" + img_server_ip + "/up/" + up_folder;
    }

	/**
	 * Hides the overlay only after LoadOffersTask has cleared loaded. The action tasks hide the
	 * overlay directly instead.
	 */
	public void hideLoadingOverlay() {
		if (loaded) {
			return;
		}
		((RelativeLayout)(findViewById(ViewIds.loadingOverlay))).setVisibility(View.GONE);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void openPurchasePage() {
		Intent full_webview_intent = new Intent(Offers.this, FullWebView.class);
		full_webview_intent.putExtra("url", "http://shopboard.example/cpro_purchase.php");
		startActivityForResult(full_webview_intent, 9032);
	}

	public void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.offersScreen);
		((Button)(findViewById(ViewIds.backButton))).setOnClickListener(this);
		((Button)(findViewById(ViewIds.homeButton))).setOnClickListener(this);
		RelativeLayout mrl = (RelativeLayout)(findViewById(ViewIds.mainLayout));
		RelativeLayout loadingRL = (RelativeLayout)(findViewById(ViewIds.loadingOverlay));
		// The overlay covers the list until the first load finishes. The empty message tells
		// LoadOffersTask to show no extra alert.
		loadingRL.setVisibility(View.VISIBLE);
		adapter = new OffersAdapter();
		((ListView)(findViewById(ViewIds.offersList))).setAdapter(adapter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The load runs on the thread pool executor, like every task here, so it can run alongside
		// other tasks.
		new LoadOffersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

	}

	private void openMainScreen() {

		// Set before leaving so that any running task's onPostExecute does nothing. With CLEAR_TOP
		// and SINGLE_TOP, an existing main screen instance is reused.
		leaving = true;
		Intent mi = new Intent(this, MainScreen_Integrated.class);
		mi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mi);
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
	}

	public void onClick(View v) {
		int vId = v.getId();
		// The back and home buttons both lead to the main screen; the home button is hidden once
		// offers load.
		if ((vId == ViewIds.backButton) || (vId == ViewIds.homeButton)) {openMainScreen();
		}
	}
}
