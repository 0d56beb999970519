/*
 * Wraps every call the app makes to its backend. Each public method builds a GET query string or a
 * POST form, sends it through one of three HTTP helpers, and turns the JSON reply into a
 * ResponseData that carries a success flag, an error text and a typed payload for the caller.
 * jSonParser is the usual path: when the server answers that the request id has expired, it logs
 * in again from the stored user and repeats the call once with the new id. The session id lives in
 * default SharedPreferences under request_id, so every instance and every static caller read the
 * same value; the login and transfer methods write it and nearly all other endpoints append it.
 * Successful logins also store the premium status, the first-time flag and the login kind in the
 * same preferences, and set the static lastLoginTime. A few helpers go straight to other hosts for
 * article extraction, view counters, bitmaps and an external feed list, and these bypass the
 * request-id handling.
 */
package com.velrivik.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.ChannelHome;
import com.velrivik.android.component.google.Analytics;
import com.velrivik.android.data.type.Banner;
import com.velrivik.android.data.type.BookmarkItem;
import com.velrivik.android.data.type.CategoryItem;
import com.velrivik.android.data.type.ChannelAdvertisement;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.NoteItem;
import com.velrivik.android.data.type.RSSItem;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.User;
import com.velrivik.android.data.type.WebContent;
import com.velrivik.android.data.util.URLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommManager
{
    private static final String LOG_TAG = "CommonManager";
    public static final String network_error = "NetworkError";

	/**
	 * Server fields are compared against these markers. A token of "error" or "null" means a
	 * failed token-based login, a confirm of "1" or "0" means success or failure, and the expired
	 * text is matched case-insensitively in jSonParser to start a relogin. They are mutable
	 * statics, so changing one changes every comparison in the class.
	 */
	public static String serverResponseError = "error";
    public static String nullString = "null";
    public static String confirmSuccessString = "1";
    public static String confirmFailString = "0";
    public static String emptyString = "";
    public static String requestIdExpiredString = "RequestID is expired.";
    /**
     * Set to the current time by each successful login, registration or account transfer. The
     * result map of those calls carries the Calendar's toString form under loginTime.
     */
    static Calendar lastLoginTime = null;

    /**
     * Created on the first getInstance call. The constructor is public too, so other instances can
     * exist, but they still share one session because the request id is read from preferences and
     * not from a field.
     */
    private static CommManager instance = null;

    /**
     * Used to resolve the localized error strings placed in ResponseData. getInstance passes the
     * application context, so the reference does not tie the singleton to an activity.
     */
    Context mContext;

    /**
     * Fills urlPrefix with the default server, so a new instance can be used without a separate
     * setCommunicationServer call.
     */
    public CommManager(Context c) {
    	mContext=c;
        setCommunicationServer("http://service.example/m/");
    }

    /**
     * Later calls return the same object, so a prefix changed through setCommunicationServer stays
     * in effect for every caller that goes through here.
     */
    public static CommManager getInstance() {
        if (instance == null) {
            instance = new CommManager(MiniWebApplication.getAppContext());
            instance.setCommunicationServer("http://service.example/m/");
        }
        return instance;
    }

    /**
     * Gates the duration logs of the two RSS fetches and the error log of the batch request. It is
     * false by default and is not final, so it can be switched on at runtime.
     */
    boolean ENABLE_LOG = false;

    /**
     * Every relative endpoint is joined to this by plain concatenation, so the value must end with
     * a slash; a prefix ending in "/m/" plus "loginS.action" gives the full address.
     */
    public String urlPrefix = "";

    public void setCommunicationServer(String serverURL) {
        urlPrefix = serverURL;
    }
    
    //------------------- user related function -------------------//

    public ResponseData loginWithFBId(String id, String email, String userName, String fbToken) {
        // Token-based login sent as GET through jSonParser. Email and user name are optional and
        // are added only when non-empty. The token is appended only when a user name is present,
        // so a call with an empty name sends no token. Success comes from the token field, not
        // from confirm: any value other than "error" or "null" is taken as the new request id.
        String connectionURL = urlPrefix + "loginWithFbMobile.action" + "?fbID=" + id;
        if(email != null && !email.equals(emptyString)) {
            connectionURL += "&email=" + email;
        }
        if(userName != null && !userName.equals(emptyString)) {
            connectionURL += "&userName=" + Uri.encode(userName);
        }
        String language = MiniWebApplication.getDisplayLanguage();
        connectionURL += "&lang=" + language;
        if(userName != null && !userName.equals(emptyString)) {
        	connectionURL += "&token=" + fbToken;
        }

        //add from report data
        connectionURL += "&from=android";

        // The analytics event is recorded before the request, so it counts attempts whether or not
        // the login then succeeds.
        Analytics.getInstance().trackUserAutoSignin(id);

        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);

        // A transport or parse failure gives the fixed localized network text and a null payload.
        // This branch never tries to read errorMsg from the reply.
        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try{
                // getString throws when the reply has no token key. That lands in the catch and
                // reports data_parsing_error instead of a server message.
                String token = response.responseObject.getString("token");
                if(token.equals(serverResponseError) || token.equals(nullString)) {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                } else {
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    // The token must be stored before any further call, because every later
                    // endpoint reads the id back from preferences through getRequestId.
                    setRequestId(response.responseObject.getString("token"));

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // status must be a decimal integer string. The first-time flag is true only
                    // for exactly "1", and the login-kind flag is true on this path and false on
                    // the password paths.
                    editor.putInt("cur_user_premium_status", Integer.parseInt(response.responseObject.getString("status")));
                    editor.putBoolean("cur_user_show_first_time_recommend", response.responseObject.getString("firstTime").equals("1"));
                    editor.putBoolean("cur_user_facebook_login", true);
                    editor.commit();

                    // The payload map holds the user name as passed in and the login time as text.
                    // Callers get no token back here; it lives only in preferences.
                    lastLoginTime = Calendar.getInstance();
                    HashMap<String, String> userParams = new HashMap<String, String>();
                    userParams.put("userName", userName);
                    userParams.put("loginTime", lastLoginTime.toString());
                    result.setResponse(userParams);
                }
            } catch(JSONException e) {
                result.setSuccess(false);
                result.setErrorMessage("data_parsing_error");
                result.setResponse(null);
            }
        }
        return result;
    }
    
    /**
     * Password login. The user code and language go in the query string, while the password goes
     * in a POST form built by passwordForm. jSonPostParser has no expired-id retry, which matters
     * because jSonParser's retry calls this method through autoLogin; a relogin therefore cannot
     * start another relogin from here.
     */
    public ResponseData loginS(String username, String password)
    {
        String language = MiniWebApplication.getDisplayLanguage();
        String connectionURL = urlPrefix + "loginS.action" + "?userCode=" + username + "&lang=" + language;

        //add from report data
        connectionURL += "&from=android";

        Analytics.getInstance().trackUserAutoSignin(username);

        ResponseData result = new ResponseData();
        ResponseObject response = jSonPostParser(connectionURL, passwordForm(password));
        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try{
                // Only an explicit "0" counts as failure. Any other confirm value, such as "1",
                // takes the success path, which then requires token, status and firstTime to be
                // present.
                if (response.responseObject.getString("confirm").equals(confirmFailString)) {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                } 
                else {
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    setRequestId(response.responseObject.getString("token"));

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("cur_user_premium_status", Integer.parseInt(response.responseObject.getString("status")));
                    editor.putBoolean("cur_user_show_first_time_recommend", response.responseObject.getString("firstTime").equals("1"));
                    editor.putBoolean("cur_user_facebook_login", false);
                    editor.commit();

                    lastLoginTime = Calendar.getInstance();
                    HashMap<String, String> userParams = new HashMap<String, String>();
                    userParams.put("userName", username);
                    userParams.put("loginTime", lastLoginTime.toString());
                    result.setResponse(userParams);
                }
            }
            catch(JSONException e)
            {
                result.setSuccess(false);
                result.setErrorMessage("data parsing error");
                result.setResponse(null);
            }
        }
        return result;
    }

    /**
     * Creates an account and logs in with one call. The same string is sent as both email and
     * userCode, and isGuest adds guest=1. On failure the server's message is returned both as the
     * error text and as the payload.
     */
    public ResponseData registerS(String username, String password, boolean isGuest)
    {
        String lang = MiniWebApplication.getDisplayLanguage();
        String connectionURL = urlPrefix + "signUpAndLogin.action" + "?email=" + username + "&userCode=" + username + "&lang="+lang;
        if (isGuest)
            connectionURL += "&guest=1";

        //add from report data
        connectionURL += "&from=android";

        Analytics.getInstance().trackUserSignup(username);

        ResponseData result = new ResponseData();
        ResponseObject response = jSonPostParser(connectionURL, passwordForm(password));

        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try{
                String confirm = response.responseObject.getString("confirm");
                // errorMsg is read before confirm is checked, so a successful reply that lacks
                // errorMsg still ends in the parsing_error branch.
                String errorMsg = response.responseObject.getString("errorMsg");
                // Failure means a confirm of "0" or the literal text "null"; every other value is
                // treated as a completed sign-up.
                if (confirm.equals(confirmFailString) || confirm.equals(nullString)) {
                    result.setSuccess(false);
                    result.setErrorMessage(errorMsg);
                    result.setResponse(errorMsg);
                }
                else {
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    setRequestId( response.responseObject.getString("token"));

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("cur_user_premium_status", Integer.parseInt(response.responseObject.getString("status")));
                    editor.putBoolean("cur_user_show_first_time_recommend", response.responseObject.getString("firstTime").equals("1"));
                    editor.putBoolean("cur_user_facebook_login", false);
                    editor.commit();

                    lastLoginTime = Calendar.getInstance();
                    HashMap<String, String> userParams = new HashMap<String, String>();
                    userParams.put("userName", username);
                    userParams.put("loginTime", lastLoginTime.toString());
                    result.setResponse(userParams);
                }
            }
            catch(JSONException e)
            {
                result.setSuccess(false);
                result.setErrorMessage("parsing_error");
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData changePassword(String oldPassword, String newPassword)
    {
        // Sent as GET through jSonParser, with both passwords and the current request id in the
        // query string. The outcome is read with optString, which returns an empty string for a
        // missing key, so a reply without confirm is a plain failure and never a parse error.
        String connectionURL = urlPrefix+ "changePassword.action" + "?requestID=" + getRequestId() + "&oldPassword=" + oldPassword + "&newPassword=" + newPassword;

        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);

        if(response.isError())
        {
            // jSonParser can flag an error while still holding a parsed reply, for example when
            // the relogin failed. In that case the server's errorMsg is shown. When no reply
            // object exists, reading it throws a NullPointerException and the catch falls back to
            // the generic network text. The same two-step pattern recurs in the methods below.
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } 
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            result.setSuccess(response.responseObject.optString("confirm").equals(confirmSuccessString));
            result.setErrorMessage(result.isSuccess() ? "" : response.responseObject.optString("errorMsg"));
            result.setResponse(null);
        }
        return result;
    }

    public ResponseData resetPassword(String account)
    {
        String lang = MiniWebApplication.getDisplayLanguage();
        // Carries no request id, so it works while signed out. The account text is passed as
        // given, and the result is judged with the same optString logic as changePassword.
        String connectionURL = urlPrefix + "resetPassword.action" + "?info=" + account+"&lang="+lang;
        
        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            result.setSuccess(response.responseObject.optString("confirm").equals(confirmSuccessString));
            result.setErrorMessage(result.isSuccess() ? "" : response.responseObject.optString("errorMsg"));
            result.setResponse(null);
        }
        return result;
    }

    public ResponseData getVerificationCode(String account)
    {
        // The language here comes from the default Locale's display name in lower case, for
        // example "english" on an English device, and not from
        // MiniWebApplication.getDisplayLanguage as in most other calls.
        String connectionURL = urlPrefix + "sendVerificationCode.action" + "?requestID=" + getRequestId() + "&info=" + account;
        String language = Locale.getDefault().getDisplayLanguage().toLowerCase();
        connectionURL += "&lang=" + language;

        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);

        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } 
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                // Success requires confirm to be exactly "1"; any other value surfaces errorMsg. A
                // missing key throws and is reported with the generic error text.
                if(response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    result.setResponse(null);
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                }
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData upgradeAccount(String code)
    {
        // Sends the upgrade code with the current request id and follows the same confirm handling
        // as getVerificationCode.
        String connectionURL = urlPrefix + "upgradeAccount.action" + "?requestID=" + getRequestId() + "&code=" + code;
        String language = Locale.getDefault().getDisplayLanguage().toLowerCase();
        connectionURL +="&lang=" + language;      
  
        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                if(response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    result.setResponse(null);
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                }
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    //------------------- user related function -------------------//


    //------------------- modules related function -------------------//

    public ResponseData retrieveNoteVersion()
    {
        // The payload is the noteVersion string exactly as the server sends it. The success flags
        // are set before the key is read, and the catch resets them when the key is missing.
        String connectionURL = urlPrefix + "retrieveNoteVersion.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try
            {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try
            {
                result.setSuccess(true);
                result.setErrorMessage("");
                String version = response.responseObject.getString("noteVersion");
                result.setResponse(version);
            }
            catch (JSONException e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }


    public ResponseData retrieveNoteList()
    {
        // type=n selects notes from the shared channel-list endpoint, which returns them in the
        // ajml array just as for channels and bookmarks.
        String connectionURL = urlPrefix + "retrieveChannelList.action" + "?requestID=" + getRequestId()+"&type=n";
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try
            {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try
            {
                JSONArray items = response.responseObject.getJSONArray("ajml");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<NoteItem> data = new ArrayList<NoteItem>();

                // The loop stops at the first entry whose id is "0" and drops everything after it.
                // For example, ids 5, 0, 7 give a single note.
                for(int i=0; i<listLength; i++)
                {
                    NoteItem item = new NoteItem();
                    item.setId(items.getJSONObject(i).getString("id"));
                    if(item.getId().equals("0"))
                        break;
                    item.setTitle(items.getJSONObject(i).getString("label"));
                    item.setDescription(items.getJSONObject(i).getString("desc"));
                    item.setLast_updated_time(items.getJSONObject(i).getString("lastUpdateTime"));
                    item.setVersionID(items.getJSONObject(i).getInt("versionID"));
                    item.setIsReadLater(items.getJSONObject(i).getInt("isReadLater"));

                    // An icoURL, url or images field holding the text "null" in any case leaves
                    // that property unset. The keys themselves must still exist, because getString
                    // throws otherwise and the whole list fails.
                    if(!items.getJSONObject(i).getString("icoURL").equalsIgnoreCase(nullString)) {
                        item.setIcon(items.getJSONObject(i).getString("icoURL"));
                    }

                    if(!items.getJSONObject(i).getString("url").equalsIgnoreCase(nullString)) {
                        item.setUrl(items.getJSONObject(i).getString("url"));
                    }

                    if(!items.getJSONObject(i).getString("images").equalsIgnoreCase(nullString)) {
                        item.setWebImages(items.getJSONObject(i).getString("images"));
                    }

                    data.add(item);
                }
                result.setResponse(data);
                // A successful parse returns here. The return at the end of the method is reached
                // only on the failure branches.
                return result;
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveChannelList()
    {
        // type=w asks for web channels, and mashupIncluded and enableSecInTime add more fields.
        // Each entry is built by parseChannelItemFromJson, with the same "0" sentinel as the note
        // list.
        String connectionURL = urlPrefix + "retrieveChannelList.action" + "?requestID=" + getRequestId() +
                "&type=w&mashupIncluded=1&enableSecInTime=true";
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        } else {
            try {
                JSONArray items = response.responseObject.getJSONArray("ajml");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<ChannelItem> data = new ArrayList<ChannelItem>();

                JSONObject itemJson;
                for(int i=0; i<listLength; i++) {
                    itemJson = items.getJSONObject(i);
                    if(itemJson.getString("id").equals("0"))
                        break;

                   ChannelItem item = parseChannelItemFromJson(itemJson);
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }


	/**
	 * Builds a ChannelItem from one ajml object. It needs id, label, desc, contentUpdateTime,
	 * icoURL, url, mashupType, enable, channelID and ccid. A missing key throws JSONException to
	 * the caller, which fails the whole list. Every item starts out flagged as refreshing and
	 * dirty.
	 */
	private ChannelItem parseChannelItemFromJson(JSONObject itemJson)
			throws JSONException {
		ChannelItem item = new ChannelItem();
		item.setId(itemJson.getString("id"));
		item.setTitle(itemJson.getString("label"));

		String desc = itemJson.getString("desc");

		// placeholder text from the server while the channel is still loading
		if(desc.equalsIgnoreCase("#Miniweb#Loading#")){
			// The marker is replaced before it is stored and before the RSS split below, so a
			// channel that is still loading gets the localized text as its first subtitle.
			desc= MiniWebApplication.getAppContext().getResources().getString(R.string.loading);
		}
		item.setDescription(desc);

		if(!itemJson.getString("contentUpdateTime").equalsIgnoreCase(nullString)){
			item.setContentUpdateTime(itemJson.getString("contentUpdateTime"));
		}

		if(!itemJson.getString("icoURL").equalsIgnoreCase(nullString)) {
			item.setImage(itemJson.getString("icoURL"));
		}

		if(!itemJson.getString("url").equalsIgnoreCase(nullString)) {
			item.setUrl(itemJson.getString("url"));
		}

		item.setRefreshing(true);
		item.setDirty(true);
		item.setMashType(MashupType.get(itemJson.getString("mashupType")));
		if(item.getMashType().equals(MashupType.RSS)){
			// RSS descriptions are split on "</br>". For "Top</br>Second</br>Third", subtitle1 is
			// "Top" and subtitle2 is "Second", and the third part is dropped. A desc without the
			// marker fills only subtitle1.
			String subtitles[] = desc.split("</br>");
			if(subtitles!=null && subtitles.length>0){
				item.setSubtitle1(subtitles[0]);
			}

			if(subtitles!=null && subtitles.length>1){
				item.setSubtitle2(subtitles[1]);
			}
		}

		// Only the integer 1 marks the channel active; 0 or any other number leaves it inactive.
		if(itemJson.getInt("enable")==1){
			item.setActive(true);
		}else{
			item.setActive(false);
		}

		// The server's channelID becomes the item's sort order, and ccid is kept as text for later
		// calls such as cancelChannelByCCID and the view counters.
		item.setOrder(itemJson.getInt("channelID"));
		item.setCCID(itemJson.getString("ccid"));
		return item;
	}


    public ResponseData retrieveBookmarkList()
    {
        // type=b returns bookmarks. Only label and url are read, with the same "0" sentinel that
        // ends the list early.
        String connectionURL = urlPrefix + "retrieveChannelList.action" + "?requestID=" + getRequestId() + "&type=b";
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                JSONArray items = response.responseObject.getJSONArray("ajml");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<BookmarkItem> data = new ArrayList<BookmarkItem>();

                for(int i=0; i<listLength; i++)
                {
                    BookmarkItem item = new BookmarkItem();
                    item.setId(items.getJSONObject(i).getString("id"));
                    if(item.getId().equals("0"))
                        break;
                    item.setLabel(items.getJSONObject(i).getString("label"));
                    item.setUrl(items.getJSONObject(i).getString("url"));
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveStockContent()
    {
        // The payload is the stockContent string, passed through unparsed for the caller to
        // interpret.
        String connectionURL = urlPrefix + "retrieveStockContent.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                result.setResponse(response.responseObject.getString("stockContent"));
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveWeatherContent()
    {
        // The payload is the weatherContent string, passed through unparsed, with the same error
        // handling as the stock call.
        String connectionURL = urlPrefix + "retrieveWeatherContent.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                result.setResponse(response.responseObject.getString("weatherContent"));
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData reorderChannel(int position, String type, String cramID)
    {
        // Moves module cramID of the given type to position. Success is set whenever the reply
        // passes jSonParser; confirm is not read, and the payload is left as ResponseData's
        // default.
        String connectionURL = urlPrefix + "reorderChannel.action" + "?requestID=" + getRequestId()+"&cramID="+cramID+"&position="+position+"&type="+type;
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try
            {
                result.setSuccess(true);
                result.setErrorMessage("");
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData cancelChannelByCCID(String ccid)
    {
        // On success the error-text field also carries the server's errorMsg, so a caller that
        // shows it displays the server's notice even though the call worked.
        String connectionURL = urlPrefix + "cancelChannel.action" + "?requestID=" + getRequestId() + "&ccid=" + ccid;
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try
            {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                if(response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result.setSuccess(true);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                }
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData deleteChannel(String cramID, String label) {
        // Records the deletion with the channel label before the request, then deletes the module
        // with type w.
        Analytics.getInstance().trackChannelDelete(label);
        return deleteModule("w", cramID);
    }

    public ResponseData deleteNote(String cramID) {
        // Notes use module type n, so the payload of a successful delete is the server's new note
        // version.
        return deleteModule("n", cramID);
    }

    public ResponseData deleteModule(String type, String cramID)
    {
        // For type n, a successful reply must carry an integer noteVersion, which becomes an
        // Integer payload; a missing key fails the whole call through the catch. For any other
        // type the payload is null.
        String connectionURL = urlPrefix + "deleteModule.action" + "?requestID=" + getRequestId() + "&cramID=" + cramID +"&type="+type;
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try
            {
                if(response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result.setSuccess(true);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    if(type.equals("n")){
                        result.setResponse(response.responseObject.getInt("noteVersion"));
                    }
                    else{
                    	result.setResponse(null);
                    }
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                }
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData readItLater(String url, String articleID)
    {
        // Saves an article either by its URL or by articleID. When url is non-empty and not the
        // text "null", it is passed through URLUtils.encryptCaesarCipher, percent-encoded and sent
        // as surl; otherwise articleID goes out as pid. The analytics call gets the url even in
        // the pid case.
        String connectionURL = urlPrefix + "readItLater.action" + "?requestID=" + getRequestId();
        if(url!=null && !url.equals("") && !url.equals("null")){
        	connectionURL += "&surl=" + Uri.encode(URLUtils.encryptCaesarCipher(url));
        }else{
        	connectionURL += "&pid=" + articleID;
        }
        
        String language = MiniWebApplication.getDisplayLanguage();
        connectionURL+="&lang="+language;

        Analytics.getInstance().trackArticleSave(url);

        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try
            {
                if(response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result.setSuccess(true);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                }
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData addBookmark(String label, String url, int folderID)
    {
        // Label and url are percent-encoded and folderID is sent as a number. Success means only
        // that the reply parsed and had a confirm key. The payload is that raw confirm string,
        // which the caller must check itself.
        String connectionURL = urlPrefix + "addBookmrak.action" + "?requestID=" + getRequestId() +
                "&url=" + Uri.encode(url) + "&label=" + Uri.encode(label) + "&folderID=" + folderID;
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                result.setResponse(response.responseObject.getString("confirm"));
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData addNote(String title, String content)
    {
        // Sent as a POST form through jSonPostParser, so title and content are form-encoded in the
        // body and can be long. This path has no expired-id retry, and any failure gives the
        // generic network text. The payload is the raw confirm string.
        String connectionURL = urlPrefix + "writeNote.action";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("requestID", getRequestId()));
        nameValuePairs.add(new BasicNameValuePair("label", title));
        nameValuePairs.add(new BasicNameValuePair("content", content));
        ResponseData result = new ResponseData();
        ResponseObject response = jSonPostParser(connectionURL, nameValuePairs);
        if(response.isError()) {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        } else {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                result.setResponse(response.responseObject.getString("confirm"));
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData updateNote(String title, String content, String cramID)
    {
        // Same handling as addNote. isReplaceContent=true and cramID tell the server which note to
        // overwrite.
        String connectionURL = urlPrefix + "updateNote.action";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("requestID", getRequestId()));
        nameValuePairs.add(new BasicNameValuePair("label", title));
        nameValuePairs.add(new BasicNameValuePair("content", content));
        nameValuePairs.add(new BasicNameValuePair("cramID", cramID));
        nameValuePairs.add(new BasicNameValuePair("isReplaceContent", "true"));
        ResponseData result = new ResponseData();
        ResponseObject response = jSonPostParser(connectionURL, nameValuePairs);
        if(response.isError()) {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        } else {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                result.setResponse(response.responseObject.getString("confirm"));
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData addChannel(String ccid, String label)
    {
        // Adds a catalogue channel by ccid. The label is used only for the analytics event, which
        // fires before the request.
        String connectionURL = urlPrefix + "addChannel.action" + "?requestID=" + getRequestId() + "&ccid=" + ccid;
        Analytics.getInstance().trackChannelAdd(label);

        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);

        if(response.isError()) {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                if (response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result.setSuccess(true);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                }
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData addFeatureChannel(String keyword, String desc, String type, String url)
    {
        // A type of "gRss", in any case, adds a feed through addRSS: the feed URL is sent
        // encrypted and encoded, and the label only when keyword is non-null. Every other type
        // goes to addTwitter with keyword, desc and the type itself. On success the payload is the
        // server's message field.
        String connectionURL;

        if(type.equalsIgnoreCase("gRss")) {
            connectionURL = urlPrefix + "addRSS.action" + "?requestID=" + getRequestId();

            if(keyword != null) {
                connectionURL += "&label=" + Uri.encode(keyword);
            }

            connectionURL += "&surl=" + Uri.encode(URLUtils.encryptCaesarCipher(url));

            String language = MiniWebApplication.getDisplayLanguage();
            connectionURL+="&lang="+language;
            Analytics.getInstance().trackChannelAdd("gRss " + url);
        } else {
            connectionURL = urlPrefix + "addTwitter.action" + "?requestID=" + getRequestId() +
                    "&keyword=" + Uri.encode(keyword) + "&desc=" + Uri.encode(desc) + "&type=" + type +
                    "&lang="+MiniWebApplication.getDisplayLanguage();
            Analytics.getInstance().trackChannelAdd(keyword + " " + type);
        }

        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                if(response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result.setSuccess(true);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(response.responseObject.getString("message"));
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                }
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveContent(String cramID) {
        // The payload is the channelContent string for module cramID, passed through without
        // parsing.
        String connectionURL = urlPrefix + "retriveContent.action" + "?requestID=" + getRequestId() + "&cramID=" + cramID;
        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                result.setResponse(response.responseObject.getString("channelContent"));
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }

        }
        return result;
    }

    public ResponseData retrieveBanners() {
        // Carries no request id, so banners can be fetched before login. Each entry's url becomes
        // the image URL, link becomes the content URL, and desc and content are copied as they
        // are. All four keys are required.
        String connectionURL = urlPrefix + "retrieveBanner.action";
        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        } else {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                JSONArray items = response.responseObject.getJSONArray("banners");
                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<Banner> data = new ArrayList<Banner>();

                for(int i=0; i<listLength; i++) {
                    Banner banner = new Banner();
                    banner.setImageUrl(items.getJSONObject(i).getString("url"));
                    banner.setDescription(items.getJSONObject(i).getString("desc"));
                    banner.setContentUrl(items.getJSONObject(i).getString("link"));
                    banner.setContent(items.getJSONObject(i).getString("content"));
                    data.add(banner);
                 }
                 result.setResponse(data);
                 return result;
             } catch (Exception e) {
               result.setSuccess(false);
               result.setErrorMessage(getJSONErrorMsg());
               result.setResponse(null);
            }
        }
        return result;
    }
    
    private RSSItem parseRSSItemFromJson(JSONObject itemJson) throws JSONException
    {
    	// Builds one article from a list entry and needs desc, imgURL, link, label, pubDate and
    	// id. Every RSS list call shares this, so a missing key fails the entire list.
    	RSSItem item = new RSSItem();
        item.setDescription(itemJson.getString("desc"));
        String imgUrl=itemJson.getString("imgURL");
        // replaceFirst takes a regex, but this pattern has no special characters, so it removes
        // the first literal match: "img?width=250&height=-1&q=1" becomes "img?width=250&q=1".
        imgUrl = imgUrl.replaceFirst("width=250&height=-1", "width=250");
        item.setImage(imgUrl);
        item.setLink(itemJson.getString("link"));
        item.setTitle(itemJson.getString("label"));
        item.setUpdateTime(itemJson.getString("pubDate"));
        item.setItemId(itemJson.getString("id"));

        // Both sizes fall back to 0 together. If width parses but height is missing, width is
        // overwritten with 0 as well.
        try{
        	item.setImageWidth(itemJson.getInt("width"));
        	item.setImageHeight(itemJson.getInt("height"));
        }catch(Exception ex){
        	// width/height may be missing from the response
        	item.setImageWidth(0);
        	item.setImageHeight(0);
        }
        
        return item;
    }

    public ResponseData retrieveRSSList(String cramID)
    {
        // Fetches the articles of module cramID from the ajrl array and then stores the channel's
        // advertisement settings in the local database.
        long start = System.currentTimeMillis();
        String connectionURL = urlPrefix + "retrieveRssList.action" + "?requestID=" + getRequestId() + "&cramID=" + cramID;
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                JSONArray items = response.responseObject.getJSONArray("ajrl");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<RSSItem> data = new ArrayList<RSSItem>();

                for(int i=0; i<listLength; i++)
                {
                	RSSItem item = parseRSSItemFromJson(items.getJSONObject(i));
                    data.add(item);
                }
                result.setResponse(data);
                
                //cache channel ad 
                JSONObject adJsonItem = response.responseObject.getJSONObject("ad");
                String ccid = response.responseObject.getString("ccid");         
                ChannelAdvertisement ad=new ChannelAdvertisement();
                ad.setCcid(ccid);
                ad.setAdMobId(adJsonItem.getString("adMobIdAndroid"));
                ad.setAdSenseUrl(adJsonItem.getString("adSenseURL"));
                MiniWebApplication.MyDBHelper.insertChannelAd(MiniWebApplication.MyDB,ad);
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }            
        }
        
        long end = System.currentTimeMillis();
        // The duration in milliseconds is logged only when ENABLE_LOG is on; nothing else reads
        // start or end.
        if(ENABLE_LOG) {
            Log.e(LOG_TAG, "retrieveRSSList " + cramID + "duration: " + (end - start));
        }

        return result;
    }

    public ResponseData retrievePreviewRSSList(String ccid)
    {
        long start = System.currentTimeMillis();
        // Same endpoint, but selected by ccid with previewFlag=true. No ad data is read, so the
        // article list alone decides success.
        String connectionURL = urlPrefix + "retrieveRssList.action" + "?requestID=" + getRequestId() + "&previewFlag=true";
        connectionURL += "&ccid=" + ccid;

        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                JSONArray items = response.responseObject.getJSONArray("ajrl");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<RSSItem> data = new ArrayList<RSSItem>();

                for(int i=0; i<listLength; i++)
                {
                    RSSItem item = parseRSSItemFromJson(items.getJSONObject(i));

                    data.add(item);
                }
                result.setResponse(data);
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }

        long end = System.currentTimeMillis();
        if(ENABLE_LOG) {
            Log.e(LOG_TAG, "retrievePreviewRSSList " + ccid + "duration: " + (end - start));
        }

        return result;
    }

    public ResponseData retrieveRSSItemList()
    {
        // Reads the allRss array. Each entry goes through parseRSSItemFromJson, so the same
        // required keys and size fallback apply.
        String connectionURL = urlPrefix + "retrieveAllRss.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                JSONArray items = response.responseObject.getJSONArray("allRss");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<RSSItem> data = new ArrayList<RSSItem>();

                for(int i=0; i<listLength; i++)
                {
                    RSSItem item = parseRSSItemFromJson(items.getJSONObject(i));
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveWebClipList()
    {
    	// Reads allWebClip. cramID, label and url fill the item's identity, and the content field
    	// is stored as its HTML.
    	String connectionURL = urlPrefix + "retrieveAllWebclip.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                JSONArray items = response.responseObject.getJSONArray("allWebClip");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<WebContent> data = new ArrayList<WebContent>();

                for(int i=0; i<listLength; i++)
                {
                	WebContent item = new WebContent();
                    item.setCramID(items.getJSONObject(i).getString("cramID"));
                    item.setTitle(items.getJSONObject(i).getString("label"));
                    item.setUrl(items.getJSONObject(i).getString("url"));
                    item.setHTML(items.getJSONObject(i).getString("content"));
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }
    
    public ResponseData retrieveImageList()
    {
    	// imgList must be an array of strings. A non-string entry makes the cast throw
    	// ClassCastException, which is reported as a parse failure for the whole list.
    	String connectionURL = urlPrefix + "retrieveImgList.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                JSONArray items = response.responseObject.getJSONArray("imgList");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<String> data = new ArrayList<String>();

                for(int i=0; i<listLength; i++)
                {
                	String item = (String)items.get(i);
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }
    
    public ResponseData retrieveDefaultChannelList(Map<String, String> params)
    {
    	// Only one of tag, keyword and top is sent, in that order of priority. page defaults to 1
    	// and tab is optional. For example, {keyword:"news", page:"2"} adds "&keyword=news&page=2"
    	// and gives every item the search keyword "news".
    	String keyword="";
        String connectionURL = urlPrefix + "retrieveDefaultChannelList.action" + "?requestID=" + getRequestId();
        if(params.get("tag")!=null){
        	Analytics.getInstance().trackChannelCateogry(params.get("tag"));

        	connectionURL += "&tag=" + Uri.encode(params.get("tag"));
        }else if(params.get("keyword")!=null){
        	Analytics.getInstance().trackChannelSearch(params.get("keyword"));

        	connectionURL += "&keyword=" + Uri.encode(params.get("keyword"));
        	keyword = params.get("keyword");
        }else if(params.get("top")!=null){
        	connectionURL += "&top=1";
        }
        if(params.get("page")!=null){
        	connectionURL += "&page=" + params.get("page");
        }else{
        	connectionURL += "&page=1";
        }
        if(params.get("tab")!=null){
        	connectionURL += "&tab=" + params.get("tab");
        }
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else {
            try {
                JSONArray items = response.responseObject.getJSONArray("dcModelList");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<ChannelDescriptionItem> data = new ArrayList<ChannelDescriptionItem>();

                for(int i=0; i<listLength; i++)
                {
                	ChannelDescriptionItem item = new ChannelDescriptionItem();
                    item.setId(items.getJSONObject(i).getString("id"));
                    item.setTitle(items.getJSONObject(i).getString("label"));
                    // subCount is stored as the description, so the list shows the server's count
                    // text where a description would go.
                    item.setDescription(items.getJSONObject(i).getString("subCount"));
                    // The alreadyAdded text is compared with "true", ignoring case, and becomes 1
                    // or 0.
                    if(items.getJSONObject(i).getString("alreadyAdded").equalsIgnoreCase("true")){
                    	item.setAdded(1);
                    }else{
                    	item.setAdded(0);
                    }
                    item.setImage(items.getJSONObject(i).getString("snapshot"));
                    item.setChannelUrl(items.getJSONObject(i).getString("url"));
                    item.setType(items.getJSONObject(i).getString("mashupType"));
                    // The category name is set only when browsing by tag. The search keyword stays
                    // empty except in a keyword search.
                    if(params.get("tag")!=null){
                    	item.setCategoryeEnglishName(params.get("tag"));
                    }else{
                    	item.setCategoryeEnglishName(null);
                    }

                    item.setSearchKeyword(keyword);
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }
    
    public ResponseData retrieveDefaultChanneTaglList()
    {
        // Reads tagModelList into CategoryItem objects. All seven keys are required, and display
        // is kept as text for the item to interpret.
        String connectionURL = urlPrefix + "retrieveDefaultChannelTagList.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        } else {
            try {
                JSONArray items = response.responseObject.getJSONArray("tagModelList");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<CategoryItem> data = new ArrayList<CategoryItem>();

                for(int i=0; i<listLength; i++)
                {
                	CategoryItem item = new CategoryItem();
                	JSONObject jObject = items.getJSONObject(i);
                	
                	item.setEnglishName(jObject.getString("englishName"));
                	item.setSimplifiedChineseName(items.getJSONObject(i).getString("chineseNameCN"));
                	item.setTraditionalChineseName(jObject.getString("chineseName"));                	
                	item.setIconUrl(jObject.getString("img"));
                	item.setDisplayAsRecommendation(jObject.getString("display"));
                	item.setChineseDescription(jObject.getString("chineseDesc"));
                	item.setEnglishDescription(jObject.getString("englishDesc"));
                	data.add(item);
                }
                result.setResponse(data);
                return result;
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
    	 return result;         
    }
    

    public ResponseData retrieveDefaultChannelItemList()
    {
        // Calls getJSONResponse directly: no request id, no relogin and no need for an errorMsg
        // key. Each item takes its category from its own tag field, and added is always 0.
        String connectionURL = urlPrefix + "retrieveTags.action";
        ResponseData result = new ResponseData();
        ResponseObject response = getJSONResponse(connectionURL);
        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try {
                JSONArray items = response.responseObject.getJSONArray("dcModelList");

                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<ChannelDescriptionItem> data = new ArrayList<ChannelDescriptionItem>();

                for(int i=0; i<listLength; i++)
                {
                	ChannelDescriptionItem item = new ChannelDescriptionItem();
                    item.setId(items.getJSONObject(i).getString("id"));
                    item.setTitle(items.getJSONObject(i).getString("label"));
                    item.setDescription(items.getJSONObject(i).getString("subCount"));
                    item.setAdded(0);
                    item.setImage(items.getJSONObject(i).getString("snapshot"));
                    item.setChannelUrl(items.getJSONObject(i).getString("url"));
                    item.setType(items.getJSONObject(i).getString("mashupType"));
                    item.setCategoryeEnglishName(items.getJSONObject(i).getString("tag"));
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }
    
    public ResponseData retrieveBookmarkListByCategory(String category)
    {
    	// Carries no request id. The category is put into the query as given, and the usefulLinks
    	// array fills label and url only.
    	String connectionURL = urlPrefix + "retrieveUsefulLink.action"+"?type="+category;
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError()) {
            try
            {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        } else {
            try {
                JSONArray items = response.responseObject.getJSONArray("usefulLinks");
                result.setSuccess(true);
                result.setErrorMessage("");

                int listLength = items.length();
                ArrayList<BookmarkItem> data = new ArrayList<BookmarkItem>();

                for(int i=0; i<listLength; i++)
                {
                    BookmarkItem item = new BookmarkItem();
                    item.setLabel(items.getJSONObject(i).getString("label"));
                    item.setUrl(items.getJSONObject(i).getString("url"));
                    data.add(item);
                }
                result.setResponse(data);
                return result;
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }   

    public ResponseData retrieveReadabilityPage(String pageUrl) throws MalformedURLException, IOException
    {   
        // Asks the reader host for an offline version of pageUrl, sending the URL encrypted and
        // encoded. The outer success reports only transport and parsing. A confirm other than "1"
        // still returns success, with a WebContent whose own success is false and that has only
        // its url set, so callers must check the item.
        String language = MiniWebApplication.getDisplayLanguage();
        String connectionURL = "http://reader.service.example/r/index.php?output=offline&surl=";
        connectionURL += Uri.encode(URLUtils.encryptCaesarCipher(pageUrl));
        connectionURL+="&lang="+language;

        ResponseData result = new ResponseData();
        ResponseObject response = getJSONResponse(connectionURL);
        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try {
                if(response.responseObject.getString("confirm").equalsIgnoreCase(confirmSuccessString)) {
                    String content = response.responseObject.getString("content");
                    JSONObject imagesList = response.responseObject.getJSONObject("images");
                    String title = response.responseObject.getString("title");
                    String images = "";

                    // images are keyed "0", "1", ... until a missing or empty entry
                    int i=0;
                    String image = "";
                    // Each image is percent-encoded, and a comma is added only after the next
                    // lookup succeeds. {"0":"a","1":"b"} gives "a,b", because the missing "2"
                    // throws and the empty catch ends the loop. If "2" held "" the result would be
                    // "a,b,".
                    try {
                        image = imagesList.getString(String.valueOf(i));
                        while(image != null && !image.equals("null") && !image.equals("")) {
                            images += Uri.encode(image);
                            i++;
                            image = imagesList.getString(String.valueOf(i));
                            images += ",";
                        }
                    } catch(Exception e) {}

                    WebContent pageItem = new WebContent();
                    pageItem.setUrl(pageUrl);
                    pageItem.setTitle(title);
                    pageItem.setImages(images);
                    pageItem.setHTML(content);
                    pageItem.setSuccess(true);

                    result.setSuccess(true);
                    result.setErrorMessage("");
                    result.setResponse(pageItem);
                }
                else {
                    WebContent pageItem = new WebContent();
                    pageItem.setUrl(pageUrl);
                    pageItem.setSuccess(false);
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    result.setResponse(pageItem);
                }
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveVASDescription()
    {
        // Carries no request id and sends only the language. The payload is the message string.
        String language = MiniWebApplication.getDisplayLanguage();
        String connectionURL = urlPrefix + "retrieveVASDesc.action" + "?lang=" +language;
        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try {
                result.setSuccess(true);
                result.setErrorMessage("");
                String msg = response.responseObject.getString("message");
                result.setResponse(msg);
            } catch(JSONException e) {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveInvitationLink()
    {
        // The payload is the server's message text for the current request id, returned as it is.
        String connectionURL = urlPrefix + "requestInvitation.action" + "?requestID=" + getRequestId();
        ResponseData result = new ResponseData();

        ResponseObject response = jSonParser(connectionURL);
        if(response.isError())
        {
            try
            {
                result.setSuccess(false);
                result.setErrorMessage(response.responseObject.getString("errorMsg"));
                result.setResponse(null);
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getNetworkErrorMsg());
                result.setResponse(null);
            }
        }
        else
        {
            try
            {
                result.setSuccess(true);
                result.setErrorMessage("");
                String msg = response.responseObject.getString("message");
                result.setResponse(msg);
            }
            catch (JSONException e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    public ResponseData retrieveSupportedVersion() throws MalformedURLException, IOException
    {   
        // Reads a fixed JSON file from the reader host through getJSONResponse. The payload is a
        // three-element array in the order supported, partiallySupported, url. On success the
        // error text is null here, where other methods use an empty string.
        String connectionURL = "http://reader.service.example/phone/androidVersion.json";
        ResponseData result = new ResponseData();
        ResponseObject response = getJSONResponse(connectionURL);
        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try {
                String[] versions = {response.responseObject.getString("supported"),
                                     response.responseObject.getString("partiallySupported"),
                                     response.responseObject.getString("url")};
                result.setSuccess(true);
                result.setErrorMessage(null);
                result.setResponse(versions);
            }
            catch (Exception e)
            {
                result.setSuccess(false);
                result.setErrorMessage(getJSONErrorMsg());
                result.setResponse(null);
            }
        }
        return result;
    }

    //------------------- private function -------------------//

    /** The password as a POST's form body, so that it travels encoded and not in the query string. */
    private static List<NameValuePair> passwordForm(String password) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("password", password));
        return form;
    }

    /**
     * Sends the form UTF-8 encoded through a DefaultHttpClient that sets no timeouts of its own.
     * BasicResponseHandler turns any status of 300 or above into an exception. Every failure
     * leaves responseObject null with error set, which is why POST callers go straight to the
     * generic network text. There is no expired-id retry on this path.
     */
    private ResponseObject jSonPostParser(String url, List<NameValuePair> nameValuePairs) {
        ResponseObject result = new ResponseObject();

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            httppost.setHeader("Accept-Encoding", "gzip,deflate");

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Create a response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);

            result.responseObject = new JSONObject(responseBody);

            result.error = false;
        }
        catch (Exception e) {
            result.error = true;
        }
        return result;
    }

    /**
     * A null stream gives an empty string. Otherwise the stream is decoded as UTF-8 in
     * 1024-character chunks and closed in the finally block, even when a read fails. Read errors
     * still propagate to the caller.
     */
    public String convertStreamToString(InputStream is) throws Exception {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }    
    
    /**
     * Posts a batch to the reader host. For two URLs the body is
     * "&surl0=X&surl1=Y&number=2&lang=L", each X being the encrypted, encoded URL. The reply is
     * read as gzip and its lines are concatenated without separators. On any exception the method
     * returns whatever was read so far, often an empty string, and logs only when ENABLE_LOG is
     * on.
     */
    public String batchGetReadabilityContent(ArrayList<String> readabilityQueue) {
        String url = "http://reader.service.example/r/batch.php";
        BufferedReader reader = null;
        InputStream instream = null;
        StringBuilder sb = new StringBuilder();

            try {
                URL readabilityUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection)readabilityUrl.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                connection.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                // Enabling output makes HttpURLConnection send the request as a POST with the body
                // written below.
                connection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());

                for(int i=0; i<readabilityQueue.size(); ++i) {
                    String surl = readabilityQueue.get(i);
                    wr.write("&surl" + i + "=" + Uri.encode(URLUtils.encryptCaesarCipher(surl)));
                }

                wr.write("&number=" + readabilityQueue.size());

                String language = MiniWebApplication.getDisplayLanguage();
                wr.write("&lang=" + language);

                // Flushing pushes the form body out before getInputStream sends the request and
                // waits for the reply.
                wr.flush();

                // the response is always gzip-compressed
                instream = new GZIPInputStream(connection.getInputStream());

                reader = new BufferedReader(new InputStreamReader(instream, "utf-8"));
                String line = "";

                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }

            } catch (Exception e) {
                if(ENABLE_LOG) {
                    Log.e(LOG_TAG, e.toString());
                }
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                    if(instream != null)
                        instream.close();
                } catch (java.io.IOException e) {
                }
            }
        return sb.toString();
    }
    
    /**
     * Used by most endpoints. The reply is fetched once, and if it parsed, its errorMsg is checked
     * for the expiry text. In that case the stored user is logged in again through autoLogin and
     * the same URL is fetched once more with the new id. A second expiry reply is returned as it
     * is, without another retry.
     */
    private ResponseObject jSonParser(String url) {
        ResponseObject result = new ResponseObject();
        // the id this request carries; another thread's re-login may replace the stored one meanwhile
        String sentRequestID = getRequestId();
        result = getJSONResponse(url);
        
        if(!result.isError()){
        	  
        	// when the request id has expired, log in again and retry once with the new id
            try {
	        	// getString throws when errorMsg is absent, and the catch then flags the result as
	        	// an error while keeping the parsed object. Replies read through this path
	        	// therefore need an errorMsg key, even on success, to count as successful.
	        	if(result.responseObject!=null && !result.responseObject.toString().equals(emptyString)){
		        	String errorMsg=result.responseObject.getString("errorMsg");
		        	if(errorMsg!=null && errorMsg.equalsIgnoreCase(requestIdExpiredString)){
		        		// A relogin happens only when a stored user exists. With no user, the
		        		// expiry reply comes back unflagged and callers read it as an ordinary
		        		// reply.
		        		User user=MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB);
		        		
		        		if(user!=null){
		        			ResponseData rd=autoLogin(user);
		        			if(rd!=null && rd.isSuccess()){
		        				// The id text that was sent is swapped for the one the relogin
		        				// stored, and the retry's outcome replaces the first reply
		        				// entirely.
		        				url=url.replace(sentRequestID, getRequestId());
		        				result = getJSONResponse(url);
		        			}else{ 
		        		        // A failed relogin keeps the expiry reply but flags it. Callers
		        		        // then show its errorMsg, which is the expiry text.
		        		        result.error = true;
		        			}
		        		}	        		
		        	}
	        	}   
            }catch (Exception e) {
	    		result.error = true;
	        }

        }
        return result;
    }
    
    /**
     * GET with a 5 s connect timeout and a 60 s read timeout. The body lines are joined with "\n",
     * and the stream is unwrapped only when Content-Encoding contains "gzip". The error flag ends
     * up true exactly when the collected text does not parse as a JSON object, because network
     * failures, a missing entity and read failures all leave the text unparseable.
     */
    private ResponseObject getJSONResponse(String url) {
        ResponseObject result = new ResponseObject();

        try{
            String jsonResponse="";
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept-Encoding", "gzip, deflate");
            
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            
            try {  
                HttpResponse response = httpClient.execute(httpGet);
                
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }
                    
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream), 8192);
                    StringBuilder sb = new StringBuilder();
    
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        jsonResponse=sb.toString();
                    } catch (IOException e) {
                    	result.error=true;
                    } finally {
                        try {
                            instream.close();
                        } catch (IOException e) {
                        	result.error=true;
                        }
                    }
                }
            } catch (Exception e) {
            	result.error = true;
            }
            
            result.responseObject = new JSONObject(jsonResponse);
            
            result.error = false;
        }
        catch (JSONException e) {
            result.error = true;
        }
        return result;
    }

    /**
     * Carries one reply between the HTTP helpers and the public methods. responseObject is null
     * after a transport or parse failure, but it can be present with error set when jSonParser
     * rejects a parsed reply.
     */
    private class ResponseObject {
        JSONObject responseObject;
        boolean error = false;

        public boolean isError() {
            return error;
        }
    }
    
    /**
     * Both helpers resolve the same network_error resource, so a parse failure and a network
     * failure show the same text to the user.
     */
    private String getNetworkErrorMsg(){
    	return mContext.getString(R.string.network_error);
    }
    
    private String getJSONErrorMsg(){
    	return mContext.getString(R.string.network_error);
    }
    
    //------------------- private function -------------------//

    //------------------- other fuction to use velrivik server -------------
    public boolean finishFirstTimeRecommendation() {
        // True only when the call succeeds and confirm is exactly "1"; every failure, including a
        // missing key, gives false.
        String connectionURL = urlPrefix + "finishTutorial.action" + "?requestID=" + getRequestId();
        ResponseObject response = jSonParser(connectionURL);
        boolean result = false;
        if(!response.isError())
        {
            try
            {
                if(response.responseObject.getString("confirm").equals(confirmSuccessString)) {
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    public boolean commitFirstTimeTopicSelection(ArrayList<CategoryItem> candidate) {
        // The English names of the selected categories are encoded, and each is followed by a
        // comma, so choosing Sports and News sends "Sports,News,". With nothing selected, no
        // request is made and the result is true.
        String tagList = "";
        String language = MiniWebApplication.getDisplayLanguage();
        boolean result = false;
        for(int i = 0; i < candidate.size(); i++) {
            if(candidate.get(i).isSelectedInFirstTime()) {
                Analytics.getInstance().trackChannelFirstTimeRecommendation(candidate.get(i).getEnglishName());
                tagList += Uri.encode(candidate.get(i).getEnglishName()) + ",";
            }
        }
        if(!tagList.equals("")) {
            String connectionURL = urlPrefix + "addCategory.action" + "?requestID=" + getRequestId() + "&tagID=" + tagList + "&lang=" + language;
            ResponseObject response = jSonParser(connectionURL);
            if(!response.isError())
            {
                try
                {
                    result = response.responseObject.getString("confirm").equals(confirmSuccessString);
                } 
                catch (Exception e) {
                    result = false;
                }
            }
        } else {
            //nothing selected
            result = true;
        }
        return result;
    }

    public ResponseData autoLogin(User user) {
    	// A password takes precedence over the token id. The token path passes null for email and
    	// token. Without a user name, or with neither credential, no request is made and a fresh
    	// ResponseData is returned.
    	ResponseData response =new ResponseData();

        if(user != null) {
            String userName = user.getUserName();
            String userPass = user.getPassword();
            String facebookId = user.getFacebookId();

            if((userName != null) && !userName.equals("")) {
            	if((userPass != null) && !userPass.equals("")) {
                      response = loginS(userName, userPass);
            	} else if((facebookId != null) && !facebookId.equals("")) {
                      response = loginWithFBId(facebookId, null, userName, null);
                }
            }
        }
        return response;
    }
    public void submitArticleShareToServer(String url) {
        // The reply is discarded, and calling getJSONResponse directly skips the expired-id
        // relogin.
        String connectionURL = urlPrefix + "shareToDigest.action" + "?requestID=" + getRequestId();
        connectionURL += "&surl=" + Uri.encode(URLUtils.encryptCaesarCipher(url));
        getJSONResponse(connectionURL);
    }

	public void increaseChannelViewCount(String ccid){
		// The random UUID makes every request URL distinct. The response is ignored and errors are
		// only printed. Shutting down the connection manager in the finally block releases the
		// client's connections whether or not the call worked.
		String connectionURL = "http://reader.service.example/r/icoc.php?ccid="+ccid;			
		String randomStr = UUID.randomUUID().toString();
		connectionURL += "&random="+randomStr;		
		HttpGet httpGet = new HttpGet(connectionURL);
		HttpParams httpParameters = new BasicHttpParams();			
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);			
		int timeoutSocket = 12000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		try{
			httpClient.execute(httpGet);                
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			httpClient.getConnectionManager().shutdown();
		}
	}

    public boolean increaseReadabilityViewCount(String url, String ccid, String user, boolean isFacebook) {
        // Returns true once execute gets any HTTP response; the status code is not checked. The
        // user value is appended unencoded when non-null, and isFacebook adds facebook=1.
        boolean result=false;

        String connectionURL = "http://reader.service.example/r/ivc.php?surl=";
        connectionURL+=Uri.encode(URLUtils.encryptCaesarCipher(url));
        connectionURL+="&ccid="+ccid;
        if (user != null) {
            connectionURL += "&user=" + user;
        }
        if (isFacebook) {
            connectionURL += "&facebook=1";
        }

        //report from
        connectionURL += "&from=android";

        HttpGet httpGet = new HttpGet(connectionURL);
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        try{
            httpClient.execute(httpGet);
            result = true;
        } catch(Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
    
    public ResponseData performNormalAccountTransfer(String username, String password, int direction) {
        String language = MiniWebApplication.getDisplayLanguage();
        // Works like loginS but calls accountTransfer with the current request id and a direction.
        // The password goes in the POST form. On success the returned token replaces the stored
        // request id, so later calls carry it.
        String connectionURL = urlPrefix + "accountTransfer.action" + "?requestID=" + getRequestId() + "&userCode=" + username + "&email=" + username + "&direction=" + direction + "&lang=" + language;

        //add from report data
        connectionURL += "&from=android";

        Analytics.getInstance().trackUserSignin(username);

    	ResponseData result = new ResponseData();
        ResponseObject response = jSonPostParser(connectionURL, passwordForm(password));

        if(response.isError()) {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else {
            try{
                if (response.responseObject.getString("confirm").equals(confirmFailString)) {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                } else {
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    setRequestId(response.responseObject.getString("token"));

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("cur_user_premium_status", Integer.parseInt(response.responseObject.getString("status")));
                    editor.putBoolean("cur_user_show_first_time_recommend", response.responseObject.getString("firstTime").equals("1"));
                    editor.putBoolean("cur_user_facebook_login", false);
                    editor.commit();

                    lastLoginTime = Calendar.getInstance();

                    HashMap<String, String> userParams = new HashMap<String, String>();
                    userParams.put("userName", username);
                    userParams.put("loginTime", lastLoginTime.toString());
                    result.setResponse(userParams);
                }
            }
            catch(JSONException e) {
                result.setSuccess(false);
                result.setErrorMessage("data parsing error");
                result.setResponse(null);
            }
        }
        return result;
    }
    
    public ResponseData performFBAccountTransfer(String email, String fbId, String userName, String fbToken, int direction) {
        // The token-based counterpart of the transfer, sent as GET through jSonParser. It uses the
        // same optional fields and the same token check as loginWithFBId and marks the login kind
        // as token-based.
        String connectionURL = urlPrefix + "accountTransfer.action" + "?requestID=" + getRequestId() + "&fbID=" + fbId + "&direction="+direction;
        if(email != null && !email.equals(emptyString)) {
            connectionURL += "&email=" + email;
        }
        if(userName != null && !userName.equals(emptyString)) {
            connectionURL += "&userName=" + Uri.encode(userName);
        }
        String language = MiniWebApplication.getDisplayLanguage();
        connectionURL += "&lang=" + language;
        if(userName != null && !userName.equals(emptyString)) {
        	connectionURL += "&token=" + fbToken;
        }

        //add from report
        connectionURL += "&from=android";

        Analytics.getInstance().trackUserSigninFacebook(fbId);

        ResponseData result = new ResponseData();
        ResponseObject response = jSonParser(connectionURL);

        if(response.isError())
        {
            result.setSuccess(false);
            result.setErrorMessage(getNetworkErrorMsg());
            result.setResponse(null);
        }
        else
        {
            try{
                String token = response.responseObject.getString("token");
                if(token.equals(serverResponseError) || token.equals(nullString)) {
                    result.setSuccess(false);
                    result.setErrorMessage(response.responseObject.getString("errorMsg"));
                    result.setResponse(null);
                } else {
                    result.setSuccess(true);
                    result.setErrorMessage("");
                    setRequestId(response.responseObject.getString("token"));

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("cur_user_premium_status", Integer.parseInt(response.responseObject.getString("status")));
                    editor.putBoolean("cur_user_show_first_time_recommend", response.responseObject.getString("firstTime").equals("1"));
                    editor.putBoolean("cur_user_facebook_login", true);
                    editor.commit();

                    lastLoginTime = Calendar.getInstance();

                    HashMap<String, String> userParams = new HashMap<String, String>();
                    userParams.put("userName", userName);
                    userParams.put("loginTime", lastLoginTime.toString());
                    result.setResponse(userParams);
                }
            } catch(JSONException e) {
                result.setSuccess(false);
                result.setErrorMessage("data_parsing_error");
                result.setResponse(null);
            }
        }
        return result;
    }

    static public String getRequestId() {
        // Returns an empty string when nothing has been stored yet, which is what every endpoint
        // sends before the first login.
        String requestId = "";
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext()) ;
        requestId =  sPref.getString("request_id", "");
        return requestId;
    }

    static public void setRequestId(String value) {
        // commit writes synchronously, so a getRequestId that follows on any thread sees the new
        // value.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext()) ;
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("request_id", value);
        editor.commit();
    }
    
    public Bitmap downloadBitmap(String url) {
        // Returns null for any status other than 200, when the body cannot be decoded, or on any
        // exception, which also aborts the request. The client is closed on every path, including
        // the early return.
        Bitmap bitmap = null;
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        String newUrl=URLUtils.secureEncodeMiniWebUrl(url);
        final HttpGet getRequest = new HttpGet(newUrl);

        try {
            final HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                return bitmap;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent(); 
                    final Bitmap decoded = BitmapFactory.decodeStream(new OfflineImageDownloader.FlushedInputStream(inputStream));
                    return decoded; 
                } finally {
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    entity.consumeContent();
                }
            }
        } 
        catch (IOException e) {
            getRequest.abort();
        } catch (IllegalStateException e) {
        	getRequest.abort();
        } catch (Exception e) {
        	getRequest.abort();
        } finally {
            client.close();
        }
        return bitmap;
    }
    
    public ResponseData googleReaderLogin(String username, String password){
        // Posts the credentials to the ClientLogin endpoint and parses the key=value reply lines.
        // Any line whose key is Error gives the auth_fail text. Otherwise SID and Auth are
        // captured, and both are required. A network failure or a non-2xx status gives the
        // no_connection text.
        String connectionURL="https://www.google.com/accounts/ClientLogin";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("service", "reader"));
        nameValuePairs.add(new BasicNameValuePair("Email", username));
        nameValuePairs.add(new BasicNameValuePair("Passwd", password));      
        ResponseData result = new ResponseData();
        
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(connectionURL);
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            // Create a response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);            
            // response lines are key=value pairs
            String[] authInfo=new String[2];
            // A reply of "SID=abc\nLSID=def\nAuth=ghi" yields the payload ["abc", "ghi"]; LSID is
            // ignored.
            String[] lines=responseBody.split("\n");
            for(int i=0;i<lines.length;i++){
            	String[] keyValue=lines[i].split("=");
            	if(keyValue[0].equals("Error")){
            		result.setSuccess(false);
                    result.setErrorMessage(mContext.getResources().getString(R.string.auth_fail));
                    result.setResponse(null);
                    return result;
            	}else{
	            	if(keyValue[0].equals("SID")){
	            		authInfo[0]=keyValue[1];
	            	}
	            	if(keyValue[0].equals("Auth")){
	            		authInfo[1]=keyValue[1];
	            	}
            	}
            }
            
            if(authInfo[0] == null || authInfo[1] == null){
                result.setSuccess(false);
                result.setErrorMessage(mContext.getResources().getString(R.string.auth_fail));
                result.setResponse(null);
                return result;
            }
            result.setSuccess(true);
            result.setErrorMessage(null);
            result.setResponse(authInfo);
            
            return result;         
       }
       catch (Exception e) {
          result.setSuccess(false);
          result.setErrorMessage(mContext.getString(R.string.no_connection));
          result.setResponse(null);
       }     
        return result;        
    }
    
   public ResponseData getGoogleReaderList(String sid, String auth){

    	// Sends the Auth value in the Authorization header and the SID as a cookie, with 10 s
    	// connect and 60 s read timeouts. Each subscription becomes a ChannelDescriptionItem of
    	// type gRss, which is the value addFeatureChannel routes to addRSS. A missing entity gives
    	// no_connection, and unparseable JSON gives parsing_error.
    	String connectionURL="https://www.google.com/reader/api/0/subscription/list?output=json";
        ResponseData result = new ResponseData();
        
        try{            
            HttpGet httpGet = new HttpGet(connectionURL);
            httpGet.addHeader("Authorization", "GoogleLogin auth="+auth);
            httpGet.addHeader("Cookie", "SID="+sid);
            
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            
                HttpResponse response = httpClient.execute(httpGet);                
                
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }
                    
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream), 8192);
                    StringBuilder sb = new StringBuilder();
    
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } catch (IOException e) {
                        result.setResponse(null);
                        result.setSuccess(false);
                        result.setErrorMessage(mContext.getString(R.string.no_connection));                       
                    } finally {
                        try {
                            instream.close();
                        } catch (IOException e) {
                            result.setResponse(null);
                            result.setSuccess(false);
                            result.setErrorMessage(mContext.getString(R.string.no_connection));
                           
                        }
                    }
                    
                    JSONObject jsonResponse = new JSONObject(sb.toString());
                    try{
                        JSONArray items = jsonResponse.getJSONArray("subscriptions");

                        result.setSuccess(true);
                        result.setErrorMessage("");

                        int listLength = items.length();
                        ArrayList<ChannelDescriptionItem> data = new ArrayList<ChannelDescriptionItem>();

                        for(int i=0; i<listLength; i++) {
                            ChannelDescriptionItem item = new ChannelDescriptionItem();
                            item.setId("0");
                            item.setTitle(items.getJSONObject(i).getString("title"));
                            String feed=items.getJSONObject(i).getString("id");
                            // replace removes every "feed/" in the id, not only the leading one;
                            // "feed/" followed by a feed address leaves just the address.
                            feed=feed.replace("feed/", "");
                            item.setDescription(feed);
                            // mark feeds that are already among the user's channels
                            int added=0;
                            // added becomes 1 when a channel's url equals the feed exactly. The
                            // channel list is read from ChannelHome.home, a static held by another
                            // screen, and the check is skipped when it is null.
                            if(ChannelHome.home!=null && ChannelHome.home.channels!=null){	                    	
	                            for(int j=0;j<ChannelHome.home.channels.size();j++){
	                            	if(ChannelHome.home.channels.get(j).getUrl().equals(feed)){
	                            		added=1;
	                            		break;
	                            	}
	                            }
                            }
                            item.setAdded(added);
                            
                            item.setImage("rss_icon");
                            item.setChannelUrl(feed);
                            item.setType("gRss");
                            item.setCategoryeEnglishName("GoogleReader");

                            data.add(item);
                        }
                        result.setResponse(data);
                        return result;
                    }
                    catch (Exception e) {
                        result.setSuccess(false);
                        result.setErrorMessage(mContext.getString(R.string.no_connection));
                        result.setResponse(null);
                    }         
    
                    
                }else{
                    result.setResponse(null);
                    result.setSuccess(false);
                    result.setErrorMessage(mContext.getString(R.string.no_connection));                  
                }
      
        }
        catch (JSONException e) {
            result.setSuccess(false);
            result.setErrorMessage("parsing_error");
            result.setResponse(null);
        }catch (Exception e) {
        	result.setResponse(null);
            result.setSuccess(false);
            result.setErrorMessage(mContext.getString(R.string.no_connection));
        }        
        
        return result;        
    }
}
