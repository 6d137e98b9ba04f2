package com.cyritor.sstptv;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.cyritor.sstptv.Config.Constants;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the weather for the given address and hands the listener its summary: location,
 * current_temp (°C), weather, image_code and image_str, the base64 of the weather icon or
 * "iconNotFound".
 */
public class WeatherTask extends AsyncTask<String, Void, String> {
    static final String TAG = "WeatherTask";
    WeatherTaskListener listener;

    public interface WeatherTaskListener {
        void onPreExecuteConcluded();

        void onPostExecuteConcluded(String result);
    }

    public void setListener(WeatherTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the whole body of a 200 response; any other status throws with the code and address.
     * Only the connect timeout is set, so a slow read is not cut off.
     */
    static byte[] read(String address) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setConnectTimeout(5000);
        if (con.getResponseCode() != 200) {
            throw new Exception("HTTP " + con.getResponseCode() + " " + address);
        }
        return NetworkUtility.readAll(con.getInputStream());
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecuteConcluded();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            JSONObject weather = new JSONObject(new String(read(urls[0]), "UTF-8"));
            // Only the first weather entry is used; an empty array throws, and the listener then
            // gets null.
            JSONObject now = weather.getJSONArray("weather").getJSONObject(0);
            JSONObject result = new JSONObject();
            result.put("location", weather.getString("name"));
            // The temperature comes in kelvin, e.g. 284.4 - 273.15 = 11.25, rounded to 11, gives
            // "11°C".
            result.put("current_temp", Math.round(weather.getJSONObject("main").getDouble("temp") - 273.15) + "°C");
            result.put("weather", now.getString("description"));
            result.put("image_code", now.getString("icon"));
            String image;
            // A failed icon fetch is not fatal: the summary still goes out, with "iconNotFound" in
            // image_str.
            try {
                image = Base64.encodeToString(read(Constants.weatherIconUrl + now.getString("icon") + ".png"), Base64.DEFAULT);
            } catch (Exception e) {
                Log.d(TAG, "icon: " + e);
                image = "iconNotFound";
            }
            result.put("image_str", image);
            return result.toString();
        } catch (Exception e) {
            // Any failure in fetching or parsing the weather itself hands the listener null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onPostExecuteConcluded(result);
        }
    }
}
