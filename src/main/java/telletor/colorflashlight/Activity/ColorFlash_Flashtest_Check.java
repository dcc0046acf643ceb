package telletor.colorflashlight.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.joshbrian.easyflashlight.led.torchlight.easyflashlight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Blinks the camera torch a user-chosen number of times at a user-chosen interval, driven by a
 * Handler reposting blinkRunnable rather than a timer.
 */
public class ColorFlash_Flashtest_Check extends AppCompatActivity implements OnSeekBarChangeListener {
	Camera camera;
	Parameters cameraParams;

	boolean hasFlash;
	private boolean flashOn;
	LinearLayout adContainer;
	NativeAd nativeAd;
	LinearLayout adView;
	// blink interval and number of blinks
	SeekBar timeSeekBar;
	SeekBar blinksSeekBar;
	// value counters
	long elapsedTicks = 0;
	/**
	 * Milliseconds between toggles; onProgressChanged keeps it at seekbar progress + 10, so it
	 * never drops below 10.
	 */
	long blinkInterval = 300;
	/**
	 * Number of on/off pairs; one toggle happens per tick, so a run lasts about blinkCount * 2
	 * ticks, e.g. 4 blinks give 8 toggles.
	 */
	long blinkCount = 4;
	// UI elements
	TextView numBlinksText;
	TextView timeText;
	private Button submitButton;
	/**
	 * Only "1" is ever assigned, so the "2" and "3" branches in blinkRunnable do nothing.
	 */
	String mode = "1";

	private boolean enabled = true;
	boolean running = false;

	// runs without timer by reposting this handler at the end of the runnable
	Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The camera may never have been opened, so stopPreview on a null or released camera is
		// caught and ignored.
		try {
			camera.stopPreview();
			camera.release();
		} catch (Exception e) {
		}

	}

	private boolean ready = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorflash_check_flash);

		// Instantiate a NativeAd object.
		nativeAd = new NativeAd(this, getString(R.string.native_fb2));
		nativeAd.setAdListener(new NativeAdListener() {
			@Override
			public void onMediaDownloaded(Ad ad) {
				// Native ad finished downloading all assets
			}

			@Override
			public void onError(Ad ad, AdError error) {
				// Native ad failed to load
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Native ad is loaded and ready to be displayed
				// Inflate Native Ad into Container
				adContainer = findViewById(R.id.native_ad_container);

				LayoutInflater inflater = LayoutInflater.from(ColorFlash_Flashtest_Check.this);
				adView = (LinearLayout) inflater.inflate(R.layout.colorflash_native_fbad, adContainer, false);
				adContainer.addView(adView);

				// Add the AdChoices icon
				LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
				AdChoicesView adChoicesView = new AdChoicesView(ColorFlash_Flashtest_Check.this, nativeAd, true);
				adChoicesContainer.addView(adChoicesView, 0);

				// Create native UI using the ad metadata.
				MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
				AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
				TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
				TextView sponsoredLabel = adView.findViewById(R.id.sponsored_label);
				TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
				TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
				Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

				// Set the Text.
				nativeAdTitle.setText(nativeAd.getAdvertiserName());
				nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
				nativeAdBody.setText(nativeAd.getAdBodyText());
				nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
				sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

				// Create a list of clickable views
				List<View> clickableViews = new ArrayList<>();
				clickableViews.add(nativeAdTitle);
				clickableViews.add(nativeAdCallToAction);

				// Register the Title and CTA button to listen for clicks.
				nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Native ad clicked
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Native ad impression
			}
		});
		// Request an ad
		nativeAd.loadAd();

		// Resets the tick counter so a recreated activity starts a fresh sequence.
		elapsedTicks = 0;

		timeSeekBar = findViewById(R.id.seekBar_timeoblink);
		timeSeekBar.setOnSeekBarChangeListener(this);

		blinksSeekBar = findViewById(R.id.seekBar_numofblinks);
		blinksSeekBar.setOnSeekBarChangeListener(this);

		numBlinksText = findViewById(R.id.num_blinks);
		timeText = findViewById(R.id.time);
		submitButton = findViewById(R.id.btnSubmit1);


		// This loop only breaks on the first connected network; its result is not used.
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo current : netInfo) {
					if (current.getState() == NetworkInfo.State.CONNECTED) {
						break;
					}
				}
			}
		}
		try {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B2A29")));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}


		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					hasFlash = getApplicationContext().getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
					if (!hasFlash) {
						AlertDialog alert = new AlertDialog.Builder(ColorFlash_Flashtest_Check.this)
								.create();
						alert.setTitle("ALert-Message");
						alert.setMessage("Sorry, your device doesn't support flash light!");
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alert.show();
					}
				} catch (Exception ce) {

				}

				// Opening can fail when another app holds the camera; the null check further down
				// retries once.
				try {
					camera = Camera.open();
					cameraParams = camera.getParameters();
				} catch (Exception e) {

				}

				// Zeroing here restarts the count each time the button is pressed, even while a
				// previous run is still posting.
				elapsedTicks = 0;

				try {
					hasFlash = getApplicationContext().getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
					if (!hasFlash) {
						AlertDialog alert = new AlertDialog.Builder(getApplicationContext())
								.create();
						alert.setTitle("Message");
						alert.setMessage("Sorry, your device doesn't support flash light!");
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						alert.show();
						return;
					}
				} catch (Exception e) {
					return;
				}

				if (camera == null) {
					try {
						camera = Camera.open();
						cameraParams = camera.getParameters();
					} catch (Exception e) {

					}
				}

				// running must be true before posting, or the first run of blinkRunnable does
				// nothing and never reposts. A run still posting is removed first, so only one
				// loop counts the ticks.
				try {
					running = true;

					handler.removeCallbacks(blinkRunnable);
					handler.post(blinkRunnable);
				} catch (Exception e) {

				}


			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
			case R.id.seekBar_timeoblink:
				// Progress 0 maps to 10 ms, so the label and blinkInterval always agree.
				timeText.setText(progress + 10 + "ms");
				blinkInterval = progress + 10;
				break;
			case R.id.seekBar_numofblinks:
				// Progress 0 maps to 1 blink, so a run always has at least one blink.
				numBlinksText.setText(progress + 1 + "blinks");
				blinkCount = progress + 1;
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}


	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	// runs every blinkInterval ms and toggles the flash
	final Runnable blinkRunnable = new Runnable() {
		public void run() {
			if (running) {
				// After the last toggle the camera is released and the loop ends without
				// reposting.
				if (elapsedTicks >= blinkCount * 2) {
					// Blinks are finished
					// remove pending callbacks and release the camera
					try {
						handler.removeCallbacks(blinkRunnable);
						camera.stopPreview();
						camera.release();
					} catch (Exception e) {

					}
					return;
				} else {
					elapsedTicks++;
				}

				// turn on the light
				if (!flashOn) {
					try {
						if (!flashOn) {
							if (camera != null) {
								// cameraParams being non-null marks a successful open, so nothing
								// is touched while that has failed.
								if (cameraParams != null) {
									cameraParams = camera.getParameters();

									if (mode.equals("2")) {

									} else if (mode.equals("3")) {

									}
									cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
									camera.setParameters(cameraParams);
									camera.startPreview();

									flashOn = true;
								}
							}
						}
					} catch (Exception e) {

					}
				}
				// turn off the light
				else {
					try {
						if (camera != null) {
							if (cameraParams != null) {
								cameraParams = camera.getParameters();
								cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
								camera.setParameters(cameraParams);
								camera.stopPreview();
								flashOn = false;
							}
						}
					} catch (Exception e) {

					}
				}
				// repost the handler to run again after this waiting period
				try {
					// Rereads blinkInterval on every tick, so moving the seekbar mid-run changes
					// the speed at once.
					handler.postDelayed(this, blinkInterval);
				} catch (Exception e) {

				}
			}

		}
	};

	/**
	 * Ends a run still posting and releases the camera if the activity is torn down without the
	 * back key; exceptions cover a camera that is null or already released.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(blinkRunnable);
		try {
			camera.stopPreview();
			camera.release();
		} catch (Exception e) {
		}

	}
}
