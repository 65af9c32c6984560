/*
 * Builds the settings screen from XML, fills the widget-city choice with the application's saved
 * cities, and reacts to changes of that choice and of a switch. Tapping the key_check_update
 * preference while a network is connected starts CheckTask. The task shows a progress dialog and
 * POSTs device identifiers, a type and the app's version code. It then parses the JSON reply:
 * status "1" shows a toast, and status "0" offers a download handled by DownloadService.
 * Dismissing the progress dialog cancels the task, and a new check cancels any earlier task that
 * is not already cancelled.
 */
package com.melrarex.weather.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.melrarex.weather.DownloadService;
import com.melrarex.weather.R;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.engine.HttpRetriever;
import com.melrarex.weather.engine.WeatherProvider;
import com.melrarex.weather.util.PreferencesUtil;
import com.melrarex.weather.util.Utils;
import com.melrarex.weather.widget.WeatherUpdateService;

import hwdroid.preference.HWSwitchPreference;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

    /**
     * Created by each CheckTask in onPreExecute and shared with onPostExecute.
     */
    private ProgressDialog progressDialog;
    private CheckTask checkTask;
    /**
     * A single toast reused through setText, so a new message replaces the old one instead of
     * stacking.
     */
    private Toast mToast;
    HWSwitchPreference checkbox_preference;//  开关
    ListPreference cityPreference; // 城市
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        addPreferencesFromResource(R.xml.setting_main);
        // Must run after addPreferencesFromResource, because it looks up the widget_city
        // preference defined there.
        initCityList();
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
      Preference widget_cityPreference=findPreference("widget_city");
      widget_cityPreference.setOnPreferenceChangeListener(this);
      
      checkbox_preference=(HWSwitchPreference)findPreference("checkbox_preference");
      checkbox_preference.setOnPreferenceChangeListener(this);
    }
    
    // 插入城市
    private void initCityList() {
        ArrayList<WeatherProvider.City> citys = WeatherApplication.getInstance().getAllCitys();
          
        cityPreference = (ListPreference) getPreferenceManager()
                .findPreference("widget_city");
        // Parallel arrays, so index i pairs a display name with its city id; the stored preference
        // value is the city id. With two cities, both arrays have length 2.
        String[] keys = new String[citys.size()];
        String[] values = new String[citys.size()];
        for (int i = 0; i < citys.size(); i++) {
            keys[i] = citys.get(i).id;
            values[i] = citys.get(i).city;
        }

        cityPreference.setEntries(values);
        cityPreference.setEntryValues(keys);

    }
    /**
     * Returns true only when an active network exists and reports both connected checks; any
     * exception yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != conManager) {
                NetworkInfo activenetInfo = conManager
                        .getActiveNetworkInfo();
                if (activenetInfo != null && activenetInfo.isConnected()
                        && activenetInfo.getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
            }
        } catch (Exception e) {
        }
        return connected;

    }
 // 软件升级
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        boolean result = true;

        // Offline, the update key only shows a toast, and result stays true so the click counts as
        // handled.
        if (preference.getKey().equals("key_check_update") && !isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.network_not_available,
                    Toast.LENGTH_LONG).show();
        } else if (preference.getKey().equals("key_check_update")) {

            // Cancels an earlier task that is not already cancelled before starting a fresh one.
            if (checkTask != null && !checkTask.isCancelled()) {
                checkTask.cancel(true);
            }
            checkTask = new CheckTask();
            checkTask.execute();
        } else {
            // Every other key falls back to the default handling.
            result = super
                    .onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The change listener runs before the switch updates itself, so isChecked still holds the
        // old value and its negation is the new one.
        if(preference == checkbox_preference){
            PreferencesUtil.putBoolean(getActivity(), "checkbox_preference",
                    !checkbox_preference.isChecked());
            
        }
        if(preference == cityPreference){                    
            // Changing the widget city starts WeatherUpdateService.
            Intent intent = new Intent();
            intent.setClass(getActivity(), WeatherUpdateService.class);
            getActivity().startService(intent);
        }
        // Returning true lets the preference store the new value.
        return true;
    }
    /**
     * Runs one update check, and cancels itself when its progress dialog is dismissed.
     */
    class CheckTask extends AsyncTask<Void, Void, JSONObject> implements
    DialogInterface.OnDismissListener {

@Override
protected void onPreExecute() {

    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getResources().getString(
            R.string.checking_update));
    // Dismissal by the user or by onPostExecute leads to onDismiss, which calls cancel(true).
    progressDialog.setOnDismissListener(this);
    progressDialog.show();
}

@Override
protected JSONObject doInBackground(Void... params) {
    String imei1 = Utils.getImei1();
    String imei2 = Utils.getImei2();
    JSONObject result = null;

    ArrayList<NameValuePair> lavaParams = new ArrayList<NameValuePair>();
    lavaParams.add(new BasicNameValuePair("imei1", imei1));
    lavaParams.add(new BasicNameValuePair("imei2", imei2));
    lavaParams.add(new BasicNameValuePair("type", "weather"));
    try {
        PackageInfo pi = getActivity().getPackageManager()
                .getPackageInfo(getActivity().getPackageName(),
                        0);
        // The version code is sent as a decimal string.
        lavaParams.add(new BasicNameValuePair("version", pi.versionCode
                + ""));
        String response = HttpRetriever
                .postData(
                        "http://update.example:8080/SoftwareUpdateServer/weather/version.do",
                        lavaParams);
        // Any failure in the package lookup, the request or the parsing is caught, leaving result
        // null, and onPostExecute then shows update_error.
        result = new JSONObject(response);
    } catch (Exception e) {
        e.printStackTrace();
    }

    return result;
}

@Override
protected void onPostExecute(JSONObject result) {
    try {
        if (result != null) {
            if (result.getString("status").equals("1"))// # 当前已经是最新版本
            {
                mToast.setText(R.string.no_update);
                mToast.show();
                
            } else if (result.getString("status").equals("0"))// # 有新版本，提示下载更新
            {
                String message = result.getString("message");
                final String path = result.getString("path");
        // Dismissed here so the update dialog replaces the progress dialog.
        progressDialog.dismiss(); 
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (!Utils.isBlank(message)) {
                    builder.setTitle(R.string.update_available);
                    builder.setMessage(message);
                } else {
                    builder.setMessage(R.string.update_available);
                }

                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent startIntent = new Intent();
                                startIntent
                                        .setClass(
                                                getActivity(),
                                                DownloadService.class);
                                startIntent
                                        .setAction(DownloadService.ACTION_UPDATE_DOWNLOAD);
                                startIntent.putExtra("path", path);
                                getActivity().startService(startIntent);
                            }
                        });
                builder.setNegativeButton(android.R.string.no, null);
                builder.create().show();
                // Returns early because the progress dialog was already dismissed above.
                return;
            }
        } else {
            mToast.setText(R.string.update_error);
            mToast.show();
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    // Reached for status "1", for any status other than "0", for a null result and after a
    // JSONException.
    progressDialog.dismiss();
}

@Override
public void onDismiss(DialogInterface dialog) {
    // when the progress dialog is dismissed, cancel the check task.
    this.cancel(true);
}
}
}
