/*
 * Runs a screen where the user buys coin packs through in-app billing or spends coins to top-post
 * a posting, and returns the outcome to the caller as an activity result. onCreate reads the
 * intent extras, starts billing setup, wires every click handler and registers a local broadcast
 * receiver, then opens either the packs panel or the top-post panel. A purchase passes through
 * startPurchase, purchaseFlowListener, grantCoinPack and sendPurchasePreActivation. After the
 * server answers, it passes through onPurchaseCompleted, consumeListener, requestActivation and
 * onActivationResult, and the success comes back through the receiver to onPurchaseSuccess. The
 * fields coinBalance and pendingCoins hold the balance that all views show, and the animation
 * flags let only one show or hide run per panel group. The end callbacks of each hide animation
 * decide whether to reopen a panel, show an alert or finish.
 */
package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import com.app.billing.inapp.util.BillingHelper;
import com.app.billing.inapp.util.BillingResult;
import com.app.billing.inapp.util.Inventory;
import com.app.billing.inapp.util.Purchase;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;
import talmelia.pro.library.commons.SettingsManager;

public class CoinsPurchaseView extends FragmentActivity implements OnClickListener, DialogResultListener {
	/**
	 * Set once in onCreate from the "startingPage" extra; it is read only to decide whether hiding
	 * the packs panel or confirming alert 44 keeps the activity open.
	 */
	private enum Mode { PURCHASE_COINS, TOPPOSTING_MESSAGE }
	Mode mode;
	
	/**
	 * Created in onCreate and released in finalize, which onDestroy calls; every billing call in
	 * this class goes through it.
	 */
	public BillingHelper billingClient = null;
	/**
	 * Sku of the purchase launched in this session; sendPurchasePreActivation compares each
	 * granted pack against it, so packs restored from the inventory at setup, while it is still
	 * empty, are not counted as bought now.
	 */
	public String currentSku = "";
	
	/**
	 * While true, broadcastInAppResponse drops "error" responses. startPurchase clears it and the
	 * first reported error sets it again, so each attempt shows at most one error alert. It starts
	 * true, so errors raised before any purchase is launched are dropped.
	 */
	private boolean errorPending = true;
	/**
	 * Both listeners set this whether setup succeeded or not; startPurchase keeps polling until it
	 * is true and then checks setupErrorCode, where any non-empty code (101 to 104) blocks
	 * purchasing.
	 */
	private boolean setupDone = false;
	private String setupErrorCode = "";
	
	/**
	 * Order ids whose pre-activation was sent for currentSku in this session; onActivationResult
	 * reports "1" only for ids found here. It is cleared at the start of every purchase attempt.
	 */
	private HashMap<String, String> completedOrders = new HashMap<String, String>();
	/**
	 * Keyed by order id, not by sku: grantCoinPack stores each purchase here so
	 * onPurchaseCompleted can find and consume it once the server has pre-activated the order.
	 */
	private HashMap<String, Purchase> skuEntries = new HashMap<String, Purchase>();

	private enum Action { SHOW, HIDE };
	RelativeLayout topPostOverlay, confirmOverlay;
	RelativeLayout packsOverlay, closeLayout;
	ScrollView confirmScroll, packsScroll, topPostScroll;
	CheckBox agreeCheckBox;
	/**
	 * Length of each animation phase; a show or hide runs a fade and a scale one after the other,
	 * so it takes about 500 ms in total.
	 */
	private static int animationDurationMs = 250;
	/**
	 * Shared by the confirm and top-post panels, so while one of them animates, calls for the
	 * other are dropped as well.
	 */
	boolean confirmAnimating = false;
	boolean packsAnimating = false;
	
	/**
	 * True from requestBalance until updateBalances handles the server reply; while set, the show
	 * paths avoid a second request and re-show the loading state.
	 */
	private boolean balanceRequested = false;
	/**
	 * Kept as the text the server sent, and empty until the first balance reply; updateBalances
	 * turns an empty value into "0".
	 */
	private String coinBalance = "";
	private String pendingCoins = "";
	
	/**
	 * The reopen and finish flags are set just before a hide starts and are read, then cleared, in
	 * that hide's final animation callback to choose what follows.
	 */
	private boolean reopenPacksAfterHide = false;
	private boolean reopenTopPostAfterHide = false;
	public boolean purchaseCompleted = false;
	boolean finishAfterHide = false;
	
	/**
	 * Set by connection failures in the receiver and passed to finishWithMessage when the packs
	 * panel hides without a completed purchase.
	 */
	private String errorMessage = "";
	
	/**
	 * Price of one top-post in coins, 200 unless the "price" extra overrides it. It is shown in
	 * both panels, compared against the balance and sent in the coinsSpent request.
	 */
	private int price = 200;
	private int postingIndex = -1;
	private String postingId = "";
	private String postingCenterId = "";
	
	/**
	 * Stores the static opt-out flag in AppUtils and persists it through SettingsManager, so the
	 * setting survives a restart.
	 */
	private void acceptTerms() {
		AppUtils.doNotShowPostingConvenienceFeeWarning = true;
		SettingsManager.saveCpAccount(this);
	}
	
	/**
	 * The flag is set before the request goes out, so show calls made before the reply only
	 * refresh the loading state. The reply arrives as a "balance" CoinsServerResponse and reaches
	 * updateBalances.
	 */
	private void requestBalance() {
		balanceRequested = true;
		
		showBalanceState(2, "");
		
		Intent i = new Intent("CoinsServerRequest");
		i.putExtra("requestType", "getCoinsBalance");
		i.putExtra("parameters", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * State 1 shows the retry button, 2 the loading layout and 3 the info layout, and any other
	 * value hides all three. Empty text is shown as "0", so showBalanceState(3, "350") shows the
	 * info layout with "balance: 350". It runs on the UI thread because callers include broadcast
	 * and billing callbacks.
	 */
	private void showBalanceState(final int state, final String newText) {
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				Button btn = (Button)findViewById(ViewIds.retryBalanceButton);
				RelativeLayout loadingLay = (RelativeLayout)findViewById(ViewIds.balanceLoadingLayout);
				RelativeLayout errorLay = (RelativeLayout)findViewById(ViewIds.balanceInfoLayout);
				TextView balanceText = (TextView)findViewById(ViewIds.balanceText);

				if(btn != null && loadingLay != null && balanceText != null) {
					String c = newText.length()==0?"0":newText;
					btn.setVisibility(state==1?View.VISIBLE:View.INVISIBLE);
					loadingLay.setVisibility(state==2?View.VISIBLE:View.INVISIBLE);
					errorLay.setVisibility(state==3?View.VISIBLE:View.INVISIBLE);
					balanceText.setText(AppUtils.fromHtml("balance: <strong>" + c + "</strong> cPro Coins"));
				}
			}
			
		});
	}

	/**
	 * The tag "alert:<code>" is what onDialogResult parses to decide what the OK button does.
	 * commitAllowingStateLoss lets the alert be added after the state is saved, and any failure is
	 * swallowed so a missing alert cannot end the activity.
	 */
	private void showAlert(int code, String title, String content, boolean cancellable, boolean closeOthers) {
		try {
			AlertDialogFragment newAlert = AlertDialogFragment.newAlertWithFlags(title, content, cancellable, closeOthers);
			this.getSupportFragmentManager().beginTransaction().add(newAlert, "alert:"+code).commitAllowingStateLoss();
		} catch(Exception e) {
						
		}
	}

	/**
	 * The reopen flags make the chosen hide open the packs panel when it ends, instead of
	 * finishing the activity.
	 */
	private void toggleOverlay() {
		// hide the confirm or top-post panel first, then show the packs
		if(confirmOverlay.getVisibility() == View.VISIBLE) {
			reopenPacksAfterHide = true;
			animateConfirm(Action.HIDE);
		}
		else if(topPostOverlay.getVisibility() == View.VISIBLE) {
			reopenTopPostAfterHide = true;
			animateTopPost(Action.HIDE);
		}
		else {
			animatePacks(Action.SHOW);
		}
	}
	
	private void closeWithSuccess() {
		Intent output = new Intent();

		setResult(RESULT_OK, output);
		finish();
	}
	
	/**
	 * The result is RESULT_OK only for messages starting with "coin_balance:", as sent after a
	 * purchase alert. Any other message, including an empty one, cancels. Messages built here join
	 * a title and a body with ":::", and an empty message adds no extra.
	 */
	private void finishWithMessage(String newErrorMessage) {
		Intent output = new Intent();

		setResult(newErrorMessage.startsWith("coin_balance:")?RESULT_OK:RESULT_CANCELED, output);

		if(newErrorMessage.length() != 0) {
			output.putExtra("errorMessage", newErrorMessage);
		}

		finish();
	}
	void hideTopPostOverlay() {
		animateTopPost(Action.HIDE);
	}

	/**
	 * The buttons are hidden and the busy layout shown so the user cannot start a second top-post.
	 * The receiver later reacts to "ForcedTopPostFinishedOk" by calling requestCoinsSpent.
	 */
	private void showForcedTopPost() {
		hideTopPostButtons();

		RelativeLayout loadLay = (RelativeLayout)findViewById(ViewIds.topPostBusyLayout);
		loadLay.setVisibility(View.VISIBLE);
		
		// send force top post message...
		
		Intent i = new Intent("ForcedTopPost");
		
		i.putExtra("i_posting", postingIndex);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	void hidePacksOverlay() {
		animatePacks(Action.HIDE);
	}
	
	/**
	 * If a packs animation is running, the call is retried about 100 ms later. A background task
	 * sleeps, and onPostExecute, on the UI thread, calls this method again. The action travels as
	 * "1" or "0" because the task takes strings, and the retry repeats until packsAnimating
	 * clears.
	 */
	private void animatePacks(final Action action) {
		if(packsAnimating) {
			// retry shortly, once the running animation is done
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				
				@Override
				protected String doInBackground(String... params) {
					
					try {
						Thread.sleep(100);
					}
					catch(Exception e) {}
					
					return params[0];
				}
			    @Override
				protected void onPostExecute(String result) {
			    	
			    	animatePacks("1".equals(result)?Action.SHOW:Action.HIDE);
				}
			};
			
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action==Action.SHOW?"1":"0");
		}
		else {
			// Set before the runnable is posted, so a call arriving in between already takes the
			// retry path.
			packsAnimating = true;
			
			if(action == Action.SHOW) {
				// The server is asked only when no balance is cached and no request is in flight;
				// otherwise the panels are filled from the cached values.
				if(coinBalance.length() == 0 && !balanceRequested) requestBalance();
				else refreshBalanceViews();
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(action == Action.SHOW) {
						// The overlay fades in first while the scroll content stays invisible; the
						// content scales in from its centre only after the fade ends.
						packsOverlay.setVisibility(View.VISIBLE);
						packsScroll.setVisibility(View.INVISIBLE);
						setBusy(false);
						
						// Cleared on every show, so a purchase finished earlier cannot trigger the
						// thank-you alert on the next hide.
						purchaseCompleted = false;
						
						AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
				        a.setDuration(animationDurationMs);
				        a.setFillEnabled(true);
				        a.setFillAfter(true);
				        a.setAnimationListener(new AnimationListener() {
	
							@Override
							public void onAnimationEnd(Animation animation) {
								packsScroll.setVisibility(View.VISIBLE);
								ScaleAnimation b = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 
			                            Animation.RELATIVE_TO_SELF, 0.5f,
			                            Animation.RELATIVE_TO_SELF, 0.5f);
		                        b.setDuration(animationDurationMs);
		                        b.setFillEnabled(true);
		                        b.setFillAfter(true);
		                        packsScroll.startAnimation(b);
	
		                        // Cleared when the scale-in starts rather than when it ends, so a
		                        // queued call can run while the content is still growing.
		                        packsAnimating = false;
							}
	
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
	
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
	
				        	
				        });
				        packsOverlay.startAnimation(a);
					}
					else { // hide now
						// Hide runs in the reverse order: the content scales down to nothing, then
						// the overlay fades out. At the end, visibility, alpha and animations are
						// reset so the fill-after state does not carry into the next show.
						packsOverlay.setVisibility(View.VISIBLE);
						setBusy(false);
		
		                ScaleAnimation b = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 
		                										Animation.RELATIVE_TO_SELF, 0.5f,
		                										Animation.RELATIVE_TO_SELF, 0.5f);
		                b.setAnimationListener(new AnimationListener() {
	
							@Override
							public void onAnimationEnd(Animation animation) {
								packsScroll.setVisibility(View.INVISIBLE);
								
								AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
						        a.setDuration(animationDurationMs);
						        a.setFillEnabled(true);
						        a.setFillAfter(true);
						        a.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationEnd(Animation animation) {
										packsOverlay.setVisibility(View.GONE);
										packsScroll.setVisibility(View.VISIBLE);
										packsOverlay.setAlpha(1.0f);
										packsScroll.clearAnimation();
										packsOverlay.clearAnimation();
	
		    					        packsAnimating = false;
										// After a purchase, alert 44 thanks the user and its OK
										// decides whether to finish. Otherwise, in top-post mode
										// with the top-post panel still open, the activity stays.
										// In any other case it finishes with errorMessage, which
										// is empty unless a connection failure set it.
										if(purchaseCompleted) {
											purchaseCompleted = false;
											showAlert(44, "", "Thank you for purchasing cPro Coins. Your current balance is " + coinBalance + " coins.", true, false);
										}
										else {
										// don't leave!
										if(mode !=Mode.PURCHASE_COINS && topPostOverlay.getVisibility() == View.VISIBLE) {
										}
										else finishWithMessage(errorMessage);
										}
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
										
									}

									@Override
									public void onAnimationStart(Animation animation) {
										
									}
					
						        });
						        packsOverlay.startAnimation(a);
								
							}
	
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
	
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
	
				        	
				        });
		                b.setDuration(animationDurationMs);
		                b.setFillEnabled(true);
		                b.setFillAfter(true);
		
		                packsScroll.startAnimation(b);
					}
				}
				
			});
		}
	}
	/**
	 * Unlike animatePacks, a call made during a running confirm or top-post animation is dropped,
	 * not retried.
	 */
	private void animateConfirm(final Action action) {
		if(confirmAnimating) return;
		
		confirmAnimating = true;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(action == Action.SHOW) {

					confirmOverlay.setVisibility(View.VISIBLE);
					confirmScroll.setVisibility(View.INVISIBLE);
					((TextView)findViewById(ViewIds.confirmPriceText)).setText(AppUtils.fromHtml("<strong>" + price + "</strong> cPro Coins"));
					// Unchecked on every show, so agreement has to be given again each time the
					// panel opens.
					agreeCheckBox.setChecked(false);
					
					AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
			        a.setDuration(animationDurationMs);
			        a.setFillEnabled(true);
			        a.setFillAfter(true);
			        a.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							confirmScroll.setVisibility(View.VISIBLE);
							ScaleAnimation b = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 
		                            Animation.RELATIVE_TO_SELF, 0.5f,
		                            Animation.RELATIVE_TO_SELF, 0.5f);
	                        b.setDuration(animationDurationMs);
	                        b.setFillEnabled(true);
	                        b.setFillAfter(true);
	                        confirmScroll.startAnimation(b);

	                        confirmAnimating = false;
	        				// A balance request made while the panel was opening would have had
	        				// its loading state overwritten, so it is shown again here.
	        				if(balanceRequested) showBalanceState(2, "");

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationStart(Animation animation) {
							
						}
			        	
			        });
			        confirmOverlay.startAnimation(a);
			        
				}
				else { // hide now
					confirmOverlay.setVisibility(View.VISIBLE);

	                ScaleAnimation b = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 
	                										Animation.RELATIVE_TO_SELF, 0.5f,
							                                Animation.RELATIVE_TO_SELF, 0.5f);
	                b.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							confirmScroll.setVisibility(View.INVISIBLE);
							
							AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
					        a.setDuration(animationDurationMs);
					        a.setFillEnabled(true);
					        a.setFillAfter(true);
					        a.setAnimationListener(new AnimationListener() {

								@Override
								public void onAnimationEnd(Animation animation) {
			    					confirmOverlay.setVisibility(View.GONE);
			    					confirmScroll.setVisibility(View.VISIBLE);
			    					confirmOverlay.setAlpha(1.0f);
			    					confirmScroll.clearAnimation();
			    					confirmOverlay.clearAnimation();

			    			        confirmAnimating = false;
			    			        // Confirm closes the activity with success, a packs toggle
			    			        // reopens the packs panel, and any other hide (cancel, outside
			    			        // click, back) finishes with a cancelled result.
			    			        if(finishAfterHide) { finishAfterHide = false; closeWithSuccess(); }
			    			        else if(reopenPacksAfterHide) { reopenPacksAfterHide = false; animatePacks(Action.SHOW); }
			    			        else finishWithMessage("");
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}

								@Override
								public void onAnimationStart(Animation animation) {
									
								}
				        	
					        });
					        confirmOverlay.startAnimation(a);
							
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationStart(Animation animation) {
							
						}

			        	
			        });
	                b.setDuration(animationDurationMs);
	                b.setFillEnabled(true);
	                b.setFillAfter(true);

	                confirmScroll.startAnimation(b);
				}
			}
			
		});
	}
	
	/**
	 * Works like animateConfirm and shares its flag, but a show also fetches or refreshes the
	 * balance, because the top-post button label depends on it.
	 */
	private void animateTopPost(final Action action) {
		if(confirmAnimating) return;
		
		confirmAnimating = true;

		if(action == Action.SHOW) {
			if(coinBalance.length() == 0 && !balanceRequested) requestBalance();
			else refreshBalanceViews();
		}

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(action == Action.SHOW) {
					topPostOverlay.setVisibility(View.VISIBLE);
					topPostScroll.setVisibility(View.INVISIBLE);
					((TextView)findViewById(ViewIds.topPostPriceText)).setText(AppUtils.fromHtml("<strong>" + price + "</strong> cPro Coins"));
					
					AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
			        a.setDuration(animationDurationMs);
			        a.setFillEnabled(true);
			        a.setFillAfter(true);
			        a.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							topPostScroll.setVisibility(View.VISIBLE);
							ScaleAnimation b = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 
		                            Animation.RELATIVE_TO_SELF, 0.5f,
		                            Animation.RELATIVE_TO_SELF, 0.5f);
	                        b.setDuration(animationDurationMs);
	                        b.setFillEnabled(true);
	                        b.setFillAfter(true);
	                        topPostScroll.startAnimation(b);

	                        confirmAnimating = false;
	        				if(balanceRequested) showBalanceState(2, "");
	        				
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationStart(Animation animation) {
							
						}

			        	
			        });
			        topPostOverlay.startAnimation(a);
				}
				else { // hide now
					topPostOverlay.setVisibility(View.VISIBLE);

	                ScaleAnimation b = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 
	                										Animation.RELATIVE_TO_SELF, 0.5f,
	                										Animation.RELATIVE_TO_SELF, 0.5f);
	                b.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							topPostScroll.setVisibility(View.INVISIBLE);
							
							AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
					        a.setDuration(animationDurationMs);
					        a.setFillEnabled(true);
					        a.setFillAfter(true);
					        a.setAnimationListener(new AnimationListener() {

								@Override
								public void onAnimationEnd(Animation animation) {
			    					topPostOverlay.setVisibility(View.GONE);
			    					topPostScroll.setVisibility(View.VISIBLE);
			    					topPostOverlay.setAlpha(1.0f);
			    					topPostScroll.clearAnimation();
			    					topPostOverlay.clearAnimation();

			    			        confirmAnimating = false;
			    			        // Despite the flag's name, the packs panel is what reopens
			    			        // here.
			    			        if(reopenTopPostAfterHide) { reopenTopPostAfterHide = false; animatePacks(Action.SHOW); }
			    			        else finishWithMessage("");
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}

								@Override
								public void onAnimationStart(Animation animation) {
									
								}
					        });
					        topPostOverlay.startAnimation(a);
							
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationStart(Animation animation) {
							
						}

			        	
			        });
	                b.setDuration(animationDurationMs);
	                b.setFillEnabled(true);
	                b.setFillAfter(true);

	                topPostScroll.startAnimation(b);
				}
			}
			
		});
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		AppUtils.onActivityResumed(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == ViewIds.closeLayout) { // close
			finishWithMessage("");
		}
		else if(v.getId() == ViewIds.confirmCancelButton || v.getId() == ViewIds.confirmOverlay) { // clicking outside confirm panel
			animateConfirm(Action.HIDE);
		}
		else if(v.getId() == ViewIds.confirmButton) { // confirm
			// The flag makes the end of the hide close with success whether or not the box is
			// ticked; the ticked state only decides whether the terms are stored.
			finishAfterHide = true;
			
			if(agreeCheckBox.isChecked()) {
				acceptTerms();
			}
			
			animateConfirm(Action.HIDE);
		}
		else if(v.getId() == ViewIds.retryBalanceButton) { // try again for balance
			requestBalance();
		}
		else if(v.getId() == ViewIds.coinPacksButton) { // toggle terms/packs overlay
			toggleOverlay();
		}
		else if(v.getId() == ViewIds.packsCloseButton || v.getId() == ViewIds.packsOverlay) { // clicking outside packs panel
			hidePacksOverlay();
		}
		else if(v.getId() == ViewIds.coinPack1Button) { // pack1
			purchaseCoinPack(1);
		}
		else if(v.getId() == ViewIds.coinPack2Button) { // pack2
			purchaseCoinPack(2);
		}
		else if(v.getId() == ViewIds.coinPack3Button) { // pack3
			purchaseCoinPack(3);
		}
		else if(v.getId() == ViewIds.coinPack4Button) { // pack4
			purchaseCoinPack(4);
		}
		else if(v.getId() == ViewIds.coinPack5Button) { // pack5
			purchaseCoinPack(5);
		}
		else if(v.getId() == ViewIds.topPostCancelButton || v.getId() == ViewIds.topPostOverlay) { // clicking outside "paid top posting message"
			hideTopPostOverlay();
		}
		else if(v.getId() == ViewIds.topPostButton) { // top-post/coin-packs button
			onMainButtonClicked();
		}
		else if(v.getId() == ViewIds.walletButton) { // wallet button
			openWallet();
		}
	}

	private void openWallet() {
		Intent i = new Intent("OpenWalletView");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * The label set by updateTopPostButton picks the action: "TOP-POST" (lowercased to "top-post")
	 * starts the top-post, and "COIN PACKS" opens the packs panel.
	 */
	private void onMainButtonClicked() {
		Button ttBtn = (Button)findViewById(ViewIds.topPostButton);
		
		String btnLabel = ttBtn.getText().toString().toLowerCase();
		
		if(btnLabel.startsWith("top-post")) showForcedTopPost();
		else {
			animatePacks(Action.SHOW);
		}
	}
	
	private void hideTopPostButtons() {
		((Button)findViewById(ViewIds.topPostButton)).setVisibility(View.INVISIBLE);
		((Button)findViewById(ViewIds.topPostCancelButton)).setVisibility(View.INVISIBLE);
		((Button)findViewById(ViewIds.walletButton)).setVisibility(View.INVISIBLE);
		((TextView)findViewById(ViewIds.topPostErrorText)).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The balance is parsed from coinBalance with AppUtils.parseIntInRange. With price 200, a
	 * balance of "350" gives "TOP-POST" and collapses the wallet button to 0 by 0 so it takes no
	 * layout space, while "150" gives "COIN PACKS" and restores the wallet button to wrap its
	 * content.
	 */
	private void updateTopPostButton() {
		Button ttBtn = (Button)findViewById(ViewIds.topPostButton);
		Button ttCancelBtn = (Button)findViewById(ViewIds.topPostCancelButton);
		Button ttWalletBtn = (Button)findViewById(ViewIds.walletButton);
		TextView ttErrorLabel = (TextView)findViewById(ViewIds.topPostErrorText);
		RelativeLayout ttBusyLayout = (RelativeLayout)findViewById(ViewIds.topPostBusyLayout);
		
		ttBtn.setVisibility(View.VISIBLE);
		ttCancelBtn.setVisibility(View.VISIBLE);
		ttErrorLabel.setVisibility(View.INVISIBLE);
		
		ttBusyLayout.setVisibility(View.INVISIBLE);
		
		int balance = AppUtils.parseIntInRange(coinBalance, 0, 0, 1000000);
		if(balance >= price) {
			ttBtn.setText("TOP-POST");
			ttWalletBtn.setVisibility(View.INVISIBLE);
			ttWalletBtn.getLayoutParams().width = 0;
			ttWalletBtn.getLayoutParams().height = 0;
		}
		else {
			ttBtn.setText("COIN PACKS");
			ttWalletBtn.setVisibility(View.VISIBLE);
			ttWalletBtn.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			ttWalletBtn.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}
	
	/**
	 * Writes the cached balance into the top-post panel and the packs panel, hides both loading
	 * layouts, then updates the top-post button. rBalance shows the pending coins and rPending is
	 * the label beside them.
	 */
	private void refreshBalanceViews() {
		TextView b = (TextView)findViewById(ViewIds.topPostBalanceText);

		((RelativeLayout)findViewById(ViewIds.topPostBalanceLoadingLayout)).setVisibility(View.INVISIBLE);
		b.setVisibility(View.VISIBLE);
		b.setText(AppUtils.fromHtml("<strong>" + coinBalance + "</strong> cPro Coins"));
		
		TextView ruHeader, rBalance, rPending;
		ruHeader = (TextView)findViewById(ViewIds.packsBalanceText);
		rBalance = (TextView)findViewById(ViewIds.packsPendingText);
		rPending = (TextView)findViewById(ViewIds.packsPendingLabel);
		((RelativeLayout)findViewById(ViewIds.packsBalanceLoadingLayout)).setVisibility(View.INVISIBLE);
		ruHeader.setVisibility(View.VISIBLE);
		rBalance.setVisibility(View.VISIBLE);
		rPending.setVisibility(View.VISIBLE);
		ruHeader.setText(AppUtils.fromHtml("<strong>" + coinBalance + "</strong> cPro Coins"));
		rBalance.setText(AppUtils.fromHtml("<strong>" + pendingCoins + "</strong> cPro Coins"));
		updateTopPostButton();
	}

	/**
	 * The receiver registered in onCreate picks this broadcast up again, so errors become alert 3
	 * and successes go to onPurchaseSuccess.
	 */
	private void broadcastInAppResponse(String type, String subject, String message) 
	{
		// only the first error of a purchase attempt is reported
		if(type.equals("error")) {
			if(errorPending) return;
			
			errorPending = true;
		}
		
		Intent i = new Intent("CpInAppResponse");
		i.putExtra("responseType", type);
		i.putExtra("responseTitle", subject);
		i.putExtra("responseMessage", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Handles server replies, this activity's own in-app responses, the busy signal and the end of
	 * a forced top-post, all through the local broadcast manager.
	 */
	private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals("CoinsServerResponse")) {
				String responseType = intent.getStringExtra("responseType");
				String responseMessage = intent.getStringExtra("responseMessage");
				
				// The three purchase-stage failures store a message and hide the packs panel,
				// whose hide callback then finishes with it. A failure to record spent coins
				// finishes at once, and any other failure value is ignored.
				if(responseType.equals("failed")) {
					if(responseMessage.equals("failedObtainingAccountIdForPurchasing") || responseMessage.equals("failedRecordingPurchase") || responseMessage.equals("failedActivatingPurchase")) {
						errorMessage = "Connection error:::Please check your Internet connection and try again.";
						
						hidePacksOverlay();
					}
					else if(responseMessage.equals("failedRecordingSpentCoins")) {
						finishWithMessage("Connection error:::Please check your Internet connection and try again.");
					}
				}
				else if(responseType.equals("balance")) {
					// The reply has the form "cc:<coins>,pc:<pending>". For example,
					// "cc:350,pc:100" gives updateBalances("350", "100"), and a reply without a
					// comma gives empty pending, which updateBalances turns into "0".
					String[] items = responseMessage.split(",");
					
					updateBalances(
							items[0].replace("cc:", ""), 
							items.length > 1 ? items[1].replace("pc:", "") : "");
				}
				else if(responseType.equals("purchasePreActivation")) {
					onPurchaseCompleted(responseMessage);
				}
				else if(responseType.equals("purchaseActivation")) {
					onActivationResult(responseMessage);
				}
				if(responseType.equals("topPostingFinished")) {
					handleTopPostFinished(responseMessage);
				}
			}
			else if(action.equals("CpInAppResponse")) {
				String responseType = intent.getStringExtra("responseType");
				String responseTitle = intent.getStringExtra("responseTitle");
				String responseMessage = intent.getStringExtra("responseMessage");
				
				if(responseType.equals("error")) {
					// Code 3 makes onDialogResult hide the packs panel when the alert is
					// confirmed.
					showAlert(3, responseTitle, responseMessage, true, false); // OK=>close
				}
				else if(responseType.equals("success")) {
					onPurchaseSuccess(responseTitle, responseMessage);
				}
			}
			else if(action.equals("PurchaseProcessingStatus")) {
				// make busy
				setBusy(true);
			}
			else if(action.equals("ForcedTopPostFinishedOk")) {
				// record the coins spent on the top post
				requestCoinsSpent();
			}
		}
	};
	
	/**
	 * Shows the busy layout and disables all five pack buttons together, so no second purchase can
	 * start while one is being processed.
	 */
	private void setBusy(boolean makeBusy) {
		RelativeLayout busyLayout = (RelativeLayout)findViewById(ViewIds.purchaseBusyLayout);
		
		busyLayout.setVisibility(makeBusy?View.VISIBLE:View.INVISIBLE);

		// enable or disable the pack buttons
		Button b1 = (Button)findViewById(ViewIds.coinPack1Button);
		Button b2 = (Button)findViewById(ViewIds.coinPack2Button);
		Button b3 = (Button)findViewById(ViewIds.coinPack3Button);
		Button b4 = (Button)findViewById(ViewIds.coinPack4Button);
		Button b5 = (Button)findViewById(ViewIds.coinPack5Button);
		
		b1.setEnabled(!makeBusy);
		b2.setEnabled(!makeBusy);
		b3.setEnabled(!makeBusy);
		b4.setEnabled(!makeBusy);
		b5.setEnabled(!makeBusy);
	}
	
	/**
	 * Parameters are joined with AppUtils.payloadSeparator: n is the coin count, o the order id, t
	 * the price divided by 1000 with integer division (4990000 becomes 4990), x the currency and p
	 * the sku.
	 */
	private void sendPurchasePreActivation(final int coins, final String packSku, String orderId, long usd, String currency) {
		String currentPackSku = packSku;

		String parameters = "n=" + coins + AppUtils.payloadSeparator;
		parameters += "o=" + orderId + AppUtils.payloadSeparator;
		parameters += "t=" + (usd / 1000) + AppUtils.payloadSeparator;
		parameters += "x=" + currency + AppUtils.payloadSeparator;
		parameters += "p=" + packSku;

		Intent payloadPostIntent = new Intent("CoinsServerRequest");
		payloadPostIntent.putExtra("requestType", "coinsPurchasePreActivation");
		payloadPostIntent.putExtra("parameters", parameters);
		LocalBroadcastManager.getInstance(this).sendBroadcast(payloadPostIntent);
		
		// Only a pack matching the purchase launched in this session, with no error reported,
		// marks the screen busy and records the order. This record later makes onActivationResult
		// report "1".
		if(currentPackSku.equals(currentSku) && !errorPending) {
			Intent i = new Intent("PurchaseProcessingStatus");
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			completedOrders.put(orderId, "1");
		}
	}
	
	/**
	 * Empty values become "0". The pending request is marked done before the views are updated, so
	 * later show calls refresh instead of requesting again.
	 */
	private void updateBalances(String c, String pc) {
		balanceRequested = false;

		coinBalance = c.length()==0?"0":c;
		pendingCoins = pc.length()==0?"0":pc;
		
		showBalanceState(3, coinBalance);
		
		refreshBalanceViews();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Until setup reports back, the call re-posts itself every 100 ms on the caller's looper. Each
	 * retry clears completedOrders again.
	 */
	public void startPurchase(final String sku) {
		completedOrders.clear();

		if(!setupDone) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startPurchase(sku);
				}
			}, 100);
			return;
		}

		// clear out any old status
		errorPending = false;

		// see if purchasing is enabled
		if(setupErrorCode.length() > 0) {
			// Setup codes 101 to 104 end up here as a single error alert.
			broadcastInAppResponse("error", "In-App Purchase Error", "Error " + setupErrorCode + ". In-app billing is not configured on this device.");
			return;
		}

		// clear out any old status
		errorPending = false;
		
		currentSku = sku;
		
		String developerPayload = AppUtils.purchasePayload;
		
		try {
			// The developer payload sent here is the value isConfiguredSku compares against when
			// the purchase comes back.
			billingClient.launchPurchaseFlow(this, sku, 9020,  purchaseFlowListener, developerPayload);
		}
		catch(Exception e) {
			broadcastInAppResponse("error", "In-App Purchase Error", "Error " + 105 + ". In-app billing is not configured on this device.");
		}
	}
	
    /**
     * The reply carries an encoded order id, which AppUtils.decodeField turns back into the key
     * used by grantCoinPack. An unknown order is ignored, and consume errors are swallowed, so in
     * both cases no activation request follows.
     */
    public void onPurchaseCompleted(final String responseData) {
    	final String oid = AppUtils.decodeField(responseData);

    	final Purchase e = skuEntries.get(oid);
    			
    	if(e != null) {
    		try {
				billingClient.consumeAsync(e, consumeListener);
    		}
    		catch(Exception err) {
    			
    		}
    	}
	}
    
    /**
     * Expects "<balance>:<encoded order id>"; any other number of parts is ignored. For example,
     * "1850:<id>" sets coinBalance to "1850" and broadcasts success with title "1850" and message
     * "1" if the order is in completedOrders, otherwise "0".
     */
    public void onActivationResult(final String result) {
		String[] items = result.split(":");
		
		if(items.length == 2) { // coins:orderId
			String response = AppUtils.decodeField(items[1]);
			String status = items[0];
			
			// "1" when the order was bought in this session
			String completed = completedOrders.get(response);
			String orderOk = "0";
			if(completed != null) orderOk = "1";

			coinBalance = status;
			
    		broadcastInAppResponse("success", status, orderOk);
		}
	}
	
    /**
     * A purchase counts only when its developer payload equals AppUtils.purchasePayload exactly.
     */
    boolean isConfiguredSku(Purchase info) {
    	// a purchase is valid only with the app's developer payload
    	final String developerPayload = info.getDeveloperPayload();
    		
    	final String validDeveloperPayload = AppUtils.purchasePayload;
    	
    	final boolean isSignedOk = (developerPayload.equals(validDeveloperPayload));
    	
    	return isSignedOk;
    }
    
	/**
	 * On success, every owned in-app item whose sku starts with "coin_pack" goes through
	 * grantCoinPack again. The first one with a wrong payload sets code 104 and stops the loop,
	 * though packs handled before it are already granted. setupDone is set in both branches so
	 * startPurchase stops waiting.
	 */
	BillingHelper.InventoryListener purchaseListener =	
		new BillingHelper.InventoryListener() {
			@Override
			public void onInventoryQueried(BillingResult result, Inventory inv) {
				if (result.isFailure()) {
					setupErrorCode = "103";
					setupDone = true;
				}
				else {
					for (final String sku : inv.getOwnedSkus("inapp")) {
						final Purchase info = inv.getPurchase(sku);
	
						if(sku.startsWith("coin_pack")) {
				    		if(!isConfiguredSku(info)) {
				    			setupErrorCode = "104";
				    			break;
				    		}

				    		grantCoinPack(info);
						}
					}

					setupDone = true;
				}				
			}
		};
    
    /**
     * Only indexes 1 to 5 map to an sku ("coin_pack_3" for 3); other values do nothing.
     */
    private void purchaseCoinPack(int packIndex) {
		if(packIndex >= 1 && packIndex <= 5) {
			String sku = "coin_pack_" + packIndex;
			
			startPurchase(sku);
		}
    }
   
	 /**
	  * A failed setup finishes the activity at once with code 101. A successful one queries the
	  * inventory, and if that call throws, purchasing is blocked with code 102.
	  */
	 private BillingHelper.SetupListener setupFinishedListener =	
				new BillingHelper.SetupListener() {
					@Override
					public void onSetupFinished(BillingResult result) {
						if (!result.isSuccess()) {
							setupErrorCode = "101";
							setupDone = true;

							finishWithMessage("In-App Setup Failed:::Unable to setup In-App purchasing...");
						} 
						else { 
							try {
								billingClient.queryInventory(purchaseListener);
							}
							catch(Exception e) {
								setupErrorCode = "102";
								setupDone = true;
							}
						}
					}
				};
 
    /**
     * A failed flow reports error 106 and a purchase with the wrong payload reports 107; only a
     * purchase with the right payload is granted.
     */
    BillingHelper.PurchaseListener purchaseFlowListener =	
			new BillingHelper.PurchaseListener() {
				@Override
				public void onPurchaseFinished(BillingResult result, Purchase info) {
					if (result.isFailure()) {
						broadcastInAppResponse("error", "In-App Purchase Error", "Error 106. In-app purchase failed.");
					}
					else if (isConfiguredSku(info)) {
						grantCoinPack(info);
					}
					else {
						broadcastInAppResponse("error", "In-App Purchase Error", "Error 107. In-app billing is not available.");
					}
				}
			};
    					
	/**
	 * Maps the sku to a coin count: coin_pack_1 is 100, 2 is 350, 3 is 1500, 4 is 15000 and 5 is
	 * 60000. Any other coin_pack sku gives 0 and is not sent. The purchase is stored before the
	 * request goes out so the server's reply can find it.
	 */
	private void grantCoinPack(Purchase info)
	{
		final String sku = info.getSku();

		if(!sku.startsWith("coin_pack")) return;
				
		int n = 0;
		
		if(sku.equals("coin_pack_1")) {
			  n = 100;
		}else if(sku.equals("coin_pack_2")) {
			  n = 350;
		}else if(sku.equals("coin_pack_3")) {
			  n = 1500;
		}else if(sku.equals("coin_pack_4")) {
			  n = 15000;
		}else if(sku.equals("coin_pack_5")) {
			  n = 60000;
		}
		
		if(n > 0) {
			skuEntries.put(info.getOrderId(), info);
			sendPurchasePreActivation(n, sku, info.getOrderId(), info.getPrice(), info.getCurrency());
		}
		else if(sku.equals("PACKAGE_SKU")) {
			broadcastInAppResponse("error", "In-App Purchase Error", "Error 108. Purchase error.");
		}

	}
		 
	/**
	 * A consumed purchase is activated on the server by order id. A failed consume finishes the
	 * activity with instructions for restoring the purchase from the wallet.
	 */
	BillingHelper.ConsumeListener consumeListener =
			new BillingHelper.ConsumeListener() {
				@Override
				public void onConsumeFinished(final Purchase purchase,
						BillingResult result) {
					if (result.isSuccess()) {
						// provision the in-app purchase to the user
						final String orderId = purchase.getOrderId();

						requestActivation(orderId);
					} else {
						finishWithMessage("Purchase failed:::Please check your Internet connection. After that, go to your Wallet and tap on the Coin Packs button to restore your purchase automatically.");
					}
				}
			};
			
	
	private void requestActivation(String orderId) {
		String parameters = "o=" + orderId;
		
		Intent payloadPostIntent = new Intent("CoinsServerRequest");
		payloadPostIntent.putExtra("requestType", "coinsPurchaseActivation");
		payloadPostIntent.putExtra("parameters", parameters);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(payloadPostIntent);
	}
	
	@Override
    public void finalize() {
		if (billingClient != null) {
			try  {
				billingClient.dispose();
			}
			catch(Exception e) {
				
			}
		}
		
		billingClient = null;
	}
    
	/**
	 * Needs at least three ":"-separated parts, with the new balance in the second. It returns
	 * RESULT_OK with "topPostingOk" set to "1" and finishes.
	 */
	private void handleTopPostFinished(String responseMessage) {
		String[] items = responseMessage.split(":");
		
		if(items.length >= 3) {
			String balance = items[1];
			String purchaseStatus = items[2];
			
			// update balance
			coinBalance = balance;
			
			// send intent message to close panel/reload
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			
			i.putExtra("topPostingOk", "1");
			
			finish();
		}
	}
	private void requestCoinsSpent() {
		// With price 200, this builds "p=200", then "i=" with the posting id and "c=" with the
		// center id, joined by AppUtils.payloadSeparator.
		String parameters = "p=" + price + AppUtils.payloadSeparator + "i=" + postingId + AppUtils.payloadSeparator + "c=" + postingCenterId;
		
		Intent payloadPostIntent = new Intent("CoinsServerRequest");
		payloadPostIntent.putExtra("requestType", "coinsSpent");
		payloadPostIntent.putExtra("parameters", parameters);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(payloadPostIntent);
	}
	 
	/**
	 * Pending coins are reset to "0". Only orders bought in this session ("1") clear the busy
	 * state and set purchaseCompleted, so that hiding the packs shows thank-you alert 44.
	 */
	private void onPurchaseSuccess(final String c,final String balanceOk) {
		// update balances
		updateBalances(c, "0");
		
		if(balanceOk.equals("1")) {
			setBusy(false);
			purchaseCompleted = true;
			
			hidePacksOverlay();
		}
	}
	            	      
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if(confirmOverlay.getVisibility() == View.VISIBLE) animateConfirm(Action.HIDE);
	        else if(topPostOverlay.getVisibility() == View.VISIBLE) hideTopPostOverlay();
	        else if(packsOverlay.getVisibility() == View.VISIBLE) hidePacksOverlay();
	        else
	        	finishWithMessage("");
			
	        return true;
	    }

	    return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.coinsPurchaseView);
		
		Bundle extras = getIntent().getExtras();

		String startingPage = "";
		
		if(extras != null) {
			if(extras.getString("startingPage") != null) startingPage = extras.getString("startingPage");
			
			if(extras.containsKey("price")) price = extras.getInt("price");

			if(extras.containsKey("i_posting")) postingIndex = extras.getInt("i_posting");
			
			if(extras.getString("posting_id") != null) postingId = extras.getString("posting_id");
			if(extras.getString("posting_center_id") != null) postingCenterId = extras.getString("posting_center_id");
		}
		
		// A key with this prefix is passed once through AppUtils.decodeString and stored back into
		// the static field, so later launches skip this step.
		if(AppUtils.billingKey.startsWith("XFh")) { // scrambled 
			AppUtils.billingKey = AppUtils.decodeString(AppUtils.billingKey, false);
		}
		
		// create in-app purchaser
		billingClient = new BillingHelper(this, AppUtils.billingKey);
		billingClient.enableDebugLogging(false);
		
		billingClient.startSetup(setupFinishedListener);
		
		closeLayout = (RelativeLayout)findViewById(ViewIds.closeLayout);
		closeLayout.setOnClickListener(this);

		// fill coin pane
		confirmOverlay = (RelativeLayout)findViewById(ViewIds.confirmOverlay); // modal background overlay
		confirmScroll = (ScrollView)findViewById(ViewIds.confirmScroll);
		agreeCheckBox = (CheckBox)findViewById(ViewIds.agreeCheckBox);

		confirmOverlay.setOnClickListener(this);
		
		Button b;
		b = (Button)findViewById(ViewIds.retryBalanceButton);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(ViewIds.confirmCancelButton);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(ViewIds.confirmButton);
		b.setOnClickListener(this);

		b = (Button)findViewById(ViewIds.coinPacksButton);
		b.setOnClickListener(this);

		// fill packs pane...
		packsOverlay = (RelativeLayout)findViewById(ViewIds.packsOverlay);
		packsScroll = (ScrollView)findViewById(ViewIds.packsScroll);

		packsOverlay.setOnClickListener(this);
		
		b = (Button)findViewById(ViewIds.packsCloseButton);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(ViewIds.coinPack1Button);
		b.setOnClickListener(this);

		b = (Button)findViewById(ViewIds.coinPack2Button);
		b.setOnClickListener(this);

		b = (Button)findViewById(ViewIds.coinPack3Button);
		b.setOnClickListener(this);

		b = (Button)findViewById(ViewIds.coinPack4Button);
		b.setOnClickListener(this);

		b = (Button)findViewById(ViewIds.coinPack5Button);
		b.setOnClickListener(this);
		
		TextView tv = (TextView)findViewById(ViewIds.packsLinksText);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		topPostOverlay = (RelativeLayout)findViewById(ViewIds.topPostOverlay);
		topPostScroll = (ScrollView)findViewById(ViewIds.topPostScroll);

		topPostOverlay.setOnClickListener(this);
		
		b = (Button)findViewById(ViewIds.topPostButton);
		b.setOnClickListener(this);
		
		b = (Button)findViewById(ViewIds.topPostCancelButton);
		b.setOnClickListener(this);

		b = (Button)findViewById(ViewIds.walletButton);
		b.setOnClickListener(this);

		tv = (TextView)findViewById(ViewIds.topPostLinksText);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		// register for response messages from server
		IntentFilter responseFilter = new IntentFilter();
		responseFilter.addAction("CoinsServerResponse");
		responseFilter.addAction("CpInAppResponse");
		responseFilter.addAction("PurchaseProcessingStatus");
		responseFilter.addAction("ForcedTopPostFinishedOk");
		LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, responseFilter);

		findViewById(ViewIds.hiddenPanelFirst).setVisibility(View.GONE);
		findViewById(ViewIds.hiddenPanelSecond).setVisibility(View.GONE);
		
		// Any starting page other than the two known ones finishes at once with a cancelled
		// result.
		if(startingPage.equals("purchase_coins")) {
			mode = Mode.PURCHASE_COINS;
			
			animatePacks(Action.SHOW);
		}
		else if(startingPage.equals("paid_topposting_message")) { // need balance for this
			mode = Mode.TOPPOSTING_MESSAGE;
			
			// top-pane
			animateTopPost(Action.SHOW);
		}
		else {
			finishWithMessage("");
		}
	}
	
	@Override
	public void onDestroy() {
		finalize();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
		super.onDestroy();
	}

	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence message) {
		if(!cancelled && tag.startsWith("alert:")) {
			int resultCode = -1;
			
			try {
				String[] items = tag.split(":");
				resultCode = Integer.parseInt(items[1]);
			}
			catch(Exception e) {}
			
			if(resultCode >= 0) {
				switch(resultCode) {
					case 3:
						hidePacksOverlay();
						break;
					case 44:
						// don't leave!
						if(mode != Mode.PURCHASE_COINS && topPostOverlay.getVisibility() == View.VISIBLE) {
							
						}
						else finishWithMessage("coin_balance:" + coinBalance);
						break;
				}
			}
		}
	}

}
