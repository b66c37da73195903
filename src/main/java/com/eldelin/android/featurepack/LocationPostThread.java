package com.eldelin.android.featurepack;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts one fix as a URL-encoded form to serverOptions.serverUrl. Failures are only printed and
 * there is no retry.
 */
class LocationPostThread extends Thread {
    
    private GeolocationService service;
    private Location location;

    LocationPostThread(GeolocationService service, Location location) {
        super();
        this.service = service;
        this.location = location;
    }
    
    @Override
    public void run() {
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost;
        try {
            // serverOptions is read when the thread runs, so a start command arriving in between
            // sends this fix with the newer settings.
            httpPost = new HttpPost(this.service.serverOptions.serverUrl);

            List<NameValuePair> postBody = new ArrayList<NameValuePair>(this.service.serverOptions.paramCount);
            // Values are plain decimal strings; for example, a longitude of -0.1276 is posted as
            // "-0.1276".
            postBody.add(new BasicNameValuePair(this.service.serverOptions.lonField, Double.toString(this.location.getLongitude())));
            postBody.add(new BasicNameValuePair(this.service.serverOptions.latField, Double.toString(this.location.getLatitude())));
            
            if (this.service.serverOptions.accField != null) {
                postBody.add(new BasicNameValuePair(this.service.serverOptions.accField, Float.toString(this.location.getAccuracy())));
            }
            
            if (this.service.serverOptions.headingField != null) {
                postBody.add(new BasicNameValuePair(this.service.serverOptions.headingField, Float.toString(this.location.getBearing())));
            }
            
            if (this.service.serverOptions.speedField != null) {
                postBody.add(new BasicNameValuePair(this.service.serverOptions.speedField, Float.toString(this.location.getSpeed())));
            }
            
            if (this.service.serverOptions.timeField != null) {
                // Milliseconds since the epoch, posted as a whole number.
                postBody.add(new BasicNameValuePair(this.service.serverOptions.timeField, Long.toString(this.location.getTime())));
            }

            // HashMap has no fixed order, so custom fields are posted in arbitrary order after the
            // fixed fields.
            if (! this.service.serverOptions.customFields.isEmpty()) {
                Iterator<String> iterator = this.service.serverOptions.customFields.keySet().iterator();
                String key;
                while(iterator.hasNext()) {
                    key = iterator.next();
                    postBody.add(new BasicNameValuePair(key, (String) this.service.serverOptions.customFields.get(key)));
                }
            }
            
            // The single-argument constructor uses the library's default charset and can throw
            // UnsupportedEncodingException, an IOException.
            httpPost.setEntity(new UrlEncodedFormEntity(postBody));
            
            // The response is discarded, so any status code counts as done.
            httpClient.execute(httpPost);
            
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            // HttpPost throws this when serverUrl is not a valid URI.
            e2.printStackTrace();
        }
        
    }
    
}
