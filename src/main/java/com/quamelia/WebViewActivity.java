/*
 * Shows a page named by intent extras in a WebView. When the page is flagged protected, it appends
 * login query parameters built from stored credentials. Without stored credentials it asks for
 * them in a dialog and checks them with a background GET request. The result reaches the main
 * thread as Handler message codes, which lead to a retry, a reload or the forgot-password page.
 * Mail and phone links open native apps, document links are wrapped in online viewers, and file
 * inputs open an image chooser whose result returns through onActivityResult. With the scrap extra
 * present, the login page is fetched with Jsoup instead of shown, a phone number is saved to
 * preferences, and the activity finishes with RESULT_OK.
 */
package com.quamelia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.quamelia.entity.Screen;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebViewActivity extends BasicActivity {

	@BindView(R.id.webview) WebView webview;
	@BindView(R.id.pBar) ProgressBar pBar;
	/**
	 * Rewritten in place: onCreate may turn it into a viewer or login link, and
	 * authenticationFailed replaces it with the forgot-password page.
	 */
	private String url;
	/**
	 * Set whenever the intent carries a scrap extra, whatever its value; when true, logins fetch
	 * the page for a phone number instead of displaying it.
	 */
	private boolean shouldScrapForPhone;
	/**
	 * Counts rejected logins for this activity instance and is never reset, so the second
	 * rejection leads to the forgot-password page.
	 */
	private int nbrAttempts;
	private static final String TAG = "WebViewActivity";

	/**
	 * Created on the main thread, so messages posted by the worker threads below are handled where
	 * views and dialogs may be touched. Code 1 means accepted, 2 rejected, 3 no reply, 100 phone
	 * number saved; any other code, such as the 200 sent when scraping fails, only hides the
	 * progress bar.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pBar.setVisibility(View.GONE);
			if (msg.what == 3) {
				couldNotAuthenticate();
			}
			else if (msg.what == 2) {
				authenticationFailed();
			}
			else if (msg.what==1) {
				authenticationOK();
			}
			else if (msg.what==100) {
				phoneNumberScraped();
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		ButterKnife.bind(this);

		String title = getIntent().getExtras().getString("title");
		url = getIntent().getExtras().getString("url");

		// get display width - position the Back button accordingly
		Button back = findViewById(R.id.back);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Places the Back button 160 pixels left of the screen's right edge; on a display 1080
		// pixels wide it lands at x = 920.
		back.setX(width-160);

		boolean isProtected = getIntent().getExtras().getBoolean("protected");
		if (getIntent().getExtras().containsKey("scrap"))
			shouldScrapForPhone = true;

		// set the screen title
		getSupportActionBar().setTitle(title);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new RegistrationWebChromeClient());

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pBar.setVisibility(WebView.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pBar.setVisibility(WebView.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			// Returning true means this method took over the navigation, either by handing it to
			// another app or by loading a rewritten URL itself; returning false lets the WebView
			// load the original link.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// hand email and phone links to native applications, wrap document links in online viewers

				if (url.startsWith("mailto")) {
					startEmail(url);
					return true;
				}

				if (url.startsWith("tel")) {
					callPhone(url);
					return true;
				}

				if (url.toLowerCase().endsWith("pdf")) {
					try {
						// wrap the url in the Google Drive PDF viewer
						url = "https://drive.google.com/viewerng/viewer?url="+ URLEncoder.encode(url, "UTF-8");
						view.loadUrl(url);
					} catch (Exception e) {
						Crashlytics.log("Error Loading PDF : " + url);
						return false;
					}
				}
				else if (url.toLowerCase().endsWith("docx") || url.toLowerCase().endsWith("doc")) {
					try {
						url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
						view.loadUrl(url);
					} catch (Exception e) {
						Crashlytics.log("Error Loading DOCX : " + url);
						return false;
					}
				}
				else if (url.toLowerCase().endsWith("xlsx") || url.toLowerCase().endsWith("xls")) {
					try {
						url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
						view.loadUrl(url);
					} catch (Exception e) {
						Crashlytics.log("Error Loading XLSX : " + url);
						return false;
					}
				}
				else {
					view.loadUrl(url);
				}

				return true;
			}
		});
		
		// Protected pages need a login query appended; with credentials already stored it is built
		// here, otherwise the dialog flow builds it after a successful check.
		if (isProtected) {
			if (isCredentialAvailable()) {
				AppPreferences prefs = new AppPreferences(this);
				String username = prefs.getUsername();
				if ("fopohio".equalsIgnoreCase("AMFA")) {
					String password = StringUtils.getMD5(prefs.getPassword());
					url = url + "?action=applogin&username=" + username + "&password=" + password;
				}
				if ("fopohio".equalsIgnoreCase("aeu")) {
					if (url.indexOf("drive.google.com")>0) {
						getMemberInfo.execute((Void)null);
					}
				}
				else if ("fopohio".equalsIgnoreCase("PIIERS")) {
					String client;
					String password;
					if (title.equals("WSCFF Users")) {
						client = "wscff";
						password = prefs.getPassword();
					}
					else {
						client = "other";
						password = StringUtils.getMD5(prefs.getPassword());
					}
					url = url + "?action=applogin&username=" + username + "&password=" + password + "&client=" + client;
				}
				else if ("fopohio".equalsIgnoreCase("ibew8")) {
					String password = prefs.getPassword();
					url = url + "&action=applogin&username=" + username + "&password=" + password;
				}
				else {
					// Uses the stored username, the MD5 of the stored password and the stored
					// registration id; deviceID is added only when that id is non-empty.
					String deviceToken = prefs.getRegId();
					String password = StringUtils.getMD5(prefs.getPassword());
					if (deviceToken.length()>0) {
						if (url.indexOf("grievtrac")>0) {
							url = url + "?action=applogin&username=" + username + "&password=" + password + "&deviceID=" + deviceToken;
						} else {
							url = url + "&action=applogin&username=" + username + "&password=" + password + "&deviceID=" + deviceToken;
						}
					} else {
						url = url + (url.indexOf("grievtrac")>0 ? "?" : "&") + "action=applogin&username=" + username + "&password=" + password;
					}
				}

				// In scrap mode the login page is fetched in the background and never shown;
				// otherwise it loads in the WebView.
				if (shouldScrapForPhone)
					scrapForPhone(url);
				else
					webview.loadUrl(url);
			} else {
				promptForCredentials();
			}
		} else {
			// These checks are case-sensitive on the raw URL, so only the listed spellings are
			// wrapped, and spreadsheet links load as they are.
			if (url.endsWith("pdf") || url.endsWith("PDF") || url.endsWith("Pdf")) {
				try {
					url = "https://drive.google.com/viewerng/viewer?url=" + URLEncoder.encode(url, "UTF-8");
				} catch (Exception e) {
					Crashlytics.log("Error Loading PDF : " + url);
					e.printStackTrace();
				}
			}
			if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
				try {
					url = "https://docs.google.com/viewer?embedded=true&url="+ URLEncoder.encode(url, "UTF-8");
				} catch (Exception e) {
					Crashlytics.log("Error Loading PDF : " + url);
					e.printStackTrace();
				}
			}
			webview.loadUrl(url);
			webview.getSettings().setBuiltInZoomControls(true);
		}
	}

	/**
	 * The dialog cannot be dismissed by touching outside or pressing Back. OK starts a background
	 * login check with the typed values and the stored registration id; Cancel closes the
	 * activity.
	 */
	private void promptForCredentials() {
		final EditText etUsername;
		final EditText etPassword;
		final AppPreferences prefs = new AppPreferences(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Members Only Area");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_credentials, null);
		builder.setView(layout);
		etUsername = layout.findViewById(R.id.etUsername);
		etPassword = layout.findViewById(R.id.etPassword);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				String deviceToken = prefs.getRegId();
				checkForAuthentication(etUsername.getText().toString(), etPassword.getText().toString(), deviceToken);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WebViewActivity.this.finish();
			}
		});

		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Builds the login URL from the given username and plain password, trimming each value and
	 * hashing the password with MD5 in the default branch. After a successful check it sends the
	 * same login again, this time through the WebView, so the user sees the resulting page.
	 */
	private void tryLoadingUrl(String username, String password) {
		String newurl;
		if ("fopohio".equalsIgnoreCase("PIIERS")) {
			String client;
			if (getIntent().getExtras().getString("title").equals("WSCFF Users")) {
				client = "wscff";
			}
			else {
				client = "other";
				password = StringUtils.getMD5(password);
			}
			newurl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=" + client.trim();
		}
		else if ("fopohio".equalsIgnoreCase("ibew8")) {
			newurl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
		}
		else {
			password = StringUtils.getMD5(password);
			String deviceToken = (new AppPreferences(this)).getRegId();
			newurl = url + (url.indexOf("grievtrac")>0 ? "?" : "&") + "action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&deviceID=" + deviceToken;
		}

		if (shouldScrapForPhone)
			scrapForPhone(newurl);
		else
			webview.loadUrl(newurl);
	}

	/**
	 * A single task instance created with the activity; an AsyncTask executes only once, so this
	 * member check runs at most once per activity.
	 */
	private AsyncTask<Void,Void,String> getMemberInfo = new AsyncTask<Void,Void,String>() {
		@Override
		protected String doInBackground(Void... voids) {
			AppPreferences prefs = new AppPreferences(getApplicationContext());
			String url = String.format("http://www.union-members.example/app/user.cfm?action=applogin&username=%s&password=%s", prefs.getUsername(), StringUtils.getMD5(prefs.getPassword()));
			String result = NetUtils.executeGetRequest(url);
			// The kept text starts with the | itself; for a reply like name|Executive it is
			// |Executive.
			result = result.substring(result.lastIndexOf('|'));
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			showDriveIfExecutive(s);
		}
	};

	private void showDriveIfExecutive(String result) {
		// The > 0 test works because position 0 holds the |; for |executive board the match is at
		// 1, so the original url loads. Otherwise a toast explains the refusal and the member
		// portal loads instead.
		if (result.toLowerCase().indexOf("executive")>0) {
			webview.loadUrl(url);
		} else {
			Toast.makeText(this, "Sorry, Only Members of the Executive Board can access the Google Drive.", Toast.LENGTH_LONG).show();
			AppPreferences prefs = new AppPreferences(getApplicationContext());
			String url = String.format("http://www.union-members.example/index_app.cfm/zone=/portal/member_main.cfm?action=applogin&username=%s&password=%s", prefs.getUsername(), StringUtils.getMD5(prefs.getPassword()));
			webview.loadUrl(url);
		}
	}


	/**
	 * Runs the request on a new thread, since network calls are not allowed on the main thread,
	 * and reports back only through handler messages. The URL is built as in tryLoadingUrl, but
	 * from the typed values and the given device token.
	 */
	private void checkForAuthentication(final String username, final String password, final String deviceToken) {
		pBar.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				super.run();
				String newurl;
				if ("fopohio".equalsIgnoreCase("PIIERS")) {
					if (getIntent().getExtras().getString("title").equals("WSCFF Users")) {
						newurl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim()
								+ "&client=wscff";
					}
					else {
						newurl = url + "?action=applogin&username=" + username + "&password=" + StringUtils.getMD5(password) + "&client=other";
					}
				}
				else if ("fopohio".equalsIgnoreCase("ibew8")) {
					newurl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&deviceID=" + deviceToken;
				}
				else {
					newurl = url + (url.indexOf("grievtrac")>0 ? "?" : "&") + "action=applogin&username=" + username.trim() + "&password=" + StringUtils.getMD5(password).trim() + "&deviceID=" + deviceToken;
				}

				String rsp = NetUtils.executeGetRequest(newurl);

				if (rsp != null) {
					// detect if authentication failed - this is based on the text found in the incorrect login HTML page
					if (rsp.contains("errortext") && rsp.contains("<b>Incorrect")) {
						handler.sendEmptyMessage(2);
					}
					else
					{
						// update the preferences
						AppPreferences prefs = new AppPreferences(getApplicationContext());
						// The typed password is stored as entered, not hashed; tryLoadingUrl
						// hashes it when it rebuilds the URL from preferences.
						prefs.updateUsernamePassword(username, password);

						handler.sendEmptyMessage(1);
					}
				} else {
					// A null reply is reported as code 3, so the dialog reappears without counting
					// an attempt.
					handler.sendEmptyMessage(3);
				}
			}
		};

		t.start();
	}

	/**
	 * Posts the address to a giveaway endpoint, reads the winner field from its JSON reply, calls
	 * a second endpoint with that value and stores it in preferences. Any exception, such as a
	 * non-JSON reply or a missing winner key, posts code 3.
	 */
	private void saveEmail(final String addr) {
		pBar.setVisibility(View.VISIBLE);
		Thread t = new Thread(){
			public void run() {
				super.run();
				try {
					String url = "http://apps.union-host.example/clients/convention2017/giveaway.php?appid=YOUR_APP_ID&email=" + addr + "&devicetoken=blah&winner=N";
					String rsp = NetUtils.executeGetRequest(url);
					JSONObject json = new JSONObject(rsp);
					String winner = json.getString("winner");
					url = "http://apps.union-host.example/clients/convention2017/giveaway2.php?appid=YOUR_APP_ID&winner=" + winner;
					rsp = NetUtils.executeGetRequest(url);
					webview.loadUrl(url);
					AppPreferences prefs = new AppPreferences(getApplicationContext());
					prefs.setWinnerValue(winner);
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
				}
			}
		};
		t.start();
	}

	private class RegistrationWebChromeClient extends WebChromeClient {

		// For Lollipop 5.0+ Devices
		@Override
		public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// WebView keeps one chooser callback at a time; a pending one is answered with null,
			// meaning cancelled, so the earlier request is closed before the new one replaces it.
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
			}
			mFilePathCallback = filePathCallback;

			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("image/*");
			// The empty array adds no extra entries, so the chooser lists only apps matching the
			// image content intent.
			Intent[] intentArray = new Intent[0];

			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

			// The result returns through onActivityResult, matched by INPUT_FILE_REQUEST_CODE.
			startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

			return true;
		}
	}
	private String mCameraPhotoPath;
	/**
	 * Holds the page's pending chooser callback between onShowFileChooser and onActivityResult;
	 * null when none is pending.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	public final static int INPUT_FILE_REQUEST_CODE = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for other requests, or results arriving with no pending chooser, go to the base
		// class.
		if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}

		// Stays null when the user cancels or nothing usable comes back, which tells the page no
		// file was chosen.
		Uri[] results = null;

		// Check that the response is a good one
		if (resultCode == RESULT_OK) {
			if (intent == null) {
				// If there is not data, then we may have taken a photo
				if (mCameraPhotoPath != null) {
					results = new Uri[]{Uri.parse(mCameraPhotoPath)};
				}
			} else {
				String dataString = intent.getDataString();
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}
		}

		mFilePathCallback.onReceiveValue(results);
		// Cleared so the callback is answered once and a later chooser does not cancel it again.
		mFilePathCallback = null;
	}

	/**
	 * With no email app installed, startActivity throws and a toast is shown instead.
	 */
	private void startEmail(String url) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse(url));
			startActivity(emailIntent);
		} catch (Exception e) {
			Toast.makeText(this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
		}
	}

	private void callPhone(String url) {
		try {
			// ACTION_DIAL only fills in the dialer, so no call starts without the user.
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
			phoneIntent.setData(Uri.parse(url));
			startActivity(phoneIntent);
		} catch (Exception e) {
			Toast.makeText(this, "Sorry, no dialer application found", Toast.LENGTH_LONG).show();
		}
	}

	private void authenticationOK() {
		// Reads back the credentials that checkForAuthentication saved just before posting code 1.
		AppPreferences prefs = new AppPreferences(this);
		tryLoadingUrl(prefs.getUsername(), prefs.getPassword());
	}

	private void authenticationFailed() {
		Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
		// Trace: the first rejection makes it 1 and the dialog returns; the second makes it 2, so
		// url becomes the forgot-password page and no further prompt appears.
		nbrAttempts++;
		if (nbrAttempts>1) {
			url = Screen.getForgotPasswordUrl();
			webview.loadUrl(url);
		}
		else
			promptForCredentials();
	}

	/**
	 * A missing reply does not count against nbrAttempts, so the user may retry without limit.
	 */
	private void couldNotAuthenticate() {
		Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
		promptForCredentials();
	}

	@Override
	public void onBackPressed() {
		// Steps back through the WebView's history before leaving the activity.
		if (webview.canGoBack()) {
			webview.goBack();
		} else
			super.onBackPressed();
	}

	/**
	 * Fetches the page with Jsoup on a worker thread and keeps the inner HTML of the first h1
	 * minus its first four characters; a heading holding ABCD0123 saves 0123. A page with no h1,
	 * or a heading shorter than four characters, throws; this is caught and sent as code 200, so
	 * the activity stays open.
	 */
	private void scrapForPhone(final String url) {
		Thread t = new Thread() {
			public void run() {
				super.run();
				try {
					Document doc = Jsoup.connect(url).get();
					Elements paragraphs = doc.select("h1");
					Element p = paragraphs.get(0);
					String phone = p.html();
					phone = phone.substring(4);
					AppPreferences prefs = new AppPreferences(WebViewActivity.this);
					prefs.setEmergencyContactNumber(phone);
					handler.sendEmptyMessage(100);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(200);
				}
			}
		};
		t.start();
	}

	private void phoneNumberScraped() {
		// The caller gets RESULT_OK and can read the number from preferences.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected String getBackgroundFileName() {
		return null;
	}

	@Override
	protected boolean hasData() {
		return true;
	}

	@Override
	protected void setupData(String mBackgroundFileName) {

	}

	/**
	 * Click handler for the Back button; with no history it calls finish directly.
	 */
	public void onBack(View v) {
		if (webview.canGoBack()) {
			webview.goBack();
		}
		else finish();
	}
}
